package com.cysadex.common;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;

import com.cysadex.log.Logger;

/**
 * Rings for an incoming call or meeting invitation on an answer screen: plays the call ringtone
 * and vibrates as the phone's ringer mode says, until stopped or silenced with a volume key.
 */
public class Ringer
{
    private static final Logger sLog = new Logger(Ringer.class);

    // Vibrate for a second, pause for a second, repeating from the start.
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Ringtone mRingtone;
    private boolean mVibrating;

    public Ringer(Activity activity)
    {
        mContext = activity.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Starts ringing, unless it is ringing already.
     */
    public synchronized void start()
    {
        if (isRinging())
        {
            sLog.d("Already ringing");
            return;
        }

        int ringerMode = mAudioManager.getRingerMode();
        sLog.i("Start ringing, ringer mode ", ringerMode);

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
        {
            String ringtone = CommonPreferences.getString(mContext, CommonPreferences.PREF_CALL_RINGTONE);
            Uri ringtoneUri = (ringtone == null) ? Settings.System.DEFAULT_RINGTONE_URI : Uri.parse(ringtone);
            mRingtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
            if (mRingtone != null)
            {
                mRingtone.setStreamType(AudioManager.STREAM_RING);
                mRingtone.play();
            }
            else
            {
                sLog.w("No ringtone for ", ringtoneUri);
            }
        }

        if ((ringerMode == AudioManager.RINGER_MODE_VIBRATE) ||
            ((ringerMode == AudioManager.RINGER_MODE_NORMAL) && vibrateWhenRinging()))
        {
            if ((mVibrator != null) && mVibrator.hasVibrator())
            {
                mVibrator.vibrate(VIBRATE_PATTERN, 0);
                mVibrating = true;
            }
        }
    }

    /**
     * Stops ringing.
     *
     * @param onMainThread true if the caller is on the main thread; otherwise the stop is posted
     *                     to it
     */
    public void stop(boolean onMainThread)
    {
        if (onMainThread)
        {
            stopNow();
        }
        else
        {
            mMainHandler.post(this::stopNow);
        }
    }

    /**
     * A volume key pressed while ringing silences the ringer, as it does for the phone's own calls.
     *
     * @return true if the key was used to silence the ringer
     */
    public boolean handleKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        boolean volumeKey = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                            (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                            (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE);
        if (volumeKey && isRinging())
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                sLog.user("Volume key silences the ringer");
                stopNow();
            }
            return true;
        }
        return false;
    }

    private synchronized boolean isRinging()
    {
        return mVibrating || ((mRingtone != null) && mRingtone.isPlaying());
    }

    private synchronized void stopNow()
    {
        sLog.i("Stop ringing");
        if (mRingtone != null)
        {
            mRingtone.stop();
            mRingtone = null;
        }
        if (mVibrating)
        {
            mVibrator.cancel();
            mVibrating = false;
        }
    }

    private boolean vibrateWhenRinging()
    {
        return Settings.System.getInt(mContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
    }
}
