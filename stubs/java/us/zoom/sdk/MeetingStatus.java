/*
 * Stand-in for the Zoom meeting SDK (not served by any registry here). Only the members that the
 * app calls; a plain in-process meeting service so that the meeting code runs.
 */
package us.zoom.sdk;

public enum MeetingStatus {
    MEETING_STATUS_IDLE,
    MEETING_STATUS_CONNECTING,
    MEETING_STATUS_INMEETING,
    MEETING_STATUS_FAILED,
    MEETING_STATUS_IN_WAITING_ROOM
}
