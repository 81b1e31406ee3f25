package com.cysadex.pjsip;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview for a video call on a SurfaceHolder and feeds the preview frames
 * to the native code through a NativePreviewCallback.
 *
 *   All camera operations are serialized on a background thread (see CameraHandler), so the
 * surface callbacks and the public methods here only post messages to that thread.
 */
public class CameraPreview implements SurfaceHolder.Callback
{
  private static final Logger sLog = new Logger(CameraPreview.class);

  // Told each time the camera has been acquired on the background thread.

  private final CameraPreviewListener mListener;

  /**
   * Called on the camera thread after every acquire attempt, including one where opening the
   * camera failed and a retry was queued.
   */
  public interface CameraPreviewListener
  {
    void onCameraAcquired();
  }

  private int mDefaultFrontCameraId = -1;  // only valid when mNumberOfCameras > 0
  private int mDefaultBackCameraId = -1;  // only valid when mNumberOfCameras > 0
  private int mNumberOfCameras;

  private final HandlerThread mBackgroundThread;
  private CameraHandler mCameraHandler;

  // keep basic camera state
  private final int mDefaultDisplayRotation;  // natural display orientation
  /**
   * Written on the calling thread by flipCamera but read on the camera thread for rotation and
   * retries. It is -1 when the device has no cameras.
   */
  private int mCurrentCameraId;

  // the active surface & callback
  private SurfaceHolder mHolder;
  private NativePreviewCallback mPreviewCallback;

  // the pjsip identifier for the call....
  final private int mCallId;

  private final OrientationEventListener mOrientationListener;

  /**
   * Constructor.  Sets up the surface and callback methods and the CameraPreview thread.
   */
  public CameraPreview(Context context, SurfaceHolder holder, int callId, CameraPreviewListener listener)
  {
    sLog.i("Create CameraPreview");

    mCallId = callId;
    mListener = listener;

    // Set up the camera handler thread

    mBackgroundThread = new HandlerThread("CameraBackground");
    // The thread must be started before getLooper(), which returns null for a thread that is not
    // alive.
    mBackgroundThread.start();
    mCameraHandler = new CameraHandler(mBackgroundThread.getLooper());

    // hook up callbacks and types for the surface holder

    mHolder = holder;
    mHolder.addCallback(this);
    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    // Find the cameras and start with the default one (front if there is one, otherwise back).

    detectCameras();
    mCurrentCameraId = getDefaultCameraId();

    // Compute the default display orientation (the real orientation can change when the
    // phone is turned).

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = wm.getDefaultDisplay().getRotation();
    int degrees = 0;
    // Any rotation value other than the four constants leaves degrees at 0.
    switch (rotation)
    {
      case Surface.ROTATION_0: degrees = 0; break;
      case Surface.ROTATION_90: degrees = 90; break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
    }
    mDefaultDisplayRotation = degrees;
    mPreviewCallback = new NativePreviewCallback();

    // And finally register a listener for display orientation changes
    mOrientationListener = new OrientationEventListener(context)
    {
      @Override
      public void onOrientationChanged(int orientation)
      {
        // The listener reports ORIENTATION_UNKNOWN when the device lies flat. Posting it would be
        // taken as a real angle by the camera thread.
        if (orientation == ORIENTATION_UNKNOWN)
        { sLog.v("Unknown orientation value ", orientation); return; }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
        sLog.v("onOrientationChanged(", orientation, ") with cameraInfo[",
               mCurrentCameraId, "] ", (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back"), " facing with .orientation=",
               cameraInfo.orientation);

        // Sending the orientation change is pretty harmless.  the camera might not be active, but...
        sendCameraThreadMessage(CameraHandler.ORIENTATION_CHANGE, orientation);
      }
    };
  }

  /**
   * When the call is destroyed, this must be called so that the Camera is released and the
   * preview thread is terminated.  No further messages are sent to the CameraHandler after this.
   */

  public void onDestroy()
  {
    // Messages run in order, so work already queued is handled before QUIT. After this call
    // sendCameraThreadMessage drops every later message.
    sendCameraThreadMessage(CameraHandler.QUIT, 0);
  }

  /**
   * Called when the surface has been created.  Store the new holder and start listening for
   * orientation changes.
   */
  @Override // surfaceCreated()
  public void surfaceCreated(SurfaceHolder holder)
  {
    sLog.i("surfaceCreated() callback for holder ", holder);
    if (holder != mHolder)
    {
      sLog.w("Unexpected change in mHolder from ", mHolder, " to ", holder);
      mHolder = holder;
    }
    // Orientation events are only wanted while a surface exists. surfaceDestroyed disables them
    // again.
    mOrientationListener.enable();
  }

  /**
   * Asks the background thread to (re-)open the camera and attach it to the preview display
   * surface.
   * @param holder The SurfaceHolder on which the surface was setup.
   * @param surfaceType The pixel format of the surface.
   * @param width The width of the surface.
   * @param height The height of the surface.
   */
  @Override // surfaceChanged()
  public void surfaceChanged(SurfaceHolder holder, int surfaceType, int width, int height)
  {
    sLog.i("surfaceChanged():", width, "x", height, " format ", surfaceType);
    if (holder != mHolder)
    {
      sLog.w("Unexpected change in mHolder from ", mHolder, " to ", holder);
      mHolder = holder;
    }
    // This can fire several times for one surface. REACQUIRE releases any held camera first,
    // because acquireCamera refuses to open a second one.
    sendCameraThreadMessage(CameraHandler.REACQUIRE_CAMERA, mCurrentCameraId);
  }

  /**
  * Asks the background thread to release the Camera and stop the preview.
  * @param holder The SurfaceHolder containing the destroyed surface.
  */
  @Override // surfaceDestroyed()
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // Release and stop the Camera
    sLog.i("surfaceDestroyed");
    sendCameraThreadMessage(CameraHandler.DROP_CAMERA, mCurrentCameraId);
    mOrientationListener.disable();
  }

  /** Finds the default front and back camera IDs. */
  private void detectCameras()
  {
    mNumberOfCameras = Camera.getNumberOfCameras();
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    mDefaultFrontCameraId = -1;
    mDefaultBackCameraId = -1;

    // When several cameras face the same way, the highest id wins. Anything not front-facing is
    // counted as back.
    for (int cameraId = 0; cameraId < mNumberOfCameras; cameraId++)
    {
      // Set the Front camera or Back camera ID based on camera facing

      Camera.getCameraInfo(cameraId, cameraInfo);
      sLog.i("camera[", cameraId, "] is facing ", (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "back" : "forward"),
            " at orientation ", cameraInfo.orientation);

      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      { sLog.i("Set default front cameraID to ", cameraId); mDefaultFrontCameraId = cameraId; }
      else
      { sLog.i("Set default back cameraID to ", cameraId); mDefaultBackCameraId = cameraId; }
    }

    // Also note if there are no cameras at all...

    if (mDefaultFrontCameraId == -1 && mDefaultBackCameraId == -1)
    {
      sLog.e("No cameras found!");
    }
  }

  private int getDefaultCameraId()
  {
    if (mDefaultFrontCameraId != -1) return mDefaultFrontCameraId;
    if (mDefaultBackCameraId != -1) return mDefaultBackCameraId;
    return -1; // no cameras of any sort!
  }

  /**
   * Determines if both a front facing camera and a rear facing camera are available on the
   * current device.
   * @return Whether the camera can be flipped.
   */
  public boolean canFlip()
  {
    return mDefaultFrontCameraId != -1 && mDefaultBackCameraId != -1;
  }

  /** Swaps between the front and rear facing camera.  The actual switch is queued to the
   * background thread so there are no concurrency problems with re-acquiring the camera.
   */
  public void flipCamera()
  {
    int newCameraId = -1;

    // determine if we're transferring from front to back or the reverse, and set the
    // target camera ID.

    if (mCurrentCameraId == mDefaultFrontCameraId)
    {
      newCameraId = mDefaultBackCameraId;
      if (newCameraId == -1) { sLog.e("Asked to flip from front but no back camera found"); return; }
    }
    if (mCurrentCameraId == mDefaultBackCameraId)
    {
      newCameraId = mDefaultFrontCameraId;
      if (newCameraId == -1) { sLog.e("Asked to flip from back but no front camera found"); return; }
    }

    if (newCameraId == mCurrentCameraId)
    { sLog.e("New and old camera Ids both " + newCameraId); return; }

    // seems like we're OK to go -- track the state variable that we want to be swapping too.
    // the actual operation of flipping the camera will be done in the background thread.

    sLog.i("flipping from camera ", mCurrentCameraId, " to ", newCameraId);
    // Updated before posting because the camera thread reads mCurrentCameraId for rotation,
    // retries and orientation changes.
    mCurrentCameraId = newCameraId;
    // If no camera is held (surface destroyed), SWITCH does nothing. The next REACQUIRE from
    // surfaceChanged then opens this id.
    sendCameraThreadMessage(CameraHandler.SWITCH_CAMERA, newCameraId);

    AnalyticsAgent.logEvent(
      "Video switch cameras", "Camera", mCurrentCameraId == mDefaultFrontCameraId ? "Front" : "Rear");
  }

  /**
   * video transmit is enabled or disabled.
   * @param enabled Whether video transmit will be enabled.
   */
  public void sendVideo(boolean enabled)
  {
    sendCameraThreadMessage(CameraHandler.SEND_VIDEO, enabled ? 1 : 0);
  }

  /**
   * Posts a message to the camera thread.  Nothing is posted once QUIT has been sent.
   */
  private synchronized void sendCameraThreadMessage(int what, int arg)
  {
    // The method is synchronized so the null check and the clearing on QUIT are atomic. Callers
    // include the UI thread, the orientation listener and the camera thread's retry path.
    if (mCameraHandler != null)
    {
      mCameraHandler.sendMessage(mCameraHandler.obtainMessage(what, arg, 0));
      if (what == CameraHandler.QUIT)
      {
        mCameraHandler = null;
      }
    }
  }

  /**
   * A retry posted before QUIT is discarded when the looper quits. Retries posted after QUIT are
   * dropped here.
   */
  private synchronized void sendCameraThreadMessageDelayed(int what, int arg, long delayMillis)
  {
    if (mCameraHandler != null)
    {
      mCameraHandler.sendMessageDelayed(mCameraHandler.obtainMessage(what, arg, 0), delayMillis);
    }
  }

  public native void setVideoTXEnabled(int callId, boolean videoTX);

  /**
   * Sets the size of video encoding
   *
   * @param callId The ID of the call whose encoded size we are setting
   * @param width The width of the video
   * @param height The height of the video
   */
  public native void setVideoTXEncodedSize(int callId, int width, int height);

/**
 * The CameraHandler runs all camera operations on the background thread, serialized through
 * its message queue.
 */
class CameraHandler extends Handler
{
  /**
   * ACQUIRE_CAMERA is only posted by the retry after a failed open. It does not release first.
   */
  static final private int ACQUIRE_CAMERA     = 0;      // set up the camera and start the preview patterns
  static final private int REACQUIRE_CAMERA   = 1;      // drop any old camera, restart preview with the given camera
  static final private int SWITCH_CAMERA      = 2;
  static final private int DROP_CAMERA        = 3;      // release the camera because we're destroying the surface
  static final private int ORIENTATION_CHANGE = 4;
  static final private int QUIT               = 5;      // So we can tell the thread to terminate cleanly when we're done
  static final private int SEND_VIDEO         = 6;

  // data for current camera state
  private Camera mCamera;
  /**
   * Always one of 0, 90, 180 or 270.
   */
  private int mRotation;
  private Camera.Size mPreviewSize;
  private Camera.Size mWireSize;

  // Until the first orientation is handled, any orientation value is taken
  private boolean mAwaitingInitialOrientation;

  // State of video sending following latest call to sendVideo()
  private boolean mSendVideoEnabled;

  public CameraHandler(Looper l)
  {
    super(l);
    // The first orientation value is accepted even outside the active range.
    mAwaitingInitialOrientation = true; // pre-startup expectation
    sLog.d("Created CameraHandler");
  }

  /**
   * The main demux for all camera calls
   * @param msg The Message to process.
   */
  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case ACQUIRE_CAMERA:
      acquireCamera(msg.arg1);
      break;
    case REACQUIRE_CAMERA:
      if (mCamera != null)
      { sLog.i("release and re-acquire camera"); releaseCamera(); }
      acquireCamera(msg.arg1);
      break;
    case SWITCH_CAMERA:
      // SWITCH deliberately does nothing without a held camera, so it never opens one while the
      // surface is gone.
      if (mCamera != null) { releaseCamera(); acquireCamera(msg.arg1); }
      break;
    case DROP_CAMERA:
      releaseCamera();
      break;
    case ORIENTATION_CHANGE:
      handleOrientationChange(msg.arg1);
      break;
    case QUIT:
      if (mCamera != null) { releaseCamera(); }
      // QUIT is the last message handled, so the holder callback and the preview callback are
      // dropped on this thread after any queued camera work.
      if (mHolder != null) { mHolder.removeCallback(CameraPreview.this); mHolder = null; }
      if (mPreviewCallback != null) { mPreviewCallback = null; }
      // Quitting discards any pending messages, including a delayed ACQUIRE retry.
      getLooper().quit();  // HERE IS WHERE WE TERMINATE
      break;
    case SEND_VIDEO:
      // Note that enabling sending prompts preview callbacks.  Callbacks requested when transmit
      // is off just waste CPU processing them and then throwing them away, so request callbacks only if
      // we really need them.
      mSendVideoEnabled = msg.arg1 == 1;
      sLog.i("In call ", mCallId, " ", mSendVideoEnabled ? "Send video" : "Don't send video");
      if (mCamera != null)
      {
        mCamera.setPreviewCallback(mSendVideoEnabled ? mPreviewCallback : null);
      }
      // The native side is told even when no camera is held.
      setVideoTXEnabled(mCallId, mSendVideoEnabled);
      break;
    }
  }

  /**
   * Opens the camera, selects the preview size and wire size, attaches the preview display
   * and starts the preview.  On failure to open, another attempt is queued.
   */
  @SuppressWarnings("deprecation")
  private void acquireCamera(int cameraId)
  {
    // Callers must release first. Opening while holding a camera would leak the open handle.
    if (mCamera != null)
    { sLog.e("Need to release existing mCamera before acquiring!"); return; }

    try
    {
      sLog.i("Open camera ", cameraId);
      mCamera = Camera.open(cameraId);
      if (mCamera != null)
      {
        // We have a camera to work with, so set it up

        CameraRotationUtils.setCameraDisplayOrientation(mDefaultDisplayRotation, mCamera, mCurrentCameraId);

        // Compute the needed rotation (which works even if the orientation of the phone isn't known)

        mRotation = CameraRotationUtils.getPreviewRotationRequired(mCurrentCameraId, 0);

        // At 90 or 270 degrees the transmitted frame is upright, so its width and height are
        // exchanged relative to the sensor size.
        boolean swapWH = mRotation % 180 != 0;

        List<Camera.Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();

        for (Camera.Size size : supportedPreviewSizes)
        {
          sLog.i("  preview size ", size.width, "x", size.height);
        }

        // Choose the nearest supported size to the desired one, in either orientation.

        sLog.i("Want output size of ", CameraSizer.DESIRED_WIDTH, "x", CameraSizer.DESIRED_HEIGHT, " (or v.v.)");
        mPreviewSize = CameraSizer.getOptimalPreviewSize(supportedPreviewSizes, CameraSizer.DESIRED_WIDTH, CameraSizer.DESIRED_HEIGHT);

        // Set parameters for the preview...

        Camera.Parameters params = mCamera.getParameters();
        // The size is null when the camera lists no preview sizes. The camera's own default is
        // then kept and the wire size is not updated.
        if (mPreviewSize != null)
        {
          sLog.i("Set preview size to ", mPreviewSize.width, "x", mPreviewSize.height);
          if (swapWH) { sLog.i("..which actually comes out as ", mPreviewSize.height, "x", mPreviewSize.width); }
          params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

          // Work out the (possibly reduced) size to send on the wire and report it down.

          mWireSize = CameraSizer.getWireSize(mCamera, mPreviewSize, swapWH);
          setVideoTXEncodedSize(mCallId, mWireSize.width, mWireSize.height);
        }
        sLog.i("Set camera parameters");
        mCamera.setParameters(params);

        mPreviewCallback.setCameraParams(params, mRotation);

        // And enable sending if it has been asked for...

        if (mSendVideoEnabled)
        {
          setVideoTXEnabled(mCallId, true);

          sLog.i("request preview callbacks");
          mCamera.setPreviewCallback(mPreviewCallback);
        }
      }
    }
    catch (Exception e)
    {
      sLog.exception("Failed to connect to camera!", e);
      // A camera opened before the failure is released, so the retry can open it again. The retry
      // uses mCurrentCameraId and repeats every 100 ms until an open succeeds or QUIT discards it.
      if (mCamera != null) { mCamera.release(); }
      mCamera = null;

      // try again later!

      sendCameraThreadMessageDelayed(CameraHandler.ACQUIRE_CAMERA, mCurrentCameraId, 100);
    }

    // We assume that mHolder is assigned!

    if (mCamera != null)
    {
      try
      {
        sLog.i("call setPreviewDisplay() for camera to surface ", mHolder);
        // On IOException the camera stays held and the preview is still started.
        mCamera.setPreviewDisplay(mHolder);
      }
      catch (IOException e)
      {
        // this is a camera API problem
        sLog.exception("IOException caused by setPreviewDisplay()", e);
      }
    }

    // Finally, start the preview -- start video output

    if (mCamera != null)
    {
      try
      {
        sLog.i("start preview");
        mCamera.startPreview();
      }
      catch (Exception e)
      {
        sLog.exception("Exception from startPreview", e);
      }
    }

    // This runs even when the open failed.
    if (mListener != null)
    {
      mListener.onCameraAcquired();
    }

    return;
  }

  /** Stops the camera preview, disables video transmission and releases the camera. */
  void releaseCamera()
  {
    // Transmission is disabled even when no camera is held.
    setVideoTXEnabled(mCallId, false);

    if (mCamera != null)
    {
      sLog.i("Release camera ", mCamera);

      // make sure preview is quiescent
      mCamera.stopPreview(); sLog.d("preview stopped");

      try { mCamera.setPreviewDisplay(null);}
      catch (IOException ex) { sLog.w("Exception ", ex, " clearing preview display"); }
      sLog.d("preview display cleared");

      mCamera.setPreviewCallback(null); sLog.d("preview callback cleared");

      // ..and really hit the dust...
      mCamera.release(); sLog.d("Camera released");
      mCamera = null;

      if (mPreviewCallback != null)
      {
        // The callback then holds no parameters from the released camera.
        mPreviewCallback.setCameraParams(null, 0);
      }
    }
  }

  /**
   * Updates the preview rotation and the wire size for a new device orientation, as reported
   * by the OrientationEventListener.
   * @param orientation The device orientation in degrees.
   */
  @SuppressWarnings("deprecation")
  private void handleOrientationChange(final int orientation)
  {
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
    sLog.v("onOrientationChanged(", orientation, ") with cameraInfo[",
           mCurrentCameraId, "] ", (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back"), " facing with .orientation=",
           cameraInfo.orientation);

    // Only act on orientations within 20 degrees of a multiple of 90, so rotations in the range
    // of about 20-70, 110-160, etc. are ignored.  If we haven't handled any value yet
    // (mAwaitingInitialOrientation), then we take anything.

    if (mCamera != null && (mAwaitingInitialOrientation || CameraRotationUtils.inActiveRange(orientation)))
    {
      // This is never set back to true, so later reacquires still filter orientations.
      mAwaitingInitialOrientation = false;

      // round to the nearest multiple of 90 degrees
      int degrees = ((orientation+45) / 90 * 90) % 360;
      if (degrees < 0 ) { degrees += 360; }

      // Get the new rotation.  Note any change in the encoded size because camera rotation matters
      // for the aspect.

      int newRotation = CameraRotationUtils.getPreviewRotationRequired(mCurrentCameraId, degrees);
      if (mRotation != newRotation)
      {
        mRotation = newRotation;

        // now check that the encoded height & width stuff hasn't also changed
        boolean swapWH = (mRotation % 180) != 0;
        mPreviewCallback.setCameraRotation(newRotation);

        Camera.Size oldWireSize = mWireSize;
        mWireSize = CameraSizer.getWireSize(mCamera, mPreviewSize, swapWH);
        // Camera.Size.equals compares width and height. The first comparison against a null old
        // size is simply unequal.
        if (!mWireSize.equals(oldWireSize))
        {
          setVideoTXEncodedSize(mCallId, mWireSize.width, mWireSize.height);
        }
      }
    }
  }
}
}
