package com.cysadex.vm.io;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies an input stream unchanged into a shared ReadWriteFile, reporting progress, and ends with
 * exactly one complete-or-failed notification.
 */
public class IdentityPump extends Pump
{
    private static final Logger sLog = new Logger(IdentityPump.class);

    private final BufferedInputStream mInput;
    private final ReadWriteFile mOutput;
    private final long mFileSize;
    private long mNumBytesWritten;

    public IdentityPump(InputStream input, ReadWriteFile output, long fileSize)
    {
        mInput = new BufferedInputStream(input, 4096);
        mOutput = output;
        mFileSize = fileSize;
    }

    @Override
    public void pump() throws IOException
    {
        // Reports 0 bytes before any data arrives. The abort result is ignored here, so at least
        // one read is always attempted.
        updateListener();
        mNumBytesWritten = 0;
        // Pump the data from the input straight into the output file through a small
        // buffer, rather than holding the whole file in memory.

        boolean lostConnection = true;

        // lostConnection starts true, so an exception from read or write still reports failure in
        // the finally block.
        try
        {
            byte[] buf = new byte[4096];
            int read;

            boolean abort = false;
            // Abort is checked after each chunk of up to 4,096 bytes. Stopping therefore takes
            // effect only between chunks.
            while (!abort && ((read = mInput.read(buf)) != -1))
            {
                mOutput.write(buf, 0, read);
                sLog.v("Wrote ", read, "B");
                mNumBytesWritten += read;
                abort = updateListener();
                Thread.yield();
            }

            // An aborted pump leaves lostConnection true, so it reports failure rather than
            // completion.
            if (!abort)
            {
                // If the read succeeds, but the caller aborts (e.g. because they're
                // deleting the message) then we don't want to notify of a download
                // complete.
                lostConnection = false;
                notifyDownloadComplete();
            }
        }
        finally
        {
            try
            {
                if (lostConnection)
                {
                    // Unless the download completed, report it as failed.
                    notifyDownloadFailed();
                }

                if (mOutput != null)
                {
                    // Releases this pump's use of the shared file. The file closes only when no
                    // reader or writer remains.
                    mOutput.decrementUseCountAndCloseIfUnused();
                }
            }
            finally
            {
                // The nested finally closes the input even if a notification or the decrement
                // throws.
                CloseableUtils.safeClose(mInput);
            }
        }
    }

    private boolean updateListener()
    {
        return updateListener(mNumBytesWritten, mFileSize);
    }
}
