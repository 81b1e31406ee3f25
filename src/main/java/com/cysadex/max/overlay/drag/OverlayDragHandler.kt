/*
 * Tracks where a dragged view should be drawn relative to a canvas view. startDrag records the
 * offset between the raw touch point and the source's position inside the canvas. handleEvent
 * turns each move into drawX/drawY by subtracting that offset and notifies the update listener. An
 * up, cancel or other non-pointer event ends the drag and reports the last position to the end
 * listener. Events are ignored until startDrag sets dragSource.
 */
package com.cysadex.max.overlay.drag

import android.view.MotionEvent
import android.view.View

import androidx.arch.core.util.Function

import com.cysadex.log.Logger

private val log = Logger(OverlayDragHandler::class.java)

/**
 * Default DragHandler implementation.
 */
class OverlayDragHandler(private val dragCanvas: View?,
                         private val dragUpdateListener: OnDragUpdateListener?,
                         private val dragEndListener: OnDragEndListener?) : DragHandler {

    override val isDragging: Boolean
        get() = dragSource != null

    override var drawX: Float = 0f
        private set

    override var drawY: Float = 0f
        private set

    private var originalXOffset: Float = 0f
    private var originalYOffset: Float = 0f
    override var dragSource: View? = null
        private set

    // Position of the drag source relative to the drag canvas, found by summing the
    // offsets of each view while walking up the parents until hitting the drag canvas
    private val sourceXRelativeToDragCanvas: Int
        get() = getDimensionRelativeToDragCanvas(Function { it.left })

    private fun getSourceYRelativeToDragCanvas(): Int =
        getDimensionRelativeToDragCanvas(Function { it.top })

    override fun startDrag(newDragSource: View, startDragRawX: Float, startDragRawY: Float) {
        log.v("Start drag at: $startDragRawX, $startDragRawY")
        // Must be set before the offsets below, because the position walk starts from dragSource.
        this.dragSource = newDragSource
        // Example: touching at raw X 300 on a source 100 px into the canvas gives offset 200, so a
        // later move to raw 350 draws at 150.
        originalXOffset = startDragRawX - sourceXRelativeToDragCanvas
        originalYOffset = startDragRawY - getSourceYRelativeToDragCanvas()
    }

    override fun endDrag() {
        log.v("End drag")
        // The listener gets the last drawX/drawY before dragSource is cleared; if no move arrived,
        // these still hold the previous drag's values or 0.
        onDragEnd()
        dragSource = null
    }

    override fun handleEvent(event: MotionEvent) {
        if (isDragging) {
            val action = event.actionMasked
            val rawX = event.rawX
            val rawY = event.rawY

            when {
                action == MotionEvent.ACTION_MOVE -> updateCoordinates(rawX, rawY)
                // Extra fingers neither move nor end the drag.
                action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP -> log.v("Ignore secondary pointer while dragging")
                // The lift position is applied first so the end listener sees where the finger
                // left.
                event.action == MotionEvent.ACTION_UP -> {
                    updateCoordinates(rawX, rawY)
                    endDrag()
                }
                else -> endDrag()
            }
        }
    }

    private fun getDimensionRelativeToDragCanvas(dimensionGetter: Function<View, Int>): Int {
        var dimension = 0
        var repeatLayout: View? = dragSource
        // Stops at the canvas or at a parent that is not a View; with a null dragSource the result
        // is 0.
        while (repeatLayout != null && repeatLayout != dragCanvas) {
            dimension += dimensionGetter.apply(repeatLayout)
            repeatLayout = repeatLayout.parent as? View
        }
        return dimension
    }

    private fun onDragEnd() {
        dragEndListener?.onDragEnd(drawX, drawY)
    }

    private fun updateCoordinates(rawX: Float, rawY: Float) {
        // Notify the coordinates of the position to be used for drawing; this
        // is the current raw position minus the offset recorded when
        // the drag started
        drawX = rawX - originalXOffset
        drawY = rawY - originalYOffset
        dragUpdateListener?.onDragPositionUpdate()
    }
}
