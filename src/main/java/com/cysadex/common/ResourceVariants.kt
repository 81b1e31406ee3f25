package com.cysadex.common

import android.util.SparseIntArray

import com.cysadex.cp.Gamma.R

/**
 * This class provides abstractions for resources. It provides a way to get a resource (string,
 * drawable, etc) but with a different id depending on the telephony mode that the app is running in.
 *
 * For example, say we have a resource Default_Logo. We want to have a single place where we can define
 * that the actual image that is used in the app should be eg Custom_Logo. This class gives us this
 * abstraction so that we can call ResourceVariants.get(Default_Logo) and have a class that will
 * convert Default_Logo into Custom_Logo depending on what customisation is being built.
 *
 * This class should only be used for when there is a resource that needs to be changed by
 * customisation. For other more typical resources, they should just be asked for directly
 * by id (eg TextView.setText(R.string.blah). In those cases, converting the id here
 * adds no value.
 *
 * This system does not have direct support for any resource type that requires
 * an argument, for example string resources which have formats. All resources that use the
 * resource variants should be of the form that the calling code can do:
 *  mButton.setText(ResourceVariants.get(R.string.mButton));
 * and that should be enough for the string to be correctly displayed.
 *
 */
object ResourceVariants {
    /**
     * Null means no variants are active, and get returns every id unchanged.
     */
    private var variants: SparseIntArray? = null

    /**
     * Remove all references set by initializeResourceVariants.
     * If this function is called, all results returned by ResourceVariants.get will be the same as
     * that which was passed in.
     */
    @JvmStatic
    fun clearResourceVariants() {
        variants = null
    }

    @JvmStatic
    fun initializeResourceVariantsForSMSAndMMS() {
        // Assigns a new map, so this replaces any earlier set of variants. The SMS/MMS and
        // integrated SMS sets never apply together; the last one initialised wins.
        variants = SparseIntArray()

        variants?.put(R.string.settings_im_settings_header,
                R.string.settings_im_settings_header_SMS)

        variants?.put(R.string.chats_title, R.string.chats_title_SMS)

        variants?.put(R.string.notification_title_chat_multiple,
                R.string.notification_title_chat_multiple_SMS)

        variants?.put(R.string.im_unable_to_contact_server,
                R.string.im_unable_to_contact_server_SMS)

        variants?.put(R.string.menu_export_chat_history, R.string.menu_export_chat_history_SMS)

        variants?.put(R.string.chat_export_email_subject, R.string.chat_export_email_subject_SMS)
    }

    @JvmStatic
    fun initializeResourceVariantsForIntegratedSms() {
        // Replaces any earlier variant map, including the SMS/MMS one.
        variants = SparseIntArray()

        variants?.put(R.string.chat_submit_button, R.string.chat_submit_button_IM_WITH_SMS)

        variants?.put(R.string.menu_sign_out_of_chat,
                R.string.menu_sign_out_of_chat_IM_WITH_SMS)

        variants?.put(R.string.tutorial_im_title, R.string.tutorial_im_title_IM_WITH_SMS)

        variants?.put(R.string.tutorial_im_intro, R.string.tutorial_im_intro_IM_WITH_SMS)

        variants?.put(R.string.you_have_no_im_contacts,
                R.string.you_have_no_im_contacts_IM_WITH_SMS)
    }

    @JvmStatic
    fun get(resId: Int): Int {
        // SparseIntArray.get returns 0 for an absent key, and 0 is never a valid resource id, so 0
        // means "no variant". After SMS initialisation, get(R.string.chats_title) returns
        // R.string.chats_title_SMS, while an id with no variant comes back unchanged.
        return variants?.get(resId).takeIf { it != 0 } ?: resId
    }
}
