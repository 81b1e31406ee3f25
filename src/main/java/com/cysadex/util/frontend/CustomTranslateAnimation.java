package com.cysadex.util.frontend;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * A TranslateAnimation that reports the current horizontal offset on every frame.
 */
public class CustomTranslateAnimation extends TranslateAnimation {

  /**
   * Told the horizontal offset, in pixels, at each frame of the animation.
   */
  public interface TranslateListener {
    void onTranslate(float dx);
  }

  private final float mFromXDelta;
  private final float mToXDelta;
  private TranslateListener mTranslateListener;

  public CustomTranslateAnimation(float fromXDelta, float toXDelta,
                                  float fromYDelta, float toYDelta) {
    super(fromXDelta, toXDelta, fromYDelta, toYDelta);
    mFromXDelta = fromXDelta;
    mToXDelta = toXDelta;
  }

  public void setTranslateListener(TranslateListener listener) {
    mTranslateListener = listener;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);
    if (mTranslateListener != null) {
      mTranslateListener.onTranslate(
          mFromXDelta + (mToXDelta - mFromXDelta) * interpolatedTime);
    }
  }
}
