/*
 * List-activity counterpart of a mailbox-bound base: onCreate reads the mailbox id from the intent
 * extras, creates a LoggedInHelper for it and binds to AccessionService. The connection callbacks
 * store or clear the binder's account and contacts interfaces, so these are null until connected
 * and after disconnect, and the helper receives the account interface on each connection.
 * onDestroy unbinds before releasing the helper.
 */
package com.cysadex.common.frontend

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.cysadex.common.Utils
import com.cysadex.contacts.ContactsInterface
import com.cysadex.engine.AccessionService
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.LocalBinderInterface
import kotlin.jvm.JvmField

/**
 * A ListActivity that implements ServiceConnection so that subclasses can get
 * a reference to the AccountManagementInterface method
 * (as soon as they know which mailbox they're looking at),
 * and a reference to the ContactsInterface.
 *
 */
abstract class LoggedInListActivity : EnhancedListActivity(), ServiceConnection {

    @JvmField
    var mailboxId: Long = 0

    protected lateinit var loggedInHelper: LoggedInHelper

    @JvmField
    var accountInterface: AccountManagementInterface? = null

    @JvmField
    var contactsInterface: ContactsInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val localExtras = intent.extras
        // The id is read with Utils.getMandatoryLong under the MailboxId extra key.
        mailboxId = Utils.getMandatoryLong(localExtras, "com.cysadex.cp.Gamma.MailboxId")
        loggedInHelper = LoggedInHelper(this, mailboxId)
        bindService(Intent(this, AccessionService::class.java), this, BIND_AUTO_CREATE)

    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // A null binder, or one that is not a LocalBinderInterface, throws NullPointerException
        // here.
        accountInterface =
            (service as? LocalBinderInterface ?: throw NullPointerException()).accountInterface
        // service is smart-cast to LocalBinderInterface by the check on the line above, so no
        // second cast is needed.
        contactsInterface = service.contactsInterface
        loggedInHelper.onServiceConnected(this, accountInterface)

    }

    override fun onServiceDisconnected(name: ComponentName?) {
        accountInterface = null
        contactsInterface = null
        super.onServiceDisconnected(name)

    }

    override fun onDestroy() {
        // Unbinding pairs with the bindService call made in onCreate.
        unbindService(this)
        loggedInHelper.onDestroy()
        super.onDestroy()
    }
}
