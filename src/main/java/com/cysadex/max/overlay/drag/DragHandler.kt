package com.cysadex.max.overlay.drag

import android.view.MotionEvent
import android.view.View

/**
 * Interface describing a drag handler that is typically used to provide coordinates which indicate
 * the position of the view being dragged.
 *
 * It calculates X and Y values representing the position of the dragged view, in pixels, relative
 * to the top left corner of the specified dragCanvas View.
 */
interface DragHandler : DragDelegate {
    /**
     * Is the dragHandler currently dragging.
     */
    val isDragging: Boolean

    /**
     * The X value indicating the position of the dragged view, relative to the dragCanvas View.
     */
    val drawX: Float

    /**
     * The Y value indicating the position of the dragged view, relative to the dragCanvas View.
     */
    val drawY: Float

    /**
     * Pass the supplied MotionEvent to the draghandler, in order to decide whether it should
     * update coordinates for this drag handler.
     *
     * @param event the MotionEvent.
     */
    fun handleEvent(event: MotionEvent)

    /**
     * The drag source which is currently being dragged, or null if no drag is in progress.
     */
    val dragSource: View?
}
