package com.cysadex.meeting

/**
 * Interface for any object interested in the completion state of a meeting. Enables the
 * completion or failure of a meeting to be passed up through a hierarchy of components.
 */
interface AccessionMeetingCallback {
    /**
     * Handles a successful meeting completion. The ID must match the ID for the instance
     * of [AccessionMeeting] that triggered this callback.
     */
    fun onSuccess(id: String)

    /**
     * Handles a failed meeting. The [error] parameter supplies more information on why the
     * meeting failed.
     */
    fun onFailure(error: AccessionMeetingError)
}
