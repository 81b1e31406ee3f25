/*
 * Abstract base for a chat processor that keeps chat items in a content provider and leaves
 * connecting and transport to subclasses. An outgoing message is first inserted as an unsent row.
 * ensureConnectedAndSend then asks the subclass to connect and, on success, to send, and passes
 * the outcome to an optional callback. Unsent rows are retried through sendQueuedMessages: a flag
 * guarded by mQueuedMessagesLock allows only one delayed pass on mHandler at a time, and
 * onIMLogout clears both the pending pass and the flag. Incoming items are built by
 * createReceivedMessage and filtered by isDuplicateItem. handleMessageNotify uses the conversation
 * ids the UI reports as viewed to choose between acknowledging the items and raising a
 * notification, and processErrorMessage marks failed sent rows and records them in recents.
 */
package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.SipStore;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.RecentUsage;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.mms.MmsUtils;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.jivesoftware.smack.XMPPException;

public abstract class IMProcessor
{
  private static final Logger sLog = new Logger(IMProcessor.class);
  /**
   * Guards mSendingQueuedMessages and is held for the whole queued-send pass, so
   * sendQueuedMessages, actuallySendQueuedMessages and onIMLogout never change the flag at the
   * same time.
   */
  private final Object mQueuedMessagesLock = new Object();

  protected final EngineContextInterface mContext;
  protected final String mMailboxNumber;
  protected final long mMailboxId;
  protected final IMNotification mIMNotification;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that
   * constructs this processor. The delayed queued-send pass and credential retrieval run on that
   * looper, and onIMLogout drops everything pending on it.
   */
  protected final Handler mHandler;
  /**
   * May be null after construction; onLogin fetches it from IMSystemHolder when it is still unset.
   */
  protected IMSystem mIMSystem;
  /**
   * Null until the UI calls trackCurrentViewedChat; read by handleMessageNotify to decide whether
   * an incoming item counts as already seen.
   */
  protected String[] mCurrentViewedConversationIds;

  /**
   * True from the moment a queued-send pass is scheduled until that pass ends or the user logs
   * out, which stops a second pass from being scheduled meanwhile.
   */
  private boolean mSendingQueuedMessages;

  /**
   * The username and mailbox id are read once here, so later changes to the stored values are not
   * picked up by this instance.
   */
  public IMProcessor(EngineContextInterface context, IMSystem imSystem)
  {
    mContext = context;
    mIMSystem = imSystem;
    mMailboxNumber = SipStore.getInstance(context).getCPUsername();
    mMailboxId = MailboxId.getFromSharedPrefs(context);
    mIMNotification = new IMNotification(context, mMailboxId);
    mHandler = new Handler();
  }

  public abstract void queryArchive();

  public abstract void sendPing();

  public abstract ChatConnectionResult addToRoster(Bundle bundle);

  public abstract ChatConnectionResult removeFromRoster(String jid);

  public abstract ChatConnectionResult sendRosterResponse(Bundle bundle);

  public abstract ChatConnectionResult acceptFileTransfer(long transferID);

  public abstract ChatConnectionResult sendFileTransfer(Uri uri, String address);

  public abstract ChatConnectionResult resendFileTransfer(String connectionId, long id);

  public abstract void acknowledgeRosterRequests();

  /**
   * Stores the message as an unsent sent-direction row, links any attachment, then starts a
   * connect-and-send with retry allowed. A null conversationId returns before anything is stored,
   * and the callback is never called. For send types other than MMS and group chat, jids must have
   * at least one element because jids[0] is stored.
   */
  public void sendMessage(String[] jids,
                          String conversationId,
                          int type,
                          String text,
                          String attachmentUri,
                          Connectable callback)
  {
    if (conversationId == null)
    {
      sLog.i("No conversation ID in sendMessage");
      return;
    }

    // For send types 4 and 2 the conversation ID is stored as the remote jid;
    // otherwise the first jid is stored.
    String jidToStore = (type == Constants.SEND_AS_MMS || type == Constants.SEND_AS_GROUP_CHAT) ?
                        conversationId : jids[0];

    sLog.i("jidToStore: "    , jidToStore);
    sLog.i("conversationId: ", conversationId);

    ContentResolver resolver = mContext.getContentResolver();
    // Capacity hint only; seven values are put below.
    ContentValues  values    = new ContentValues(7);
    values.put("remote_jid",      jidToStore);
    values.put("dir",             IMDBDefinition.ItemTable.DIRECTION_SENT);
    values.put("text",            text);
    values.put("date",            System.currentTimeMillis());
    values.put("delivery_state",  IMDBDefinition.ItemTable.DELIVERY_STATE_UNSENT);
    values.put("conversation_id", conversationId);

    // Send type 3 is stored with message type 5, everything else with type 0.
    int messageType = (type == Constants.SEND_AS_SMS) ? IMDBDefinition.ItemTable.TYPE_SMS_MESSAGE : IMDBDefinition.ItemTable.TYPE_IM_MESSAGE;
    values.put("type", messageType);

    // Insert.
    Uri uri = IMUtils.getChatUriForConversation(conversationId);
    // insert returns the URI of the new row, and its last path segment is parsed as the row id
    // used for the attachment link and for the send.
    uri = resolver.insert(uri, values);
    long id = Long.parseLong(uri.getLastPathSegment());

    // ...and update any attached file.
    if (attachmentUri != null)
    {
      Uri androidUri = Uri.parse(attachmentUri);
      // Runs before the send is started, so the attachment is already tied to row id by the time
      // ensureConnectedAndSend is called.
      IMProvider.addMediaAttachment(mContext, resolver, androidUri, id);
    }

    sLog.i("Attempting to send message: ", Arrays.toString(jids), " id: ", id);
    // allowRetry is true here; the background queued pass sends the same way but with false.
    ensureConnectedAndSend(jids, conversationId, text, id, true, type, callback);
  }


  /**
   * Chains the subclass's ensureConnected with actuallySend. The callback receives the connection
   * result when connecting fails and the send result otherwise. A null callback just drops the
   * outcome, and the lambda runs whenever and wherever ensureConnected chooses to call it.
   */
  protected void ensureConnectedAndSend(final String[] jids,
                                        final String conversationId,
                                        final String text,
                                        final long id,
                                        boolean allowRetry,
                                        final int type,
                                        final Connectable callback)
  {
    ensureConnected(allowRetry, result ->
    {
      // If we have connected, send the message:
      if (result.isSuccess())
      {
        // Replaces the connection result, so the callback reports the send outcome rather than the
        // connect outcome.
        result = actuallySend(jids, conversationId, text, id, type);
      }

      if (callback != null)
      {
        callback.call(result);
      }
    });
  }

  /**
   * Resets the stored row to the unsent state, reads its text back and sends it again. If the row
   * cannot be found, or its text is null, nothing is sent and the callback is never called.
   */
  public void resendMessage(final String conversationId,
                            final long messageId,
                            final Connectable callback)
  {
    ContentResolver resolver = mContext.getContentResolver();

    ContentValues values = new ContentValues(4);

    // The date moves to now, so the retried row sorts as the newest by date, the order the
    // queued-send query uses.
    values.put("date",            System.currentTimeMillis());
    values.put("delivery_state",  IMDBDefinition.ItemTable.DELIVERY_STATE_UNSENT);
    values.put("delivery_report", IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue());
    // Clearing remote_id means a late error for the earlier attempt, which processErrorMessage
    // looks up by remote_id, no longer matches this row.
    values.put("remote_id",       "");

    Uri updateUri = IMUtils.getChatUriForConversation(conversationId, messageId);

    resolver.update(updateUri, values, null, null);
    String text = null;

    // The row is located both by its id-bearing URI and by an explicit _id clause; only the text
    // column is read.
    try (Cursor cursor =
            ManagedCursor.query(resolver,
                                IMUtils.getChatUriForConversation(conversationId, messageId),
                                new String[] { "text" },
                                "_id = " + messageId,
                                null,
                                null))
    {
      if (cursor != null && cursor.moveToFirst())
      {
        text = cursor.getString(0);
      }
      else
      {
        sLog.e("Failed to find message for ID: ", messageId);
      }
    }

    if (text != null)
    {
      // Recipients come from the current IMSystemHolder instance, not from mIMSystem.
      String[] jids = IMSystemHolder.getIMSystem(mContext).jidsForConversationId(conversationId);

      // Messages with an MMS attachment or several recipients are sent with type 4.
      boolean sendViaSip =
        MmsUtils.doesMessageHaveMmsAttachment(mContext, messageId) ||
                                              jids.length > 1;
      sLog.i("Attempting to resend message: ", Arrays.toString(jids), " id: ", messageId);
      ensureConnectedAndSend(jids, conversationId, text, messageId, true,
                             sendViaSip ? Constants.SEND_AS_MMS : Constants.SEND_AS_SMS,
                             callback);
    }
  }

  /**
   * Called only from ensureConnectedAndSend, and only after ensureConnected reported success; its
   * result goes to the caller's callback.
   */
  protected abstract ChatConnectionResult actuallySend(String[] jids,
                                                       String conversationId,
                                                       String text,
                                                       long id,
                                                       int type);

  /**
   * Implementations must eventually call the callback with a result whose isSuccess decides
   * whether ensureConnectedAndSend goes on to send.
   */
  public abstract void ensureConnected(boolean allowRetry, Connectable callback);

  /**
   * Lazily resolves mIMSystem and hands the login extras and mHandler to it for credential
   * retrieval. If no IM system is available, the call does nothing.
   */
  public void onLogin(Bundle extras)
  {
    sLog.d("onLogin");
    if (mIMSystem == null)
    {
      mIMSystem = IMSystemHolder.getIMSystem(mContext);
    }

    if (mIMSystem != null)
    {
      mIMSystem.retrieveCredentials(extras, mHandler);
    }
  }

  public abstract void onCompleteLogin(Bundle extras, Connectable callback);

  /**
   * event handling method
   */
  public abstract void onConnectivityChange();

  /**
   * event handling method
   */
  abstract void onSipResponse(String responseId,
                              String imAddress,
                              int deliveryState,
                              String error);
  /**
   * event handling method
   */
  abstract void onMmsResponse(String mmsRequestId,
                              String conv_id,
                              String imAddress,
                              long id,
                              int deliveryState);
  /**
   * event handling method
   */
  abstract void onNativeResponse(String mmsRequestId,
                                 String imAddress,
                                 int deliveryState);
  /**
   * event handling method
   */
  abstract void onIncomingSipMessage(byte[] data, String conversationId, String id);

  /**
   * event handling method
   */
  abstract void onIncomingMms(Intent intent);

  /**
   * event handling method
   */
  abstract void onIncomingNativeSms(SmsMessage[] msgs);

  public abstract boolean isLoggedIn();

  /**
   * wasImRequested marks the user as signed out. The logout broadcast, clearing of notifications
   * and clearing of handler work happen on every call; clearPreference is not read here.
   */
  void onIMLogout(boolean wasImRequested, boolean clearPreference)
  {
    if (wasImRequested)
    {
      IMHelper.setSignedOutState(mContext, true);
    }

    // Broadcast a logout intent
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    Intent intent = new Intent("com.cysadex.cp.Gamma.im.action.LOGOUT");
    localBroadcastManager.sendBroadcast(intent);
    mIMNotification.clearAllNotifications();

    // Remove any pending handler callbacks
    mHandler.removeCallbacksAndMessages(null);

    // A queued-send pass removed above will not run, so allow a later call to schedule a new one.
    synchronized (mQueuedMessagesLock)
    {
      mSendingQueuedMessages = false;
    }
  }

  /**
   * The UI calls this to tell us which conversations are being displayed to the user.
   * We use it later in case they get an incoming message for the conversation currently
   * being viewed.
   */
  public void trackCurrentViewedChat(String[] ids)
  {
    // Stores the array reference as given; passing null means no conversation counts as being
    // viewed.
    mCurrentViewedConversationIds = ids;
  }

  /**
   * Called when the user presses the "reply" or "mark as read" button on a notification.
   * Removes the all unread message notifications, and marks the relevant messages as having
   * been read in the database.
   */
  public void acknowledgeChats()
  {
    sLog.user("Acknowledge chats");
    AnalyticsAgent.logEvent("IM respond message notification");

    // Acknowledge all current unacknowledged messages on any conversation
    acknowledgeChatItemsForConversation(null, true);
  }

  /**
   * Acknowledges each listed conversation without refreshing notifications per item, then
   * refreshes the notification once with no alert. A null array only refreshes the notification.
   */
  protected void acknowledgeChatItemsForConversations(String[] conversationIds)
  {
    // Update the history
    if (conversationIds != null)
    {
      for (String conversationId : conversationIds)
      {
        acknowledgeChatItemsForConversation(conversationId, false);
      }
    }

    mIMNotification.showChatNotification(false);
  }

  /**
   * Sets acked on every matching item and returns the number of rows updated. A null
   * conversationId targets the whole conversation table, so every conversation is acknowledged.
   */
  static int ackChatItemsForConversation(Context context,
                                         String conversationId)
  {
    ContentValues values = new ContentValues(1);
    values.put("acked", IMDBDefinition.ItemTable.ACK_YES);
    Uri imHistoryUri = IMProvider.CONVERSATION_CONTENT_URI;

    if (conversationId != null)
    {
      imHistoryUri = IMUtils.getChatUriForConversation(conversationId);
    }

    // Only items that are still unacked and not deleted, of the three listed types, are touched,
    // so repeated calls update nothing new.
    String whereClause = "((acked=0) AND ((type=0 OR type=5 OR type=4) AND deleted=0))";

    return context.getContentResolver().update(imHistoryUri, values, whereClause, null);
  }

  /**
   * showNotification refreshes the notification with no alert once the items are acknowledged;
   * callers that batch several conversations pass false and refresh once themselves.
   */
  protected void acknowledgeChatItemsForConversation(String conversationId,
                                                     boolean showNotification)
  {
    ackChatItemsForConversation(mContext, conversationId);

    if (showNotification)
    {
      mIMNotification.showChatNotification(false);
    }
  }

  /**
   * @return true if "Do not disturb" is active and alert sounds aren't allowed.
   */
  protected abstract boolean isDNDActive();

  /**
   * Return true if the message was sent by this user.
   *
   * @param jid Identifies the sender of the message.
   * @return true if the message was sent by this user.
   */
  protected abstract boolean messageFromThisUser(String jid);

  /**
   * conversationId must be non-null whenever a viewed list is set, because equals is called on it.
   * For example, with viewed ids {"a","b"}, an item for "b" acknowledges both "a" and "b" and
   * refreshes quietly. An item for "c" raises an alerting notification unless "c" is muted or DND
   * is active.
   */
  protected void handleMessageNotify(String fromJid, String conversationId)
  {
    // Don't show a notification if this is an echo of a local message
    if (IMHelper.isGroupIMEnabled(mContext) && GroupChatManager.isGroupChatRoomId(conversationId) &&
      messageFromThisUser(fromJid))
    {
      return;
    }

    // Does the message arrive for a conversation the user is currently viewing?
    boolean receivedCurrentConversation = false;

    if (mCurrentViewedConversationIds != null)
    {
      for (String conversationId2 : mCurrentViewedConversationIds)
      {
        if (conversationId.equals(conversationId2))
        {
          receivedCurrentConversation = true;
          break;
        }
      }
    }

    if (receivedCurrentConversation)
    {
      // Acknowledges every viewed conversation, not just the one the item arrived in.
      acknowledgeChatItemsForConversations(mCurrentViewedConversationIds);
    }
    // Otherwise show a notification unless the conversation is muted or DND is active.
    else if (!GroupChatManager.isConversationMuted(mContext, conversationId) && !isDNDActive())
    {
      mIMNotification.showChatNotification(true);
    }
  }

  /**
   * Passes a null conversationId, so the sent row is looked up through the jid's chat URI instead.
   */
  protected void processErrorMessage(String id,
                                     String originalId,
                                     String jid,
                                     String error,
                                     String threadId,
                                     ContentResolver resolver)
  {
    processErrorMessage(id, originalId, jid, error, threadId, resolver, null);
  }

  /**
   * When originalId is non-empty, finds the sent row whose remote_id equals it, reports a
   * failed-send analytic with its size and attachment type, and stores the delivery report derived
   * from error. Whether or not a row is found or updated, the failure is always added to the
   * FAILED_IMS recents list.
   */
  protected void processErrorMessage(String id,
                                     String originalId,
                                     String jid,
                                     String error,
                                     String threadId,
                                     ContentResolver resolver,
                                     String conversationId)
  {
    sLog.i(" Error type: ", error, " ID: ", id, " Thread: ", threadId);

    // Only update the message if the ID is populated
    if (!Strings.isEmpty(originalId))
    {
      IMDBDefinition.ItemTable.DeliveryReport deliveryReport =
        IMDBDefinition.ItemTable.DeliveryReport.fromError(error);
      String[] selection = new String[] { originalId };

      // If we don't have the conversation_id, use the jid instead.
      Uri discoveryChatUri = (conversationId != null) ?
        IMUtils.getChatUriForConversation(conversationId) :
        IMUtils.getChatUri(jid);

      // Fetch the ID, text, conversation and date of the sent message
      try (Cursor cursor = ManagedCursor.query(resolver,
                                               discoveryChatUri,
                                               new String[]
                                               {"_id",
                                                "text",
                                                "conversation_id",
                                                "date"},
                                                "dir = 1 AND remote_id = ?",
                                                selection,
                                                null))
      {
        if (cursor != null && cursor.moveToFirst())
        {
          // Initialise to defaults
          AttachmentType type     = AttachmentType.NONE;
          long           fileSize = 0;

          // Get the conversation, messageId and message length
          conversationId = cursor.getString(2);
          // conversationId was just replaced by the row's own conversation, so both this update
          // URI and the recents entry below use the stored conversation rather than the argument.
          Uri msgUri = IMUtils.getChatUriForConversation(conversationId,
                                                         cursor.getLong(0));

          // Get the length and mime type of the file attached to the message
          try (Cursor attachmentCursor = ManagedCursor.query(
                 resolver,
                 IMUtils.getAttachmentUriForIm(cursor.getLong(0)),
                 new String[]{"_id",
                              "mime_type"}))
          {
            // Only the first attachment row of the message is measured; if there is none, the size
            // stays 0 and the type stays NONE.
            if (attachmentCursor != null && attachmentCursor.moveToFirst()) {
              Uri attachmentUri = IMUtils.getAttachmentUri(attachmentCursor.getLong(0));
              fileSize = IMProcessor.getAttachmentSize(mContext, attachmentUri);
              type = AttachmentType.fromMimeType(attachmentCursor.getString(1));
            }
          }

          // JID_MALFORMED maps to "Bad DN"; every other delivery report maps to "AMS rejected".
          String reason = (deliveryReport ==
                            IMDBDefinition.ItemTable.DeliveryReport.JID_MALFORMED) ?
                            "Bad DN" : "AMS rejected";

          // The reported size mixes attachment bytes with text length in chars: a 2048-byte
          // attachment and a 10-char text give 2058.
          IMUtils.sendMessageFailedAnalytic(mContext,
                                            fileSize + cursor.getString(1).length(),
                                            type,
                                            reason,
                                            cursor.getLong(3));

          ContentValues values = new ContentValues(1);
          values.put("delivery_report", deliveryReport.getValue());
          // Repeats the sent-direction and remote_id filter on the row URI, so a row whose
          // remote_id has since changed is not marked.
          int numUpdated = resolver.update(msgUri,
                                           values,
                                           "dir = 1 AND remote_id = ?",
                                           selection);

          // Exactly one row is expected; more than one or none is only logged and does not change
          // what happens next.
          if (numUpdated == 1)
          {
            sLog.i("Marked message ",
                       originalId,
                       " with error ",
                       error,
                       " (" ,
                       deliveryReport,
                       ")");
          }
          else if (numUpdated > 1)
          {
            sLog.e("Multiple (",
                       numUpdated,
                       ") messages updated! Id: ", id,
                       " Remote ID: ", originalId,
                       " Error: ", error,
                       " State: ", deliveryReport);
          }
          else
          {
            sLog.e("Failed to update message for error: ",
                       error,
                       " ID: ",
                       id,
                       " Remote ID: ",
                       originalId);
          }
        }
        else
        {
          sLog.e("Failed to find message for error: ",
                     error,
                     " ID: ",
                     id,
                     " Remote ID: ",
                     originalId);
        }
      }
    }
    // Add the error to the recents list
    String conversationStr = (conversationId != null) ?
      conversationId :
      IMSystemHolder.getIMSystem(mContext).jidToImAddress(jid);
    // Entry format is conversation, space, "$" plus thread id, space, error: conversation "c1",
    // thread "t7" and error "e" give "c1 $t7 e". Without a conversation id, the jid's IM address
    // is used.
    RecentUsage.FAILED_IMS.add(
      mContext,
      conversationStr + " $" + threadId + " " + error);
  }

  /**
   * Attachments in this app's own provider are sized by their backing file's length. Any other URI
   * is sized by reading its whole stream. An exception while opening or counting is logged and
   * yields 0, because fileSize is assigned only after counting returns.
   */
  public static long getAttachmentSize(Context context, Uri attachmentUri)
  {
    long fileSize = 0L;

    // The choice is made by a string prefix match on the attachment content URI.
    if (attachmentUri.toString().startsWith(IMProvider.ATTACHMENT_CONTENT_URI.toString()))
    {
      String path = IMProvider.attachmentFilePath(context, attachmentUri);
      fileSize = (new File(path)).length();
    }
    else
    {
      ContentResolver resolver = context.getContentResolver();
      try (InputStream inputStream = resolver.openInputStream(attachmentUri))
      {
        fileSize = IMProcessor.countBytesInInputStream(inputStream);
      }
      catch (Exception e)
      {
        sLog.exception("exception opening inputStream to size it ", e);
      }
    }

    return fileSize;
  }

  /**
   * Reads the stream to its end in 64 KiB chunks and returns the total. For a 150000-byte stream
   * the reads return 65536, 65536 and 18928, giving 150000. An IOException partway through is
   * logged and the bytes counted so far are returned, and the stream is left consumed.
   */
  private static long countBytesInInputStream(InputStream inputStream)
  {
    long length = 0L;

    try
    {
      int chunkSize = 65536;
      byte[] buffer = new byte[chunkSize];

      while (true)
      {
        int bytesRead = inputStream.read(buffer);
        if (bytesRead == -1)
        {
          // no more bytes to read.
          break;
        }

        length += bytesRead;
      }
    }
    catch (IOException ex)
    {
      sLog.exception("exception reading input stream to determine length ", ex);
    }

    return length;
  }

  /**
   * Builds the values for an incoming row but does not insert them; the caller does that. An item
   * whose sender is this user, such as a group chat echo, is stored with the sent direction.
   */
  protected ContentValues createReceivedMessage(long currentTimeMillis,
                                                String text,
                                                String fromJid,
                                                String threadId,
                                                String messageId,
                                                boolean isFileTransfer,
                                                boolean isForegrounded,
                                                boolean isMms)
  {
    ContentValues values = new ContentValues(8);
    values.put("remote_jid", fromJid);
    values.put("conversation_id", threadId);
    values.put("type", isMms ? IMDBDefinition.ItemTable.TYPE_SMS_MESSAGE : IMDBDefinition.ItemTable.TYPE_IM_MESSAGE);

    if (messageFromThisUser(fromJid))
    {
      values.put("dir", IMDBDefinition.ItemTable.DIRECTION_SENT);
    }
    else
    {
      values.put("dir", IMDBDefinition.ItemTable.DIRECTION_RECEIVED);
    }

    values.put("text", text);
    values.put("date", currentTimeMillis);

    // Auto ack file transfers, foregrounded messages and
    // group chat messages sent by this user
    boolean ackedValue = isFileTransfer || isForegrounded ||
      (IMHelper.isGroupIMEnabled(mContext) &&
       GroupChatManager.isGroupChatRoomId(threadId) &&
       messageFromThisUser(fromJid));

    values.put("acked", ackedValue ? IMDBDefinition.ItemTable.ACK_YES : IMDBDefinition.ItemTable.ACK_NO);

    // If we're viewing the receiving chat while receiving the message
    // auto ack/mark read the message
    if (isForegrounded)
    {
      // Acknowledges items already stored in threadId and refreshes notifications now, before the
      // caller inserts this row, which carries its own acked value.
      acknowledgeChatItemsForConversation(threadId, true);
    }

    values.put("remote_id", messageId);
    return values;
  }

  protected void makeReceivedAnalytic(String body)
  {
    // Length is in UTF-16 chars of body, which must be non-null.
    int length = body.length();
    sLog.i("Received message len ", length);
    AnalyticsAgent.logEvent("IM receive message", "message length", Integer.valueOf(length));
  }

  /**
   * Check to see if the received message has already been received by looking for
   * a message in the database with the same remoteId.
   * @param resolver ContentResolver use for running the query
   * @param uri Uri specifying the database to query
   * @param remoteId ID of the message
   * @param conversationId The message's conversation id.  Only used for logging.
   * @return true if the message has already been received
   */
  protected boolean isDuplicateItem(ContentResolver resolver,
                                    Uri uri,
                                    String remoteId,
                                    String conversationId)
  {
    // A null remoteId is never treated as a duplicate. Otherwise any row under uri with the same
    // remote_id counts, whatever its direction.
    boolean result = false;
    if (remoteId != null)
    {
      try (Cursor cursor =
             ManagedCursor.query(resolver,
                                 uri,
                                 new String[] {"remote_id"},
                                 "remote_id=?",
                                 new String[] {remoteId},
                                 null))
      {
        if (cursor != null && cursor.moveToFirst())
        {
          result = true;
          sLog.w("Detected duplicate message, remote ID ",
                     remoteId,
                     ", conversation ID ",
                     conversationId);
        }
      }
    }

    return result;
  }

  /**
   * Stores one fragment of a multipart message.
   */
  protected void addFragmentedMessage(String super_jid,
                                      ContentResolver resolver,
                                      String itemId,
                                      String multiPartId,
                                      int seq_num,
                                      String body,
                                      long timestamp)
  {
    sLog.i("Added fragment: ", seq_num,
               " for MP ID: ", multiPartId, " for JID: ", super_jid);
    ContentValues values = new ContentValues(6);

    values.put("remote_jid", super_jid);
    values.put("item_id", itemId);
    values.put("multipart_id", multiPartId);
    values.put("part", seq_num);
    values.put("body", body);
    values.put("timestamp", timestamp);
    // Each call inserts one fragment row under the sender's fragment URI; nothing here checks for
    // repeated parts or joins the parts together.
    resolver.insert(IMUtils.getMessageFragmentUri(super_jid), values);
  }

  /**
   * Applies the caller's values to every sent row in all conversations that has no delivery report
   * and delivery_state 3, and logs how many were changed.
   */
  protected void updateUnackedMessages(ContentValues values)
  {
    // Reset all unacked messages for ALL conversations
    sLog.i("Resetting all UNACKED messages");
    // Only reset the unacked messages that we sent. 'Dir' is 1 for messages we sent.
    String whereClause = "dir=1 AND delivery_report=" +
      IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue() +
      " AND delivery_state=3";
    int numUpdated = mContext.getContentResolver().update(
      IMProvider.CONVERSATION_CONTENT_URI,
      values,
      whereClause,
      null);
    sLog.i("Reset ", numUpdated, " messages");
  }

  /**
   * Query db for all unsent messages and send them
   */
  protected void sendQueuedMessages()
  {
    // The check and the set happen under the same lock, so concurrent calls schedule at most one
    // pass; later calls return until the pass ends or logout resets the flag.
    synchronized (mQueuedMessagesLock)
    {
      if (mSendingQueuedMessages)
      {
        return;
      }

      // The pass runs 250 ms later on mHandler's looper, and calls made in between are absorbed by
      // the flag.
      mSendingQueuedMessages = true;
    }

    // Send the queued messages after a short delay.
    mHandler.postDelayed(() -> actuallySendQueuedMessages(), 250);
  }

  /**
   * Walks unsent, non-deleted sent rows oldest first and starts a connect-and-send for each, with
   * retry off and no callback. The lock is held for the whole loop, but each send may finish
   * later, outside it. The finally block clears the flag even if the query or a send throws, so a
   * later sendQueuedMessages can schedule again.
   */
  void actuallySendQueuedMessages()
  {
    synchronized (mQueuedMessagesLock)
    {
      ContentResolver resolver = mContext.getContentResolver();

      try (Cursor cursor =
             ManagedCursor.query(resolver,
                                 IMProvider.CONVERSATION_CONTENT_URI,
                                 UnsentMessagesQuery.PROJECTION,
                                 UnsentMessagesQuery.QUERY,
                                 null,
                                 UnsentMessagesQuery.ORDERBY))
      {
        while (cursor != null && cursor.moveToNext())
        {
          long   id             = cursor.getLong(UnsentMessagesQuery.COL_ID);
          String conversationId = cursor.getString(UnsentMessagesQuery.COL_CONVERSATION_ID);
          String text           = cursor.getString(UnsentMessagesQuery.COL_TEXT);
          int    type           = cursor.getInt(UnsentMessagesQuery.COL_TYPE);

          sLog.i("Attempting to send queued message: ",
                 conversationId,
                 " id: ",
                 id,
                 " type: ",
                 type);

          String[] jids = IMSystemHolder.getIMSystem(mContext).jidsForConversationId(
            conversationId);

          // A group chat room id sends as SEND_AS_GROUP_CHAT; otherwise a stored TYPE_SMS_MESSAGE
          // row sends as SEND_AS_SMS and anything else as SEND_AS_INDIVIDUAL_IM.
          ensureConnectedAndSend(jids,
                                 conversationId,
                                 text,
                                 id,
                                 false,
                                 (GroupChatManager.isGroupChatRoomId(conversationId)) ?
                                 Constants.SEND_AS_GROUP_CHAT :
                                 (type == IMDBDefinition.ItemTable.TYPE_SMS_MESSAGE) ?
                                 Constants.SEND_AS_SMS :
                                 Constants.SEND_AS_INDIVIDUAL_IM,
                                 null);
        }
      }
      finally
      {
        mSendingQueuedMessages = false;
      }
    }
  }

  /**
   * msgIdentifier must parse as a long row id, or Long.parseLong throws NumberFormatException. The
   * new state is written only to a sent row that is still at delivery_state 3, so a count other
   * than one, such as 0 for a row already moved on, is logged as a warning.
   */
  void setMessageDeliveryStatus(String msgIdentifier, String conversationId, int deliveryState)
  {
    ContentValues values = new ContentValues(1);
    values.put("delivery_state", deliveryState);
    Uri messageUri = IMUtils.getChatUri(conversationId, Long.parseLong(msgIdentifier));
    String whereClause = "dir=1 AND delivery_state=3";
    int numUpdated = mContext.getContentResolver().update(messageUri, values, whereClause, null);

    if (numUpdated != 1)
    {
      sLog.w("Updated ", numUpdated, " entries!");
    }
  }

  /**
   * For a conversation that is not a group chat room, the draft attachment is removed and file
   * transfers are cancelled using the conversation id as the jid; for group rooms only the rows
   * are deleted. After all ids are processed, the notification is refreshed once. conversationIds
   * must be non-null.
   */
  public void deleteConversation(String[] conversationIds)
  {
    sLog.i("Delete conversation(s): ", Arrays.toString(conversationIds));
    ContentResolver resolver = mContext.getContentResolver();

    for (String conversationId : conversationIds)
    {
      if (!GroupChatManager.isGroupChatRoomId(conversationId))
      {
        // Falls back to an empty address when none is stored; the draft identifier is built from
        // it and the conversation id.
        String imAddress = Constants.getString(mContext, "im_address", "");
        String draftIdentifier = IMUtils.getDraftIdentifier(imAddress, conversationId);
        IMProvider.deleteAttachmentForDraft(resolver, draftIdentifier);
        IMFileTransferHelper.cancelAllTransfersForJid(mContext, conversationId);
      }

      resolver.delete(IMUtils.getChatUriForConversation(conversationId), null, null);
    }

    mIMNotification.showChatNotification(false);
  }

  /**
   * The row URI is the conversation table, then conversationId, then messageId. A transferRow of 0
   * means there is no file transfer to delete.
   */
  public void deleteMessage(String conversationId, long messageId, long transferRow)
  {
    Uri uri = ContentUris.withAppendedId(
      Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI,
                           conversationId),
      messageId);

    mContext.getContentResolver().delete(uri, null, null);

    if (transferRow != 0)
    {
      IMFileTransferHelper.deleteFileTransfer(mContext, transferRow);
    }
  }

  abstract ChatConnectionResult chatStateChanged(String remoteJid,
                                                 String[] jids,
                                                 int state);

  /**
   * Joins parts in order, turning each run of null parts into a single chat_ellipsis string. With
   * E as that string, {"a", null, null, "b", null} gives "aEbE". An empty array gives "".
   */
  protected String combinePartsWithEllipsis(String[] parts)
  {
    StringBuilder combinedParts = new StringBuilder();

    // Records whether the last part appended was an ellipsis
    boolean ellipsisAdded = false;

    for (String part : parts)
    {
      if (part == null)
      {
        if (!ellipsisAdded)
        {
          combinedParts.append(mContext.getResources().getString(R.string.chat_ellipsis));
          ellipsisAdded = true;
        }
      }
      else
      {
        combinedParts.append(part);
        ellipsisAdded = false;
      }
    }

    return combinedParts.toString();
  }

  public abstract void changeAvatar(File avatarFile)
    throws XMPPException,
           MalformedURLException;

  /**
   * The COL_ indexes are positions in PROJECTION and must be kept in the same order if columns are
   * added or reordered.
   */
  interface UnsentMessagesQuery
  {
    String QUERY = "dir=1 AND delivery_state=2 AND deleted=0";
    String[] PROJECTION = { "_id",
                            "remote_jid",
                            "conversation_id",
                            "text",
                            "type"
    };
    int COL_ID              = 0;
    int COL_REMOTE_JID      = 1;
    int COL_CONVERSATION_ID = 2;
    int COL_TEXT            = 3;
    int COL_TYPE            = 4;
    /**
     * Oldest first, so queued messages are retried in the order they were written.
     */
    String ORDERBY = "date ASC";
  }

  abstract void handleNonRespondingInvitees(String conversationId);

  /**
   * Single-method callback, passed as a lambda in ensureConnectedAndSend and called with the
   * connection or send result.
   */
  interface Connectable
  {
    void call(ChatConnectionResult result);
  }

  /**
   * Like Connectable, but also carries a conversation id alongside the result.
   */
  interface GroupChatConnectable
  {
    void call(ChatConnectionResult result, String conversationId);
  }

  /**
   * Invites the given participants to the specified group chat.
   *
   * @param participants The participants to invite.
   * @param conversationId The group chat to invite them to.
   * @param callback A callback to report the result.
   */
  public abstract void inviteGroupChatParticipants(final String[] participants,
                                                   final String conversationId,
                                                   final GroupChatConnectable callback);


  public abstract void createGroupChat(final String subject,
                                       final GroupChatConnectable callback);

  public abstract void setGroupChatSubject(final String conversationId,
                                           final String subject,
                                           final GroupChatConnectable callback);


  /**
   * Remove the specified user from the group chat specified by the conversationId.
   *
   * @param conversationId Conversation ID of the group chat.
   * @param reason The reason we are banning the participant from the conversation.
   * @param participant The participant to ban.
   */
  public abstract void banGroupChatParticipant(final String conversationId,
                                               final String reason,
                                               final String participant);

  public abstract void leaveGroupChat(final String conversationId,
                                      final GroupChatConnectable callback);
}
