/*
 * Shows one conversation. The intent extras decide the conversation ids and the recipient set. A
 * contact conversation gets one id per SMS number plus an optional chat address; every other type
 * gets a single id from the intent. onCreate passes the results to the history fragment and the
 * TextSender fragment in the layout. onStart and onStop send the visible conversation ids to
 * AccessionService, with an empty array on stop. Group chats register a content observer in
 * onCreate, and onDestroy removes it. Back from a notification with nothing else in the task opens
 * the main UI on the chat tab.
 */
package com.cysadex.im.frontend;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.mms.AttachmentParcel;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class IMActivity extends LoggedInActivity {
  private static final Logger sLog = new Logger(IMActivity.class);

  public static final String EXTRA_RECIPIENTS = "recipients";
  public static final String EXTRA_CLEAR_DRAFT = "clear_draft";

  long mContactId;
  String mFirstSmsNumber;
  String mBody;

  private HashMap<String, String> mSmsNumbers;
  private String mJid;
  private String[] mConversationIds;
  List<IMRecipient> mRecipientsList;
  private IMConversationType mConversationType;
  private ContentObserver mConversationChangeObserver;

  /**
   * Treats the window as having a soft keyboard open when the root view is more than 100 px taller
   * than the activity root; for example, 1920 against 1100 gives 820, so the attachment area is
   * scrolled to the bottom.
   */
  final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = () -> {
    View rootView = findViewById(R.id.im_activity_root);
    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
    if (heightDiff > 100) {
      TextSender textSender = (TextSender) getSupportFragmentManager().findFragmentById(R.id.text_chat);
      textSender.scrollAttachmentToBottom();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AnalyticsAgent.logEvent("IM view conversation");

    // Prevent this screen from rotating where required
    OrientationUtils.maybeForcePortrait(this);

    Intent intent = getIntent();
    // May be null when the caller passed no recipient list.
    mRecipientsList = intent.getParcelableArrayListExtra(EXTRA_RECIPIENTS);

    mJid = getIntent().getStringExtra("edited jid");

    mConversationType = (IMConversationType) getIntent().getSerializableExtra("conversation_summary_type");

    mBody = getIntent().getStringExtra(Intent.EXTRA_TEXT);

    if (mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT) {
      // Read as an int, default 0 when absent, and widened into the long field.
      mContactId = getIntent().getIntExtra("contact_id", 0);
      sLog.i("Show one-to-one conversation with contactId ", mContactId);

      ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
      Uri contactUri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, mContactId);

      mSmsNumbers = contactDisplayUtils.getPhoneNumbersForSms(contactUri);

      // An explicit "edited jid" extra takes priority; otherwise the contact's first chat address
      // is used, or null when it has none.
      if (mJid == null) {
        List<String> chatAddresses = contactDisplayUtils.getChatAddresses(contactUri);
        mJid = chatAddresses.isEmpty() ? null : chatAddresses.get(0);
      }
      // Sized as the number of SMS numbers plus one slot for a chat address. For example, two
      // numbers and a jid give length 3: the numbers fill slots 0 and 1 in map iteration order,
      // and the jid takes slot 2.
      mConversationIds = new String[((mSmsNumbers != null) ? mSmsNumbers.size() : 0) + ((mJid != null) ? 1 : 0)];
      int pos = 0;
      if (mSmsNumbers != null) {
        for (String number : mSmsNumbers.values()) {
          mConversationIds[pos] = number;
          // Keeps only the first number met in iteration, which becomes the SMS fallback recipient
          // below.
          mFirstSmsNumber = (mFirstSmsNumber == null) ? number : mFirstSmsNumber;
          pos++;
        }
      }
      if (mJid != null) {
        mConversationIds[pos] = mJid;
      }

      sLog.i("and Chat Address: ", mJid, ", and SMS Numbers: ", mSmsNumbers);
      sLog.i("and optional recipient to set picker to: ", mRecipientsList);
    }
    else
    {
      mContactId = 0;

      // Every non-contact type has exactly one conversation id, taken from the intent.
      String conversationId = getIntent().getStringExtra("conversation id");
      mConversationIds = new String[1];
      mConversationIds[0] = conversationId;

      String chatType;
      if (mConversationType == IMConversationType.GROUP_CHAT) {
        chatType = "Group Chat";
      } else if (mConversationType == IMConversationType.ROSTER_REQUEST) {
        chatType = "Roster Request";
      }
      else
      {
        chatType = "Conversation with someone who is not a contact";
      }

      sLog.i("Show ", chatType, ", conversation ID: ", mConversationIds[0], ", recipients: ", mRecipientsList);
    }
    if (mBody != null)
    {
      sLog.i("and body: ", mBody);
    }

    CommPortalPhoneNumberUtil phoneUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    boolean setPickerToSmsContact = false;
    IMRecipient recipient = null;
    // Exactly one passed recipient is used as given and marks the picker as set to an SMS contact.
    // Otherwise the chat address wins over the first SMS number, and having neither ends the
    // screen.
    if (mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT) {
      if ((mRecipientsList != null) && (mRecipientsList.size() == 1)) {
        recipient = mRecipientsList.get(0);
        setPickerToSmsContact = true;
      }
      else
      {
        if (mJid != null) {
          recipient = IMRecipient.fromJid(null, mJid);
        }
        else if (mFirstSmsNumber != null) {
          recipient = IMRecipient.fromSms(null, mFirstSmsNumber, phoneUtil);
        }
        if (recipient == null) {
          sLog.e("No chat addresses: ", mJid, " or SMS addresses: ", mSmsNumbers);
          finish();
          return;
        }
      }
    }
    else if (((mConversationType == IMConversationType.ONE_TO_ONE_NO_CONTACT) ||
              (mConversationType == IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS)) &&
             IMHelper.isIntegratedSmsEnabled(this) &&
             IMSystemHolder.getIMSystem(this).isConversationIdForSms(mConversationIds[0]))
    {
      sLog.i("No/multiple contacts, SMS number");

      recipient = IMRecipient.fromSms(null, mConversationIds[0], phoneUtil);
    }

    // Comes after the early finish, so the layout and its fragments are only inflated for a usable
    // conversation.
    setContentView(R.layout.im);

    IMRecipient [] conversationRecipients;
    // A single chosen recipient wins. Otherwise a passed list is unpacked only on first creation,
    // and on recreation or with no list the IM system supplies the recipients for the first
    // conversation id.
    if (recipient != null)
    {
      sLog.i("Picker will be set to: ", recipient.getAddressForDisplay(phoneUtil));
      conversationRecipients = new IMRecipient[] {recipient};
    }
    else if ((savedInstanceState == null) && (mRecipientsList != null))
    {
        GroupContactHelper groupContactHelper = new GroupContactHelper(this);
        conversationRecipients = groupContactHelper.unpackRecipients(mRecipientsList).toArray(new IMRecipient[0]);
    }
    else
    {
      conversationRecipients =
          IMSystemHolder.getIMSystem(this).recipientsForConversationId(mConversationIds[0]);
    }

    // Both fragments are looked up by id from the layout, so these lookups must come after
    // setContentView.
    IMFragment chatHistory = (IMFragment) getSupportFragmentManager().findFragmentById(R.id.history);
    chatHistory.setConversationDetails(mConversationType, mJid, conversationRecipients, mConversationIds);

    sLog.i("View conversation with contact ", mContactId, ", recipients ", Arrays.toString(conversationRecipients));

    ListView lv = chatHistory.getListView();


    TextSender textSender = (TextSender) getSupportFragmentManager().findFragmentById(R.id.text_chat);
    // The TextSender is given the first conversation id, which for contact conversations is the
    // first SMS number when there is one.
    textSender.setRecipients(conversationRecipients, mConversationIds[0]);
    textSender.setConversationDetails(mConversationType, mSmsNumbers, mJid, recipient, setPickerToSmsContact, chatHistory, lv);

    AttachmentParcel preAttachedFile = getIntent().getParcelableExtra("mms attachment extra");
    // Prefilled text or an attachment is handed over only when at least one of them arrived in the
    // intent.
    if ((mBody != null) || (preAttachedFile != null))
    {
      textSender.useThisTextAndAttachment(mBody, preAttachedFile);
    }

    registerGroupConversationChangeListener();
  }

  protected String[] getConversationIds() {
    // Returns the field's array itself, not a copy.
    return mConversationIds;
  }

  private void setUpViewTreeObserver() {
    ViewTreeObserver vto = findViewById(R.id.im_activity_root).getViewTreeObserver();
    vto.addOnGlobalLayoutListener(mLayoutListener);
  }

  private void registerGroupConversationChangeListener() {

    // Only group chats observe the group chat list entry for their id, with descendant changes
    // included; onChange only logs.
    if (mConversationType == IMConversationType.GROUP_CHAT) {
      sLog.i("Register conversation change listener for ", mConversationIds[0]);
      Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, mConversationIds[0]);

      mConversationChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
          sLog.i("conversation change listener fired for ", mConversationIds[0]);
        }
      };
      getContentResolver().registerContentObserver(uri, true, mConversationChangeObserver);
    }
  }


  @Override
  protected void onDestroy()
  {
    // The observer is null for every type other than group chat, hence the guard.
    if (mConversationChangeObserver != null) {
      getContentResolver().unregisterContentObserver(mConversationChangeObserver);
    }

    super.onDestroy();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    Intent intent = new Intent(this, AccessionService.class)
                     .setAction("com.cysadex.cp.Gamma.im.action.INFORM_CURRENT_CHAT")
                     .putExtra("conversation ids", mConversationIds);
    // Sends all of this screen's ids; onStop replaces them with an empty array.
    startService(intent);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    Intent intent = new Intent(this, AccessionService.class)
                     .setAction("com.cysadex.cp.Gamma.im.action.INFORM_CURRENT_CHAT")
                     .putExtra("conversation ids", new String[] {});
    startService(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();

    sLog.logUserClickedNotification(getIntent());
  }

  // Unlike Activity.onUserLeaveHint, onBackPressed is not called whenever
  // the activity is left, but it is only when Back is pressed.
  @Override
  public void onBackPressed() {
    sLog.user("Back pressed");

    // Only a launch from the IM notification that left this screen as the task root redirects. It
    // opens the main UI on the chat tab with the mailbox id, or -1 when that extra is missing, and
    // then finishes.
    if ("com.cysadex.cp.Gamma.im.action.IM_NOTIF".equals(getIntent().getAction()) && isTaskRoot()) {
      // Launch the home screen if opening this screen from notification, and there are no other
      // screens on the back stack
      // Intent to start the primary UI class
      sLog.i("Opening IM list as nothing on the back stack");
      Intent imIntent = new Intent(this, PrimaryUIManager.getMainUIClass(this))
                                 .putExtra("com.cysadex.cp.Gamma.MailboxId",
                                 getIntent().getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1))
                                 .putExtra("com.cysadex.cp.Gamma.TabId", TabEnum.CHAT)
                                 .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(imIntent);
      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
     switch (item.getItemId()) {

     case android.R.id.home:
       sLog.user("Home selected");

       // The home/up button only finishes the screen, without the notification redirect done for
       // Back.
       finish();

       return true;
     default:
       return super.onOptionsItemSelected(item);
     }
  }

  public void addContact(String address) {
    // accountInterface, contactsInterface and mailboxId are not declared in this class; with no
    // account interface, the request is only logged as a warning.
    if (accountInterface != null) {
      try {
        contactsInterface.getHelper()
                         .handleAddToContactPressed(this, mailboxId, address, 0, null, accountInterface);
      } catch (AccountException e) {
        sLog.i("Account error ", e);
        // The exception handles its own reporting against this activity.
        e.handle(this);
      }
    } else {
      sLog.w("No account interface!");
    }
  }

  @Override
  public void onServiceConnected(final ComponentName comp, final IBinder binder)
  {
    // Notification clicks are logged here as well as in onResume, so both the resume path and the
    // service-binding path record them.
    sLog.logUserClickedNotification(getIntent());
    super.onServiceConnected(comp, binder);
  }
}
