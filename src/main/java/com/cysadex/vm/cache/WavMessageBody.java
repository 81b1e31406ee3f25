package com.cysadex.vm.cache;

import com.cysadex.log.Logger;
import com.cysadex.vm.audio.ULawTo16BitPcmPump;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An MessageBody which represents a WAV audio voicemail on the server.
 * It knows how to download the voicemail by creating a pump which translates
 * from the server u-law format to the 16bit pcm format on the handset.
 */
public abstract class WavMessageBody extends com.cysadex.vm.cache.MessageBody {
    private static final Logger sLog = new Logger(com.cysadex.vm.cache.WavMessageBody.class);

    public WavMessageBody(long mailboxId, long messageId, boolean storedExternally,
                          File wavFile, boolean isOnDisk, CacheData cacheData) {
        super(mailboxId, messageId, storedExternally, wavFile, isOnDisk, cacheData);
    }

    /**
     * Each 8-bit u-law sample becomes a 2-byte PCM sample, so the stored file differs in size from
     * the download; size is not given to this pump, and completion depends on the lengths it
     * reports.
     */
    @Override
    protected Pump createPump(InputStream in, ReadWriteFile out, long size) throws IOException {
        sLog.d("Creating a u-Law to 16 bit pump");
        return new ULawTo16BitPcmPump(in, out);
    }
}
