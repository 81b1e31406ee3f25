package com.cysadex.vm.frontend;

/**
 * Told when a DownloadFilesTask has finished.
 */
public interface FileDownloadListener
{
    void onDownloadComplete(boolean success);
}
