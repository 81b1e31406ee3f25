/*
 * Turns a horizontal drag of the drag_handle child into start, completion or cancellation calls on
 * a CompletionListener, while resizing an optional progress bar behind the handle. The handle's
 * position decides the direction: if its left edge lies in the left half of the track it travels
 * right, otherwise left. The touch listener records the press point and the end of the travel,
 * then follows each move with a short translate animation. On release or cancel the handle either
 * slides on to the far end, which fires onCompletion, or bounces back to its start. Each animation
 * reports its offset to a shared callback that sets the width of the accept or decline progress
 * view.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.cysadex.call.CompletionListener;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.CustomTranslateAnimation;
import com.cysadex.util.frontend.EmptyAnimationListener;

/** Encapsulate the dragging to left or right track and supply call backs */
public class DragTrack extends RelativeLayout
{
  /**
   * The listener that is told when the track is started, completed or
   * cancelled.
   */
  private CompletionListener mListener;

  /**
   * Required child view found in onFinishInflate; touch handling and every width calculation
   * depend on it.
   */
  private View mHandle;
  /**
   * Optional progress views; translationListener resizes only one of them, preferring accept when
   * both exist.
   */
  private View acceptProgress;
  private View declineProgress;


  public DragTrack(Context context)
  {
    this(context, null);
  }

  /**
   * Delegates to the platform constructor; the children are looked up later in onFinishInflate,
   * once inflation has added them.
   */
  public DragTrack(Context context, AttributeSet attrs)
  {
      super(context, attrs);
  }

  /** Set the listener that will be used when the track is complete */
  public void setListener(CompletionListener listener)
  {
    mListener = listener;
  }
  
  /**
   * Is the handle moving to the right, i.e. does it start in the left half?
   * 
   * @return <code>true</code> if moving to the right
   */
  private boolean isGoingRight()
  {
    // Example: with a 400-pixel track and the handle's left edge at 0, 0 < 200, so the handle
    // moves right; a left edge of 300 makes it move left.
    return mHandle.getLeft() < getWidth() / 2;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    // Missing progress ids give null, which translationListener tolerates; a missing handle is
    // rejected just below.
    acceptProgress = findViewById(R.id.accept_progress);
    declineProgress = findViewById(R.id.decline_progress);

    mHandle = findViewById(R.id.drag_handle);

    if (mHandle == null)
    {
      throw new IllegalArgumentException("DragTrack should have view with id drag_handle");
    }

    // The listener's fields carry one gesture from ACTION_DOWN through the moves to ACTION_UP or
    // ACTION_CANCEL; each new press resets them.
    mHandle.setOnTouchListener(new OnTouchListener()
    {

      /**
       * Maximum movement along the Y axis before we give up.
       */
      private static final float Y_TOLERANCE = 100;

      /** Locations of the start of the move */
      private float mStartX;
      // Press X plus or minus the free travel (track width minus handle width); moves past this
      // point are ignored as finished.
      private float mEndX;
      // X of the last handled move, used as the start of the next short animation so consecutive
      // steps join up.
      private float mLastX;
      // Cleared when the finger strays too far vertically, so later moves are ignored and release
      // only reports the cancellation.
      private boolean mTracking;

      public boolean onTouch(final View view, MotionEvent event)
      {
        switch (event.getActionMasked())
        {
          case MotionEvent.ACTION_DOWN:
          {
            mStartX = event.getX();
            mLastX = mStartX;

            // Example: track 400, handle 100, press at X 50 going right gives mEndX = 50 + 300 =
            // 350; going left it would be 50 - 300 = -250.
            mEndX = mStartX + (isGoingRight() ? 1 : -1) * (getWidth() - mHandle.getWidth());
            mTracking = true;
            return true;
          }
          case MotionEvent.ACTION_MOVE:
          {
            // Runs on every move event before the tracking check, so the listener must be set
            // before the user touches the handle.
            mListener.onStart();

            if (!mTracking)
            {
              return false;
            }

            // Example: with a 60-pixel-high handle, Y values below -100 or above 160 stop tracking
            // and bounce the handle back.
            if (event.getY() < -Y_TOLERANCE || event.getY() > mHandle.getHeight() + Y_TOLERANCE)
            {
              // Gone off in the Y axis so cancel
              mTracking = false;
              animateBack(event);
              return false;
            }

            float x = event.getX();
            boolean goingRight = isGoingRight();
            // Points behind the press in the direction of travel are consumed but do not move the
            // handle.
            if ((goingRight && x < mStartX) || ((!goingRight && x > mStartX)))
            {
              // Before the start so ignore
              sLog.d("Off track");
              return true;
            }

            // Points beyond mEndX are consumed without moving the handle, so it never overshoots
            // the track.
            if ((goingRight && x > mEndX) || ((!goingRight && x < mEndX)))
            {
              // Finished
              sLog.d("End track");
              return true;
            }

            // Animates from the previous offset to the new one over 10 ms; fill-after keeps the
            // handle drawn at the new offset. Example: start 50, last 120, now 200 gives 70 to
            // 150.
            CustomTranslateAnimation animation = new CustomTranslateAnimation(mLastX - mStartX, x - mStartX, 0, 0);
            animation.setFillAfter(true);
            animation.setDuration(10);
            animation.setTranslateListener(translationListener());

            view.startAnimation(animation);

            mLastX = x;
            return true;
          }
          case MotionEvent.ACTION_UP:
          {
            if (!mTracking)
            {
              // Cancelled on the Y axis; the handle has already gone back
              mListener.onCancel();
              return false;
            }
            float x = event.getX();
            boolean goingRight = isGoingRight();
            // Compares the raw release X with half the free travel. Example: track 400, handle 100
            // gives 150, so going right a release at X 180 completes and one at 140 bounces back.
            if ((goingRight && x > (getWidth() - mHandle.getWidth()) / 2) ||
                ((!goingRight && x < -(getWidth() - mHandle.getWidth()) / 2)))
            {
              // Reached the end of the track so animate forward
              sLog.d("End track");
              animateForward(event);
              return true;
            }

            animateBack(event);
            mListener.onCancel();
            return true;
          }
          case MotionEvent.ACTION_CANCEL:
            // ACTION_CANCEL uses mEndX as its threshold instead of the half-travel test used on
            // release.
            if (!mTracking)
            {
              return false;
            }
            float x = event.getX();
            boolean goingRight = isGoingRight();
            if ((goingRight && x > mEndX) || ((!goingRight && x < mEndX)))
            {
              // Finished
              animateForward(event);
              sLog.d("End track on up");
              return true;
            }

            animateBack(event);
            mListener.onCancel();
            return true;
        }
        return false;
      }

      // Bounces from the handle's current offset back to 0 over 500 ms; the progress view shrinks
      // along with it through the shared translate listener.
      private void animateBack(MotionEvent event)
      {
        CustomTranslateAnimation a = new CustomTranslateAnimation(event.getX() - mStartX, 0, 0, 0);
        a.setFillAfter(true);
        a.setDuration(500);
        a.setInterpolator(new BounceInterpolator());
        a.setTranslateListener(translationListener());
        mHandle.startAnimation(a);
      }

      // Slides from the current offset to the full free travel in 150 ms; onCompletion fires only
      // when this animation ends. Example: travel 300 going left gives a target offset of -300.
      private void animateForward(MotionEvent event)
      {
        float fromXDelta = event.getX() - mStartX;
        int width = getWidth() - mHandle.getWidth();
        float toXDelta = width * (isGoingRight() ? 1 : -1);
        CustomTranslateAnimation transAnimation = new CustomTranslateAnimation(fromXDelta, toXDelta, 0, 0);
        transAnimation.setFillAfter(true);
        transAnimation.setDuration(150);
        transAnimation.setTranslateListener(translationListener());
        transAnimation.setAnimationListener(new EmptyAnimationListener() {

          @Override
          public void onAnimationStart(@NonNull Animation animation) {
            if (mListener != null) {
              mListener.onStart();
            }
          }

          @Override
          public void onAnimationEnd(@NonNull Animation animation) {
            if (mListener != null) {
              mListener.onCompletion();
            }
          }
        });
        mHandle.startAnimation(transAnimation);
      }

    });
  }

  /**
   * Builds a fresh callback for each animation; every animation started here writes its offset to
   * the same progress view.
   */
  @NonNull
  private CustomTranslateAnimation.TranslateListener translationListener() {
    return dx -> {
      if (acceptProgress != null) {
        ViewGroup.LayoutParams layoutParams = acceptProgress.getLayoutParams();
        // Example: offset 150 with a 100-pixel handle gives an accept width of 150 + 50 = 200, so
        // the bar reaches the handle's centre.
        layoutParams.width = Math.round(dx) + mHandle.getWidth() / 2;
        acceptProgress.setLayoutParams(layoutParams);
      }
      else if (declineProgress != null) {
        ViewGroup.LayoutParams layoutParams = declineProgress.getLayoutParams();
        // The offset is negative when moving left, so subtracting it grows the bar. Example:
        // offset -150 with a 100-pixel handle gives 50 + 150 = 200.
        layoutParams.width = mHandle.getWidth() / 2 - Math.round(dx);
        declineProgress.setLayoutParams(layoutParams);
      }
    };
  }

  private static final Logger sLog = new Logger(DragTrack.class);
}
