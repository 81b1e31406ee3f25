package com.cysadex.settings

import android.content.ContentValues
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.cysadex.call.OutgoingType
import com.cysadex.cp.Gamma.R
import com.cysadex.ctd.MyPhones
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger

/**
 * Allows setting of the advanced calling options: the outgoing type and the default number
 * to call from.
 */
class CallingModeAdvancedOptionsViewModel(context: Context, account: AccountManagementInterface) : CallingModeBaseViewModel(context, account) {

    val liveCallbackNumbers = MutableLiveData<CallbackNumbers>()

    /**
     * callbackNumbers is a getter with no backing field, so using it here before its declaration
     * is fine. The base class init has already set mailboxId.
     */
    init {
        liveCallbackNumbers.value = callbackNumbers
    }

    private val callbackNumbers: CallbackNumbers
        get() {
            val ctdCallFrom = mailboxData.getAsInteger("ctd_call_from")
            val myPhonesItems = myPhonesItems
            // The stored ctd_call_from 0 means Always Ask, the last list item. Stored k≥1 maps to
            // list index k-1. With 3 phones, the size is 4 and replacementItems is [3,0,1,2], so
            // stored 0 gives 3 and stored 2 gives 1.
            val alwaysAskIndex = myPhonesItems.size - 1
            val replacementItems = (0 until alwaysAskIndex).toMutableList()
            replacementItems.add(0, alwaysAskIndex) // stored index 0 (Always Ask) is the last item of the list

            // The stored value must lie in 0..alwaysAskIndex, or this throws.
            val selectedIndex = replacementItems[ctdCallFrom]
            return CallbackNumbers(myPhonesItems, selectedIndex)
        }

    private val myPhonesItems: List<String>
        get() {
            val alwaysAskName = context.getString(R.string.settings_ctd_value_always_ask)
            val serviceMobile = mailboxData.getAsString("number")
            val otherPhones = mailboxData.getAsString("ctd_source_numbers")
            val allPhones = MyPhones.getPhonesArray(context, otherPhones, serviceMobile)
            val names = allPhones.map { phone -> phone.name }.toMutableList()
            // Always Ask must stay last; both index mappings depend on it.
            names.add(alwaysAskName)
            return names
        }

    // Refreshes the callback numbers in case a new phone has been added.
    fun checkForNewPhones() {
        liveCallbackNumbers.value = callbackNumbers
    }

    fun setOutgoingType(newOutgoingType: OutgoingType) {
        // Non-null because the base class init sets it.
        val (_, oldOutgoingType) = liveCallingModeAndOutgoingType.value!!
        val oldOutgoingTypeName = oldOutgoingType?.getFriendlyName(context)
        val newOutgoingTypeName = newOutgoingType.getFriendlyName(context)
        log.user("Set Outgoing Type to '$newOutgoingTypeName', was '$oldOutgoingTypeName'")
        // Only update if we're actually changing something.
        if (newOutgoingType != oldOutgoingType) {
            val values = ContentValues(2)
            // Stores the enum ordinal, so reordering OutgoingType changes what stored values mean.
            values.put("outgoing_type", newOutgoingType.ordinal)
            account.updateMailbox(mailboxId, values)
            liveCallingModeAndOutgoingType.value = callingModeAndOutgoingType // refreshes UI
        }
    }

    fun setDefaultCallbackNumberIndex(selectedIndex: Int) {
        val myPhonesItemsInternalSize = myPhonesItems.size - 1
        // This is the inverse of the mapping in callbackNumbers. With 3 phones it gives [1,2,3,0]:
        // list index 0 is stored as 1, and index 3 (Always Ask) as 0.
        val replacementItems = (1..myPhonesItemsInternalSize).toMutableList()
        // the last item (Always Ask) is stored as 0
        // This compensates for the CTD code where "Always Ask" has index 0
        replacementItems.add(0)
        // selectedIndex must be within 0 until myPhonesItems.size.
        val internalIndex = replacementItems[selectedIndex]
        val values = ContentValues(1)
        values.put("ctd_call_from", internalIndex)
        account.updateMailbox(mailboxId, values)
        account.reconcileCaches()
        liveCallbackNumbers.value = callbackNumbers // forces refresh
    }

    data class CallbackNumbers(val items: List<String>, val selectedIndex: Int) {
        /**
         * Evaluated at construction, so an out-of-range selectedIndex throws here.
         */
        val selectedItem: String = items[selectedIndex]
        val totalNumbers: Int = items.size - 1 // Don't count the last, "Always Ask" number
    }

    companion object {
        private val log = Logger(CallingModeAdvancedOptionsViewModel::class.java)
    }
}
