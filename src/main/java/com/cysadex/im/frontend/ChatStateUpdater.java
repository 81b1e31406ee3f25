package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMSystem;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.ChatState;

/**
 * Tells the conversation's other party what the user is doing in the text entry (XEP-0085):
 * each change of state is sent once, and composing falls back to paused once the user stops
 * typing for a while.
 */
public class ChatStateUpdater {
  private static final Logger sLog = new Logger(ChatStateUpdater.class);

  /**
   * How long typing may pause before composing becomes paused.
   */
  private static final long PAUSED_DELAY_MS = 5000;

  private final IMSystem mIMSystem;
  private final TextSender mTextSender;
  private final Handler mHandler;

  private IMRecipient[] mRecipients;
  private String mConversationId;
  private ChatState mState;

  private final Runnable mPausedRunnable = new Runnable() {
    @Override
    public void run() {
      setState(ChatState.paused);
    }
  };

  public ChatStateUpdater(IMSystem imSystem, TextSender textSender, Handler handler) {
    mIMSystem = imSystem;
    mTextSender = textSender;
    mHandler = handler;
  }

  /**
   * A new conversation starts with no state sent.
   */
  public void setConversation(IMRecipient[] recipients, String conversationId) {
    if (conversationId == null || !conversationId.equals(mConversationId)) {
      mHandler.removeCallbacks(mPausedRunnable);
      mState = null;
    }
    mRecipients = recipients;
    mConversationId = conversationId;
  }

  public void setState(ChatState state) {
    if (state == ChatState.composing) {
      mHandler.removeCallbacks(mPausedRunnable);
      mHandler.postDelayed(mPausedRunnable, PAUSED_DELAY_MS);
    } else {
      mHandler.removeCallbacks(mPausedRunnable);
    }

    if (state == mState) {
      return;
    }

    String[] jids = remoteJids();
    if (mIMSystem == null || !mIMSystem.supportsChatStates() || mConversationId == null || jids.length == 0) {
      return;
    }
    Activity activity = mTextSender.getActivity();
    if (activity == null) {
      return;
    }

    sLog.d("Chat state ", state, " in ", mConversationId);
    mState = state;
    activity.startService(new Intent(activity, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.im.action.CHAT_STATE_CHANGED")
                            .putExtra("conversation id", mConversationId)
                            .putExtra("remote jids", jids)
                            .putExtra("chat state", state.ordinal()));
  }

  public void stop() {
    mHandler.removeCallbacks(mPausedRunnable);
  }

  /**
   * The JIDs of the chat recipients; SMS recipients take no chat states.
   */
  private String[] remoteJids() {
    List<String> jids = new ArrayList<>();
    if (mRecipients != null && mIMSystem != null) {
      for (IMRecipient recipient : mRecipients) {
        if (!recipient.isSms() && !recipient.isGroupContact()) {
          String jid = recipient.getJid(mIMSystem);
          if (jid != null) {
            jids.add(jid);
          }
        }
      }
    }
    return jids.toArray(new String[0]);
  }
}
