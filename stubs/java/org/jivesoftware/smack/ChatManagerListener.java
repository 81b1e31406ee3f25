// Stand-in for the Smack 3 fork's ChatManagerListener: told of each chat a ChatManager creates.
package org.jivesoftware.smack;

public interface ChatManagerListener {
    void chatCreated(Chat chat, boolean createdLocally);
}
