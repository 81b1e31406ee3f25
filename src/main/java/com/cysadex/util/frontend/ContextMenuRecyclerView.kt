package com.cysadex.util.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * A custom RecyclerView that keeps track of the context menu info for the child whose
 * context menu is being shown, so that menu actions know which item they apply to.
 */
class ContextMenuRecyclerView : RecyclerView {

    private var contextMenuInfo: ContextMenu.ContextMenuInfo? = null

    /**
     * Constructors
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * @see RecyclerView.getContextMenuInfo
     */
    override fun getContextMenuInfo(): ContextMenu.ContextMenuInfo? {
        return this.contextMenuInfo
    }

    /**
     * @see RecyclerView.showContextMenuForChild
     */
    override fun showContextMenuForChild(originalView: View): Boolean {
        // The child view is assumed to sit directly inside the item view, so the position is
        // looked up for its parent. A parent that is not a ViewGroup throws here.
        val position = getChildAdapterPosition((originalView.parent as? ViewGroup)!!)
        // A negative position (no adapter position for that view) shows no menu and keeps any
        // earlier info.
        if (position >= 0) {
            val id = this.adapter!!.getItemId(position)
            // This must be stored before the super call, because the menu is built during it and
            // reads getContextMenuInfo.
            this.contextMenuInfo = RecyclerContextMenuInfo(position, id)
            return super.showContextMenuForChild((originalView.parent as? ViewGroup)!!)
        }
        return false
    }

    /**
     * Open a context menu for the RecyclerViews's children
     *
     * @param originalView the child view whose context menu is being displayed
     */
    fun openContextMenu(originalView: View) {
        val position = getChildAdapterPosition(originalView)
        if (position >= 0) {
            val id = this.adapter!!.getItemId(position)
            this.contextMenuInfo = RecyclerContextMenuInfo(position, id)
        }
        // This runs even for a negative position, so the menu then gets the last stored info, or
        // null if none.
        showContextMenu()
    }

    /**
     * Custom context menu info to keep track of which view the menu was opened from.
     *
     * @param position Position of the view in the list, used in context menu actions.
     * @param id       Adapter id of the view, used in context menu actions.
     */
    data class RecyclerContextMenuInfo(@JvmField var position: Int, @JvmField var id: Long) : ContextMenu.ContextMenuInfo
}
