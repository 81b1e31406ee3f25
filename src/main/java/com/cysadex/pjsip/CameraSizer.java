package com.cysadex.pjsip;

import android.hardware.Camera;

import com.cysadex.log.Logger;

import java.util.List;

/**
 * Static utility class to take the camera parameters and do whatever mathematics is too arduous to
 * put into the CameraPreview code.
 */
public class CameraSizer
{
  private static final Logger sLog = new Logger(CameraSizer.class);

  private static final int BLOCK_SIZE = 16; // block size for modern codecs
  private CameraSizer() {}

  /**
   * Works out the size to send on the wire for the camera's frame size.  It's used to set the
   * encoder size when the camera is acquired and again when the rotation changes.
   */

  public static Camera.Size getWireSize(Camera camera, Camera.Size mPreviewSize, boolean bitMapRotated)
  {
    Camera.Size result;

    // 102400 is 320 squared, a diagonal of 320 pixels. The desired 256x192 sits exactly on the
    // limit (65536 + 36864) and is kept.
    int CPU_COST_LIMIT = CameraSizer.DIAG2_SIZE_LIMIT; // limit on width^2 + height^2
    if (bitMapRotated)
    { result = camera.new Size(mPreviewSize.height, mPreviewSize.width); }
    else
    { result = camera.new Size(mPreviewSize.width, mPreviewSize.height); }

    // scale down images that are too big

    if (result.width * result.width + result.height * result.height > CPU_COST_LIMIT)
    {
      // preserve the aspect-ratio
      float aspectRatio = result.width / (float) result.height;
      // From h²(a²+1) = limit. For 640x480, a = 1.333 and h = sqrt(102400 / 2.778) = 192, so w =
      // 256.
      result.height = (int)Math.sqrt(CPU_COST_LIMIT / (aspectRatio * aspectRatio + 1.0) );
      result.width = (int)(result.height * aspectRatio);

      // Encoders don't tolerate odd sizes, so make sure it's on block boundaries...
      result.width = roundToBlockSize(result.width);
      result.height = roundToBlockSize(result.height);
    }

    sLog.i("camera frame size ", mPreviewSize.width, "x", mPreviewSize.height, " to wire size ",
           result.width, "x", result.height);
    return result;
  }

  /**
   * Small helper to round to the nearest multiple of the block size (at least one block).
   */
  private static int roundToBlockSize(int incomingPixelSize)
  {
    // Rounds to the nearest block: 200 gives 13 blocks, so 208. 7 gives 0 blocks, which is raised
    // to 1 block, so 16.
    int sideL = ((incomingPixelSize + (BLOCK_SIZE/2)) / BLOCK_SIZE);
    if (sideL <= 0) sideL = 1;
    return sideL * BLOCK_SIZE;
  }

  /**
   * Desired camera frame size used when configuring the preview
   */
  static final int DESIRED_HEIGHT = 192, DESIRED_WIDTH = 256;
  private static final int DIAG2_SIZE_LIMIT = 102400;


  /**
   * Select an appropriate preview size.
   *
   * The algorithm: First of all we look for sizes with the same aspect ratio that meet the
   * minimum for both dimensions, and take the one whose longer side is nearest the requested one.
   * Otherwise, we just try and find the smallest size that meets the minimums for both
   * dimensions. If we can't even find one of those, we pick the size whose longer side is
   * nearest the requested one.
   *
   * @param sizes                     List of preview sizes supported by the camera.
   * @param minWidth                  The minimum required with.
   * @param minHeight                 The minimum required height.
   *
   * @return the optimal preview size
   */
  public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int minWidth, int minHeight) {
    final double aspectTolerance = 0.1;
    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    // An empty list also returns null, because no pass picks a size.
    if (sizes == null) return null;

    // Normalise the requested parameters.
    if (minWidth <= minHeight) {
      int temp = minWidth;
      minWidth = minHeight;
      minHeight = temp;
    }
    double targetRatio = (double) minWidth / minHeight;

    // First try and find available sizes with the correct aspect ratio which win on minimal size
    // difference from what the user has requested.
    for (Camera.Size size : sizes) {
      int width = size.width;
      int height = size.height;
      // Normalise the size parameters.
      if (width <= height) {
        int temp = height;
        height = width;
        width = temp;
      }
      double ratio = (double) width / height;
      // With a tolerance of 0.1, 4:3 (1.333) matches 1.3 through 1.433.
      if (Math.abs(ratio - targetRatio) <= aspectTolerance) {
        if (width < minWidth || height < minHeight) {
          // Ignore a correct ratio which isn't tall enough.
          continue;
        }
        double diff = width - minWidth;
        // Strict less-than keeps the earliest of equally good sizes.
        if (diff < minDiff) {
          optimalSize = size;
          minDiff = diff;
        }
      }
    }
    if (optimalSize != null) {
      return optimalSize;
    }

    // Now try again, but find sizes which are the smallest that can satisfy all of the minimum
    // requirements.
    for (Camera.Size size : sizes) {
      int width = size.width;
      int height = size.height;
      // Normalise the size parameters.
      if (width <= height) {
        int temp = height;
        height = width;
        width = temp;
      }
      if (width < minWidth || height < minHeight) {
        // Ignore sizes which are too short/narrow
        continue;
      }
      double diff = width - minWidth;
      if (diff < minDiff) {
        optimalSize = size;
        minDiff = diff;
      }
    }
    if (optimalSize != null) {
      return optimalSize;
    }

    // We still haven't managed to find a thing, so pick the nearest by the longer side.
    for (Camera.Size size : sizes) {
      int maxDimension = size.width > size.height ? size.width : size.height;
      int diff = maxDimension - minWidth;
      // Here minDiff is still MAX_VALUE, and sizes smaller than wanted compete by absolute
      // distance.
      if (Math.abs(diff) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(diff);
      }
    }
    return optimalSize;
  }
}
