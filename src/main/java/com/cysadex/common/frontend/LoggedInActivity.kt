/*
 * Base for activities tied to one mailbox: onCreate reads the mailbox id from the launching
 * intent's extras, builds a LoggedInHelper for it, binds to AccessionService and checks password
 * expiration. When the service connects, the binder's account and contacts interfaces are stored
 * and handed to the helper; they are cleared on disconnect, so subclasses must expect null before
 * connection and after disconnect. onDestroy unbinds and then releases the helper.
 */
package com.cysadex.common.frontend

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.cysadex.common.MailboxId
import com.cysadex.contacts.ContactsInterface
import com.cysadex.engine.AccessionService
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.login.expiration.PasswordExpirationHelper
import kotlin.jvm.JvmField

/**
 * A base class for activities that show data related to a particular mailbox,
 * that extracts this mailbox from the intent that started the activity and
 * binds to the service.
 *
 */
abstract class LoggedInActivity : EnhancedActivity(), ServiceConnection {
    protected lateinit var loggedInHelper: LoggedInHelper

    @JvmField
    var mailboxId: Long = 0

    @JvmField
    var accountInterface: AccountManagementInterface? = null

    @JvmField
    var contactsInterface: ContactsInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val localExtras = intent.extras
        mailboxId = MailboxId.get(this, localExtras)
        loggedInHelper = LoggedInHelper(this, mailboxId)
        bindService(Intent(this, AccessionService::class.java), this, BIND_AUTO_CREATE)
        // Stays false when the intent has no extras; the flag is then passed to the expiration
        // check.
        var changePassword = false
        if (localExtras != null) {
            changePassword = localExtras.getBoolean("com.cysadex.cp.Gamma.ChangePassword")
        }
        PasswordExpirationHelper(this).checkPasswordExpiration(changePassword)
    }

    override fun onResume() {
        loggedInHelper.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        // Matches the bindService call in onCreate.
        unbindService(this)
        loggedInHelper.onDestroy()
        super.onDestroy()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // A null binder, or one that is not a LocalBinderInterface, throws NullPointerException
        // instead of connecting.
        accountInterface =
            (service as? LocalBinderInterface ?: throw NullPointerException()).accountInterface
        contactsInterface = service.contactsInterface
        loggedInHelper.onServiceConnected(this, accountInterface)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        accountInterface = null
        contactsInterface = null
        super.onServiceDisconnected(name)
    }
}
