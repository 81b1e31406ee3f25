package com.cysadex.max.overlay.drag

/**
 * OverlayDragHandler passes its last draw position here, which is the raw touch minus the start
 * offset.
 */
interface OnDragEndListener {
    /**
     * Called when a drag ends
     *
     * @param endX the finger's final x position
     * @param endY the finger's final y position
     */
    fun onDragEnd(endX: Float, endY: Float)
}
