package com.cysadex.util.frontend;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of the drawables in a view tree when its screen is destroyed, so that their bitmaps
 * and the views they call back to can be freed.
 */
public class DrawableClearingUtils {

  private DrawableClearingUtils() {
  }

  /**
   * Removes the background and image drawables from the view and all its descendants.
   */
  public static void nullViewDrawablesRecursive(View view) {
    if (view == null) {
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        nullViewDrawablesRecursive(group.getChildAt(i));
      }
    }
    nullViewDrawables(view);
  }

  private static void nullViewDrawables(View view) {
    Drawable background = view.getBackground();
    if (background != null) {
      background.setCallback(null);
      view.setBackground(null);
    }
    if (view instanceof ImageView) {
      ImageView imageView = (ImageView) view;
      Drawable drawable = imageView.getDrawable();
      if (drawable != null) {
        drawable.setCallback(null);
        imageView.setImageDrawable(null);
      }
    }
  }
}
