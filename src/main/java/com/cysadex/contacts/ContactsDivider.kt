package com.cysadex.contacts

/**
 * Container class used to represent the divider which splits the contacts lists into different
 * sections of favorites / messaging contacts / all contacts
 *
 * @param title the text to be shown into the heading in the UI
 */

data class ContactsDivider(val title: String)
