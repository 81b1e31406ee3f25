/*
 * When joining a meeting succeeds, it dials out to the stored user, with the domain suffix
 * removed, and then registers the dial-out listener. Any other result, including null, reports an
 * uplift error instead.
 */
package com.cysadex.meeting

import com.cysadex.engine.EngineContextInterface
import com.cysadex.log.Logger
import us.zoom.sdk.MeetingService

class NativeJoinHandler(
        private val meeting: NativeMeetingUplift,
        private val meetingService: MeetingService,
        private val context: EngineContextInterface,
        private val dialOutListener: DialOutListener,
        private val log: Logger
) : AccessionMeetingHandler {

    override fun call(result: AccessionMeetingHandler.Result?) {
        if (result == AccessionMeetingHandler.Result.SUCCESS) {
            log.d("Meeting joined successfully, start dial out")
            val userName = context.sipStore.ppsData.let {
                // strip the domain and its separator from the user name
                var name: String = it.mUserName
                val domain: String = it.mDomain
                // Example: for the name bob@host with the domain host, removeRange drops the last
                // 5 characters (the domain length 4, plus 1 for the '@'), which leaves bob. A name
                // without that exact suffix is kept whole.
                if (name.endsWith("@$domain")) {
                    name = name.removeRange(name.length - domain.length - 1, name.length)
                }
                name
            }

            meetingService.dialOutUser(userName, "name", true)
            meetingService.addDialOutListener(dialOutListener)
        } else {
            meeting.nativeMeetingUpliftError()
        }
    }
}
