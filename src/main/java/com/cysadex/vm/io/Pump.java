package com.cysadex.vm.io;

import com.cysadex.vm.interfaces.DownloadProgressListener;

/**
 * Moves a message body from an input stream into a file, telling an optional listener about its
 * progress and how it ended.
 */
public abstract class Pump
{
    private DownloadProgressListener mListener;

    /**
     * Copies all of the input to the output, then reports completion or failure exactly once.
     */
    public abstract void pump() throws java.io.IOException;

    public void setDownloadProgressListener(DownloadProgressListener listener)
    {
        mListener = listener;
    }

    /**
     * Reports the progress so far.
     *
     * @return true if the listener asks for the pump to stop
     */
    protected boolean updateListener(long bytesWritten, long bytesTotal)
    {
        return mListener != null && mListener.onDownloadProgress(bytesWritten, bytesTotal);
    }

    protected void notifyDownloadComplete()
    {
        if (mListener != null)
        {
            mListener.onDownloadComplete();
        }
    }

    protected void notifyDownloadFailed()
    {
        if (mListener != null)
        {
            mListener.onDownloadFailed();
        }
    }
}
