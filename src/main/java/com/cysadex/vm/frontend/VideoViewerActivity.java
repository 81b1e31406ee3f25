/*
 * Plays a video message. onCreate reads the folder and message id from the intent and sets up the
 * toolbar, but playback waits until the service connects and supplies the message list interface,
 * which resolves the message body Uri. An https Uri is first downloaded to a per-message file in
 * the external cache, and only when external storage is mounted with more than 10,000,000 bytes
 * free. That file is then played through onDownloadComplete, while any other scheme is streamed
 * directly. The playback position is kept across pause and resume and across saved instance state,
 * and onDestroy cancels any download and dismisses the progress dialog.
 */
package com.cysadex.vm.frontend;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.cache.CacheUtils;

import java.io.File;

public class VideoViewerActivity extends LoggedInActivity implements FileDownloadListener
{
    private static final Logger sLog= new Logger(VideoViewerActivity.class);

    @BindView(R.id.videomail_toolbar)
    Toolbar videomailToolbar;

    private VideoView mVideoView;
    private MessageListInterface mMessageListInterface;
    private ToastDisplayer mToaster;
    private ProgressDialog mProgressDialog;
    private DownloadFilesTask mDownloadTask;
    /**
     * Playback position from the VideoView, set by onPause and onRestoreInstanceState and read by
     * onResume and play. A value of 0 means start from the beginning.
     */
    private int mCurrentPosition;

    private int mFolder;
    private long mMessageId;
    /**
     * Uri of the per-message cache file, set only by ensureMessageDownloadedAndPlay. While it is
     * null, cleanupFile deletes nothing.
     */
    private Uri mVideoFileLocalUri;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videomail_player);
        ButterKnife.bind(this);

        mToaster = new ToastDisplayer(this);

        mVideoView = findViewById(R.id.VideoView);

        Bundle extras = getIntent().getExtras();
        // These extra keys must match the ones the launching code puts into the intent. The two
        // values identify which message body to fetch once the service connects.
        mFolder =
            extras.getInt("com.cysadex.cp.Gamma.Folder");
        mMessageId =
            extras.getLong("com.cysadex.cp.Gamma.MessageId");

        // Set up the toolbar that displays with our full screen custom layout.
        setSupportActionBar(videomailToolbar);
        videomailToolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        videomailToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        videomailToolbar.setTitle(R.string.videomail_toolbar_title);
        // The toolbar's back arrow behaves the same as the back key.
        videomailToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder service)
    {
        super.onServiceConnected(arg0, service);
        // The cast requires that the bound service's binder implements LocalBinderInterface, and
        // the body Uri is resolved only now because it needs this interface.
        mMessageListInterface =
            ((LocalBinderInterface) service).getMessageListInterface();
        Uri messageBodyUri = mMessageListInterface.getMessageBodyUri(mailboxId,
                                                                     mFolder,
                                                                     mMessageId,
                                                                     true);
        sLog.v("message body Uri: ", messageBodyUri);

        // The controller is anchored to the VideoView so its playback controls appear over the
        // video.
        MediaController mc = new MediaController(this);
        mc.setAnchorView(mVideoView);
        mVideoView.setMediaController(mc);

        if ("https".equalsIgnoreCase(messageBodyUri.getScheme()))
        {
            // we're in HTTPS mode - download the file 1st, then play locally
            sLog.d("HTTPS: download the file 1st, then play locally");
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true)
            {
                // SD card is mounted - check there's enough free space on it
                sLog.d("SD card mounted - check free space");

                StatFs stat = getStatFs(getLocalPath());
                long blocksAvailable = stat.getAvailableBlocks();
                long blockSize = stat.getBlockSize();
                // The block count and block size are multiplied as longs, so a large card cannot
                // overflow an int. For example, 2,500 blocks of 4,096 bytes gives 10,240,000
                // bytes, which is just enough.
                long bytesAvailable = blocksAvailable * blockSize;
                sLog.v("Blocks available: ",
                       blocksAvailable,
                       ", block size: ",
                       blockSize,
                       ", ",
                       bytesAvailable,
                       " free");

                // if there's less than 10Mb free, we can't download - tell the user
                if (bytesAvailable > 10000000L)
                {
                    sLog.d("SD card has free space - download and play");
                    ensureMessageDownloadedAndPlay();
                }
                else
                {
                    sLog.d("not enough free space - tell user");
                    mToaster.showToast(R.string.videomail_requires_more_space, Toast.LENGTH_LONG);
                    // After each refusal the activity finishes, so the user never sees an empty
                    // player.
                    finish();
                }
            }
            else
            {
                // SD card is NOT mounted - tell the user
                sLog.d("SD card NOT mounted - tell user");
                mToaster.showToast(R.string.videomail_requires_SD_card, Toast.LENGTH_LONG);
                finish();
            }
        }
        else
        {
            // HTTP scheme - play progressively from the server
            sLog.d("progressively play from server");
            play(messageBodyUri);
        }
    }

    @Override
    protected void onPause()
    {
        // Store the current position of the VideoView
        mCurrentPosition = mVideoView.getCurrentPosition();

        // Implicitly pause the playback by pausing the VideoView
        if (mVideoView.isPlaying())
        {
            mVideoView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Seek back to the saved playback position
        if (mCurrentPosition != 0)
        {
            mVideoView.seekTo(mCurrentPosition);
        }

        // Resume playback
        mVideoView.start();
    }

    /**
     * Returns a StatFs for the given path, or null when the path is null. When constructing StatFs
     * throws, the method moves to the parent directory and tries again. For example, if the video
     * file does not exist yet, it measures the video directory and then the cache directory.
     */
    private StatFs getStatFs(File path)
    {
        StatFs stat = null;
        do
        {
            try
            {
                if (path != null)
                {
                    stat = new StatFs(path.getPath());
                }

                return stat;
            }
            catch (Exception e)
            {
                // drop down a level and try again.
                path = path.getParentFile();
            }
        }while (true);
    }

    /**
     * Seeks before starting, so a position saved by onPause or restored from instance state
     * carries over to the new source.
     */
    private void play(Uri videoUri)
    {
        sLog.d("play: ", videoUri, " from position ", mCurrentPosition);
        mVideoView.setVideoURI(videoUri);

         // seek to previous position
        mVideoView.seekTo(mCurrentPosition);
        mVideoView.start();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
        mMessageListInterface = null;
        super.onServiceDisconnected(arg0);
    }

    @Override
    public void onDestroy()
    {
        if (mDownloadTask != null)
        {
            // this is safe to call regardless of whether the task is running or has completed
            sLog.d("kill the download task");
            // The task is cancelled and the reference dropped, so a transfer in progress stops
            // once the user leaves.
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }

        if (mProgressDialog != null)
        {
            sLog.d("dismiss the progress dialog");
            mProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Because the cache path is fixed for each message, a file left by an earlier successful run
     * is played straight away without downloading again.
     */
    private void ensureMessageDownloadedAndPlay()
    {
        sLog.d("ensureMessageDownloadedAndPlay");

        File localFile = getLocalPath();
        mVideoFileLocalUri = Uri.fromFile(localFile);

        if (localFile.exists() == false)
        {
            sLog.d("local file doesn't already exist");

            // first show the user a progress dialog that will block access
            // to this activity for the duration of the file transfer...
            mProgressDialog = new ProgressDialog(this)
                {
                    @Override
                    public void onBackPressed()
                    {
                        sLog.user("Back pressed - cancel video view and download");
                        VideoViewerActivity.this.finish();
                    }
                };

            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.setCancelable(true); // so the back button and the BACK KEY work
            mProgressDialog.show();

            // then, start an async copy of the file to the local cache
            Uri videoUri = mMessageListInterface.getMessageBodyUri(mailboxId,
                                                                   mFolder,
                                                                   mMessageId,
                                                                   true);
            // The activity passes itself as the FileDownloadListener, so the task reports its
            // result back through onDownloadComplete.
            mDownloadTask = new DownloadFilesTask(this);
            mDownloadTask.execute(videoUri, mVideoFileLocalUri);
        }
        else
        {
            // message has downloaded previously
            sLog.d("the download has completed previously");
            onDownloadComplete(true);
        }
    }

    /**
     * Builds a path from the message id. For example, message 42 maps to the external cache's
     * video/42.mp4, and the file is not created here.
     */
    private File getLocalPath()
    {
        CacheUtils cacheUtils = new CacheUtils(this);
        File extCacheDir = cacheUtils.getExternalCacheDir(this);
        File videoDir = new File(extCacheDir, "video");
        File localFile = new File(videoDir, mMessageId + ".mp4");
        return localFile;
    }

    private void cleanupFile()
    {
        sLog.d("cleanupFile");

        if (mVideoFileLocalUri != null)
        {
            // tidy up the local video file after downloading...
            File toDelete = new File(mVideoFileLocalUri.getPath());
            sLog.d("delete file: ", toDelete);
            toDelete.delete();
        }
    }

    @Override
    public void onDownloadComplete(boolean wasSuccessful)
    {
        sLog.d("onDownloadComplete, ", wasSuccessful);

        // dismiss the progress dialog regardless of whether it was success or failure
        if (mProgressDialog != null)
        {
            sLog.d("dismiss the progress dialog if required");
            mProgressDialog.dismiss();
        }

        // A failed download is deleted so that the exists() check in
        // ensureMessageDownloadedAndPlay does not later treat the partial file as complete. A file
        // that finishes after the user has left is deleted rather than played.
        if ((isFinishing()) || (wasSuccessful == false))
        {
            // the activity is shutting down or the file download failed
            sLog.d("video no longer needed or download failed");
            cleanupFile();
        }
        else
        {
            // download complete - play the local file
            sLog.d("play from local file");
            play(mVideoFileLocalUri);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        sLog.d("save instance state");
        // The "playback pos" key must match the one read in onRestoreInstanceState. The value read
        // there feeds the seek in onResume.
        savedInstanceState.putInt("playback pos", mVideoView.getCurrentPosition());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            sLog.d("restoring instance state");
            mCurrentPosition = savedInstanceState.getInt("playback pos");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }
}
