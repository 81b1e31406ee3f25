/*
 * Container that places its OverlayHandle child at the saved position during the first layout pass
 * only. The flag stops later layouts from overwriting a position the user set by dragging.
 */
package com.cysadex.max.overlay.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cysadex.cp.Gamma.R

class OverlayHandleParent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var handle : OverlayHandle? = null
    private var initialised = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        handle = findViewById<OverlayHandle>(R.id.overlay_handle)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (!initialised) {
            // At this point the parent's size is already known, so the handle's clamping can use
            // it.
            handle!!.setLayoutParamsFromSavedCoordinates()
            initialised = true
        }

        super.onLayout(changed, left, top, right, bottom)
    }
}
