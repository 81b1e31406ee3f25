/*
 * Handles the case of no account on the device by announcing a mailbox change and sending the user
 * back to the splash screen. handle sends a local broadcast inside the app, then launchMain starts
 * the splash activity with clear-top and finishes the caller; handle then finishes the activity a
 * second time.
 */
package com.cysadex.vm.exceptions

import android.app.Activity
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.global.frontend.SplashScreenActivity
import com.cysadex.log.Logger

/**
 * Exception thrown when putative user does not have an account on device
 */
class AccountDoesNotExistException : AccountException() {

    override fun handle(activity: Activity) {
        log.i("Handle account does not exist")
        val intent = Intent("com.cysadex.cp.Gamma.MAILBOXES_CHANGED")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        launchMain(activity)
        activity.finish()
    }


    /**
     * Does nothing if the activity is already finishing, so an activity on its way out starts no
     * new screen.
     */
    private fun launchMain(activity: Activity) {
        if (!activity.isFinishing) {
            val intent = Intent(activity, SplashScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            log.i("Launching main activity")
            activity.startActivity(intent)
            activity.finish()
        }
    }

    companion object {
        private val log = Logger(AccountDoesNotExistException::class.java)
    }
}
