package com.cysadex.util.frontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.cysadex.common.compat.DeviceCompatibility;
import com.cysadex.log.Logger;

/**
 * The proximity sensor can be used to detect when the handset is held to the users face when in a call so that the
 * screen will turn off. Either the native proximity wake lock or a custom proximity lock (driven by sensor events) is
 * used, depending on the device. This class will handle all aspects of the proximity lock. If you need additional
 * functionality/customisation then add it to this class so that it can be shared between activities and others can
 * also make use of the functionality.
 */
@SuppressLint("Wakelock")
public class ProximitySensorHelper {

  /**
   * Lifecycle is construct, then any number of acquire/release calls, then destroy. After destroy,
   * acquire and release only log.
   */
  private final static Logger sLog = new Logger(ProximitySensorHelper.class);

  /**
   * We use an mSensorManager and proximityLock to avoid the power button having to be pressed to turn the screen
   * off/on when the smartphones proximity sensor is activated/deactivated
   */
  private SensorManager mSensorManager;
  private Sensor mProximitySensor;
  private PowerManager.WakeLock mProximityWakeLock;
  private SensorEventListener mSensorEventListener;

  private boolean mScreenLocked;
  private CustomProximityInterface mInterface;
  private Activity mActivity;

  private boolean mIsSensorEngaged;
  private boolean mWantSensorEvents;
  /**
   * Fixed at construction. Chooses between the native wake lock and driving the
   * CustomProximityInterface from sensor events.
   */
  private final boolean mUsingCustomProximityLock;

  /**
   * Wake lock level for PowerManager to create a proximity screen-off wake lock
   */
  private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

  /**
   * Constructor
   * 
   * @param activity
   *          from where we call from
   * @param proxIface
   *          for the proximity lock callbacks
   */
  public ProximitySensorHelper(Activity activity, CustomProximityInterface proxIface) {

    // Set whether we use a custom proximity lock or a native one based on the device
    this(activity, proxIface, DeviceCompatibility.needCustomProximityLock());
  }

  /**
   * Constructor
   * 
   * @param activity
   *          from where we call from
   * @param proxIface
   *          for the proximity lock callbacks
   * @param usingCustomProxIface
   *          so that we know if we are using a custom proximity lock
   */
  public ProximitySensorHelper(Activity activity, CustomProximityInterface proxIface, boolean usingCustomProxIface) {

    // These must be set before initialiseProximityLock, which reads mActivity and
    // mUsingCustomProximityLock.
    mActivity = activity;
    mInterface = proxIface;
    mUsingCustomProximityLock = usingCustomProxIface;

    // Initialise proximity lock
    initialiseProximityLock();
  }

  /**
   * Destroy the instance of ProximityHelper
   */
  public void destroy() {

    sLog.i("destroy called on ProximityHelper instance");
    // Ensure everything has been tidied up
    releaseNativeProximityLock();
    removeSensorListener();
    // A null mActivity is the destroyed marker checked by acquire and release.
    mActivity = null;
    mInterface = null;
  }

  /**
   * Creates the proximity wake lock
   */
  private void initialiseProximityLock() {

    sLog.i("Initialise sensor");
    mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
    // Null when the device has no proximity sensor. Registration is then skipped, and the engaged
    // state stays false.
    mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    if (!mUsingCustomProximityLock) {

      sLog.i("Prepare native proximity lock");
      initialiseNativeProximityLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, mActivity.getClass().toString()
          + ":ProximityLock");
    }
  }

  /**
   * Acquires the proximity wake lock (used when we are in a call). A sensor listener is registered in all cases, and
   * if the phone is using its native proximity lock we also need to now kick it into life.
   */
  public void acquireProximityLock() {

    sLog.i("Acquire proximity lock");
    if (mActivity == null) {

      sLog.w("Already destroyed");
      return;
    }
    // The listener is registered in both modes, so isSensorEngaged is kept up to date even with
    // the native lock.
    registerSensorListener();
    if (!mUsingCustomProximityLock) {

      acquireNativeProximityLock();
      sLog.i("Acquired native proximity lock");
    }
  }

  /**
   * Releases the proximity wake lock (used when not in a call) The proximity sensor options are as follows - native
   * proximity sensor (most cases) - custom proximity sensor lock
   * 
   * @param unlockScreen
   *          (boolean only used by the custom proximity lock so we can tidy up the state of the screen)
   * @param runCallback
   *          (boolean used by the custom proximity lock to informing what to do callback wise)
   */
  public void releaseProximityLock(boolean unlockScreen, boolean runCallback) {

    sLog.i("Release proximity lock");
    if (mActivity == null) {

      sLog.w("Already destroyed");
      return;
    }

    // Remove the sensor listener
    removeSensorListener();

    // Handle custom proximity lock
    if (mUsingCustomProximityLock) {

      // Set the state of the custom proximity lock
      if (unlockScreen) {

        sLog.d("Set custom lock state to false");
        mScreenLocked = false;
      }
      if (runCallback) {

        sLog.d("Execute the custom unlocking callback");
        mInterface.respectCustomProximityLock(false);
      }
    }
    else {

      // Release the native proximity lock
      releaseNativeProximityLock();
    }
  }

  /**
   * Releases the proximity lock, resetting the custom lock state and running the custom unlocking callback
   */
  public void releaseProximityLock() {

    releaseProximityLock(true, true);
  }

  /**
   * Initialises the proximity sensor wake lock
   */
  private void initialiseNativeProximityLock(int wakeLockType, String wakeLockTag) {

    sLog.i("Initialise native proximity lock with tag: ", wakeLockTag);
    mProximityWakeLock = ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(wakeLockType,
        wakeLockTag);
  }

  /**
   * Can be used by the Proximity manager to acquire a native wake lock
   */
  private void acquireNativeProximityLock() {

    // The isHeld check keeps repeated acquire calls from taking the wake lock more than once. A
    // reference-counted lock would otherwise need matching releases.
    if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {

      sLog.i("Acquire native proximity lock");
      mProximityWakeLock.acquire();
    }
  }

  /**
   * Releases a proximity wake lock if we now have one
   */
  private void releaseNativeProximityLock() {

    if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {

      sLog.i("Releasing proximity wake lock");

      // The next step takes a full wake lock that causes wake-up, for a 10 ms timeout.
      // ON_AFTER_RELEASE keeps the screen on after it lapses.
      mProximityWakeLock.release();

      // Ensure we turn the screen on when releasing the proximity lock
      ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(
          PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
          mActivity.getClass().toString() + ":ProxWakeUp").acquire(10L);
    }

  }

  /**
   * Sets the proximity state for custom locking
   * 
   * @param isLocked
   *          lock state
   */
  private void setCustomProximityLockState(boolean isLocked) {

    sLog.i("setCustomProximityLockState: ", isLocked);
    mScreenLocked = isLocked;
    // Runs on every sensor event, even when the state has not changed, so the callback must
    // tolerate repeats.
    mInterface.respectCustomProximityLock(isLocked);
  }

  /**
   * Indicates whether the proximity lock is active or not
   */
  public boolean isCustomProximityLockActive() {

    return mScreenLocked;
  }

  /**
   * Indicates whether a custom proximity lock is used for Proximity locking instead of the systems native lock service
   */
  public boolean usingCustomProximityLock() {

    return mUsingCustomProximityLock;
  }

  /**
   * Registers the sensor listener (tracks the sensor state and drives the custom proximity lock)
   */
  private void registerSensorListener() {

    // Check we have a proximity sensor and no listener registered yet
    if (mProximitySensor != null && mSensorEventListener == null) {
      // Register listener
      mWantSensorEvents = true;
      mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

          // Skips events that are still delivered after removeSensorListener has cleared the flag.
          if (mWantSensorEvents) {

            sLog.i("Proximity ", event.values[0], " max range ", mProximitySensor.getMaximumRange());

            sLog.i("Proximity ", event);

            // Determine whether sensor is engaged based on the latest value
            mIsSensorEngaged = DeviceCompatibility.isSensorEngaged(event.values[0], mProximitySensor.getMaximumRange());

            // If using the custom proximity sensor then set it to match the sensor state
            if (usingCustomProximityLock()) {

              setCustomProximityLockState(mIsSensorEngaged);
            }
          }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

          sLog.d("Accuracy changed ", accuracy);
        }
      };

      // The result is only logged. If registration fails, the listener field stays set, so acquire
      // will not retry until a release clears it.
      boolean registered = mSensorManager.registerListener(mSensorEventListener, mProximitySensor,
          SensorManager.SENSOR_DELAY_UI);
      sLog.i("Listener registered OK ", registered);
    }
  }

  /**
   * Remove the listener register when we started the call to enable the proximity sensor
   */
  private boolean removeSensorListener() {

    /**
     * Remove the sensor listener
     */
    boolean removed = false;
    if (mSensorEventListener != null) {
      sLog.i("Unregistering listener to trigger proximity lock");
      // The flag is cleared before unregistering, so any in-flight event is ignored.
      mWantSensorEvents = false;
      mSensorManager.unregisterListener(mSensorEventListener);
      mSensorEventListener = null;
      removed = true;
    }

    return removed;
  }

  /**
   * Indicates whether the proximity sensor has been engaged or not
   */
  public boolean isSensorEngaged() {

    // Keeps the last reading's state. Removing the listener does not reset it.
    return mIsSensorEngaged;
  }
}
