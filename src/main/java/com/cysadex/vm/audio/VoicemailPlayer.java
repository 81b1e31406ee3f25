/*
 * Plays one voicemail message body through a MediaPlayer and tracks what the caller wants: playing
 * or paused, plus pending seeks. play() creates a player. If the file is already complete, the
 * player is prepared at once; otherwise it waits for the download to finish and then prepares. The
 * player is prepared asynchronously, and onPrepared applies any pending seek and starts playback.
 * While play is wanted, a Handler loop refreshes the listener every 50 ms. Position is estimated
 * from the wall clock rather than read from the player. PlayerState snapshots from getStateCopy
 * feed restoreState, which is also how seeks that the current player can't perform rebuild it.
 * Nearly all player callbacks re-post to the handler's thread, and cleanup insists on running
 * there.
 */
package com.cysadex.vm.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cysadex.engine.MessageListInterface;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.interfaces.DownloadProgressListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays a voicemail via a media player, and provides an interface to start, pause and
 * seek.
 */
public class VoicemailPlayer implements MediaPlayer.OnPreparedListener,
                                        MediaPlayer.OnErrorListener,
                                        MediaPlayer.OnCompletionListener,
                                        MediaPlayer.OnSeekCompleteListener,
                                        MediaPlayer.OnVideoSizeChangedListener {

  private static final Logger sLog = new Logger(VoicemailPlayer.class);
  /**
   * Weak keys map each PlayerState made by getStateCopy to the player that made it. PlayerState
   * keeps identity equality, so a deserialized copy is a new key with no entry. restoreState then
   * sees null, not itself, and treats the state as foreign.
   */
  private static final Map<PlayerState, VoicemailPlayer> sPlayerStateMap = Collections.synchronizedMap(new WeakHashMap<PlayerState, VoicemailPlayer>(1));
  private static final MediaPlayerFactory sMediaPlayerFactory = new MediaPlayerFactory();
  private static final int MSEC_PER_SEC = 1000;
  /**
   * Installed by disconnectListener so runnables that call mListener unconditionally keep working
   * after the real listener is gone.
   */
  private static final VoicemailPlaybackListener NULL_LISTENER = new VoicemailPlaybackListener() {
    @Override
    public void onStateUpdated() {
      // No-op
    }
    public void onPlaybackFailed() {
      // No-op
    }
    public void onSeekRequiresDownload() {
      // No-op
    }

    public void onPlaybackComplete() {
      // No-op
    }
  };
  /**
   * Registered from construction and again after every cleanup, so download progress still
   * refreshes the UI while no player is waiting on the file.
   */
  private final DownloadProgressListener BACKGROUND_PROGRESS_LISTENER = new BackgroundProgressListener();

  private VoicemailPlaybackListener mListener;
  private MediaPlayer mMediaPlayer;
  private final MessageBody mVoicemail;
  private final MessageListInterface mMessageList;
  private final SurfaceView mVideoSurfaceView;
  private final Handler mHandler;
  /**
   * Play intent, kept apart from whether the player is actually playing. It decides whether
   * onPrepared starts playback and whether the 50 ms UI loop keeps rescheduling.
   */
  private boolean mUserWantsUsToPlay;
  /**
   * Set only when onPrepared runs for the current player. It guards every call that needs a
   * prepared player, such as getDuration, pause and start.
   */
  private boolean mPrepared;
  /**
   * Set just before prepareAsync. Combined with !mPrepared it means preparation is in progress,
   * which isBuffering reports as buffering.
   */
  private boolean mPrepareCalled;
  /**
   * Direct seeks on the current player are allowed only when this is true; otherwise seekToMillis
   * rebuilds the player.
   */
  private boolean mPlayingFromFile;
  /**
   * A seek requested before preparation, kept as a percentage until maybeSeekIfPrepared applies
   * it.
   */
  private boolean mPercentageSeekSet;
  private float mSavedPercentageSeek;
  /**
   * A millisecond seek from restoreState. The saved duration lets progress and percentage seeks be
   * computed before the new player knows its length.
   */
  private boolean mSeekSet;
  private int mSavedMillisSeek;
  private int mSavedDurationMillis;
  /**
   * Wall-clock anchor (0 means unset) and the position at that moment, used by getProgressMillis
   * to extrapolate playback position.
   */
  private long mBaseTime;
  /**
   * True from a direct seek until onSeekComplete, so progress reports the seek target instead of
   * an estimate.
   */
  private boolean mSeeking;
  private int mSeekingTo;
  private int mBasePosition;
  private int mCurrentPosition;

  private final Runnable UPDATE_RUNNABLE = new Runnable() {
    @Override
    public void run() {
      mListener.onStateUpdated();
    }
  };

  /**
   * Reposts itself every 50 ms only while play is wanted. Pause and cleanup clear the flag, which
   * ends the loop on its next run.
   */
  private final Runnable UPDATE_AND_SCHEDULE_RUNNABLE = new Runnable() {
    public void run() {
      mListener.onStateUpdated();
      if(mUserWantsUsToPlay) {
        mHandler.postDelayed(this, 50);
      }

    }
  };

  private boolean mVideoSizeChanged;

  /**
   * Play a voicemail, whether or not it has been fully downloaded, using a media player.
   */
  public VoicemailPlayer(MessageBody voicemail,
                         MessageListInterface messageList,
                         VoicemailPlaybackListener listener,
                         Handler handler) {

    sLog.i("Creating a new VoicemailPlayer");

    mVoicemail = voicemail;
    mMessageList = messageList;
    mListener = listener;
    mHandler = handler;
    mVideoSurfaceView = null;

    mVoicemail.checkFileAsExpected();

    // Registers the message for download without priority; play() raises the priority.
    setPriorityMessage(false);
    mVoicemail.setDownloadProgressListener(BACKGROUND_PROGRESS_LISTENER);
  }

  /* Create the media player for this voicemail */
  private void createMediaPlayer() throws IOException {
    // The prepare path runs before the listeners are attached; prepareFilePlayer ends in
    // prepareAsync, so the prepared callback comes later.
    mMediaPlayer = sMediaPlayerFactory.createMediaPlayer();

    if(mVoicemail.isComplete()) {
      sLog.d("Voicemail is complete, creating a file player");
      prepareFilePlayer(mMediaPlayer);
    }
    else {
      sLog.d("Voicemail is incomplete, waiting...");
      waitForCompleteFileAndPlay(mMediaPlayer);
    }

    mMediaPlayer.setOnPreparedListener(this);
    mMediaPlayer.setOnErrorListener(this);
    mMediaPlayer.setOnCompletionListener(this);
    mMediaPlayer.setOnSeekCompleteListener(this);
    mMediaPlayer.setOnVideoSizeChangedListener(this);
  }

  /**
   * Swaps the background listener for one that waits on this particular player mp. Download
   * callbacks re-post their work to mHandler, since cleanup and preparation must run on the
   * handler's thread. On completion, mp is prepared only if play is still wanted; otherwise it is
   * discarded.
   */
  private void waitForCompleteFileAndPlay(final MediaPlayer mp) {
    mVoicemail.setDownloadProgressListener(new DownloadProgressListener() {
      public boolean onDownloadProgress(long bytesDownloaded, long totalBytes) {
        updateUiOnUiThread();
        return false;
      }

      public void onDownloadFailed() {
        sLog.w("Failed to download voicemail while attempting to ",
               "download whole file");
        mHandler.post(new Runnable() {

          public void run() {
            sLog.d("Notifying listener of failure");
            cleanUpAndReportPlaybackFailed();
          } 

        });
      }

      public void onDownloadComplete() {
        sLog.i("File has finished downloading with media player: ", mp);
        mHandler.post(new Runnable() {

          public void run() {
            if (mUserWantsUsToPlay) {
              sLog.i("User still wants us to play with media player: ", mp);
              try {
                prepareFilePlayer(mp);
              }
              catch(IOException e) {
                handleFailureToCreateMediaPlayer(e);
              }
              catch(IllegalStateException e) {
                cleanUpAndReportPlaybackFailed();
              }
            }
            else {
              cleanUpAndThrowAwayMediaPlayer();
            }
          }

        });
      }
    });
  }

  /**
   * Reuses the given player: reset lets a player that has already been used take a new data
   * source. The file descriptor only has to stay open for the setDataSource call, so the file is
   * closed in the finally block even if that call fails. The download listener is cleared because
   * the file is already complete.
   */
  private void prepareFilePlayer(MediaPlayer player) throws IOException {
    sLog.i("File is complete, using a file-based media player: ", player);
    mPlayingFromFile = true;
    mVoicemail.setDownloadProgressListener(null);
    RandomAccessFile raf = new RandomAccessFile(mVoicemail.getFile(), "r");
    try {
      player.reset();
      player.setDataSource(raf.getFD());
    } finally {
      CloseableUtils.safeClose(raf);
    }
    callPrepareAndSetPreparedFlag(player);
  }

  private void callPrepareAndSetPreparedFlag(MediaPlayer player) {

    sLog.d("callPrepareAndSetPreparedFlag with media player: ", player);

    if(mVideoSurfaceView != null) {
      sLog.d("video surface view not null");
      player.setDisplay(mVideoSurfaceView.getHolder());
    }

    // Playback goes to the voice-call audio stream.
    player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

    // Set before prepareAsync so that isBuffering reports true for the whole time until onPrepared
    // sets mPrepared.
    mPrepareCalled = true;
    player.prepareAsync();
  }

  /**
   * Returns the percentage of the voicemail downloaded.
   * @return float - the percentage downloaded
   */
  public float getPercentageDownloaded() {
    return mVoicemail.getPercentageWritten();
  }

  /**
   * Returns true if the media player is in "play" mode and false if in "pause" mode.
   * @return true if the player is in "play" mode and false if in "pause" mode.
   */
  public boolean isAskedToPlay() {
    sLog.d("isAskedToPlay");
    return (mUserWantsUsToPlay);
  }

  /**
   * Pauses the media player
   */
  public void pause() {
    sLog.d("pause");

    // An unprepared player can't be paused, so a pending or waiting player is thrown away instead;
    // a later play() builds a new one.
    mUserWantsUsToPlay = false;

    if (! mPrepared) {
      sLog.d("media play not ready");
      cleanUpAndThrowAwayMediaPlayer();
    } else {
      sLog.d("media player ready");
      mMediaPlayer.pause();
    }

    updateUiOnUiThread();
  }

  /**
   * Starts the media player.
   */
  public void play() {
    sLog.i("play");
    // Raises download priority for this message before anything else, since the file may be needed
    // soon.
    checkFileAndMaybeForceImmediateFileDownload();
    mUserWantsUsToPlay = true;
    // Three cases. With no player, one is created. A prepared player that is paused is restarted.
    // A player that is still preparing, or already playing, is left alone: onPrepared will start
    // it because the flag is now set.
    if (mMediaPlayer == null) {
      sLog.i("Asked to play with no media player");
      try {
        createMediaPlayer();
      }
      catch(IOException e) {
        handleFailureToCreateMediaPlayer(e);
      }
      catch(IllegalStateException e) {
        cleanUpAndReportPlaybackFailed();
      }
    }
    else if (mPrepared && !mMediaPlayer.isPlaying()) {
      sLog.i("Asked to play while paused, restarting: ", mMediaPlayer);
      try {
        sLog.i("Calling start() on the MediaPlayer: ", mMediaPlayer);
        mMediaPlayer.start();
      }
      catch(IllegalStateException e) {
        sLog.exception("Media player: " + mMediaPlayer + " was in a bad state to play", e);
        cleanUpAndReportPlaybackFailed();
      }
    }
    maybeStartUpdatingUi();
  }

  private void maybeStartUpdatingUi() {
    sLog.d("Checking whether we should start updating the UI");
    updateUiOnUiThread();
    if (mUserWantsUsToPlay) {
      sLog.d("Starting updates to the UI");
      mHandler.post(UPDATE_AND_SCHEDULE_RUNNABLE);
    }
  }

  private void updateUiOnUiThread() {
    mHandler.post(UPDATE_RUNNABLE);
  }

  private void checkFileAndMaybeForceImmediateFileDownload() {
    mVoicemail.checkFileAsExpected();
    setPriorityMessage(true);
  }

  private void setPriorityMessage(boolean prioritize) {
    // Identifies the message by mailbox and message ID for the message list's download ordering.
    mMessageList.setPriorityMessageForDownload(mVoicemail.getMailbox(), mVoicemail.getMessageId(), prioritize);
  }

  /* Clean up and shut down the MediaPlayer instance. */
  private void handleFailureToCreateMediaPlayer(IOException e) {
    sLog.exception("Failed to create media player: " + mMediaPlayer, e);
    cleanUpAndReportPlaybackFailed();
  }

  /* Seek the media player to a position relative to the total length of the file. */
  public void seekToPercent(float percentage) {

    if (mPrepared) {

      sLog.d("Seeking prepared media player: ", mMediaPlayer);

      mSeekSet = false;
      mPercentageSeekSet = false;

      if (percentage > 100) {
        sLog.i("Seeking to ", percentage,
               "% Max: ", 100.0F,
               " with media player: ", mMediaPlayer);
        percentage = 100;
      } else {
        sLog.i("Seeking to ", percentage,
               "% Max: ", 100.0F,
               " with media player: ", mMediaPlayer);
      }

      int seekTo = (int) (percentage * mMediaPlayer.getDuration() / 100);

      sLog.d("Seeking to ", seekTo, "ms", " with media player: ", mMediaPlayer);
      seekToMillis(seekTo);

    }
    else if (mSeekSet) {
      sLog.d("Asked to seek while trying to restore state, updating");
      mSavedMillisSeek = (int)(percentage * mSavedDurationMillis / 100);
    }
    else {
      sLog.d("Asked to seek while not playing, saving off the seek");
      mSavedPercentageSeek = percentage;
      mPercentageSeekSet = true;
    }
  }

  public void onPrepared(final MediaPlayer mp) {

    // Runs through MediaPlayerCommand, so a prepare callback from a player that has since been
    // replaced is ignored and that player is released.
    new MediaPlayerCommand(mp) {
      @Override
      protected void act(MediaPlayer player) {
        sLog.i("Media player: ", player, " prepared - now at ", mp.getCurrentPosition());
        mPrepared = true;
        // The pending seek is applied before start, so playback begins at the restored or
        // requested position rather than at zero.
        maybeSeekIfPrepared();
        // When a video surface exists, starting waits until onVideoSizeChanged has fired;
        // otherwise the player starts as soon as it is prepared.
        if (mUserWantsUsToPlay && (mVideoSurfaceView == null || mVideoSizeChanged)) {
          sLog.i("starting MediaPlayer: ", mp, " as prepared");
          try {
            mp.start();
          }
          catch(IllegalStateException e) {
            sLog.exception("Exception starting MediaPlayer: " + String.valueOf(mp), e);
          }
        }
        maybeStartUpdatingUi();
      }
    }.runOnUiThread();
  }

  public void onVideoSizeChanged(final MediaPlayer mp, int width, int height) {
    sLog.d("onVideoSizeChanged");
    if (mVideoSurfaceView != null) {
      sLog.i("onVideoSizeChanged of media player: ", mp,
             " width ", width,
             " height ", height,
             " mp ", mp);
      new MediaPlayerCommand(mp) {

        @Override
        protected void act(MediaPlayer player) {
          sLog.d("Video size changed for media player: ", player);
          mVideoSizeChanged = true;
          setVideoSize(mp);
          if (mUserWantsUsToPlay && mPrepared) {
            sLog.i("starting MediaPlayer: ", player, " after video size change");
            mp.start();
          }
          maybeStartUpdatingUi();
        }
      }.runOnUiThread();
    }
  }

  /**
   * Keeps the video's aspect ratio at the view's measured width. A 640x480 video in a view 1080
   * wide gives a height of 0.75 × 1080 = 810.
   */
  private void setVideoSize(MediaPlayer player) {
    sLog.d("setVideoSize for media player: ", player);
    if (mVideoSurfaceView != null) {

      sLog.d("video surface view not null");

      // Get the dimensions of the video 
      int videoWidth = player.getVideoWidth();
      int videoHeight = player.getVideoHeight();

      // Resize the surface to the correct aspect ratio 
      ViewGroup.LayoutParams params = mVideoSurfaceView.getLayoutParams(); 
      params.width = mVideoSurfaceView.getMeasuredWidth(); 
      params.height = (int) (((float) videoHeight / videoWidth) * params.width);
      mVideoSurfaceView.setLayoutParams(params);
    }
  }

  /* Returns the duration of the file, in seconds */
  private float getDurationSeconds() {
    sLog.d("getDurationSeconds");
    return getDurationMillis() / (float) MSEC_PER_SEC;
  }

  /* Returns the duration of the file, in milliseconds. */
  private int getDurationMillis() {
    sLog.d("getDurationMillis");
    int duration = 0;

    if (mPrepared) {
      sLog.d("media player: ", mMediaPlayer, " is prepared");
      duration = mMediaPlayer.getDuration();
    } else if (mSeekSet) {
      sLog.d("seeking so return saved duration");
      duration = mSavedDurationMillis;
    }

    return duration;

  }

  public float getProgressPercentage() {

    float percentage = 0;

    sLog.d("getProgressPercentage");

    // A pending percentage seek is reported as it stands, so the UI shows the requested spot
    // before preparation. Otherwise the result is progress over duration: 30 s of 120 s gives 25.
    // A zero duration yields 0, which avoids dividing by zero.
    if (mPercentageSeekSet) {
      sLog.d("save percentage seek");
      percentage = mSavedPercentageSeek;
    } else {
      sLog.d("calculate percentage");
      float duration = getDurationSeconds();
      if (duration != 0) {
        float progressInSeconds = getProgressSeconds();
        percentage = progressInSeconds / duration * 100;
      }
    }

    return percentage;

  }

  public float getProgressSeconds() {
    sLog.d("getProgressSeconds");
    return getProgressMillis() / (float) MSEC_PER_SEC;
  }

  /**
   * Branch order matters. An in-flight seek reports its target and clears the anchor. A paused,
   * prepared player keeps its last position but clears the anchor, so resuming re-anchors. While
   * playing, the first call anchors the current position to the clock, and later calls add elapsed
   * time: anchored at 10000 ms, a call 1500 ms later gives 11500. The result is bounded to 0 and
   * the duration. A restore reports the saved seek; anything else reports 0.
   */
  private int getProgressMillis() {

    sLog.d("getProgressMillis");

    if (mSeeking) {
      sLog.d("We're seeking so report the target seek position");
      mCurrentPosition = mSeekingTo;
      mBaseTime = 0;
    } else if ((mPrepared) && (!mMediaPlayer.isPlaying())) {
      mBaseTime = 0;
    } else if (mediaPlayerProgressValid()) {
      long clockTime = System.currentTimeMillis();
      if (mBaseTime > 0) {
        long delta = clockTime - mBaseTime;
        mCurrentPosition = mBasePosition + (int)delta;
        sLog.d("Using time to estimate position of ", mCurrentPosition);
      } else {
        mBasePosition = mCurrentPosition;
        mBaseTime = clockTime;
      }

      // Ignore errors where we've exceeded.
      mCurrentPosition = Math.min(mCurrentPosition, mMediaPlayer.getDuration());
      mCurrentPosition = Math.max(mCurrentPosition, 0);

      sLog.d("Adjusted pos ", mCurrentPosition);

    } else if (mSeekSet) {
      sLog.d("media player initializing - report saved value");
      mCurrentPosition = mSavedMillisSeek;
    } else {
      sLog.d("not playing and not restoring so report 0");
      mCurrentPosition = 0;
    }

    return mCurrentPosition;

  }

  private boolean mediaPlayerProgressValid() {
    // Requires a prepared player that reports a non-zero duration before the clock estimate is
    // used.
    boolean valid = mPrepared && (mMediaPlayer.getDuration() != 0);
    sLog.d("mediaPlayerProgressValid ", mMediaPlayer, " " , valid);
    return valid;
  }

  public boolean onError(final MediaPlayer mp, final int what, final int extra) {

    sLog.e("Error occurred for media player: ", mp);

    // Handled on the handler's thread for the current player only. A progressive-playback error,
    // or a dead media server when the file is complete, triggers a rebuild and replay from the
    // file. Every other error reports playback failure.
    new MediaPlayerCommand(mp) {

      @Override
      protected void act(MediaPlayer player) {
        switch(what) {
          case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            sLog.e("Media player", player, " error: not valid for progressive playback");
            cleanUpAndThrowAwayMediaPlayer();
            play();
            break;
          case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            if(mVoicemail.isComplete()) {
              sLog.w("Media server died for: ", player, " but have voicemail already");
              cleanUpAndThrowAwayMediaPlayer();
              play();
            }
            else {
              sLog.e("Media player error: server died");
              cleanUpAndReportPlaybackFailed();
            }
            break;
          case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            sLog.e("Media player: ", mp, " error: unknown error");
            cleanUpAndReportPlaybackFailed();
            break;
          default:
            sLog.e("Media player: ", mp, " error with unknown code: " + what);
            cleanUpAndReportPlaybackFailed();
            break;
        }
        sLog.e("MediaPlayer: ", mp, " error extra: " + extra);
      }
    }.runOnUiThread();

    updateUiOnUiThread();
    // Return true to report that we handled the error (so that the OnCompletionListener is
    // not called)
    return true;
  }

  /**
   * Posts the work so it can be called from any thread; the cleanup it runs asserts that it is on
   * the handler's thread.
   */
  private void cleanUpAndReportPlaybackFailed() {
    sLog.i("Cleaning up and reporting playback failed");
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        sLog.w("Playback failed, cleaning up");
        cleanUpAndThrowAwayMediaPlayer();
        if (mListener != null) {
          sLog.i("Notifying our listener that playback failed");
          mListener.onPlaybackFailed();
        }
      }
    });
  }

  /**
   * Returns the fields to their freshly constructed values, releases the player and reinstalls the
   * background download listener. The percentage seek fields are not reset here, so a pending
   * percentage seek still applies to the next prepared player.
   */
  private void cleanUpAndThrowAwayMediaPlayer() {
    sLog.i("Cleaning up and throwing away MediaPlayer");
    assertOnUiThread();
    mBaseTime = 0;
    mBasePosition = 0;
    mCurrentPosition = 0;
    mUserWantsUsToPlay = false;
    mVideoSizeChanged = false;
    mPrepared = false;
    mPrepareCalled = false;
    mPlayingFromFile = false;
    mSeekSet = false;
    mSavedMillisSeek = 0;
    mSavedDurationMillis = 0;
    mSeeking = false;
    mSeekingTo = 0;
    mVoicemail.setDownloadProgressListener(BACKGROUND_PROGRESS_LISTENER);
    if (mMediaPlayer != null) {
      sLog.i("Shutting down media player: ", mMediaPlayer);
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    updateUiOnUiThread();
  }

  private void assertOnUiThread() {
    // The handler's looper thread counts as the UI thread. A call from any other thread throws
    // AssertionError rather than changing shared state.
    Looper uiLooper = mHandler.getLooper();
    Thread uiThread = uiLooper.getThread();
    Thread currentThread = Thread.currentThread();
    if (uiThread != currentThread) {
      throw new AssertionError("This method should only be called from the UiThread");
    }
  }

  public void onCompletion(final MediaPlayer mediaPlayer) {

    sLog.d("onCompletion");

    // The listener is told directly on the callback's thread; player cleanup is then posted to the
    // handler's thread.
    mListener.onPlaybackComplete();

    new MediaPlayerCommand(mediaPlayer) {

      @Override
      protected void act(MediaPlayer player) {
        sLog.i("Media player: ", player, " is complete, throwing it away");
        mUserWantsUsToPlay = false;
        cleanUpAndThrowAwayMediaPlayer();
      }
    }.runOnUiThread();

  }

  /**
   * Converts a percentage of the prepared player's duration to seconds: 50% of 120000 ms gives 60
   * s. Returns 0 when the player is not prepared.
   */
  public float percentageToSeconds(float percentage) {

    sLog.d("percentageToSeconds: ", percentage);

    float time = 0;

    if (mPrepared) {
      sLog.d("prepared, so calculate");
      float duration = mMediaPlayer.getDuration();
      time = percentage * duration / MSEC_PER_SEC / 100;
    }

    return time;

  }

  public boolean isBuffering() {
    sLog.d("isBuffering");

    // Buffering is reported only while play is wanted, so a paused player returns false. When play
    // is wanted, any of these is enough: an unknown file size, a prepare still in progress, or an
    // incomplete file.
    boolean unknownFileSize = !mVoicemail.isFileSizeKnown();
    boolean prepareCalledAtLeastOnceButNoFileSizeKnown = mPrepareCalled && !mPrepared;
    boolean askedToPlayAndWeDoNotThinkWeHaveTheWholeFile =
        mUserWantsUsToPlay && !mVoicemail.isComplete();
    boolean buffering = mUserWantsUsToPlay &&
                        (unknownFileSize ||
                         prepareCalledAtLeastOnceButNoFileSizeKnown ||
                         askedToPlayAndWeDoNotThinkWeHaveTheWholeFile);
    return buffering;
  }

  public void stop() {
    sLog.d("stopping: ", mMediaPlayer);
    // stop() is called only on a prepared player; cleanup then releases the player in every case.
    if (mPrepared) {
      mMediaPlayer.stop();
    }
    cleanUpAndThrowAwayMediaPlayer();
  }

  /**
   * Serializable snapshot of play intent, position and duration. The private constructor ties each
   * instance to its creating player in sPlayerStateMap.
   */
  public static class PlayerState implements Serializable {

    private static final long serialVersionUID = 1030817190925820762L;
    public boolean mAskedToPlay;
    /**
     * Set by seekToMillis so that restoreState applies the seek even to state created by this same
     * player.
     */
    boolean mRequiresForcedSeek;
    int mSeekMillis;
    int mDurationMillis;

    private PlayerState(VoicemailPlayer player) {
      sPlayerStateMap.put(this, player);
    }

    @Override
    public String toString() {
      return "PlayerState { " +
          "mAskedToPlay: " + mAskedToPlay + " " +
          "mSeekMillis: " + mSeekMillis + " " +
          "mDurationMillis: " + mDurationMillis + " " +
          "mRequiresForcedSeek: " + mRequiresForcedSeek + " } ";
    }
  }

  /**
   * Restores state from a PlayerState. If the state was taken from a different player or
   * requires a forced seek, seek to the saved position rather than playing from the beginning.
   */
  public void restoreState(PlayerState playerState,
                           VoicemailPlaybackListener listener) {

    sLog.i("Restoring player state");

    // The listener is replaced first because later steps may notify it.
    mListener = listener;

    // True for state from another player instance or from deserialization.
    boolean hasProtectedState = (sPlayerStateMap.get(playerState) != this);
    sLog.i("playerState: ", playerState.mSeekMillis, " - ", hasProtectedState, " - ", playerState.mRequiresForcedSeek);

    // A seek is forced only for a non-zero position, and only when the state is foreign or
    // explicitly forced. When the download is incomplete, the listener is told that the seek must
    // wait for it.
    if (playerState.mSeekMillis != 0) {
      if (hasProtectedState || playerState.mRequiresForcedSeek) {
        sLog.i("Forcing a seek as part of the restoration");
        mSavedMillisSeek = playerState.mSeekMillis;
        mSavedDurationMillis = playerState.mDurationMillis;
        mSeekSet = true;
        sLog.d("Trying to seek to ", mSavedMillisSeek, " / ", mSavedDurationMillis);
        if (!mVoicemail.isComplete()) {
          mListener.onSeekRequiresDownload();
        }
      }
    }

    // Applies the seek immediately if already prepared; otherwise onPrepared applies it later.
    maybeSeekIfPrepared();

    if (playerState.mAskedToPlay) {
      // Resume playback unless the MediaPlayer is already playing.
      if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
        sLog.d("Restored state for media player: ", mMediaPlayer,
               " was playing, restarting now");
        play();
      }
    }
  }

  /**
   * A millisecond seek takes precedence over a percentage seek. Each flag is cleared before its
   * seek runs, so the seek is consumed only once.
   */
  private void maybeSeekIfPrepared() {
    sLog.v("Seeking if we're ready... prepared: ", mPrepared,
           " seek set: ", mSeekSet,
           " %ge set: ", mPercentageSeekSet); 
    if (mPrepared) {
      if (mSeekSet || mPercentageSeekSet) {
        sLog.v("We're ready to seek");
        if (mSeekSet) {
          sLog.d("We're prepared and there's a seek set, try to seek");
          mSeekSet = false;
          seekToMillis(mSavedMillisSeek);
        } else {
          sLog.d("We're prepared and there's a %ge seek set: ", mSavedPercentageSeek);
          mPercentageSeekSet = false;
          seekToPercent(mSavedPercentageSeek);
        }
      }
    }
  }

  /**
   * Requires a non-null player, because getDuration is called first; both callers ensure this by
   * checking mPrepared. A file-backed, prepare-issued player seeks directly. Otherwise the state
   * is snapshotted with the new target and a forced seek, the player is discarded, and
   * restoreState saves the seek and, if play was wanted, calls play() to build a player that seeks
   * in onPrepared.
   */
  private void seekToMillis(int seekTo) {

    int duration = mMediaPlayer.getDuration();

    sLog.v("Seeking to ", seekTo,
           " playing from file: ", mPlayingFromFile,
           " prepare called: ", mPrepareCalled,
           " duration: ", duration);

    if (mPlayingFromFile && mPrepareCalled) {
      sLog.d("Seeking while playing from file, just seek for media player: ", mMediaPlayer);
      mSeeking =  true;
      mSeekingTo = seekTo;
      mMediaPlayer.seekTo(seekTo);
    }
    else {
      sLog.w("Seeking while not playing from file or not ready with media player: ", mMediaPlayer);
      PlayerState playerState = getStateCopy();
      playerState.mRequiresForcedSeek = true;
      playerState.mSeekMillis = seekTo;
      cleanUpAndThrowAwayMediaPlayer();
      restoreState(playerState, mListener);
    }

    updateUiOnUiThread();

  }

  /**
   * Position comes from getProgressMillis, so it is the clock-based estimate. As a side effect,
   * the call can move that method's anchor.
   */
  public PlayerState getStateCopy() {
    PlayerState playerState = new PlayerState(this);
    playerState.mAskedToPlay = isAskedToPlay();
    playerState.mSeekMillis = getProgressMillis();
    playerState.mDurationMillis = getDurationMillis();
    sLog.i("Asked for state copy: ", playerState);
    return playerState;
  }

  public void onSeekComplete(MediaPlayer mp) {

    sLog.d("Seek complete for media player: ", mp);

    new MediaPlayerCommand(mp) {

      @Override
      protected void act(MediaPlayer player) {
        // Runs only for the current player, ending the period in which progress reports the seek
        // target.
        mSeeking = false;
      }
    }.runOnUiThread();
  }

  /**
   * Disconnect the listener that was set in the constructor or using
   * {@link #restoreState(PlayerState, VoicemailPlaybackListener)}.
   */
  public void disconnectListener() {
    mListener = NULL_LISTENER;
  }

  /**
   * Defers player callbacks to the handler's thread. When run, the work goes ahead only if the
   * captured player is still the active one. If cleanup or a rebuild has replaced it, act is
   * skipped and the stale player is released instead.
   */
  private abstract class MediaPlayerCommand implements Runnable {

    final MediaPlayer mMediaPlayerAtCreation;

    private MediaPlayerCommand(MediaPlayer mp) {
      mMediaPlayerAtCreation = mp;
    }

    public final void run() {
      if (mMediaPlayerAtCreation == mMediaPlayer) {
        sLog.d("MediaPlayer still active, acting");
        act(mMediaPlayer);
      }
      else {
        sLog.i("Not acting on MediaPlayer -- it's no longer active");
        mMediaPlayerAtCreation.release();
      }
    }

    protected abstract void act(MediaPlayer player);

    public void runOnUiThread() {
      mHandler.post(this);
    }
  }

  /**
   * Only refreshes the UI; it never starts or prepares a player.
   */
  final class BackgroundProgressListener implements DownloadProgressListener {

    public boolean onDownloadProgress(long bytesDownloaded, long totalBytes) {
      updateUiOnUiThread();
      return false;
    }

    public void onDownloadFailed() {
      updateUiOnUiThread();
    }

    public void onDownloadComplete() {
      updateUiOnUiThread();
    }
  }
}
