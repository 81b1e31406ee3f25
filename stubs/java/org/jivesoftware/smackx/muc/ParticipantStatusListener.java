// Stand-in for the Smack 3 fork's ParticipantStatusListener: told of changes to other occupants of a room.
package org.jivesoftware.smackx.muc;

public interface ParticipantStatusListener {
    void joined(String participant);

    void left(String participant);

    void kicked(String participant, String actor, String reason);

    void voiceGranted(String participant);

    void voiceRevoked(String participant);

    void banned(String participant, String actor, String reason);

    void membershipGranted(String participant);

    void membershipRevoked(String participant);

    void moderatorGranted(String participant);

    void moderatorRevoked(String participant);

    void ownershipGranted(String participant);

    void ownershipRevoked(String participant);

    void adminGranted(String participant);

    void adminRevoked(String participant);

    void nicknameChanged(String participant, String newNickname);
}
