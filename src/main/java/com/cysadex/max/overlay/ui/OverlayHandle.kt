/*
 * A draggable floating handle that restores, clamps and saves its own position and opens the call
 * overlay when tapped. Touch events go through handleTouchEvent into a ThresholdDragHandler, which
 * starts a visual drag only once the finger has moved DRAG_THRESHOLD raw pixels from the press
 * point. The handler reports position updates back through onDragPositionUpdate, and these are
 * applied as clamped left/top margins. When the drag ends, the view's left/top is stored through
 * AppDataRepository. onFinishInflate must run before any touch arrives, because every touch branch
 * dereferences dragHandler with !!.
 */
package com.cysadex.max.overlay.ui

import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DimenRes
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger
import com.cysadex.max.common.AppDataRepository
import com.cysadex.max.overlay.drag.InterceptingDragHandler
import com.cysadex.max.overlay.drag.OnDragEndListener
import com.cysadex.max.overlay.drag.OnDragUpdateListener
import com.cysadex.max.overlay.drag.ThresholdDragHandler
import android.content.Context
import org.koin.core.KoinComponent
import org.koin.core.get
import kotlin.math.max
import kotlin.math.min

internal val log = Logger(OverlayHandle::class.java)

class OverlayHandle @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), OnDragUpdateListener, OnDragEndListener, KoinComponent {

    private val minimumMargin = getDimension(R.dimen.overlay_handle_miminum_margin)
    private val maxWidth = getDimension(R.dimen.overlay_handle_size)
    private val maxHeightWithSingleButton = getDimension(R.dimen.overlay_handle_size)
    private val maxHeightWithMergeButton = maxHeightWithSingleButton * 2 +
            getDimension(R.dimen.overlay_merge_button_margin)
    private var dragHandler: InterceptingDragHandler? = null
    private var inCallOverlay: InCallOverlay? = null

    private var defaultHandle: View? = null

    // Resource dimensions are floats, and toInt truncates them, so 16.7px becomes 16.
    private fun getDimension(@DimenRes resourceId: Int): Int {
        return (context.resources.getDimension(resourceId)).toInt()
    }

    override fun onFinishInflate() {
        defaultHandle = findViewById(R.id.overlay_default_icon)
        dragHandler = object : ThresholdDragHandler(null, this, this) {
            override fun isDragOverThreshold(event: MotionEvent, startDragRawX: Float, startDragRawY: Float): Boolean {
                val deltaX: Float = event.rawX - startDragRawX
                val deltaY: Float = event.rawY - startDragRawY
                // Squared distance is compared with the squared threshold, which avoids a square
                // root. A move of (18, 24) gives 324 + 576 = 900 = 30², so it counts as over the
                // threshold.
                val distance = deltaX * deltaX + deltaY * deltaY
                return distance >= DRAG_THRESHOLD * DRAG_THRESHOLD
            }
        }

        setOnTouchListener { _, event ->
            handleTouchEvent(event)
        }

        super.onFinishInflate()
    }

    fun setLayoutParamsFromSavedCoordinates() {
        val resources = resources
        val displayMetrics = resources.displayMetrics
        // The default X puts the handle's right edge overlay_handle_default_x pixels in from the
        // right edge of the screen: screen width minus that offset minus the handle size.
        val defaultX = displayMetrics.widthPixels -
                resources.getDimension(R.dimen.overlay_handle_default_x).toInt() -
                resources.getDimension(R.dimen.overlay_handle_size).toInt()
        val defaultY = resources.getDimension(R.dimen.overlay_handle_default_y).toInt()

        val overlayPositionX: Int = get<AppDataRepository>().getOverlayPositionX(defaultX)
        val overlayPositionY: Int = get<AppDataRepository>().getOverlayPositionY(defaultY)
        log.v("Lay out at saved coordinates $overlayPositionX, $overlayPositionY")
        // Restored values go through the same clamping as drag positions, so a stored position
        // that is off-screen is pulled back inside the margins.
        setMarginLayoutParams(overlayPositionX, overlayPositionY)
    }

    private fun handleTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_CANCEL -> {
                dragHandler!!.handleEvent(event)
                return false
            }
            MotionEvent.ACTION_UP -> {
                // A release counts as a click only if the gesture never became a visual drag and
                // the finger is still inside the view's visible on-screen rectangle.
                // getGlobalVisibleRect uses screen coordinates, like rawX/rawY.
                if (!dragHandler!!.isVisuallyDragging) {
                    val rect: Rect = Rect().apply {
                        getGlobalVisibleRect(this)
                    }

                    if (rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        performClick()
                    }
                }

                // The up event is forwarded only while the handler reports an active drag.
                if (dragHandler!!.isDragging) {
                    dragHandler!!.handleEvent(event)
                }
                isPressed = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Only consumed when the drag handler intercepts the move
                var intercepted = false
                if (dragHandler!!.isDragging) {
                    intercepted = dragHandler!!.onInterceptTouchEvent(event)
                    if (!intercepted) {
                        dragHandler!!.handleEvent(event)
                    }
                }
                return intercepted
            }
            MotionEvent.ACTION_DOWN -> {
                // Records the raw start point that isDragOverThreshold measures against.
                dragHandler!!.startDrag(this, event.rawX, event.rawY)
                isPressed = true
            }
            else -> {
                // Any other action ends the drag and is reported as not consumed. This includes a
                // second finger's ACTION_POINTER_DOWN, whose action value carries pointer-index
                // bits.
                dragHandler!!.endDrag()
                return false
            }
        }
        // DOWN and UP report the event as consumed.
        return true
    }

    override fun performClick(): Boolean {
        // Expands the overlay only if setOverlay was called. The super call keeps click listeners
        // and accessibility events working.
        inCallOverlay?.apply { this.expand() }
        super.performClick()
        return true
    }

    fun setOverlay(inCallOverlay: InCallOverlay) {
        this.inCallOverlay = inCallOverlay
    }

    private fun savePosition() {
        val left = left
        val top = top

        log.v("Saving position ($left, $top)")

        get<AppDataRepository>().setOverlayPosition(left, top)
    }

    private fun setMarginLayoutParams(originalLeft: Int, originalTop: Int) {
        // Clamping example with minimumMargin 8, a parent 1080 wide and maxWidth 120. A requested
        // left of -50 becomes 8, and a requested left of 1000 becomes min(1000, 1080-120-8) = 952.
        var left = max(originalLeft, minimumMargin)
        var top = max(originalTop, minimumMargin)

        (parent as? View)?.apply {
            val parentWidth = width
            val parentHeight = height

            // Before the parent has been measured, its size is 0 and only the minimum margin
            // applies.
            if (parentWidth > 0 && parentHeight > 0) {
                left = min(left, parentWidth - maxWidth - minimumMargin)
                top = min(top, parentHeight - maxHeightWithSingleButton - minimumMargin)
            }
        }

        layoutParams = getMarginLayoutParams(left, top)
    }

    private fun getMarginLayoutParams(left: Int, top: Int): LayoutParams {
        // Copies the current params so that only the margins change. Assigning layoutParams
        // requests a new layout.
        return LayoutParams(layoutParams).apply {
            leftMargin = left
            topMargin = top
        }
    }

    override fun onDragEnd(endX: Float, endY: Float) {
        // Reads left/top from the last layout, so the saved position is the clamped one.
        savePosition()
        isPressed = false
    }

    override fun onDragPositionUpdate() {
        // Draw coordinates are truncated to whole pixels before clamping.
        val drawX = dragHandler!!.drawX.toInt()
        val drawY = dragHandler!!.drawY.toInt()

        setMarginLayoutParams(drawX, drawY)
        invalidate()
    }

    companion object {
        private const val DRAG_THRESHOLD = 30.0f
    }
}
