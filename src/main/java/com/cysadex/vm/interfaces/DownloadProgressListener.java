package com.cysadex.vm.interfaces;

/**
 * Told about the progress of a message body download.
 */
public interface DownloadProgressListener
{
    /**
     * @param bytesWritten bytes stored so far
     * @param bytesTotal the full length, or -1 if not yet known
     * @return true to stop the download
     */
    boolean onDownloadProgress(long bytesWritten, long bytesTotal);

    void onDownloadFailed();

    void onDownloadComplete();
}
