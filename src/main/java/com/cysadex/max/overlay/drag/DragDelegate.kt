package com.cysadex.max.overlay.drag

import android.view.View

/**
 * Interface describing the methods that should be called by the parent dragging canvas when dragging events occur.
 * 'startDrag' should be called when dragging begins and 'endDrag' when the drag ends.
 */
interface DragDelegate {

    /**
     * Start dragging.
     *
     * @param newDragSource the view that is being dragged.  This view will move with the finger.
     */
    fun startDrag(newDragSource: View, startDragRawX: Float, startDragRawY: Float)

    /**
     * End the drag.
     */
    fun endDrag()
}
