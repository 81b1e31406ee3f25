package com.cysadex.contacts.frontend;

import static org.koin.java.KoinJavaComponent.get;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.call.SipStore;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.Banana;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.AccessionProgressDialog;
import com.cysadex.common.frontend.LoggedInListActivity;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ChatHelper;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactLinkUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.ContactsDivider;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.contacts.frontend.ChooseNumberDialog.ChooseNumberCallback;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.favourites.db.model.DbFavourite;
import com.cysadex.favourites.interactor.AddContactToFavouriteUseCase;
import com.cysadex.favourites.interactor.GetOneFavouriteUseCase;
import com.cysadex.favourites.interactor.RemoveContactFromFavouriteUseCase;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMConversationType;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.AccessionMeetingHelper;
import com.cysadex.util.tinted.TintedImageView;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows one contact. A chat contact is identified by the "remote jid" extra; any other contact is
 * found through the lookup URI extra. Nothing is displayed until the service is bound, and the
 * view refreshes on contact and presence changes.
 */
public class ContactDetailsActivity extends LoggedInListActivity
  implements ContactsChangeListener, PresenceChangeListener
{
  // Constants
  private static final int DIALOG_DELETE_CONTACT = 1;
  private static final int DIALOG_UNLINK_CONTACT = 2;

  /**
   * These are request codes matched in onActivityResult, so they must stay distinct.
   */
  static final int LINK_CONTACT = 0;
  static final int DEFAULT_SMS_REQ = 1;

  // Logging
  static final Logger sLog = new Logger(ContactDetailsActivity.class);
  private ContactsChangeReceiver mContactsChangeReceiver;

  // Helpers
  private IDContactImageLoader mContactImageLoader;
  private AccessionMeetingHelper mAccessionMeetingHelper;
  private SipStore mSipStore;
  private GroupContactHelper mGroupContactHelper;
  private CallHelper mCallHelper;
  private SMSHelper mSmsHelper;
  private ContactsHelper mContactsHelper;
  private ChatHelper mChatHelper;
  private final ContactUtils mContactUtils = get(ContactUtils.class);
  private final ContactDisplayUtils mContactDisplayUtils = get(ContactDisplayUtils.class);
  private final RawContactUtils mRawContactUtils = get(RawContactUtils.class);
  private PresenceObserver mPresenceObserver;

  // Favourites
  private AddContactToFavouriteUseCase addContactToFavouriteUseCase;
  private GetOneFavouriteUseCase getOneFavouriteUseCase;
  private RemoveContactFromFavouriteUseCase removeContactFromFavouriteUseCase;

  // Conversations
  private boolean mShouldStartChat;
  private long mStartContactID;
  private String mStartChatAddress;

  // Details
  Long mContactId;
  private Uri mContactLookupUri;
  private String mJid;
  private String mNickname;
  boolean mPreventChat;
  private boolean mInhibitChatClickHandler;
  private boolean mServiceConnected;
  private ArrayList<ContactData> mDisplayDetails;
  private String mMailboxNumber;
  private ContactDataArrayAdapter mAdapter;
  private boolean mCallingPossible;

  private View mClickedDetailToCall;
  private LinearLayout mMeetingsButton;
  private ArrayList<ContactData> mEditableDetails;
  private ArrayList<ContactData> mAllDetails;
  private Long mChatContactId;
  private Long mEditableRawContactId;
  private String mDisplayName;

  private boolean mReadOnly;

  AccessionProgressDialog mProgressDialog;

  /**
   * IM when a jid was passed, COMMPORTAL when the raw contact is an Accession contact, and OTHER
   * otherwise. This decides the edit path and which menu options are shown.
   */
  private enum ContactType
  {
    IM, COMMPORTAL, OTHER
  };
  // Person (either Chat or Accession) or device contact
  private ContactType mContactType;
  private boolean mIsMerged;
  private MenuItem favouriteItem;
  private boolean isFavourite;

  private Toolbar toolbar;
  private Disposable disposable;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.contact_details_activity);
    Bundle extras = getIntent().getExtras();
    // getExtras() is used without a null check, so the launching intent must carry extras.
    mJid = extras.getString("remote jid");
    mNickname = extras.getString("nickname");
    mPreventChat = extras.getBoolean("prevent chat");
    mInhibitChatClickHandler = extras.getBoolean("inhibit_click_handler");
    mReadOnly = extras.getBoolean("read only");

    mSipStore = SipStore.getInstance(this);
    mGroupContactHelper = new GroupContactHelper(this);

    // Assume we are dealing with a non-Chat and non-Accession contact initially
    // i.e. contact from other sources of information than Chat and Accession
    mContactType = ContactType.OTHER;
    mContactLookupUri = Uri.parse(
        extras.getString("com.cysadex.cp.Gamma.ContactLookupUri"));
    sLog.v("ContactDetailsActivity started with ", mContactLookupUri);

    // If we have no jid, we might have a Cysadex contact
    if (mJid == null)
    {
      try
      {
        // Check if the contact has a Cysadex contact associated with it.
        if (mRawContactUtils.isCommPortalContact(mContactLookupUri))
        {
          sLog.i("Accession contact");
          mContactType = ContactType.COMMPORTAL;
        }
      }
      catch (ContactNotFoundException e)
      {
        // Contact not available in Contacts database
        // Mark that we are dealing with a non-Chat and non-Accession contact
        // i.e. contact from other sources of information than Chat and Accession
        sLog.exception("contact does not exist", e);
      }
    }
    else
    {
      mContactType = ContactType.IM;
    }

    mContactImageLoader = new IDContactImageLoader(this, new Handler(), AbstractContactImageLoader.ImageSize.SMALL);

    mContactId = mContactUtils.contactIdFromLookUpUri(mContactLookupUri);

    // Use the toolbar as the action bar, without the default title
    toolbar = findViewById(R.id.contact_details_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setTitle(R.string.view_contact_toolbar_title);
    toolbar.setTitleTextAppearance(this, R.style.toolbar_title);

    // Color the back arrow in the toolbar
    Drawable upArrow = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
    DrawableCompat.setTint(upArrow, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
    toolbar.setNavigationIcon(upArrow);

    toolbar.setNavigationOnClickListener(v -> onBackPressed());

    // Only the first creation is logged and counted, not a recreation after a configuration
    // change.
    if (savedInstanceState == null)
    {
      sLog.user("Show contact details: ", mJid);
      AnalyticsAgent.logEvent("Contact viewed");
    }

    mContactsChangeReceiver = new ContactsChangeReceiver(this);
    mContactsChangeReceiver.register(this);

    mPresenceObserver = new PresenceObserver(this, this);

    addContactToFavouriteUseCase = new AddContactToFavouriteUseCase();
    getOneFavouriteUseCase = new GetOneFavouriteUseCase();
    removeContactFromFavouriteUseCase = new RemoveContactFromFavouriteUseCase();

    mChatHelper = new ChatHelper(this, mSipStore, mContactDisplayUtils);
    mProgressDialog = new AccessionProgressDialog();
    mShouldStartChat = false;
  }

  /**
   * The presence observer, image loader, contacts receiver and display subscription are all
   * released before the activity is torn down.
   */
  @Override
  public void onDestroy()
  {
    if (mPresenceObserver != null)
    {
      mPresenceObserver.unregister();
      mPresenceObserver = null;
    }

    if (mContactImageLoader != null)
    {
      mContactImageLoader.onDestroy();
    }

    cleanUpContactsChangeRegistration();
    if (disposable != null && !disposable.isDisposed())
    {
      disposable.dispose();
    }
    super.onDestroy();
  }

  /**
   * The field is nulled so a second call does nothing. Both onServiceDisconnected and onDestroy
   * call this.
   */
  private void cleanUpContactsChangeRegistration()
  {
    if (mContactsChangeReceiver != null)
    {
      mContactsChangeReceiver.unregister(this);
      mContactsChangeReceiver = null;
    }
  }

  @Override
  protected void onResume()
  {
    // Before the service binds there is nothing to show; onServiceConnected does the first update.
    // Clearing the image cache makes a changed photo load again.
    if (mServiceConnected)
    {
      // clear any cached db data
      mContactImageLoader.clearCache();
      updateDisplay();
    }

    // Ensure a previously clicked call detail is reenabled (it may have been
    // disabled while the call options menu was displayed).
    if (mClickedDetailToCall != null)
    {
      sLog.d("Ensure that a previous disabled called detail is enabled");
      mClickedDetailToCall.setEnabled(true);
    }

    super.onResume();
  }

  @Override
  public void onServiceConnected(ComponentName arg0, IBinder binder)
  {
    super.onServiceConnected(arg0, binder);

    // Find out if calling is possible on this account/device combination
    try
    {
      // If AccountException is thrown, mCallingPossible keeps its previous value, which is false
      // until first set.
      mCallingPossible = accountInterface != null &&
                         accountInterface.isCallingPossible(mailboxId);
    }
    catch (AccountException e)
    {
      sLog.i("Can not get account with mailboxId " + mailboxId);
    }

    // The ContactsHelper comes from the bound service.
    mContactsHelper = contactsInterface.getHelper();

    mServiceConnected = true;

    // Create this only when service bound because it depends on
    // values set from the bind
    mAccessionMeetingHelper =
        new AccessionMeetingHelper(this,
                                   (LocalBinderInterface)binder,
                                   mailboxId);

    mCallHelper = new CallHelper(this, mailboxId);
    mSmsHelper = new SMSHelper(this);

    // The mailbox number is used to find this contact's raw contacts and is passed to the delete
    // and unlink dialogs.
    if (mJid == null)
    {
      // For non-chat contact, get tenant number of current mailbox
      mMailboxNumber = accountInterface.getCurrentMailbox()
                                       .getAsString("number");
    }

    // Add the profile picture and buttons as the list header
    LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View header = li.inflate(R.layout.view_contact_profile_picture_and_buttons, null);

    ListView listView = (ListView)findViewById(android.R.id.list);
    listView.setDivider(null);
    listView.setBackgroundColor(getResources().getColor(R.color.LIST_BKG_COLOR));
    if (listView.getHeaderViewsCount() == 0)
    {
      listView.addHeaderView(header);
    }

    // Update fields
    updateDisplay();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    super.onServiceDisconnected(name);
    // The meeting click listener checks this field for null. After a disconnect, contact changes
    // no longer trigger updateDisplay, because registration happens only in onCreate.
    mAccessionMeetingHelper = null;
    mServiceConnected = false;

    cleanUpContactsChangeRegistration();
  }

  /**
   * Update the display by querying the contacts database and retrieving the
   * contact described by mContactLookupUri.
   */
  private void updateDisplay()
  {
    sLog.d("updateDisplay");

    // An ordered list of the details of this contact, with a divider before each mimetype
    List<Object> contactData = new ArrayList<Object>();

    // Do nothing if the service hasn't connected.
    if (accountInterface == null)
    {
      sLog.w("UpdateDisplay when account interface not set up");
      return;
    }

    final ImageView photoview = (ImageView)findViewById(R.id.contact_photo);
    try
    {
      if (mJid != null)
      {
        IMHelper.setPresenceIndicator(this, mJid);

        // See if avatar is present in cache directly
        Bitmap avatar = IMUtils.getChatContactAvatar(this, mJid);
        if (avatar != null)
        {
          photoview.setImageBitmap(avatar);
        }
        else
        {
          // No contact id for a chat contact, so pass null to setContactImage().
          mContactImageLoader.setContactImage(null, photoview);
        }

        // A chat contact has no contacts-database details, so its only row is its jid, shown as a
        // chat detail.
        mDisplayDetails = new ArrayList<ContactData>();

        String[] chatDatum = new String[] { mJid };
        String label = getString(R.string.contacts_im_no_type);

        ContactData chatDetails =
          new ContactData("vnd.com.cysadex.accession.android/im", 0L,
                          false, 3, label,
                          false, chatDatum);

        mDisplayDetails.add(chatDetails);
      }
      else
      {
        // mDisplayName is only set here, so it stays null for chat contacts.
        mDisplayName = mContactDisplayUtils.getDisplayName(mContactLookupUri);

        sLog.d("Setting contact photo");
        mContactImageLoader.setContactImage(mContactId, photoview);

        // Detect whether the contact is merged, and cache the answer in mIsMerged
        mIsMerged = mContactDisplayUtils.isMergedContact(mContactLookupUri);
        sLog.d("Contact is ", mIsMerged ? "merged" : "unmerged");

        Cursor c = mContactDisplayUtils.getContactDetailsCursorUsingDatabase(mContactLookupUri);
        mAllDetails = mContactDisplayUtils.convertCursorToArray(c);

        try
        {
          // There are two different "none" values. No chat raw contact gives null, while no
          // editable raw contact gives 0L.
          mChatContactId = mRawContactUtils.getChatContactRawId(mContactLookupUri, mMailboxNumber);
        }
        catch (ContactNotEditableException e)
        {
          mChatContactId = null;
        }

        // This reads mAllDetails and mChatContactId, so it must run after both are set above.
        maybeUpdatePresence();

        try
        {
          mEditableRawContactId = mRawContactUtils.getCommPortalContactRawId(mContactLookupUri, mMailboxNumber);
        }
        catch (ContactNotEditableException e)
        {
          mEditableRawContactId = 0L;
        }

        // Note: mEditableRawContactId is 0 if there is no editable contact.
        mEditableDetails = mContactDisplayUtils.getEditableDetails(mAllDetails, mEditableRawContactId);

        mDisplayDetails = mContactDisplayUtils.getDisplayDetails(mAllDetails, mEditableRawContactId);
      }

      contactData.clear();

      // The details are sorted and each one is added to contactData before distinctUntilChanged
      // runs. So only the first detail of each run of one mimetype reaches the second doOnNext,
      // and a divider is put in front of it. For example, sorted [phone A, phone B, email C] gives
      // [Phone divider, A, B, Email divider, C]. This relies on the sort putting equal mimetypes
      // next to each other; a mimetype split into two runs would get two dividers. With no
      // scheduler given, the chain runs synchronously, so the adapter is already set when this
      // statement returns.
      disposable = Observable.fromIterable(mDisplayDetails).sorted(new ContactDataComparator())
          .doOnNext(contactData::add)
          .distinctUntilChanged(ContactData::getMimetype)
          .doOnNext(contact ->
          {
            // The current detail was already appended, so size - 1 is its index, and inserting
            // there puts the divider just before it. Mimetypes other than phone, email and chat
            // get no divider.
            int pos = contactData.size() - 1;
            if (Phone.CONTENT_ITEM_TYPE.equals(contact.getMimetype()))
            {
              contactData.add(pos, new ContactsDivider(getString(R.string.view_contact_phone)));
            }
            else if (Email.CONTENT_ITEM_TYPE.equals(contact.getMimetype()))
            {
              contactData.add(pos, new ContactsDivider(getString(R.string.view_contact_email)));
            }
            else if ("vnd.com.cysadex.accession.android/im".equals(contact.getMimetype()))
            {
              contactData.add(pos, new ContactsDivider(getString(R.string.view_contact_chat)));
            }
          }).toList().doOnSuccess(list ->
          {
            if (mDisplayDetails != null)
            {
              sLog.d("new adapter");
              mAdapter = new ContactDataArrayAdapter(this, R.layout.contact_details,
                  contactData, mContactUtils, mEditableRawContactId,
                  mContactUtils.contactIdFromLookUpUriAndCheckExists(mContactLookupUri),
                  mailboxId, mPreventChat, mInhibitChatClickHandler, mReadOnly, mCallingPossible);
              setListAdapter(mAdapter);
            }
          }).subscribe(data ->
          {
          }, throwable ->
          {
            sLog.exception("Failed updating display for a contact", throwable);
            if (throwable instanceof ContactNotFoundException)
            {
              sLog.w("Contact not found, finishing.  Look-up key: ", mContactLookupUri);
              finish();
              mDisplayDetails = null;
            }
          });

        // "Invite to Meeting" button.
        mMeetingsButton = (LinearLayout)findViewById(R.id.contact_details_meeting_button);

        // Don't show the meeting button unless meetings and IM are allowed.
        mMeetingsButton.setVisibility(View.GONE);
        // The button is hidden first on every update, so losing the permission, or entering
        // read-only mode, hides it again.
        if (mAccessionMeetingHelper.areMeetingAndIMAllowed() && !mReadOnly) {
          OnClickListener startMeetingClickListener = view ->
          {
            sLog.user("Clicked on Invite to Meeting");
            if (mAccessionMeetingHelper != null)
            {
              String jid = mContactDisplayUtils.getChatAddress(mAllDetails, mChatContactId);
              mAccessionMeetingHelper.createMeetingInvite(mDisplayName, jid, "Contact");
            }
          };
          // Show this button, and enable it.
          mMeetingsButton.setVisibility(View.VISIBLE);
          mMeetingsButton.setOnClickListener(startMeetingClickListener);
        }

      View.OnClickListener gotoEditContactClickListener = view ->
      {
        // Chat contacts are edited in ContactEditActivity, other contacts
        // through the contacts helper.
        if (mContactType == ContactType.IM)
        {
          // Editing a Chat Contact
          sLog.i("Editing Chat contact: ", mJid);

          // Launch the contact edit screen
          Intent intent = new Intent(getApplicationContext(), ContactEditActivity.class).putExtra("extra is chat contact", true)
                                                                                        .putExtra("remote jid",
                                                                                                  mJid)
                                                                                        .putExtra("nickname",
                                                                                                  mNickname);

          // Overwrite the default value of the mailboxId - for Chat Contacts, there is no mailboxId
          intent.putExtra("com.cysadex.cp.Gamma.MailboxId", -1L);
          startActivity(intent);
        }
        else
        {
          sLog.i("Editing contact: ", mContactLookupUri);
          mContactsHelper.editContact(this, mailboxId, mContactLookupUri);
        }
      };

      View edit = findViewById(R.id.contact_details_edit_button);
      edit.setOnClickListener(gotoEditContactClickListener);

      OnClickListener startCallClickListener = view ->
      {
        // launch the call help screen
        ChooseNumberCallback success = (number, name) ->
            mCallHelper.startCall(number, name, mContactLookupUri, TabEnum.CONTACTS.name(), true);
        ChooseNumberDialog.maybeShowDialog(this, mContactLookupUri, success, true);
      };
      View callButton = findViewById(R.id.contact_details_call_button);
      callButton.setOnClickListener(startCallClickListener);
      callButton.setVisibility(mCallingPossible ? View.VISIBLE : View.GONE);

      // Launch the send SMS help screen
      OnClickListener startSMSClickListener = view ->
      {
        // This overwrites the activity-wide mContactId. The chat listener and the presence lookups
        // later use the refreshed id, or null if the contact was deleted elsewhere.
        mContactId = null;
        try
        {
          mContactId = mContactUtils.contactIdFromLookUpUriAndCheckExists(mContactLookupUri);
        }
        catch (ContactNotFoundException e)
        {
          // The contact may have been deleted elsewhere.
          sLog.w("Contact being edited was deleted elsewhere");
        }

        ChooseNumberCallback success = (number, name) ->
            mSmsHelper.sendSms(mContactId, number);
        ChooseNumberDialog.maybeShowDialog(this, mContactLookupUri, success, true);
      };

      // Start a new Chat
      OnClickListener startChatClickListener = view ->

          mChatHelper.startChat(mContactLookupUri, mDisplayName, new ChatHelper.StartChatListener() {

        @Override
        public void beforeChatAddressGenerate() {
          // The dialog is dismissed on failure or by checkStartChatTrigger. An address that is
          // already known opens the conversation directly, with no dialog.
          mProgressDialog.show(getSupportFragmentManager(), "");
        }

        @Override
        public void onChatAddressGenerateSucceeded(String chatAddress) {
          // mContactId is unboxed to a long here, so it must be non-null when the address
          // generation succeeds. The conversation is not opened now; checkStartChatTrigger opens
          // it on the next presence update.
          enableStartChatTrigger(chatAddress, mContactId);
        }

        @Override
        public void onChatAddressGenerateFailed(String chatAddress) {
          mProgressDialog.dismiss();
        }

        @Override
        public void onChatAddressRetrieved(String chatAddress) {
          IMRecipient recipient = IMRecipient.fromJid(null, chatAddress);
          ArrayList<IMRecipient> recipients = new ArrayList<>();
          recipients.add(recipient);
          sLog.user("Clicked to chat with: ", chatAddress, " -> ", recipients);
          IMHelper.maybeShowConversation(ContactDetailsActivity.this,
              mPreventChat,
              IMConversationType.ONE_TO_ONE_WITH_CONTACT,
              mContactId,
              recipients,
              null,
              null);
        }
      });

      // Set the name fields.
      TextView name;
      TextView initials;
      name = (TextView)findViewById(R.id.view_contact_name);
      initials = (TextView)findViewById(R.id.view_contact_initials);
      try
      {
        String display_name = mContactDisplayUtils.getDisplayName(mContactLookupUri);
        name.setText(display_name);
        initials.setText(Utils.initialsFromName(display_name));
      }
      catch (ContactNotFoundException e)
      {
        // finish() does not leave this method; the remaining views are still set up after it.
        sLog.w("Contact not found, finishing.  Look-up key: ", mContactLookupUri);
        finish();
        mDisplayDetails = null;
      }

      // Show the relevant icons for Chat/SMS and Call based on available
      // capabilities.
      final TintedImageView chatImage = findViewById(R.id.view_contact_chat_image);
      final TintedImageView callImage = findViewById(R.id.view_contact_call_image);
      TextView chatTextView = (TextView)findViewById(R.id.view_contact_chat_text);
      View chatAndSms = findViewById(R.id.contact_details_chat_button);

      boolean accessionUserIsImCapable = false;

      // Check whether the contact is chat capable
      LocalizedPresence cap = get(ChatLookupUtils.class).presenceFromContactId(mContactId);
      if (cap != null && cap.isImCapable())
      {
        accessionUserIsImCapable = true;
      }

      // Choose chat or SMS for the chat button, based on the integrated SMS
      // setting and whether the contact is chat capable.
      if (!IMHelper.isIntegratedSmsEnabled(this) && accessionUserIsImCapable)
      {
        chatTextView.setText(R.string.call_history_item_chat);
        chatImage.setImageResource(R.drawable.message_chat);
        chatAndSms.setOnClickListener(startChatClickListener);
      }
      else if (!IMHelper.isIntegratedSmsEnabledAndSignedIn(this))
      {
        chatTextView.setText(R.string.call_history_item_sms);
        chatImage.setImageResource(R.drawable.message_sms);
        chatAndSms.setOnClickListener(startSMSClickListener);
      }
      else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(this) && accessionUserIsImCapable)
      {
        chatTextView.setText(R.string.call_history_item_chat);
        chatImage.setImageResource(R.drawable.message_chat);
        chatAndSms.setOnClickListener(startChatClickListener);
      }
      else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(this) && !accessionUserIsImCapable)
      {
        chatTextView.setText(R.string.call_history_item_sms);
        chatImage.setImageResource(R.drawable.message_sms);
        chatAndSms.setOnClickListener(startSMSClickListener);
      }
      else
      {
        // This case will never occur. Just a safety net
        chatAndSms.setOnClickListener(null);
        chatAndSms.setVisibility(View.GONE);
      }

      // Grey out the call icon if the contact has no phone numbers to call
      HashMap<String, String> allNumberDetails =
        mContactDisplayUtils.getPhoneNumbersToDisplay(mContactLookupUri);
      // Greying only changes the icon color; the click listeners set above stay in place. The chat
      // icon is greyed only when there is neither a chat address nor a phone number.
      if (allNumberDetails.isEmpty())
      {
        callImage.setColorFilter(ContextCompat.getColor(this, R.color.gray_light), PorterDuff.Mode.SRC_IN);
      }
      else
      {
        callImage.resetColorFilter();
      }

      // Grey out the chat/SMS icon if the contact has no Chat address or phone numbers to SMS
      if (mContactDisplayUtils.getChatAddresses(mContactLookupUri).isEmpty() && allNumberDetails.isEmpty())
      {
        chatImage.setColorFilter(ContextCompat.getColor(this, R.color.gray_light), PorterDuff.Mode.SRC_IN);
      }
      else
      {
        chatImage.resetColorFilter();
      }

      // Use chat for the chat button if auto populating the chat address
      // is allowed for this contact.
      if (mChatHelper.isAutoPopulateAllowedForContact(mContactLookupUri))
      {
        chatTextView.setText(R.string.call_history_item_chat);
        chatImage.setImageResource(R.drawable.message_chat);
        chatAndSms.setOnClickListener(startChatClickListener);
      }
      // This reruns determineOptionsVisibility with the state just loaded, such as mIsMerged and
      // the chat address.
      invalidateOptionsMenu();
    }
    catch (ContactNotFoundException e)
    {
      sLog.w("Contact not found, finishing.  Look-up key: ", mContactLookupUri);
      finish();
      mDisplayDetails = null;
    }
  }

  @Override
  public void onPresenceUpdated()
  {
    sLog.d("onPresenceUpdated");
    try
    {
      maybeUpdatePresence();
    }
    catch (ContactNotFoundException e)
    {
      // This is fine, we'll just use the default presence if we don't have
      // any details to work with.
    }
    checkStartChatTrigger();
  }

  public void maybeUpdatePresence() throws ContactNotFoundException
  {
    if (mContactUtils != null && mContactLookupUri != null)
    {
      String jid = mContactDisplayUtils.getChatAddress(mAllDetails, mChatContactId);
      if (jid != null)
      {
        IMHelper.setPresenceIndicator(this, jid);
      }
    }
  }

  @Override
  public void onContactsUpdated()
  {
    sLog.d("onContactsUpdate");

    sLog.d("Some contact details have changed");
    updateDisplay();
  }

  public void enableStartChatTrigger(String chatAddress, long contactId)
  {
    mShouldStartChat = true;
    mStartChatAddress = chatAddress;
    mStartContactID = contactId;
  }

  private void checkStartChatTrigger()
  {
    // The flag is cleared first so that one generated address opens the conversation only once,
    // even if presence updates keep arriving. This also dismisses the progress dialog shown in
    // beforeChatAddressGenerate.
    if (mShouldStartChat)
    {
      mShouldStartChat = false;
      hideProgressDialog();
      IMHelper.showConversationWithContact(
          ContactDetailsActivity.this, mStartContactID, mStartChatAddress);
    }
  }

  public void showProgressDialog()
  {
    mProgressDialog.show(getSupportFragmentManager(), "");
  }

  public void hideProgressDialog()
  {
    mProgressDialog.dismiss();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.d("Creating menu bar");
    if (!mReadOnly)
    {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.contact_details_menu, menu);

      favouriteItem = menu.findItem(R.id.contact_details_favourite);
      toggleFavouriteButton();
    }

    // The determination of what options are visible depends on whether
    // the service has been connected to yet.
    determineOptionsVisibility(menu);
    return super.onCreateOptionsMenu(menu);
  }

  void determineOptionsVisibility(Menu menu)
  {
    // In read-only mode the menu is never inflated, so the items looked up below do not exist.
    // This early return must stay ahead of them. The method runs from both onCreateOptionsMenu and
    // onPrepareOptionsMenu.
    if (mReadOnly)
    {
      return;
    }

    boolean isEditable = false;
    boolean isDeletable = false;

    // For Chat contacts, allow editing and deleting always
    if (mContactType == ContactType.IM)
    {
      isEditable = true;
      isDeletable = true;
    }
    // For Accession contacts, ask the contacts helper once the service is connected.
    // Otherwise the default state for OTHER type is editable but not deletable.
    else if (mContactType == ContactType.COMMPORTAL)
    {
      if (accountInterface != null)
      {
        sLog.i("Can determine menu now");
        isEditable = mContactsHelper.isCommPortalContactEditable(mailboxId, mContactLookupUri, accountInterface, true);
        isDeletable = mContactsHelper.isCommPortalContactDeletable(mailboxId, mContactLookupUri, accountInterface);
      }
      else
      {
        // Both options stay hidden until the service connects. The invalidateOptionsMenu call at
        // the end of updateDisplay then recomputes them.
        sLog.i("Creating menu before service connected");
        isEditable = false;
        isDeletable = false;
      }
    }
    else
    {
      // Others are always editable but not deletable
      isEditable = true;
      isDeletable = false;
    }

    boolean editVisible = isEditable;
    // "View more details" opens the native contact, so it is only offered for non-chat contacts.
    boolean viewMoreVisible = (mJid == null);

    // Only show 'Add Group Contact' button on a Group Contacts enabled build, and
    // only for chat contacts or when there is a chat address
    boolean addGCVisible = IMHelper.isGroupContactsEnabled(getApplicationContext()) &&
    (mContactType == ContactType.IM || mContactDisplayUtils.getChatAddress(mAllDetails, mChatContactId) != null);

    // Setup the delete contact and view more details menu options.
    boolean deleteVisible = isDeletable;
    menu.findItem(R.id.contact_details_edit_contact).setVisible(editVisible);
    menu.findItem(R.id.contact_details_view_more_details).setVisible(viewMoreVisible);
    menu.findItem(R.id.contact_details_delete_contact).setVisible(deleteVisible);
    menu.findItem(R.id.contact_details_add_to_group_contact).setVisible(addGCVisible);

    // Show the unlink contact menu option for merged contacts.
    menu.findItem(R.id.contact_details_unlink_contact).setVisible(mIsMerged);
  }

  /**
   * Called prior to menu being shown. Updates the visibility of the options.
   *
   * @param menu the menu being shown.
   * @return return value from super.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    determineOptionsVisibility(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id, Bundle args)
  {
    String mailbox = args.getString("mailboxNumber");
    Uri contactLookupUri = args.getParcelable("uri");
    String jid = args.getString("jid");

    switch (id)
    {
      case DIALOG_DELETE_CONTACT:
        return DeleteContactDialog.buildDialog(this.getApplicationContext(), contactLookupUri, mailbox, this, jid);
      case DIALOG_UNLINK_CONTACT:
        return ContactsHelper.buildUnlinkContactDialog(this.getApplicationContext(), contactLookupUri, mailbox, this);
      default:
        return super.onCreateDialog(id, args);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;

    // Handle presses in the ActionBar

    Bundle args = new Bundle(2); // arguments for the dialogs
    switch (item.getItemId())
    {
      case R.id.contact_details_delete_contact:
        if (!Banana.blocked(this, Banana.Peel.DELETE))
        {
          result = true;
          if (mJid != null)
          {
            sLog.user("Delete Chat Contact ", mJid);
            args.putString("jid", mJid);
          }
          else
          {
            sLog.user("Deleting contact with key ", mContactLookupUri);
            args.putParcelable("uri", mContactLookupUri);
            args.putString("mailboxNumber", mMailboxNumber);
          }

          // Deletion goes through this dialog and only when Banana.blocked does not block DELETE.
          showDialog(DIALOG_DELETE_CONTACT, args);
        }
        break;
      case R.id.contact_details_edit_contact:
        sLog.user("Selected edit from menu");
        if (mContactType == ContactType.IM)
        {
          sLog.i("Editing Chat contact: ", mJid);

          // Launch the contact edit screen
          Intent intent = new Intent(this, ContactEditActivity.class).putExtra("extra is chat contact", true)
                                                                     .putExtra("remote jid", mJid)
                                                                     .putExtra("nickname",
                                                                               mNickname);

          // Overwrite the default value of the mailboxId - for Chat Contacts, there is no mailboxId
          intent.putExtra("com.cysadex.cp.Gamma.MailboxId", -1L);
          startActivity(intent);
          result = true;
        }
        else
        {
          sLog.i("Editing contact: ", mContactLookupUri);
          mContactsHelper.editContact(this, mailboxId, mContactLookupUri);
        }
        break;
      case R.id.contact_details_link_contact:

        sLog.user("Link contact with key ", mContactLookupUri);
        // parseId reads the last path segment, so the lookup URI must end in the numeric contact
        // id.
        long contactId = ContentUris.parseId(mContactLookupUri);
        Intent linkIntent = new Intent(this, LinkContactActivity.class).putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId)
          .putExtra("contact_id", contactId);
        startActivityForResult(linkIntent, LINK_CONTACT);

        result = true;
        break;
      case R.id.contact_details_unlink_contact:
        sLog.user("Separating contact with key ", mContactLookupUri);
        args.putParcelable("uri", mContactLookupUri);
        args.putString("mailboxNumber", mMailboxNumber);

        showDialog(DIALOG_UNLINK_CONTACT, args);
        result = true;
        break;
      case R.id.contact_details_view_more_details:
        sLog.user("Selected view more details from menu");
        mContactsHelper.viewNativeContact(this, mContactLookupUri);
        break;
      case R.id.contact_details_add_to_group_contact:
      {
        sLog.user("Selected Add to Group Contact from menu");
        // This uses the first chat address, so the list must not be empty when this item is
        // chosen.
        String jid = mContactDisplayUtils.getChatAddresses(mContactLookupUri).get(0);

        IMRecipient recipient = IMRecipient.fromJid(mDisplayName, jid);

        // Creates a group contact chooser dialog, add recipient to group contact if desired
        mGroupContactHelper.startGroupContactChooser(recipient);
        result = true;
        break;
      }
      case R.id.contact_details_favourite:{
        sLog.user((isFavourite ? "Remove ": "Add ") + getDisplayName() +" as favourite contact");
        addOrRemoveFavourite();
        result = true;
        break;
      }
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  private void addOrRemoveFavourite(){
    // The icon and isFavourite flip at once and do not wait for the store write to finish.
    if (isFavourite) {
      removeContactFromFavouriteUseCase.execute(getContactLookupUri().toString()).subscribe();
      toggleFavouriteButtonOn();
    } else {
      // Fetch the current presence of the contact's chat address
      String jid = mContactDisplayUtils.getChatAddress(mAllDetails, mChatContactId);
      LocalizedPresence presence = null;
      if (jid != null) {
        presence = IMUtils.getPresence(this, jid);
      }
      final DbFavourite favourite = new DbFavourite(
          getDisplayName(),
          mContactId,
          mapPresence(presence),
          mContactLookupUri.toString(),
          mContactDisplayUtils.getChatAddress(mAllDetails, mChatContactId),
          false,
          null,
          null,
          presence != null ? Integer.valueOf(presence.level) : null);
      addContactToFavouriteUseCase.execute(favourite).subscribe();
      toggleFavouriteButtonOff();
    }
  }

  private String mapPresence(LocalizedPresence presence) {
    if (presence == null) {
      return "none";
    } else {
      // Locale.US keeps the lower-casing the same whatever the device locale is, so for example
      // "ONLINE" always matches "online". Unknown statuses map to "none", the same as having no
      // presence.
      switch (presence.status.toLowerCase(Locale.US)) {
        case "online":
          return "PRESENCE_ONLINE";
        case "offline":
          return "PRESENCE_OFFLINE";
        case "dnd":
          return "PRESENCE_DND";
        case "in_a_meeting":
          return "PRESENCE_MEETING";
        case "otp":
          return "PRESENCE_ONPHONE";
        case "busy":
          return "PRESENCE_BUSY";
        case "away":
          return "PRESENCE_AWAY";
        default:
          return "none";
      }
    }
  }

  @SuppressLint("CheckResult")
  private void toggleFavouriteButton() {
    // An emitted favourite means the contact is a favourite and gets the filled icon. An error or
    // an empty completion means it is not, and gets the outline icon. Both results are applied on
    // the main thread.
    getOneFavouriteUseCase.execute(getContactLookupUri().toString())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            favouriteResult -> toggleFavouriteButtonOff(),
            throwable -> toggleFavouriteButtonOn(),
            () -> toggleFavouriteButtonOn());
  }

  /**
   * This marks the contact as a favourite and shows the filled icon. favouriteItem must already
   * exist, so this is only valid after the menu is inflated, which never happens in read-only
   * mode.
   */
  private void toggleFavouriteButtonOff() {
    isFavourite = true;
    Drawable favIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.fave_on));
    DrawableCompat.setTint(favIcon, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
    favouriteItem.setIcon(favIcon);
  }

  /**
   * This marks the contact as not a favourite and shows the outline icon. It has the same
   * precondition on favouriteItem.
   */
  private void toggleFavouriteButtonOn() {
    isFavourite = false;
    Drawable favIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.fave_off));
    DrawableCompat.setTint(favIcon, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
    favouriteItem.setIcon(favIcon);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode)
    {
      case LINK_CONTACT:
        if (resultCode == RESULT_OK)
        {
          String selectedContactUriStr =
              data.getStringExtra("com.cysadex.cp.Gamma.ContactLookupUri");
          Uri selectedContactUri = Uri.parse(selectedContactUriStr);

          get(ContactLinkUtils.class).linkContact(selectedContactUri, mContactLookupUri);
        }
        break;

      case DEFAULT_SMS_REQ:
        // The app only acts if the user actually made it the default messaging app. If the user
        // declined, nothing happens.
        if (SmsAppUtils.isDefaultMessagingApp(this))
        {
          // Now that we are the default messaging app, trigger toggling
          // SMS over SIP again.

          startService(new Intent(this, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.TOGGLE_SMS_SIP_CAPABILITY"));

          if (mChatContactId != null)
          {
            IMHelper.showConversationWithContact(this, mChatContactId, null, null);
          }
        }
        break;
    }
  }

  String getDisplayName()
  {
    // The name is hashed before logging so the plain name never reaches the log.
    sLog.d("Getting display name: ", LogHasher.logHasher(mDisplayName));
    return mDisplayName;
  }

  Uri getContactLookupUri()
  {
    sLog.d("Getting contact lookup key: ", mContactLookupUri);
    return mContactLookupUri;
  }

  // Update this accession contact to have this detail set as its default
  // detail of that type
  void makeDetailDefault(ContactData detail)
  {
    sLog.d("makeDetailDefault: ", detail.toString());

    // Ensure that only one detail is marked as default;
    // if there exists a detail with the same mimeType as the new
    // default detail, make that detail not default;
    for (ContactData data : mEditableDetails)
    {
      sLog.d("is detail same type?: ", data.toString());

      if (TextUtils.equals(detail.getMimetype(), data.getMimetype()))
      {
        sLog.d("make detail not default");
        data.setDefault(false);
      }
    }

    detail.setDefault(true);
    get(ContactEditUtils.class).updateContact(mEditableRawContactId, mEditableDetails);
  }

  /**
   * Disable the 'detail' that is clicked to dissuade further clicks.
   * This interface allows us to [re]enable the clicked detail when the
   * call options menu is no longer displayed.
   *
   * @param clicked_detail_to_call the clicked detail
   */
  public void disableClickedDetailToCall(View clicked_detail_to_call)
  {
    sLog.d("disableClickedDetailToCall");

    // Only the most recently clicked detail is remembered. onResume enables it again.
    mClickedDetailToCall = clicked_detail_to_call;
    mClickedDetailToCall.setEnabled(false);
  }
}
