package com.cysadex.max.overlay

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

import com.cysadex.cp.Gamma.R
import com.cysadex.max.common.AppDataRepository

import org.koin.core.KoinComponent

object OverlayUtils : KoinComponent {
    /**
     * Returns whether or not we have permission to draw overlay windows (only possible on API 23 and above, and only
     * if we've explicitly been granted that permission by the user). Note that it also checks the user's overlay
     * setting.
     */
    @JvmStatic
    fun isOverlayEnabled(context: Context): Boolean {
        // Settings.canDrawOverlays only exists from API 23, so on older devices this is always
        // false and the overlay is never reported as enabled.
        val result: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else {
            false
        }
        // Both the system permission and the in-app setting must be on. Because of the
        // short-circuit, the repository is only read once the permission is granted.
        return result && getKoin().rootScope.get<AppDataRepository>().isOverlayEnabled
    }

    /**
     * Branch order matters: from O onwards requiredOnLockScreen is ignored, and
     * TYPE_SYSTEM_OVERLAY is only used below N.
     */
    @JvmStatic
    fun getOverlayType(requiredOnLockScreen: Boolean): Int =
        when {
            // From Android O onwards, we need to use the TYPE_APPLICATION_OVERLAY parameter for all
            // overlays that are visible to the user.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

            // Otherwise, if we need to show it over the lock screen on a device older than Nougat,
            // use TYPE_SYSTEM_OVERLAY.
            requiredOnLockScreen && Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY

            // In all other cases before Oreo, use TYPE_PHONE.
            else -> WindowManager.LayoutParams.TYPE_PHONE
        }

    /**
     * Shows a dialog asking the user to allow the app permission to draw views over the top of other applications
     *
     * @param context context to use for creating the dialog.
     * @param positiveAction block to run in addition to default actions when the positive btn is pressed
     * @param negativeAction block to run when the negative action btn is pressed
     */
    @SuppressLint("InlinedApi")
    @JvmStatic
    fun showOverlayPermissionRequestDialog(context: Context,
                                           positiveAction: () -> Unit = {},
                                           negativeAction: () -> Unit = {}
    ) {
        val builder = AlertDialog.Builder(context)
        // Not cancelable, so the dialog can only be closed with a button, and negativeAction is
        // the only dismissal path.
        builder.setCancelable(false)
        builder.setTitle(R.string.login_overlay_permission_dialog_title)
        builder.setMessage(context.getString(R.string.login_overlay_permission_dialog_body,
            context.getString(R.string.BRAND_NAME)))
        // positiveAction runs before the settings screen is launched.
        builder.setPositiveButton(R.string.login_overlay_permission_dialog_positive) { _, _ ->
            positiveAction()
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            // The "package:" URI opens the overlay permission screen for this app rather than the
            // full list.
            intent.data = Uri.parse("package:" + context.packageName)
            context.startActivity(intent)
        }
        builder.setNegativeButton(R.string.login_overlay_permission_dialog_negative) { _, _ -> negativeAction() }
        builder.show()
    }
}
