package com.cysadex.max.overlay.ui

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import kotlin.jvm.JvmField

private val baseOverlayLog: Logger = Logger(BaseOverlay::class.java)

/**
 * Local functionality for overlays.
 *
 * Inflates the overlay layout (initially hidden) and manages the Glass that
 * intercepts touches and key presses while the overlay is shown.
 */
abstract class BaseOverlay(
        @JvmField protected val context: Context,
        @JvmField protected val engineContext: EngineContext,
        layoutResource: Int,
        @JvmField internal val glassGravity: Int)
    : OverlayInterface {
    @JvmField internal val windowManager: WindowManager
    @JvmField internal val overlayLayout: View
    @JvmField internal val handler = Handler(Looper.getMainLooper())
    // Must be set through setGlassDelegate before show()'s posted task runs, or reading it throws
    // UninitializedPropertyAccessException.
    internal lateinit var glassDelegate: Glass.GlassTarget
    @JvmField internal var glass: Glass? = null
    // Set on the caller's thread straight away, while the view changes are posted. isShown() can
    // therefore be true before the layout is visible.
    @JvmField internal var shown: Boolean = false
    @JvmField internal var touchableRect = Rect()

    init {
        // as? gives null if the service is not a WindowManager, and !! then throws at construction
        // rather than on first use.
        windowManager = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)!!
        overlayLayout = LayoutInflater.from(context).inflate(layoutResource, null)
        // Starts hidden so nothing appears until show() runs.
        overlayLayout.visibility = View.GONE
    }

    protected fun setGlassDelegate(newGlassDelegate: Glass.GlassTarget) {
        glassDelegate = newGlassDelegate
    }

    /**
     * Return whether or not the local overlay is showing
     */
    override fun isShown(): Boolean {
        return shown
    }

    /**
     * Public entry point to show local overlay functionality.
     */
    override fun show() {
        shown = true
        // View and window changes are posted to the main looper so they run on the UI thread.
        handler.post(object : Runnable {
            override fun run() {
                //this runs in the ui thread
                baseOverlayLog.i("Show overlay")

                overlayLayout.visibility = View.VISIBLE

                // Glass keeps this same Rect object, so updateGlass filling touchableRect in place
                // changes the area Glass reads.
                glass = Glass(context, glassDelegate, touchableRect, glassGravity)
            }
        })
    }

    /**
     * Public entry point to destroy local overlay functionality.
     */
    override fun destroy() {
        shown = false
        handler.post(object : Runnable {
            override fun run() {
                baseOverlayLog.i("Destroy overlay")
                // The Glass window is removed and its target dropped before the layout goes, so it
                // stops forwarding input first.
                cleanupGlass()
                windowManager.removeView(overlayLayout)
            }
        })
    }

    fun cleanupGlass() {
        // Safe to call repeatedly: after the first call glass is null and nothing happens.
        glass?.let {
            it.cleanUp()
            glass = null
        }
    }

    protected open fun updateGlass() {
        glass?.let {
            if(overlayLayout.visibility == View.VISIBLE) {
                // Fills touchableRect in place with the layout's on-screen bounds, so the glass
                // covers exactly the visible layout.
                overlayLayout.getGlobalVisibleRect(touchableRect)
                it.updateArea(touchableRect, false)
            } else {
                // A hidden layout gets an empty rect, which shrinks the glass window to zero size.
                it.updateArea(Rect(), false)
            }
        }
    }

    companion object {
        const val LAYOUT_FLAGS =
                // The overlay never takes key focus
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                // The overlay window itself does not receive touches
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                // Do not restrict this overlay to the screen bounds.
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                // Show the overlay over the lock screen
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    }

    inner protected class OverlayGlassDelegate : Glass.GlassTarget {
        override fun dispatchTouchEvent(touchEvent: MotionEvent): Boolean {
            baseOverlayLog.v("Intercepted touch event")
            // A touch on the glass collapses the overlay
            collapse()
            // Every touch is consumed, including the one that only collapses the overlay.
            return true
        }

        override fun dispatchKeyEventPreIme(keyEvent: KeyEvent): Boolean {
            // Back is only handled on key up while the overlay is visible
            if (overlayLayout.visibility == View.VISIBLE
                    && keyEvent.keyCode == KeyEvent.KEYCODE_BACK
                    && keyEvent.action == KeyEvent.ACTION_UP) {
                collapse()
                return true;
            } else {
                return false
            }
        }
    }
}
