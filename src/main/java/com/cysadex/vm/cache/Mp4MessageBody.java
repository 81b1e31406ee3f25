package com.cysadex.vm.cache;

import com.cysadex.log.Logger;
import com.cysadex.vm.io.IdentityPump;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An MessageBody object that represents an MP4 video voicemail on the server.
 * It knows how to download the voicemail by creating an identity pump which just copies from
 * the stream to the disk.
 */
public abstract class Mp4MessageBody extends com.cysadex.vm.cache.MessageBody {
    private static final Logger sLog = new Logger(Mp4MessageBody.class);


    public Mp4MessageBody(long mailboxId, long messageId,
            boolean external, File messageFile, boolean isOnDisk, CacheData cacheData) {
        super(mailboxId, messageId, external, messageFile, isOnDisk, cacheData);
    }


    /**
     * Video is stored as received, with no conversion; the expected size is passed on to the pump.
     */
    @Override
    protected Pump createPump(InputStream in, ReadWriteFile out, long size) throws IOException {
        sLog.d("createPump");
        return new IdentityPump(in, out, size);
    }

}
