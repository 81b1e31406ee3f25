package com.cysadex.max.overlay.drag

import android.view.MotionEvent

/**
 * A DragHandler that requires to intercept touch events
 */
interface InterceptingDragHandler : DragHandler {
    /**
     * Returns true if the supplied touch event has been intercepted by this handler
     */
    fun onInterceptTouchEvent(event: MotionEvent): Boolean

    /**
     * Will be true if there is a currently visible view being dragged.
     */
    val isVisuallyDragging: Boolean
}
