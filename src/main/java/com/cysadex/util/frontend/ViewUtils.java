package com.cysadex.util.frontend;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysadex.common.compat.Compat;
import com.cysadex.cp.Gamma.R;

public class ViewUtils {

  private ViewUtils() {
  }

  /**
   * Convert a value in DPs to a value in raw device pixels
   * 
   * @param context
   *          Android context
   * @param dp
   *          Number of DPs
   * @return number of on-screen pixels
   */
  public static int dpToPx(Context context, int dp) {

    float pixelScaleFactor = getPixelScaleFactor(context);
    // With xdpi 320 the factor is 2, so 10 dp gives 20 px.
    return Math.round(dp * pixelScaleFactor);
  }

  /**
   * Calculate a factor that can be used to scale values in an Android XML file that are defined on a 160dpi device to
   * be appropriate for the current device.
   * 
   * @param context
   *          Android context
   * @return number of pixels per 160dpi pixel
   */
  private static float getPixelScaleFactor(Context context) {

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    float xdpi = metrics.xdpi;
    // 160 dpi is the baseline density that dp values are defined against. This uses the physical
    // horizontal dpi, not the density bucket.
    return xdpi / DisplayMetrics.DENSITY_DEFAULT;
  }

  /**
   * Check whether a view is visible
   * 
   * @param view
   *          Android view
   * @return true iff view is visible.
   */
  public static boolean isVisible(View view) {

    return view.getVisibility() == View.VISIBLE;
  }

  /**
   * Expands a view.
   * 
   * @param v
   *          View to be expanded
   */
  public static void expand(final View v) {
    expand(v, null);
  }

  /**
   * Expands a view and notifies an optional specified listener about animation events. The listener can be null.
   * 
   * @param v
   *          View to be expanded
   * @param listener
   *          Listener to be notified about animation events.
   */
  public static void expand(final View v, final ExpandAnimationListener listener) {

    // The view is measured at full screen width with unlimited height to find its natural height.
    // This assumes the view spans the screen width.
    v.measure(View.MeasureSpec.makeMeasureSpec(Resources.getSystem().getDisplayMetrics().widthPixels,
        View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    final int targetHeight = v.getMeasuredHeight();

    // The view starts one pixel tall before it is made visible, so it does not appear at full
    // height before the animation starts.
    v.getLayoutParams().height = 1;
    v.setVisibility(View.VISIBLE);
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Midway, a target of 200 at time 0.5 gives 100. At the end the height becomes
        // WRAP_CONTENT, so later content changes can resize the view.
        v.getLayoutParams().height = (interpolatedTime == 1)
            ? ViewGroup.LayoutParams.WRAP_CONTENT
            : (int) (targetHeight * interpolatedTime);
        // requestLayout is skipped while a layout pass is already running.
        if (!v.isInLayout()) {
          v.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setDuration(200);

    a.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

        if (listener != null) {

          listener.onAnimationStart();
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

        if (listener != null) {

          listener.onAnimationEnd();
        }

      }
    });

    v.startAnimation(a);
  }

  /**
   * Callback interface for expand/collapse animations
   */
  public static interface ExpandAnimationListener {

    /**
     * Called to indicate that the animation has started.
     */
    public void onAnimationStart();

    /**
     * Called to indicate the the animation is complete.
     */
    public void onAnimationEnd();
  }

  /**
   * Collapses a view
   * 
   * @param v
   *          View to be collapsed
   */
  public static void collapse(final View v) {
    collapse(v, null);
  }

  /**
   * Collapses a view and notifies an optional specified listener about animation events. The listener can be null.
   * 
   * @param v
   *          View to be collapsed
   * @param listener
   *          Listener to be notified about animation events.
   */
  public static void collapse(final View v, final ExpandAnimationListener listener) {

    // Uses the last measured height, so the view should already have been laid out.
    final int initialHeight = v.getMeasuredHeight();

    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime == 1) {
          // At the end the view becomes GONE and its height stays at the last animated value.
          // expand sets the height again before showing it.
          v.setVisibility(View.GONE);
        }
        else {
          // With an initial height of 200 at time 0.25 this gives 150.
          v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
          v.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setDuration(200);

    a.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

        if (listener != null) {

          listener.onAnimationStart();
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

        if (listener != null) {

          listener.onAnimationEnd();
        }

      }
    });

    v.startAnimation(a);
  }

  public static Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {

    // 32 bits per pixel bitmap with alpha, sized to the drawable
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888);
    // Canvas backed by the bitmap to draw the drawable on
    Canvas canvas = new Canvas(bitmap);
    // Make the drawable fill the whole canvas
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    // Draw the drawable into the bitmap
    drawable.draw(canvas);

    return bitmap;

  }

  /**
   * Switches visual appearance of widgets (text/colours for text/icons) based on whether or not widget has been enabled
   */
  public static void changeVisualAppearance(Context context, boolean isEnabled, TextView primaryDisplay,
      TextView secondaryDisplay, ImageView Icon) {

    if (primaryDisplay != null) {

      Compat.setTextAppearance(context, primaryDisplay, (isEnabled)
          ? R.color.TEXT_COLOR_PRIMARY
          : R.color.TEXT_COLOR_DISABLED);
    }

    if (secondaryDisplay != null) {

      Compat.setTextAppearance(context, secondaryDisplay, (isEnabled)
          ? R.color.TEXT_COLOR_SECONDARY
          : R.color.TEXT_COLOR_DISABLED);
    }

    if (Icon != null) {

      // mutate any drawable to ensure actions only applied to this instance of the drawable and not globally
      Icon.getDrawable().mutate().setAlpha((isEnabled) ? 255 : 100);
    }
  }
}
