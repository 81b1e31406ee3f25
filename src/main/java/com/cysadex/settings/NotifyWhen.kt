package com.cysadex.settings

import android.content.Context

import com.cysadex.cp.Gamma.R

/**
 * An enum for getting the correct strings to show in the 'new message
 * notification' setting on the advanced settings screen.
 */


enum class NotifyWhen(val value: Int, private val stringId: Int) {
    /**
     * getStrings lists values() in declaration order, so with transcriptions this order must match
     * list indexes 0 to 3.
     */
    Never(0, R.string.settings_notifywhen_value_never),
    Voicemail(1, R.string.settings_notifywhen_value_voicemail),
    Text(2, R.string.settings_notifywhen_value_text),
    Both(3, R.string.settings_notifywhen_value_both);

    companion object {
        @JvmStatic
        fun getStrings(context: Context, transcriptionsAllowed: Boolean): Array<String> {
            return when (transcriptionsAllowed) {
                true -> NotifyWhen.values()
                // Without transcriptions, only Never and Voicemail are listed, at indexes 0 and 1.
                false -> arrayOf(Never, Voicemail)
            }.map { context.getString(it.stringId) }.toTypedArray()
        }

        /**
         * A helper to get the NotifyWhen value corresponding to the item selected in the
         * list which is generated in getStrings above.
         * @param index The index selected by the user.
         * @param transcriptionsShown Whether text messaging settings are shown.
         * @return The corresponding NotifyWhen value.
         * @throws IndexOutOfBoundsException if index is out of range.
         */
        @JvmStatic
        fun notifyWhenForIndex(index: Int, transcriptionsShown: Boolean): NotifyWhen =
                when (transcriptionsShown) {
                    // With the full list, any index outside 0..3 throws.
                    true -> when (index) {
                        0 -> NotifyWhen.Never
                        1 -> NotifyWhen.Voicemail
                        2 -> NotifyWhen.Text
                        3 -> NotifyWhen.Both
                        else -> throw IndexOutOfBoundsException()
                    }
                    // With the short list, every index other than 0, including negative ones, maps
                    // to Voicemail.
                    false -> when (index) {
                        0 -> NotifyWhen.Never
                        else -> NotifyWhen.Voicemail
                    }
                }
    }

    /**
     *  get the string corresponding to this value
     */
    fun getString(context: Context): String = context.getString(stringId)

    /**
     * Gets the index of this notifyWhen for display in the list.
     * @param transcriptionsShown Whether text messaging settings are shown.
     * @return The corresponding index.
     */
    fun getIndex(transcriptionsShown: Boolean): Int = when (transcriptionsShown) {
        true -> when (this) {
            Never -> 0
            Voicemail -> 1
            Text -> 2
            Both -> 3
        }
        // In the short list Text and Both both give 1, so Text maps to index 1 and back to
        // Voicemail.
        false -> when (this) {
            Never -> 0
            else -> 1
        }
    }

    /**
     * For example, Text gives "Text, string id: <id>, mValue 2".
     */
    override fun toString(): String =
            super.toString() + ", string id: $stringId" + ", mValue " + "$value"
}
