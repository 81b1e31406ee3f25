package com.cysadex.common.frontend

import android.os.Bundle
import android.view.View
import android.widget.TextView

/**
 * Routes titles and action bar events through ActionBarActivityHelper.
 */
abstract class EnhancedActivity : AnalysedActivity() {

  // ActionBarHelper is used to handle interaction with the ActionBar
  protected lateinit var actionBarHelper: ActionBarActivityHelper

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The helper exists only after this line, so any setTitle call must come after it.
    actionBarHelper = ActionBarActivityHelper(this)
  }

  override fun onResume() {
    super.onResume()

    actionBarHelper.onResume()
  }

  override fun onPause() {
    // The helper is paused before super, the reverse of the onResume order.
    actionBarHelper.onPause()

    super.onPause()
  }

  // Needs have this method in the Activity class so it can be called from the layout
  fun onActionBarBackPressed(view: View) {
    actionBarHelper.onActionBarBackPressed()
  }

  protected fun getActionBarTitleView(): TextView? {
    return actionBarHelper.getActionBarTitleView()
  }

  protected fun hideBackArrow() {
    actionBarHelper.hideBackArrow()
  }

  // Both the following methods are overriding so we can set the ActionBar title once we know what
  // it is.
  override fun setTitle(title: CharSequence?) {
    // super.setTitle is not called, so the title goes only to the helper.
    actionBarHelper.setTitle(title)
  }

  override fun setTitle(resId: Int) {
    actionBarHelper.setTitle(resId)
  }
}
