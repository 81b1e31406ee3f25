/*
 * Stand-in for the Zoom meeting SDK (not served by any registry here). Only the members that the
 * app calls; a plain in-process meeting service so that the meeting code runs.
 */
package us.zoom.sdk;

public class JoinMeetingParams {
    public String vanityID;
    public String displayName;
}
