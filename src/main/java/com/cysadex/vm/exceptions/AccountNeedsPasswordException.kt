/*
 * Recovers from a logged-out account by closing the current activity and sending the user through
 * AccountManager to log in again. handle does nothing if the activity is already finishing.
 * Otherwise it finishes the activity and, when either voice option is allowed, asks
 * AccessionService to unregister and clear data. It then requests an auth token for the mailbox's
 * account, and the asynchronous callback opens the default UI for the mailbox id in the returned
 * bundle.
 */
package com.cysadex.vm.exceptions

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountsException
import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.cysadex.common.Constants
import com.cysadex.common.Utils
import com.cysadex.engine.AccessionService
import com.cysadex.engine.notifications.MailboxSticky
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.log.Logger

import java.io.IOException

/**
 * Exception thrown when an account exist for a user but the user is logged out
 */
class AccountNeedsPasswordException(private val mailbox: MailboxSticky.Entry) : AccountException() {

    override fun handle(activity: Activity) {
        log.d("Handle account needs password, activity: $activity")
        if (activity.isFinishing) {
            log.d("Ignore AccountNeedsPasswordException as activity finishing")
        } else {
            log.w("User needs to enter password, finishing activity " + activity)
            // finish this activity...
            activity.finish()

            val context = activity
            // The unregister request goes out only when VoIP or native voice is allowed for this
            // context.
            if (Utils.isAccountVoipAllowed(context) || Utils.isNativeVoiceAllowed(context)) {
                val intent = Intent(context, AccessionService::class.java)
                intent.action = "com.cysadex.cp.Gamma.call.action.UNREGISTER_AND_CLEAR_PPS_DATA"
                context.startService(intent)
            }

            // ... and launch its login page
            val am = AccountManager.get(context)
            // The account name is the mailbox number and its type is the app's account type, so
            // the token request targets this mailbox's account.
            val account = Account(mailbox.mailboxNumber, Constants.ACCOUNT_TYPE)
            val callback = AccountManagerCallback<Bundle> { future ->
                try {
                    log.d("Waiting for result from AccountManager...")
                    val result = future.result
                    log.i("AccountManager has returned with result: MailboxId=" +
                            result.getLong("com.cysadex.cp.Gamma.MailboxId", -1L) + ", accountType=" +
                            result.getString(AccountManager.KEY_ACCOUNT_TYPE) + ", authAccount=" +
                            result.getString(AccountManager.KEY_ACCOUNT_NAME))

                    // Falls back to the mailbox's own id when the result has no id. For example, a
                    // result without the key and a mailbox id of 7 shows the UI for mailbox 7.
                    val mailboxId = result.getLong("com.cysadex.cp.Gamma.MailboxId", mailbox.mailboxId)
                    PrimaryUIManager.showDefaultUI(activity, mailboxId)
                } catch (e: AccountsException) {
                    log.i("Failed to login, exiting.  Reason " + e.message)
                } catch (e: IOException) {
                    log.i("IOException, exiting. Reason " + e.message)
                }
            }

            // Passing the activity lets AccountManager start the login screen itself. The callback
            // runs when that flow ends; with a null handler it runs on the main thread.
            am.getAuthToken(account,
                    account.type,
                    null,
                    activity,
                    callback, null)
        }

    }

    companion object {
        private val log = Logger(AccountNeedsPasswordException::class.java)
    }
}
