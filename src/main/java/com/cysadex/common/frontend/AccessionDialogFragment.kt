package com.cysadex.common.frontend

import android.app.Dialog
import android.os.Bundle

import androidx.annotation.CallSuper
import androidx.fragment.app.DialogFragment

import com.cysadex.log.LifecycleLogger

import org.koin.core.KoinComponent

/**
 * Subclass of [DialogFragment] intended to provide extra debugging information.
 * This ensures dialog states are logged out.
 */
abstract class AccessionDialogFragment : DialogFragment(), KoinComponent {
    private val lifecycleLogger = LifecycleLogger(this)

    /**
     * Subclasses that override this must call super, or the dialog creation is not logged.
     */
    @CallSuper
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Logged before the base class builds the dialog, so the event is recorded even if
        // creation fails.
        lifecycleLogger.onCreateDialog(savedInstanceState)
        return super.onCreateDialog(savedInstanceState)
    }

    @CallSuper
    override fun onDestroy() {
        // Logged before super.onDestroy, so the entry is written while the fragment is still
        // intact.
        lifecycleLogger.onDestroy()
        super.onDestroy()
    }
}
