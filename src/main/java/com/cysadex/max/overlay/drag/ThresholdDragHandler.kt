package com.cysadex.max.overlay.drag

import android.view.MotionEvent
import android.view.View

import com.cysadex.log.Logger

private val log = Logger(ThresholdDragHandler::class.java)

/**
 * Decorator class for [OverlayDragHandler]. Only starts the underlying drag, and so shows a visible
 * dragged representation of a drag source, once the drag has passed a threshold.
 *
 * Subclasses specify the threshold requirement through [isDragOverThreshold].
 *
 * Until the threshold is passed, touch events are intercepted through [onInterceptTouchEvent].
 */
abstract class ThresholdDragHandler protected constructor(dragCanvas: View?,
                                                          dragUpdateListener: OnDragUpdateListener,
                                                          dragEndListener: OnDragEndListener
) : InterceptingDragHandler {
    // A nullable copy of the received dragSource, which holds onto the fact that
    // we are in "pending drag" state; once the threshold is traversed we use underlyingDragHandler to
    // actually perform the drag and set it back to null
    private var pendingDragSource: View? = null
    // True only from startDrag until the threshold is crossed or a non-move event arrives.
    private var interceptTouchEvents: Boolean = false
    private var startDragRawX: Float = 0f
    private var startDragRawY: Float = 0f
    private val underlyingDragHandler: DragHandler =
        OverlayDragHandler(dragCanvas, dragUpdateListener, dragEndListener)

    /**
     * Dragging starts, but we are not immediately using the underlying dragHandler yet, since we intend to render
     * a full-size view only once a given threshold is reached
     */
    override fun startDrag(newDragSource: View, startDragRawX: Float, startDragRawY: Float) {
        // Signal that we'll need to receive any events passing through the event stream
        // until our threshold is reached
        interceptTouchEvents = true
        // Rather than storing this in the underlying drag handler, store it temporarily until threshold is reached
        pendingDragSource = newDragSource
        this.startDragRawX = startDragRawX
        this.startDragRawY = startDragRawY
    }

    // This also cancels a drag still waiting on the threshold. The end listener is still notified,
    // with the underlying handler's last draw position.
    override fun endDrag() {
        interceptTouchEvents = false
        pendingDragSource = null
        underlyingDragHandler.endDrag()
    }

    override fun handleEvent(event: MotionEvent) {
        // Events before the threshold is crossed are dropped here, even though isDragging is
        // already true.
        if (isDragging && !interceptTouchEvents) {
            // Only once we've reached our threshold are we delegating to the underlying handler so that
            // it starts to actually move a view
            underlyingDragHandler.handleEvent(event)
        }
    }

    // True while a drag is pending, even though dragSource is still null.
    override val isDragging: Boolean
        // Are we in the process of either visually dragging something over the entire overlay or anticipating the user about to do this
        get() = isVisuallyDragging || pendingDragSource != null

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The whole point of this handler - only begin dragging a view once our designated threshold has been traversed
        if (interceptTouchEvents) {
            if (event.action == MotionEvent.ACTION_MOVE) {
                // The null check is needed because isDragging can be true from a visual drag
                // alone.
                if (isDragging && isDragOverThreshold(event, startDragRawX, startDragRawY) && pendingDragSource != null) {
                    log.v("Sufficient horizontal distance traversed, start proper drag")
                    interceptTouchEvents = false
                    // The original start coordinates are passed, so the offset is based on where
                    // the finger first touched, not where the threshold was crossed.
                    underlyingDragHandler.startDrag(pendingDragSource!!, startDragRawX, startDragRawY)
                    // isDragging stays true through isVisuallyDragging.
                    pendingDragSource = null
                    // Signal that this touch event was intercepted and that no other view should handle it
                    return true
                }
            } else {
                // Any non-move event cancels intercepting
                log.v("Received non-move event, cancel drag intercept")
                // pendingDragSource is kept, so isDragging stays true until endDrag.
                interceptTouchEvents = false
            }
        }
        return false
    }

    override val isVisuallyDragging: Boolean
        get() = underlyingDragHandler.isDragging

    override val dragSource: View?
        get() = underlyingDragHandler.dragSource

    override val drawX: Float
        get() = underlyingDragHandler.drawX

    override val drawY: Float
        get() = underlyingDragHandler.drawY

    // Implementations receive the start coordinates recorded in startDrag.
    protected abstract fun isDragOverThreshold(event: MotionEvent, startDragRawX: Float, startDragRawY: Float): Boolean
}
