package com.cysadex.vm.cache;

import java.io.File;

/**
 * A Voicemail is a MessageBody that represents a voicemail held as u-law WAV audio on the server.
 */
public class Voicemail extends WavMessageBody {

    public Voicemail(long mailboxId, long messageId,
                     boolean storedExternally, File wavFile,
                     boolean isOnDisk, CacheData cacheData) {
        super(mailboxId, messageId, storedExternally, wavFile, isOnDisk, cacheData);
    }
}
