// Stand-in for the Smack 3 fork's RoomInfo: what a room's disco#info says about it.
package org.jivesoftware.smackx.muc;

public class RoomInfo {
    private final String mRoom;
    private final String mSubject;

    RoomInfo(String room, String subject) {
        mRoom = room;
        mSubject = subject;
    }

    public String getRoom() {
        return mRoom;
    }

    public String getSubject() {
        return mSubject;
    }
}
