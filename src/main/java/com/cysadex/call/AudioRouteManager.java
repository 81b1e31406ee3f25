package com.cysadex.call;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.cysadex.common.Banana;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.compat.DeviceCompatibility;
import com.cysadex.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * AudioRouteManager is a singleton, shared between different call views
 * and services to ensure audio is routed correctly at all times.
 * 
 * It manages the current {@link AudioRoute} used by the engine and maintains a
 * list of {@link Listener}s to be notified when the audio route changes.
 * Audio routing can be triggered by any bluetooth devices connecting /
 * disconnecting or the user trigger the loud speaker.
 */
public class AudioRouteManager implements AudioManager.OnAudioFocusChangeListener
{
  private static AudioRouteManager sAudioRouteManager;
  private static final Logger sLog = new Logger(AudioRouteManager.class);

  private final Context mContext;
  private final AudioManager mAudioManager;
  private int mCount;
  private final BluetoothManager mBluetoothManager;
  private boolean mPreCallSpeakerphone;
  public final Set<Listener> mListeners;
  protected AudioRoute mCurrentAudioRoute;
  private AudioFocusRequest audioFocusRequest;

  /**
   * Bound to the looper of the thread that creates the singleton, so delayed route requests run
   * there.
   */
  private final Handler mHandler = new Handler();

  /**
   * The context from the first call is kept for the singleton's lifetime. Later calls ignore their
   * argument.
   */
  public static AudioRouteManager getInstance(Context context)
  {
    if (sAudioRouteManager == null)
    {
      sAudioRouteManager = new AudioRouteManager(context);
    }

    return sAudioRouteManager;
  }

  private AudioRouteManager(Context context)
  {
    mContext = context;
    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    mBluetoothManager = new BluetoothManager(mContext, this);
    // Must exist before updateAudioRoute below, which notifies under this set's lock.
    // mCurrentAudioRoute starts null, so that first update always notifies.
    mListeners = new HashSet<>(1);
    mCount = 0;
    // Below Android O, audioFocusRequest stays null and only the listener-based focus calls are
    // used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();
      audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
              .setAudioAttributes(audioAttributes)
              .build();
    }
    updateAudioRoute();
  }

  public BluetoothManager getBluetoothManager()
  {
    return mBluetoothManager;
  }
 
  /**
   * Sets AudioManager to the necessary in call mode.
   */
  public void requestInCallAudioMode() {
    DeviceCompatibility.setAudioMode(mAudioManager, AudioManager.MODE_IN_COMMUNICATION);

    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    int volumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

    sLog.i("Volume is ", volume, "/", volumeMax);
  }

  /**
   * Begin an audio context. That is, say that the audio is needed until such
   * time as all associated views/services have called endAudioContext() which
   * will release Bluetooth and Audio control.
   * @param audioRoute initial audio route to be set
   */
  public synchronized void beginAudioContext(AudioRoute audioRoute)
  {
    sLog.i("beginAudioContext with mCount: ", mCount);

    // Reference counted. Only the first context saves the prior speakerphone state, takes focus,
    // claims media buttons and starts Bluetooth control. Nested contexts only request a route.
    if (mCount == 0)
    {
      mPreCallSpeakerphone = mAudioManager.isSpeakerphoneOn();
      setSpeakerphoneOn(audioRoute == AudioRoute.SPEAKER);
      updateAudioRoute();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mAudioManager.requestAudioFocus(audioFocusRequest);
      } else {
        //noinspection deprecation
        mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      }
      mAudioManager.registerMediaButtonEventReceiver(new ComponentName(mContext, RemoteControlReceiver.class));
      mBluetoothManager.beginAudioControl();
    }

    // The audio route request is delayed by 2 seconds when the VoWiFi switch
    // is shown, otherwise it is made without delay
    int delay;
    if (BrandingUtils.showVoWiFiSwitch())
    {
      delay = 2000;
    }
    else
    {
      delay = 0;
    }

    sLog.i("Requesting audio route ", audioRoute, " with a delay of ", delay, "ms");
    // Every call posts a route request, nested ones included. It runs on the handler's thread
    // after the delay.
    mHandler.postDelayed(() -> requestAudioRoute(audioRoute), delay);

    mCount++;
  }

  private void updateAudioRoute() {
    AudioRoute old = mCurrentAudioRoute;
    if (mAudioManager.isSpeakerphoneOn()) {
      mCurrentAudioRoute = AudioRoute.SPEAKER;
    } else {
      mCurrentAudioRoute = AudioRoute.EARPIECE;
    }
    if (old != mCurrentAudioRoute) {
      notifyListeners(old, mCurrentAudioRoute);
    }
  }

  private void endAudioControl()
  {
    mHandler.removeCallbacksAndMessages(null);
    mBluetoothManager.endAudioControl();
    // Only in-call modes are reset to normal. Any other mode is left as it is.
    if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION ||
        mAudioManager.getMode() == AudioManager.MODE_IN_CALL)
    {
      mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }
    mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(mContext, RemoteControlReceiver.class));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
    } else {
      mAudioManager.abandonAudioFocus(this);
    }
    // Restores the speakerphone state saved by the first beginAudioContext. updateAudioRoute then
    // notifies listeners only if the route changed.
    setSpeakerphoneOn(mPreCallSpeakerphone);
    updateAudioRoute();
  }

  /**
   * Indicate that we no longer need full audio control. This is only
   * released when no views/services are keeping the audio in the previous
   * mode
   */
  public synchronized void endAudioContext()
  {
    sLog.i("endAudioContext with mCount: ", mCount);

    mCount--;

    // Release happens only when the count returns to exactly zero, so each beginAudioContext needs
    // exactly one matching call here.
    if (mCount == 0)
    {
      endAudioControl();
    }
  }

  /**
   * Logs audio focus changes.
   */
  @Override
  public void onAudioFocusChange(int focus) {
    switch (focus) {
      case AudioManager.AUDIOFOCUS_GAIN:
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
        sLog.d("Audio focus gained");
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        sLog.d("Audio focus lost");
        break;
      default:
        sLog.d("onAudioFocusChange ", focus);
    }
  }

  /**
   * Register a listener to be notified when the audio route changes.
   */
  public void register(Listener listener)
  {
    synchronized (mListeners)
    {
      mListeners.add(listener);
    }
    // Pushes the current route with old set to null, and only while an audio context is open.
    // Otherwise the listener waits for the next change.
    if (mCount > 0) {
      // Push the current state to the listener
      listener.onChangedAudioRoute(null, mCurrentAudioRoute);
    }
  }

  /**
   * Unregister a listener.
   */
  public void unregister(Listener listener)
  {
    synchronized (mListeners)
    {
      mListeners.remove(listener);
    }
  }

  private void notifyListeners(AudioRoute old, AudioRoute now)
  {
    // Callbacks run while holding the lock. A listener that registers or unregisters from within
    // its callback would modify the set during iteration.
    synchronized (mListeners)
    {
      for (Listener listener : mListeners)
      {
        listener.onChangedAudioRoute(old, now);
      }
    }
  }

  public AudioRoute getAudioRoute()
  {
    return mCurrentAudioRoute;
  }

  /**
   * Request a change in audio route.
   * @param newAudioRoute the new audio route to be requested to use by the
   *                      caller
   *                      In case where bluetooth is to be used (requested),
   *                      this method will only attempt to turn on bluetooth
   *                      audio which would then result in a call to
   *                      confirmAudioRoute
   */
  public void requestAudioRoute(AudioRoute newAudioRoute)
  {
    sLog.i("Set AudioRoute from ", mCurrentAudioRoute, " to ", newAudioRoute);

    if (newAudioRoute != null)
    {
      if (newAudioRoute == AudioRoute.BLUETOOTH)
      {
        mBluetoothManager.setEnabled(true);
      }
      else
      {
        mBluetoothManager.setEnabled(false);
        setSpeakerphoneOn(newAudioRoute == AudioRoute.SPEAKER);
        confirmAudioRoute(newAudioRoute);
      }
    }
  }

  /**
   * Confirm an audio route to be used.
   */
  void confirmAudioRoute(AudioRoute route) {
    AudioRoute old = mCurrentAudioRoute;
    mCurrentAudioRoute = route;
    // Unlike updateAudioRoute, this notifies even when the route is unchanged. A BLUETOOTH route
    // also turns the speakerphone off.
    setSpeakerphoneOn(mCurrentAudioRoute == AudioRoute.SPEAKER);
    notifyListeners(old, mCurrentAudioRoute);
  }

  public void onDestroy()
  {
    if (mBluetoothManager != null)
    {
      mBluetoothManager.onDestroy();
    }
  }

  public boolean usingHeadset()
  {
    // A wired headset counts whatever the route is. Bluetooth counts only once it is confirmed as
    // the current route.
    return mAudioManager.isWiredHeadsetOn() ||
           (mCurrentAudioRoute == AudioRoute.BLUETOOTH);
  }

  /**
   * Wrapper to prevent the speakerphone being enabled in Banana mode.
   */
  private void setSpeakerphoneOn(boolean on)
  {
    // When the speakerphone peel is blocked, the speaker is always forced off, whatever was asked.
    mAudioManager.setSpeakerphoneOn(on && !Banana.blocked(mContext, Banana.Peel.SPEAKERPHONE));
  }

  /**
   * Possible audio routes.
   */
  public enum AudioRoute {
    EARPIECE, SPEAKER, BLUETOOTH;
  }

  /**
   * Listener interface for receiving updates on changes of audio route
   */
  public interface Listener
  {
    /**
     * Called when the audio route changes.  This may be called with old set to
     * null, if there was no audio route prior to reporting this change.
     */
    void onChangedAudioRoute(AudioRoute old, AudioRoute now);
  }

}
