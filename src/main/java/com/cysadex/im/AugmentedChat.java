package com.cysadex.im;

import android.os.SystemClock;

import org.jivesoftware.smack.Chat;

/**
 * Holder for a {@link Chat} object, along with a timestamp.
 * This is used to discard {@link Chat} objects that are more than 5 minutes unused.
 */
public class AugmentedChat {
    final Chat mChat;
    private long mLastActiveTime;
    private static final int IDLE_CHAT_SESSION_TIME = 300000; // 5 minutes

    AugmentedChat(Chat chat) {
        mChat = chat;
        markAsActive();
    }
    
    void markAsActive() {
        // elapsedRealtime is monotonic and includes deep sleep, so wall-clock changes cannot make
        // a chat look idle or active.
        mLastActiveTime = SystemClock.elapsedRealtime();
    }

    boolean isConsideredInactive() {
        return SystemClock.elapsedRealtime() - mLastActiveTime > IDLE_CHAT_SESSION_TIME;
    }
}
