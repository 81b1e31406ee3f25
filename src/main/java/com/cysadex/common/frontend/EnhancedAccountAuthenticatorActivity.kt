/*
 * Gives account authenticator activities an action bar helper and wraps permission checks and
 * requests. The helper is a lateinit created in onCreate, so any lifecycle or title call that
 * reaches it earlier throws. Requesting permissions disables the subclass's buttons, and
 * permissionsRequested turns them back on. allPermissionsGranted runs only when every requested
 * permission was granted.
 */
package com.cysadex.common.frontend

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.cysadex.log.Logger
import com.cysadex.permissions.AppPermission
import com.cysadex.permissions.PermissionsHelper
import com.cysadex.permissions.PermissionsRequestedInterface

abstract class EnhancedAccountAuthenticatorActivity() : AnalysedAccountAuthenticatorActivity(),
                                     PermissionsRequestedInterface {

    private lateinit var actionBarHelper: ActionBarActivityHelper

    protected abstract fun updateButtonsClickableStatus(clickable: Boolean?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBarHelper = ActionBarActivityHelper(this)
    }

    /**
     * The helper resumes after super and pauses before super, so its active span sits inside the
     * activity's.
     */
    override fun onResume() {
        super.onResume()
        actionBarHelper.onResume()
    }

    override fun onPause() {
        actionBarHelper.onPause()
        super.onPause()
    }

    /**
     * It must stay public with a View parameter so a layout onClick can bind to it. The view
     * argument itself is ignored.
     */
    fun onActionBarBackPressed(view: View) {
        actionBarHelper.onActionBarBackPressed()
    }

    protected fun getActionBarTitleView(): TextView? {
        return actionBarHelper.actionBarTitleView
    }

    protected fun hideBackArrow() {
        actionBarHelper.hideBackArrow()
    }

    /**
     * The result of the permissions request. If we granted all permissions then this is true.
     * Else, at least one permission was rejected.
     */
    override fun permissionsRequested(allPermissionsGranted: Boolean) {
        // The buttons are re-enabled whether or not the request succeeded, so a denial doesn't
        // leave them stuck disabled.
        updateButtonsClickableStatus(true)
        if (allPermissionsGranted) {
            allPermissionsGranted()
        }
    }

    /**
     * What to do once all permissions have been granted.
     */
    protected abstract fun allPermissionsGranted()

    /**
     * Check that all the required permissions have been granted.
     *
     * @return The result of the check for the required permissions.
     */
    protected fun haveAllPermissions(permissionsHelper: PermissionsHelper): Boolean =
            permissionsHelper.haveAllRequiredPermissions()
                    .also { if (!it) log.i("Cannot continue as we do not have the required permissions") }


    /**
     * This checks only the given subset, unlike haveAllPermissions, and logs when the check fails.
     */
    protected fun havePermissions(permissionsHelper: PermissionsHelper,
                                  permissions: List<AppPermission>): Boolean =
            permissionsHelper.haveRequiredPermissions(permissions)
                    .also { if (!it) log.i("Cannot continue as we do not have the required permissions") }


    /**
     * The buttons stay disabled until the permission result reaches permissionsRequested.
     */
    protected fun requestAllPermissions(permissionsHelper: PermissionsHelper) {
        updateButtonsClickableStatus(false)
        permissionsHelper.requestAllPermissions(this)
    }

    protected fun requestPermissions(permissionsHelper: PermissionsHelper,
                                     permissions: List<AppPermission>) {
        updateButtonsClickableStatus(false)
        permissionsHelper.requestPermissions(this, permissions)
    }

    /**
     * super.setTitle is never called, so the title goes only through the helper.
     */
    override fun setTitle(title: CharSequence?) {
        actionBarHelper.setTitle(title)
    }

    override fun setTitle(resId: Int) {
        actionBarHelper.setTitle(resId)
    }

    companion object {
        private val log = Logger(EnhancedAccountAuthenticatorActivity::class.java)
    }
}
