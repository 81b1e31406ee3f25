// Stand-in for the Smack 3 fork's ChatStateListener: a chat's message listener that is also told of chat states.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;

public interface ChatStateListener extends MessageListener {
    void stateChanged(Chat chat, ChatState state);
}
