package com.cysadex.vm.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.call.SipStore;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.FileProvider;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ChatHelper;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.frontend.ChooseNumberDialog;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.AccessionMeetingHelper;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.CustomProximityInterface;
import com.cysadex.util.frontend.ProximitySensorHelper;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.audio.VoicemailPlaybackListener;
import com.cysadex.vm.audio.VoicemailPlayer;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.SttUtils;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotFoundException;
import com.cysadex.vm.interfaces.DownloadProgressListener;
import com.cysadex.vm.interfaces.MessagesColumns;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

/**
 * A cursor adapter to display items from the list of messages in the
 * Voicemail inbox and deleted items folders.
 */
public class MessageCursorAdapter extends CursorAdapter implements AbstractMessageListFragment.VoicemailLifecycleCallback, CustomProximityInterface {
  private static final Logger sLog = new Logger(MessageCursorAdapter.class);

  final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
  private final ContactDisplayUtils mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
  private final ContactNumberUtils mContactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
  private final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);


  private final AccountManagementInterface mAccountInterface;
  private final MessagesHelper mMessagesHelper;

  final FragmentActivity mContext;
  private final Resources mResources;
  private final ContactsHelper mContactsHelper;
  private final LoggedInHelper mLoggedInHelper;
  private final AccessionMeetingHelper mAccessionMeetingHelper;
  private final long mMailboxId;
  private final boolean mIsDeleted;

  private final AudioManager mAudioManager;
  final AbstractMessageListFragment mFragment;

  private final CallHelper mCallHelper;
  private final TimeUtils mTimeUtils;
  private final SMSHelper mSmsHelper;

  private final ChatHelper mChatHelper;
  private final View.OnClickListener mDelReportClickListener;

  private final ContactNameLookup mRecipContactNameLookup;

  private final SipStore mSipStore;

  // The image loader used by the list to display contact images.
  private final NumberContactImageLoader mContactImageLoader;

  // The view from the list item that originally has the dropdown.
  private View mExpandedItem;
  // The play button from the item with the dropdown.
  private View mPlayButtonInExpandedItem;
  //The transcription from the item with the dropdown.
  private TextView mExpandedTranscription;

  /**
   * State of the message last asked to play, recorded by updateProgressUi. onStart uses it to
   * restore and redraw that message.
   */
  private int mCurrentDuration;
  private MessageBody mCurrentMessageBody;
  private long mCurrentMessageId;
  private VoicemailPlaybackListener mCurrentVoicemailListener;
  private Tag mCurrentTag;
  private VoicemailPlayer mCurrentVoicemailPlayer;
  private VoicemailPlayer.PlayerState mPlayerState; // the play state of player when activity stops

  /**
   * -1 when no row is expanded; otherwise the cursor position of the one expanded row.
   */
  private int mPositionOfItemWithDropdown = -1;

  private boolean mUserIsDraggingProgressBar;

  // Whether an expand or collapse animation of a list item is running
  private boolean animationInProgress;

  private final ViewUtils.ExpandAnimationListener expandAnimationListener =
      new ViewUtils.ExpandAnimationListener() {
        @Override
        public void onAnimationStart() {
          animationInProgress = true;
        }

        @Override
        public void onAnimationEnd() {
          animationInProgress = false;
        }
      };

  /**
   * True while the proximity sensor has turned the screen off; set by respectCustomProximityLock.
   */
  private boolean screenOffByProximity;
  /**
   * Set when onStop ran during such a screen-off, so that the following onStart is skipped.
   */
  private boolean stopCalledByProximity;
  private PowerManager.WakeLock proximityWakeLock;
  private final ProximitySensorHelper proximitySensorHelper;

  /**
   * Kept so that a new forward download can cancel the previous one.
   */
  private DownloadFilesTask mDownloadTask;
  private MessageListInterface mMessageListInterface;
  private final PhoneNumberUtil phoneNumberUtil;

  public MessageCursorAdapter(FragmentActivity activity,
                               AccountManagementInterface accountManagementInterface,
                               ContactsHelper contactsHelper,
                               LoggedInHelper loggedInHelper,
                               AccessionMeetingHelper accessionMeetingHelper,
                               NumberContactImageLoader contactImageLoader,
                               long mailboxId,
                               boolean isDeleted,
                               AbstractMessageListFragment fragment) {
    // Flags 0 turns off both auto-requery and the content observer. The adapter starts with no
    // cursor, and data changes reach the list only when a new cursor is supplied.
    super(activity, /* cursor= */null, /* flags= */0);
    mContext = activity;
    mResources = activity.getResources();
    mAccountInterface = accountManagementInterface;
    mContactsHelper = contactsHelper;
    mLoggedInHelper = loggedInHelper;
    mAccessionMeetingHelper = accessionMeetingHelper;
    mFragment = fragment;
    mMailboxId = mailboxId;
    mIsDeleted = isDeleted;
    // One listener is shared by every delivery report row. Row views carry no play-pressed tag, so
    // reports always open with PlayPressed false.
    mDelReportClickListener = new ViewClickListener(DeliveryReportActivity.class,mIsDeleted);
    mTimeUtils = new TimeUtils(mContext);
    mCallHelper = new CallHelper(mContext, mMailboxId);
    mSipStore = SipStore.getInstance(mContext);
    mSmsHelper = new SMSHelper(mContext);
    mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Reads the same preference key that onSpeakerButtonClicked and onStartSilent write. The
    // speaker choice therefore survives a rebuilt adapter.
    mAudioManager.setSpeakerphoneOn(Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.SpeakerOn", false));

    proximitySensorHelper = new ProximitySensorHelper(mContext, this, true);
    mRecipContactNameLookup = new ContactNameLookup(activity);
    mContactImageLoader = contactImageLoader;
    mMessagesHelper = new MessagesHelper(activity);
    phoneNumberUtil = PhoneNumberUtil.getInstance();
    mChatHelper = new ChatHelper(mContext, mSipStore, mContactDisplayUtils);
  }

  public void setMessageList(final MessageListInterface messageListInterface) {
    mMessageListInterface = messageListInterface;
  }

  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    // Chooses the setup by message type. A row of any other type keeps its views as they were
    // inflated.
    final int msgType = cursor.getInt(DBUtils.MC_COL_TYPE);
    final long messageId = cursor.getLong(DBUtils.MC_COL_ID);

    // ViewClickListener and the play buttons read the id back from this tag. It must therefore be
    // set on every row before any click can reach them.
    view.setTag(R.id.tag_message_id, messageId);

    // Message types: 0 voicemail, 4 video message, 2 fax, 1 delivery report, 3 reminder
    if (msgType == MessagesColumns.TYPE_VM ||
        msgType == MessagesColumns.TYPE_VIDEO) {

      setupPlayableMessageView(view, cursor);

    } else if (msgType == MessagesColumns.TYPE_FAX) {

      setupFaxView(view, cursor);

    } else if (msgType == MessagesColumns.TYPE_REPORT) {
      setupReportView(view, cursor);
    } else if (msgType == MessagesColumns.TYPE_REMINDER) {
      setupReminderView(view, cursor);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View v = new View(context);
    // The layout is chosen from the same type column that getItemViewType returns, so a recycled
    // view always matches the type it is rebound as. Any other type keeps the plain View created
    // above, and every lookup below then gives null.
    int messagetype = cursor.getInt(DBUtils.MC_COL_TYPE);
    Tag tag = new Tag();

    switch (messagetype) {
      case MessagesColumns.TYPE_VM:
      case MessagesColumns.TYPE_VIDEO:
        v = inflater.inflate(R.layout.voicemail, null);
        break;

      case MessagesColumns.TYPE_FAX:
        v = inflater.inflate(R.layout.fax, null);
        tag.pagesLabel = (TextView) v.findViewById(R.id.pages_label);
        tag.numberLabel = (TextView) v.findViewById(R.id.number_label);
        break;

      case MessagesColumns.TYPE_REPORT:
        v = inflater.inflate(R.layout.report, null);
        tag.reportLabel = (TextView) v.findViewById(R.id.delivery_report_text);
        break;

      case MessagesColumns.TYPE_REMINDER:
        v = inflater.inflate(R.layout.reminder, null);
        tag.dateLabel = (TextView) v.findViewById(R.id.date_label);
        tag.reminderLabel = (TextView) v.findViewById(R.id.reminder_label);
        break;
    }

    // These lookups run for every layout, and a view absent from the inflated layout leaves its
    // field null. Each setup method may use only the fields that its layout defines.
    tag.playButton = (ImageView) v.findViewById(R.id.playbutton);
    tag.speakerButton = (ImageView) v.findViewById(R.id.details_button_speaker);
    tag.seekBar = (SeekBar) v.findViewById(R.id.details_seekbar);
    tag.durationLabel = (TextView) v.findViewById(R.id.details_progress_maximum);
    tag.nameLabel = (TextView) v.findViewById(R.id.name_label);
    tag.timeLabel = (TextView) v.findViewById(R.id.time_label);
    tag.typeOrNumberLabel = (TextView) v.findViewById(R.id.type_or_number_label);
    tag.expandableContainer = (LinearLayout) v.findViewById(R.id.voicemail_expandable_container);
    tag.startVideomail = (Button) v.findViewById(R.id.start_videomail);
    tag.detailsButtonPausePlay = (ImageView) v.findViewById(R.id.details_button_pause_play);
    tag.messageLabel = (TextView) v.findViewById(R.id.message_label);
    tag.urgentPrivateIcon = (ImageView) v.findViewById(R.id.private_urgent_icon_img);
    tag.privateIcon = (ImageView) v.findViewById(R.id.private_icon_img);
    tag.urgentIcon = (ImageView) v.findViewById(R.id.urgent_icon_img);
    tag.videoIcon = (ImageView) v.findViewById(R.id.video_icon_img);
    tag.contactPhoto = (CircleImageView) v.findViewById(R.id.faxes_contact_picture);
    tag.contactInitials = (TextView) v.findViewById(R.id.faxes_item_initials);
    tag.presenceIndicator = (ImageView) v.findViewById(R.id.faxes_presence_indicator);
    tag.downloadingProgress = (ProgressBar) v.findViewById(R.id.downloading_progress);
    tag.mDropdownCallButton = v.findViewById(R.id.call_log_dropdown_call_button);
    tag.mDropdownMeetingButton = v.findViewById(R.id.call_log_dropdown_meeting_button);
    tag.mDropdownChatButton = v.findViewById(R.id.call_log_dropdown_chat_button);
    tag.mDropdownChatText = (TextView) v.findViewById(R.id.call_log_dropdown_chat_text);
    tag.mDropdownChatImage = (ImageView) v.findViewById(R.id.call_log_dropdown_chat_image);
    tag.mDropdownMoreButton = v.findViewById(R.id.voicemail_dropdown_more_button);
    tag.mDropDownViewButton = v.findViewById(R.id.call_log_dropdown_view_button);
    tag.mFaxExpandableContainer = v.findViewById(R.id.fax_expandable_container);
    tag.mFaxOpenButton = (Button) v.findViewById(R.id.fax_open_button);

    v.setTag(tag);

    return v;
  }

  @Override
  public int getItemViewType(final int position) {
    final Cursor cursor = (Cursor) getItem(position);
    // The raw message type doubles as the view type. Every type stored in the column must
    // therefore lie in 0 to getViewTypeCount() - 1. getItem also moves the cursor to this
    // position.
    return cursor.getInt(DBUtils.MC_COL_TYPE);
  }

  @Override
  public int getViewTypeCount() {
    // Need to specify this manually for it to handle multiple view types
    return MessagesColumns.ITEM_TYPE_COUNT; // Number of message types
  }

  public void onDestroy() {
    if (mCurrentVoicemailPlayer != null) {
      mCurrentVoicemailPlayer.stop();
      proximitySensorHelper.destroy();
    }
  }

  public void onStop() {
    // If the device screen turned off because of proximity, we should not reset the voicemailListener
    if (screenOffByProximity) {
      stopCalledByProximity = true;
      return;
    }

    if (mCurrentVoicemailPlayer != null) {
      // Store playing state at this point so that it can be restored in onStart.
      mPlayerState = mCurrentVoicemailPlayer.getStateCopy();

      mCurrentVoicemailPlayer.pause();
      // Focus and the proximity wake lock are dropped while the activity is in the background.
      releaseAudioContextAndDisableProximityWakelock();
      // Disconnect the player from its listener while stopped.
      mCurrentVoicemailPlayer.disconnectListener();

      mCurrentTag.playButton.setImageResource(R.drawable.pause_button);
      mCurrentTag.detailsButtonPausePlay.setImageResource(R.drawable.pause_button);
    }
  }

  /**
   * Set speaker mode to non-speaker mode only when it starts.
   */
  public void onStartSilent(){
    // The speaker is forced off and the stored preference is cleared as well, so a later adapter
    // also starts in earpiece mode.
    mAudioManager.setSpeakerphoneOn(false);
    Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.SpeakerOn", false);
    // Rebinds the visible rows so that every speaker button shows the dimmed off state.
    notifyDataSetChanged();
    onStart();
  }

  /**
   * Restore the playing state and update progress UI.
   */
  public void onStart() {
    // If the proximity sensor notified that the device screen has turned off, we should not restart playing voicemail
    if (stopCalledByProximity) {
      // The flag is one-shot: only the onStart that follows a proximity-driven onStop is skipped.
      stopCalledByProximity = false;
      return;
    }

    // Restore the state stored in onStop, without resuming playback.
    restorePlayerState();

    // Now reset the UI.
    updateProgressUi(mCurrentTag,
                     mCurrentVoicemailPlayer,
                     mCurrentDuration,
                     mCurrentMessageBody,
                     mCurrentMessageId,
                     mCurrentVoicemailListener);

    // The list interface is set after construction through setMessageList, so it can still be null
    // here.
    if (mMessageListInterface != null) {
      sLog.d("Setting the priority message for download");
      mMessageListInterface.setPriorityMessageForDownload(mMailboxId,
                           mCurrentMessageId,
                           false);
    }
  }

  @Override
  public void respectCustomProximityLock(boolean isLocked) {
    screenOffByProximity = isLocked;
  }

  /**
   * Restore player state according to current playing state.
   */
  private void restorePlayerState() {
    sLog.d("restorePlayerState");
    if (mPlayerState != null && mCurrentVoicemailPlayer != null) {
      // The asked-to-play flag is cleared before restoring. The player comes back at its saved
      // position but paused, even if it was playing at onStop.
      mPlayerState.mAskedToPlay = false;
      mCurrentVoicemailPlayer.restoreState(mPlayerState, mCurrentVoicemailListener);
      // Cleared so that a second onStart without an onStop in between restores nothing.
      mPlayerState = null;
    }
  }

  @SuppressWarnings("unchecked")
  private void setupPlayableMessageView(final View view, final Cursor cursor) {
    Tag tag = (Tag) view.getTag();

    // The cursor must be an AugmentedCursor whose default augment pairs the contact details with
    // the message body. The body may be null; the play listener then only shows a toast.
    final Pair<ContactNameLookup.ContactInfo, MessageBody> augment =
        (Pair<ContactNameLookup.ContactInfo, MessageBody>) ((AugmentedCursor) cursor).getDefaultAugment();
    final Uri recipientUri = mContactNumberUtils.uriFromNumber(augment.first.number);

    final long date = cursor.getLong(DBUtils.MC_COL_DATE);

    final String listDate = mTimeUtils.getDateFromLongForList(date);
    final String detailsDate = mTimeUtils.getDateFromLongForDetails(date);
    final MessageBody messageBody = augment.second;
    final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
    final int length = cursor.getInt(DBUtils.MC_COL_DURATION);
    final int transcriptionStatus = cursor.getInt(DBUtils.MC_COL_TRANSCRIPTION_STATUS);

    final String transcription;
    // Status 1 means the transcription is complete
    if (transcriptionStatus == MessagesColumns.STT_STATUS_AVAILABLE) {
      transcription = cursor.getString(DBUtils.MC_COL_TEXT);
    } else {
      // For any other status the label shows a status text instead of a transcript; setTranscript
      // sets it in italics.
      transcription = SttUtils.convertStatusToString(mContext,
                                                     transcriptionStatus);
    }

    final boolean isRead = cursor.getInt(DBUtils.MC_COL_READ) == 1;
    final boolean isUrgent = cursor.getInt(DBUtils.MC_COL_URGENT) == 1;
    final boolean isPrivate = cursor.getInt(DBUtils.MC_COL_PRIVATE) == 1;
    final boolean isVideo = cursor.getInt(DBUtils.MC_COL_TYPE) == MessagesColumns.TYPE_VIDEO;
    final AnalyticsParams analyticsParams = AnalyticsUtils.getParamsForMessage(cursor);

    // Set up the list icon for read state
    if (isRead) {
      tag.nameLabel.setText(augment.first.name);
      tag.nameLabel.setTextColor(ContextCompat.getColor(mContext, R.color.TEXT_COLOR_PRIMARY));
      tag.nameLabel.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    } else {
      // Unread rows get the unread icon, the brand tint and bold text. The read branch clears the
      // icon so that a recycled unread row does not keep it.
      tag.nameLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread_message_icon,0,0,0);
      tag.nameLabel.setTextColor(ContextCompat.getColor(mContext, R.color.BRAND_ICON_TINT));
      tag.nameLabel.setText(HtmlCompat.fromHtml("<b>" + augment.first.name + "</b>"));
    }

    String typeOrNumber;

    final boolean hasContactInfo = augment.first.haveContact;

    final Tag vmTag = tag;
    vmTag.mDropdownMoreButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View onMoreClickView) {
        PopupMenu moreMenu = new PopupMenu(mContext, vmTag.mDropdownMoreButton);
        MenuInflater inflater = moreMenu.getMenuInflater();
        inflater.inflate(R.menu.voicemail_more_popup_menu, moreMenu.getMenu());
        // Set the visibility of each of the available menu items.
        moreMenu.getMenu().getItem(2).setVisible(mFragment instanceof InboxListFragment);
        moreMenu.getMenu().getItem(3).setVisible(mFragment instanceof DeletedItemsListFragment);
        // Menu items are addressed by their position in the menu resource: 0 is the view or add
        // contact item, 2 is shown only in the inbox and 3 only in deleted items. Reordering the
        // menu file changes which items these lines affect.
        MenuItem viewContactMenuItem = moreMenu.getMenu().getItem(0);
        if (hasContactInfo) {
          viewContactMenuItem.setTitle(R.string.voicemail_more_view_contact_label);
        } else {
          viewContactMenuItem.setTitle(R.string.voicemail_more_add_contact_label);
        }
        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          /**
           * Callback for action menu item presses
           *
           * @param menuItem Action that has been pressed
           * @return True indicates that the event has now been dealt with and
           * should not be propagated
           */
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
              case R.id.voicemail_more_view_contact:
                if (hasContactInfo) {
                  onViewContactClick(augment.first);
                } else {
                  onAddContactClick(augment);
                }
                return true;
              case R.id.voicemail_more_forward_message:
                sLog.d("handleForwardPressed");
                if (isVideo) {
                  showForwardDialogForVideoVM(messageId,
                                              messageBody,
                                              transcription,
                                              listDate,
                                              augment.first.name,
                                              analyticsParams);
                } else {
                  showForwardDialogForVM(messageBody,
                                         transcription,
                                         listDate,
                                         augment.first.name,
                                         analyticsParams);
                }
                return true;
              case R.id.voicemail_more_mark_unheard:
                mFragment.markAsUnheard(messageId);
                // If this row is the expanded one, the simulated click collapses it. On a
                // collapsed row it would instead expand the row and call markAsHeard, undoing the
                // line above.
                view.performClick();
                return true;
              case R.id.voicemail_more_delete_message:
                mFragment.userDeleteMsg(messageId);
                return true;
              case R.id.voicemail_more_restore_message:
                mFragment.restoreMessage(messageId);
                return true;
            }
            // Items not handled here return false so the event is not consumed.
            return false;
          }
        });
        moreMenu.show();
      }

    });
    tag.mDropdownMoreButton.setTag(vmTag);

    LocalizedPresence presence = augment.first.presence;
    if (presence != null) {
      vmTag.presenceIndicator.setImageLevel(presence.level);
    }
    boolean showChat = presence != null && presence.isImCapable();

    SMSHelper smsHelper = new SMSHelper(mContext);
    vmTag.mDropdownChatButton.setVisibility(View.VISIBLE);
    // The branches are tested in order and the first match wins. The SMS check runs only when the
    // first branch fails, and the button is hidden only when no branch matches.
    if (!IMHelper.isIntegratedSmsEnabled(mContext) && showChat) { // Integrated messaging with Contact Match disabled - display chat button
      vmTag.mDropdownChatText.setText(R.string.call_history_item_chat);
      vmTag.mDropdownChatImage.setImageResource(R.drawable.message_chat);
      vmTag.mDropdownChatButton.setOnClickListener(integratedChatButtonListener(augment.first));
      vmTag.mDropdownChatButton.setTag(vmTag);
    } else if (!IMHelper.isIntegratedSmsEnabledAndSignedIn(mContext) &&
               smsHelper.shouldEnableSmsButtonForNumber(augment.first.number)) {
      // Integrated messaging not in use and SMS is allowed for this number - display SMS button
      vmTag.mDropdownChatText.setText(R.string.call_history_item_sms);
      vmTag.mDropdownChatImage.setImageResource(R.drawable.message_sms);
      vmTag.mDropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(augment.first));
      vmTag.mDropdownChatButton.setTag(vmTag);
    } else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(mContext) && showChat) { // Integrated messaging enabled + onNet
      vmTag.mDropdownChatText.setText(R.string.call_history_item_chat);
      vmTag.mDropdownChatImage.setImageResource(R.drawable.message_chat);
      vmTag.mDropdownChatButton.setOnClickListener(integratedChatButtonListener(augment.first));
      vmTag.mDropdownChatButton.setTag(vmTag);
    } else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(mContext) && !showChat) { // Integrated messaging enabled + offnet
      vmTag.mDropdownChatText.setText(R.string.call_history_item_sms);
      vmTag.mDropdownChatImage.setImageResource(R.drawable.message_sms);
      vmTag.mDropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(augment.first));
      vmTag.mDropdownChatButton.setTag(vmTag);
    } else {
      // Don't display SMS or Chat button
      vmTag.mDropdownChatButton.setOnClickListener(null);
      vmTag.mDropdownChatButton.setVisibility(View.GONE);
    }

    // Use the chat button if auto-populate is allowed for this contact.
    if (mChatHelper.isAutoPopulateAllowedForContact(recipientUri)) {
      vmTag.mDropdownChatText.setText(R.string.call_history_item_chat);
      vmTag.mDropdownChatImage.setImageResource(R.drawable.message_chat);
      vmTag.mDropdownChatButton.setOnClickListener(integratedChatButtonListener(augment.first));
    }

    // The meeting option also needs a matching contact. The null check covers a list built without
    // meeting support.
    if (mAccessionMeetingHelper != null && mAccessionMeetingHelper.areMeetingAndIMAllowed() && hasContactInfo) {
      vmTag.mDropdownMeetingButton.setOnClickListener(meetingButtonListener(augment.first));
      vmTag.mDropdownMeetingButton.setVisibility(View.VISIBLE);
      vmTag.mDropdownMeetingButton.setTag(vmTag);
    } else {
      vmTag.mDropdownMeetingButton.setVisibility(View.GONE);
      vmTag.mDropdownMeetingButton.setTag(vmTag);
    }

    vmTag.mDropdownCallButton.setOnClickListener(callButtonListener(augment.first));

    // When the displayed name is the number itself, the number line is not repeated. For example,
    // number "555 0100" with type "Work" shows "555 0100(Work)", with no space.
    if (!augment.first.numberUsedForName) {
      typeOrNumber = augment.first.number;
      if(augment.first.type != null) {
        typeOrNumber += "(" + augment.first.type + ")";
      }
      vmTag.typeOrNumberLabel.setText(typeOrNumber);
      vmTag.typeOrNumberLabel.setVisibility(View.VISIBLE);
    } else {
      vmTag.typeOrNumberLabel.setText("");
      vmTag.typeOrNumberLabel.setVisibility(View.GONE);
    }

    vmTag.contactInitials.setText(Utils.initialsFromName(augment.first.name));

    // The play button is hidden exactly while the dropdown is open. Its visibility therefore picks
    // between the short list date and the fuller details date.
    if (ViewUtils.isVisible(vmTag.playButton)) {
      vmTag.timeLabel.setText(listDate);
    } else {
      vmTag.timeLabel.setText(detailsDate);
    }

    if (!Strings.isEmpty(augment.first.number)) {
      mContactImageLoader.setContactImage(augment.first.number, vmTag.contactPhoto);
    } else {
      mContactImageLoader.setContactImage(null, vmTag.contactPhoto);
    }

    setTranscript(vmTag, transcription, transcriptionStatus);

    if (isPrivate && isUrgent) {
      vmTag.urgentPrivateIcon.setVisibility(View.VISIBLE);
      vmTag.privateIcon.setVisibility(View.GONE);
      vmTag.urgentIcon.setVisibility(View.GONE);
    } else {
      vmTag.urgentPrivateIcon.setVisibility(View.GONE);
      vmTag.privateIcon.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
      vmTag.urgentIcon.setVisibility(isUrgent ? View.VISIBLE : View.GONE);
    }

    vmTag.videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

    // Copies the row's message id so that the button carries the same id as its row.
    vmTag.playButton.setTag(R.id.tag_message_id, view.getTag(R.id.tag_message_id));
    // By default, request direct play when the play button is clicked.
    vmTag.playButton.setTag(R.id.tag_play_pressed_id, true);
    // Update the position in the tag to accommodate reused play buttons.
    vmTag.position = getCursor().getPosition();

    // mPositionOfItemWithDropdown is -1 when nothing is expanded, so at most one bound row
    // matches.
    if (vmTag.position == mPositionOfItemWithDropdown) {
      // Expand the list item if it is the one that should be expanded
      if (!animationInProgress) {
        vmTag.expandableContainer.setVisibility(View.VISIBLE);
        vmTag.playButton.setVisibility(View.GONE);
        vmTag.timeLabel.setText(detailsDate);
      }
      // The expanded views are recorded even while an animation runs. The next click on another
      // row then collapses the view that now shows this position, not a recycled one.
      mExpandedItem = vmTag.expandableContainer;
      mPlayButtonInExpandedItem = vmTag.playButton;
    } else {
      // Collapse a list item if it isn't the one that should be expanded
      if (!animationInProgress) {
        vmTag.expandableContainer.setVisibility(View.GONE);
        vmTag.playButton.setVisibility(View.VISIBLE);
        vmTag.timeLabel.setText(listDate);
      }
    }

    // Define a click listener that opens / closes the dropdowns when you select a list item
    final View.OnClickListener viewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads the tag of the clicked row view, whose position was refreshed at its last bind.
        Tag tag = (Tag) v.getTag();
        if (tag.position == mPositionOfItemWithDropdown) {
          // Clicked item was the one with the dropdown open; close it
          if (ViewUtils.isVisible(tag.expandableContainer))  {
            ViewUtils.collapse(tag.expandableContainer, expandAnimationListener);
            tag.playButton.setVisibility(View.VISIBLE);
            tag.messageLabel.setMaxLines(1); // Allow re-collapsing long messages
            vmTag.timeLabel.setText(listDate);
          }
          // Reset to -1 even when the container was already hidden, so the stored state and the
          // screen agree.
          mPositionOfItemWithDropdown = -1;
          mExpandedItem = null;
          mExpandedTranscription = null;
          mPlayButtonInExpandedItem = null;
        } else {
          // Clicked item wasn't the one with the dropdown open.  Close any open ones.
          if (mExpandedItem != null && ViewUtils.isVisible(mExpandedItem))  {
            ViewUtils.collapse(mExpandedItem, expandAnimationListener);
            // mPlayButtonInExpandedItem is set whenever mExpandedItem is set, so it is not null
            // here.
            mPlayButtonInExpandedItem.setVisibility(View.VISIBLE);
            if (mExpandedTranscription != null) {
              mExpandedTranscription.setMaxLines(1);
            }
          }
          // Open a dropdown if it isn't open
          if (!ViewUtils.isVisible(tag.expandableContainer)) {
            ViewUtils.expand(tag.expandableContainer, expandAnimationListener);
            // Opening the dropdown counts as hearing the message.
            mFragment.markAsHeard(messageId);
            // Don't give the user the option to play directly
            tag.playButton.setVisibility(View.GONE);
            mPositionOfItemWithDropdown = tag.position;
            mPlayButtonInExpandedItem = tag.playButton;
            mExpandedItem = tag.expandableContainer;
            // Shows the whole transcript while expanded; the collapse paths cut it back to one
            // line.
            tag.messageLabel.setMaxLines(Integer.MAX_VALUE);
            mExpandedTranscription = tag.messageLabel;
            vmTag.timeLabel.setText(detailsDate);
          }
        }
      }
    };

    view.setOnClickListener(viewClickListener);

    // 10000 steps give a resolution of 0.01%. updateProgressUi and the seek listener both assume
    // this range.
    vmTag.seekBar.setMax(10000);

    final View.OnClickListener rowClickListener = playButtonClickListener(vmTag, messageBody, length, messageId);

    vmTag.detailsButtonPausePlay.setOnClickListener(rowClickListener);

    vmTag.playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Expands the row first and then toggles playback. Pressing play in the collapsed list
        // therefore opens the details with playback started.
        viewClickListener.onClick(view);
        rowClickListener.onClick(v);
      }
    });

    vmTag.speakerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCurrentTag = vmTag;
        onSpeakerButtonClicked((ImageView) v);
      }
    });
    updateSpeakerButton(vmTag.speakerButton);

    if (isVideo) {
      vmTag.startVideomail.setVisibility(View.VISIBLE);
      vmTag.startVideomail.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchVideoViewer(messageId);
          // isRead is the value at bind time, so the event records the state before the video was
          // opened.
          logShowVideomailClicked(isRead);
        }
      });
    } else {
      vmTag.startVideomail.setVisibility(View.GONE);
    }
  }

  private void setTranscript(final Tag vmTag,
                             final String rawTranscription,
                             final int transcriptionStatus) {

    // Status 0 means no transcription is available
    if ((rawTranscription == null)
        || (transcriptionStatus == MessagesColumns.STT_STATUS_NOTREQUESTED)) {
      vmTag.messageLabel.setVisibility(View.GONE);
      return;
    }

    vmTag.messageLabel.setVisibility(View.VISIBLE);

    final int textStyle;
    // Any status other than complete is status text, shown in italics to set it apart from a real
    // transcript.
    if (transcriptionStatus != MessagesColumns.STT_STATUS_AVAILABLE) {
      textStyle = Typeface.ITALIC;
    } else {
      textStyle = Typeface.NORMAL;
    }

    vmTag.messageLabel.setTypeface(null, textStyle);
    vmTag.messageLabel.setText(rawTranscription);

    final SpannableString linkedTranscription = new SpannableString(rawTranscription);

    // Numbers without a country code are parsed as region "IN". POSSIBLE accepts any number of a
    // plausible length, and Long.MAX_VALUE puts no limit on the matching attempts.
    final Iterable<PhoneNumberMatch> matches =
        phoneNumberUtil.findNumbers(rawTranscription, "IN", PhoneNumberUtil.Leniency.POSSIBLE, Long.MAX_VALUE);

    // Make each phone number in the transcription open the dialer
    for (PhoneNumberMatch number : matches) {
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
          // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
          // call.
          Intent intent = new Intent(Intent.ACTION_DIAL);
          intent.setData(Uri.parse("tel:" + number.rawString()));
          mContext.startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
          super.updateDrawState(ds);
          // Keeps the link colour but drops the underline.
          ds.setUnderlineText(false);
        }
      };
      SpannableString phoneNumberLink = linkedTranscription;
      // The start and end offsets index rawTranscription, which has the same text as
      // linkedTranscription, so the spans line up.
      phoneNumberLink.setSpan(clickableSpan, number.start(), number.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    vmTag.messageLabel.setText(linkedTranscription);
    // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
    vmTag.messageLabel.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void showForwardDialogForVM(final MessageBody messageBody,
                                      final String transcription,
                                      final String date,
                                      final String name,
                                      final AnalyticsParams analyticsParams) {
    // A null uri means the body is not fully downloaded. getMessageUris has already shown a toast,
    // so nothing else happens.
    Uri msgUri = getMessageUris(messageBody);

    if (msgUri != null) {
      // 0 is the voicemail type, matching the type codes in bindView.
      mMessagesHelper.createForwardMenu(new Uri[] {msgUri},
                                        transcription,
                                        0,
                                        date,
                                        name,
                                        analyticsParams);
    }
  }

  /**
   * Forwarding a video voicemail needs both the mp4 file that contains the
   * video and the voicemail file. The video file is downloaded first if it
   * isn't already cached locally.
   */
  private void showForwardDialogForVideoVM(final long messageId,
                                           final MessageBody messageBody,
                                           final String transcription,
                                           final String date,
                                           final String name,
                                           final AnalyticsParams analyticsParams) {
    sLog.d("getMessageUris");
    //determine location of local file
    final File localFile = determineLocalFile(messageId);
    final Uri localFileUri = Uri.fromFile(localFile);

    if (!localFile.exists()) {
      //need to download the file
      sLog.d("local file doesn't already exist");
      Uri downloadUri =
          mMessageListInterface.getMessageBodyUri(mMailboxId,
                                                   getFolder(),
                                                   messageId,
                                                   true);
      // A newer forward request cancels the download started for an earlier one, so at most one of
      // these tasks runs.
      if (mDownloadTask != null) {
        mDownloadTask.cancel(true);
      }
      mDownloadTask = new DownloadFilesTask(new FileDownloadListener() {

        @Override
        public void onDownloadComplete(boolean success) {
          if (success) {
            // The voicemail body must be complete as well. Otherwise a toast is shown and nothing
            // is forwarded, even though the video arrived.
            Uri vmfileUri = getMessageUris(messageBody);
            if (vmfileUri != null) {
              // Video file first, then the voicemail file; type 4 marks a video message.
              Uri[] msgUris = {
                  localFileUri,
                  vmfileUri
              };
              mMessagesHelper.createForwardMenu(msgUris,
                                                transcription,
                                                4,
                                                date,
                                                name,
                                                analyticsParams);
            }
          }
        }
      });

      Toast.makeText(mContext,
                     R.string.wait_for_message_to_download,
                     Toast.LENGTH_LONG).show();

      mDownloadTask.execute(downloadUri,
                            localFileUri);
    } else {
      //local file exists so just need to forward both files
      Uri vmfileUri = getMessageUris(messageBody);
      if (vmfileUri != null) {
        Uri[] msgUris = {
            localFileUri,
            vmfileUri
        };
        mMessagesHelper.createForwardMenu(msgUris,
                                          transcription,
                                          4,
                                          date,
                                          name,
                                          analyticsParams);
      }
    }
  }

  private Uri getMessageUris(final MessageBody messageBody) {
    Uri messageUri = null;
    sLog.d("getMessageUri");

    // Only a fully written body yields a uri, so a partly downloaded file is never forwarded.
    if (messageBody != null && messageBody.isComplete()) {
      sLog.d("get message file path");
      String messagePath = messageBody.getFile().toURI().toString();
      sLog.v("Returning message path ", messagePath);
      messageUri = Uri.parse(messagePath);
    } else {
      Toast.makeText(mContext,
                     R.string.wait_for_message_to_download,
                     Toast.LENGTH_SHORT).show();
      return messageUri;
    }

    return messageUri;
  }

  private File determineLocalFile(final long videoFileContentUriTrailer) {
    sLog.d("determineLocalFile");
    final CacheUtils cacheUtils = new CacheUtils(mContext);
    File cacheDir = cacheUtils.getExternalCacheDir(mContext);
    File videoCacheDir = new File(cacheDir, "video");
    File localFile = new File(videoCacheDir, videoFileContentUriTrailer + ".mp4");
    return localFile;
  }

  private void logShowVideomailClicked(final boolean isRead) {
    AnalyticsParams params = new AnalyticsParams();
    String deletedStatus = mIsDeleted ? "Deleted" : "Normal";
    String readStatus = isRead ? "Read" : "Unread";
    params.put("Type", "Voicemail");
    params.put("DeletedStatus", deletedStatus);
    params.put("ReadStatus", readStatus);

    AnalyticsAgent.logEvent("VM play video", params);
  }

  /**
   * Open the 'view contact' activity from the 'view contact' popup menu option
   */
  private void onViewContactClick(final ContactNameLookup.ContactInfo contactInfo) {
    // A null uri means no contact matches the number, so the tap does nothing.
    final Uri recipientUri = mContactNumberUtils.uriFromNumber(contactInfo.number);

    if (recipientUri == null) {
      return;
    }

    try {
      mContactsHelper.startContactDetailsActivity(mContext,
                                                  mMailboxId,
                                                  recipientUri,
                                                  mAccountInterface);
    } catch (AccountException e) {
      // The exception reports itself through handle.
      e.handle(mContext);
    }
  }

  /**
   * Open the 'add contact' dialog from the 'add contact' popup menu option
   */
  private void onAddContactClick(final Pair<ContactNameLookup.ContactInfo, MessageBody> contact) {
    try {
      mContactsHelper.handleAddToContactPressed(mContext,
                                                mMailboxId,
                                                contact.first.number,
                                                0,
                                                null,
                                                mAccountInterface);
    } catch (AccountException e) {
      e.handle(mContext);
    }
  }

  @NonNull
  private View.OnClickListener smsButtonListenerWithNumberChooser(final ContactNameLookup.ContactInfo contactInfo) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The contact is looked up at click time, so a contact added since the row was bound is
        // found.
        final Uri recipientUri = mContactNumberUtils.uriFromNumber(contactInfo.number);

        if (recipientUri == null) {
          return;
        }

        ChooseNumberDialog.ChooseNumberCallback callback = (number, numberDetail) -> {
          try {
            // The contact is checked again once a number is chosen. If it has since gone, nothing
            // is sent and only a log line is written.
            long contactId = mContactUtils.contactIdFromLookUpUriAndCheckExists(recipientUri);
            mSmsHelper.sendSms(contactId, number);
          } catch (ContactNotFoundException e) {
            sLog.e("Contact not found for number: " + number);
          }
        };

        ChooseNumberDialog.maybeShowDialog(mContext, recipientUri, callback, true);
      }
    };
  }

  @NonNull
  private View.OnClickListener integratedChatButtonListener(final ContactNameLookup.ContactInfo contactInfo) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final Uri recipientUri = mContactNumberUtils.uriFromNumber(contactInfo.number);
        final String displayName = contactInfo.name;

        mChatHelper.startChat(recipientUri, displayName, new ChatHelper.StartChatListener() {
          @Override
          public void beforeChatAddressGenerate() {
            mFragment.showProgressDialog();
          }

          @Override
          public void onChatAddressGenerateSucceeded(String newNumber) {
            IMRecipient recipient = IMRecipient.fromJid(null, newNumber);
            long contactId = recipient.getContactId(mContext);
            mFragment.enableStartChatTrigger(newNumber, contactId);
          }

          @Override
          public void onChatAddressGenerateFailed(String numberError) {
            mFragment.hideProgressDialog();
          }

          @Override
          public void onChatAddressRetrieved(String chatAddress) {
            ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>();

            if (chatAddress != null) {
              recipients.add(IMRecipient.fromJid(null, chatAddress));
            } else {
              // Without a chat address, the conversation is keyed by the SMS number as formatted
              // by mFormatter.
              recipients.add(IMRecipient.fromSms(null, contactInfo.number, mFormatter));
              chatAddress = IMHelper.conversationIdForSmsNumber(mContext, recipients.get(0).getNumber());
            }

            long contactID = recipients.get(0).getContactId(mContext);
            // A contact id of 0 means no contact matches the recipient.
            if (contactID != 0) {
              // The recipient is a known contact.
              IMHelper.showConversationWithContact(mContext,
                                                   contactID,
                                                   null,
                                                   null);
            } else {
              // No contact details available.
              IMHelper.showConversationNoContact(mContext,
                                                 recipients,
                                                 chatAddress);
            }
          }
        });
      }
    };
  }

  @NonNull
  private View.OnClickListener meetingButtonListener(final ContactNameLookup.ContactInfo contactInfo) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mAccessionMeetingHelper != null) {
          mAccessionMeetingHelper.createMeetingInvite(contactInfo.name,
                                                      contactInfo.chatAddress,
                                                      "Contact");
        }
      }
    };
  }

  @NonNull
  private View.OnClickListener callButtonListener(final ContactNameLookup.ContactInfo contactInfo) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // First, try to find the contact for the number, so the user can
        // choose which of the contact's numbers to call.
        Uri contactUri = mContactNumberUtils.uriFromNumber(contactInfo.number);

        if (contactUri != null) {
          ChooseNumberDialog.ChooseNumberCallback callback = (number, numberDetail) ->
              mCallHelper.startCall(number,
                                    numberDetail,
                                    TabEnum.CONTACTS.name(),
                                    true);

          ChooseNumberDialog.maybeShowDialog(mContext, contactUri, callback, true);
        } else {
          mCallHelper.startCall(contactInfo.number,
                                contactInfo.number,
                                TabEnum.CONTACTS.name(),
                                true);
        }
      }
    };
  }

  /**
   * Returns a listener for handling voicemail playback.
   *
   * @param tag          Tag providing access to the various UI elements to be updated.
   * @param messageBody  Body of the voicemail that is to be played.
   * @param duration     The length of the voicemail.
   * @param messageId    The ID of the voicemail.
   * @return A listener to start/pause playback.
   */
  @NonNull
  private View.OnClickListener playButtonClickListener(final Tag tag,
                                                              final MessageBody messageBody,
                                                              final int duration,
                                                              final long messageId) {
    return new View.OnClickListener() {
      final Handler handler = new Handler();

      // Built once when the listener is created, so each binding of a row holds a single player.
      // The playback callbacks below read this field only later, after it has been assigned.
      final VoicemailPlayer voicemailPlayer = getVoicemailPlayer();

      private VoicemailPlayer getVoicemailPlayer() {
        VoicemailPlayer result;
        if (messageBody == null) {
          result = null;
        } else {
          // Reuse the current player if this is the current voicemail,
          // otherwise create a new one.
          if (messageId == mCurrentMessageId) {
            result = mCurrentVoicemailPlayer;
          } else {
            result = new VoicemailPlayer(messageBody, mMessageListInterface, new VoicemailPlaybackListener() {

              @Override
              public void onStateUpdated() {
                updateProgressUi(tag, voicemailPlayer, duration, messageBody, messageId, this);
              }

              @Override
              public void onPlaybackComplete() {
                releaseAudioContextAndDisableProximityWakelock();
              }

              @Override
              public void onSeekRequiresDownload() {
                Toast.makeText(mContext,
                               R.string.details_seek_requires_download,
                               Toast.LENGTH_LONG).show();
              }

              @Override
              public void onPlaybackFailed() {
                Toast.makeText(mContext,
                               R.string.details_playback_failed,
                               Toast.LENGTH_SHORT).show();
              }
            }, handler);
          }
        }
        return result;
      }

      @Override
      public void onClick(final View callerView) {
        // The player is null when the message body was missing at bind time. The row must be
        // rebound before it can play.
        if (voicemailPlayer == null) {
          Toast.makeText(mContext, R.string.wait_for_message_to_download, Toast.LENGTH_SHORT).show();
        } else {
          // Either start or pause playback of the voicemail, as appropriate.
          if (voicemailPlayer.isAskedToPlay()) {
            voicemailPlayer.pause();
            releaseAudioContextAndDisableProximityWakelock();
          } else {
            // Before starting to play, stop any other in-progress playback.
            stopCurrentVoicemail();
            voicemailPlayer.play();
            // Audio focus and the proximity lock are taken once play starts. Pausing, completion
            // and loss of focus release them.
            acquireAudioContextAndEnableProximityWakeLock();
          }

          updateProgressUi(tag,
                           voicemailPlayer,
                           duration,
                           messageBody,
                           messageId,
                           mCurrentVoicemailListener);
        }
      }
    };
  }

  /**
   * Stops the in progress play of the current voicemail, if there is one.
   */
  private void stopCurrentVoicemail() {
    // First check if there's an existing voicemail playing...
    if (mCurrentVoicemailPlayer != null && mCurrentVoicemailPlayer.isAskedToPlay()) {
      // Stop playback by pausing the player.
      mCurrentVoicemailPlayer.pause();
      // Resets the icons of the row that was playing before, not of the clicked row.
      mCurrentTag.detailsButtonPausePlay.setImageResource(R.drawable.pause_button);
      mCurrentTag.playButton.setImageResource(R.drawable.pause_button);
    }
  }

  /**
   * Updates the progress on the voicemail UI elements.
   */
  private void updateProgressUi(final Tag tag,
                                final VoicemailPlayer voicemailPlayer,
                                final int duration,
                                final MessageBody messageBody,
                                final long messageId,
                                final VoicemailPlaybackListener voicemailPlaybackListener) {
    final String progressString;

    if (messageBody == null || voicemailPlayer == null) {
      return;
    }

    // Rows are recycled, so the seek listener is attached again on every update. That keeps the
    // bar driving the player currently bound to this row.
    setUpSeekBarListener(tag.seekBar, voicemailPlayer);

    // Set the progress of the seek bar here, so that it will update on button presses, etc.
    tag.seekBar.setSecondaryProgress((int) (messageBody.getPercentageWritten() * 100f));

    // Update the progress time and total length.
    if (!voicemailPlayer.isAskedToPlay()) {
      // If we are downloading
      float dlPercent = messageBody.getPercentageWritten();
      // Both ends are excluded: at 0 no download has begun and at 100 it has finished, and neither
      // case shows the downloading text.
      if (dlPercent > 0 && dlPercent < 100) {
        progressString = mContext.getString(R.string.details_downloading, (int) dlPercent);
      } else if (voicemailPlayer.getProgressPercentage() == 0) {
        progressString = mTimeUtils.formatSecondsAsProgress(duration);
      } else {
        progressString = getFormattedProgress(voicemailPlayer, tag.seekBar, duration);
      }
    } else {
      // Else we are playing
      if (voicemailPlayer.isBuffering()) {
        int percentDownloaded = (int) voicemailPlayer.getPercentageDownloaded();
        progressString = mContext.getString(R.string.details_buffering, percentDownloaded);
      } else {
        progressString = getFormattedProgress(voicemailPlayer, tag.seekBar, duration);
      }
    }

    // Only a player that was asked to play becomes the current one. stopCurrentVoicemail, onStop
    // and the audio focus listener therefore act on the message started last.
    if (voicemailPlayer.isAskedToPlay()) {
      // Voicemail is playing, so set the UI to reflect that.
      mCurrentVoicemailPlayer = voicemailPlayer;
      mCurrentVoicemailListener = voicemailPlaybackListener;
      mCurrentTag = tag;
      mCurrentDuration = duration;
      mCurrentMessageBody = messageBody;
      mCurrentMessageId = messageId;

      tag.detailsButtonPausePlay.setImageResource(R.drawable.pause_button);
      tag.playButton.setImageResource(R.drawable.pause_button);
    } else {
      // Voicemail is not playing, so set the UI to reflect that.
      tag.detailsButtonPausePlay.setImageResource(R.drawable.play_button);
      tag.playButton.setImageResource(R.drawable.play_button);
    }

    // If the user isn't interacting with the progress bar, update its progress
    // to reflect the playback of the voicemail.
    if (!mUserIsDraggingProgressBar) {
      float percentageComplete = voicemailPlayer.getProgressPercentage();
      // Same scaling as the secondary progress: 42.3% played gives 4230 out of 10000.
      int progress = (int) (percentageComplete * 100);
      tag.seekBar.setProgress(progress);
    }

    tag.durationLabel.setText(progressString);
  }

  /**
   * Sets up the seek bar listener to handle user interaction with the progress bar and allow scrubbing.
   */
  private void setUpSeekBarListener(SeekBar seekBar, final VoicemailPlayer voicemailPlayer) {
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        mUserIsDraggingProgressBar = false;
        if (voicemailPlayer != null) {
          // Skip to the appropriate part of the voicemail.
          voicemailPlayer.seekToPercent(seekBar.getProgress() / 100);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        mUserIsDraggingProgressBar = true;
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Do nothing.
      }
    });
  }

  private void onSpeakerButtonClicked(ImageView v) {
    // The state is read before the toggle, so the event logs the new state: "On" when the speaker
    // was off.
    boolean isSpeakerShowing = mAudioManager.isSpeakerphoneOn();
    mAudioManager.setSpeakerphoneOn(!isSpeakerShowing);
    updateSpeakerButton(v);
    Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.SpeakerOn", !isSpeakerShowing);

    AnalyticsAgent.logEvent("VM toggle speaker", "SpeakerStatus", isSpeakerShowing ? "Off" : "On");
  }

  /**
   * Returns the current progress formatted for display.
   */
  private String getFormattedProgress(VoicemailPlayer voicemailPlayer,
                                      SeekBar seekBar,
                                      final int duration) {
    // Use the slider position while the user is dragging it, and clip the
    // progress at the total length.
    int progressSeconds;
    // While dragging, the label follows the thumb. A progress of 5000 is 50%, which the player
    // converts to seconds.
    if (mUserIsDraggingProgressBar) {
      // Figure out how many seconds corresponds to the current
      // slider position
      progressSeconds = (int) voicemailPlayer.percentageToSeconds(
              seekBar.getProgress() / 100);
    } else {
      progressSeconds = (int) voicemailPlayer.getProgressSeconds();
    }

    // Example: with a duration of 30 and a player report of 31 seconds, the label shows 30.
    if (progressSeconds > duration) {
      progressSeconds = duration;
    }

    return mTimeUtils.formatSecondsAsProgress(progressSeconds);
  }

  private void launchVideoViewer(final long messageId) {
    final Intent intent = new Intent(mContext,
                                     VideoViewerActivity.class);
    intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
    intent.putExtra("com.cysadex.cp.Gamma.Folder", getFolder());
    intent.putExtra("com.cysadex.cp.Gamma.MessageId", messageId);
    mContext.startActivity(intent);
  }

  /**
   * Returns the folder of the messages in this list: 2 for deleted items, 1 for the inbox.
   */
  protected int getFolder() {
    return mIsDeleted ? MessagesColumns.FOLDER_TRASH : MessagesColumns.FOLDER_INBOX;
  }

  private void updateSpeakerButton(ImageView v) {
    if (v == null) {
      return;
    }

    if (mAudioManager.isSpeakerphoneOn()) {
      // Full opacity marks the speaker as on; 0.2 marks it as off.
      v.setAlpha(1f);
    } else {
      v.setAlpha(0.2f);
    }
  }

  @SuppressWarnings("unchecked")
  private void setupFaxView(final View v, final Cursor cursor) {
    final Tag tag = (Tag) v.getTag();

    final Pair<ContactNameLookup.ContactInfo, MessageBody> augment =
        (Pair<ContactNameLookup.ContactInfo, MessageBody>) ((AugmentedCursor) cursor).getDefaultAugment();
    final ContactNameLookup.ContactInfo contactInfo = augment.first;
    final LocalizedPresence presence = contactInfo.presence;

    final long date = cursor.getLong(DBUtils.MC_COL_DATE);
    final String listDate = mTimeUtils.getDateFromLongForList(date);
    final String detailsDate = mTimeUtils.getDateFromLongForDetails(date);
    final int pages = cursor.getInt(DBUtils.MC_COL_PAGES);
    final boolean isRead = cursor.getInt(DBUtils.MC_COL_READ) == 1;
    final boolean isUrgent = cursor.getInt(DBUtils.MC_COL_URGENT) == 1;
    final boolean isPrivate = cursor.getInt(DBUtils.MC_COL_PRIVATE) == 1;
    final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));

    // Set up the list icon for read state
    if (isRead) {
      tag.nameLabel.setText(contactInfo.name);
      tag.nameLabel.setTextColor(ContextCompat.getColor(mContext, R.color.TEXT_COLOR_PRIMARY));
      tag.nameLabel.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    } else {
      tag.nameLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread_message_icon,0,0,0);
      tag.nameLabel.setTextColor(ContextCompat.getColor(mContext, R.color.BRAND_ICON_TINT));
      tag.nameLabel.setText(HtmlCompat.fromHtml("<b>" + contactInfo.name + "</b>"));
    }

    // Left empty when the name already shows the number.
    if (contactInfo.numberUsedForName) {
      tag.numberLabel.setText("");
    } else {
      tag.numberLabel.setText(contactInfo.number);
    }

    if (ViewUtils.isVisible(tag.playButton)) {
      tag.timeLabel.setText(listDate);
    } else {
      tag.timeLabel.setText(detailsDate);
    }
    tag.contactInitials.setText(Utils.initialsFromName(contactInfo.name));

    if (presence != null) {
      tag.presenceIndicator.setImageLevel(presence.level);
    }

    // The first pages picks the plural form and the second fills the placeholder: 1 gives the
    // singular form, 3 the plural.
    final String pagesString =
        mResources.getQuantityString(R.plurals.fax_message_length, pages, pages);
    tag.pagesLabel.setText(pagesString);

    if (isPrivate && isUrgent) {
      tag.urgentPrivateIcon.setVisibility(View.VISIBLE);
      tag.privateIcon.setVisibility(View.GONE);
      tag.urgentIcon.setVisibility(View.GONE);
    } else {
      tag.urgentPrivateIcon.setVisibility(View.GONE);
      tag.privateIcon.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
      tag.urgentIcon.setVisibility(isUrgent ? View.VISIBLE : View.GONE);
    }

    tag.playButton.setTag(R.id.tag_message_id, v.getTag(R.id.tag_message_id));
    tag.playButton.setTag(R.id.tag_play_pressed_id, true);

    final View.OnClickListener openFaxListener =
        new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            // downloadFax starts a download when one is needed, and showFaxOrError then opens
            // the fax if it is complete. Otherwise the DownloadListener opens it once the download
            // finishes.
            Fax fax = downloadFax(messageId, tag.downloadingProgress, tag.playButton, isRead);
            showFaxOrError(fax,
                           tag.downloadingProgress,
                           tag.playButton,
                           messageId,
                           /* justDownloaded= */false,
                           isRead);
          }
        };

    // Open the fax (or show "no viewer" dialog)
    // If the fax has not been downloaded, doing this will also
    // initiate the download
    tag.playButton.setOnClickListener(openFaxListener);

    tag.mDropdownCallButton.setOnClickListener(callButtonListener(contactInfo));
    boolean showChat = presence != null && presence.isImCapable();

    SMSHelper smsHelper = new SMSHelper(mContext);
    tag.mDropdownChatButton.setVisibility(View.VISIBLE);
    if (!IMHelper.isIntegratedSmsEnabled(mContext) && showChat) { // Integrated messaging with Contact Match disabled - display chat button
      tag.mDropdownChatText.setText(R.string.call_history_item_chat);
      tag.mDropdownChatImage.setImageResource(R.drawable.message_chat);
      tag.mDropdownChatButton.setOnClickListener(integratedChatButtonListener(contactInfo));
      tag.mDropdownChatButton.setTag(tag);
    } else if (!IMHelper.isIntegratedSmsEnabledAndSignedIn(mContext) &&
               smsHelper.shouldEnableSmsButtonForNumber(contactInfo.number)) {
      // Integrated messaging not in use and SMS is allowed for this number - display SMS button
      tag.mDropdownChatText.setText(R.string.call_history_item_sms);
      tag.mDropdownChatImage.setImageResource(R.drawable.message_sms);
      tag.mDropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(contactInfo));
      tag.mDropdownChatButton.setTag(tag);
    } else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(mContext) && showChat) { // Integrated messaging enabled + onNet
      tag.mDropdownChatText.setText(R.string.call_history_item_chat);
      tag.mDropdownChatImage.setImageResource(R.drawable.message_chat);
      tag.mDropdownChatButton.setOnClickListener(integratedChatButtonListener(contactInfo));
      tag.mDropdownChatButton.setTag(tag);
    } else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(mContext) && !showChat) { // Integrated messaging enabled + offnet
      tag.mDropdownChatText.setText(R.string.call_history_item_sms);
      tag.mDropdownChatImage.setImageResource(R.drawable.message_sms);
      tag.mDropdownChatButton.setOnClickListener(smsButtonListenerWithNumberChooser(contactInfo));
      tag.mDropdownChatButton.setTag(tag);
    } else {
      // Don't display SMS or Chat button
      tag.mDropdownChatButton.setOnClickListener(null);
      tag.mDropdownChatButton.setVisibility(View.GONE);
    }

    if (mAccessionMeetingHelper != null && mAccessionMeetingHelper.areMeetingAndIMAllowed() && contactInfo.haveContact) {
      tag.mDropdownMeetingButton.setOnClickListener(meetingButtonListener(contactInfo));
      tag.mDropdownMeetingButton.setVisibility(View.VISIBLE);
      tag.mDropdownMeetingButton.setTag(tag);
    } else {
      tag.mDropdownMeetingButton.setVisibility(View.GONE);
      tag.mDropdownMeetingButton.setTag(tag);
    }

    tag.mDropDownViewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View viewContactClickView) {
        onViewContactClick(contactInfo);
      }
    });
    tag.mFaxOpenButton.setOnClickListener(openFaxListener);

    // Update the position in the tag to accommodate reused play buttons.
    tag.position = getCursor().getPosition();

    // Same expand and collapse rules as voicemail rows, but using the fax container.
    if (tag.position == mPositionOfItemWithDropdown) {
      // Expand the list item if it is the one that should be expanded
      if (!animationInProgress) {
        tag.mFaxExpandableContainer.setVisibility(View.VISIBLE);
        tag.playButton.setVisibility(View.GONE);
        tag.timeLabel.setText(detailsDate);
      }
      // Recorded even during an animation, as for voicemail rows.
      mExpandedItem = tag.mFaxExpandableContainer;
      mPlayButtonInExpandedItem = tag.playButton;
    } else {
      // Collapse a list item if it isn't the one that should be expanded
      if (!animationInProgress) {
        tag.mFaxExpandableContainer.setVisibility(View.GONE);
        tag.playButton.setVisibility(View.VISIBLE);
        tag.timeLabel.setText(listDate);
      }
    }

    // Define a click listener that opens / closes the dropdowns when you select a list item
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Tag tag = (Tag) v.getTag();
        if (tag.position == mPositionOfItemWithDropdown) {
          // Clicked item was the one with the dropdown open; close it
          if (ViewUtils.isVisible(tag.mFaxExpandableContainer))  {
            ViewUtils.collapse(tag.mFaxExpandableContainer, expandAnimationListener);
            tag.playButton.setVisibility(View.VISIBLE);
            tag.timeLabel.setText(listDate);
          }
          mPositionOfItemWithDropdown = -1;
          mExpandedItem = null;
          mPlayButtonInExpandedItem = null;
        } else {
          // Clicked item wasn't the one with the dropdown open.  Close any open ones.
          if (mExpandedItem != null && ViewUtils.isVisible(mExpandedItem))  {
            ViewUtils.collapse(mExpandedItem, expandAnimationListener);
            mPlayButtonInExpandedItem.setVisibility(View.VISIBLE);
          }
          // Open a dropdown if it isn't open
          if (!ViewUtils.isVisible(tag.mFaxExpandableContainer)) {
            ViewUtils.expand(tag.mFaxExpandableContainer, expandAnimationListener);
            // Opening a fax dropdown marks the fax the same way as a voicemail.
            mFragment.markAsHeard(messageId);
            // Don't give the user the option to play directly
            tag.playButton.setVisibility(View.GONE);
            mPositionOfItemWithDropdown = tag.position;
            mPlayButtonInExpandedItem = tag.playButton;
            mExpandedItem = tag.mFaxExpandableContainer;
            tag.timeLabel.setText(detailsDate);
          }
        }
      }
    });
  }

  private void setupReportView(final View v, final Cursor cursor) {
    final Tag tag = (Tag) v.getTag();

    final boolean isRead = cursor.getInt(DBUtils.MC_COL_READ) == 1;
    final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
    // The recipients cursor is owned here and is closed in the finally block, even if formatting
    // throws.
    final Cursor recipCursor = mMessageListInterface.getReportRecipients(messageId);
    try {
      // Moves to row 0 so the single-recipient branch reads that row.
      recipCursor.moveToFirst();
      // Generate text to describe the delivery status of the message
      Spanned text;

      // Get the correct description of how many people the delivery report
      // is for.
      final int recipCount = recipCursor.getCount();

      final String listDate = mTimeUtils.getDateFromLongForList(cursor.getLong(DBUtils.MC_COL_DATE));

      // Every count other than 1, including 0, takes the multiple-recipients text.
      if (recipCount == 1) {
        final String number = mRecipContactNameLookup.getContactForMsg(recipCursor);
        final int columnIndex = recipCursor.getColumnIndex("status");
        final int recipStatus = recipCursor.getInt(columnIndex);

        // Decide what the status string should say, and what colour it should be
        String recipStatusString;
        int recipStatusColour;

        // Status: 0 delayed, 1 deleted, 2 delivered, 3 not delivered, 4 read, 5 relayed
        if (recipStatus == 0) {
          recipStatusString = getString(R.string.list_report_delayed);
          recipStatusColour = ContextCompat.getColor(mContext, R.color.report_text_numbers);
        } else if (recipStatus == 1) {
          recipStatusString = getString(R.string.list_report_deleted);
          recipStatusColour =  ContextCompat.getColor(mContext, R.color.report_text_failure);
        } else if (recipStatus == 2) {
          recipStatusString = getString(R.string.list_report_delivered);
          recipStatusColour = ContextCompat.getColor(mContext, R.color.report_text_success);
        } else if (recipStatus == 3) {
          recipStatusString = getString(R.string.list_report_nondelivered);
          recipStatusColour = ContextCompat.getColor(mContext, R.color.report_text_failure);
        } else if (recipStatus == 4) {
          recipStatusString = getString(R.string.list_report_read);
          recipStatusColour = ContextCompat.getColor(mContext, R.color.report_text_success);
        } else if (recipStatus == 5) {
          recipStatusString = getString(R.string.list_report_relayed);
          recipStatusColour = ContextCompat.getColor(mContext, R.color.report_text_numbers);
        } else {
          recipStatusString = getString(R.string.list_report_unknown);
          recipStatusColour = ContextCompat.getColor(mContext, R.color.report_text_numbers);
        }

        // Work out the correct contact string, grey bit and then the coloured
        // bit. The colours are passed in a number of places within the string.
        final int greyColour = ContextCompat.getColor(mContext, R.color.report_text_neutral);

        String message = recipStatusString + "   ";

        String greyColourRaw = "'" + greyColour + "'";
        String colourRaw = "'" + recipStatusColour + "'";

        // The status text is the pattern. Any {0}, {1} or {2} it contains is filled with the grey
        // colour, the number and the status colour, each colour as a quoted decimal int.
        // MessageFormat treats single quotes in a pattern as escapes, so a status string
        // containing an apostrophe must double it.
        MessageFormat mf = new MessageFormat(message);
        String result = mf.format(
            new Object[] { greyColourRaw,
                           number,
                           colourRaw });

        sLog.d("Text String set to ", result);
        // And pop the final value in
        text = HtmlCompat.fromHtml(result);
      } else {
        // Multiple contacts
        final String multipleRecipientsPattern = getString(R.string.list_report_multiple);
        final int recipNumberStringColour = ContextCompat.getColor(mContext, R.color.report_text_numbers);
        // Format the string inserting the colour
        text = HtmlCompat.fromHtml(
            MessageFormat.format(multipleRecipientsPattern, recipNumberStringColour));
      }

      tag.timeLabel.setText(listDate);

      if (isRead) {
        tag.reportLabel.setText(text);
        tag.reportLabel.setTextColor(ContextCompat.getColor(mContext, R.color.TEXT_COLOR_PRIMARY));
        tag.reportLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      } else {
        tag.reportLabel.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.unread_message_icon, 0, 0, 0);
        tag.reportLabel.setTextColor(ContextCompat.getColor(mContext, R.color.BRAND_ICON_TINT));
        tag.reportLabel.setText(HtmlCompat.fromHtml("<b>" + text + "</b>"));
      }

      // Open the delivery report when clicked
      v.setOnClickListener(mDelReportClickListener);
    } finally {
      // Runs on every path, so the recipients cursor never outlives this bind.
      CloseableUtils.safeClose(recipCursor);
    }
  }

  @SuppressWarnings("unchecked")
  private void setupReminderView(final View v, final Cursor cursor) {
    final Tag tag = (Tag) v.getTag();

    final long date = cursor.getLong(DBUtils.MC_COL_DATE);
    // Reminders show the notification form of the date.
    final String detailsDate = mTimeUtils.getDateFromLongForNotification(date);
    final boolean isRead = cursor.getInt(DBUtils.MC_COL_READ) == 1;
    final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));

    final Pair<ContactNameLookup.ContactInfo, MessageBody> augment =
        (Pair<ContactNameLookup.ContactInfo, MessageBody>) ((AugmentedCursor) cursor).getDefaultAugment();
    final MessageBody messageBody = augment.second;
    final int length = cursor.getInt(DBUtils.MC_COL_DURATION);

    // Set up the list icon for read state
    if (isRead) {
      tag.reminderLabel.setText(getString(R.string.reminder_label));
      tag.reminderLabel.setTextColor(ContextCompat.getColor(mContext, R.color.TEXT_COLOR_PRIMARY));
      tag.reminderLabel.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    } else {
      tag.reminderLabel.setText(HtmlCompat.fromHtml("<i><b>" + getString(R.string.reminder_label) + "</b></i>"));
      tag.reminderLabel.setTextColor(ContextCompat.getColor(mContext, R.color.BRAND_ICON_TINT));
      tag.reminderLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread_message_icon, 0, 0, 0);
    }

    tag.dateLabel.setText(detailsDate);
    // getText().toString() drops the bold and italic spans, so initials come from the plain label
    // in both read states.
    tag.contactInitials.setText(Utils.initialsFromName(tag.reminderLabel.getText().toString()));

    tag.playButton.setTag(R.id.tag_message_id, v.getTag(R.id.tag_message_id));
    // By default, request direct play when the play button is clicked.
    tag.playButton.setTag(R.id.tag_play_pressed_id, true);
    // Update the position in the tag to accommodate reused play buttons.
    tag.position = getCursor().getPosition();

    if (tag.position == mPositionOfItemWithDropdown) {
      // Expand the list item if it is the one that should be expanded
      if (!animationInProgress) {
        tag.expandableContainer.setVisibility(View.VISIBLE);
        tag.playButton.setVisibility(View.GONE);
      }
      mExpandedItem = tag.expandableContainer;
      mPlayButtonInExpandedItem = tag.playButton;
    } else {
      // Collapse a list item if it isn't the one that should be expanded
      if (!animationInProgress) {
        tag.expandableContainer.setVisibility(View.GONE);
        tag.playButton.setVisibility(View.VISIBLE);
      }
    }

    // Define a click listener that opens / closes the dropdowns when you select a list item
    final View.OnClickListener viewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Tag tag = (Tag) v.getTag();
        if (tag.position == mPositionOfItemWithDropdown) {
          // Clicked item was the one with the dropdown open; close it
          if (ViewUtils.isVisible(tag.expandableContainer))  {
            ViewUtils.collapse(tag.expandableContainer, expandAnimationListener);
            tag.playButton.setVisibility(View.VISIBLE);
          }
          mPositionOfItemWithDropdown = -1;
          mExpandedItem = null;
          mPlayButtonInExpandedItem = null;
        } else {
          // Clicked item wasn't the one with the dropdown open.  Close any open ones.
          if (mExpandedItem != null && ViewUtils.isVisible(mExpandedItem))  {
            ViewUtils.collapse(mExpandedItem, expandAnimationListener);
            mPlayButtonInExpandedItem.setVisibility(View.VISIBLE);
          }
          // Open a dropdown if it isn't open
          if (!ViewUtils.isVisible(tag.expandableContainer)) {
            ViewUtils.expand(tag.expandableContainer, expandAnimationListener);
            mFragment.markAsHeard(messageId);
            // Don't give the user the option to play directly
            tag.playButton.setVisibility(View.GONE);
            mPositionOfItemWithDropdown = tag.position;
            mPlayButtonInExpandedItem = tag.playButton;
            mExpandedItem = tag.expandableContainer;
          }
        }
      }
    };

    v.setOnClickListener(viewClickListener);

    tag.seekBar.setMax(10000);

    final View.OnClickListener rowClickListener = playButtonClickListener(tag, messageBody, length, messageId);

    tag.detailsButtonPausePlay.setOnClickListener(rowClickListener);

    tag.playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        // Expands the row first and then toggles playback, as for voicemail rows.
        viewClickListener.onClick(v);
        rowClickListener.onClick(clicked);
      }
    });

    tag.speakerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCurrentTag = tag;
        onSpeakerButtonClicked((ImageView) v);
      }
    });
    updateSpeakerButton(tag.speakerButton);

    // Reminders are never videos
    tag.startVideomail.setVisibility(View.GONE);
  }

  /**
   * getItem moves the adapter's cursor to pos as a side effect.
   */
  public boolean isRead(int pos) {
    Cursor c = (Cursor) getItem(pos);
    return c.getInt(DBUtils.MC_COL_READ) == 1;
  }

  /**
   * Returns the string for the given resource.
   */
  private String getString(int resource) {
    return mContext.getString(resource);
  }


  /**
   * Fetches the fax and, if it is incomplete, attaches a listener that opens it once downloaded.
   * The fax is always put first in the download queue.
   */
  private Fax downloadFax(final long messageId,
                          final ProgressBar downloadingProgress,
                          final ImageView playButton,
                          final boolean isRead) {
    // Get the corresponding Fax object
    final Fax fax = mMessageListInterface.getFax(mMailboxId, messageId);

    // Download if not downloaded before
    fax.checkFileAsExpected();
    if (!fax.isComplete()) {
      fax.setDownloadProgressListener(new DownloadListener(downloadingProgress,
                                                           playButton,
                                                           messageId,
                                                           isRead));
      // If the download cannot go ahead now, the spinner is cleared and the button restored so the
      // row does not look busy.
      if (!mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_download)) {
        downloadingProgress.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Set the priority for this fax as it needs to be downloaded now
    mMessageListInterface.setPriorityMessageForDownload(mMailboxId,
                                         messageId,
                                         true);
    return fax;
  }

  /**
   * Helper method to show the given fax.
   *
   * @param fax the fax to show
   * @param downloadingProgress the progress bar to hide
   * @param playButton the play button to show
   * @param messageId used when kicking off a download
   * @param justDownloaded whether this PFD has just finished downloading
   * @param isRead whether the fax has been read
   */
  private void showFaxOrError(final Fax fax,
                              final ProgressBar downloadingProgress,
                              final ImageView playButton,
                              final long messageId,
                              final boolean justDownloaded,
                              final boolean isRead) {
    try {
      final Uri faxUri = FileProvider.getUriForFile(mContext, fax.getFile());
      // Only a complete file is opened. An incomplete one is downloaded first.
      if (faxUri != null && fax.isComplete()) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(faxUri, "application/pdf");
        // Lets the PDF viewer app read the FileProvider uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          // When caching is not allowed, the message is marked in use while it is open. An account
          // error here is only logged, and the fax still opens.
          if (!mAccountInterface.isMessageCachingAllowed(mMailboxId)) {
            mMessageListInterface.markMessageInUse(mMailboxId, fax.getMessageId());
          }
        } catch (AccountException e) {
          sLog.w("Account error: " + e);
        }
        logPfdShowing(justDownloaded, isRead);
        downloadingProgress.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        // Throws ActivityNotFoundException when no app handles PDF; the catch below shows the
        // dialog.
        mContext.startActivity(intent);
      } else if (mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_download)) {
        // Fax has not downloaded sufficient amounts for us to use, so start downloading
        // it so that hopefully we can use it next time the user tries to open it.
        downloadFax(messageId, downloadingProgress, playButton, isRead);
      }
    } catch (ActivityNotFoundException e) {
      // Clears the spinner first so the row is usable again behind the dialog.
      downloadingProgress.setVisibility(View.GONE);
      playButton.setVisibility(View.VISIBLE);
      // no PFD viewer
      // Show analytics event
      AnalyticsAgent.logEvent("VM no fax viewer");
      AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(mContext);
      errorDialogBuilder.setTitle(getString(R.string.fax_details_no_pdf_title));
      errorDialogBuilder.setMessage(getString(R.string.fax_details_no_pdf_text));
      errorDialogBuilder.setPositiveButton(getString(R.string.global_OK), null);
      AlertDialog errorDialog = errorDialogBuilder.create();
      errorDialog.show();
    }
  }

  private void logPfdShowing(final boolean justDownloaded, final boolean isRead) {
    AnalyticsParams params = new AnalyticsParams();
    String deletedStatus = mIsDeleted ? "Deleted" : "Normal";
    String readStatus = isRead ? "Read" : "Unread";
    params.put("Type", "Voicemail");
    params.put("DeletedStatus", deletedStatus);
    params.put("ReadStatus", readStatus);
    // Cached is true unless the fax opened because a download had just finished.
    params.put("Cached", !justDownloaded);
    AnalyticsAgent.logEvent("VM view fax", params);
  }

  /**
   * Static holder class providing fast access to certain views of the voicemail UI.
   */
  static class Tag {
    ProgressBar downloadingProgress;
    TextView timeLabel;
    TextView durationLabel;

    ImageView playButton;
    ImageView detailsButtonPausePlay;
    ImageView speakerButton;

    SeekBar seekBar;

    LinearLayout expandableContainer;
    public Button mFaxOpenButton;
    /**
     * List position of the row this view was last bound to. It is compared with
     * mPositionOfItemWithDropdown to decide whether the row is expanded.
     */
    public int position;

    Button startVideomail;
    TextView messageLabel;
    ImageView urgentPrivateIcon;
    ImageView privateIcon;
    ImageView urgentIcon;
    ImageView videoIcon;

    TextView nameLabel;
    TextView typeOrNumberLabel;
    CircleImageView contactPhoto;
    TextView contactInitials;
    ImageView presenceIndicator;

    // These fields are only used for faxes
    TextView pagesLabel;
    TextView numberLabel;

    // These fields are only used for delivery reports
    TextView reportLabel;

    // These fields are only used for reminder messages
    TextView dateLabel;
    TextView reminderLabel;

    // These are used for all messages with contact information
    View mDropdownCallButton;
    View mDropdownChatButton;
    View mDropdownMeetingButton;
    TextView mDropdownChatText;
    ImageView mDropdownChatImage;
    View mDropDownViewButton;
    View mDropdownMoreButton;
    View mFaxExpandableContainer;
  }

  /**
   * A click listener that opens a fixed activity for a message.
   */
  private final class ViewClickListener implements View.OnClickListener {
    private final Class<? extends Activity> mClass;
    private final boolean mIsDeleted;

    /**
     * Standard constructor that creates a view click listener with a specified
     * activity to use.
     *
     * @param clazz Class type of the activity that should be opened
     * @param isDeleted whether the message is in the deleted items folder
     */
    public ViewClickListener(final Class<? extends Activity> clazz,
                             final boolean isDeleted) {
      mClass = clazz;
      mIsDeleted = isDeleted;
    }

    @Override
    public void onClick(final View v) {
      // Every row bound by bindView carries this tag, so the unboxing cast sees a value for those
      // rows.
      final long id = (long) v.getTag(R.id.tag_message_id);
      sLog.user("Open message from list: ", id);

      final Intent intent = new Intent(mContext, mClass);

      // Mark message as heard.
      mFragment.markAsHeard(id);
      intent.putExtra("com.cysadex.cp.Gamma.MessageId", id);
      intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
      intent.putExtra("com.cysadex.cp.Gamma.IsTrash", mIsDeleted);
      boolean playPressed = false;
      // Only play buttons carry this tag. A click on a plain row leaves it null, and PlayPressed
      // is sent as false.
      Boolean playPressedAsBoolean = (Boolean) v.getTag(R.id.tag_play_pressed_id);
      if (playPressedAsBoolean != null) {
        playPressed = playPressedAsBoolean;
        sLog.user("Pressed play button: ", playPressed);
      }
      intent.putExtra("com.cysadex.cp.Gamma.PlayPressed", playPressed);
      mContext.startActivity(intent);
    }
  }


  /*
   * PROXIMITY WAKELOCK MANAGEMENT
   */

  /**
   * This listener listens for changes to the Audio Focus state. When focus
   * is lost, the audio context for voicemail is torn down.
   */
  private final AudioManager.OnAudioFocusChangeListener afChangeListener =
          new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
              // Only full and transient loss stop playback. A loss that allows ducking is ignored,
              // so playback goes on.
              if ((focusChange == AudioManager.AUDIOFOCUS_LOSS) ||
                      (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
                stopCurrentVoicemail();
                releaseAudioContextAndDisableProximityWakelock();
              }
            }
          };

  /**
   * Tears down the audio context required to play media for a voicemail.
   */
  private void releaseAudioContextAndDisableProximityWakelock() {
    //  Once setVolumeControlStream is called with Integer.MIN_VALUE, control returns to
    //  the default behaviour of the volume buttons.
    mContext.setVolumeControlStream(Integer.MIN_VALUE);
    // Abandoned with the same listener that requested focus.
    mAudioManager.abandonAudioFocus(afChangeListener);
    // Disable the proximity wake lock
    disableProximityWakeLock();
  }

  /**
   * Sets up the audio context required to play media for a voicemail.
   */
  private void acquireAudioContextAndEnableProximityWakeLock() {

    // Let the volume buttons control the voice call stream used for playback.
    mContext.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    // Register for audio focus so we can stop playback when focus is lost
    mAudioManager.requestAudioFocus(afChangeListener,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN);

    // Enable the proximity wake lock
    enableProximityWakeLock();
  }

  /**
   * Enables the proximity wake lock.
   */
  private void enableProximityWakeLock() {
    // Enabling is idempotent: repeated play presses hold at most one lock.
    if (proximityWakeLock != null) {
      return;
    }
    // Create and acquire the ProximityWakeLock
    PowerManager pm = (PowerManager) mContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    // Turns the screen off while something is close to the proximity sensor.
    proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "accession:voicemail");
    proximityWakeLock.acquire();

    // Enable the proximity sensor
    proximitySensorHelper.acquireProximityLock();
  }

  /**
   * Disables the proximity wake lock
   */
  private void disableProximityWakeLock() {
    // Only perform any action if the Proximity WakeLock is held.
    if (proximityWakeLock != null) {
      // Release the wake lock
      proximityWakeLock.release();
      // Nulling lets the next enable create a fresh lock, and the check above then stops the same
      // lock being released twice.
      proximityWakeLock = null;

      // Disable the proximity sensor
      proximitySensorHelper.releaseProximityLock();

    }
  }

  protected final class DownloadListener implements DownloadProgressListener {
    private final ProgressBar downloadingProgress;
    private final ImageView playButton;
    private final long messageId;
    private final boolean read;

    DownloadListener(final ProgressBar downloadingProgress,
                     final ImageView playButton,
                     final long messageId,
                     final boolean read) {
      this.downloadingProgress = downloadingProgress;
      this.playButton = playButton;
      this.messageId = messageId;
      this.read = read;
    }

    @Override
    public void onDownloadComplete() {
      // Download callbacks may come from any thread, so view changes are posted to the UI thread.
      mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          downloadingProgress.setVisibility(View.GONE);
          playButton.setVisibility(View.VISIBLE);
          // Download complete, show the fax
          Fax fax = mMessageListInterface.getFax(mMailboxId, messageId);
          // justDownloaded true makes the analytics event record the fax as not cached.
          showFaxOrError(fax, downloadingProgress, playButton, messageId, /* justDownloaded= */true, read);
        }
      });
    }

    @Override
    public boolean onDownloadProgress(final long bytesDownloaded, final long bytesTotal) {
      // Make the progress bar visible
      mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          downloadingProgress.setVisibility(View.VISIBLE);
          // INVISIBLE rather than GONE keeps the play button's space in the layout while the
          // spinner shows.
          playButton.setVisibility(View.INVISIBLE);
        }
      });
      return false;
    }

    @Override
    public void onDownloadFailed() {
      // Hide the progress bar and show the error
      mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mContext,
                         R.string.fax_details_download_error,
                         Toast.LENGTH_SHORT).show();
          downloadingProgress.setVisibility(View.GONE);
          playButton.setVisibility(View.VISIBLE);
        }
      });
    }
  }
}
