/*
 * Shared behaviour for a screen showing one stored message, with subclasses supplying the layout,
 * type label, URIs and transcript. onCreate reads the message id and trash flag from the Intent,
 * registers for message, contact and presence changes, and sets the layout. When the service
 * binds, onServiceConnected takes the message list and account interfaces and starts loadDetails.
 * loadDetails queries the message on a background AsyncTask, attaches contact info in an
 * AugmentedCursor, and swaps the result into mCursor. The options menu is rebuilt from mCursor and
 * the account's permissions, while mServiceEnabled, set in onCreate and cleared in onDestroy,
 * makes late service events and task results be dropped.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.AccessionMeetingHelper;
import com.cysadex.network.Network;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.MessageNotDownloadedException;
import com.cysadex.vm.interfaces.MessagesChangeListener;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.util.HashMap;

import org.koin.java.KoinJavaComponent;

/*
 * Abstract base class for message details activities.
 */
public abstract class AbstractDetailsActivity extends LoggedInActivity
                                              implements MessagesChangeListener, ContactsChangeListener, PresenceChangeListener
{
  /**
   * Static so the nested DetailsCursorTask can log through the same logger.
   */
  private static final Logger sLog = new Logger(AbstractDetailsActivity.class);

  protected MessagesHelper mMessagesHelper;
  /**
   * Id of the displayed message, taken from a required Intent extra in onCreate and passed to
   * every query, mark, delete and restore call.
   */
  protected long mMessageId;
  /**
   * Details cursor for the message; null until the first background query finishes, then replaced
   * (and the old one closed) on each reload and closed in onDestroy, so menu code checks it before
   * reading.
   */
  protected Cursor mCursor;
  private CallHelper mCallHelper;
  private AccessionMeetingHelper mAccessionMeetingHelper;
  private ContactsHelper mContactsHelper;
  /**
   * True when opened from the deleted items list; chooses the folder in getFolder, the broadcast
   * filter, whether Restore shows and where reshowInboxOrTrash goes.
   */
  protected boolean mIsDeleted;
  /**
   * Read state, loaded from the cursor's read column after each query and updated by
   * markReadUnRead; picks the Mark read / unread title and icon.
   */
  protected boolean mRead;
  /**
   * True only when the mailbox data has cos_allow_undelete equal to 1; when false, Delete asks for
   * confirmation first.
   */
  private boolean mTrashAllowed;
  /**
   * Set only on a fresh create, so a recreated activity with saved state never marks the message
   * read by itself.
   */
  private boolean mMarkAsRead;
  protected ToastDisplayer mToaster;
  private AnalyticsParams mAnalyticsParameters;
  /**
   * Set when the user deletes or restores the message, so the empty reload that follows does not
   * show the "message deleted" toast.
   */
  private boolean mUserMovedMessage;
  protected MessageListInterface mMessageListInterface;
  private ContactsChangeReceiver mContactsChangeReceiver;
  private MessagesChangeReceiver mMessagesChangeReceiver;
  private PresenceObserver mPresenceObserver;
  /**
   * When false, onCreateOptionsMenu removes every option that needs the sender's number.
   */
  protected boolean mAllowReply = true;
  private boolean mForwardPrivate = true;
  /**
   * Gate for asynchronous callbacks: true from onCreate until onDestroy.
   */
  private boolean mServiceEnabled;

  /**
   * Determine the content view resource ID
   */
  abstract int getContentViewResId();

  /**
   * Determine the resource ID for the string which identifies whether this details message is an
   * SMS or Voicemail message
   */
  abstract int getDetailsTypeResId();

  /**
   * Called once we've got our Cursor; should perform any other required setup.
   */
  protected abstract void onServiceConnectedCursorFound(Cursor c);

  /**
   * The cursor has been updated - do any extra processing needed.
   */
  abstract void onUpdateCursorUpdated();

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    super.onServiceConnected(name, binder);

    // Taken before the mServiceEnabled check, so the contacts helper is set even for a destroyed
    // activity.
    mContactsHelper = contactsInterface.getHelper();

    // After onDestroy the flag is false, and a late connection must not start a query or touch the
    // account.
    if (mServiceEnabled)
    {
      sLog.d("Service Connected");
      final LocalBinderInterface lbi = (LocalBinderInterface) binder;
      mMessageListInterface = lbi.getMessageListInterface();
      accountInterface = lbi.getAccountInterface();
      // Built here because it needs the binder; while it is null the invite option is hidden.
      mAccessionMeetingHelper = new AccessionMeetingHelper(this, lbi, mailboxId);
      // isCreating true lets this first load mark the message read; the task keeps its own
      // reference to the interface, so the null assignment below does not stop a query already
      // started.
      loadDetails(true);

      ContentValues contentValues = accountInterface.getMailboxData(mailboxId);

      // No mailbox data means the mailbox no longer exists; clearing the interface makes later
      // loadDetails calls return early.
      if (contentValues == null)
      {
        sLog.i("Tried to open mailbox which does not exist");
        mMessageListInterface = null;
        new AccountDoesNotExistException().handle(this);
      }
      else
      {
        Integer allowUndelete = contentValues.getAsInteger("cos_allow_undelete");
        // The column may be absent, so null is checked before unboxing: 1 gives true, 0 or a
        // missing value gives false.
        mTrashAllowed = (allowUndelete != null) && (allowUndelete == 1);
        sLog.i("Trash allowed : ", mTrashAllowed);
      }
      // Trash and calling permissions are now known, so the menu is rebuilt.
      invalidateOptionsMenu();
    }
    else
    {
      sLog.i("Ignoring a connection event because this activity was ",
          "destroyed");
    }
  }

  /**
   * Method to call when the message associated with the details view has been deleted.
   *
   * Shows the deleted message toast unless the user moved the message, then returns to the inbox
   * or the deleted items list.
   */
  protected void maybeShowDeletedToastAndReturnToInbox()
  {
    // A removal the user started needs no toast; either way the screen leaves.
    if (!mUserMovedMessage)
    {
      sLog.d("We're not already finishing, show deleted toast");
      mToaster.showToast(R.string.details_message_deleted, Toast.LENGTH_LONG);
    }
    reshowInboxOrTrash();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    // Cleared so loadDetails returns early and the invite option is hidden while the service is
    // gone.
    mMessageListInterface = null;
    mAccessionMeetingHelper = null;
    super.onServiceDisconnected(name);
  }

  @Override
  public void onMessagesUpdated(boolean deleted)
  {
    onUpdate(deleted);
  }

  @Override
  public void onContactsUpdated()
  {
    onUpdate(false);
  }

  @Override
  public void onPresenceUpdated()
  {
    onUpdate(false);
  }

  /*
   * Handle any change of messages, contacts or presence by reloading the details
   */
  public void onUpdate(boolean deleted)
  {
    // Every change triggers the same reload with isCreating false, so reloads never mark the
    // message read; a removed message is detected when the reloaded cursor has no row.
    loadDetails(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Defaults to false, so the inbox folder is used when the extra is missing.
    mIsDeleted = getIntent().getBooleanExtra("com.cysadex.cp.Gamma.IsTrash", false);
    mMessagesHelper = new MessagesHelper(this);
    mCallHelper = new CallHelper(this, mailboxId);
    mToaster = new ToastDisplayer(this);
    mContactsChangeReceiver = new ContactsChangeReceiver(this);
    // Both receivers are unregistered in onDestroy; the messages filter is built from this mailbox
    // and folder.
    mContactsChangeReceiver.register(this);
    mMessagesChangeReceiver = new MessagesChangeReceiver(this);
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.registerReceiver(mMessagesChangeReceiver,
        MessagesChangeReceiver.getMessagesChangeFilter(mailboxId, mIsDeleted));

    mPresenceObserver = new PresenceObserver(this, this);

    // Logged only on a fresh create. The parameters are cached now, before any cursor has loaded,
    // so mRead is still false: a fresh open of a trash message logs DeletedStatus Deleted and
    // ReadStatus Unread.
    if (null == savedInstanceState)
    {
        AnalyticsAgent.logEvent("VM view message", getAnalyticsParameters());
    }

    sLog.d("No new EULA - will display message");
    // The id must be present in the extras; every later query depends on it.
    mMessageId = Utils.getMandatoryLong(getIntent().getExtras(), "com.cysadex.cp.Gamma.MessageId");
    sLog.i("mMessageId is ", mMessageId);
    // With this false, hideForwardOption hides Forward for every message whose private column is
    // 1.
    mForwardPrivate = false;

    if (null == savedInstanceState)
    {
      mMarkAsRead = true;
    }

    // Enabled before any service or task callback can arrive; onDestroy turns it off again.
    mServiceEnabled = true;
    setContentView(getContentViewResId());

    // Show the type of this message
    TextView typeTextView = (TextView) findViewById(R.id.details_type);

    // Not every subclass layout has the type view, hence the null check.
    if (typeTextView != null)
    {
      typeTextView.setText(getDetailsTypeResId());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.message_details_menu, menu);

    // The full menu is inflated and items are then removed, so each branch below only subtracts
    // options.
    if (!mAllowReply)
    {
      sLog.d("Removing all options that use the telephone number");
      final int[] optionsToRemove = new int[] {R.id.details_menu_call_back,
                                               R.id.details_menu_reply,
                                               R.id.details_menu_reply_integrated_chat,
                                               R.id.details_menu_reply_chat,
                                               R.id.details_menu_reply_email,
                                               R.id.details_menu_reply_sms,
                                               R.id.details_menu_add_contact,
                                               R.id.details_menu_view_contact,
                                               R.id.details_menu_invite_to_meeting};
      for (int optionToRemove : optionsToRemove)
      {
        menu.removeItem(optionToRemove);
      }
    }
    else
    {
      // Without a loaded row the contact and reply pruning is skipped; once the task delivers a
      // row it calls invalidateOptionsMenu and this runs again with data.
      if ((mCursor != null) && (mCursor.getCount() > 0))
      {
        sLog.d("Allowed to reply, see if we have a contact");
        String dialNumber = mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);

        // Determine whether the number already exists in Android's contacts list and modify the
        // menu options accordingly
        boolean numberMatchesContact = KoinJavaComponent.get(ContactNumberUtils.class)
                                                        .doesNumberMatchAndroidContact(dialNumber);
        // Exactly one of Add contact and View contact remains.
        if (numberMatchesContact)
        {
          sLog.d("Number has an associated contact, ", "remove the add contact option");
          menu.removeItem(R.id.details_menu_add_contact);
        }
        else
        {
          sLog.d("Number does not have a contact, ", "remove the view contact option");
          menu.removeItem(R.id.details_menu_view_contact);
        }

        // Invite needs a bound meeting helper, meeting and IM permission, and a number matching a
        // contact.
        if (mAccessionMeetingHelper == null ||
            !mAccessionMeetingHelper.areMeetingAndIMAllowed() ||
            !numberMatchesContact)
        {
          menu.removeItem(R.id.details_menu_invite_to_meeting);
        }

        // If neither chat reply nor integrated SMS is available, all specific reply items go and
        // generic Reply stays only if SMS or email works. Otherwise generic Reply goes and
        // specific items stay: for example, chat available, SMS unavailable and email available
        // leave Chat reply and Email reply.
        if (!mMessagesHelper.isChatReplyMechanismAvailable(mCursor) &&
            !IMHelper.isIntegratedSmsEnabledAndSignedIn(this.getApplicationContext()))
        {
          menu.removeItem(R.id.details_menu_reply_email);
          menu.removeItem(R.id.details_menu_reply_sms);
          menu.removeItem(R.id.details_menu_reply_chat);
          menu.removeItem(R.id.details_menu_reply_integrated_chat);

          // If there is no SMS or e-mail reply mechanism then we shouldn't have a generic "Reply"
          // option, either.
          if (!mMessagesHelper.isSmsReplyMechanismAvailable() &&
              !mMessagesHelper.isEmailReplyMechanismAvailable(dialNumber, this))
          {
            menu.removeItem(R.id.details_menu_reply);
          }
        }
        else
        {
          menu.removeItem(R.id.details_menu_reply);

          // Only one chat item stays: the plain chat reply when the message supports it, otherwise
          // the integrated chat reply.
          if (mMessagesHelper.isChatReplyMechanismAvailable(mCursor))
          {
            menu.removeItem(R.id.details_menu_reply_integrated_chat);
          }
          else
          {
            menu.removeItem(R.id.details_menu_reply_chat);
          }

          if (!mMessagesHelper.isEmailReplyMechanismAvailable(dialNumber, this))
          {
            menu.removeItem(R.id.details_menu_reply_email);
          }

          if (!mMessagesHelper.isSmsReplyMechanismAvailable())
          {
            menu.removeItem(R.id.details_menu_reply_sms);
          }
        }
      }

      /* Calling is only allowed if the account says so */
      boolean callingAllowed = false;

      if (accountInterface != null)
      {
        try
        {
          callingAllowed = accountInterface.isCallingAllowed(mailboxId);
        }
        catch (AccountException e)
        {
          sLog.i("Account exception");
          e.handle(this);
        }
      }

      // Call back is only removed in the no-reply branch, so findItem finds it here.
      MenuItem callMenuItem = menu.findItem(R.id.details_menu_call_back);
      callMenuItem.setVisible(callingAllowed);
    }

    // The null and count checks come first because hideForwardOption reads the cursor.
    if ((mCursor == null) || (mCursor.getCount() == 0) || hideForwardOption())
    {
      sLog.d("Removing forward menu option");
      menu.removeItem(R.id.details_menu_forward);
    }

    MenuItem restoreMenuItem = menu.findItem(R.id.details_menu_restore);
    // Restore is offered only for messages opened from the deleted items list.
    restoreMenuItem.setVisible(mIsDeleted);

    // Set the visibility of the "Delete"/"Trash" menu option and its icon.
    MenuItem deleteMenuItem = menu.findItem(R.id.details_menu_delete);

    // In the deleted items list Delete moves to the overflow menu; in the inbox it always shows in
    // the action bar.
    if (mIsDeleted)
    {
      deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      // Use the legacy icon
      deleteMenuItem.setIcon(R.drawable.menu_delete);
    }
    else
    {
      deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // Use the new delete icon
      deleteMenuItem.setIcon(R.drawable.actionbar_delete);
    }

    FrontendUtils.tintMenuItems(this, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu is shown, so the read/unread title follows mRead after a toggle.
    setReadUnreadMenu(menu);

    final MenuItem callMenuItem = menu.findItem(R.id.details_menu_call_back);
    if (callMenuItem != null)
    {
      // Undoes the disabling done when Call back is tapped.
      callMenuItem.setEnabled(true);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Starts true; only ids not matched below are passed to the superclass.
    boolean handled = true;

    if (item.getItemId() == R.id.details_menu_delete)
    {
      sLog.user("Delete selected");
      handleDeletePressed();
    }
    else if (item.getItemId() == R.id.details_menu_restore)
    {
      sLog.user("Restore selected");
      handleRestorePressed();
    }
    else if (item.getItemId() == R.id.details_menu_call_back)
    {
      sLog.user("Call back pressed");
      // Stays disabled until onPrepareOptionsMenu enables it again.
      item.setEnabled(false);

      handleCallPressed();
    }
    else if (item.getItemId() == R.id.details_menu_forward)
    {
      sLog.user("Forward menu item selected");
      handleForwardPressed();
    }
    else if (item.getItemId() == R.id.details_menu_mark_read_unread)
    {
      sLog.user("Mark read / unread selected.");
      // Toggles the current state, using mRead as loaded from the cursor or last set here.
      markReadUnRead(!mRead);
    }
    else if (item.getItemId() == R.id.details_menu_reply)
    {
      sLog.user("Reply menu item selected");
      // The two flags are (SMS, email); generic Reply offers both, the specific items one each.
      createReplyMenu(true, true);
    }
    else if (item.getItemId() == R.id.details_menu_reply_email)
    {
      sLog.user("Email reply menu item selected");
      createReplyMenu(false, true);
    }
    else if (item.getItemId() == R.id.details_menu_reply_sms)
    {
      sLog.user("SMS reply menu item selected");
      createReplyMenu(true, false);
    }
    else if (item.getItemId() == R.id.details_menu_reply_integrated_chat)
    {
      sLog.user("Reply with Chat menu item selected");
      mMessagesHelper.replyWithIntegratedChat(mCursor);
    }
    else if (item.getItemId() == R.id.details_menu_reply_chat)
    {
      sLog.user("Chat reply menu item selected");
      mMessagesHelper.replyWithChat(mCursor);
    }
    else if (item.getItemId() == R.id.details_menu_add_contact)
    {
      sLog.user("Add contact menu item selected");
      handleAddToContactPressed();
    }
    else if (item.getItemId() == R.id.details_menu_view_contact)
    {
      sLog.user("View contact menu item selected");
      handleViewContactPressed();
    }
    else if (item.getItemId() == R.id.details_menu_invite_to_meeting)
    {
      sLog.user("Invite to Meeting selected");
      if (mAccessionMeetingHelper != null)
      {
        // The cast holds because DetailsCursorTask wraps the cursor in an AugmentedCursor whenever
        // the query returns a row.
        AugmentedCursor augmentedCursor =  (AugmentedCursor)mCursor;
        ContactNameLookup.ContactInfo contact = (ContactNameLookup.ContactInfo)augmentedCursor.getDefaultAugment();
        mAccessionMeetingHelper.createMeetingInvite(contact.name, contact.chatAddress, "Voicemail");
      }
    }
    else
    {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  private void handleAddToContactPressed()
  {
    // Reads the current row, so the cursor must be positioned on it; onPostExecute and onResume
    // move it to the first row.
    final String dialNumber = mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
    final int type = mCursor.getInt(DBUtils.MC_COL_TYPE);
    final String floatingNumber = mCursor.getString(DBUtils.MC_COL_CP_CONTACT_NAME);

    try
    {
      mContactsHelper.handleAddToContactPressed(this, mailboxId, dialNumber, type, floatingNumber, accountInterface);
    }
    catch (AccountException acctex)
    {
      sLog.i("Account error");
      // Account errors are handled by the exception itself against this activity.
      acctex.handle(this);
    }
  }

  private void handleViewContactPressed()
  {
    // Looks the column up by name rather than through the DBUtils index used elsewhere.
    final int dialNumberIndex =
      mCursor.getColumnIndex("dial_number");
    final String dialNumber = mCursor.getString(dialNumberIndex);

    try
    {
      mContactsHelper.handleViewContactPressed(this, mailboxId, dialNumber,
        accountInterface);
    }
    catch (AccountException acctex)
    {
      sLog.i("Account error");
      acctex.handle(this);
    }
  }

  /**
   * Marks a message as read or not read.
   */
  protected void markReadUnRead(boolean read)
  {
    // Needs a bound service. mRead is updated at once, without waiting for a reload, and the menu
    // title follows on the next prepare.
    mMessageListInterface.markMsgAsRead(mailboxId, getFolder(), mMessageId, read);
    mRead = read;
  }

  /**
   * Create a menu from which the user can choose to reply to the message.
   */
  private void createReplyMenu(boolean includeSMSReply, boolean includeEmailReply)
  {
    // Number, type and analytics parameters all come from the current row of mCursor.
    mMessagesHelper.createReplyMenu(mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER),
                                    mCursor.getInt(DBUtils.MC_COL_TYPE),
                                    AnalyticsUtils.getParamsForMessage(mCursor),
                                    includeSMSReply,
                                    includeEmailReply);
  }

  /**
   * Handle a tap on the Call option on the menu.
   */
  protected void handleCallPressed()
  {
    final String dialNumber = mCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
    // Starts the call with the inbox tab name, then logs a "VM replied" event with "Call" added to
    // the message's parameters.
    mCallHelper.startCall(dialNumber, null, TabEnum.INBOX.name(), true);

    AnalyticsParams params = AnalyticsUtils.getParamsForMessage(mCursor);
    params.put("Reply or forward with", "Call");
    AnalyticsAgent.logEvent("VM replied", params);
  }

  /**
   * Handle a tap on the Delete option on the menu.
   */
  protected void handleDeletePressed()
  {
    // With trash allowed the message moves straight away; otherwise dialog id 3, built in
    // onCreateDialog, asks first.
    if (mTrashAllowed)
    {
      deleteMessageAndReshowInbox();
    }
    else
    {
      // Trash isn't allowed, and the user has explicitly selected to delete the message. Display a
      // prompt to double check they mean it.
      showDialog(3);
    }
  }

  protected void deleteMessageAndReshowInbox()
  {
    // deleteMessage sets mUserMovedMessage before the change broadcast can reload an empty cursor.
    deleteMessage();
    reshowInboxOrTrash();
  }

  protected void reshowInboxOrTrash()
  {
    if (mIsDeleted)
    {
      // showDeletedList also finishes this activity.
      showDeletedList();
    }
    else
    {
      // Show the inbox.
      PrimaryUIManager.showTab(this, TabEnum.INBOX, mailboxId, 0);

      finish();
    }
  }

  /**
   * Handle a tap on the Restore option on the menu.
   */
  protected void handleRestorePressed()
  {
    // Restores the message, returns to the deleted list and sets the flag so the resulting empty
    // reload shows no toast.
    mMessageListInterface.undeleteMsg(mailboxId, mMessageId);
    showDeletedList();
    mUserMovedMessage = true;
  }

  /**
   * Handle a tap on the Forward option on the menu.
   */
  protected void handleForwardPressed()
  {
    sLog.d("handleForwardPressed");

    // The transcript is read first; getMessageUris throws when the message file has not been
    // downloaded.
    String transcript = getTranscript(mCursor);
    try
    {
      Uri[] messageUri = getMessageUris();
      TimeUtils timeUtils = new TimeUtils(this);
      AugmentedCursor augmentedCursor = (AugmentedCursor)mCursor;
      // The sender name comes from the contact info attached by DetailsCursorTask.
      ContactNameLookup.ContactInfo contact = (ContactNameLookup.ContactInfo)augmentedCursor.getDefaultAugment();
      mMessagesHelper.createForwardMenu(messageUri,
                                        transcript,
                                        mCursor.getInt(DBUtils.MC_COL_TYPE),
                                        timeUtils.getDateFromLongForDetails(mCursor.getLong(DBUtils.MC_COL_DATE)),
                                        contact.name,
                                        AnalyticsUtils.getParamsForMessage(mCursor));
    }
    catch (MessageNotDownloadedException e)
    {
      // The toast depends on connectivity: when connected the user is told to wait for the
      // download, otherwise that the message is not downloaded.
      Network network = Network.getInstance(this);

      if (network.isConnected())
      {
        mToaster.showToast(R.string.wait_for_message_to_download,
                           Toast.LENGTH_LONG);
      }
      else
      {
        mToaster.showToast(R.string.details_forward_not_downloaded,
                           Toast.LENGTH_LONG);
      }
    }
  }

  /**
   * Private messages are not forwarded unless forwarding of private messages is allowed.
   *
   * @return true if forwarding should be disabled for this message
   */
  protected boolean hideForwardOption()
  {
    // For example, private column 1 with mForwardPrivate false returns true and Forward is
    // removed.
    return ((mCursor.getInt(DBUtils.MC_COL_PRIVATE) == 1) && !mForwardPrivate);
  }

  /**
   * Set the title of the Mark Read / Unread menu item depending on the state of the message.
   *
   * @param menu The menu with the option.
   */
  private void setReadUnreadMenu(Menu menu)
  {
    // Null check because the item may be absent from the menu.
    MenuItem item = menu.findItem(R.id.details_menu_mark_read_unread);

    if (item != null)
    {
      if (mRead)
      {
        item.setTitle(getString(R.string.menu_mark_unread));
        item.setIcon(ContextCompat.getDrawable(this, R.drawable.menu_markunread));
      }
      else
      {
        item.setTitle(getString(R.string.menu_mark_read));
        item.setIcon(ContextCompat.getDrawable(this, R.drawable.menu_markread));
      }
    }
  }

  @Override
  protected void onResume()
  {
    // moveToFirst both positions the cursor for later column reads and detects a message removed
    // while paused; no row means the screen returns to its list.
    if ((mCursor != null) && (!mCursor.moveToFirst()))
    {
      sLog.w("Cursor no longer has any entries, closing activity");
      maybeShowDeletedToastAndReturnToInbox();
    }

    // Refresh the menu.
    invalidateOptionsMenu();

    super.onResume();
  }

  /**
   * Return the integer number of the folder containing the current message.
   * @return the folder number.
   */
  protected int getFolder()
  {
    // Deleted items live in the trash folder, all others in the inbox folder.
    return mIsDeleted ? MessagesColumns.FOLDER_TRASH : MessagesColumns.FOLDER_INBOX;
  }

  @Override
  public void onDestroy()
  {
    // Only called while the service is still bound.
    if (mMessageListInterface != null)
    {
      mMessageListInterface.unsetPriorityMessage(mailboxId);
    }

    // Mirrors the registrations made in onCreate.
    mContactsChangeReceiver.unregister(this);

    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.unregisterReceiver(mMessagesChangeReceiver);

    if (mPresenceObserver != null)
    {
      mPresenceObserver.unregister();
      mPresenceObserver = null;
    }

    // Cleared before closing, so a task finishing later closes its own cursor instead of
    // installing it.
    mServiceEnabled = false;
    CloseableUtils.safeClose(mCursor);

    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;

    switch (id)
    {
      // Id 3 matches the one shown by handleDeletePressed; OK deletes and leaves the screen,
      // Cancel only dismisses.
      case 3:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_delete);
        builder.setMessage(R.string.confirm_delete_msg);
        builder.setPositiveButton(R.string.global_OK, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            deleteMessageAndReshowInbox();
          }
        });
        builder.setNegativeButton(R.string.global_Cancel, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
          }
        });
        result = builder.create();
        break;

      default:
        result = super.onCreateDialog(id);
        break;
    }

    return result;
  }

  /**
   * Get the message URI.
   *
   * @throws MessageNotDownloadedException since the file hasn't been downloaded yet.
   */
  protected abstract Uri[] getMessageUris() throws MessageNotDownloadedException;

  /**
   * Get the transcript of the message.
   */
  protected abstract String getTranscript(Cursor cursor);

  /**
   * Move the message to the deleted items list.
   */
  protected void deleteMessage()
  {
    // Flagged before deleting, so the reload caused by the deletion shows no toast.
    mUserMovedMessage = true;
    mMessageListInterface.deleteMsg(mailboxId, getFolder(), mMessageId);
  }

  /**
   * Show the deleted items list, finishing this activity.
   */
  void showDeletedList()
  {
    // Passes FLAG_ACTIVITY_REORDER_TO_FRONT and then finishes this screen.
    PrimaryUIManager.showUI(this, DeletedItemsListActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    finish();
  }

  /**
   * Get the message parameters for analytics requests.
   * @return the message parameters
   */
  protected AnalyticsParams getAnalyticsParameters()
  {
    // Built once and cached, so later changes to mRead or mIsDeleted do not change the returned
    // parameters.
    if (mAnalyticsParameters == null)
    {
      mAnalyticsParameters = setAnalyticsParameters();
    }

    return mAnalyticsParameters;
  }

  /**
   * Set the message parameters for analytics requests.
   * @return the message parameters
   */
  private AnalyticsParams setAnalyticsParameters()
  {
    // For example, an unread inbox message gives Type Voicemail, DeletedStatus Normal and
    // ReadStatus Unread.
    AnalyticsParams params = new AnalyticsParams();

    // Setup a string that identifies the message deleted status.
    String deletedStatus = "Deleted";

    if (!mIsDeleted)
    {
      deletedStatus = "Normal";
    }

    // Setup a string that identifies the message read status.
    String readStatus = "Unread";

    if (mRead)
    {
      readStatus = "Read";
    }

    params.put("Type", "Voicemail");
    params.put("DeletedStatus", deletedStatus);
    params.put("ReadStatus", readStatus);

    return params;
  }

  /**
   * Load the message details to include contact details for the numbers.
   * @param isCreating only mark the message as read if we're creating the view
   * */
  private void loadDetails(final boolean isCreating)
  {
    // Both guards return silently; a later service connection or change broadcast triggers another
    // load.
    if (isFinishing())
    {
      sLog.i("Asked to load details but activity is destroyed");
      return;
    }

    if (mMessageListInterface == null)
    {
      sLog.i("loadDetails but no message list interface yet");
      return;
    }

    (new DetailsCursorTask(this, mMessageListInterface, mMessageId)
    {
      @Override
      protected void onPostExecute(Cursor newCursor)
      {
        // The result is dropped and closed if the activity was destroyed or is finishing; only
        // otherwise does it replace mCursor.
        if (!mServiceEnabled)
        {
          sLog.w("onPostExecute service not enabled");
          CloseableUtils.safeClose(newCursor);
        }
        else if (isFinishing())
        {
          sLog.w("finishing");
          CloseableUtils.safeClose(newCursor);
        }
        else
        {
          if (mCursor != null)
          {
            // Replace the existing cursor with the new one
            sLog.w("Already have a cursor, closing it");
            // The old cursor is closed before replacement so each reload leaves one open cursor.
            CloseableUtils.safeClose(mCursor);
          }
          mCursor = newCursor;
          // With a row, mRead is loaded and the subclass hooks run in this order on every reload,
          // not only the first; an empty result means the message is gone.
          if (mCursor.moveToFirst())
          {
            mRead = mCursor.getInt(DBUtils.MC_COL_READ) == 1;
            onUpdateCursorUpdated();

            onServiceConnectedCursorFound(mCursor);
            invalidateOptionsMenu();
          }
          else
          {
            sLog.i("update deleted message");
            maybeShowDeletedToastAndReturnToInbox();
          }

          // Marks read only on the first load of a fresh create and only if unread: opening an
          // unread message marks it once, while broadcast reloads pass isCreating false.
          if (mMarkAsRead && !mRead && isCreating)
          {
            markReadUnRead(true);
          }
        }
      }
    }).execute();
  }

  /**
   * Static, so it holds the activity only through mContext; runs the message query and contact
   * lookup off the main thread.
   */
  private static class DetailsCursorTask extends AsyncTask<Void, Void, Cursor>
  {
    private final Context mContext;
    private final MessageListInterface mMessageListInterface;
    private final long mMessageId;

    private DetailsCursorTask(Context context,
                              MessageListInterface messageListInterface,
                              long messageId)
    {
      mContext = context;
      mMessageListInterface = messageListInterface;
      mMessageId = messageId;
    }

    @Override
    protected Cursor doInBackground(Void... arg0)
    {
      // moveToFirst checks for a row; an empty result goes back unwrapped and onPostExecute treats
      // it as a deleted message.
      Cursor detailsCursor = mMessageListInterface.getMessage(mMessageId);
      sLog.d("getting message for id ", mMessageId);
      // Augment with contact data, if possible
      if (detailsCursor.moveToFirst())
      {
        ContactNameLookup contactLookup =
          new ContactNameLookup(mContext);
        /* Pass in true as we want to look up the contact based on the chat address if
         * the from address is null */
        ContactNameLookup.ContactInfo defaultContactInfo = contactLookup.getContactInfoForMsg(detailsCursor, true, null);
        int idColumnIndex = detailsCursor.getColumnIndex("_id");
        // One entry keyed by the message id as a string, matching the id column given to
        // AugmentedCursor.
        HashMap<String, ContactNameLookup.ContactInfo> augMap = new HashMap<String, ContactNameLookup.ContactInfo>(1);
        // Use the message id as the key so that we print out the details
        // of *this* message when we do the post-processing
        augMap.put(String.valueOf(detailsCursor.getLong(idColumnIndex)), defaultContactInfo);
        // Rewinds before the first row so the caller's moveToFirst starts from a known position.
        detailsCursor.moveToPosition(-1);
        return new AugmentedCursor<ContactNameLookup.ContactInfo>(detailsCursor, idColumnIndex, augMap);
      }
      else
      {
        // No rows to augment, so return the cursor as it is.
        return detailsCursor;
      }
    }
  }
}
