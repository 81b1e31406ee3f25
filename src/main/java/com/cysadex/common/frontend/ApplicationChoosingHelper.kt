/*
 * Filters a list of resolved activities and either hands the single remaining one straight to the
 * subclass or builds a dialog that lists them. The filtered list is computed once, at
 * construction, and is then shared by the dialog and its click handler. Subclasses implement
 * pickAndStartActivity, which may call startActivity to launch the chosen component. The success
 * callback runs after a launch, and the failure callback runs when the chooser is cancelled with
 * back.
 */
package com.cysadex.common.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.StrictMode
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

abstract class ApplicationChoosingHelper private constructor(
        @JvmField protected val context: Context,
        private val title: String,
        apps: List<ResolveInfo>,
        blacklist: Set<String>,
        private val success: Runnable?,
        private val failure: Runnable?,
        private val setCancelListener: Boolean) {

    constructor(context: Context, title: String, apps: List<ResolveInfo>, setCancelListener: Boolean) :
            this(context, title, apps, emptySet(), null, null, setCancelListener)

    /**
     * The cancel listener is turned on whenever either callback is given. This lets failure run on
     * cancel even if only success was supplied.
     */
    constructor(context: Context, title: String, apps: List<ResolveInfo>, blacklist: Set<String>,
                success: Runnable?, failure: Runnable?) :
            this(context, title, apps, blacklist, success, failure, success != null || failure != null)

    /**
     * The blacklist is copied into a new HashSet before the fixed names are added, so the caller's
     * set is not changed. Matching is by package name only, so a blacklisted package drops every
     * activity it has.
     */
    private val allowedApps: MutableList<ResolveInfo> =
            removeFalseApplications(apps, HashSet(blacklist).apply { addAll(sFalsePackageNames) })

    fun chooseApplication() {
        chooseApplicationDialog()?.show()
    }

    /**
     * With exactly one allowed app no chooser is built, and the result is whatever the subclass
     * returns, possibly null. Zero apps or two or more fall to the dialog branch. For example,
     * with three apps, tapping row 1 calls pickAndStartActivity(allowedApps[1]) and shows the
     * dialog it returns, if any.
     */
    fun chooseApplicationDialog(): Dialog? = when {
        allowedApps.size == 1 -> allowedApps[0]
                .apply {
                    log.i("single App to use: $this")
                }
                .let {
                    pickAndStartActivity(it)
                }

        else -> {
            log.i("several Apps to use: $allowedApps")
            AlertDialog.Builder(context)
                    .apply {
                        setTitle(title)
                        // When nothing is left after filtering, the dialog shows only the title
                        // and has no rows to pick.
                        if (allowedApps.size > 0) {
                            setAdapter(ApplicationChooserAdapter(context, allowedApps),
                                    { _, i ->
                                        log.user("Clicked on application chooser item: $i")
                                        pickAndStartActivity(allowedApps[i])?.show()
                                    })
                        }
                        // The first constructor passes null callbacks, so there the listener only
                        // dismisses the dialog.
                        if (setCancelListener) {
                            setOnCancelListener({
                                log.user("Cancelled select application method with back button")
                                it.dismiss()
                                failure?.run()
                            })
                        }
                    }
                    .create()
        }

    }

    protected abstract fun pickAndStartActivity(chosen: ResolveInfo): Dialog?

    protected fun startActivity(chosen: ResolveInfo, intent: Intent) {
        val packageName = chosen.activityInfo.packageName
        val name = chosen.activityInfo.name
        log.user("Starting application with name $name")

        // Set the intent's component
        intent.component = ComponentName(packageName, name)

        // Replaces the process-wide VM policy with one that has no detections enabled. This
        // affects the whole app from this point on, not just this launch.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        context.startActivity(intent)
        // Runs only if startActivity returned without throwing.
        success?.run()
    }

    companion object {
        private val log = Logger(ApplicationChoosingHelper::class.java)
        /**
         * These packages are excluded on top of any caller blacklist.
         */
        protected val sFalsePackageNames = hashSetOf("com.android.fallback", "com.android.bluetooth")

        @JvmStatic
        fun removeFalseApplications(appsList: List<ResolveInfo>, falseApps: Set<String>):
                MutableList<ResolveInfo> {
            // Kept apps stay in input order, which is the order the chooser rows use.
            val legitApps = mutableListOf<ResolveInfo>()
            for (currentApp in appsList) {
                if (!falseApps.contains(currentApp.activityInfo.packageName)) {
                    log.i("app: " + currentApp.activityInfo.packageName + ":" + currentApp.activityInfo.name)
                    legitApps.add(currentApp)
                } else {
                    log.i("blacklisted: " + currentApp.activityInfo.packageName + ":" + currentApp.activityInfo.name)
                }
            }
            return legitApps
        }

        /**
         * Builds and shows at once a dialog with just an OK button that closes it.
         */
        @JvmStatic
        fun showErrorMessage(context: Context, titleString: String, messageString: String) {
                AlertDialog.Builder(context)
                        .apply {
                            setTitle(titleString)
                            setMessage(messageString)
                            setPositiveButton(R.string.global_OK, null)
                        }
                        .show()
        }
    }
}
