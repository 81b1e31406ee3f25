/*
 * Reports whether any camera on the device faces the front, using the android.hardware.Camera API.
 */
package com.cysadex.call;

import android.hardware.Camera;

import com.cysadex.log.Logger;

public class CameraUtils
{
  private CameraUtils() {}

  public static boolean hasFrontFacingCamera()
  {
    boolean found = false;
    try
    {
      int cameras = android.hardware.Camera.getNumberOfCameras();
      Camera.CameraInfo info = new Camera.CameraInfo();
      for (int i = 0; i < cameras; i++)
      {
        android.hardware.Camera.getCameraInfo(i, info);
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
          found = true;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception is logged, and the result stays false unless a front camera was already
      // found.
      sLog.exception("Exception  checking for front-facing camera, assume none", e);
    }
    return found;
  }

  private static final Logger sLog = new Logger(CameraUtils.class);
}
