package com.cysadex.vm.frontend;

import android.net.Uri;
import android.os.AsyncTask;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background copy of one URL to a local file. Progress is published as a whole percentage, and the
 * listener gets true only when the whole stream was read.
 */
class DownloadFilesTask extends AsyncTask<Uri, Integer, Boolean> {

    private static final Logger sLog = new Logger(DownloadFilesTask.class);

    private final FileDownloadListener mDownloadListener;

    private int mOldProgress;

    DownloadFilesTask(FileDownloadListener downloadListener) {
        sLog.d("DownloadFilesTask");
        mDownloadListener = downloadListener;
    }

    /**
     * Do the download below using downloadData.
     */
    @Override
    protected Boolean doInBackground(Uri... videos) {
        sLog.d("doInBackground");
        // Callers must pass exactly two URIs: the source first, the destination second.
        return downloadData(videos[0], videos[1]);
    }

    /**
     * @param source The URI of the video to start the download from
     * @param dest The URI of the location to save the video to
     * @return true for success, false for failure.
     */
    private Boolean downloadData(Uri source, Uri dest) {
        sLog.d("downloadData");
        int contentLength;
        boolean success = false;
        URL url;

        try {
            url = new URL(source.toString());
        } catch (MalformedURLException e) {
            sLog.exception("Exception getting URL", e);
            return false;
        }

        try {
            // This connection only supplies the content length. The bytes are read through a
            // second connection, opened by url.openStream() below.
            URLConnection conn = url.openConnection();
            conn.connect();
            contentLength = conn.getContentLength();
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
            sLog.d("video file length: ", contentLength);
        } catch (IOException e) {
            sLog.exception("Exception connecting", e);
            return false;
        }

        File out = new File(dest.getPath());
        File parent = out.getParentFile();
        if (!parent.exists()) {
            sLog.d("create directory ", parent.toString());
            parent.mkdirs();
        }

        // Failures opening, copying or closing either stream are all logged the same way.
        try (InputStream input = url.openStream()) {

            try (FileOutputStream output = new FileOutputStream(out)) {
                byte data[] = new byte[1024];
                long total = 0L;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // Report progress as a percentage, clamped to the range 0-100.
                    long progress = total * 100 / contentLength;
                    progress = Math.max(progress, 0);
                    progress = Math.min(progress, 100);
                    publishProgress((int) progress);
                }

                sLog.d("copied all data: ", total, "B");
                // Reached only after read returns -1, so a stream that fails part way leaves
                // success false.
                success = true;
            }
        } catch (IOException ex) {
            sLog.exception("exception in downloadData", ex);
        }

        return success;
    }

    /**
     * Give feedback to progress bar.
     */
    @Override
    protected void onProgressUpdate(Integer ...params){
        // Only changes are recorded. Since mOldProgress starts at 0, repeated 0% updates are not
        // logged.
        if (params[0] != mOldProgress) {
            mOldProgress = params[0];
            sLog.d("onProgressUpdate, ", params[0]);
        }
    }

    /**
     * Final status of downloading the video.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        sLog.d("onPostExecute, ", success);
        // Runs on the UI thread, so the listener may touch views. Any failure above arrives here
        // as false.
        mDownloadListener.onDownloadComplete(success);
    }
}
