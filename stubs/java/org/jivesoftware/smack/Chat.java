// Stand-in for the Smack 3 fork's Chat: a one-to-one conversation with a participant, with its message listeners.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Chat {
    private final ChatManager mChatManager;
    private final String mParticipant;
    private final String mThreadId;
    private final Set<MessageListener> mListeners = new CopyOnWriteArraySet<MessageListener>();

    Chat(ChatManager chatManager, String participant, String threadId) {
        mChatManager = chatManager;
        mParticipant = participant;
        mThreadId = threadId;
    }

    public String getParticipant() {
        return mParticipant;
    }

    public String getThreadID() {
        return mThreadId;
    }

    /** A chat message to the participant, in this chat's thread. */
    public Message createMessage() {
        Message message = new Message(mParticipant, Message.Type.chat);
        message.setThread(mThreadId);
        return message;
    }

    public void sendMessage(String text) throws XMPPException {
        Message message = createMessage();
        message.setBody(text);
        sendMessage(message);
    }

    public void sendMessage(Message message) throws XMPPException {
        message.setTo(mParticipant);
        message.setType(Message.Type.chat);
        message.setThread(mThreadId);
        mChatManager.sendMessage(message);
    }

    public void addMessageListener(MessageListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        mListeners.remove(listener);
    }

    public Collection<MessageListener> getListeners() {
        return Collections.unmodifiableCollection(mListeners);
    }

    /**
     * Passes the message to the listeners as it came, unlike Smack, whose Chat first sets this
     * chat's thread id on it, so a listener here may see a null or other thread.
     */
    void deliver(Message message) {
        for (MessageListener listener : mListeners) {
            listener.processMessage(this, message);
        }
    }
}
