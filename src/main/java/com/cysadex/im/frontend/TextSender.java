/*
 * Fragment that holds a chat screen's message box, send button, IM/SMS picker and single MMS
 * attachment slot, and turns a send press into service intents. The host sets recipients and
 * conversation details through the public setters; onViewCreated replays anything set before the
 * view existed, and each change re-runs checkSendEnabled, setIntegratedChatPicker and
 * setMessageEntryHint. onSendClick chooses how to send (mSendAs), clears the box and attachment,
 * and fans the message out per recipient; each send carries a SendResultReceiver that counts down
 * mOutstanding and, on failure, puts the text and attachment back into the box or the draft
 * preferences. Group chats take a longer path: subject dialog, room creation, invitations, then
 * either the participants-table observer or a five-second timer before onSendClick(false) sends
 * the held message. Drafts live in a SharedPreferences file named by getDraftIdentifier; they are
 * saved on pause and after each attachment change, and restored on resume.
 */
package com.cysadex.im.frontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.compat.Compat;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.mms.AttachmentFragment;
import com.cysadex.im.mms.AttachmentParcel;
import com.cysadex.im.mms.MmsAttachmentTypeChooserDialogFragment;
import com.cysadex.im.mms.MmsAudioAttachmentFragment;
import com.cysadex.im.mms.MmsImageAttachmentFragment;
import com.cysadex.im.mms.MmsUnsupportedAttachmentFragment;
import com.cysadex.im.mms.MmsVideoAttachmentFragment;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.util.tinted.TintedImageButton;
import com.cysadex.util.tinted.TintedImageView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.ChatState;
import org.koin.java.KoinJavaComponent;

public class TextSender extends LoggedInFragment implements
    MmsAttachmentTypeChooserDialogFragment.MmsAttachmentTypeChooserDialogListener,
    IMCannotAddContactsDialogFragment.IMCannotAddContactsDialogFragmentListener,
    IMRecipientPickerSelectionListener,
    IMSetConversationSubjectDialogFragment.SetConversationSubjectDialogFragmentListener,
    IMNewMsgFragment.RecipientTextChangedListener
{
  /**
   * Notified by setIntegratedChatPicker each time it recomputes the picker for a one-to-one or
   * roster-request conversation; pickingJid is true when the IM address, not an SMS number, is the
   * current choice.
   */
  public interface TextSenderPickerChangedListener {
    void onPickerChanged(boolean pickingJid);
  }

  private final static Logger sLog = new Logger(TextSender.class);

  /**
   * Compared with case-sensitive equals against a picked image's MIME type, so only this exact
   * spelling triggers the GIF warning.
   */
  public final static String MIME_TYPE_GIF = "image/gif";

  /**
   * Shows the long toast only for the exact GIF type; a null or any other MIME type shows nothing,
   * because equals is called on the constant rather than on the argument.
   */
  public static void maybeShowGifWillBeSentAsImageToast(String mimeType, Activity activity) {
    if (MIME_TYPE_GIF.equals(mimeType)) {
      new ToastDisplayer(activity).showToast(R.string.mms_gif_will_be_sent_as_image,
                                             Toast.LENGTH_LONG);
    }
  }

  // Receives the result of sending a message and handles it on the UI thread.
  private final class SendResultReceiver extends ResultReceiver {
    /**
     * Everything about one send is captured here when the intent is built. The result can then be
     * handled, and the message restored, even after the fragment's own fields have changed or the
     * activity has gone.
     */
    private final String[] mJids;
    private final boolean mStartChat;
    private final String mText;
    private final String mAttachmentUri;
    private final String mAttachmentMimeType;
    private final String mAttachmentFileName;
    private final AttachmentType mAttachmentType;
    private final long mAttachmentSize;
    private final String mSendConversationId;
    /**
     * True when the send began on the new-message screen; only then does success open the
     * conversation and finish the activity.
     */
    private final boolean mIsNewChat;
    private final Context mContext;
    /**
     * Draft preferences for the draft identifier current at send time; used to write the failed
     * message back when no activity is left to show it.
     */
    private final SharedPreferences mPreferences;
    /**
     * Non-zero only for a single-recipient send whose recipient resolves to a contact; it chooses
     * which conversation screen a successful new chat opens.
     */
    private final long mContactId;

    private SendResultReceiver(Context context,
                               Handler handler,
                               SharedPreferences preferences,
                               boolean isNewChat,
                               String text,
                               String attachmentUri,
                               String attachmentMimeType,
                               String attachmentFileName,
                               AttachmentType attachmentType,
                               long attachmentSize,
                               String[] jids,
                               String sendConversationId,
                               long contactId,
                               boolean startChat) {
      // The handler makes onReceiveResult run on the thread that created mHandler in onCreate,
      // which is the UI thread, so views can be touched directly.
      super(handler);
      sLog.d("Create SendResultReceiver", " JID: ", jids,
             " startChat: ", startChat, " isNewChat: ", isNewChat);
      mPreferences = preferences;
      mContext = context;
      mIsNewChat = isNewChat;
      mText = text;
      mAttachmentUri = attachmentUri;
      mAttachmentMimeType = attachmentMimeType;
      mAttachmentFileName = attachmentFileName;
      mAttachmentType = attachmentType;
      mAttachmentSize = attachmentSize;
      mJids = jids;
      mSendConversationId = sendConversationId;
      mContactId = contactId;
      mStartChat = startChat;
    }

    /**
     * Runs once per dispatched send. It locks the fragment because mOutstanding, mFailed and
     * mSending are also changed by onSendClick, sendTextAndAttachment and handleSendFailed.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      synchronized(TextSender.this) {
        // This can be called after the activity has gone, so getActivity() may be null.
        mOutstanding--;
        // The decrement comes before the try, so the finally block can see whether this was the
        // last outstanding send even if the handling below throws.
        try {
          // The result code is the ordinal of a ChatConnectionResult; a code outside the enum's
          // range throws here, and the finally block still clears mSending and rechecks the
          // button.
          ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
          Activity activity = getActivity();

          if (result.isSuccess()) {
            // Only sends from the new-message screen navigate away; a success from an existing
            // conversation just clears the draft below.
            if (mIsNewChat) {
              if (mStartChat && activity != null) {
                sLog.d("Starting chat to: ", mJids);
                // A group-chat room ID opens the group conversation; otherwise a known contact ID
                // opens that contact's thread, and a zero ID falls back to the bare conversation
                // ID.
                if (GroupChatManager.isGroupChatRoomId(mSendConversationId)) {
                  IMHelper.showConversationForGroupChat(activity,
                                                        null,
                                                        mSendConversationId);
                } else {
                  if (mContactId != 0) {
                    IMHelper.showConversationWithContact(activity,
                                                         mContactId,
                                                         null,
                                                         null);
                  } else {
                    IMHelper.showConversationNoContact(activity,
                                                       null,
                                                       mSendConversationId);
                  }
                }
              }
              // mListener is read from the fragment when the result arrives, not captured with the
              // send, so it reflects whichever listener the last three-argument setRecipients
              // installed.
              if (mListener != null) {
                mListener.onSendSuccess(mJids);
              }

              // Finishes the new-message activity only when every fan-out send has returned and
              // none failed. For example, three SMS recipients raise mOutstanding to 3; the first
              // two successes leave 2 and 1, and only the third reaches 0 here.
              if ((mOutstanding == 0) && (activity != null) && !mFailed) {
                activity.finish();
              }
            }

            // Success!  Clear the draft.
            saveDraftText("");
          } else {
            // The failure analytic measures text length plus attachment bytes; for example, 12
            // characters with a 3000-byte attachment is reported as 3012.
            IMUtils.sendMessageFailedAnalytic(mContext,
                                              result,
                                              mText.length() + mAttachmentSize,
                                              mAttachmentType);
            // The message is restored before any group-chat creation in progress is abandoned, so
            // the user keeps the text whichever step failed.
            handleSendFailed(activity);
            abandonCreatingGroupChat();
          }
        } finally {
          // See if that was the last outstanding send.
          if (mOutstanding == 0) {
            // mSending stays true while any send of the batch is outstanding; this keeps
            // onSendClick returning early and the send icon inactive.
            mSending = false;
          }

          // Allow the user to try sending again if this fails.
          checkSendEnabled();
        }
      }
    }

    /**
     * Puts a failed message back so it is not lost: into the entry box when the activity still
     * exists, otherwise into the draft preferences that restoreDraft reads on the next resume.
     * mFailed stops later failures from the same fan-out from adding further copies, since every
     * recipient's send would carry the same text.
     */
    @SuppressLint("CommitPrefEdits")
    private void handleSendFailed(final Activity activity) {
      if (activity != null) {
        sLog.i("Unable to send message at this time to: ", mJids);

        // If we've not already failed, then put the message back.
        // Otherwise refuse to stack up extra copies.
        if (!mFailed) {
          // Put the text back.  Append onto any text we've been working on.
          if (!Strings.isEmpty(mSendText.getText())) {
            // A newline separates the restored text from anything typed since the send was
            // pressed.
            mSendText.append("\n");
          }

          mSendText.append(mText);

          // If there is attachment, wrap it back up in a fragment
          if (mAttachmentUri != null) {
            // Rebuilds the attachment fragment from the saved URI; if the URI can no longer be
            // opened, useThisAttachment logs the error and drops the attachment.
            useThisAttachment(mAttachmentUri, mAttachmentMimeType, mAttachmentFileName);
          }
        }

        // Now remember that we've failed.
        mFailed = true;
      }
      else {
        // No activity: the draft preferences captured at send time are the only place the message
        // can go.
        sLog.i("Unable to send message at this time: ", mJids, " and activity destroyed");
        // This already runs inside onReceiveResult's lock on the same object; Java monitors are
        // re-entrant, so taking it again does not block.
        synchronized(TextSender.this) {
          if (!mFailed) {
            // Appends to any existing draft with a newline; for example, draft "hi" and failed
            // text "there" become "hi\nthere".
            String currentDraft = mPreferences.getString(DRAFT_MESSAGE, "");
            if (Strings.isEmpty(currentDraft)) {
              saveDraftText(mText);
            } else {
              saveDraftText(currentDraft + "\n" + mText);
            }
            // The three attachment keys are always written together: with the failed attachment,
            // or with empty strings, which useThisAttachment treats as no attachment.
            final SharedPreferences.Editor editor = mPreferences.edit();
            if  (mAttachmentUri != null) {
              editor.putString(DRAFT_ATTACHMENT_URI, mAttachmentUri);
              editor.putString(DRAFT_ATTACHMENT_MIME_TYPE, mAttachmentMimeType);
              editor.putString(DRAFT_ATTACHMENT_FILENAME, mAttachmentFileName);
            } else {
              editor.putString(DRAFT_ATTACHMENT_URI, "");
              editor.putString(DRAFT_ATTACHMENT_MIME_TYPE, "");
              editor.putString(DRAFT_ATTACHMENT_FILENAME, "");
            }
            editor.apply();
          }
          // Now remember that we've failed.
          mFailed = true;
        }
      }
    }
  }

  // Receives the result of creating a group chat or inviting participants and handles it on
  // the UI thread.
  private final class CreateMUCResultReceiver extends ResultReceiver {
    /**
     * The recipients to invite once the room exists. The same receiver object is passed on to
     * inviteProspectiveParticipants, so these recipients are used for the invite step too.
     */
    private final IMRecipient[] mRecipients;

    private CreateMUCResultReceiver(Handler handler,
                                    IMRecipient[] recipients) {
      super(handler);
      sLog.d("CreateMUCResultReceiver", " Recipients: ", Arrays.toString(recipients));
      mRecipients = recipients;
    }

    /**
     * One receiver serves both room creation and invitation. The service echoes the action in the
     * bundle, and a successful create hands this same receiver to the invite request, so the
     * invite result also arrives here.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      synchronized(TextSender.this) {
        ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
        // The echoed action tells which request this result belongs to; an unrecognised action is
        // ignored apart from the lock being taken.
        String action = resultData.getString("action copy");

        if ("com.cysadex.cp.Gamma.im.action.CREATE_GROUP_CHAT".equals(action)) {
          if (result.isSuccess()) {
            // The new room's ID is adopted before inviting, because the invite intent, the
            // participants observer and the later send all read mConversationId.
            mConversationId = resultData.getString("conversation id");
            inviteProspectiveParticipants(mRecipients, this);
          } else {
            // Error toast here
            new ToastDisplayer(getActivity()).
              showToast(R.string.im_unable_to_create_group_chat, Toast.LENGTH_LONG);
            // A failed creation hides the progress dialog and restarts buddy updates, but only
            // while a creation is marked in progress.
            abandonCreatingGroupChat();
          }
        } else if ("com.cysadex.cp.Gamma.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action)) {
          if (result.isSuccess()) {
            // The result code only represents success if the invitation was sent to the group
            // chat successfully...
            sLog.i("Invite group chat participants succeeded: ", result);
            // ...acceptance is picked up by the participants table content observer.
          } else {
            // Error toast here
            new ToastDisplayer(getActivity()).
              showToast(R.string.im_unable_to_add_participants_to_group_chat, Toast.LENGTH_LONG);
            abandonCreatingGroupChat();
          }
        } else if ("com.cysadex.cp.Gamma.im.action.LEAVE_GROUP_CHAT".equals(action)) {
          sLog.i("Left group chat ", result.isSuccess(), " - ", result);
        }
      }
    }
  }

  /**
   * A choice from the picker dialog becomes the single recipient. It is flagged as a user change,
   * so setPickerTo will not override it until the next send clears the flag.
   */
  @Override
  public void onAddressSelected(@NonNull IMRecipient address) {
    mCurrentPickerSelection = address;
    mUserHasChangedPickerSelectionSinceLastSend = true;
    setRecipients(new IMRecipient[] {address},
                  mConversationId);
  }

  /**
   * Dismissing the picker without a choice leaves recipients and selection unchanged.
   */
  @Override
  public void onAddressNotSelected(){
  }

  private String mJid; // Used for the sms/im picker
  /**
   * Keyed by number type label, valued by SMS number; entries whose value contains @ are left out
   * of the picker dialog.
   */
  private HashMap<String,String> mSmsNumbers; // Used for the sms/im picker
  private ListView mChatHistoryListView;
  private IMConversationType mConversationType; // Used to determine whether the picker should be visible
  private IMRecipient mCurrentPickerSelection; // Used to pre-select the sms/im picker
  /**
   * Current send targets: null before any setter runs, and an empty array when the new-message
   * recipient text is blank.
   */
  private IMRecipient[] mRecipients;
  /**
   * Either supplied by the host, derived from recipient JIDs in setConversationId, or replaced by
   * a new room ID once a group chat is created.
   */
  private String mConversationId;
  private String mUsername;
  /**
   * Set by the first failed result of a send batch and cleared by onSendClick, so each batch puts
   * back at most one copy of its message.
   */
  private boolean mFailed;
  /**
   * When true and group IM is enabled, a send goes through group chat creation even for a single
   * recipient or for SMS recipients.
   */
  private boolean mRecipientsIncludesGroupContact;
  /**
   * Set only by the three-argument setRecipients; told about new-chat success and asked to pause
   * and restart buddy updates around group creation.
   */
  private TextSenderListener mListener;
  private EditText mSendText;

  /**
   * Reassigned through the lifecycle: the activity in onAttach and onCreate, then the application
   * context in onActivityCreated and onResume.
   */
  private Context mContext;
  private TextView mLengthIndicator;
  private TextView mSendButtonLabel;
  private TintedImageButton mSendButton;
  private TintedImageView mIntegratedChatPickerButton;
  private ImageButton mGroupChatButton;
  private TextView mGroupChatLabel;
  /**
   * Fallback that ends invitation waiting after five seconds if the participants observer never
   * sees every invitee leave the invited state.
   */
  private Timer mInvitationTimer;
  private TextSenderPickerChangedListener mPickerChangedListener;
  private ProgressDialog mInvitationActivityProgress;
  private ContentObserver mParticipantsTableInvitationObserver;
  /**
   * Until this is true the setters only store their arguments; onViewCreated replays them once the
   * views exist.
   */
  private boolean mIsViewCreated;
  private View mView;
  private IMSystem mIMSystem;
  private int mOutstanding; // Number of messages currently being sent
  /**
   * True from the first dispatched send until the last result arrives; guards against a second
   * press sending again.
   */
  private boolean mSending;
  /**
   * True from createGroupChat until completeInvitationHandling, which then sends the held message,
   * or until abandonCreatingGroupChat.
   */
  private boolean mCreatingGroupChat;
  /**
   * Computed once and cached; a later conversation ID change does not move the draft to another
   * preferences file.
   */
  private String mDraftIdentifier;
  /**
   * Set when the user picks an address in the dialog; blocks setPickerTo until the next send
   * resets it.
   */
  private boolean mUserHasChangedPickerSelectionSinceLastSend;
  // How the message is to be sent.
  private int mSendAs = Constants.SEND_AS_NOT_YET_DECIDED;
  /**
   * Keys in the per-draft preferences file. The three attachment keys are written together, and
   * empty strings mean no attachment.
   */
  private static final String DRAFT_MESSAGE = "draftMessage";
  public static final String DRAFT_ATTACHMENT_URI = "draftAttachmentUri";
  public static final String DRAFT_ATTACHMENT_MIME_TYPE = "draftAttachmentMimeType";
  public static final String DRAFT_ATTACHMENT_FILENAME = "draftAttachmentFileName";
  private ScrollView mAttachmentFragmentContainer;
  /**
   * At most one attachment per message. Non-null means an attachment is showing: it switches the
   * send label to MMS and counts as sendable content even with no text.
   */
  private AttachmentFragment mCurrentAttachmentFragment;
  private Handler mHandler;
  private ImageButton mAttachmentButton;
  /**
   * File the camera is told to write to; read back in onActivityResult and deleted once the
   * attachment has been added.
   */
  private Uri mImageCaptureFileUri;

  /**
   * Phone number formatter taken from the dependency container, used when building SMS recipients
   * and the SMS hint text.
   */
  private final CommPortalPhoneNumberUtil mFormatter =
      KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

  /**
   * The instance is retained across configuration changes, so its fields and any pending result
   * receivers keep pointing at this object. Creates the handler that result receivers post to and
   * the chat-state updater that uses it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);

    mUsername = Constants.getString(mContext, "im_address", "");

    // Created on the UI thread, so receiver callbacks and chat-state work posted through it run
    // there.
    mHandler = new Handler();
    mIMSystem = IMSystemHolder.getIMSystem(getActivity());
    mContext = getActivity();

    // Receives composing, active and gone states for the current conversation from the text
    // watcher and lifecycle methods; onDestroy stops it.
    mChatState = new ChatStateUpdater(mIMSystem,
                                      this,
                                      mHandler);
  }

  /**
   * True while a picked attachment is added on a background thread; disables the send button. Read
   * under the fragment lock in checkSendEnabled and cleared by refreshAfterAttachmentChange.
   */
  private boolean mCurrentlyAddingAttachment;

  /**
   * Last values applied by setTextAreaHeight, with -1 forcing the first call to relayout. The
   * height formula reads the previous line count; the resulting relayout fires the layout
   * listeners, which call setTextAreaHeight again with the new count.
   */
  private int mLineCount = -1;
  private int mSpace = -1;
  private int mHeight = -1;
  /**
   * True while recipients come from text typed into the new-message recipient field, or there are
   * none; lets onRecipientTextChanged keep replacing them.
   */
  private boolean isCustomSmsNumber = true;

  /**
   * Only a change in soft keyboard visibility recomputes the text box height here; other size
   * changes reach setTextAreaHeight through the layout listeners.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // If the configuration change relates to the keyboard, trigger a resize of the text box.
    if (newConfig.keyboardHidden ==
        Configuration.KEYBOARDHIDDEN_NO ||
        newConfig.keyboardHidden ==
        Configuration.KEYBOARDHIDDEN_YES) {
      setTextAreaHeight();
    }
  }

  /**
   * Setter used for existing conversations. A null or empty list marks recipients as typed ones.
   * Before the view exists only the fields are set; afterwards it updates chat state and
   * focusability, and for a group room it starts inviting anyone not yet in the participants
   * table.
   */
  public void setRecipients(IMRecipient[] recipients, String conversationId) {
    sLog.i("setRecipients ", Arrays.toString(recipients), conversationId);

    isCustomSmsNumber = (recipients == null || recipients.length == 0);

    mRecipients = recipients;

    // Must run after mRecipients is set, because a null conversation ID is derived from these
    // recipients' JIDs.
    setConversationId(conversationId);

    if (mIsViewCreated) {
      mChatState.setConversation(mRecipients, mConversationId);
      if (mRecipients != null) {
        // A group room only counts when group IM is enabled; otherwise each recipient is validated
        // as an individual IM address.
        if (IMHelper.isGroupIMEnabled(mContext) && GroupChatManager.isGroupChatRoomId(mConversationId)) {
          mSendText.setFocusableInTouchMode(true);
          mSendText.setFocusable(true);
          // Invite any recipients who aren't yet in the participants table.
          IMRecipient[] prospectiveParticipants = checkForProspectiveParticipants();
          // Only start inviting if no contacts are offline.
          if (prospectiveParticipants.length > 0 && !removeOfflineBuddies(prospectiveParticipants)) {
            // removeOfflineBuddies returns false, so invitations start whenever at least one
            // recipient is missing from the participants table.
            startInvitationHandling(prospectiveParticipants);
          }
        } else {
          // Check only if it is not a group message
          for (IMRecipient recipientJid: mRecipients) {
            // An invalid recipient makes the entry box unfocusable, so nothing can be typed for
            // it.
            if (!mIMSystem.validateImRecipient(recipientJid)) {
              sLog.w("Cannot send to invalid remote JID ", recipientJid);
              mSendText.setFocusable(false);
            }
            else {
              mSendText.setFocusable(true);
              mSendText.setFocusableInTouchMode(true);
            }
          }
        }
      }

      // Send icon, label, hint and picker are recomputed for the new recipients.
      checkSendEnabled();
      setIntegratedChatPicker();
    }
  }

  /**
   * Host-supplied picker inputs for an existing conversation: the contact's SMS numbers, their IM
   * address, the preselected recipient and the history list to scroll after a send. Applied at
   * once only after the view exists; otherwise onViewCreated's calls to setIntegratedChatPicker
   * and setMessageEntryHint pick them up.
   */
  public void setConversationDetails(IMConversationType conversationType,
      HashMap<String,String> smsNumbers,
      String jid,
      IMRecipient selectedSmsRecipient,
      boolean userHasChangedPickerSelectionSinceLastSend,
      TextSenderPickerChangedListener pickerChangedListener,
      ListView chatHistoryListView) {
    mConversationType = conversationType;
    mSmsNumbers = smsNumbers;
    mJid = jid;
    mUserHasChangedPickerSelectionSinceLastSend = userHasChangedPickerSelectionSinceLastSend;
    mCurrentPickerSelection = selectedSmsRecipient;
    mPickerChangedListener = pickerChangedListener;
    mChatHistoryListView = chatHistoryListView;

    if (mIsViewCreated) {
      setIntegratedChatPicker();
      setMessageEntryHint();
    }
  }

  /**
   * Returns the recipients whose JID has no row in this room's participants table; an empty array
   * means everyone is already in the room.
   */
  private IMRecipient[] checkForProspectiveParticipants() {
    List<IMRecipient> prospectiveParticipants = new ArrayList<IMRecipient>();

    for (IMRecipient recipient : mRecipients) {
      String jid = recipient.getJid(mIMSystem);
      if (!GroupChatManager.isParticipantInParticipantsTable(mContext,
                                                             mConversationId,
                                                             jid)) {
        prospectiveParticipants.add(recipient);
      }
    }

    return prospectiveParticipants.toArray(new IMRecipient[prospectiveParticipants.size()]);
  }

  /**
   * Passes null so inviteProspectiveParticipants creates a fresh receiver for exactly these
   * participants.
   */
  private void startInvitationHandling(IMRecipient[] prospectiveParticipants) {
    // Show a non-cancelable progress dialog so the user can't act while invitations are sent.
    showInvitationActivityProgress();
    inviteProspectiveParticipants(prospectiveParticipants, null);
  }

  /**
   * Setter used on the new-message screen, where the host also supplies a listener. Growing from
   * one or no recipients to several triggers showChatModeToast. Unlike the two-argument form it
   * always makes the box focusable and leaves the conversation ID alone.
   */
  public void setRecipients(IMRecipient[] recipients,
                            boolean RecipientsIncludesGroupContact,
                            TextSenderListener listener) {
    sLog.i("setRecipients ", Arrays.toString(recipients));

    isCustomSmsNumber = (recipients == null || recipients.length == 0);

    mSendText.setFocusableInTouchMode(true);
    mSendText.setFocusable(true);

    if (mRecipients != null &&
        recipients != null &&
        mRecipients.length <= 1 &&
        recipients.length > 1) {
      showChatModeToast();
    }

    mRecipients = recipients;
    mRecipientsIncludesGroupContact = RecipientsIncludesGroupContact;

    mListener = listener;

    if (mIsViewCreated) {
      mChatState.setConversation(mRecipients, mConversationId);
      checkSendEnabled();
      setGroupChatButton();
      setIntegratedChatPicker();
    }
  }

  /**
   * A null ID is replaced by one the IM system computes from the recipients' JIDs. The draft
   * identifier is then ensured; because it is cached, only the first conversation ID seen decides
   * the draft file.
   */
  private void setConversationId(String conversationId) {
    sLog.d("setConversationId ", conversationId);

    mConversationId = conversationId;
    // With no conversation ID given, derive one from the recipients' JIDs.
    if (mConversationId == null) {
      String[] jids = IMUtils.jidsForRecipients(mRecipients, mIMSystem);
      mConversationId = IMSystemHolder.getIMSystem(mContext).conversationIdForJids(jids);
    }

    // the draft ID should only be generated after setting the conversation ID.
    // so that we know whether we should use conversation or not.
    getDraftIdentifier();
  }

  /**
   * Hides the group-chat button and label whenever an activity is attached; only
   * onToggleGroupChatModeClick shows them.
   */
  private void setGroupChatButton() {
    if (getActivity() != null) {
      hideGroupChatButton();
    }
  }

  /**
   * Labels the send button for MMS when an attachment is present and blanks it otherwise; does
   * nothing before the view exists or after detach.
   */
  private void setSendButtonLabel() {
    if (mSendButtonLabel != null && getActivity() != null) {
      Constants.getBoolean(getActivity(), "com.cysadex.cp.Gamma.GroupMessageAsMMS", true);
      if (mCurrentAttachmentFragment != null) {
        mSendButtonLabel.setText(R.string.send_button_mms);
      } else {
        mSendButtonLabel.setText("");
      }
    }
  }

  /**
   * True while the empty box is in single-line, ellipsized mode so a long hint fits; the first
   * edit turns multi-line back on.
   */
  private boolean mSendTextHintShowing;

  /**
   * Posted to the UI thread because this is also called from result receivers and the attachment
   * background thread. Enablement is shown by the icon; the button itself is only disabled while an
   * attachment is being added.
   */
  private void checkSendEnabled() {
    // Detached fragments do nothing, so a result arriving after the activity has gone causes no UI
    // work.
    final Activity activity = getActivity();
    if(activity != null) {
      activity.runOnUiThread(() -> {
        if (mSendButton != null) {
          // Button shows as active only if:
          // a) the contact allows IM
          // b) there is text that can be sent or an attachment
          // c) there are recipients
          // d) we're not in the middle of sending or adding an attachment
          boolean enabled;
          boolean addingAttachment;
          // Result receivers and the attachment thread change these flags, so they are read as one
          // consistent snapshot under the lock.
          synchronized (TextSender.this) {
            addingAttachment = mCurrentlyAddingAttachment;
            enabled = (contactAllowsIm()
                       && (mIMSystem.canSendText(mSendText.getText().toString())
                           || mCurrentAttachmentFragment != null)
                       && haveRemoteJidToSendTo()
                       && !mSending
                       && !mCurrentlyAddingAttachment);
          }
          // A press while the icon shows inactive still reaches onSendClick, which returns early
          // only while mSending is set.
          mSendButton.setEnabled(!addingAttachment);
          mSendButton.setImageResource(enabled ? R.drawable.active : R.drawable.send_icon);

          setSendButtonLabel();
        }
        setMessageEntryHint();
      });
    }
  }

  /**
   * An empty array counts as no recipient, as with a blank recipient field on the new-message
   * screen.
   */
  private boolean haveRemoteJidToSendTo() {
    return (mRecipients != null && mRecipients.length != 0);
  }

  /**
   * Inflated without a parent; setTextAreaHeight later sets the view's own height in its layout
   * params. Resetting mLineCount to -1 forces the next height calculation to relayout.
   */
  @SuppressLint("InflateParams")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mView = inflater.inflate(R.layout.text_send, null);
    mLineCount = -1;
    return mView;
  }

  /**
   * Looks up the views, wires the attachment button to the file-transfer picker, and sets the
   * initial button, picker and hint state. The created flag has to be set before the replay below,
   * because the setters touch views only when it is true.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    mSendButton = view.findViewById(R.id.chat_send);
    mIntegratedChatPickerButton = view.findViewById(R.id.integrated_chat_picker);
    mGroupChatButton = view.findViewById(R.id.contact_picker);
    mGroupChatLabel = view.findViewById(R.id.chat_group_label);
    mSendText = view.findViewById(R.id.chat_entry);
    mLengthIndicator = view.findViewById(R.id.chat_text_length);
    mLengthIndicator.setText(mIMSystem.textToLengthIndication(""));
    mSendButtonLabel = view.findViewById(R.id.chat_send_label);
    mAttachmentButton = view.findViewById(R.id.integrated_attachment_picker);
    mAttachmentButton.setOnClickListener(v -> pickFileTransfer());
    mSendButtonLabel.setText("");
    mAttachmentFragmentContainer =
      view.findViewById(R.id.attachment_fragment_container);

    checkSendEnabled();

    hideGroupChatButton();

    setIntegratedChatPicker();
    setMessageEntryHint();

    mIsViewCreated = true;

    // Recipients may have been set before the view existed, so apply them again now
    if (mRecipients != null) {
      // With a conversation ID the two-argument setter is replayed, which also re-runs the
      // group-room invitation check; without one the three-argument setter is replayed with its
      // stored flag and listener.
      if (mConversationId != null) {
        setRecipients(mRecipients, mConversationId);
      } else {
        setRecipients(mRecipients,
                      mRecipientsIncludesGroupContact,
                      mListener);
      }
    }
  }

  /**
   * Adds the input listeners that need the view inside its parents: the keyboard send action,
   * layout listeners that resize the text area, and the text watcher.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // From here on the application context is used, including by the draft preferences and by the
    // receivers built for later sends.
    mContext = getActivity().getApplicationContext();

    setTextAreaHeight();

    mSendText.setOnEditorActionListener((v, actionId, event) -> {
      boolean handled = false;

      // A hardware Enter key arrives as IME_NULL, so it sends as well; the action is consumed
      // either way so Enter never inserts a newline here.
      if ((actionId == EditorInfo.IME_ACTION_SEND) ||
          (actionId == EditorInfo.IME_NULL)) {

        if (mSendButton.isEnabled()) {
          InputMethodManager mgr = (InputMethodManager) getActivity().
            getSystemService(Context.INPUT_METHOD_SERVICE);

          if (mgr.isFullscreenMode()) {
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }

          onSendClick(true);
        }

        // Consume the action so it isn't handled again.
        handled = true;
      }

      return handled;
    });

    // One listener is shared by the box, this view and two ancestors, since a size change in any
    // of them alters the space the text area may use.
    View.OnLayoutChangeListener listener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        setTextAreaHeight();

    mSendText.addOnLayoutChangeListener(listener);
    mView.addOnLayoutChangeListener(listener);
    ((ViewGroup)mView.getParent()).addOnLayoutChangeListener(listener);
    ((ViewGroup)mView.getParent().getParent()).addOnLayoutChangeListener(listener);

    TextWatcher watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any text change reports composing, including the setText("") that clears the box after a
        // send.
        mChatState.setState(ChatState.composing);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (mSendTextHintShowing) {
          // Once the user starts typing, stop showing the hint as a single ellipsized line.
          mSendTextHintShowing = false;
          mSendText.setEllipsize(null);
          mSendText.setSingleLine(false);
          mSendText.setSelection(s.length());
        }
        checkSendEnabled();
        // On each edit the counter, send icon and height are brought into step with the text.
        mLengthIndicator.setText(String.valueOf(mIMSystem.textToLengthIndication(s.toString())));
        sLog.i("chars ", s.length(), " lines ", mSendText.getLineCount());
        setTextAreaHeight();
      }
    };

    mSendText.addTextChangedListener(watcher);

    mSendButton.setOnClickListener(v -> onSendClick(true));

    mGroupChatButton.setOnClickListener(v -> onToggleGroupChatModeClick());
  }

  /**
   * Flips the stored group-message-as-MMS preference, which defaults to true. Turning it on is
   * refused above ten recipients; for example, eleven recipients shows the too-many toast and
   * leaves the preference unchanged.
   */
  @SuppressLint("CommitPrefEdits")
  private void onToggleGroupChatModeClick() {
    boolean newGroupMode = !(Constants.getBoolean(getActivity(), "com.cysadex.cp.Gamma.GroupMessageAsMMS", true));

    if (newGroupMode && mRecipients.length > 10) {
      new ToastDisplayer(getActivity()).showToast(R.string.chat_too_many_recipients,
                                                  Toast.LENGTH_SHORT,
                                                  Gravity.NO_GRAVITY,
                                                  15);
    } else {
      // Set the new state in the preference
      Constants.putBoolean(getActivity(), "com.cysadex.cp.Gamma.GroupMessageAsMMS", newGroupMode);

      // Update our display of the group chat button and label to the new state.
      showGroupChatButton();

      setSendButtonLabel();

      showChatModeToast();
    }
  }

  private void showChatModeToast() {
  }

  /**
   * Shows the button and label with on or off artwork and text style according to the stored
   * preference.
   */
  private void showGroupChatButton() {
    if (Constants.getBoolean(getActivity(), "com.cysadex.cp.Gamma.GroupMessageAsMMS", true)) {
      mGroupChatButton.setImageResource(R.drawable.mms_group_on);
      Compat.setTextAppearance(getActivity(), mGroupChatLabel, R.style.CP_SmallButtonSubtitleOn);
    } else {
      mGroupChatButton.setImageResource(R.drawable.mms_group_off);
      Compat.setTextAppearance(getActivity(), mGroupChatLabel, R.style.CP_SmallButtonSubtitleOff);
    }
    mGroupChatButton.setVisibility(View.VISIBLE);
    mGroupChatLabel.setVisibility(View.VISIBLE);
  }

  /**
   * GONE rather than INVISIBLE, so the hidden button and label take no layout space.
   */
  private void hideGroupChatButton() {
    mGroupChatButton.setVisibility(View.GONE);
    mGroupChatLabel.setVisibility(View.GONE);
  }

  /**
   * Judges the whole list by its first recipient; an empty array counts as not SMS.
   */
  private boolean areRecipientsSms() {
    return mRecipients.length > 0 ? mRecipients[0].isSms() : false;
  }

  /**
   * Decides whether the IM/SMS picker icon is shown, which icon, and whether tapping it opens the
   * picker dialog. Everything stays hidden unless integrated SMS is enabled.
   */
  private void setIntegratedChatPicker() {
    boolean clickable = false;
    boolean show = false;
    int resourceId = R.drawable.disabled;

    if (IMHelper.isIntegratedSmsEnabled(mContext)) {

      // On the new-message screen the icon is display only: SMS or chat artwork from the first
      // recipient, or the disabled icon when there are none.
      if (getActivity() instanceof IMNewActivity) {
        // In the New Message context, this reflects the recipient type
        if (mRecipients != null && mRecipients.length > 0) {
          resourceId = areRecipientsSms() ? R.drawable.message_sms
                                          : R.drawable.message_chat;
        }
        show = true;
      } else {
        // Group chats, and conversations whose type has not been set, keep the picker hidden.
        if (mConversationType != IMConversationType.GROUP_CHAT && mConversationType != null) {
          // Set the picker state based on the current selection
          boolean pickingJid = false;
          boolean youHaveJids = false;
          // Roster requests always count as IM; otherwise the IM address must equal the current
          // selection's address.
          if (mConversationType == IMConversationType.ROSTER_REQUEST) {
            pickingJid = true;
          } else {
            // Show the JID as selected if it is the current picker selection.
            if (mJid != null && mCurrentPickerSelection != null) {
              pickingJid = mJid.equals(mCurrentPickerSelection.getAddress());
            }
          }

          youHaveJids = (mJid != null) ? true : false;

          int noOfSmsNumbers = (mSmsNumbers != null) ? mSmsNumbers.size() : 0;

          // Tappable only for a known contact with at least two addresses to choose from; for
          // example, one SMS number plus an IM address gives 1 + 1 = 2. With a single address the
          // icon just shows the current choice.
          if (mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT && (noOfSmsNumbers + (youHaveJids ? 1 : 0) > 1)) {
            clickable = true;
            resourceId = pickingJid ? R.drawable.im_picker : R.drawable.sms_picker;
          } else {
            resourceId = pickingJid ? R.drawable.im_picker : R.drawable.sms_picker;
          }

          // Let the host activity know about the picker state.
          if (mPickerChangedListener != null) {
            mPickerChangedListener.onPickerChanged(pickingJid);
          }

          show = true;
        }
      }

      if (clickable) {
        mIntegratedChatPickerButton.setOnClickListener(v -> {
            sLog.user("Clicked the IM/SMS picker");
            showRecipientPickerDialog();
          });
      } else {
        // Clearing the listener stops a previously tappable picker from opening the dialog once
        // the contact has fewer choices.
        mIntegratedChatPickerButton.setOnClickListener(null);
      }

      if (resourceId == R.drawable.disabled) {
        mIntegratedChatPickerButton.setImageResource(resourceId);
        mIntegratedChatPickerButton.setColorFilter(Color.parseColor("#25000000"));
      } else {
        mIntegratedChatPickerButton.setImageResource(resourceId);
      }
    }

    sLog.i("setIntegratedChatPicker: show ", show, ", resourceId ", resourceId, ", clickable ", clickable);
    mIntegratedChatPickerButton.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * Offers each SMS number, skipping values containing @, plus the IM address if there is one.
   * This fragment is set as the dialog's target and implements the selection listener, so a choice
   * arrives through onAddressSelected.
   */
  private void showRecipientPickerDialog() {
    ArrayList<IMRecipient> addresses = new ArrayList<IMRecipient>();

    if (mSmsNumbers != null) {
      for (Map.Entry<String, String> entry : mSmsNumbers.entrySet()) {
        // Crude for the moment, don't allow non-compliant SMS numbers.
        if (!entry.getValue().contains("@")) {
          addresses.add(IMRecipient.fromSmsWithType(null,
                                                    entry.getValue(),
                                                    mFormatter,
                                                    entry.getKey()));
        }
      }
    }

    if (mJid != null) {
      addresses.add(IMRecipient.fromJid(null, mJid));
    }

    IMRecipientPickerDialogFragment dialogFragment = IMRecipientPickerDialogFragment.newInstance(addresses);
    dialogFragment.setTargetFragment(this, 0);
    dialogFragment.show(getFragmentManager(), "recipient_picker");
  }

  /**
   * Picks the hint from the conversation and recipients: group room, none, one SMS recipient shown
   * with its formatted address, one IM recipient, or several. For one IM recipient, and whenever
   * integrated SMS is off, the box is disabled with a not-enabled hint if contactAllowsIm fails.
   */
  private void setMessageEntryHint() {
    if (IMHelper.isIntegratedSmsEnabled(mContext)) {
      if (IMHelper.isGroupIMEnabled(mContext) && GroupChatManager.isGroupChatRoomId(mConversationId)) {
        mSendText.setHint(R.string.send_hint_integrated_sms_im_participant);
      } else {
        if ((mRecipients == null) || (mRecipients.length == 0)) {
          mSendText.setHint(R.string.send_hint_integrated_sms_no_participants);
        } else if (mRecipients.length == 1) {
          if (areRecipientsSms()) {
            mSendText.setHint(getString(R.string.send_hint_integrated_sms_sms_participant,
                                        mRecipients[0].getAddressForDisplay(mFormatter)));
          } else {
            boolean enable = contactAllowsIm();
            mSendText.setEnabled(enable);
            mSendText.setHint(enable ? R.string.send_hint_integrated_sms_im_participant : R.string.im_not_enabled);
          }
        } else {
          mSendText.setHint(areRecipientsSms() ? R.string.send_hint_integrated_sms_sms_broadcast :
                            R.string.send_hint_integrated_sms_im_participant);
        }
      }

      // An empty box shows the hint on one ellipsized line; the text watcher undoes this on the
      // first edit.
      if (mSendText.length() == 0) {
        mSendText.setEllipsize(TextUtils.TruncateAt.END);
        mSendText.setSingleLine(true);
        mSendTextHintShowing = true;
      }

    } else {
      boolean enable = contactAllowsIm();
      mSendText.setEnabled(enable);
      mSendText.setHint(enable ? R.string.send_hint : R.string.im_not_enabled);
    }
  }

  /**
   * Sizes this fragment's view to fit the text and any attachment. Available space is the parent's
   * height minus the new-message recipient area, if present, and a 10 pixel margin. The height is
   * (line count + 1) line heights plus 10 and the attachment height, capped by that space, floored
   * at 48dp and clamped near five and a half lines.
   */
  private void setTextAreaHeight() {
    ViewGroup parent = (ViewGroup)mView.getParent();
    // Does nothing until the view is attached to a parent.
    if (parent != null) {
      int top_height = 0;
      for (int i = 0; i < parent.getChildCount(); i++) {
        View sibling = parent.getChildAt(i);
        if (sibling.getId() == R.id.im_new_msg) {
          top_height = sibling.getHeight();
          break;
        }
      }

      int full_height = parent.getHeight();

      final int vert_space = full_height - top_height - 10;

      int line_count = mSendText.getLineCount();

      // A box that has not been laid out reports zero lines; one is assumed.
      if (line_count == 0) {
        line_count = 1;
      }

      // Add an attachment slot if attachment exists.
      int attachment_size = (mCurrentAttachmentFragment != null) ?
          getResources().getDimensionPixelSize(R.dimen.mmsAttachmentHeight) :
          0;

      // For example, previous line count 2, line height 40 and no attachment give (2 + 1) × 40 +
      // 10 = 130 pixels.
      int computed_height = ((mLineCount + 1) * mSendText.getLineHeight()) + 10 +
          attachment_size;

      int requested_height;

      // mSpace is the value stored on the previous call, -1 at first, so the first pass usually
      // falls to the 48dp floor and the relayout it triggers corrects the height. Without a
      // recipient area one line height is kept back, e.g. space 600 with line height 40 caps at
      // 560.
      if (top_height == 0) {
        requested_height = Math.min(computed_height, mSpace - mSendText.getLineHeight());
      } else {
        requested_height = Math.min(computed_height, mSpace);
      }

      // Always draw the box at least 48dp high.
      if (requested_height < ViewUtils.dpToPx(getActivity(), 48)) {
        requested_height = ViewUtils.dpToPx(getActivity(), 48);
      }

      // Set maximum text area height to 5 lines plus half a line,
      // so user knows there's more text to see.
      int maxHeight = (mSendText.getLineHeight() * 5) + (mSendText.getLineHeight() / 2);
      // Once the box would reach five lines it is pinned at five and a half: with line height 40,
      // anything from 200 upward becomes 220, while 199 stays 199.
      if (requested_height >= mSendText.getLineHeight() * 5) {
        requested_height = maxHeight;
      }

      sLog.d("Full: ", full_height, " top: ", top_height, " space: ", vert_space,
             " line count: ", line_count, " current height: ", mView.getHeight(),
             " requested height: ", requested_height);

      // Relayout happens only when something changed; without these checks the layout listeners
      // would call back into this method on every pass.
      if (mLineCount != line_count ||
          vert_space != mSpace ||
          requested_height != mHeight ||
          requested_height != mView.getHeight()) {
        mLineCount = line_count;
        mSpace = vert_space;
        mHeight = requested_height;
        // Apply the new layout in a runnable posted to the UI thread.
        getActivity().runOnUiThread(() -> {
            // mHeight is read when the runnable runs, so a later call that lands before it takes
            // effect wins.
            ViewGroup.LayoutParams layout = mView.getLayoutParams();
            layout.height = mHeight;
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mView.setLayoutParams(layout);
            mSendText.requestLayout();
            mSendText.invalidate();
            mView.requestLayout();
            mView.invalidate();
            mView.getParent().requestLayout();
            mView.getParent().getParent().requestLayout();
          });
      }
    }
  }

  /**
   * A null parcel means text only. An attachment already showing is kept, because
   * useThisAttachment ignores a null URI.
   */
  void useThisTextAndAttachment(String text, AttachmentParcel attachmentParcel) {
    String uri = null;
    String mimeType = null;
    String fileName = null;
    if (attachmentParcel != null) {
      uri = attachmentParcel.getUri();
      mimeType = attachmentParcel.getMimeType();
      fileName = attachmentParcel.getFileName();
    }
    useThisTextAndAttachment(text, uri, mimeType, fileName);
  }

  /**
   * Set draft text and attachment information.
   * @param text draft text
   * @param uri uri for image or video attachment. Can be null or empty for no attachment.
   * @param mimeType MIME type of file specified by @p uri
   * @param fileName name for attachment file
   */
  void useThisTextAndAttachment(String text, String uri, String mimeType, String fileName) {
    // The box contents are replaced and the same text is saved as the draft at once, so the draft
    // matches what is shown; null text clears both.
    mSendText.setText("");
    if (text != null) {
      mSendText.append(text);
      mLengthIndicator.setText(String.valueOf(mIMSystem.textToLengthIndication(text)));
      saveDraftText(text);
    }
    else {
      mLengthIndicator.setText(String.valueOf(mIMSystem.textToLengthIndication("")));
      saveDraftText("");
    }

    useThisAttachment(uri, mimeType, fileName);
  }

  /**
   * Use attachment information for draft.
   * @param uri uri for image or video attachment. Can be null or empty for no attachment.
   * @param mimeType MIME type of file specified by @p uri
   * @param fileName name for attachment file
   */
  private void useThisAttachment(String uri, String mimeType, String fileName) {
    // An empty string counts as no attachment, which is how cleared drafts store it.
    if ((uri != null) && (uri.length() > 0)) {
      // This might be an attachment - find out the type and add it if we can.
      AttachmentFragment attachmentFragment = null;

      try {
        // Try to open the attachment and close it again to check the uri is valid and accessible.
        InputStream is = getActivity().getContentResolver().openInputStream(Uri.parse(uri));
        CloseableUtils.safeClose(is);

        // The MIME type chooses the preview fragment; unknown or missing types still get an
        // unsupported-attachment fragment, so the attachment is kept and sendable.
        switch (AttachmentType.fromMimeType(mimeType)) {
          case IMAGE:
            attachmentFragment = MmsImageAttachmentFragment.newInstance(Uri.parse(uri),
                                                                        mimeType,
                                                                        fileName);
            break;
          case VIDEO:
            attachmentFragment = MmsVideoAttachmentFragment.newInstance(Uri.parse(uri),
                                                                        mimeType,
                                                                        fileName);
            break;
          case AUDIO:
            attachmentFragment = MmsAudioAttachmentFragment.newInstance(Uri.parse(uri),
                                                                        mimeType,
                                                                        fileName);
            break;
          case UNKNOWN:
          case NONE:
            attachmentFragment = MmsUnsupportedAttachmentFragment.newInstance(Uri.parse(uri),
                                                                              mimeType,
                                                                              fileName);
        }

        if (attachmentFragment != null) {
          attachmentFragment.setArgsAndTarget(Uri.parse(uri),
                                              fileName,
                                              mimeType,
                                              this);
          sLog.i("Created new fragment for: ", uri,
                 " filename: ", fileName);
          // updateLayout is false because height and send state are refreshed below for both the
          // added and the skipped case.
          refreshAfterAttachmentChange(attachmentFragment, false);
        }
      } catch (Exception e) {
        // On error the attachment is not added
        sLog.exception("Exception checking for " + uri, e);
      }
    }
    checkSendEnabled();
    setTextAreaHeight();
  }

  /**
   * Written asynchronously with apply to the current draft file; an empty string clears the draft
   * text.
   */
  private void saveDraftText(String text) {
    sLog.i("Save draft text: ", text,
           " using ID ", getDraftIdentifier());
    formPreferenceName().edit().putString(DRAFT_MESSAGE, text).apply();
  }

  /**
   * Missing keys read as empty, which leaves the box empty and adds no attachment.
   */
  private void restoreDraft() {
    final SharedPreferences prefs = formPreferenceName();
    final String draftMessage = prefs.getString(DRAFT_MESSAGE, "");
    sLog.d("Restore draft text: ", draftMessage);

    useThisTextAndAttachment(draftMessage,
                             prefs.getString(DRAFT_ATTACHMENT_URI, ""),
                             prefs.getString(DRAFT_ATTACHMENT_MIME_TYPE, ""),
                             prefs.getString(DRAFT_ATTACHMENT_FILENAME, ""));
  }

  /**
   * Each resume replaces the box contents with the saved draft; onPause saved the same text, so a
   * pause and resume round trip keeps it.
   */
  @Override
  public void onResume() {
    super.onResume();

    mContext = getActivity().getApplicationContext();

    restoreDraft();

    mChatState.setState(ChatState.active);
  }

  /**
   * Also unregisters any participants observer left registered by invitations still in progress.
   */
  @Override
  public void onDestroy() {
    mChatState.stop();

    unregisterParticipantsTableInvitationObserver();

    super.onDestroy();
  }

  /**
   * New-message drafts use one identifier per user with no conversation, so an unsent new message
   * stays put whichever recipients are typed.
   */
  private String getDraftIdentifier() {
    if (mDraftIdentifier == null) {
      if (getActivity() instanceof IMNewActivity) {
        // On the new message screen the draft is not tied to a conversation.
        mDraftIdentifier = IMUtils.getDraftIdentifier(mUsername, null);
      } else {
        mDraftIdentifier = IMUtils.getDraftIdentifier(mUsername, mConversationId);
      }
    }

    return mDraftIdentifier;
  }

  /**
   * Returns the private preferences file named by the draft identifier; every draft read and write
   * goes through it.
   */
  private SharedPreferences formPreferenceName() {
    return mContext.getSharedPreferences(getDraftIdentifier(),
                                         Context.MODE_PRIVATE);
  }

  /**
   * Text is saved untrimmed; attachment state is already in the draft, written by
   * refreshAfterAttachmentChange.
   */
  @Override
  public void onPause() {
    // Save any typed text as the draft.
    saveDraftText(mSendText.getText().toString());

    mChatState.setState(ChatState.gone);

    super.onPause();
  }

  /**
   * The current attachment fragment writes its own draft entries; with no attachment the three
   * keys are blanked.
   */
  private void saveCurrentAttachmentToDraft(Context context) {
    String draftIdentifier = getDraftIdentifier();
    final SharedPreferences.Editor editor = formPreferenceName().edit();
    if (mCurrentAttachmentFragment != null) {
      mCurrentAttachmentFragment.saveToDraft(context,
                                             editor,
                                             draftIdentifier);
    } else {
      sLog.i("Clearing draft fragment: ", draftIdentifier);
      editor.putString(DRAFT_ATTACHMENT_URI, "");
      editor.putString(DRAFT_ATTACHMENT_MIME_TYPE, "");
      editor.putString(DRAFT_ATTACHMENT_FILENAME, "");
    }
    editor.apply();
  }

  /**
   * Entry point for the send button, the keyboard action and the resend after invitations. It
   * returns at once while a send is outstanding, and on the new-message screen the host must first
   * tidy typed recipients. With initiateSend it chooses mSendAs and may divert into group chat
   * creation, leaving the text and attachment in place for the later resend; with false it keeps
   * the mSendAs already chosen.
   */
  public void onSendClick(boolean initiateSend) {
    sLog.i("onSendClick", initiateSend ? " initiateSend" : "");
    int textLength;
    synchronized(this) {
      if (mSending) {
        return;
      }

      // If we're running on the new message activity then before we actually do the send
      // we should tidy up everything in the contact view, so that any last typed
      // recipients are included in the send.
      if ((getActivity() instanceof IMNewActivity)) {
          boolean couldSend = ((IMNewActivity)getActivity()).tidyContactsWhenSendPressed();
          if (!couldSend) {
            return;
          }
      }

      // The trimmed text is sent and measured; whitespace-only input becomes empty and is
      // dispatched only with an attachment.
      String text = mSendText.getText().toString().trim();

      Uri attachmentUri = null;
      String attachmentMimeType = null;
      String attachmentFileName = null;

      if (mCurrentAttachmentFragment != null && mCurrentAttachmentFragment.getAttachmentUri() != null) {
        attachmentUri = mCurrentAttachmentFragment.getAttachmentUri();
        attachmentMimeType = mCurrentAttachmentFragment.getAttachmentMimeType();
        attachmentFileName = mCurrentAttachmentFragment.getAttachmentFileName();
      }

      AttachmentType attachmentType = AttachmentType.NONE;
      if (mCurrentAttachmentFragment != null) {
        attachmentType = AttachmentType.fromMimeType(mCurrentAttachmentFragment.
                                                     getAttachmentMimeType());
      }

      if (initiateSend) {
        // An existing group room takes the message directly.
        if (IMHelper.isGroupIMEnabled(mContext) &&
            mConversationId != null &&
            GroupChatManager.isGroupChatRoomId(mConversationId)) {
          mSendAs = Constants.SEND_AS_GROUP_CHAT;
        }
        // Multiple SMS recipients are not sent as a group chat
        else if (!IMHelper.isGroupIMEnabled(mContext) ||
                  mRecipients == null ||
                  (!mRecipientsIncludesGroupContact &&
                   (mRecipients.length <= 1 || areRecipientsSms()))) {
          // Individual sends: the stored ID is dropped so setConversationId derives one from the
          // recipients, then SMS or IM is chosen.
          setConversationId(null);
          setSendAsForNonGroupIM(attachmentUri);
        } else {
          // Several IM recipients or a group contact: the room is created first, and
          // completeInvitationHandling later calls onSendClick(false) to send the text and
          // attachment still in the box.
          mSendAs = Constants.SEND_AS_GROUP_CHAT;
          createGroupChat();
          return;
        }
      }

      // Kick off the work.
      mSendText.setText("");

      // The attachment fragment is removed and its draft keys blanked before dispatch; its URI,
      // name and type were captured above.
      refreshAfterAttachmentChange(null, true);
      checkSendEnabled();

      // Reset for this batch; each dispatched send then raises mOutstanding by one.
      mFailed = false;
      mOutstanding = 0;

      sendTextAndAttachment(text, attachmentUri, attachmentMimeType, attachmentFileName, attachmentType);

      textLength = text.length();
    }
    // Done outside the lock; chat-state work does not touch the send counters.
    mChatState.setState(ChatState.active);

    // Add an analytics event for the message length
    sLog.user("Send chat message length ", textLength);
    AnalyticsAgent.logEvent("IM send message", "message length", textLength);
  }

  /**
   * More than one recipient is sent as SMS and exactly one as individual IM, e.g. two recipients
   * give SEND_AS_SMS; null recipients keep the previous value.
   */
  private void setSendAsForNonGroupIM(Uri attachmentUri) {
    if (mRecipients != null) {
      boolean isGroupMessage = (mRecipients.length > 1);
      mSendAs = isGroupMessage ?
        Constants.SEND_AS_SMS :
        Constants.SEND_AS_INDIVIDUAL_IM;
    }
  }

  private ChatStateUpdater mChatState;

  private void sendTextOnly(String text, IMRecipient[] recipients, String conversationId, boolean suppressChatStart) {
    sendTextAndAttachment(text, null, null, null, null, recipients, conversationId, suppressChatStart);
  }

  /**
   * Dispatches one send to the service for the given recipients and conversation. It counts the
   * send as outstanding, builds a SendResultReceiver holding everything needed to restore the
   * message, and starts the service; the receiver runs on mHandler when the service reports back.
   * suppressChatStart stops the new-message screen from opening a conversation, as when SMS goes
   * to several people one by one.
   */
  private void sendTextAndAttachment(String text, Uri attachmentUri, String attachmentMimeType, String attachmentFileName, AttachmentType attachmentType,
      IMRecipient[] recipients, String conversationId, boolean suppressChatStart) {
    synchronized(this) {
      mOutstanding += 1;
      if (mOutstanding != 0) {
        mSending = true;
      }
    }

    String jids[] = new String[recipients.length];
    for (int i = 0; i < recipients.length; i++) {
      // Each JID is converted for MMS only when mSendAs says MMS.
      jids[i] = mIMSystem.convertJidToJid(recipients[i].getJid(mIMSystem), mSendAs == Constants.SEND_AS_MMS);
    }

    // A contact ID is looked up only for a single recipient; several give 0, which success treats
    // as no contact.
    long contactId = (recipients.length == 1) ? recipients[0].getContactId(mContext) : 0;

    boolean isNewChat = (getActivity() instanceof IMNewActivity);

    // Draft preferences are captured now, so a later failure writes back into this conversation's
    // draft file.
    final SharedPreferences preferences = formPreferenceName();

    long attachmentSize = 0L;
    String attachmentUriString = null;
    if (attachmentUri != null) {
      attachmentSize = IMProcessor.getAttachmentSize(mContext, attachmentUri);
      attachmentUriString = attachmentUri.toString();
    }

    // A send clears the user's picker choice, letting setPickerTo follow incoming conversations
    // again.
    mUserHasChangedPickerSelectionSinceLastSend = false;

    SendResultReceiver result = new SendResultReceiver(mContext,
                                                       mHandler,
                                                       preferences,
                                                       isNewChat,
                                                       text,
                                                       attachmentUriString,
                                                       attachmentMimeType,
                                                       attachmentFileName,
                                                       attachmentType,
                                                       attachmentSize,
                                                       jids,
                                                       conversationId,
                                                       contactId,
                                                       !suppressChatStart);

    Intent intent = new Intent(getActivity(), AccessionService.class)
      .setAction("com.cysadex.cp.Gamma.im.action.SEND_MESSAGE")
      .putExtra(Intent.EXTRA_TEXT, text)
      .putExtra("receiver", result)
      .putExtra("remote jids", jids)
      .putExtra("conversation id", conversationId)
      .putExtra("send_as", mSendAs);
    if (attachmentUri != null) {
      intent.putExtra("attachment", attachmentUri.toString());
    }

    // Scroll the list of messages to the newly sent message
    if (mChatHistoryListView != null) {
      // Posted so the list scrolls once pending updates are applied; selection goes to the last
      // index, count minus one.
      mChatHistoryListView.post(() -> mChatHistoryListView.setSelection(mChatHistoryListView.getCount() - 1));
    }

    getActivity().startService(intent);
  }

  /**
   * Chooses how a send is split. Full attachment storage stops it with a toast. With integrated
   * SMS, a one-to-one conversation sends only to the picker selection, several SMS recipients each
   * get their own send and conversation, and anything else goes as one send to all recipients.
   */
  private void sendTextAndAttachment(String text, Uri attachmentUri,
                                     String attachmentMimeType, String attachmentFileName,
                                     AttachmentType attachmentType) {
    if ((attachmentUri != null) && IMProvider.attachmentStorageIsFull(mContext)) {
      new ToastDisplayer(getActivity()).showToastTop(R.string.attachment_storage_full_for_send, Toast.LENGTH_LONG);
      return;
    }

    // We've got here with no way to send anything.  Bale out and give up.
    if (((text.length() == 0) && (attachmentUri == null)) || (mRecipients == null)) {
      // Nothing is dispatched, so mSending stays false and mOutstanding stays 0.
      sLog.e("sendTextAndAttachment - no way to send!");
    } else if (IMHelper.isIntegratedSmsEnabled(mContext)) {
      if (mConversationType == IMConversationType.ONE_TO_ONE_NO_CONTACT ||
          mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT ||
          mConversationType == IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS) {
        // For one-to-one conversations the picker selection, not mRecipients, is the target, so
        // mCurrentPickerSelection has to be set before sending here.
        IMRecipient[] recipient = { mCurrentPickerSelection };
        mSendAs = recipient[0].isSms() ? Constants.SEND_AS_SMS : Constants.SEND_AS_INDIVIDUAL_IM;

        String jid = mCurrentPickerSelection.getJid(mIMSystem);
        sendTextAndAttachment(text, attachmentUri, attachmentMimeType, attachmentFileName, attachmentType,
                              recipient, mIMSystem.conversationIdForJid(jid), false);
      } else if (areRecipientsSms()) {
        if (mRecipients.length > 1) {
          // Send multiple SMS messages individually.
          new ToastDisplayer(getActivity()).showToast(R.string.chat_send_as_individual,
                                                      Toast.LENGTH_SHORT,
                                                      Gravity.NO_GRAVITY,
                                                      5);
        }

        // For example, three SMS recipients give three sends, mOutstanding reaches 3, and each
        // passes suppressChatStart true so none opens a conversation.
        for (IMRecipient recipient : mRecipients) {
          IMRecipient[] rs = { recipient };
          mSendAs = Constants.SEND_AS_SMS;

          // Each recipient gets its own conversation ID.
          String jid = recipient.getJid(mIMSystem);
          sendTextAndAttachment(text, attachmentUri, attachmentMimeType, attachmentFileName, attachmentType,
                                rs, mIMSystem.conversationIdForJid(jid), mRecipients.length > 1);
        }
      } else {
        sendTextAndAttachment(text, attachmentUri, attachmentMimeType, attachmentFileName, attachmentType,
                              mRecipients, mConversationId, false);
      }
    } else
      sendTextAndAttachment(text, attachmentUri, attachmentMimeType, attachmentFileName, attachmentType,
                            mRecipients, mConversationId, false);
  }

  /**
   * Marks creation in progress; removeOfflineBuddies returns false, so this goes straight on to
   * asking for a subject.
   */
  private void createGroupChat() {
    mCreatingGroupChat = true;

    if (!removeOfflineBuddies(mRecipients)) {
      readyToCreateGroupChat();
    }
  }

  /**
   * The subject dialog is prefilled with the default group name; its positive button continues in
   * completeCreateGroupChat.
   */
  private void readyToCreateGroupChat() {
    IMSetConversationSubjectDialogFragment dialogFragment =
        IMSetConversationSubjectDialogFragment.newInstance(this,
                                                           null,
                                                           GroupChatManager.getNewGroupChatDefaultSubject(getActivity()));
    dialogFragment.show(getFragmentManager(), "set_conversation_subject");
  }

  @Override
  public void onSetConversationSubjectNegativeClick() {
  }

  @Override
  public void onSetConversationSubjectPositiveClick(String oldSubject, String newSubject) {
    completeCreateGroupChat(newSubject);
  }

  /**
   * Pauses buddy updates, shows the blocking progress dialog and asks the service to create a room
   * with this subject for all recipients; CreateMUCResultReceiver continues with invitations on
   * success.
   */
  private void completeCreateGroupChat(String subject) {
    if (mListener != null) {
      // Stop buddy updates while the group chat is being created.
      mListener.inhibitBuddyChangeListeners();
    }

    showInvitationActivityProgress();

    CreateMUCResultReceiver result = new CreateMUCResultReceiver(mHandler,
                                                                 mRecipients);

    String jids[] = IMUtils.jidsForRecipients(mRecipients, mIMSystem);

    Intent intent = new Intent(getActivity(), AccessionService.class)
      .setAction("com.cysadex.cp.Gamma.im.action.CREATE_GROUP_CHAT")
      .putExtra("receiver", result)
      .putExtra("remote jids", jids)
      .putExtra("subject", subject);

    getActivity().startService(intent);
  }

  /**
   * Returns true when the caller should stop and wait; it returns false, so both callers carry on.
   */
  private boolean removeOfflineBuddies(IMRecipient[] prospectiveRecipients) {
    return false;
  }

  /**
   * Reads the first roster row for the recipient's JID; no cursor or no row counts as offline.
   */
  private boolean isBuddyOnline(IMRecipient recipientJid) {
    boolean online = false;

    Uri rosterUri = null;

    rosterUri = IMUtils.getRosterUri(recipientJid.getJid(mIMSystem));

    try (Cursor cursor = ManagedCursor.query(mContext.getContentResolver(),
                                             rosterUri,
                                             JidRosterEntry.RosterQuery.PROJECTION)) {
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          JidRosterEntry jidRoster = JidRosterEntry.fromRosterEntry(mContext, cursor);
          online = jidRoster.presence.isOnline;
        }
      }
    }

    return online;
  }

  /**
   * Watches this room's participant rows, including descendant URIs; once none is still in invited
   * status it stops the timer and completes. The URI is built from mConversationId at
   * registration, so the room ID must already be set.
   */
  private void registerParticipantsTableInvitationObserver() {
    mParticipantsTableInvitationObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        if (mConversationId != null && allInviteesAccepted()) {
          killInvitationTimer();
          completeInvitationHandling();
        }
      }
    };

    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, mConversationId);
    mContext.getContentResolver().registerContentObserver(uri,
                                                          true,
                                                          mParticipantsTableInvitationObserver);
  }

  private void unregisterParticipantsTableInvitationObserver() {
    if (mParticipantsTableInvitationObserver != null) {
      mContext.getContentResolver().unregisterContentObserver(mParticipantsTableInvitationObserver);
      mParticipantsTableInvitationObserver = null;
    }
  }

  /**
   * True unless some participant row is still invited; an empty or missing table counts as all
   * accepted.
   */
  private boolean allInviteesAccepted() {
    boolean allInviteesAccepted = true;

    try (Cursor participants = ManagedCursor.query(mContext.getContentResolver(),
                                                   Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI,
                                                                        mConversationId),
                                                   IMDBDefinition.ParticipantsTable.PROJECTION)) {
      while ((participants != null) && (participants.moveToNext())) {
        int status = participants.getInt(IMDBDefinition.ParticipantsTable.COL_STATUS);

        // A status of 1 means the invitation is still pending.
        if (status == IMDBDefinition.ParticipantsTable.STATUS_INVITED) {
          allInviteesAccepted = false;
          break;
        }
      }
    }

    return allInviteesAccepted;
  }

  /**
   * A cancelled Timer cannot schedule again, so a fresh one replaces any running timer. The task
   * runs on the timer's thread and posts completion to the UI thread.
   */
  private void startInvitationTimer() {
    // If the timer has already been created kill it and start another.
    if (mInvitationTimer == null) {
      mInvitationTimer = new Timer();
    } else  {
      mInvitationTimer.cancel();
      mInvitationTimer = new Timer();
    }

    mInvitationTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // If the activity has gone the completion is skipped, but the timer is still released.
        if (getActivity() != null) {
          getActivity().runOnUiThread(() -> completeInvitationHandling());
        }
        killInvitationTimer();
      }
    }, 5000);
  }

  private void killInvitationTimer() {
    if (mInvitationTimer != null) {
      mInvitationTimer.cancel();
      mInvitationTimer = null;
    }
  }

  /**
   * Ends an invitation round from either the observer or the timer: hides progress, stops
   * observing, asks the service to handle invitees who did not answer, then sends any held
   * message. Clearing mCreatingGroupChat before onSendClick(false) means a second completion does
   * not send twice.
   */
  private void completeInvitationHandling() {
    hideInvitationActivityProgress();
    unregisterParticipantsTableInvitationObserver();
    addGroupItemTableEntriesForNonRespondingInvitees();

    // Now send any message attached to the outgoing invitation.
    if (mCreatingGroupChat) {
      mCreatingGroupChat = false;
      onSendClick(false);
    }
  }

  /**
   * Any earlier dialog is dismissed first so only one is tracked; the dialog cannot be cancelled,
   * so it stays until completion or abandonment.
   */
  private void showInvitationActivityProgress() {
    hideInvitationActivityProgress();
    mInvitationActivityProgress = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
    mInvitationActivityProgress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
    mInvitationActivityProgress.setIndeterminate(true);
    mInvitationActivityProgress.setCancelable(false);
    mInvitationActivityProgress.show();
  }

  private void hideInvitationActivityProgress() {
    if (mInvitationActivityProgress != null) {
      mInvitationActivityProgress.dismiss();
      mInvitationActivityProgress = null;
    }
  }

  /**
   * Service request keyed by the current room ID.
   */
  private void addGroupItemTableEntriesForNonRespondingInvitees() {
    Intent intent = new Intent(getActivity(), AccessionService.class)
      .setAction("com.cysadex.cp.Gamma.im.action.HANDLE_NON_RESPONDING_INVITEES")
      .putExtra("conversation id", mConversationId);

    getActivity().startService(intent);
  }

  /**
   * The observer is registered before the invitations go out, so an acceptance arriving quickly is
   * not missed; the five-second fallback timer starts afterwards.
   */
  private void inviteProspectiveParticipants(IMRecipient[] prospectiveParticipants,
                                             CreateMUCResultReceiver result) {
    if (result == null) {
      result = new CreateMUCResultReceiver(mHandler,
                                           prospectiveParticipants);
    }

    registerParticipantsTableInvitationObserver();

    String jids[] = IMUtils.jidsForRecipients(prospectiveParticipants, mIMSystem);

    Intent intent = new Intent(getActivity(), AccessionService.class)
      .setAction("com.cysadex.cp.Gamma.im.action.INVITE_GROUP_CHAT_PARTICIPANTS")
      .putExtra("receiver", result)
      .putExtra("conversation id", mConversationId)
      .putExtra("remote jids", jids);

    getActivity().startService(intent);

    // Start a timer so that even if no changes to the participants table are detected we
    // still complete invitation handling after a certain period of time.
    startInvitationTimer();
  }

  /**
   * Only acts while a creation is in progress, so failures of ordinary sends leave the dialog and
   * buddy updates alone.
   */
  private void abandonCreatingGroupChat() {
    if (mCreatingGroupChat) {
      mCreatingGroupChat = false;
      hideInvitationActivityProgress();
      mListener.restartBuddyChangeListeners();
    }
  }

  /**
   * Lists online and offline contacts; the dialog's result comes back through
   * onFinishIMCannotAddContactsChooserDialog.
   */
  private void showOfflineBuddiesPopup(ArrayList<IMRecipient> onlineBuddies, ArrayList<IMRecipient> offlineBuddies) {
    IMCannotAddContactsDialogFragment dialogFragment =
        IMCannotAddContactsDialogFragment.newInstance(this, onlineBuddies, offlineBuddies, false);
    dialogFragment.show(getFragmentManager(), "attachment_type_chooser");
  }
  /**
   * Continues with the contacts the dialog returns: to the subject dialog when creating a room,
   * otherwise to invitations. An empty list stops here.
   */
  @Override
  public void onFinishIMCannotAddContactsChooserDialog(IMCannotAddContactsDialogFragment dialog, List<IMRecipient> contacts) {
    dialog.dismiss();
    if (!contacts.isEmpty()) {
      if (mCreatingGroupChat) {
        readyToCreateGroupChat();
      }
      else {
        startInvitationHandling(contacts.toArray(new IMRecipient[contacts.size()]));
      }
    }
  }

  public void requestFocus() {
    mSendText.requestFocus();
    setTextAreaHeight();
  }

  /**
   * Refused when attachment storage is full, or when adding a second attachment; replacement
   * passes true to skip the one-attachment check.
   */
  public void displayAttachmentTypeChooser(boolean isReplacingAttachment) {
    if (IMProvider.attachmentStorageIsFull(mContext)) {
      new ToastDisplayer(getActivity()).showToastTop(R.string.attachment_storage_full_for_send,
                                                     Toast.LENGTH_LONG);
    } else if (!isReplacingAttachment && (mCurrentAttachmentFragment != null)) {
      // Can't add when one exists
      new ToastDisplayer(getActivity()).showToastTop(R.string.message_limited_to_one_attachment,
                                                     Toast.LENGTH_LONG);
    } else {
      MmsAttachmentTypeChooserDialogFragment dialogFragment =
        MmsAttachmentTypeChooserDialogFragment.newInstance(this);
      dialogFragment.show(getFragmentManager(), "attachment_type_chooser");
    }
  }

  /**
   * Maps the chooser's choice to a picker or capture intent; the same constants come back as
   * request codes in onActivityResult.
   */
  @Override
  public void onFinishMmsAttachmentTypeChooserDialog(Integer resultCode) {
    if (resultCode == MmsAttachmentTypeChooserDialogFragment.MMS_PICK_PHOTO_CHOICE) {
      sLog.i("user chose to pick photo");
      pickPhotoAttachment();
    } else if (resultCode == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE) {
      sLog.i("user to take photo");
      capturePhotoAttachment();
    } else if (resultCode == MmsAttachmentTypeChooserDialogFragment.MMS_PICK_AUDIO_CHOICE) {
      sLog.i("user chose to pick audio");
      pickAudioAttachment();
    } else if (resultCode == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_AUDIO_CHOICE) {
      sLog.i("user chose to capture audio");
      captureAudioAttachment();
    } else if (resultCode == MmsAttachmentTypeChooserDialogFragment.MMS_PICK_VIDEO_CHOICE) {
      sLog.i("user chose to pick video");
      pickVideoAttachment();
    } else if (resultCode == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_VIDEO_CHOICE) {
      sLog.i("user chose to capture video");
      captureVideoAttachment();
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    sLog.lifecycle("onAttach: ", activity);
    mContext = activity;
  }

  /**
   * Turns a picker or camera result into an attachment fragment through the handle methods; file
   * transfers return none, being sent at once. A new fragment gets its URI, name and type, the
   * send button is disabled, and the fragment is added on a background thread, where
   * refreshAfterAttachmentChange clears the adding flag and re-enables sending.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    AttachmentFragment newFragment = null;

    switch (requestCode) {
      case MmsAttachmentTypeChooserDialogFragment.MMS_PICK_PHOTO_CHOICE:
        newFragment = handleImagePicked(resultCode, intent);
        break;
      case MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE:
        newFragment = handleImageCaptured(resultCode);
        break;
      case MmsAttachmentTypeChooserDialogFragment.MMS_PICK_AUDIO_CHOICE:
        newFragment = handleAudioPicked(resultCode, intent);
        break;
      case MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_AUDIO_CHOICE:
        newFragment = handleAudioCaptured(resultCode, intent);
        break;
      case MmsAttachmentTypeChooserDialogFragment.MMS_PICK_VIDEO_CHOICE:
        newFragment = handleVideoPicked(resultCode, intent);
        break;
      case MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_VIDEO_CHOICE:
        newFragment = handleVideoCaptured(resultCode, intent);
        break;
      case MmsAttachmentTypeChooserDialogFragment.FILE_TRANSFER_PICKER:
        newFragment = handleFilePicked(resultCode, intent);
        break;
    }

    if (newFragment != null) {
      // If there's a new fragment, then fully process it
      final AttachmentFragment finalNewFragment = newFragment;
      final Uri attachmentUri;
      final boolean deleteFileIsTemp;

      // A captured photo is in our own file; otherwise use the returned data.
      if (requestCode == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE) {
        // The camera wrote to the file chosen in capturePhotoAttachment, so that file is used and
        // deleted once the attachment has been added.
        attachmentUri = mImageCaptureFileUri;
        deleteFileIsTemp = true;
      } else {
        attachmentUri = intent.getData();
        deleteFileIsTemp = false;
      }

      // Try to persist the read permission grant for the attachment.
      try {
        // The read flag comes from the host activity's launch intent, not from the result.
        // Failures here are only logged, and the attachment is still added.
        int takePersistableFlags =
            ((getActivity().getIntent().getFlags() &
              Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) ?
            Intent.FLAG_GRANT_READ_URI_PERMISSION : 0;

        getActivity().getContentResolver()
            .takePersistableUriPermission(attachmentUri,
                                          takePersistableFlags);

        List<UriPermission> permissions = getActivity().getContentResolver()
                                                       .getPersistedUriPermissions();
        sLog.i("got permissions ", permissions);
      } catch (Exception e) {
        sLog.d("Exception persisting permission grant", e);
      }

      String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), attachmentUri);

      newFragment.setArgsAndTarget(attachmentUri,
                                   IMProvider.filenameFromUri(getActivity().getContentResolver(),
                                                              attachmentUri),
                                   mimeType,
                                   this);

      // Marked as adding on the UI thread before the background work starts, so checkSendEnabled
      // and the fragment show the busy state at once.
      newFragment.setCurrentlyAddingAttachment(true);
      mSendButton.setEnabled(false);
      mCurrentlyAddingAttachment = true;

      // The actual refresh needs to be done on a background thread
      new Thread() {
        @Override
        public void run() {
          sLog.i("Adding attachment ", attachmentUri, " on background thread");
          // Runs off the UI thread; checkSendEnabled posts its view changes back, and the fragment
          // transaction is committed allowing state loss.
          refreshAfterAttachmentChange(finalNewFragment, true);
          sLog.i("Finished adding attachment ", attachmentUri);

          if (deleteFileIsTemp) {
            // Only the camera's own file is deleted; picked content belongs to its provider.
            File toDelete = new File(attachmentUri.getPath());
            boolean result = toDelete.delete();
            sLog.i((result ? "Succeeded" : "Failed"), " deleting ", attachmentUri);
          }
        }
      }.start();
    }
  }

  /**
   * Accepts the picked item only if its MIME type maps to an image; GIFs also get the warning
   * toast. Any other result, a missing URI or a non-image returns null.
   */
  private AttachmentFragment handleImagePicked(int resultCode, Intent intent) {
    if (resultCode == android.app.Activity.RESULT_OK) {
      if (intent.getData() == null) {
        sLog.i("Image pick - null returned");
      } else {
        // Only accept the picked item if it is an image.
        String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), intent.getData());
        if (AttachmentType.fromMimeType(mimeType) == AttachmentType.IMAGE) {
          sLog.d("pick result ", intent);
          sLog.i("User picked a photo");
          MmsImageAttachmentFragment newImage =
              MmsImageAttachmentFragment.newInstance(mContext, intent.getData());
          maybeShowGifWillBeSentAsImageToast(mimeType, getActivity());
          return newImage;
        } else {
          new ToastDisplayer(getActivity()).showToastTop(
                                          R.string.mms_cannot_infer_attachment_type,
                                          Toast.LENGTH_LONG);
        }

      }
    }
    return null;
  }

  /**
   * A picked file is sent straight to the first recipient as a file transfer and never becomes an
   * attachment, so this returns null on every path.
   */
  private AttachmentFragment handleFilePicked(int resultCode, Intent intent) {
    if (resultCode == android.app.Activity.RESULT_OK) {
      Uri toShare = intent.getData();
      if (toShare == null) {
        sLog.i("File pick - null returned");
        new ToastDisplayer(getActivity()).showToast(R.string.ft_file_selection_failed,
                                                    Toast.LENGTH_LONG);
        return null;
      } else {
        sLog.d("pick result ", intent);
        // Send the picked file to the first recipient as a file transfer.
        IMRecipient firstRecipient = (mRecipients != null && mRecipients.length > 0) ? mRecipients[0] : null;

        if (firstRecipient != null) {
          sLog.user("Selected ", toShare, " for transfer");

          IMHelper.sendFileTransfer(mContext,
                                    toShare,
                                    firstRecipient.getJid(mIMSystem));
        } else {
          sLog.e("Attempted to start file transfer to null recipient: ", toShare);
        }
      }

    } else {
      sLog.i("Picker activity returned ", resultCode);
    }
    return null;
  }

  /**
   * Accepts the photo only if the camera left a non-empty file; a missing or empty file returns
   * null without a toast.
   */
  private AttachmentFragment handleImageCaptured(int resultCode) {
    if (resultCode == android.app.Activity.RESULT_OK) {
      if (mImageCaptureFileUri != null) {
        // Camera capture was successful; add the photo if non empty
        File finalImage = new File(mImageCaptureFileUri.getPath());
        if (finalImage.exists() && finalImage.length() > 0) {
          sLog.i("Image captured");
          return MmsImageAttachmentFragment.newInstance(mContext, mImageCaptureFileUri);
        }
      } else {
        sLog.i("Image capture - null returned");
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      sLog.i("Image capture cancelled");
    } else {
      sLog.d("Image capture request failed");
    }
    return null;
  }

  /**
   * Checks that the item is audio and no larger than the MMS audio/video limit; a file even one
   * byte over gets the too-large toast and returns null.
   */
  private AttachmentFragment handleAudioPicked(int resultCode, Intent intent) {
    if (resultCode == android.app.Activity.RESULT_OK) {
      sLog.d("pick result ", intent);
      sLog.i("User picked audio");

      if (intent.getData() == null) {
        sLog.i("Audio pick - null returned");
      } else {
        // Only accept the picked item if it is audio.
        String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), intent.getData());
        if (AttachmentType.fromMimeType(mimeType) == AttachmentType.AUDIO) {
          long size = IMProcessor.getAttachmentSize(mContext, intent.getData());
          if (size <= BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES) {
            return MmsAudioAttachmentFragment.newInstance(mContext, intent.getData());
          } else {
            new ToastDisplayer(getActivity()).showToastTop(R.string.mms_audio_attachment_too_large_to_send,
                                                           Toast.LENGTH_LONG);
          }
        } else {
          new ToastDisplayer(getActivity()).showToastTop(
                                          R.string.mms_cannot_infer_attachment_type,
                                          Toast.LENGTH_LONG);
        }
      }
    }

    return null;
  }

  /**
   * Unlike picking, a recording's type is not checked, only its size against the same limit.
   */
  private AttachmentFragment handleAudioCaptured(int resultCode, Intent intent) {
    if (resultCode == android.app.Activity.RESULT_OK) {
      // Audio capture was successful; add the recording if within the size limit
      sLog.i("audio captured");

      if (intent.getData() == null) {
        sLog.i("Audio capture - null returned");
      } else {
        long size = IMProcessor.getAttachmentSize(mContext, intent.getData());
        if (size <= BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES) {
          return MmsAudioAttachmentFragment.newInstance(mContext, intent.getData());
        } else {
          new ToastDisplayer(getActivity()).showToastTop(
            R.string.mms_audio_attachment_too_large_to_send,
            Toast.LENGTH_LONG);
        }
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      sLog.i("audio capture cancelled");
    } else {
      sLog.d("audio capture request failed");
    }
    return null;
  }

  /**
   * Same checks as audio picking, against the video type and the shared size limit.
   */
  private AttachmentFragment handleVideoPicked(int resultCode, Intent intent) {
    if (resultCode == android.app.Activity.RESULT_OK) {
      sLog.i("User picked video");

      if (intent.getData() == null) {
        sLog.i("Video pick - null returned");
      } else {
        // Only accept the picked item if it is video.
        String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), intent.getData());
        if (AttachmentType.fromMimeType(mimeType) == AttachmentType.VIDEO) {
          long size = IMProcessor.getAttachmentSize(mContext, intent.getData());
          if (size <= BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES) {
            return MmsVideoAttachmentFragment.newInstance(mContext, intent.getData());
          } else {
            new ToastDisplayer(getActivity()).showToastTop(R.string.mms_video_attachment_too_large_to_send,
                                                           Toast.LENGTH_LONG);
          }
        } else {
          new ToastDisplayer(getActivity()).showToastTop(
                                          R.string.mms_cannot_infer_attachment_type,
                                          Toast.LENGTH_LONG);
        }
      }
    }

    return null;
  }

  /**
   * Only the size of the recording is checked; its type is taken as video.
   */
  private AttachmentFragment handleVideoCaptured(int resultCode, Intent intent) {
    if (resultCode == android.app.Activity.RESULT_OK) {
      // Video capture was successful; add the video if within the size limit
      sLog.i("video captured");

      if (intent.getData() == null) {
        sLog.i("Video captured - null returned");
      } else {
        long size = IMProcessor.getAttachmentSize(mContext, intent.getData());
        if (size <= BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES) {
          return MmsVideoAttachmentFragment.newInstance(mContext, intent.getData());
        } else {
          new ToastDisplayer(getActivity()).showToastTop(R.string.mms_video_attachment_too_large_to_send,
                                                         Toast.LENGTH_LONG);
        }
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      sLog.i("video capture cancelled");
    } else {
      sLog.d("video capture request failed");
    }
    return null;
  }

  /**
   * Single place where the attachment slot changes: null removes, a first fragment is added, a
   * later one replaces. The old fragment is told it was removed, the new state is saved to the
   * draft and the adding flag is cleared. It can run on the background thread from
   * onActivityResult; commits allow state loss so a change after the state has been saved does not
   * throw.
   */
  private void refreshAfterAttachmentChange(AttachmentFragment newFragment, boolean updateLayout) {
    // Add, remove or update the fragment appropriately
    FragmentActivity activity = getActivity();
    if (newFragment == null) {
      if (mCurrentAttachmentFragment != null) {
        sLog.i("Removing fragment");
        getActivity().getSupportFragmentManager()
          .beginTransaction()
          .remove(mCurrentAttachmentFragment)
          .commitAllowingStateLoss();
        mCurrentAttachmentFragment.beenRemoved();
      }
    } else if (mCurrentAttachmentFragment == null) {
      sLog.i("Adding fragment");
      getActivity().getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.attachment_fragment_container, newFragment, "current_attachment_fragment")
        .commitAllowingStateLoss();
    } else {
      sLog.i("Replacing fragment");
      getActivity().getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.attachment_fragment_container, newFragment, "current_attachment_fragment")
        .commitAllowingStateLoss();
      mCurrentAttachmentFragment.beenRemoved();
    }

    // Remember the new fragment and save the new state to the draft.
    mCurrentAttachmentFragment = newFragment;

    saveCurrentAttachmentToDraft(activity);

    // After this stage we're done - so update the layout.
    mCurrentlyAddingAttachment = false;
    if (mCurrentAttachmentFragment != null) {
      mCurrentAttachmentFragment.setCurrentlyAddingAttachment(false);
    }

    if (updateLayout) {
      setTextAreaHeight();
      checkSendEnabled();
    }
  }

  /**
   * Replaces the recipients with the contact's IM address so a file transfer goes over IM; only
   * with integrated SMS enabled.
   */
  private void forcePickerToIM() {
    if (IMHelper.isIntegratedSmsEnabled(mContext)) {
      sLog.i("Force picker to IM: ", mJid);

      mSendText.setFocusableInTouchMode(true);
      mSendText.setFocusable(true);

      isCustomSmsNumber = false;
      mUserHasChangedPickerSelectionSinceLastSend = false;
      mCurrentPickerSelection = IMRecipient.fromJid(null, mJid);
      mRecipients = new IMRecipient[1];
      mRecipients[0] = mCurrentPickerSelection;
      mChatState.setConversation(mRecipients, mConversationId);

      setIntegratedChatPicker();
      setMessageEntryHint();
    }
  }


  /**
   * Follows the conversation of an incoming message by making it the single recipient, as SMS or
   * IM according to its ID. Skipped for group rooms, when integrated SMS is off, and while the
   * user's own picker choice stands; mConversationId itself is not changed.
   */
  public void setPickerTo(String conversationId) {
    if (IMHelper.isIntegratedSmsEnabled(mContext) && !GroupChatManager.isGroupChatRoomId(conversationId) && !mUserHasChangedPickerSelectionSinceLastSend) {

      sLog.i("Set picker to: ", conversationId);

      mRecipients = new IMRecipient[1];
      if (mIMSystem.isConversationIdForSms(conversationId)) {
        mRecipients[0] = IMRecipient.fromSms(null, conversationId, mFormatter);
      } else {
        mRecipients[0] = IMRecipient.fromJid(null, conversationId);
      }

      mSendText.setFocusableInTouchMode(true);
      mSendText.setFocusable(true);

      isCustomSmsNumber = false;
      mCurrentPickerSelection = mRecipients[0];

      mChatState.setConversation(mRecipients, conversationId);

      setIntegratedChatPicker();
      setMessageEntryHint();
    }
  }

  /**
   * Typed recipient text becomes a single SMS recipient, or none when blank, but only while
   * recipients are empty or already typed ones, so chosen contacts are not overwritten. The null
   * conversation ID makes setConversationId derive one from the typed number.
   */
  @Override
  public void onRecipientTextChanged(String recipient) {
    if (((mRecipients != null) && (mRecipients.length == 0)) || isCustomSmsNumber) {
      setRecipients(Strings.isEmpty(recipient) ? new IMRecipient[] {} :
                    new IMRecipient[] { IMRecipient.fromSms(null, recipient, mFormatter) }, null);
      isCustomSmsNumber = true;
    }
  }

  /**
   * False only when a single recipient's presence is known and says not IM-capable, outside an SMS
   * conversation; unknown presence or several recipients allow sending.
   */
  private boolean contactAllowsIm() {
    boolean isSmsConversation = (mConversationId != null) && (mIMSystem.isConversationIdForSms(mConversationId));
    boolean isSmsCapable = true;

    // If it's a one-to-one conversation, get presence to see if the other party is IM capable.
    if (mRecipients != null && mRecipients.length == 1) {
      String jid = mRecipients[0].getJid(mIMSystem);
      LocalizedPresence lp = IMUtils.getPresence(mContext, jid);
      if ((lp != null) && (!lp.isImCapable())) {
        isSmsCapable = false;
      }
    }

    return (isSmsConversation || isSmsCapable);
  }

  /**
   * Any openable local file may be chosen; the result goes to handleFilePicked.
   */
  public void pickFileTransfer() {
    // A file transfer is always sent via IM, so set the picker as such.
    forcePickerToIM();

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    showAttachmentIntent(intent,
                         MmsAttachmentTypeChooserDialogFragment.FILE_TRANSFER_PICKER,
                         R.string.ft_file_selection_failed);
  }

  /**
   * ACTION_PICK restricted to local images; the result goes to handleImagePicked.
   */
  private void pickPhotoAttachment() {
    // Just go straight on to the photo picker
     Intent intent = new Intent(Intent.ACTION_PICK);
     intent.setType("image/*");
     intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

     showAttachmentIntent(intent,
                          MmsAttachmentTypeChooserDialogFragment.MMS_PICK_PHOTO_CHOICE,
                          R.string.photo_pick_intent_failed);
   }

  private void pickAudioAttachment() {
    Intent intent = new Intent();
    intent.setType("audio/*");
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    intent.setAction(Intent.ACTION_GET_CONTENT);

    showAttachmentIntent(intent,
                         MmsAttachmentTypeChooserDialogFragment.MMS_PICK_AUDIO_CHOICE,
                         R.string.audio_pick_intent_failed);
  }

  private void pickVideoAttachment() {
    Intent intent = new Intent();
    intent.setType("video/*");
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    intent.setAction(Intent.ACTION_GET_CONTENT);

    showAttachmentIntent(intent,
                         MmsAttachmentTypeChooserDialogFragment.MMS_PICK_VIDEO_CHOICE,
                         R.string.video_pick_intent_failed);
  }

  /**
   * The recorder is asked to stop at the MMS size limit; handleAudioCaptured checks the size again
   * on return.
   */
  private void captureAudioAttachment() {
    Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

    long size = BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES;
    intent.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, size);

    showAttachmentIntent(intent,
                         MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_AUDIO_CHOICE,
                         R.string.audio_capture_intent_failed);
  }

  private void captureVideoAttachment() {
    // Go straight on to video capture with a size limit of 2MB, low quality and a
    // duration limit.
    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

    int videoQuality = 0;
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);

    long size = BrandingUtils.MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES;
    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, size);

    // EXTRA_DURATION_LIMIT is in seconds.
    int duration = BrandingUtils.MMS_VIDEO_ATTACHMENT_DURATION_LIMIT;
    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);

    showAttachmentIntent(intent,
                         MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_VIDEO_CHOICE,
                         R.string.video_capture_intent_failed);
  }

  /**
   * Names the file from the branding name and a timestamp to the second. The URI is kept in a
   * field because the camera result is handled later in onActivityResult.
   */
  @SuppressLint("SimpleDateFormat")
  private void capturePhotoAttachment() {
    // Capture the photo to a timestamped file in the public pictures directory
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String timestamp = sdf.format(new Date());
    File photoFile = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                        + java.io.File.separator
              + KoinJavaComponent.get(BrandingUtils.class).getName() + "_attachment_" + timestamp + ".jpg");
    // Delete any existing file of the same name.
    if (photoFile.exists() && !photoFile.delete()) {
        sLog.w("Failed to delete existing file: ", photoFile);
    }

    mImageCaptureFileUri = Uri.fromFile(photoFile);
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureFileUri);
    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    showAttachmentIntent(takePictureIntent,
                         MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE,
                         R.string.photo_capture_intent_failed);
  }

  // Unifies all paths to the photo/audio/video picker/capture intent to jump to the chooser.
  private void showAttachmentIntent(Intent intent, int resultId, int errorId) {
    // When no app handles the intent, the given error toast is shown instead of letting the
    // exception escape.
    try {
      startActivityForResult(intent, resultId);
    } catch (ActivityNotFoundException e) {
      new ToastDisplayer(getActivity()).showToastTop(errorId, Toast.LENGTH_LONG);
    }
  }

  /**
   * Deletes the draft's stored attachment, then opens the chooser in replace mode so the
   * one-attachment rule does not block it; the current fragment stays until a new one replaces it.
   */
  public void replaceAttachment() {
    IMProvider.deleteAttachmentForDraft(getActivity().getContentResolver(), getDraftIdentifier());

    displayAttachmentTypeChooser(true);
  }

  /**
   * Deletes the stored attachment and clears the slot, which also blanks the draft keys and
   * recomputes height and send state.
   */
  public void removeAttachment() {
    IMProvider.deleteAttachmentForDraft(getActivity().getContentResolver(), getDraftIdentifier());

    refreshAfterAttachmentChange(null, true);
  }

  public void scrollAttachmentToBottom() {
    mAttachmentFragmentContainer.fullScroll(ScrollView.FOCUS_DOWN);
  }

  /**
   * No window token means the box is not attached, so there is no keyboard to hide.
   */
  public void hideKeyboard() {
    IBinder iBinder = mSendText.getWindowToken();
    if (iBinder != null) {
      InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (mgr != null) {
        mgr.hideSoftInputFromWindow(iBinder, 0);
      }
    }
  }

}
