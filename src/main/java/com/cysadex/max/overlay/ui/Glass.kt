/*
 * Creates a transparent window over a given screen rectangle that catches touches and key presses
 * for a target. The constructor adds the view to the window manager first and only then sizes it,
 * because updateArea moves the window through the layout params that addViewToWindow installs.
 * Each updateArea call stores the rectangle and focus flag, then repositions and resizes the
 * window to match. Touches are shifted by the rectangle's top-left before they reach the target,
 * and cleanUp removes the window and drops the target.
 */
package com.cysadex.max.overlay.ui

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import com.cysadex.log.Logger
import com.cysadex.max.overlay.OverlayUtils

/**
 * Glass is a transparent overlay window.
 *
 * Glass intercepts touch and key events and passes them on to its target,
 * after applying a transform to touch coordinates.
 */
class Glass(context: Context, private var target: GlassTarget?, rect: Rect, gravity: Int) : ViewGroup(context) {
    private var windowManager: WindowManager? = null
    private var rect: Rect? = null
    /**
     * Starts false, so the window is created and first sized without key focus; a later updateArea
     * call may turn focus on.
     */
    private var glassfocusable: Boolean = false

    init {
        addViewToWindow(context, gravity)
        updateArea(rect, glassfocusable)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        glassLog.v("Intercepted key event: $event")
        if(target?.dispatchKeyEventPreIme(event) ?: false) {
            return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Apply a transform to the event coordinates and dispatch it to the
        // overlay
        event.offsetLocation(rect!!.left.toFloat(), rect!!.top.toFloat())
        // For a rect starting at (900, 400), a tap at (10, 5) inside the glass reaches the target
        // as (910, 405); after cleanUp the target is null and every event reports false.
        if(target?.dispatchTouchEvent(event) ?: false) {
            return true
        }
        return false
    }

    fun updateArea(newRect: Rect, focusable: Boolean) {
        glassLog.v("Updating Glass rect to " + newRect)
        // Keeps the caller's Rect object itself, so later changes to it are seen by onTouchEvent,
        // though the window only moves on the next updateArea call.
        rect = newRect
        glassfocusable = focusable
        regenerate()
    }

    private fun regenerate() {
        invalidate()
        moveWindow()
    }

    private fun moveWindow() {
        // Relies on the layout params set in addViewToWindow, which is why the constructor adds
        // the view before its first updateArea call.
        val lp = (layoutParams as? WindowManager.LayoutParams)!!
        lp.x = rect!!.left
        lp.y = rect!!.top
        lp.width = rect!!.width()
        lp.height = rect!!.height()
        // Flags are recomputed here so a change in focusability takes effect together with the new
        // position and size.
        lp.flags = layoutParamFlags
        windowManager!!.updateViewLayout(this, lp)
    }

    private val layoutParamFlags: Int
        get() {
            var layoutFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    // FLAG_NOT_TOUCH_MODAL lets touches outside the glass rectangle pass to the
                    // windows behind it.
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            if (!glassfocusable) {
                layoutFlags = layoutFlags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }
            return layoutFlags
        }

    private fun addViewToWindow(context: Context, gravity: Int) {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // The window starts full-screen; the constructor's updateArea call shrinks it to the given
        // rectangle straight away.
        val ol = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                OverlayUtils.getOverlayType(false),
                layoutParamFlags,
                PixelFormat.TRANSLUCENT)
        ol.gravity = gravity
        glassLog.d("Add View to WindowManager")
        windowManager!!.addView(this, ol)
    }

    fun cleanUp() {
        glassLog.d("Clean up")
        try {
            // Removing a view that is not attached throws IllegalArgumentException, which is
            // logged rather than passed on.
            windowManager!!.removeView(this)
        } catch (e: IllegalArgumentException) {
            glassLog.exception("Clean up - view was not attached", e)
        }

        target = null
    }

    interface GlassTarget {
        fun dispatchTouchEvent(touchEvent: MotionEvent): Boolean
        fun dispatchKeyEventPreIme(keyEvent: KeyEvent): Boolean
    }
}

private val glassLog = Logger(Glass::class.java)
