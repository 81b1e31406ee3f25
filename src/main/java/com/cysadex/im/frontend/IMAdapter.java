/*
 * Binds rows of a chat history cursor to list item views, choosing one of eight layouts per row
 * from its item type, direction, sender and time gap to the previous row. newView inflates the
 * layout and caches its child views in a Tag, and bindView then fills them through one path per
 * row kind: plain messages, contact requests, file transfers or group chat events. Several helpers
 * step the shared cursor to the previous row and back, so they must run while the cursor sits on
 * the row being bound. Attachment box thumbnails are built on a background pool, and a per-view
 * URI check drops results for views that now show another row.
 */
package com.cysadex.im.frontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMFileTransferHelper;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.mms.AttachmentFragment;
import com.cysadex.im.mms.MmsImageCache;
import com.cysadex.im.mms.MmsUtils;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.frontend.BlurTransform;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * The adapter itself is the click listener for attachment images and the long-click listener for
 * text and attachment boxes, so one instance serves every row.
 */
public class IMAdapter extends CursorAdapter implements View.OnClickListener, View.OnLongClickListener
{
  private static final Logger sLog = new Logger(IMAdapter.class);

  /**
   * Supplies resources, colors and drawables, hosts the attachment viewers and keyboard helper,
   * and is also the context the superclass keeps as mContext.
   */
  final Activity mActivity;
  private final IMFragment mIMFragment;
  /**
   * Receives each date bar view with its row timestamp from showDateBarPeriodically and fills in
   * its text; it is built in the constructor with this adapter and mHandler.
   */
  private final IMRefreshHandler mRefreshHandler;
  /**
   * Created on the thread that constructs the adapter, so that thread needs a Looper; the contact
   * request decline receiver delivers its result through it.
   */
  private final Handler mHandler;
  private final boolean mIsStandaloneSmsSystem;
  /**
   * Read once at construction, so a later change to the integrated SMS setting only affects a new
   * adapter; it gates the IM/SMS switch notice.
   */
  private final boolean mIsIntegratedSmsSystem;

  /**
   * Avatars keyed by sender JID. Only avatars that were found are stored, so a sender without one
   * is looked up again on every bind, and nothing in this class removes entries while the adapter
   * lives.
   */
  private final Map<String, Bitmap> mAvatarCache = new HashMap<>();

  /**
   * Set through setContextMenuShowing; while it is true, the next finger lift on a message text is
   * swallowed and clears it.
   */
  private boolean mContextMenuShowing;

  /**
   * Markup put before a highlighted name in group event text; the format strings take it with
   * PARTICIPANT_UNBOLD around the name, and the whole result is parsed as HTML in
   * getGroupItemTextSpannable.
   */
  private static final String PARTICIPANT_BOLD = "<b></font><font color='#66696a'>";
  private static final String PARTICIPANT_UNBOLD = "</font></b><font color = '#9da0a2'>";

  /**
   * getItemViewType reports the ordinal, so declaration order fixes the type numbers the list uses
   * to recycle views, and getViewTypeCount follows the number of constants.
   */
  enum ViewType
  {
    VIEW_TYPE_LOCAL_START(R.layout.im_log_right),
    VIEW_TYPE_LOCAL_CONTINUE(R.layout.im_log_right_continue),
    VIEW_TYPE_REMOTE_START(R.layout.im_log_left),
    VIEW_TYPE_REMOTE_CONTINUE(R.layout.im_log_left_continue),
    VIEW_TYPE_ROSTER_REQUEST(R.layout.im_log_request),
    VIEW_TYPE_GROUP_ITEM_TABLE_ENTRY(R.layout.im_log_group_item_table_entry),
    VIEW_TYPE_FILE_TRANSFER_LEFT(R.layout.im_file_transfer_left),
    VIEW_TYPE_FILE_TRANSFER_RIGHT(R.layout.im_file_transfer_right);

    /**
     * Layout resource inflated by newView and copied into Tag.mViewTypeId for the background
     * switches.
     */
    final int mId;

    private ViewType(final int id)
    {
      mId = id;
    }
  }

  /**
   * View holder stored as each row's view tag by newView. A field stays null when the inflated
   * layout lacks that view, and group event rows fill only the text and date fields.
   */
  static class Tag
  {
    private TextView mChatItemText;
    private TextView mDelivery;
    private TextView mDate;
    private TextView mImSmsToggled;
    private ProgressBar mProgressBar;
    private TextView mTimestamp;
    /**
     * Layout resource of the row, compared against R.layout values to pick bubble and attachment
     * box backgrounds.
     */
    private int mViewTypeId;
    private LinearLayout mTextBox;

    // An incoming message from a remote user that is considered "as same message", and follows
    // another message from the same user.
    protected boolean mRemoteContinue;

    // The group chat controls for sender name text, avatar ImageView and its associated
    // TextView of initials.

    private TextView mSenderText;
    protected ImageView mSenderAvatar;
    protected TextView mSenderInitials;
    protected FrameLayout mSenderInitialsContainer;
    protected LinearLayout mSenderImageContainer;

    // The attachment box and its components
    private LinearLayout mAttachmentBox;
    private ImageButton mAttachmentImage;
    private TextView mChatItemAttachmentFile;
    private TextView mAttachmentDelivery;
    private TextView mAttachmentTimestamp;

    // Details of the attachment currently shown
    private String mAttachmentMimeType;
    private String mAttachmentFilename;
    /**
     * Also set as the attachment button's view tag, which onClick reads; thumbnail tasks compare
     * it with their own URI before applying a result.
     */
    private Uri mAttachmentUri;

    // Video/file transfer preview image
    private FrameLayout mPictureVideoContainer;
    private ImageView mFileTransferImage;
    private TextView mFileTransferFileName;
    private TextView mFileTransferExtension;
    private TextView mFileTransferPressLabel;
    private LinearLayout mFileTransferRequestContainer;
    private TextView mChatItemFileExtension;
    private LinearLayout mChatItemContainerInner;
    private ImageView mFileTransferVideoIndicator;
    private ProgressBar mFileTransferProgressBar;

    private TextView mChatItemFileTransferPressLabel;
    private ProgressBar mChatItemFileTransferProgressBar;
    private ImageView mChatItemOpenAttachment;
  }

  /**
   * Starts with no cursor and flags 0, so no auto-requery or content observer is set up; a cursor
   * must be supplied later through the CursorAdapter cursor-change methods.
   */
  public IMAdapter(Activity activity, IMFragment fragment)
  {
    super(activity, null, 0);
    mActivity = activity;
    mIMFragment = fragment;
    mHandler = new Handler();

    mIsStandaloneSmsSystem = false;

    mIsIntegratedSmsSystem = IMHelper.isIntegratedSmsEnabled(mContext);
    mRefreshHandler = new IMRefreshHandler(this, mHandler);
  }

  /**
   * Must stay above the highest ordinal getItemViewType can return; tying it to the enum keeps
   * both in step when a layout is added.
   */
  @Override
  public int getViewTypeCount()
  {
    return ViewType.values().length;
  }

  /**
   * getItem moves the adapter's cursor to the position and returns it, so the cursor overload
   * reads that row and can step to its predecessor.
   */
  @Override
  public int getItemViewType(int position)
  {
    Cursor cursor = (Cursor)getItem(position);
    return getItemViewType(cursor).ordinal();
  }

  /**
   * Returns an IMAdapter.ViewType, taking into account whether a message is local or remote and
   * also whether it is the start or continuation of an IM "sequence" from the same user.
   */
  private ViewType getItemViewType(Cursor cursor)
  {
    // Column 2 is the direction (1 is outgoing), column 6 the item type
    int direction = cursor.getInt(2);
    int type = cursor.getInt(6);

    ViewType viewType;

    // Contact requests, file transfers and group events each have a fixed layout, with file
    // transfers split by direction; only ordinary messages look back at the previous row.
    if (type == IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST)
    {
      viewType = ViewType.VIEW_TYPE_ROSTER_REQUEST;
    }
    else if (type == IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER)
    {
      if (direction == IMDBDefinition.ItemTable.DIRECTION_SENT)
      {
        viewType = ViewType.VIEW_TYPE_FILE_TRANSFER_RIGHT;
      }
      else
      {
        viewType = ViewType.VIEW_TYPE_FILE_TRANSFER_LEFT;
      }
    }
    else if (type == IMDBDefinition.ItemTable.TYPE_GROUP_ITEM_TABLE_ENTRY)
    {
      viewType = ViewType.VIEW_TYPE_GROUP_ITEM_TABLE_ENTRY;
    }
    else
    {
      String sender = cursor.getString(7);

      // Defaults for the first row: a null previous sender makes equalsIgnoreCase false, so the
      // first row always gets a start layout.
      int prevDirection = 0;
      String prevSender = null;

      // Steps back one row to read the predecessor and then forward again; without moveToNext the
      // caller would go on binding the wrong row. isFirst keeps position 0 from moving before the
      // first row.
      if (!cursor.isFirst() && cursor.moveToPrevious())
      {
        prevDirection = cursor.getInt(2);
        prevSender = cursor.getString(7);
        cursor.moveToNext();
      }
      // A row continues the bubble only when direction and sender (ignoring case) match the
      // previous row and considerAsSameMessage finds the gap under the grouping limit. Example:
      // two incoming rows from the same JID 40 seconds apart, with a limit above that, give
      // REMOTE_CONTINUE; if the second row is outgoing it gets LOCAL_START.
      boolean isContinue = (prevDirection == direction) && sender.equalsIgnoreCase(prevSender) &&
          (considerAsSameMessage(cursor));

      if (direction == IMDBDefinition.ItemTable.DIRECTION_SENT)
      {
        viewType = isContinue ? ViewType.VIEW_TYPE_LOCAL_CONTINUE :  ViewType.VIEW_TYPE_LOCAL_START;
      }
      else
      {
        viewType = isContinue ? ViewType.VIEW_TYPE_REMOTE_CONTINUE : ViewType.VIEW_TYPE_REMOTE_START;
      }
    }
    return viewType;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    // Holds the views looked up in newView for this row's layout, which was chosen by the same
    // type tests used below.
    Tag tag = (Tag)view.getTag();
    String body = cursor.getString(1);
    int type = cursor.getInt(6);
    // Delivery state of the row, used only for outgoing plain messages further down.
    final int status = cursor.getInt(4);
    boolean showDeliveryReport = false;

    // Contact request rows get no date bar; group event and file transfer rows get one through
    // their own paths.
    if (type == IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST)
    {
      bindViewForRoster(view, cursor, tag);
    }
    else if (type == IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER)
    {
      bindViewForFileTransfer(view, context, cursor, tag);
    }
    else if (type == IMDBDefinition.ItemTable.TYPE_GROUP_ITEM_TABLE_ENTRY)
    {
      showDateBar(cursor, tag);
      bindViewForGroupItemTableEntry(context, cursor, tag);
    }
    else
    {
      // Text is set before Linkify runs, because addLinks scans the text currently in the view.
      tag.mChatItemText.setText(body);
      tag.mTextBox.setVisibility(View.VISIBLE);
      // A new listener is attached on each bind, replacing the one from the view's previous row.
      // Returning true on the lift that follows a shown context menu consumes that event and
      // clears the flag, so the text view does not also treat it as a tap, for example on a link.
      tag.mChatItemText.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_UP)
          {
            if (isContextMenuShowing())
            {
              setContextMenuShowing(false);
              return true;
            }
          }
          return false;
        }
      });

      tag.mChatItemText.setVisibility(View.VISIBLE);

      // Turns web, email, phone and map address matches into clickable spans.
      Linkify.addLinks(tag.mChatItemText,
          Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

      setChatBoxBackground(tag);

      showDateBar(cursor, tag);
      showImSmsToggledMessage(cursor, tag);
      showSenderText(cursor, tag);
      showSenderAvatar(cursor, tag);
      // The result is passed to showTimestamp, which hides the timestamp while a delivery failure
      // line is showing.
      showDeliveryReport = showDeliveryReport(cursor, tag.mDelivery);

      showTimestamp(cursor, tag.mTimestamp, showDeliveryReport);

      // Plain message rows keep the attachment box hidden when the layout has one.
      if (tag.mAttachmentBox != null)
      {
        tag.mAttachmentBox.setVisibility(View.GONE);
      }

      int direction = cursor.getInt(2);

      // Outgoing message; status 1 means delivered
      if (direction == IMDBDefinition.ItemTable.DIRECTION_SENT)
      {
        // Outgoing text uses the delivered color only when status equals DELIVERY_STATE_DELIVERED;
        // any other value gets the undelivered color and a visible progress bar.
        int color = ContextCompat.getColor(mActivity, R.color.text_chat_text_right);

        if (status != IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED)
        {
          color = ContextCompat.getColor(mActivity, R.color.text_chat_text_right_undelivered);
        }

        tag.mChatItemText.setTextColor(color);
        tag.mProgressBar.setVisibility(status == IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED ? View.INVISIBLE : View.VISIBLE);
      }
    }
  }

  /**
   * Binds the view to the Group Item Table Entry cursor (this represents
   * events in a group chat that needs to be displayed in the chat log such
   * as adding/removing participants).
   */
  private void bindViewForGroupItemTableEntry(Context context, Cursor cursor, Tag tag)
  {
    // Column 10 is the group event kind, which decides both which names are resolved below and
    // which format string is used.
    int groupItemType = cursor.getInt(10);
    String participantName = null;
    String objectName = null;

    // Some items need to know the name of the participant that initiated
    // the item (either by joining/leaving the group conversation, or by
    // changing the groups subject). The participant name is the contact
    // display name if possible, or if not the name in the Group Item
    // Table Entry.
    if (groupItemTypeRequiresParticipantName(groupItemType))
    {
      String particpantJid = cursor.getString(7);
      if (particpantJid != null)
      {
        // The cursor must be an AugmentedCursor here, or the cast throws; getAugment(7) gives the
        // name resolved for the participant JID.
        participantName = (String) ((AugmentedCursor)cursor).getAugment(7);

        // If we didn't find the contact then use the name provided
        if (participantName == null)
        {
          participantName = particpantJid;
        }
      }
    }

    // Some items need to know the name of some external object (ie. when
    // being banned we need the name of the chat room that banned us). The
    // object name is the contact display name if possible, or if not the
    // name in the Group Item Table Entry.
    if (groupItemTypeRequiresObjectName(groupItemType))
    {
      // Column 12 holds the JID of the other party in a ban event.
      String objectJid = cursor.getString(12);
      if (objectJid != null)
      {
        objectName = (String) ((AugmentedCursor)cursor).getAugment(12);

        // If we didn't find the contact then use the name provided
        if (objectName == null)
        {
          objectName = objectJid;
        }
      }
    }

    // The subject is passed for every kind, but only the kinds listed in
    // groupItemTypeRequiresChatSubject show it.
    String groupChatSubject = cursor.getString(11);
    tag.mChatItemText.setText(getGroupItemTextSpannable(context,
                                                        groupItemType,
                                                        participantName,
                                                        objectName,
                                                        groupChatSubject));
  }

  /**
   * Public and static so the same group event text can be built from a kind and raw names without
   * an adapter; the result is the HTML-parsed text as a Spannable.
   */
  public static Spannable getGroupItemTextSpannable(Context context,
                                                   int groupItemType,
                                                   String participantName,
                                                   String objectName,
                                                   String groupChatSubject)
  {
    String textToBeDisplayed = null;
    // Names are HTML-escaped because they are spliced into markup that fromHtml parses; a name
    // containing <b> would otherwise change the formatting instead of appearing literally.
    if (participantName != null)
    {
      participantName = TextUtils.htmlEncode(participantName);
    }
    if (objectName != null)
    {
      objectName = TextUtils.htmlEncode(objectName);
    }
    // The subject is escaped only for kinds that display it.
    if (groupChatSubject != null && groupItemTypeRequiresChatSubject(groupItemType))
    {
      groupChatSubject = TextUtils.htmlEncode(groupChatSubject);
    }

    // Each case wraps highlighted names in PARTICIPANT_BOLD and PARTICIPANT_UNBOLD. A kind not
    // listed here leaves the text null, and the concatenation below then renders the word null.
    switch (groupItemType)
    {
      case IMDBDefinition.GroupItemTable.YOU_CREATED_CHAT:
      {
        textToBeDisplayed = context.getString(R.string.im_you_created_chat,
                                              PARTICIPANT_BOLD,
                                              PARTICIPANT_UNBOLD,
                                              groupChatSubject);
        break;
      }
      case IMDBDefinition.GroupItemTable.PARTICIPANT_JOINED:
      {
        textToBeDisplayed = context.getString(R.string.im_participant_joined_chat,
                                              PARTICIPANT_BOLD,
                                              participantName,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.YOU_JOINED:
      {
        textToBeDisplayed = context.getString(R.string.im_you_joined_chat,
                                              PARTICIPANT_BOLD,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.PARTICIPANT_LEFT:
      {
        textToBeDisplayed = context.getString(R.string.im_participant_left_chat,
                                              PARTICIPANT_BOLD,
                                              participantName,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.UNABLE_TO_ADD_PARTICIPANT:
      {
        textToBeDisplayed = context.getString(R.string.im_unable_to_add_participant,
                                              PARTICIPANT_BOLD,
                                              participantName,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.YOU_LEFT:
      {
        textToBeDisplayed = context.getString(R.string.im_you_left_chat,
                                              PARTICIPANT_BOLD,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.PARTICIPANT_CHANGED_SUBJECT:
      {
        // The participant name field may be empty, in which case we will not display it.
        if (participantName != null && participantName.length() > 0)
        {
          textToBeDisplayed = context.getString(R.string.im_participant_changed_subject,
                                                PARTICIPANT_BOLD,
                                                participantName,
                                                PARTICIPANT_UNBOLD,
                                                groupChatSubject);
        }
        else
        {
          textToBeDisplayed = context.getString(R.string.im_subject_changed,
                                              groupChatSubject);
        }
        break;
      }
      case IMDBDefinition.GroupItemTable.YOU_CHANGED_SUBJECT:
      {
        textToBeDisplayed = context.getString(R.string.im_you_changed_subject,
                                              PARTICIPANT_BOLD,
                                              PARTICIPANT_UNBOLD,
                                              groupChatSubject);
        break;
      }
      // A ban event highlights two names, the participant and the banned party, so the markup pair
      // is passed twice.
      case IMDBDefinition.GroupItemTable.PARTICIPANT_BANNED:
      {
        textToBeDisplayed = context.getString(R.string.im_participant_banned,
                                              PARTICIPANT_BOLD,
                                              participantName,
                                              PARTICIPANT_UNBOLD,
                                              PARTICIPANT_BOLD,
                                              objectName,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.BANNED_YOU:
      {
        textToBeDisplayed = context.getString(R.string.im_banned_you,
                                              PARTICIPANT_BOLD,
                                              participantName,
                                              PARTICIPANT_UNBOLD,
                                              PARTICIPANT_BOLD,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.YOU_BANNED:
      {
        textToBeDisplayed = context.getString(R.string.im_you_banned,
                                              PARTICIPANT_BOLD,
                                              PARTICIPANT_UNBOLD,
                                              PARTICIPANT_BOLD,
                                              objectName,
                                              PARTICIPANT_UNBOLD);
        break;
      }
      case IMDBDefinition.GroupItemTable.UNKNOWN_BANNED_YOU:
      {
        textToBeDisplayed = context.getString(R.string.im_unknown_banned_you,
                                              PARTICIPANT_BOLD,
                                              PARTICIPANT_UNBOLD);
        break;
      }
    }

    // The whole sentence is wrapped in one font element so text outside the highlighted names
    // takes the base event color; the cast expects fromHtml to return a Spannable.
    String fullItem = "<font color = '#9da0a2'>" + textToBeDisplayed + "</font>";

    return (Spannable) HtmlCompat.fromHtml(fullItem);
  }

  /**
   * Fills a contact request row and wires its accept and decline buttons to sendRosterResponse.
   */
  private void bindViewForRoster(View view, Cursor cursor, Tag tag)
  {
    final String remoteJid = cursor.getString(7);
    // Column 9 gives the name used in the notice shown after a decline.
    final String nick = cursor.getString(9);
    // Column 13 holds a contact display name; when it is null the remote JID is shown in the
    // request text instead.
    final String contactDisplayName = cursor.getString(13);

    String displayName;
    if (contactDisplayName != null)
    {
      displayName = contactDisplayName;
    }
    else
    {
      displayName = remoteJid;
    }

    String body = mContext.getString(R.string.im_contact_request_text, displayName);

    tag.mChatItemText.setText(body);
    tag.mChatItemText.setVisibility(View.VISIBLE);

    // Only mDelivery is null-checked before both are hidden, so a layout that includes the
    // delivery view must also include the timestamp.
    if (tag.mDelivery != null)
    {
      tag.mDelivery.setVisibility(View.GONE);
      tag.mTimestamp.setVisibility(View.GONE);
    }

    // Hide the software keyboard, in case it is present, so that the new
    // content in the list is visible
    FrontendUtils.hideSoftKeyboard(mActivity);

    // Accepting sends no receiver, so nothing is shown afterwards; the display name, which may be
    // null, travels as the nick extra.
    view.findViewById(R.id.contactRequestAccept).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        sLog.user("Accepted roster request");
        sendRosterResponse(remoteJid, contactDisplayName, true, null);
      }
    });

    view.findViewById(R.id.contactRequestDecline).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The receiver delivers through mHandler; its result code and bundle are ignored, so any
        // reply leads to the declined notice.
        ResultReceiver receiver = new ResultReceiver(mHandler)
        {
          @Override
          protected void onReceiveResult(int resultCode, Bundle bundle)
          {
            String msg = mActivity.getString(R.string.im_contact_request_declined, nick);
            IMSystemHolder.getIMSystem(mActivity).showNotification(mActivity, msg);
          }
        };
        sLog.user("Declined roster request");
        sendRosterResponse(remoteJid, contactDisplayName, false, receiver);
      }
    });
  }

  /**
   * Fills a file transfer row from the attachment table row for this item and wires every transfer
   * control. The state comes from file_status, or, when no attachment row exists, from whether the
   * transfer helper still tracks the transfer as live. That one state drives labels, visibility
   * and what each tap does.
   */
  private void bindViewForFileTransfer(final View view, final Context context, final Cursor cursor, Tag tag)
  {
    long id = cursor.getLong(0);
    final String remoteJid = cursor.getString(7);
    int direction = cursor.getInt(2);

    // Label for the analytics events sent by the open and cancel buttons.
    final String directionForAnalytics = (direction == IMDBDefinition.ItemTable.DIRECTION_SENT) ?
        "send" : "receive";
    final boolean isInbound = (direction == IMDBDefinition.ItemTable.DIRECTION_RECEIVED);

    // File status: 0 not yet transferred, 1 in progress, 2 completed, 3 to 5 cancelled or failed
    final int status;

    // Only layouts with a retry button reset the progress bar for finished transfers.
    final boolean hasRetryButton = view.findViewById(R.id.fileTransferRetry) != null;

    // Content URI listing the attachment rows for this item ID; only the first row is used.
    final Uri attachmentUri =
        IMUtils.getAttachmentUriForIm(id);

    Cursor attachmentCursor =
        ManagedCursor.query(mContext.getContentResolver(), attachmentUri, null);

    final Uri imageUri;

    // With no cursor or no row, the else branch below supplies a state and leaves the preview
    // views as they were.
    if (attachmentCursor != null && attachmentCursor.moveToFirst())
    {
      long attachmentId = attachmentCursor.getLong(attachmentCursor.getColumnIndex("_id"));
      // URI of the stored file, used for loading, rotation lookup and the open and view actions.
      imageUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, attachmentId);
      String fileName = attachmentCursor.getString(attachmentCursor.getColumnIndex("external_filename"));
      status = attachmentCursor.getInt(attachmentCursor.getColumnIndex("file_status"));

      // Rotation stored for the image, applied by Picasso so pictures show upright.
      long rotationInDegrees = IMProvider.getAttachmentImageRotation(mContext, imageUri);

      // The type is judged from the filename extension only, not from a MIME type.
      boolean isPicture = isPicture(fileName);
      boolean isVideo = isVideo(fileName);

      // Hide the chat box container if there's either a true picture or a video transfer.
      tag.mPictureVideoContainer.setVisibility(isPicture || isVideo ? View.VISIBLE : View.GONE);
      tag.mChatItemContainerInner.setVisibility(isPicture || isVideo ? View.GONE : View.VISIBLE);

      // Three preview cases: a completed transfer shows the full image, an unfinished outgoing one
      // shows a blurred copy, and an unfinished incoming one clears the image so a recycled view
      // does not keep the previous row's picture.
      if (isPicture)
      {
        tag.mFileTransferVideoIndicator.setVisibility(View.GONE);

        if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED)
        {
          Picasso.get()
              .load(imageUri)
              .fit()
              .centerCrop()
              .rotate(rotationInDegrees)
              .into(tag.mFileTransferImage);
        }
        else if (!isInbound)
        {
          Picasso.get()
              .load(imageUri)
              .transform(new BlurTransform(context))
              .fit()
              .centerCrop()
              .rotate(rotationInDegrees)
              .into(tag.mFileTransferImage);
        }
        else
        {
          tag.mFileTransferImage.setImageDrawable(null);
        }

        // The request overlay with its press label covers the preview until the transfer
        // completes.
        tag.mFileTransferRequestContainer.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED
                                                        ? View.GONE
                                                        : View.VISIBLE);
        // The overlay tap follows the press label: on REQUESTED it cancels in layouts with a retry
        // button and accepts otherwise, IN_PROGRESS cancels in either direction, and a failed
        // outgoing transfer resends only where the retry button exists; other cases do nothing.
        // Status and direction are captured at bind time, so a tap acts on the state last bound.
        tag.mFileTransferRequestContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
            if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED)
            {
              Button retryButton = (Button) view.findViewById(R.id.fileTransferRetry);

              if (retryButton != null)
              {
                if (isInbound)
                {
                  IMFileTransferHelper.cancelInboundFileTransfer(mContext, id);
                }
                else
                {
                  IMFileTransferHelper.cancelOutgoingFileTransfer(mContext, id);
                }
              }
              else
              {
                IMHelper.acceptFileTransfer(context, id);
              }
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS)
            {
              if (isInbound)
              {
                IMFileTransferHelper.cancelInboundFileTransfer(mContext, id);
              }
              else
              {
                IMFileTransferHelper.cancelOutgoingFileTransfer(mContext, id);
              }
            }
            else if (!isInbound && (status == IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED ||
                                    status == IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR ||
                                    status == IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED))
            {
              Button retryButton = (Button) view.findViewById(R.id.fileTransferRetry);

              if (retryButton != null)
              {
                IMHelper.resendFileTransfer(context, remoteJid, id);
              }
            }
          }
        });

        // Example: 'Holiday.Photo.JPG' shows 'Holiday.Photo' and '.JPG'; the extension keeps its
        // case here while isPicture compares it lowercased.
        tag.mFileTransferFileName.setText(removeExtension(fileName));
        tag.mFileTransferExtension.setText(getFileExtension(fileName));
        tag.mFileTransferPressLabel.setText(getPressLabel(status, view));
        tag.mFileTransferProgressBar.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS
                                                    ? View.VISIBLE
                                                    : View.INVISIBLE);

        // In layouts with a retry button the bar also shows while REQUESTED and stays hidden for
        // completed and failed states; an outgoing REQUESTED transfer thus shows the bar there but
        // not in other layouts.
        if (hasRetryButton)
        {
          tag.mFileTransferProgressBar.setVisibility(status != IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED &&
                                                        status != IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED &&
                                                        status != IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR &&
                                                        status != IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED
                                                    ? View.VISIBLE
                                                    : View.INVISIBLE);
        }
      }
      else if (isVideo)
      {
        // Completed videos and every outgoing video get a preview frame; unfinished incoming ones
        // show no image.
        if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED || !isInbound)
        {
          boolean isTransferCompleted = (status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED);
          try
          {
            tag.mFileTransferVideoIndicator.setVisibility(isTransferCompleted ? View.VISIBLE : View.GONE);

            // The frame is read synchronously while binding; unfinished transfers show it blurred
            // and without the play indicator.
            Bitmap bitmap = isTransferCompleted
                ? getFrameFromVideo(imageUri)
                : new BlurTransform(context).blur(getFrameFromVideo(imageUri));

            tag.mFileTransferImage.setImageBitmap(bitmap);
            tag.mFileTransferImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }
          catch (RuntimeException e)
          {
            // Runtime failures, such as setDataSource rejecting the URI, fall back to an empty
            // preview instead of stopping the list from binding.
            sLog.exception("Failed setting video preview image", e);
            tag.mFileTransferVideoIndicator.setVisibility(View.GONE);
            tag.mFileTransferImage.setImageBitmap(null);
          }
        }
        else
        {
          tag.mFileTransferVideoIndicator.setVisibility(View.GONE);
          tag.mFileTransferImage.setImageBitmap(null);
        }

        tag.mFileTransferRequestContainer.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED
                                                        ? View.GONE
                                                        : View.VISIBLE);


        // Same tap rules as the picture overlay above.
        tag.mFileTransferRequestContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v)
          {
            if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED)
            {
              Button retryButton = (Button) view.findViewById(R.id.fileTransferRetry);

              if (retryButton != null)
              {
                if (isInbound)
                {
                  IMFileTransferHelper.cancelInboundFileTransfer(mContext, id);
                }
                else
                {
                  IMFileTransferHelper.cancelOutgoingFileTransfer(mContext, id);
                }
              }
              else
              {
                IMHelper.acceptFileTransfer(context, id);
              }
            }
            else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS)
            {
              if (isInbound)
              {
                IMFileTransferHelper.cancelInboundFileTransfer(mContext, id);
              }
              else
              {
                IMFileTransferHelper.cancelOutgoingFileTransfer(mContext, id);
              }
            }
            else if (!isInbound && (status == IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED ||
                status == IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR ||
                status == IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED))
            {
              Button retryButton = (Button) view.findViewById(R.id.fileTransferRetry);

              if (retryButton != null)
              {
                IMHelper.resendFileTransfer(context, remoteJid, id);
              }
            }
          }
        });

        tag.mFileTransferFileName.setText(removeExtension(fileName));
        tag.mFileTransferExtension.setText(getFileExtension(fileName));
        tag.mFileTransferPressLabel.setText(getPressLabel(status, view));
        tag.mFileTransferProgressBar.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS
                                                        ? View.VISIBLE
                                                        : View.INVISIBLE);

        if (hasRetryButton)
        {
          tag.mFileTransferProgressBar.setVisibility(status != IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED &&
              status != IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED &&
              status != IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR &&
              status != IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED
              ? View.VISIBLE
              : View.INVISIBLE);
        }
      }

      // Handle the status elements for normal files.
      tag.mChatItemFileTransferProgressBar.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS
          ? View.VISIBLE
          : View.INVISIBLE);

      // Example: 'notes' has no dot, so it shows 'notes' with the extension '.unknown'.
      tag.mChatItemText.setText(removeExtension(fileName));

      tag.mChatItemFileExtension.setText(getFileExtension(fileName));
      // The plain file press label shows until completion, and the open icon only after it.
      tag.mChatItemFileTransferPressLabel.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED
                                                            ? View.GONE
                                                            : View.VISIBLE);
      tag.mChatItemOpenAttachment.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED
                                                    ? View.VISIBLE
                                                    : View.GONE);
    }
    else
    {
      // No attachment row: a transfer the helper still tracks as live in the matching direction is
      // shown as in progress, anything else as failed. Both leave imageUri null, so the viewing
      // actions below receive null.
      if ((isInbound && IMFileTransferHelper.isLiveInboundFileTransfer(id)) ||
          !isInbound && IMFileTransferHelper.isLiveOutgoingFileTransfer(id))
      {
        imageUri = null;
        status = IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS;
      }
      else
      {
        imageUri = null;
        status = IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR;
      }
    }

    tag.mChatItemText.setVisibility(View.VISIBLE);
    // getPressLabel throws IllegalArgumentException for a status outside the six it handles, so a
    // new file_status value must be added there before it reaches this row.
    tag.mChatItemFileTransferPressLabel.setText(getPressLabel(status, view));

    // Unlike the overlay listeners, this tap ends in a catch-all that opens the file, so it also
    // fires for completed transfers, incoming failures, and outgoing failures in layouts without a
    // retry button.
    tag.mTextBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED)
        {
          Button retryButton = (Button) view.findViewById(R.id.fileTransferRetry);

          if (retryButton != null)
          {
            if (isInbound)
            {
              IMFileTransferHelper.cancelInboundFileTransfer(mContext, id);
            }
            else
            {
              IMFileTransferHelper.cancelOutgoingFileTransfer(mContext, id);
            }
          }
          else
          {
            IMHelper.acceptFileTransfer(context, id);
          }
        }
        else if (status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS)
        {
          if (isInbound)
          {
            IMFileTransferHelper.cancelInboundFileTransfer(mContext, id);
          }
          else
          {
            IMFileTransferHelper.cancelOutgoingFileTransfer(mContext, id);
          }
        }
        else if (!isInbound && (status == IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED ||
                                status == IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR ||
                                status == IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED) &&
                 view.findViewById(R.id.fileTransferRetry) != null)
        {
          IMHelper.resendFileTransfer(context, remoteJid, id);
        }
        else
        {
          //Opening the file if the transfer is completed
          AttachmentFragment.viewUri(mActivity, imageUri, R.string.ft_file_cannot_be_viewed);
        }
      }
    });

    showDateBar(cursor, tag);
    showImSmsToggledMessage(cursor, tag);

    final Uri viewUri = imageUri;

    // Tapping the preview opens the attachment viewer, also while the transfer is unfinished.
    tag.mFileTransferImage.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        AttachmentFragment.viewAttachment(mActivity, viewUri);
      }
    });

    final long accessedId = id;

    // Accept and reject appear only for incoming transfers still in REQUESTED; in any other state
    // both are hidden.
    int accept = (isInbound && status == IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED) ?
        View.VISIBLE : View.GONE;
    View acceptView = view.findViewById(R.id.fileTransferRequestAccept);
    if (acceptView != null)
    {
      acceptView.setVisibility(accept);
      acceptView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          sLog.user("Accepted file transfer request");
          IMHelper.acceptFileTransfer(context, accessedId);
        }
      });
    }
    View rejectView = view.findViewById(R.id.fileTransferRequestReject);
    if (rejectView != null)
    {
      rejectView.setVisibility(accept);
      rejectView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          sLog.user("Rejected file transfer request");
          IMFileTransferHelper.rejectFileTransfer(context, accessedId);
        }
      });
    }

    // For inbound transfers the open file button is only shown once the transfer has completed.
    View open = view.findViewById(R.id.fileTransferOpen);
    if (open != null)
    {
      // Outgoing rows show open in every state; incoming rows only once completed.
      if (!isInbound || status == IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED)
      {
        open.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            sLog.user("Open file transfer file ", viewUri);
            AttachmentFragment.viewUri(mActivity, viewUri, R.string.ft_file_cannot_be_viewed);
            AnalyticsAgent.logEvent("FT view", "direction", directionForAnalytics);
          }
        });
        open.setVisibility(View.VISIBLE);
      }
      else
      {
        open.setVisibility(View.GONE);
      }
    }
    View cancel = view.findViewById(R.id.fileTransferCancel);
    if (cancel != null)
    {
      // Cancel applies to any transfer in progress, and to an outgoing one still waiting in
      // REQUESTED.
      if  (status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS ||
          (!isInbound && status == IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED))
      {
        cancel.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            sLog.user("Cancel file transfer file ", imageUri);
            if (isInbound)
            {
              IMFileTransferHelper.cancelInboundFileTransfer(mContext, accessedId);
            }
            else
            {
              IMFileTransferHelper.cancelOutgoingFileTransfer(mContext, accessedId);
            }

            AnalyticsAgent.logEvent("FT cancelled", "direction", directionForAnalytics);
          }
        });
        cancel.setVisibility(View.VISIBLE);
      }
      else
      {
        cancel.setVisibility(View.GONE);
      }
    }

    View retry = view.findViewById(R.id.fileTransferRetry);
    if (retry != null)
    {
      // Retry appears only for outgoing transfers that ended cancelled, failed or rejected; it
      // resends the same item ID to the same JID.
      if (!isInbound &&
          (status == IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED ||
          status == IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR ||
          status == IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED))
      {
        retry.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            sLog.user("Retry file transfer file ", viewUri, " item ", accessedId);
            IMHelper.resendFileTransfer(context, remoteJid, accessedId);
            AnalyticsAgent.logEvent("FT retry");
          }
        });
        retry.setVisibility(View.VISIBLE);
      }
      else
      {
        retry.setVisibility(View.GONE);
      }

    }
    View progress = view.findViewById(R.id.fileTransferProgress);
    if (progress != null)
    {
      progress.setVisibility(status == IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS ?
          View.VISIBLE : View.GONE);
    }
    // The attachment cursor is closed after every value has been copied out; none of the listeners
    // read it.
    CloseableUtils.safeClose(attachmentCursor);
  }

  /**
   * Tests the last dot-separated part, lowercased with Locale.US so locale case rules cannot alter
   * letters such as I. Example: 'IMG_01.JPEG' gives 'jpeg', true; a name with no dot is tested
   * whole, so a file named exactly 'png' also counts.
   */
  private boolean isPicture(String fileName)
  {
    String[] parts = fileName.split("\\.");
    String ext = parts[parts.length - 1].toLowerCase(Locale.US);
    return "jpg".equals(ext) ||
        "png".equals(ext) ||
        "jpeg".equals(ext);
  }

  /**
   * Returns a representative frame picked by MediaMetadataRetriever. Exceptions from setDataSource
   * reach the caller, while a failure in release is only logged, so a frame already read is still
   * returned.
   */
  private Bitmap getFrameFromVideo(Uri uri)
  {
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    try
    {
      mediaMetadataRetriever.setDataSource(mContext, uri);

      return mediaMetadataRetriever.getFrameAtTime();
    }
    finally
    {
      try
      {
        mediaMetadataRetriever.release();
      }
      catch (Exception e)
      {
        sLog.exception("Failed releasing metadata retriever", e);
      }
    }
  }

  /**
   * Returns the text after the last dot with a leading dot, or '.unknown' when the name has no
   * dot. Example: 'a.tar.gz' gives '.gz'; 'README' splits into one part but fails the contains
   * check, giving '.unknown'.
   */
  @SuppressLint("SetTextI18n")
  private String getFileExtension(String fileName)
  {
    String[] extensionParts = fileName.split("\\.");
    String extension = extensionParts[extensionParts.length - 1];
    String result = fileName.contains(".") ? extension : "unknown";

    return "." + result;
  }

  /**
   * Cuts at the last dot: 'a.tar.gz' becomes 'a.tar', '.profile' becomes an empty string, and a
   * name without a dot comes back unchanged.
   */
  private String removeExtension(String fileName)
  {
    return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
  }

  /**
   * Label text depends on whether the row's layout contains the retry button: there a waiting
   * transfer says cancel and a failed one says retry, elsewhere they say download and transfer
   * failed. Completed gives an empty label, and the labels are fixed English strings.
   */
  private String getPressLabel(int status, View view)
  {
    Button retryButton = (Button) view.findViewById(R.id.fileTransferRetry);

    String failedLabel = retryButton != null ? "Press to retry" : "Transfer failed";
    String initializedLabel = retryButton != null ? "Press to cancel" : "Press to download";
    String pressToCancelLabel = "Press to cancel";

    switch (status)
    {
      case IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED:
        return initializedLabel;
      case IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS:
        return pressToCancelLabel;
      case IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED:
        return "";
      case IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED:
      case IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR:
      case IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED:
        return failedLabel;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Same last-part extension test as isPicture, for five video extensions; a name matching neither
   * test is shown as a plain file.
   */
  private boolean isVideo(String fileName)
  {
    String[] parts = fileName.split("\\.");
    String ext = parts[parts.length - 1].toLowerCase(Locale.US);
    return "mov".equals(ext) ||
           "avi".equals(ext) ||
           "mp4".equals(ext) ||
           "wmv".equals(ext) ||
           "flv".equals(ext);
  }

  /**
   * Set the background colour of the chat box.
   */
  private void setChatBoxBackground(Tag tag)
  {
    int id = R.drawable.chat_item_background_shape;

    // Right-hand start and continue layouts keep the local bubble shape; every other layout gets
    // the remote shape.
    switch (tag.mViewTypeId)
    {
      case R.layout.im_log_right:
      case R.layout.im_log_right_continue:
      {
        id = R.drawable.chat_item_background_shape;
        break;
      }
      default:
      {
        id = R.drawable.chat_item_remote_background_shape;
        break;
      }
    }
    tag.mTextBox.setBackgroundResource(id);
  }

  /**
   * Determine whether the date bar is relevant for the current chat item and displays it if needed
   */
  private void showDateBar(Cursor cursor, Tag tag)
  {
    // The date bar depends only on the time gap: a change of sender within the limit gets no date
    // bar, while the first row always gets one.
    boolean timeBarAdded = showDateBarPeriodically(cursor, tag);
    tag.mDate.setVisibility(timeBarAdded ? View.VISIBLE : View.GONE);
  }

  /**
   * Determine whether a chat item should be considered as part of a sequence (IM "message") with
   * its immediate predecessor, or not.
   * The current criterion is that items within 3 minutes of each other are part of a sequence.
   * Otherwise, they are considered separate.
   */
  private boolean considerAsSameMessage(Cursor cursor)
  {
    // Column 3 is the row time in milliseconds. Example with a limit of 180000: rows 120000 ms
    // apart are joined, rows exactly 180000 apart are not, since the test is strictly less than.
    // The first row is never joined.
    long currentTimestamp = cursor.getLong(3);
    boolean continuous = false;
    if (!cursor.isFirst())
    {
      if (cursor.moveToPrevious())
      {
        long previousItemTimestamp = cursor.getLong(3);
        // 3 minutes in milliseconds
        if (currentTimestamp - previousItemTimestamp < BrandingUtils.IM_GROUPED_MESSAGE_LIMIT)
        {
          continuous = true;
        }
        cursor.moveToNext();
      }
    }
    return continuous;
  }

  /**
   * Display a date bar above the chat item if it hasn't already been shown recently for this item
   */
  private boolean showDateBarPeriodically(Cursor cursor, Tag tag)
  {
    // Negated, so the first row or a gap at or over the limit makes the refresh handler fill the
    // date text.
    boolean timeBarAdded = !considerAsSameMessage(cursor);

    if (timeBarAdded)
    {
      long currentTimestamp = cursor.getLong(3);
      mRefreshHandler.bindTime(mContext, currentTimestamp, tag.mDate);
    }
    return timeBarAdded;
  }

  /**
   * Display a message if the item is the first sent after the IM/SMS option has been toggled
   */
  private void showImSmsToggledMessage(Cursor cursor, Tag tag)
  {
    boolean showMessage = false;
    // Only in integrated SMS mode; otherwise the notice stays hidden.
    if (mIsIntegratedSmsSystem)
    {
      int type = cursor.getInt(6);
      if (!cursor.isFirst())
      {
        if (cursor.moveToPrevious())
        {
          int previousType = cursor.getInt(6);
          // The cursor is restored right after reading the previous type, before anything else
          // reads the current row.
          cursor.moveToNext();

          // Example: an SMS row after an IM row shows the IM-to-SMS notice, and an IM or file
          // transfer row after an SMS row shows the reverse; other pairs show nothing.
          if (type == IMDBDefinition.ItemTable.TYPE_SMS_MESSAGE && previousType != IMDBDefinition.ItemTable.TYPE_SMS_MESSAGE)
          {
            // IM to SMS switch item
            showMessage = true;
            tag.mImSmsToggled.setText(R.string.integrated_chat_switch_im_to_sms);
          }
          else if ((type == IMDBDefinition.ItemTable.TYPE_IM_MESSAGE || type == IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER) && previousType == IMDBDefinition.ItemTable.TYPE_SMS_MESSAGE)
          {
            // SMS to IM switch item
            showMessage = true;
            tag.mImSmsToggled.setText(R.string.integrated_chat_switch_sms_to_im);
          }
        }
      }
    }
    // Always set, so a recycled view that showed a notice hides it when this row has none.
    tag.mImSmsToggled.setVisibility(showMessage ? View.VISIBLE : View.GONE);
  }

  /**
   * Display the sender's name if multiple people are present in the chat
   */
  private void showSenderText(Cursor cursor, Tag tag)
  {
    // Column 9 identifies the conversation; only group rooms with group IM enabled show the
    // sender, whose display name is looked up from column 7 on each bind.
    String remoteJid = cursor.getString(9);
    if (tag.mSenderText != null)
    {
      if (IMHelper.isGroupIMEnabled(mContext) &&
          GroupChatManager.isGroupChatRoomId(remoteJid))
      {
        String jid = cursor.getString(7);
        String displayName = IMSystemHolder.getIMSystem(mContext).jidToContactDisplayName(jid).getDisplayName();
        tag.mSenderText.setText(displayName);
        tag.mSenderText.setVisibility(View.VISIBLE);
      }
      else
      {
        tag.mSenderText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Display the sender's avatar or initials if multiple people are present in the chat
   */
  private void showSenderAvatar(Cursor cursor, Tag tag)
  {
    // When the layout has an avatar view it must also contain the initials views and both
    // containers, since those are used without null checks.
    String remoteJid = cursor.getString(9);

    if (tag.mSenderAvatar != null)
    {
      if (IMHelper.isGroupIMEnabled(mContext) &&
          GroupChatManager.isGroupChatRoomId(remoteJid))
      {
        tag.mSenderImageContainer.setVisibility(View.VISIBLE);

        // Continuation rows from a remote sender hide the picture but keep its space as INVISIBLE,
        // so the bubble lines up with the start row above.
        if (!tag.mRemoteContinue)
        {
          String senderJid = cursor.getString(7);

          // First check the cache for an avatar for this sender.

          Bitmap avatar = mAvatarCache.get(senderJid);

          // If not found, look up the avatar in the IM system and if found, cache it.

          if (avatar == null)
          {
            avatar = IMUtils.getChatContactAvatar(mContext, senderJid);

            if (avatar != null)
            {
              mAvatarCache.put(senderJid, avatar);
            }
          }

          boolean isAvatarSet = avatar != null;

          if (isAvatarSet)
          {
            // We obtained an avatar for this sender

            tag.mSenderAvatar.setImageBitmap(avatar);
            tag.mSenderAvatar.setVisibility(View.VISIBLE);
            tag.mSenderInitials.setVisibility(View.GONE);
            tag.mSenderInitialsContainer.setVisibility(View.GONE);
          }
          else
          {
            // Without an avatar, initials from the contact display name fill the initials
            // container; this lookup is not cached.
            String displayName =
                IMSystemHolder.getIMSystem(mContext).jidToContactDisplayName(senderJid).getDisplayName();

            // Use initials instead of an avatar

            String initials = Utils.initialsFromName(displayName);

            tag.mSenderAvatar.setVisibility(View.GONE);
            tag.mSenderInitials.setText(initials);
            tag.mSenderInitials.setVisibility(View.VISIBLE);
            tag.mSenderInitialsContainer.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          // Not showing sender name - insert a transparent avatar instead as a spacer to get the bubble
          // to line up with others.

          tag.mSenderAvatar.setVisibility(View.INVISIBLE);
          tag.mSenderInitials.setVisibility(View.GONE);
          tag.mSenderInitialsContainer.setVisibility(View.GONE);
        }
      }
      else
      {
        // Outside group rooms every sender image view collapses.
        tag.mSenderAvatar.setVisibility(View.GONE);
        tag.mSenderInitials.setVisibility(View.GONE);
        tag.mSenderInitialsContainer.setVisibility(View.GONE);
        tag.mSenderImageContainer.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Display an appropriate delivery failure message if it is appropriate to do so.
   * @return true if the delivery report has been displayed.
   */
  private boolean showDeliveryReport(Cursor cursor, TextView delivery)
  {
    boolean showDeliveryReport = false;
    if (delivery != null)
    {
      // Column 8 holds the delivery report code; any value other than NONE shows the failure text.
      // A null view means the layout has no delivery line, and false is returned.
      if (cursor.getInt(8) != IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue())
      {
        showDeliveryReport = true;
        delivery.setText(getDeliveryFailureMessage(cursor));
      }
      delivery.setVisibility(showDeliveryReport ? View.VISIBLE : View.GONE);
    }
    return showDeliveryReport;
  }

  /**
   * Format and display the timestamp for standalone SMS chat items.
   */
  private void showTimestamp(Cursor cursor, TextView timeStamp, boolean showDeliveryReport)
  {
    if (timeStamp != null)
    {
      boolean showTimestamp = false;
      // Shown only when group IM is off, no delivery failure line is showing and the adapter runs
      // as a standalone SMS system; otherwise the view is hidden.
      if (!IMHelper.isGroupIMEnabled(mContext) && (!showDeliveryReport && mIsStandaloneSmsSystem))
      {
        // Show the timestamp for the SMS chat
        long timestamp = cursor.getLong(3);
        showTimestamp = true;
        timeStamp.setText(TimeUtils.formatSmsMmsTimestamp(mContext, timestamp));
      }
      timeStamp.setVisibility(showTimestamp ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Show an attachment in the chat entry, if present.
   */
  private void showAttachment(Cursor cursor, Tag tag, long imAndSMSHistoryID, CharSequence body,
      boolean showDeliveryReport)
  {
    // The display/hide the attachment box if an image/other attachment is present.
    // The LinearLayout must exist within the inflated layout.
    if (tag.mAttachmentBox != null && tag.mAttachmentImage != null && tag.mAttachmentDelivery != null)
    {
      // The box background depends on whether the message has text, and is set before the
      // attachment rows are queried.
      setAttachmentBoxBackground(tag, body);

      // Attachment rows for this history item; only the first is shown.
      Uri attachmentUri = IMUtils.getAttachmentUriForIm(imAndSMSHistoryID);
      Cursor attachmentCursor =
          ManagedCursor.query(mContext.getContentResolver(), attachmentUri, null);

      if (attachmentCursor != null && attachmentCursor.moveToFirst())
      {
        long id = attachmentCursor.getLong(attachmentCursor.getColumnIndex("_id"));

        tag.mAttachmentBox.setVisibility(View.VISIBLE);
        tag.mAttachmentMimeType = attachmentCursor.getString(attachmentCursor.getColumnIndex("mime_type"));
        tag.mAttachmentFilename = attachmentCursor.getString(attachmentCursor.getColumnIndex("external_filename"));
        tag.mAttachmentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, id);
        // The URI as tag lets onClick open this attachment and lets thumbnail tasks confirm they
        // still match the view.
        tag.mAttachmentImage.setTag(tag.mAttachmentUri);

        // The kind comes from the MIME type column, unlike file transfer rows, which go by
        // filename.
        switch (AttachmentType.fromMimeType(tag.mAttachmentMimeType))
        {
          case IMAGE:
          {
            showImageAttachment(tag);
            break;
          }
          case VIDEO:
          {
            showVideoAttachment(tag);
            break;
          }
          case AUDIO:
          {
            showAudioAttachment(tag);
            break;
          }
          case NONE:
          case UNKNOWN:
          {
            // The unknown case is invalid for outgoing, but is possible
            // when receiving a message which may be in a different version
            // and supporting new content.
            sLog.user("showAttachment - unknown mime type: ", tag.mAttachmentMimeType);
            showUnknownAttachment(tag);
            break;
          }
        }

        // If showing the message text and/or a delivery report for the message then show the
        // delivery report and timestamp on the attachment box

        if (showDeliveryReport)
        {
          // The report moves to the attachment box only when the caller already showed one; the
          // recomputed value then decides the attachment timestamp.
          showDeliveryReport = showDeliveryReport(cursor, tag.mAttachmentDelivery);
        }
        else
        {
          tag.mAttachmentDelivery.setVisibility(View.GONE);
        }

        showTimestamp(cursor, tag.mAttachmentTimestamp, showDeliveryReport);
      }
      else
      {
        // There is no attachment for this message.
        // This means we are checking and dismissing previous messages.

        tag.mAttachmentBox.setVisibility(View.GONE);
        // Clearing the URI makes a pending thumbnail task for this view's previous attachment skip
        // its result.
        tag.mAttachmentMimeType = null;
        tag.mAttachmentFilename = null;
        tag.mAttachmentUri = null;
      }

      CloseableUtils.safeClose(attachmentCursor);
    }
  }

  /**
   * Indicate delivery failure for the specified cursor, depending on whether the conversation
   * has more than one participant.
   */
  private String getDeliveryFailureMessage(Cursor cursor)
  {
    // The participant count comes from the IM system for the conversation in column 9. Example:
    // three JIDs give the group delivery error, one JID the one-to-one text.
    String conversationId = cursor.getString(9);
    String[] participants = IMSystemHolder.getIMSystem(mContext).jidsForConversationId(conversationId);
    boolean hasMultipleParticipants = participants.length > 1;
    return getDeliveryFailureMessage(mActivity, hasMultipleParticipants);
  }

  /**
   * Return the (localized) appropriate delivery failure message. The message
   * will depend on whether there are multiple participants.
   */
  public static String getDeliveryFailureMessage(Context context, boolean hasMultipleParticipants)
  {
    // Static, so the same text can be chosen from a participant count without an adapter.
    int msgId = hasMultipleParticipants ? R.string.im_group_delivery_error : R.string.im_delivery_error;
    return context.getString(msgId);
  }

  private void setAttachmentBoxBackground(Tag tag, CharSequence body)
  {
    // Empty or null body: the text box is hidden and start layouts give the box a full bubble
    // shape. With text, the box takes a continuation shape so it joins the text bubble. Layouts
    // not listed fall to the left continuation shape.
    int id = R.drawable.speech_right_im_continue;
    if (body == null || body.length() == 0)
    {
      // For no attachment body, hide the text and make the background container look like
      // it wraps the attachment.

      tag.mTextBox.setVisibility(View.GONE);

      switch (tag.mViewTypeId)
      {
        case R.layout.im_log_left:
        {
          id = R.drawable.chat_item_remote_background_shape;
          break;
        }
        case R.layout.im_log_right:
        {
          id = R.drawable.chat_item_background_shape;
          break;
        }
        case R.layout.im_log_right_continue:
        {
          id = R.drawable.speech_right_im_continue;
          break;
        }
        default:
        {
          id = R.drawable.speech_left_im_continue;
          break;
        }
      }
    }
    else
    {
      // For an attachment text + text attachment, let the (flipped) text match
      // the bottom of the component attachment UI

      switch (tag.mViewTypeId)
      {
        case R.layout.im_log_right:
        case R.layout.im_log_right_continue:
        {
          id = R.drawable.speech_right_im_continue;
          break;
        }
        default:
        {
          id = R.drawable.speech_left_im_continue;
          break;
        }
      }
    }
    tag.mAttachmentBox.setBackgroundResource(id);
  }

  private void showImageAttachment(Tag tag)
  {
    tag.mChatItemAttachmentFile.setVisibility(View.GONE);
    // Clears any video frame left as the background by a previous bind.
    tag.mAttachmentImage.setBackgroundDrawable(null);

    // MmsImageCache is fetched from Koin, so thumbnails are shared beyond this adapter; a hit is
    // shown at once.
    Bitmap cachedThumbnail = KoinJavaComponent.get(MmsImageCache.class).getBitmap(tag.mAttachmentUri);

    if (cachedThumbnail != null)
    {
      tag.mAttachmentImage.setVisibility(View.VISIBLE);
      tag.mAttachmentImage.setImageBitmap(cachedThumbnail);
    }
    else
    {
      // Setting default attachment image as a place holder until we have the thumbnail
      setPlaceholderImage(tag);

      final Uri attachmentUri = tag.mAttachmentUri;
      // Runs on THREAD_POOL_EXECUTOR so several thumbnails load in parallel instead of one after
      // another on AsyncTask's default serial executor.
      AsyncTask<Tag, Void, Bitmap> task = new AsyncTask<Tag, Void, Bitmap>()
      {
        private Tag tag;

        @Override
        protected Bitmap doInBackground(Tag... params)
        {
          Bitmap thumbnail = null;
          tag = params[0];

          // Runs off the UI thread: rotation lookup, scaling to the thumbnail dimension and
          // caching all finish before the result is posted.
          long rotationInDegrees = IMProvider.getAttachmentImageRotation(mContext, attachmentUri);

          if (mActivity != null)
          {
            int maxEdge = (int) mActivity.getResources().getDimension(R.dimen.mmsAttachmentThumbnailSize);
            thumbnail = MmsUtils.getImageThumbnail(mActivity, attachmentUri, maxEdge, rotationInDegrees);
            KoinJavaComponent.get(MmsImageCache.class).addBitmap(attachmentUri, thumbnail);
          }

          return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
          // Check that this view is still showing the right attachment
          if (attachmentUri.equals(tag.mAttachmentUri))
          {
            // A null thumbnail hides the image button rather than leaving the placeholder showing.
            if (bitmap != null)
            {
              tag.mAttachmentImage.setVisibility(View.VISIBLE);
              tag.mAttachmentImage.setImageBitmap(bitmap);
            }
            else
            {
              tag.mAttachmentImage.setVisibility(View.GONE);
            }
          }
        }
      };
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
    }
  }

  private void showVideoAttachment(Tag tag)
  {
    tag.mChatItemAttachmentFile.setVisibility(View.GONE);
    Bitmap cachedThumbnail = KoinJavaComponent.get(MmsImageCache.class).getBitmap(tag.mAttachmentUri);

    if (cachedThumbnail != null)
    {
      BitmapDrawable bitmapDrawable = new BitmapDrawable(mActivity.getResources(), cachedThumbnail);
      useVideoThumbnail(tag, bitmapDrawable);
    }
    else
    {
      final Uri attachmentUri = tag.mAttachmentUri;
      // Setting default attachment image as a place holder until we have the thumbnail
      setPlaceholderImage(tag);

      AsyncTask<Tag, Void, BitmapDrawable> task = new AsyncTask<Tag, Void, BitmapDrawable>()
      {
        private Tag tag;

        @Override
        protected BitmapDrawable doInBackground(Tag... params)
        {
          BitmapDrawable videoDrawable = null;
          tag = params[0];

          // A thumbnail needs a file path; a null path or a failed frame gives null, and
          // onPostExecute then hides the image.
          String filePath = IMProvider.attachmentFilePath(mContext, attachmentUri);

          if (filePath != null)
          {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Video.Thumbnails.MINI_KIND);

            if (bitmap != null && mActivity != null)
            {
              int maxEdge = (int) mActivity.getResources().getDimension(R.dimen.mmsAttachmentThumbnailSize);
              // Scaled to the thumbnail edge before caching, so later binds get the already scaled
              // bitmap from the cache.
              Bitmap videoPlayback = MmsUtils.fitToMaxEdge(bitmap, maxEdge);
              KoinJavaComponent.get(MmsImageCache.class).addBitmap(attachmentUri, videoPlayback);
              videoDrawable = new BitmapDrawable(mActivity.getResources(), videoPlayback);
            }
          }

          return videoDrawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable videoDrawable)
        {
          // Check that this view is still showing the right attachment

          if (attachmentUri.equals(tag.mAttachmentUri))
          {
            if (videoDrawable != null)
            {
              useVideoThumbnail(tag, videoDrawable);
            }
            else
            {
              tag.mAttachmentImage.setVisibility(View.GONE);
            }
          }
        }
      };
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
    }
  }

  /**
   * The video frame becomes the background and a play overlay the foreground image.
   * StateListDrawable uses the first matching state set, so the not-pressed entry serves the
   * normal state and the pressed entry takes over while pressed.
   */
  private void useVideoThumbnail(Tag tag, BitmapDrawable videoDrawable)
  {
    tag.mAttachmentImage.setBackgroundDrawable(videoDrawable);

    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] {-android.R.attr.state_pressed},
        mActivity.getResources().getDrawable(R.drawable.mms_video_normal));
    drawable.addState(new int[] {android.R.attr.state_pressed},
        mActivity.getResources().getDrawable(R.drawable.mms_video_pressed));

    tag.mAttachmentImage.setImageDrawable(drawable);
    tag.mAttachmentImage.invalidate();
    tag.mAttachmentImage.setVisibility(View.VISIBLE);
  }

  /**
   * Audio shows a fixed icon and, when known, the filename; the background is cleared so an
   * earlier video frame does not stay behind it.
   */
  private void showAudioAttachment(Tag tag)
  {
    tag.mAttachmentImage.setVisibility(View.VISIBLE);

    if ((tag.mAttachmentFilename != null) && (tag.mAttachmentFilename.length() > 0))
    {
      tag.mChatItemAttachmentFile.setVisibility(View.VISIBLE);
      tag.mChatItemAttachmentFile.setText(tag.mAttachmentFilename);
    }
    else
    {
      tag.mChatItemAttachmentFile.setVisibility(View.GONE);
    }

    tag.mAttachmentImage.setBackgroundDrawable(null);

    // Normal and pressed states
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] {-android.R.attr.state_pressed},
        mActivity.getResources().getDrawable(R.drawable.mms_audio_normal));
    drawable.addState(new int[] {android.R.attr.state_pressed},
        mActivity.getResources().getDrawable(R.drawable.mms_audio_pressed));

    tag.mAttachmentImage.setImageDrawable(drawable);
    tag.mAttachmentImage.invalidate();
  }

  /**
   * Both states use the same drawable, so the image does not change when pressed.
   */
  private void showUnknownAttachment(Tag tag)
  {
    tag.mAttachmentImage.setVisibility(View.VISIBLE);

    tag.mChatItemAttachmentFile.setVisibility(View.VISIBLE);
    tag.mChatItemAttachmentFile.setText(R.string.mms_unsupported_attachment);

    tag.mAttachmentImage.setBackgroundDrawable(null);

    // Normal and pressed states
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] {-android.R.attr.state_pressed},
        mActivity.getResources().getDrawable(R.drawable.mms_unsupported));
    drawable.addState(new int[] {android.R.attr.state_pressed},
        mActivity.getResources().getDrawable(R.drawable.mms_unsupported));

    tag.mAttachmentImage.setImageDrawable(drawable);
    tag.mAttachmentImage.invalidate();
  }

  /**
   * Shown while a thumbnail task runs; the background is cleared so an old video frame does not
   * stay behind it.
   */
  private void setPlaceholderImage(Tag tag)
  {
    Drawable placeholder = mActivity.getResources().getDrawable(R.drawable.im_attachment_placeholder);
    tag.mAttachmentImage.setImageDrawable(placeholder);
    tag.mAttachmentImage.setVisibility(View.VISIBLE);
    tag.mAttachmentImage.setBackgroundDrawable(null);
  }

  /**
   * Hands the answer to AccessionService as an intent with the action and extras below; callback
   * may be null, as it is on accept.
   */
  private void sendRosterResponse(String remoteJid, String nick, boolean response,
                                  ResultReceiver callback)
  {
    mContext.startService(new Intent(mContext, AccessionService.class)
        .setAction("com.cysadex.cp.Gamma.im.action.SEND_ROSTER_RESPONSE")
        .putExtra("receiver",callback)
        .putExtra("remote jid",remoteJid)
        .putExtra("nick",nick)
        .putExtra("response",response));
  }

  /**
   * Recomputes the view type from the cursor, inflates that layout without a parent and builds a
   * Tag. Group event rows get only the text and date views; other rows look up every known ID,
   * leaving null where the layout has none. mRemoteContinue is fixed here, which holds because the
   * list only reuses a view for rows of the same type.
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    ViewType viewType = getItemViewType(cursor);

    View view = View.inflate(context, viewType.mId, null);

    Tag tag = new Tag();

    int type = cursor.getInt(6);

    if (type == IMDBDefinition.ItemTable.TYPE_GROUP_ITEM_TABLE_ENTRY)
    {
      tag.mChatItemText = (TextView)view.findViewById(R.id.chat_group_item_table_entry_text);
      tag.mDate = (TextView)view.findViewById(R.id.chat_item_date);
    }
    else
    {
      tag.mRemoteContinue = (viewType == ViewType.VIEW_TYPE_REMOTE_CONTINUE);
      tag.mChatItemText = (TextView)view.findViewById(R.id.chat_item_text);
      tag.mDelivery = (TextView)view.findViewById(R.id.chat_item_delivery);
      tag.mDate = (TextView)view.findViewById(R.id.chat_item_date);
      tag.mImSmsToggled = (TextView)view.findViewById(R.id.chat_item_im_sms_toggled);
      tag.mProgressBar = (ProgressBar)view.findViewById(R.id.chat_item_progress);
      tag.mTimestamp = (TextView)view.findViewById(R.id.chat_item_timestamp);
      tag.mViewTypeId = viewType.mId;
      tag.mTextBox = (LinearLayout)view.findViewById(R.id.chat_item_box);
      if (tag.mTextBox != null)
      {
        // The adapter's onLongClick returns false, so the long press is not consumed and the
        // view's context menu can open.
        tag.mTextBox.setOnLongClickListener(this);
      }
      tag.mSenderText = (TextView)view.findViewById(R.id.chat_item_sender_text);
      tag.mSenderAvatar = (ImageView)view.findViewById(R.id.chat_item_sender_avatar);
      tag.mSenderInitials = (TextView)view.findViewById(R.id.im_chat_item_sender_initials);
      tag.mSenderInitialsContainer = (FrameLayout)view.findViewById(R.id.im_chat_item_sender_initials_container);
      tag.mSenderImageContainer = (LinearLayout)view.findViewById(R.id.im_chat_item_sender_image_container);
      tag.mAttachmentBox = (LinearLayout)view.findViewById(R.id.chat_item_attachment_box);
      tag.mAttachmentImage = (ImageButton)view.findViewById(R.id.chat_item_attachment_image);
      tag.mChatItemAttachmentFile = (TextView)view.findViewById(R.id.chat_item_attachment_file);
      tag.mAttachmentDelivery = (TextView)view.findViewById(R.id.chat_item_attachment_delivery);
      tag.mAttachmentTimestamp = (TextView)view.findViewById(R.id.chat_item_attachment_timestamp);
      tag.mPictureVideoContainer = (FrameLayout)view.findViewById(R.id.file_image_container);
      tag.mFileTransferImage = (ImageView)view.findViewById(R.id.file_transfer_image);
      tag.mFileTransferFileName = (TextView)view.findViewById(R.id.file_transfer_file_name);
      tag.mFileTransferExtension = (TextView)view.findViewById(R.id.file_transfer_file_extension);
      tag.mFileTransferPressLabel = (TextView)view.findViewById(R.id.file_transfer_press_label);
      tag.mFileTransferRequestContainer = (LinearLayout) view.findViewById(R.id.file_transfer_request_container);
      tag.mChatItemFileExtension = (TextView)view.findViewById(R.id.chat_item_file_extension);
      tag.mChatItemContainerInner = (LinearLayout)view.findViewById(R.id.chat_item_container_inner);
      tag.mFileTransferProgressBar = (ProgressBar)view.findViewById(R.id.file_transfer_progress_bar);
      tag.mFileTransferVideoIndicator = (ImageView)view.findViewById(R.id.file_transfer_video_indicator);

      tag.mChatItemFileTransferPressLabel = (TextView)view.findViewById(R.id.chat_item_file_transfer_press_label);
      tag.mChatItemFileTransferProgressBar = (ProgressBar)view.findViewById(R.id.chat_item_file_transfer_progress_bar);
      tag.mChatItemOpenAttachment = (ImageView)view.findViewById(R.id.chat_item_open_attachment);

      if (tag.mAttachmentBox != null)
      {
        tag.mAttachmentBox.setOnLongClickListener(this);
      }
      if (tag.mAttachmentImage != null)
      {
        // The adapter's onClick opens the URI stored as this button's tag.
        tag.mAttachmentImage.setOnClickListener(this);
        tag.mAttachmentImage.setLongClickable(true);
      }
    }
    view.setTag(tag);

    return view;
  }

  /**
   * For a click on the attachment image itself, start the viewer.
   */
  @Override
  public void onClick(View v)
  {
    // Open the full-sized image
    sLog.user("Clicked attachment image to play/view");
    // The view tag is the attachment URI stored when the attachment box is filled.
    AttachmentFragment.viewAttachment(mActivity, (Uri) v.getTag());
  }

  @Override
  public boolean onLongClick(final View view)
  {
    sLog.i("user long clicked attachment image");
    // False leaves the long press unhandled, so Android goes on to show the view's context menu if
    // one is registered.
    return false;
  }

  public boolean isContextMenuShowing()
  {
    return mContextMenuShowing;
  }

  /**
   * Read by the message text touch listener in bindView, which also resets it to false.
   */
  public void setContextMenuShowing(boolean contextMenuShowing)
  {
    this.mContextMenuShowing = contextMenuShowing;
  }

  /**
   * Kinds whose text includes the subject; this also decides whether getGroupItemTextSpannable
   * escapes it.
   */
  public static boolean groupItemTypeRequiresChatSubject(int groupItemType)
  {
    return (groupItemType == IMDBDefinition.GroupItemTable.YOU_CREATED_CHAT ||
        groupItemType == IMDBDefinition.GroupItemTable.PARTICIPANT_CHANGED_SUBJECT ||
        groupItemType == IMDBDefinition.GroupItemTable.YOU_CHANGED_SUBJECT);
  }

  /**
   * Kinds that need a second name, resolved from the JID in column 12.
   */
  public static boolean groupItemTypeRequiresObjectName(int groupItemType)
  {
    return (groupItemType == IMDBDefinition.GroupItemTable.YOU_BANNED ||
        groupItemType == IMDBDefinition.GroupItemTable.PARTICIPANT_BANNED);
  }

  /**
   * Kinds that name the participant from column 7; bindViewForGroupItemTableEntry resolves a name
   * only for these, so other kinds receive null.
   */
  public static boolean groupItemTypeRequiresParticipantName(int groupItemType)
  {
    return (groupItemType == IMDBDefinition.GroupItemTable.PARTICIPANT_JOINED ||
        groupItemType == IMDBDefinition.GroupItemTable.UNABLE_TO_ADD_PARTICIPANT ||
        groupItemType == IMDBDefinition.GroupItemTable.PARTICIPANT_LEFT ||
        groupItemType == IMDBDefinition.GroupItemTable.PARTICIPANT_CHANGED_SUBJECT ||
        groupItemType == IMDBDefinition.GroupItemTable.PARTICIPANT_BANNED ||
        groupItemType == IMDBDefinition.GroupItemTable.BANNED_YOU);
  }
}
