package com.cysadex.vm.exceptions

import android.app.Activity

/**
 * Base class for exceptions relating to accounts.
 *
 * Subclasses must implement handle(Activity)
 */
abstract class AccountException : Exception() {
    /**
     * Show an action to the end user in a UI window
     */
    abstract fun handle(activity: Activity)
}
