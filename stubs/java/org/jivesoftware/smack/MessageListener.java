// Stand-in for the Smack 3 fork's MessageListener: called with each message of a chat.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface MessageListener {
    void processMessage(Chat chat, Message message);
}
