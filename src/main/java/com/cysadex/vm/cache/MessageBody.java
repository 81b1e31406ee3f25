package com.cysadex.vm.cache;

import com.cysadex.log.Logger;
import com.cysadex.vm.interfaces.DownloadProgressListener;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A MessageBody object is the base for any object that is representing a body of data that is to be
 * stored in the cache.
 * It tracks the progress of the download, passes progress notifications on to a listener and
 * updates the cache data when the download completes or fails.
 * It provides implementations for most of the API and relies on the concrete sub-classes to supply
 * the {@code createPump} method.
 */
public abstract class MessageBody implements DownloadProgressListener {
    private static final Logger sLog = new Logger(MessageBody.class);

    /**
     * -1 means the total length is not yet known; isFileSizeKnown and getPercentageWritten rely on
     * this value.
     */
    protected volatile long mCalculatedFileLength = -1;
    /**
     * These fields are written by the pump callbacks and read by unsynchronized getters, so they
     * are volatile.
     */
    protected volatile boolean mComplete;
    protected volatile long mBytesWritten;

    private final long  mMailboxId;
    private final long  mMessageId;
    private File mFile;
    private boolean mExternal;
    private final CacheData mCacheData;
    private DownloadProgressListener mListener;

    /**
     * Constructor for a message body
     * @param mailboxId the id of the associated mailbox
     * @param messageId the id of the associated message
     * @param external true if the file is being stored externally
     * @param messageFile the file containing the message
     * @param isOnDisk true if the file is already complete on disk
     * @param cacheData an object for manipulating the cache database
     */
    MessageBody(long mailboxId, long messageId, boolean external,
                File messageFile,
                boolean isOnDisk, CacheData cacheData) {
        mMailboxId = mailboxId;
        mMessageId = messageId;
        mExternal = external;
        mFile = messageFile;
        mCacheData = cacheData;

        mComplete = isOnDisk;

        if (mComplete) {
            // File is already on disk, so its size is both the number of bytes written
            // and the full length of the download
            mBytesWritten = (int)mFile.length();
            mCalculatedFileLength = mBytesWritten;
        }
    }

    /**
     * Download the file body using the provided input stream.
     * @param in an input stream proving an open connection to the file
     * @param size the length of the data to download
     */
    public void downloadFromStream(InputStream in, long size) throws IOException {
        sLog.d("Downloading from stream ", in, " of length ", size);

        // Reset before pumping so a previously completed state can't hide a failed re-download.
        mComplete = false;
        ReadWriteFile out = null;
        try {
            out = ReadWriteFile.getReadWriteFile(mFile);

            Pump p = createPump(in, out, size);
            // This body is its own listener: pump progress arrives in onDownloadProgress, which
            // sets mComplete when bytes written equal the calculated length.
            p.setDownloadProgressListener(this);
            p.pump();

            // A pump that returns without reporting all bytes is treated as a failure; the
            // AssertionError still runs the finally block, which notifies the listener.
            if (!mComplete) {
                throw new AssertionError("Not complete.");
            }
        } catch (IOException e) {
            sLog.exception("IOException while downloading file", e);
            mComplete = false;
            throw e;
        } finally {
            try {
                // Runs for an IOException and for any other throwable, so the listener hears about
                // every incomplete download.
                if (!mComplete) {
                    sLog.w("The download did not complete normally");
                    notifyDownloadFailed();
                }
            } finally {
                // The file handle is use-counted and shared; it is released even if the failure
                // notification throws, hence the nested finally.
                if (out != null) {
                    sLog.d("We opened a file, decrement its use count");
                    out.decrementUseCountAndCloseIfUnused();
                }
            }
        }
    }

    /**
     * Set the listener for download progress and tell it the current progress.
     */
    public synchronized void setDownloadProgressListener(DownloadProgressListener listener) {
        // Sending the current progress straight away lets a listener attached mid-download, or
        // after completion, show the right state.
        mListener = listener;
        updateListener();
    }

    /**
     * Create a pump for this message body type. The concrete sub-classes will provide different
     * pump implementations.
     * @param in the stream to use as input to the pump
     * @param out the file to use as output to the pump
     * @param size the size of the data to pump
     */
    protected abstract Pump createPump(InputStream in, ReadWriteFile out, long size) throws IOException;

    //
    // Access the current state of the download.
    //

    /**
     * Has the download completed.
     */
    public boolean isComplete() {
        return mComplete;
    }

    /**
     * Returns the file associated with this message body.
     */
    public File getFile() {
        return mFile;
    }

    /**
     * Returns true if the full length of the file is known.
     */
    public boolean isFileSizeKnown() {
        return mCalculatedFileLength != -1;
    }

    /**
     * Returns the percentage of the file written so far, or 0 if the file size is not known.
     */
    public float getPercentageWritten() {
        float result;
        if (isFileSizeKnown()) {
            // A zero-length file counts as 100%. Example: 3,000 of 12,000 bytes gives 25.0.
            result = mCalculatedFileLength == 0 ? 100 : (mBytesWritten * 100.0f) / mCalculatedFileLength;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Return the message Id associated with this body.
     */
    public long getMessageId() {
        return mMessageId;
    }

    /**
     * Return the mailbox that owns this message.
     */
    public long getMailbox() {
        return mMailboxId;
    }

    /**
     * Tell the listener, if any, about the current progress of the download.
     */
    protected synchronized boolean updateListener() {
        if (mListener != null) {
            return mListener.onDownloadProgress(mBytesWritten, mCalculatedFileLength);
        }
        return false;
    }

    protected synchronized void notifyDownloadFailed() {
        if (mListener != null)
            mListener.onDownloadFailed();
    }

    private synchronized void notifyDownloadComplete() {
        if (mListener != null)
            mListener.onDownloadComplete();
    }

    @Override
    public boolean onDownloadProgress(long bytesWritten, long bytesCalculated) {
        // Both values and the derived flag change together under the lock, e.g. 12,000 written of
        // 12,000 calculated sets mComplete true; notifyAll wakes threads waiting on this object.
        synchronized (this) {
            mBytesWritten = bytesWritten;
            mCalculatedFileLength = bytesCalculated;
            mComplete = mCalculatedFileLength == mBytesWritten;
            notifyAll();
        }
        updateListener();
        return false;
    }

    @Override
    public void onDownloadFailed() {
        sLog.w("The download failed");
        mComplete = false;
        // The cache data is told the file is gone so the message is no longer treated as cached.
        mCacheData.onFileRemoved(mMessageId);
        notifyDownloadFailed();
    }

    @Override
    public void onDownloadComplete() {
        sLog.i("The download finished");
        mComplete = true;
        // Records which storage holds the file, using the flag from the constructor or the latest
        // setFileInfo.
        mCacheData.onFileDownloaded(mMessageId, mExternal);
        notifyDownloadComplete();
    }

    /**
     * Checks that we still have the file that we thought we had for our download.
     * In the event we don't, resets the state of this object to reflect its real status. This
     * avoids a problem of returning something to the caller which points to a non-existent file
     * instead of attempting to redownload it.
     */
    public void checkFileAsExpected() {
        // Only a body believed complete is checked; partial downloads are left as they are.
        if (mComplete) {
            sLog.d("We expect the file to be complete, check it really exists");
            /*
             * If the file used to be fully cached, check that it still is. If it's disappeared,
             * we need to make sure that the file gets downloaded again.
             */
            if (!mFile.exists()) {
                sLog.w("The cached file has been removed");
                mCacheData.onFileRemoved(mMessageId);
                mComplete = false;
                // Back to the unknown-length value, so progress reads 0 until a new download
                // reports.
                mCalculatedFileLength = -1;
                mBytesWritten = 0;
            }
        }
    }

    /**
     * Receives a FileInfo object, and sets the path of the underlying files, and whether or not the files are external, in accordance wtth that object.
     */
    public void setFileInfo(CachePolicy.FileInfo info) {
        // Call before downloadFromStream so the file is written where CachePolicy chose; otherwise
        // the path given to the constructor is used.
        mFile = info.getPath();
        mExternal = info.isExternal();
    }
}
