// Stand-in for the Smack 3 fork's InvitationListener: told of invitations to rooms.
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;

public interface InvitationListener {
    void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
                            Message message);
}
