/*
 * Reads the calling mode and outgoing type for the mailbox ID kept in shared preferences and
 * publishes them together as one LiveData value. The value is set once at construction and re-read
 * on request, with mailbox data fetched fresh from the account on each access.
 */
package com.cysadex.settings

import android.content.ContentValues
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.cysadex.call.OutgoingType
import com.cysadex.common.AccessionViewModel
import com.cysadex.common.MailboxId
import com.cysadex.engine.AccountManagementInterface

/**
 * Provides the calling mode and outgoing type to our data clients
 */
open class CallingModeBaseViewModel(val context: Context, val account: AccountManagementInterface) : AccessionViewModel() {

    /**
     * Must stay declared above the init block, which reads it through callingModeAndOutgoingType.
     */
    protected val mailboxId = MailboxId.getFromSharedPrefs(context)

    val liveCallingModeAndOutgoingType: MutableLiveData<CallingModeAndOutgoingType> = MutableLiveData()

    init {
        liveCallingModeAndOutgoingType.value = callingModeAndOutgoingType
    }

    protected val mailboxData: ContentValues
        get() = account.getMailboxData(mailboxId)

    protected val callingModeAndOutgoingType : CallingModeAndOutgoingType
        get() = CallingModeAndOutgoingType(
                CallingModeCosOption.getForSubscriber(account, mailboxId),
                account.getOutgoingType(mailboxId)
        )

    // Re-reads the calling mode and outgoing type in case either has changed.
    fun checkOutgoingTypeChanged() {
        liveCallingModeAndOutgoingType.value = callingModeAndOutgoingType
    }

    /**
     * outgoingType is nullable, so consumers must handle a missing value.
     */
    data class CallingModeAndOutgoingType(val callingMode: CallingModeCosOption,
                                          val outgoingType: OutgoingType?)
}
