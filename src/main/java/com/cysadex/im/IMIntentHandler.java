/*
 * Receives IM intents and routes each one, by action, to the IM processor that is held from LOGIN
 * until a logout. LOGIN takes the processor from the engine context, the logout paths destroy it
 * and clear the field, and most other actions are dropped while no processor is held. Actions with
 * no explicit branch run only after ensureConnected reports back, inside its callback. When the
 * intent carries a ResultReceiver, it is sent a ChatConnectionResult: either a default SUCCESS
 * once the intent has been dispatched, or the real outcome from an asynchronous callback.
 */
package com.cysadex.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cysadex.common.Constants;
import com.cysadex.common.IntentHandler;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.EngineContext;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

/**
 * Intent Handler for IM actions.
 */
public class IMIntentHandler extends IntentHandler {

  private static final Logger sLog = new Logger(IMIntentHandler.class);
  /**
   * Non-null only between a LOGIN and the next logout; each branch after the null-processor filter
   * in onHandleIntent relies on it.
   */
  private IMProcessor mIMProcessor;

  public IMIntentHandler(EngineContext context) {
    super(context.getImLooper(), context);
  }

  /**
   * Teardown logs out with both flags false, so it counts as neither a user sign-out nor an
   * account removal.
   */
  public void onDestroy() {
    sLog.i("onDestroy. IM processor is ", mIMProcessor);
    doIMLogout(false, false);
  }

  /**
   * Does nothing unless the intent carries a "receiver" extra. The result code is the enum
   * ordinal, so the receiver must decode it with the same ChatConnectionResult ordering. The
   * bundle is the intent's own extras plus the action under "action copy", so the receiver can
   * tell which request is being answered.
   */
  private void sendResultToReceiver(Intent intent,
                                    String action,
                                    ChatConnectionResult chatConnectionResult) {
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle b = intent.getExtras();
      b.putString("action copy", action);
      receiver.send(chatConnectionResult.ordinal(), b);
    }
  }

  /**
   * Same as sendResultToReceiver but also adds the conversation id from the group chat callback,
   * for example the id of a newly created group chat.
   */
  private void sendResultToGroupChatReceiver(Intent intent,
                                             String action,
                                             ChatConnectionResult chatConnectionResult,
                                             String conversationId) {
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle b = intent.getExtras();
      b.putString("action copy", action);
      b.putString("conversation id", conversationId);
      receiver.send(chatConnectionResult.ordinal(), b);
    }
  }

  /**
   * Picks exactly one branch per intent by action. A branch whose work ends in a callback clears
   * sendResultToReceiverAutomatically so that the callback alone answers the receiver; every other
   * branch falls through to the default SUCCESS at the end.
   */
  @Override
  protected void onHandleIntent(@NonNull Intent intent, int startId) {
    String action = intent.getAction();

    // True means a result is sent at the end of this method; set false wherever a callback will
    // send the result instead, so the receiver does not get both.
    boolean sendResultToReceiverAutomatically = true;
    final ChatConnectionResult chatConnectionResult;
    // This value is never changed, so the automatic reply only says the intent was dispatched, not
    // how the work turned out.
    chatConnectionResult = ChatConnectionResult.SUCCESS;

    sLog.i("onHandleIntent with action ", action, mIMProcessor == null ? " when no IMProcessor" : "");

    // Nothing to do if there is no action, IM has shut down and IM should not be signed in.
    if ((action == null) && (mIMProcessor == null) && (!IMHelper.shouldBeSignedIn(context))) {
      sLog.i("No action or IMProcessor, and IM should not be signed in - ignore");
    } else if ("com.cysadex.cp.Gamma.im.action.LOGIN".equals(action)) {
      // A LOGIN that arrives while already logged in only refreshes the field and does not start a
      // second login.
      mIMProcessor = context.getIMProcessor();
      if (!mIMProcessor.isLoggedIn()) {
        sLog.i("Got IMProcessor - log in");
        mIMProcessor.onLogin(intent.getExtras());
      }
    } else if ("com.cysadex.cp.Gamma.im.action.COMPLETE_LOGIN".equals(action)) {
      // With no processor the login cannot be completed; no callback is registered, so the
      // automatic SUCCESS is still sent.
      if (mIMProcessor != null) {
        Bundle params = intent.getExtras();
        // On failure, a forced logout happens only when the IM system exists, allows sign-out and
        // the error is ERROR_BAD_CREDENTIALS; other failures are only logged. In every case the
        // connect result is forwarded to the receiver.
        mIMProcessor.onCompleteLogin(params, (connectResult) -> {
          if (!connectResult.isSuccess()) {
            boolean loggedOut = false;
            IMSystem imSystem = IMSystemHolder.getIMSystem(context);
            if (imSystem != null) {
              if (imSystem.allowsSignout()) {
                if (connectResult == ChatConnectionResult.ERROR_BAD_CREDENTIALS) {
                  // Auth error.  Hard-logout.
                  sLog.i("Auth error on login, so forcing back to logout state");
                  // userSignedOut is true here, so the processor's logout is treated like a user
                  // sign-out, while removeAccount stays false.
                  doIMLogout(true, false);
                  loggedOut = true;
                }
              }
            }

            if (!loggedOut) {
              sLog.i("Failed to sign in.  Result = ", connectResult);
            }
          }
          sendResultToReceiver(intent, action, connectResult);
        });
        sendResultToReceiverAutomatically = false;
      }
    } else if ("com.cysadex.cp.Gamma.im.action.LOGOUT".equals(action)) {
      // Both flags default to false when the extras are missing.
      boolean userLogout = intent.getBooleanExtra("user signed out", false);
      boolean removeAccount = intent.getBooleanExtra("remove account", false);
      doIMLogout(userLogout, removeAccount);
      sLog.i("doIM Logout called from logout action");
    } else if ((mIMProcessor == null) || (action == null)
               || action.startsWith("com.cysadex.cp.Gamma.meeting")) {
      // Nothing to do without an IM processor or an action, and Meeting actions aren't handled here.
    } else if (Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)) {
      // Every branch from here on has a non-null processor and action, because the branch above
      // swallows those cases; that branch also swallows meeting-prefixed actions, which still get
      // the automatic SUCCESS.
      mIMProcessor.onIncomingMms(intent);
    } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
      mIMProcessor.onConnectivityChange();
    } else if ("com.cysadex.cp.Gamma.im.action.WAKE".equals(action)) {
      // WAKE is the action the keep-alive alarm fires, so each alarm results in one ping.
      mIMProcessor.sendPing();
    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
      // Connect to the IM server on screen unlock; the result is sent once connected.
      mIMProcessor.ensureConnected(false,
                                   (result) -> sendResultToReceiver(intent, action, result));
      // The unlock result comes from the ensureConnected callback rather than the default reply.
      sendResultToReceiverAutomatically = false;
    } else if ("com.cysadex.cp.Gamma.im.action.INFORM_CURRENT_CHAT".equals(action)) {
      mIMProcessor.trackCurrentViewedChat(
        intent.getStringArrayExtra("conversation ids"));
    } else if ("com.cysadex.cp.Gamma.im.action.ACK_CHATS".equals(action)) {
      String[] conversationIds = intent.getStringArrayExtra("conversation ids");
      // A null id list means acknowledge all chats instead of specific conversations.
      if (conversationIds != null) {
        mIMProcessor.acknowledgeChatItemsForConversations(conversationIds);
      } else {
        mIMProcessor.acknowledgeChats();
      }
    } else if ("com.cysadex.cp.Gamma.im.action.ACK_ROSTER_REQUESTS".equals(action)) {
      mIMProcessor.acknowledgeRosterRequests();
    } else if ("com.cysadex.cp.Gamma.im.action.DELETE_CONVERSATION".equals(action)) {
      mIMProcessor.deleteConversation(
        intent.getStringArrayExtra("conversation ids"));
    } else if ("com.cysadex.cp.Gamma.im.action.DELETE_MESSAGE".equals(action)) {
      // Missing message or file transfer ids arrive as 0.
      mIMProcessor.deleteMessage(
        intent.getStringExtra("conversation id"),
        intent.getLongExtra("message id", 0),
        intent.getLongExtra("file transfer id", 0));
    } else if ("com.cysadex.cp.Gamma.im.action.HANDLE_NON_RESPONDING_INVITEES".equals(action)) {
      mIMProcessor.handleNonRespondingInvitees(
        intent.getStringExtra("conversation id"));
    } else if ("com.cysadex.cp.Gamma.im.action.RESEND_MESSAGE".equals(action)) {
      mIMProcessor.resendMessage(
        intent.getStringExtra("conversation id"),
        intent.getLongExtra("message id", 0),
        (connectResult) -> {
            sendResultToReceiver(intent, action, connectResult);
        });
      sendResultToReceiverAutomatically = false;
    } else if ("com.cysadex.cp.Gamma.im.action.INCOMING_SIP_SMS".equals(action)) {
      mIMProcessor.onIncomingSipMessage(
        intent.getByteArrayExtra("sms message"),
        intent.getStringExtra("sms response target"),
        intent.getStringExtra("sms in reply to"));
    } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
      // getMessagesFromIntent decodes the PDUs in the delivered intent into SmsMessage objects.
      mIMProcessor.onIncomingNativeSms(Telephony.Sms.Intents.getMessagesFromIntent(intent));
    } else if ("com.cysadex.cp.Gamma.im.action.ON_SIP_RESPONSE".equals(action)) {
      // A missing status code is passed as -1.
      mIMProcessor.onSipResponse(intent.getStringExtra("sms from"),
                                 intent.getStringExtra("message id"),
                                 intent.getIntExtra("sms status code",
                                                    -1),
                                 intent.getStringExtra("sms status reason"));
    } else if ("com.cysadex.cp.Gamma.im.action.ON_NATIVE_SENT".equals(action)) {
      mIMProcessor.onNativeResponse(intent.getStringExtra("sms from"),
                                    intent.getStringExtra("message id"),
                                    intent.getIntExtra("sms status code",
                                                       -1));
    } else if ("com.klinker.android.messaging.MMS_SENT".equals(action)) {
      // Missing message id becomes 0 and missing status code becomes -1.
      mIMProcessor.onMmsResponse(intent.getStringExtra("content_uri"),
                                 intent.getStringExtra("file_path"),
                                 intent.getStringExtra("conversation id"),
                                 intent.getLongExtra("message id", 0),
                                 intent.getIntExtra("mms status code",
                                                    -1));
    } else {
      // Any other action needs a live connection. Its result is always sent from inside the
      // ensureConnected callback, never from the default reply.
      sendResultToReceiverAutomatically = false;
      boolean errorToastIfForceConnect;
      if ("com.cysadex.cp.Gamma.im.action.CHAT_STATE_CHANGED".equals(action)
          || "com.cysadex.cp.Gamma.imaction.QUERY_ARCHIVE".equals(action)) {
        // In the case of the archive action and chat state change action
        // we don't want to show to the user an error message if the action
        // failed.
        errorToastIfForceConnect = false;
      } else {
        // In all other cases, if this causes a forced connection
        // but no connection could be made we notify the user.
        errorToastIfForceConnect = true;
      }

      // First, ensure that we're connected. The action is then performed in the callback, if the
      // connection succeeded.
      final boolean errorToast = errorToastIfForceConnect;
      // The flag controls whether ensureConnected itself may warn the user; the same value is
      // reused in the callback to decide on the failure toast.
      mIMProcessor.ensureConnected(errorToastIfForceConnect,
                                     (result) -> {
              // Re-reads the field inside the callback because a logout between the request and
              // the callback sets it to null; the caller is then told ERROR_NO_SERVICE.
              IMProcessor imProcessor = mIMProcessor;
              if (imProcessor == null) {
                // A logout has occurred since the connection was requested, so the action can
                // no longer be processed.
                sLog.w("Ensure connected call completed for action ", action, " but no IM processor");
                sendResultToReceiver(intent, action, ChatConnectionResult.ERROR_NO_SERVICE);
                return;
              }

              // For synchronous operations this is replaced by the operation's own return value,
              // so the receiver gets the outcome of the work rather than just of the connection.
              ChatConnectionResult connectResult = result;
              // True when the operation's callback will answer the receiver; while false, the
              // reply is sent at the bottom of this callback.
              boolean sendGroupChatResultToReceiverHere = false;
              if (connectResult.isSuccess()) {
                // We're connected.  Do the work.
                if ("com.cysadex.cp.Gamma.im.action.SEND_MESSAGE".equals(action)) {
                  imProcessor.sendMessage(
                    intent.getStringArrayExtra("remote jids"),
                    intent.getStringExtra("conversation id"),
                    intent.getIntExtra("send_as", -1),
                    intent.getStringExtra(Intent.EXTRA_TEXT),
                    intent.getStringExtra("attachment"),
                    (sendResult) -> sendResultToReceiver(intent, action, sendResult));
                  // These actions send the response asynchronously
                  sendGroupChatResultToReceiverHere = true;
                } else if ("android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
                  Uri uri = intent.getData();
                  sLog.d("uri: ", uri);
                  // Example: a data URI of smsto:111,222 gives the scheme-specific part "111,222",
                  // which splits into two numbers and so two JIDs; the scheme smsto starts with
                  // "sms", so sendAs is SMS, while an mmsto URI would send as MMS.
                  String smsNumbers[] = uri.getSchemeSpecificPart().split(",");
                  String jids[] = new String[smsNumbers.length];
                  IMSystem imSystem = IMSystemHolder.getIMSystem(context);
                  for (int i=0; i < smsNumbers.length; i++) {
                    // jids[i] is the JID for smsNumbers[i], so the two arrays stay parallel.
                    jids[i] = imSystem.smsNumberToJid(smsNumbers[i]);
                    sLog.d("Sending to number: ", smsNumbers[i], " with jid: ", jids[i]);
                  }
                  // The conversation id is derived from the whole JID set, so the same recipients
                  // map to one thread.
                  String threadId = imSystem.conversationIdForJids(jids);
                  // Send as SMS (3) for sms schemes, otherwise as MMS (4)
                  int sendAs = uri.getScheme().startsWith("sms") ? Constants.SEND_AS_SMS : Constants.SEND_AS_MMS;

                  imProcessor.sendMessage(
                    jids,
                    threadId,
                    sendAs,
                    intent.getStringExtra(Intent.EXTRA_TEXT),
                    null,
                    (sendResult) -> sendResultToReceiver(intent, action, sendResult));
                  // These actions send the response asynchronously
                  sendGroupChatResultToReceiverHere = true;
                } else if ("com.cysadex.cp.Gamma.im.action.CREATE_GROUP_CHAT".equals(action)) {
                  // Group chat callbacks also report a conversation id, so they use the group chat
                  // variant of the reply.
                  imProcessor.createGroupChat(
                    intent.getStringExtra("subject"),
                    (callbackChatpresult, conversationID) -> sendResultToGroupChatReceiver(intent, action, callbackChatpresult, conversationID)
                  );
                  // These actions send the response asynchronously
                  sendGroupChatResultToReceiverHere = true;
                } else if ("com.cysadex.cp.Gamma.im.action.SET_GROUP_CHAT_SUBJECT".equals(action)) {
                  imProcessor.setGroupChatSubject(
                    intent.getStringExtra("conversation id"),
                    intent.getStringExtra("subject"),
                    (callbackChatpresult, conversationID) -> sendResultToGroupChatReceiver(intent, action, callbackChatpresult, conversationID)
                  );
                  // These actions send the response asynchronously
                  sendGroupChatResultToReceiverHere = true;
                } else if ("com.cysadex.cp.Gamma.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action)) {
                  imProcessor.inviteGroupChatParticipants(
                    intent.getStringArrayExtra("remote jids"),
                    intent.getStringExtra("conversation id"),
                    (callbackChatpresult, conversationID) -> sendResultToGroupChatReceiver(intent, action, callbackChatpresult, conversationID)
                  );
                  // These actions send the response asynchronously
                  sendGroupChatResultToReceiverHere = true;
                } else if ("com.cysadex.cp.Gamma.imaction.BAN_GROUP_CHAT_PARTICIPANT".equals(action)) {
                  // Banning has no callback and no return value, so the receiver gets the
                  // connection result, which is SUCCESS on this path.
                  imProcessor.banGroupChatParticipant(
                    intent.getStringExtra("conversation id"),
                    intent.getStringExtra("remote jid"),
                    intent.getStringExtra("participant name")
                  );
                } else if ("com.cysadex.cp.Gamma.im.action.LEAVE_GROUP_CHAT".equals(action)) {
                  imProcessor.leaveGroupChat(
                    intent.getStringExtra("conversation id"),
                    (callbackChatpresult, conversationID) -> sendResultToGroupChatReceiver(intent, action, callbackChatpresult, conversationID)
                  );
                  // These actions send the response asynchronously
                  sendGroupChatResultToReceiverHere = true;
                } else if ("com.cysadex.cp.Gamma.im.action.CHAT_STATE_CHANGED".equals(action)) {
                  // The chat state call returns its own result, which replaces the connection
                  // result sent below.
                  connectResult = imProcessor.chatStateChanged(
                    intent.getStringExtra("conversation id"),
                    intent.getStringArrayExtra("remote jids"),
                    intent.getIntExtra("chat state", 0));
                } else if ("com.cysadex.cp.Gamma.im.action.REMOVE_FROM_ROSTER".equals(action)) {
                  connectResult = imProcessor.removeFromRoster(
                    intent.getStringExtra("remote jid"));
                } else if ("com.cysadex.cp.Gamma.im.action.SEND_ROSTER_RESPONSE".equals(action)) {
                  connectResult = imProcessor.sendRosterResponse(intent.getExtras());
                } else if ("com.cysadex.cp.Gamma.im.action.ADD_TO_ROSTER".equals(action)) {
                  connectResult = imProcessor.addToRoster(intent.getExtras());
                } else if ("com.cysadex.cp.Gamma.im.action.SEND_FILE".equals(action)) {
                  connectResult = imProcessor.sendFileTransfer(
                    (Uri) intent.getParcelableExtra("file uri"),
                    intent.getStringExtra("remote jid"));
                } else if ("com.cysadex.cp.Gamma.im.action.RESEND_FILE".equals(action)) {
                  connectResult = imProcessor.resendFileTransfer(
                    intent.getStringExtra("remote jid"),
                    intent.getLongExtra("item id", 0));
                } else if ("com.cysadex.cp.Gamma.im.action.RECEIVE_FILE".equals(action)) {
                  connectResult = imProcessor.acceptFileTransfer(intent.getLongExtra("item id", 0));
                } else if ("com.cysadex.cp.Gamma.imaction.QUERY_ARCHIVE".equals(action)) {
                  // queryArchive returns nothing, so SUCCESS from the connection is sent; an
                  // action that matches none of these names is also answered with that SUCCESS.
                  imProcessor.queryArchive();
                }
              } else {
                // We were unable to connect to the IM server. Show an error to the user and notify
                // fragments so they can remove any progress dialog they may be showing.
                if (errorToast) {
                    // Reached only on a failed connection with errorToast true, which excludes
                    // chat state changes and archive queries; the message comes from the failing
                    // result's error resource.
                    ToastDisplayer toast = new ToastDisplayer(context);
                    toast.showToast(connectResult.getLoggedInErrorResId(),
                                    Toast.LENGTH_LONG);
                }
              }

              // If we're not going to send a result from an asynchronous handler, send the
              // result here.
              if (!sendGroupChatResultToReceiverHere) {
                // On a failed connection this also runs, so the receiver still gets the failure
                // code and can clear any progress it shows.
                sendResultToReceiver(intent, action, connectResult);
              }
            });
    }
    // Runs for every branch that did not hand the reply to a callback, including ignored intents.
    if (sendResultToReceiverAutomatically) {
      sendResultToReceiver(intent, action, chatConnectionResult);
    }
  }

  /**
   * Fetches the processor from the engine context instead of using the field, which may already be
   * null. It tells the processor to log out before the engine destroys it, then clears the field
   * so that later non-login actions are ignored until the next LOGIN.
   */
  private void doIMLogout(final boolean userSignedOut, final boolean removeAccount) {
    sLog.i("doIM Logout called");
    mIMProcessor = context.getIMProcessor();
    mIMProcessor.onIMLogout(userSignedOut, removeAccount);
    context.destroyIMProcessor();
    mIMProcessor = null;
  }
}
