/*
 * Hands this list activity's action bar work to an ActionBarActivityHelper built in onCreate:
 * lifecycle calls, title changes, back-arrow hiding and the title view all go through it, so none
 * may be used before onCreate runs.
 */
package com.cysadex.common.frontend

import android.os.Bundle
import android.view.View
import android.widget.TextView

abstract class EnhancedListActivity : AnalysedListActivity() {

    private lateinit var actionBarHelper: ActionBarActivityHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBarHelper = ActionBarActivityHelper(this)
    }

    override fun onResume() {
        super.onResume()
        actionBarHelper.onResume()
    }

    override fun onPause() {
        // The helper pauses before the superclass, the reverse of the order used in onResume.
        actionBarHelper.onPause()
        super.onPause()
    }

    fun onActionBarBackPressed(view: View) {
        actionBarHelper.onActionBarBackPressed()
    }

    protected val actionBarTitleView: TextView?
        get() = actionBarHelper.actionBarTitleView

    protected fun hideBackArrow() {
        actionBarHelper.hideBackArrow()
    }

    override fun setTitle(title: CharSequence?) {
        actionBarHelper.setTitle(title)
    }

    override fun setTitle(resId: Int) {
        actionBarHelper.setTitle(resId)
    }
}
