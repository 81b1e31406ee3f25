// Stand-in for the Smack 3 fork's ChatManager: creates chats, and routes incoming chat messages to the chat of
// their thread or sender, creating one (and telling the chat listeners) for a new conversation.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatManager {
    private final Connection mConnection;
    private final Map<String, Chat> mThreadChats = new ConcurrentHashMap<String, Chat>();
    private final Map<String, Chat> mJidChats = new ConcurrentHashMap<String, Chat>();
    private final Set<ChatManagerListener> mListeners = new CopyOnWriteArraySet<ChatManagerListener>();

    ChatManager(Connection connection) {
        mConnection = connection;
    }

    public Chat createChat(String userJid, MessageListener listener) {
        return createChat(userJid, StringUtils.randomString(8), listener);
    }

    /**
     * A thread id already in use replaces that chat in the maps here, unlike Smack, whose
     * ChatManager throws IllegalArgumentException for a used thread id.
     */
    public Chat createChat(String userJid, String thread, MessageListener listener) {
        if (thread == null) {
            thread = StringUtils.randomString(8);
        }
        Chat chat = newChat(userJid, thread, true);
        chat.addMessageListener(listener);
        return chat;
    }

    private Chat newChat(String userJid, String thread, boolean createdLocally) {
        Chat chat = new Chat(this, userJid, thread);
        mThreadChats.put(thread, chat);
        mJidChats.put(userJid, chat);
        mJidChats.put(StringUtils.parseBareAddress(userJid), chat);
        for (ChatManagerListener listener : mListeners) {
            listener.chatCreated(chat, createdLocally);
        }
        return chat;
    }

    public Chat getThreadChat(String thread) {
        return thread == null ? null : mThreadChats.get(thread);
    }

    public void addChatListener(ChatManagerListener listener) {
        mListeners.add(listener);
    }

    public void removeChatListener(ChatManagerListener listener) {
        mListeners.remove(listener);
    }

    public Collection<ChatManagerListener> getChatListeners() {
        return Collections.unmodifiableCollection(mListeners);
    }

    /**
     * Not being connected gives XMPPException here, unlike Smack, where the send reaches
     * Connection.sendPacket and throws IllegalStateException.
     */
    void sendMessage(Message message) throws XMPPException {
        if (!mConnection.isConnected()) {
            throw new XMPPException("Not connected to server.");
        }
        mConnection.sendPacket(message);
    }

    void processMessage(Message message) {
        if (message.getType() != Message.Type.chat && message.getType() != Message.Type.normal
            && message.getType() != Message.Type.error) {
            return;
        }
        String from = message.getFrom();
        if (from == null) {
            return;
        }
        Chat chat = getThreadChat(message.getThread());
        if (chat == null) {
            chat = mJidChats.get(from);
        }
        if (chat == null) {
            chat = mJidChats.get(StringUtils.parseBareAddress(from));
        }
        if (chat == null) {
            chat = newChat(from, message.getThread() != null ? message.getThread() : StringUtils.randomString(8), false);
        }
        chat.deliver(message);
    }
}
