package com.cysadex.max.overlay.drag

import android.view.View

/**
 * Interface listing the events in the drag handling flow for dragging a member.
 */
interface MemberDragDelegate {
    /**
     * Start dragging the view of the member with the given ID
     */
    fun startDrag(dragSource: View,
                  memberId: String,
                  startDragRawX: Float,
                  startDragRawY: Float)

    /**
     * End the drag
     */
    fun endDrag()
}
