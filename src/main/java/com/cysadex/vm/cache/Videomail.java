package com.cysadex.vm.cache;

import java.io.File;

/**
 * A Videomail is a MessageBody that represents a video message held as MP4 on the server.
 */
public class Videomail extends Mp4MessageBody {

    public Videomail(long mailboxId, long messageId,
                     boolean storedExternally, File videoFile,
                     boolean isOnDisk, CacheData cacheData) {
        super(mailboxId, messageId, storedExternally, videoFile, isOnDisk, cacheData);
    }
}
