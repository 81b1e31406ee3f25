package com.cysadex.max.overlay.drag

/**
 * Fired after drawX and drawY change, so read them here.
 */
interface OnDragUpdateListener {
    /**
     * Called when a DragHandler updates a draw position.
     */
    fun onDragPositionUpdate()
}
