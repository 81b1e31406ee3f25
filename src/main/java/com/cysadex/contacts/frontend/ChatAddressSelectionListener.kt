package com.cysadex.contacts.frontend

/**
 * An interface that provides a chat address which has been selected
 * within a context call start typing or choose a contact
 */

interface ChatAddressSelectionListener {
    /**
     * Called with the address whether it was typed or picked from a contact.
     */
    fun onChatAddressSelected(address: String)
}
