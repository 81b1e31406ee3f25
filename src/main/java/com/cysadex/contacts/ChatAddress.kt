package com.cysadex.contacts

import android.provider.ContactsContract

/**
 * Contains details of contacts in the contacts database relating to chat addresses
 */
interface ChatAddress {
    companion object {
        const val CONTENT_ITEM_TYPE = "vnd.com.cysadex.accession.android/im"
        /**
         * Chat addresses reuse the SIP address column of contact data rows.
         */
        const val CHAT_ADDRESS = ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS
    }
}
