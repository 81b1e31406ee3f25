package com.cysadex.vm.cache;

import java.io.File;

/**
 * A Reminder is a MessageBody that represents a reminder held as u-law WAV audio on the server.
 */
public class Reminder extends WavMessageBody {

    public Reminder(long mailboxId, long messageId,
                    boolean storedExternally, File wavFile,
                    boolean isOnDisk, CacheData cacheData) {
        super(mailboxId, messageId, storedExternally, wavFile, isOnDisk, cacheData);
    }
}
