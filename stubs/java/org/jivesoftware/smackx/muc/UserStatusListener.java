// Stand-in for the Smack 3 fork's UserStatusListener: told of changes to this user's own place in a room.
package org.jivesoftware.smackx.muc;

public interface UserStatusListener {
    void kicked(String actor, String reason);

    void voiceGranted();

    void voiceRevoked();

    void banned(String actor, String reason);

    void membershipGranted();

    void membershipRevoked();

    void moderatorGranted();

    void moderatorRevoked();

    void ownershipGranted();

    void ownershipRevoked();

    void adminGranted();

    void adminRevoked();
}
