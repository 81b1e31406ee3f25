package com.cysadex.vm.common

import android.content.Context

import com.cysadex.cp.Gamma.R
import com.cysadex.vm.interfaces.MessagesColumns

object SttUtils {

    /**
     * Converts a transcription status into a string.
     *
     * @param context - the Context to use to retrieve the string resources.
     * @param status - the transcription status to convert to a string.
     * @return the string version of the status, or null if there is nothing to show.
     */
    @JvmStatic
    fun convertStatusToString(
            context: Context,
            status: Int): String? {
        var text: String? = null
        // Only statuses 2, 3 and 4 produce text. Statuses 0 and 1 and any unknown value return
        // null, so callers treat null as nothing to display.
        when (status) {
            MessagesColumns.STT_STATUS_NOTREQUESTED, MessagesColumns.STT_STATUS_AVAILABLE ->
                // These statuses indicate that there is nothing useful to tell the user
                // about the transcript, so don't show anything.
                text = null

            MessagesColumns.STT_STATUS_TOOSHORT ->
                // Display a message indicating that the transcription failed because the message is too short.
                text = context.getString(R.string.details_transcript_too_short)

            MessagesColumns.STT_STATUS_PENDING ->
                // Display a message indicating that the transcription is pending.
                text = context.getString(R.string.details_transcript_pending)

            // Branch order does not matter, because each case is a distinct constant.
            MessagesColumns.STT_STATUS_FAILED ->
                // Display a message indicating that the transcription failed.
                text = context.getString(R.string.details_transcript_failed)

            else -> text = null
        }

        return text
    }
}
