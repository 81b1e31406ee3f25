package com.cysadex.util.frontend;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs a picture, such as the preview of a file that has not been transferred yet, by shrinking
 * it and scaling it back up with filtering.
 */
public class BlurTransform implements Transformation {

  /**
   * How many times smaller the picture is made; the larger, the stronger the blur.
   */
  private static final int BLUR_FACTOR = 8;

  public BlurTransform(Context context) {
  }

  /**
   * Returns a blurred copy of the bitmap, the same size as it.
   */
  public Bitmap blur(Bitmap source) {
    int width = source.getWidth();
    int height = source.getHeight();
    Bitmap small = Bitmap.createScaledBitmap(source,
                                             Math.max(1, width / BLUR_FACTOR),
                                             Math.max(1, height / BLUR_FACTOR),
                                             true);
    Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
    if (small != blurred && small != source) {
      small.recycle();
    }
    return blurred;
  }

  @Override
  public Bitmap transform(Bitmap source) {
    Bitmap blurred = blur(source);
    if (blurred != source) {
      // Picasso requires the source to be recycled when a new bitmap is returned.
      source.recycle();
    }
    return blurred;
  }

  @Override
  public String key() {
    return "blur" + BLUR_FACTOR;
  }
}
