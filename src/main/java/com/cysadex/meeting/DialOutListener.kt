/*
 * Reacts to dial-out status updates. Codes 1 and 3 are ignored, 2 reports ringing, and 8 reports
 * success. Any other code reports an uplift error. Both success and error unregister this
 * listener, so no later updates reach it.
 */
package com.cysadex.meeting

import com.cysadex.log.Logger
import us.zoom.sdk.DialOutStatusListener
import us.zoom.sdk.MeetingService

class DialOutListener(
        private val meeting: NativeMeetingUplift,
        private val ringing: () -> Unit,
        private val success: () -> Unit,
        private val meetingService: MeetingService,
        private val log: Logger
) : DialOutStatusListener {

    override fun onDialOutStatusChanged(status: Int) {
        log.d("Received dial out update: $status")

        when (status) {
            1, 3 -> {
                // do nothing
            }
            2 -> ringing.invoke()
            8 -> {
                success.invoke()
                meetingService.removeDialOutListener(this)
            }
            else -> {
                meeting.nativeMeetingUpliftError()
                meetingService.removeDialOutListener(this)
            }
        }
    }
}
