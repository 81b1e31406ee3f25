/*
 * Routes call audio through a Bluetooth headset by driving the platform SCO link and listening to
 * SCO, headset and A2DP broadcasts. beginAudioControl records whether SCO was already on and
 * starts listening. setEnabled starts or stops SCO. onReceive folds each broadcast into per-source
 * states, then confirms or requests a route on the AudioRouteManager. endAudioControl restores the
 * recorded SCO setting. The three state fields are shared between the public calls and the
 * broadcast callbacks.
 */
package com.cysadex.call;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.cysadex.call.AudioRouteManager.AudioRoute;
import com.cysadex.common.Utils;
import com.cysadex.common.compat.DeviceCompatibility;
import com.cysadex.log.Logger;

public class BluetoothManager extends BroadcastReceiver
{
  /**
   * The default adapter is null on devices without Bluetooth, which isAvailable checks.
   */
  public BluetoothManager(Context context, AudioRouteManager audioRouteManager)
  {
    mContext = context;
    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    mAudioRouteManager = audioRouteManager;
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  private static final Logger sLog = new Logger(BluetoothManager.class);

  /**
   * Needs all three conditions; beginAudioControl and setEnabled do nothing, and isEnabled reports
   * false, when any fails.
   */
  public boolean isAvailable()
  {
    return DeviceCompatibility.isBluetoothSupported() &&
           mBluetoothAdapter != null &&
           mBluetoothAdapter.isEnabled();
  }

  /**
   * Resets all three states to DISCONNECTED, so a disconnect broadcast arriving before
   * setEnabled(true) matches no route-changing branch in onReceive, and records the SCO setting
   * that endAudioControl restores.
   */
  public void beginAudioControl()
  {
    if (!isAvailable())
    {
      return;
    }

    /*
     * Set the state to DISCONNECTED on startup.
     */
    mCurrentState = CurrentState.DISCONNECTED;
    mCurrentAudioManagerState = CurrentState.DISCONNECTED;
    mCurrentBluetoothHeadsetState = CurrentState.DISCONNECTED;

    /*
     * Save whether SCO was originally enabled, so that we can
     * restore it afterwards.
     */
    mScoWasEnabled = mAudioManager.isBluetoothScoOn();

    // The registration flag keeps a later setEnabled(true) from registering a second time.
    registerReceivers();
  }

  /**
   * With true, every state becomes CONNECTING and SCO starts, but the route is left for onReceive
   * to switch once a broadcast reports CONNECTED. With false, receivers are dropped before SCO
   * stops, so broadcasts caused by stopping are not handled and no route is restored here.
   */
  public void setEnabled(boolean enabled)
  {
    if (!isAvailable())
    {
      return;
    }

    if (enabled)
    {

      sLog.i("Connecting to bluetooth in state: ", mCurrentState);

      /*
       * Set the new state. Do not set the route yet; wait
       * for confirmation from the bluetooth system.
       */
      mCurrentState = CurrentState.CONNECTING;
      // Once mCurrentState leaves DISCONNECTED, onReceive can take its disconnect branch after
      // both per-source states are reported as not connected.
      mCurrentAudioManagerState = CurrentState.CONNECTING;
      mCurrentBluetoothHeadsetState = CurrentState.CONNECTING;

      // Needed because setEnabled(false) unregisters; it does nothing if receivers are already
      // registered.
      registerReceivers();
      /*
       * Start the bluetooth audio connection process, and set SCO
       * mode on. startBluetoothSco() throws a NullPointerException
       * on some phones if they don't have a bluetooth device.
       * Handle that exception if we get it.
       */
      try
      {
        mAudioManager.startBluetoothSco();
      }
      catch (NullPointerException e)
      {
        sLog.e("Handle known exception, assume no Bluetooth device");
      }

      mAudioManager.setBluetoothScoOn(true);
    }
    else
    {
      sLog.i("Disconnect bluetooth in state: ", mCurrentState);

      mCurrentState = CurrentState.DISCONNECTED;
      mCurrentAudioManagerState = CurrentState.DISCONNECTED;
      mCurrentBluetoothHeadsetState = CurrentState.DISCONNECTED;

      unregisterReceivers();

      mAudioManager.setBluetoothScoOn(false);
      mAudioManager.stopBluetoothSco();
    }
  }

  /**
   * Reads the platform SCO flag rather than this object's states, so it can be true while
   * onReceive still tracks CONNECTING.
   */
  public boolean isEnabled()
  {
    if (isAvailable())
    {
      return mAudioManager.isBluetoothScoOn();
    }
    return false;
  }

  /**
   * SCO is turned off only if it was off when beginAudioControl ran; if that call returned early,
   * mScoWasEnabled keeps its default false and SCO is still turned off.
   */
  public void endAudioControl()
  {
    /*
     * Restore SCO to the state we found it in on startup
     */
    if (!mScoWasEnabled)
    {
      sLog.i("Turn off SCO mode");
      mAudioManager.setBluetoothScoOn(false);
      mAudioManager.stopBluetoothSco();
    }

    unregisterReceivers();
  }

  /**
   * Unlike endAudioControl, this leaves the SCO setting as it is.
   */
  public void onDestroy()
  {
    unregisterReceivers();
  }

  @Override
  /**
   * Track the current bluetooth state from the SCO and headset broadcasts.
   * If bluetooth disconnects, restore the previous route.
   */
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Read before any change, so the connecting and disconnect branches fall back to the route in
    // use when the broadcast arrived.
    AudioRouteManager.AudioRoute previousRoute = mAudioRouteManager.getAudioRoute();
    sLog.d("Bluetooth Intent: ", Utils.describeIntent(intent));

    if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED) ||
        action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) ||
        action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
    {

      if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED) ||
          action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
      {
        // A missing extra reads as -1, which, like any unmatched value, counts as DISCONNECTING.
        int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                                            -1);
        String previousState = "";

        if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        {
          int previous =
            intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
          previousState = " from " + previous;
        }

        sLog.i(action, previousState, " to ", audioState,
               " sco on? ", mAudioManager.isBluetoothScoOn());

        if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED)
        {
          mCurrentAudioManagerState = CurrentState.CONNECTED;
        }
        else if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTING)
        {
          mCurrentAudioManagerState = CurrentState.CONNECTING;
        }
        else
        {
          mCurrentAudioManagerState = CurrentState.DISCONNECTING;
        }
      }
      else // HEADSET_ACTION_AUDIO_STATE_CHANGED
      {
        int audioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

        if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
        {
          mCurrentBluetoothHeadsetState = CurrentState.CONNECTED;
        }
        else if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTING)
        {
          mCurrentBluetoothHeadsetState = CurrentState.CONNECTING;
        }
        else
        {
          mCurrentBluetoothHeadsetState = CurrentState.DISCONNECTING;
        }
      }

      // A CONNECTED report from either source wins. Example: SCO reports CONNECTED while the
      // headset still reports CONNECTING, so BLUETOOTH is confirmed.
      if (mCurrentBluetoothHeadsetState == CurrentState.CONNECTED ||
          mCurrentAudioManagerState == CurrentState.CONNECTED)
      {
        /*
         * Set the audio route to BLUETOOTH if either the
         * BLUETOOTH_HEADSET or AUDIOMANAGER state is CONNECTED.
         */
        sLog.i("Connected to Bluetooth from state ", mCurrentState);

        mAudioRouteManager.confirmAudioRoute(AudioRoute.BLUETOOTH);
        mAudioManager.setBluetoothScoOn(true);


        mCurrentState = CurrentState.CONNECTED;
      }
      else if (mCurrentBluetoothHeadsetState == CurrentState.CONNECTING ||
               mCurrentAudioManagerState == CurrentState.CONNECTING)
      {

        /*
         * Still connecting; confirm the previous non-bluetooth route
         * (or the earpiece) for now.
         */
        sLog.i("Possibly still connecting to bluetooth; " +
               "current states: ", mCurrentAudioManagerState, " ", mCurrentBluetoothHeadsetState,
               " ", mCurrentState, " and previous route: ", previousRoute);

        // A half-made link never confirms Bluetooth: if the route was BLUETOOTH or null, EARPIECE
        // is confirmed until a CONNECTED broadcast arrives.
        if (previousRoute == AudioRoute.BLUETOOTH || previousRoute == null)
        {
          previousRoute = AudioRoute.EARPIECE;
        }

        mAudioRouteManager.confirmAudioRoute(previousRoute);
      }
      else if (mCurrentState != CurrentState.DISCONNECTED)
      {
        /*
         * All bluetooth services disconnected, and managed to
         * progress a state before disconnecting.
         */
        mCurrentState = CurrentState.DISCONNECTING;

        // Reached only when neither source is connected or connecting and mCurrentState had left
        // DISCONNECTED. Unlike the branches above, it requests a route instead of confirming one.
        sLog.i("Disconnecting from bluetooth - was ", mCurrentState);

        /*
         * Return to the previous route, or to the earpiece if there
         * was none or it was bluetooth.
         */
        if (previousRoute != AudioRoute.BLUETOOTH && previousRoute != null)
        {
          mAudioRouteManager.requestAudioRoute(previousRoute);
        }
        else
        {
          mAudioRouteManager.requestAudioRoute(AudioRoute.EARPIECE);
        }
      }
    }
    else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) ||
             action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
    {
      int state =
        intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
      int previousState =
        intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);

      sLog.i("Bluetooth changed: ", action, " from ", previousState,
             " to ", state, " in state ", mCurrentState, " sco on? ",
             mAudioManager.isBluetoothScoOn());

      // Skipped once CONNECTED, so a repeated profile broadcast does not request BLUETOOTH again.
      // A -1 from a missing extra never matches.
      if ((state == BluetoothProfile.STATE_CONNECTED) &&
          (mCurrentState != CurrentState.CONNECTED))
      {
        mAudioRouteManager.requestAudioRoute(AudioRoute.BLUETOOTH);
      }
    }
  }

  public void logHardware()
  {
    new BluetoothAdapterDiags(mContext, sLog);
  }

  /**
   * mCurrentState holds the combined state; the other two hold the last state reported by SCO
   * broadcasts and by headset audio broadcasts. onReceive never sets DISCONNECTED; only
   * beginAudioControl and setEnabled(false) do.
   */
  private enum CurrentState
  {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
  }

  /**
   * Registered beside a separate filter for ACTION_SCO_AUDIO_STATE_CHANGED. onReceive acts only on
   * the SCO, headset audio and profile connection actions; other actions are just logged.
   */
  private IntentFilter getBluetoothFilter()
  {
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
    filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
    filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    return filter;
  }

  private void registerReceivers()
  {
    synchronized (mRecRegLock)
    {
      // Both filters are registered on this same object, and one unregisterReceiver call removes
      // every filter it was registered with, so a single flag covers both.
      if (!mReceiversRegistered)
      {
        mContext.registerReceiver(this,
                                  new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        mContext.registerReceiver(this,
                                  getBluetoothFilter());
        mReceiversRegistered = true;
      }
    }
  }

  private void unregisterReceivers()
  {
    synchronized (mRecRegLock)
    {
      if (mReceiversRegistered)
      {
        mContext.unregisterReceiver(this);
        mReceiversRegistered = false;
      }
    }
  }

  /**
   * Serialises register and unregister, so the receiver is never registered twice or unregistered
   * when not registered, which would throw.
   */
  private final Object mRecRegLock = new Object();

  private final Context mContext;
  private final AudioManager mAudioManager;
  private final AudioRouteManager mAudioRouteManager;
  private final BluetoothAdapter mBluetoothAdapter;

  private CurrentState mCurrentState;
  private CurrentState mCurrentAudioManagerState;
  private CurrentState mCurrentBluetoothHeadsetState;

  private boolean mScoWasEnabled;

  private boolean mReceiversRegistered;
}
