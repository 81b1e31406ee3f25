package com.cysadex.common

import android.provider.CallLog

import com.cysadex.engine.MailboxDBDefinition
import com.cysadex.log.Logger

/** Utility class for working with the native Android call log */
object NativeCallLogUtils {
    /** Convert accession call-type value to native Android call-type value.
     * @param accessionCallType Accession call type (1 incoming, 2 outgoing, 3 missed, 4 rejected).
     * @return Numeric value representing call type in Android CallLog.Calls, or -1 if unknown.
     */
    @JvmStatic
    fun callTypeAccessionToAndroid(accessionCallType: Int): Int {
        return when (accessionCallType) {
            MailboxDBDefinition.CallList.TYPE_INCOMING -> {
                log.i("Incoming call type")
                CallLog.Calls.INCOMING_TYPE
            }
            MailboxDBDefinition.CallList.TYPE_OUTGOING -> {
                log.i("Outgoing call type")
                CallLog.Calls.OUTGOING_TYPE
            }
            MailboxDBDefinition.CallList.TYPE_MISSED -> {
                log.i("Missed call type")
                CallLog.Calls.MISSED_TYPE
            }
            MailboxDBDefinition.CallList.TYPE_REJECTED -> {
                log.i("Rejected call type")
                // Accession 4 (rejected) maps to Android 5, because Android uses 4 for voicemail.
                // The two numbering schemes only match for 1 to 3.
                CallLog.Calls.REJECTED_TYPE
            }
            else -> {
                log.i("Unknown Accession Call Type")
                -1
            }
        }
    }

    /** Convert native Android call-type value to accession call-type value.
     * @param androidCallType Value from CallLog.Calls type constants.
     * @return Numeric value representing accession call type, or -1 if unknown.
     */
    @JvmStatic
    fun callTypeAndroidToAccession(androidCallType: Int): Int {
        // This is not an exact inverse of callTypeAccessionToAndroid. Android 4, 6 and 7 all
        // become 3, so for example 6 -> 3 -> 3 cannot round-trip.
        when (androidCallType) {
            CallLog.Calls.INCOMING_TYPE -> return MailboxDBDefinition.CallList.TYPE_INCOMING // Incoming
            CallLog.Calls.OUTGOING_TYPE -> return MailboxDBDefinition.CallList.TYPE_OUTGOING // Outgoing

            // Missed, voicemail, blocked and answered-externally calls are all treated as missed.
            CallLog.Calls.MISSED_TYPE, CallLog.Calls.VOICEMAIL_TYPE, CallLog.Calls.BLOCKED_TYPE, CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> return MailboxDBDefinition.CallList.TYPE_MISSED

            CallLog.Calls.REJECTED_TYPE -> return MailboxDBDefinition.CallList.TYPE_REJECTED // Rejected
            else -> {
                log.i("Unknown Android call type")
                return -1
            }
        }
    }

    /** Convert accession call duration to native Android call duration.
     * @param accessionDuration Duration in milliseconds.
     * @return Duration in integer seconds.
     */
    @JvmStatic
    fun durationAccessionToAndroid(accessionDuration: Long): Long {
        // Integer division truncates toward zero. For example, 1999 ms gives 1 s, and anything
        // under 1000 ms gives 0.
        return accessionDuration / 1000
    }

    /** Convert native Android call duration to accession call duration.
     * @param androidDuration Duration in integer seconds.
     * @return Duration in milliseconds.
     */
    @JvmStatic
    fun durationAndroidToAccession(androidDuration: Long): Long {
        // This is exact, but a round trip through seconds loses the sub-second part: 1999 ms -> 1
        // s -> 1000 ms.
        return androidDuration * 1000
    }

    private val log = Logger(com.cysadex.common.NativeCallLogUtils::class.java)
}
