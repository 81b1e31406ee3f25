// Stand-in for the Smack 3 fork's InvitationRejectionListener: told when an invitee declines.
package org.jivesoftware.smackx.muc;

public interface InvitationRejectionListener {
    void invitationDeclined(String invitee, String reason);
}
