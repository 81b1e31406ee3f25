package com.cysadex.common

import android.content.Context
import android.os.Bundle
import com.cysadex.log.Logger

/** Helper for handling accesses of the Mailbox ID
 */
object MailboxId {
    /** Extract the saved mailboxId from the received Intent
     *
     * @param context context
     * @param extras  extra
     * @return the mailboxId
     * */
    @JvmStatic
    fun get(context: Context, extras: Bundle?): Long {
        // containsKey is checked first because Bundle.getLong returns 0 for a missing key, and 0
        // could be taken for a real ID.
        return if ((extras != null) && (extras.containsKey("com.cysadex.cp.Gamma.MailboxId"))) {
            // If an inbound intent specifies the mailbox, use that value
            extras.getLong("com.cysadex.cp.Gamma.MailboxId")
        } else {
            // This is a fallback for the case where a user is already logged in and a
            // subsequent app start intent from recivers/notificationmanager doesn't have a
            // reference to the mailbox
            log.w("Couldn't find mailbox ID in extras: $extras, for context: $context")
            // The fallback returns -1 when no mailbox ID has been saved.
            getFromSharedPrefs((context))
        }
    }

    /** Helper to set the mailbox id in the shared preferences, which is then used by all the components to get the MailboxId.
     *  @param id MailboxId.
     */
    @JvmStatic
    fun setInSharedPrefs(context: Context, id: Long) {
        // The same key is used as the intent extra, so get() and this preference stay in step.
        Constants.putLong(context, "com.cysadex.cp.Gamma.MailboxId", id)
    }

    /** Fetch the mailbox ID from the shared preferences
     *
     * @param context context
     * @return the mailbox ID, or -1 if none is saved
     */
    @JvmStatic
    fun getFromSharedPrefs(context: Context): Long {
        return Constants.getLong(context, "com.cysadex.cp.Gamma.MailboxId", -1L)
    }

    /** Helper method to check whether we think a user is logged in, based on the
     * mailbox id saved in out shared preferences. This does NOT check that the mdb is
     * open or that the engine connection is open. As a result, if there is the ability
     * to have the mdb open without the shared mailbox id being set, this result should
     * be discounted.
     *
     * @param context app context for getting MailboxId
     * @return true if a user is logged in, as far as we know
     */
    @JvmStatic
    fun loggedIn(context: Context): Boolean {
        // -1 is the only "not logged in" value. Any other stored value counts as logged in,
        // including 0.
        return getFromSharedPrefs(context) != -1L
    }

    private val log = Logger(com.cysadex.common.MailboxId::class.java)
}
