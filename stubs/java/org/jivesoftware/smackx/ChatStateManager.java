// Stand-in for the Smack 3 fork's ChatStateManager: sends chat state notifications (XEP-0085) in a chat, once
// per change of state, and passes states received in a chat's messages to its ChatStateListeners.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

import java.util.Map;
import java.util.WeakHashMap;

public class ChatStateManager {
    static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    private static final Map<Connection, ChatStateManager> INSTANCES = new WeakHashMap<Connection, ChatStateManager>();

    private final Map<Chat, ChatState> mChatStates = new WeakHashMap<Chat, ChatState>();

    private final MessageListener mIncomingStates = new MessageListener() {
        @Override
        public void processMessage(Chat chat, Message message) {
            fireStateChanged(chat, message);
        }
    };

    private ChatStateManager(Connection connection) {
        connection.getChatManager().addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(mIncomingStates);
            }
        });
    }

    public static synchronized ChatStateManager getInstance(Connection connection) {
        if (connection == null) {
            return null;
        }
        ChatStateManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ChatStateManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /** Sends the state in the chat unless it is already the chat's current state. */
    public void setCurrentState(ChatState state, Chat chat) throws XMPPException {
        if (chat == null || state == null) {
            throw new IllegalArgumentException("Arguments cannot be null.");
        }
        synchronized (mChatStates) {
            if (mChatStates.get(chat) == state) {
                return;
            }
            mChatStates.put(chat, state);
        }
        Message message = chat.createMessage();
        message.addExtension(new ChatStateExtension(state));
        chat.sendMessage(message);
    }

    /** Tells the chat's ChatStateListeners of the state a received message carries, if any. */
    private static void fireStateChanged(Chat chat, Message message) {
        PacketExtension ext = message.getExtension(NAMESPACE);
        if (ext == null) {
            return;
        }
        ChatState state;
        try {
            state = ChatState.valueOf(ext.getElementName());
        } catch (IllegalArgumentException e) {
            return;
        }
        for (MessageListener listener : chat.getListeners()) {
            if (listener instanceof ChatStateListener) {
                ((ChatStateListener) listener).stateChanged(chat, state);
            }
        }
    }

    private static class ChatStateExtension implements PacketExtension {
        private final ChatState mState;

        ChatStateExtension(ChatState state) {
            mState = state;
        }

        @Override
        public String getElementName() {
            return mState.name();
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public String toXML() {
            return "<" + mState.name() + " xmlns=\"" + NAMESPACE + "\"/>";
        }
    }
}
