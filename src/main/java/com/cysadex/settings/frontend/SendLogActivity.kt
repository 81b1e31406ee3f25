/*
 * Shows the send-log dialog once the account service is reachable. On first creation it binds to
 * AccessionService; onServiceConnected builds an argument bundle from the current mailbox and
 * shows a SendLogDialogFragment. If instance state has been saved, showing is deferred through a
 * Callable that restoreState runs from onResume or onRestoreInstanceState, since Android forbids
 * fragment commits after onSaveInstanceState.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import com.cysadex.common.frontend.AnalysedActivity
import com.cysadex.engine.AccessionService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.log.Logger

class SendLogActivity : AnalysedActivity(), ServiceConnection {

    /**
     * Is the application state saved?
     * @return whether or not a onSaveInstanceState / onRestoreInstanceState pair has been
     * called with no matching onResume since
     */
    var isStateSaved = false
        private set
    /**
     * Holds at most one pending action; a later set replaces an earlier one, and restoreState runs
     * it once and then drops it.
     */
    private var stateResumedCallable: Callable? = null
    private var serviceBound = false
    private var fromSettings: Boolean = false

    interface Callable {
        fun call(result: SendLogActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity does not bind again, so onServiceConnected, and with it a new
        // dialog, happens only for the first creation.
        if (savedInstanceState == null) {
            log.d("Activity being started up for the first time - connect to service")
            // This is the first time this activity has been started.
            // Bind to the service to get the account state for the message
            serviceBound = bindService(Intent(this, AccessionService::class.java),
                    this, Context.BIND_AUTO_CREATE)
        }
        // A missing intent, extras bundle or key all give false.
        fromSettings = intent?.extras?.getBoolean("LaunchedFromSettings") ?: false
    }

    public override fun onResume() {
        super.onResume()
        restoreState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // serviceBound is false when no bind was attempted or bindService returned false, so
        // unbindService only runs for a connection that was requested.
        if (serviceBound) {
            log.d("Unbinding service")
            unbindService(this)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        val accountInterface = (service as? LocalBinderInterface)!!.accountInterface
        val mailBox = accountInterface.currentMailbox
        // Both values keep these defaults when there is no current mailbox.
        var cos = "Not logged into account"
        var voipNumber = "Not logged into account"
        if (mailBox != null) {
            // Spaces become newlines, so "a b" turns into "a\nb".
            cos = mailBox.toString().replace(" ", "\n")
            voipNumber = mailBox.getAsString("number")
        }

        val args = Bundle()
        args.putInt("dialogType", SendLogDialogFragment.DIALOG_SEND_LOG)
        args.putString("cos", cos)
        args.putString("voipNumber", voipNumber)
        args.putBoolean("fromSettings", fromSettings)

        val fragment = SendLogDialogFragment.getInstance(args)
        // After onSaveInstanceState the dialog waits for the next restoreState instead of being
        // shown now.
        if (isStateSaved) {
            setStateResumedCallable(object : Callable {
                override fun call(result: SendLogActivity) {
                    fragment.show(result.supportFragmentManager, "sendLogFragmentTag")
                }
            })
        } else {
            fragment.show(supportFragmentManager, "sendLogFragmentTag")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        log.i("Save instance state")
        super.onSaveInstanceState(outState)
        isStateSaved = true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        log.i("Restore instance state")
        super.onRestoreInstanceState(savedInstanceState)
        restoreState()
    }

    fun setStateResumedCallable(callable: Callable) {
        stateResumedCallable = callable
    }

    private fun restoreState() {
        // The flag is cleared before the callable runs, so its show happens in a resumed state;
        // clearing the field afterwards stops it running again.
        isStateSaved = false
        val callable = stateResumedCallable
        callable?.call(this)
        stateResumedCallable = null
    }

    companion object {

        private val log = com.cysadex.log.Logger(SendLogActivity::class.java)

        /**
         * Extra that specifies if the application has been able to load gracefully.
         */
        const val EXTRA_IS_CRITICAL_ERROR = "extra.is_critical_error"
    }
}
