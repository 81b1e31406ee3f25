package com.cysadex.pjsip;

import android.hardware.Camera;

import com.cysadex.log.Logger;

/**
 * Static utility class to handle the mathematics of rotating the camera, kept apart to make the
 * CameraPreview code a little bit easier to read.
 */
public class CameraRotationUtils
{
  private static final Logger sLog = new Logger(CameraRotationUtils.class);
  private CameraRotationUtils() {}

  // The rotation calcs

  public static void setCameraDisplayOrientation(
    int defaultDisplayRotation, Camera mCamera, int mCurrentCameraId)
  {
    Camera.CameraInfo info = new Camera.CameraInfo();

    Camera.getCameraInfo(mCurrentCameraId, info);
    int degrees, result;

    sLog.i("camera[", mCurrentCameraId, "] has orientation ", info.orientation);
    sLog.i("display has rotation ", defaultDisplayRotation, " from natural orientation");

    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    {
      // compensate the mirror
      degrees = (info.orientation + defaultDisplayRotation) % 360;
      // Example: a front camera at 270 with the display at 0 gives degrees 270 and a result of 90.
      // The front image is mirrored, so the angle is negated.
      result = (360 - degrees) % 360;
      sLog.i("camera front-facing so set orientation display =", result);
    }
    else
    {
      // Adding 360 keeps the result non-negative: orientation 90 with display 270 gives 180.
      result = (info.orientation - defaultDisplayRotation + 360) % 360;
      sLog.i("camera back-facing so set display orientation = ", result);
    }
    mCamera.setDisplayOrientation(result);
    return;
  }

  public static int getPreviewRotationRequired(int mCurrentCameraId, int rotation)
  {
    int result;
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(mCurrentCameraId, info);
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    {
      // Java % keeps the sign, so orientation 90 with rotation 180 gives -90. The fix-up below
      // turns that into 270.
      result = (info.orientation - rotation) % 360;
    }
    else
    {
      result = (info.orientation + rotation) % 360;
    }

    // fix up negative value
    if (result < 0) result += 360;
    return result;
  }

  public static boolean inActiveRange(int orientation)
  {
    // Take anything within 20 degrees of a portrait or landscape orientation.

    return (orientation % 90) < 20 || (orientation % 90) >= 70;
  }
}
