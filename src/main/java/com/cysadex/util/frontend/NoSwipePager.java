/*
 * One flag, true by default, gates both touch paths, so while it is false ViewPager never sees a
 * drag and its children get every touch.
 */
package com.cysadex.util.frontend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off, leaving page changes to the code.
 */
public class NoSwipePager extends ViewPager {

  private boolean mPagingEnabled = true;

  public NoSwipePager(Context context) {
    super(context);
  }

  public NoSwipePager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPagingEnabled(boolean enabled) {
    mPagingEnabled = enabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // The short-circuit keeps the superclass from seeing the event while paging is off, so it
    // cannot start a drag.
    return mPagingEnabled && super.onInterceptTouchEvent(event);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false reports the touch as unhandled, so it goes back up to the parent view.
    return mPagingEnabled && super.onTouchEvent(event);
  }
}
