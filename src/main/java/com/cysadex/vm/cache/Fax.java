package com.cysadex.vm.cache;

import com.cysadex.log.Logger;
import com.cysadex.vm.io.IdentityPump;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Fax is a MessageBody object that represents a fax.
 * It knows how to download the associated fax by creating an identity pump which just copies from
 * the stream to the disk.
 */
public class Fax extends com.cysadex.vm.cache.MessageBody {
    private static final Logger sLog = new Logger(com.cysadex.vm.cache.Fax.class);

    /**
     * Constructor for a fax
     * @param mailboxId the id of the associated mailbox
     * @param messageId the id of the associated message
     * @param storedExternally true if the file is being stored externally
     * @param faxFile The file containing the fax
     * @param isOnDisk true if the file is already complete on disk
     * @param cacheData an object for manipulating the cache database
     */
    public Fax(long mailboxId, long messageId,
               boolean storedExternally, File faxFile,
               boolean isOnDisk, CacheData cacheData) {
        super(mailboxId, messageId, storedExternally, faxFile, isOnDisk, cacheData);
    }

    /**
     * Fax data is stored byte for byte, with no conversion; the expected size is passed on to the
     * pump.
     */
    @Override
    protected Pump createPump(InputStream in, ReadWriteFile out, long size) throws IOException {
            sLog.d("Creating an identity pump");
            return new IdentityPump(in, out, size);
        }
}
