package com.cysadex.contacts.frontend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.SipStore;
import com.cysadex.common.Banana;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.EmailAddressUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.CPContact;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactLinkUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidDisplayResult;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

/**
 * Adds or edits a contact. Supports link/unlink and delete operations.
 */
public class ContactEditActivity extends LoggedInActivity implements ChatAddressSelectionListener {

    static final int CHOOSE_CHAT_ADDRESS = 0;

    private static final Logger sLog = new Logger(ContactEditActivity.class);

    // Data member for storing saved instance state
    private static final String EXTRA_EXISTED = "existed";
    public static final String EXTRA_IM_CHAT_CONTACT = "extra is chat contact";


    // Request code for launching a new activity to get a link contact result
    private static final int LINK_CONTACT = 1;

    // Dialog IDs for the different dialogs this activity can show
    private static final int DIALOG_DELETE_CONTACT = 1;
    private static final int DIALOG_UNLINK_CONTACT = 2;

    // The maximum number of emails and numbers that can be shown
    private static final int CP_MAX_EMAILS = 2;
    private static final int CP_MAX_NUMBERS = 5;

    @BindView(R.id.activity_edit_contact_toolbar)
    Toolbar toolbar;

    // The lookup Uri of the contact we are editing, or null for a new contact.
    private Uri mLookUpUri;

    // True if we are creating a new contact, false if we are editing an
    // existing one
    private boolean mIsNewContact;

    // True if there may be a keyboard on screen that we might want to hide once
    // the activity is in the foreground
    private boolean mMaybeHideKeyboard;

    // A handler that gets created when the activity starts up and is used to
    // receive the results of roster changes.
    private Handler mHandler;

    // The current mailbox number, used to load contact data that depends on the
    // mailbox.
    private String mMailboxNumber;

    // The number we are creating a new contact with. Will only be set if the
    // activity is started up with the ContactNumber extra.
    private String mNewContactNumber = "";

    // The type of the number we are creating a new contact with. Will only be
    // set if the activity is started up with the ContactNumberType extra. Or
    // else, we will default to the "other" type
    private int mNewContactNumberType = -1;

    // The given name we are creating a new contact with. Will only be
    // set if the activity is started up with the ContactGivenName extra.
    private String mNewGivenName;

    // The family name we are creating a new contact with. Will only be
    // set if the activity is started up with the ContactFamilyName extra.
    private String mNewFamilyName;

    // The chat address we are creating a new contact with. Will only be
    // set if the activity is started up with the remote jid extra.
    private String mNewChatAddress;

    // The field displaying the given name of the contact
    private EditText mGivenNameView;

    // The row displaying the family name of the contact
    private EditText mFamilyNameView;

    // The rows displaying the phone numbers of the contact
    private View mNumber1;
    private View mNumber2;
    private View mNumber3;
    private View mNumber4;
    private View mNumber5;

    // The rows displaying the email addresses of the contact
    private View mEmail1;
    private View mEmail2;

    // The field to display the chat address
    private EditText mChatAddress;
    // The chat address the contact had before editing
    private String mOldChatAddress;

    // UI data stores
    //
    // TODO Refactor this to make it easier to work with. This collection of
    // data stores is overly complicated for what we do with them.
    //
    //
    // stores of the data as they were fetched from the database or created from
    // mNewContactNumber if it exists
    private ArrayList<ContactData> mStructuredName;
    private ArrayList<ContactData> mPhoneNumbers;
    private ArrayList<ContactData> mEmailAddresses = new ArrayList<>(2);
    // used to store all the edits the user has made until the db is updated
    private ArrayList<ContactData> mEditableContactDetails;
    // make sure we save the raw id of the CommPortal contact because if we are
    // editing a merged contact the raw id won't match up with the contact we
    // need to update.
    private Long mRawCommPortalContactId;
    // store a CPContact which holds all the information from the last save
    private CPContact mOriginalContact;

    // ArrayList to help track if there is a free phone number type and the
    // allowed options. Lists is ordered most to least important to select
    private final ArrayList<Integer> mAvailableNumberType = new ArrayList<>();
    // ArrayList to help track if there is a free email slot and the allowed
    // options. List is ordered most to least important to select
    private final ArrayList<Integer> mAvailableEmailType = new ArrayList<>();

    // True if the contact being edited is a merged contact.
    private boolean mIsMerged;

    private boolean mShowCommPortalDetails;
    private boolean mShowChatAddress;
    private boolean mFromChat;

    // Google ContentProvider utils
    private final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);
    private final RawContactUtils mRawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
    private final ContactDisplayUtils mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
    private final ContactEditUtils mContactEditUtils = KoinJavaComponent.get(ContactEditUtils.class);
    private ContactsSyncInterface mContactsSyncInterface;
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    // Reference to an asynchronous task currently running (shouldn't be more
    // than one). Reset to null when done.
    private AsyncTask<Void, Void, Void> mRunningTask;

    // This map links each dynamically-generated EditText with its ContactData
    // TextWatcher. Used to remove the TextWatchers before new ones are added.
    private final HashMap<EditText, TextWatcher> mTextWatcherMap = new HashMap<>();

    private ContactsHelper mContactsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.contact_edit);
        Bundle extras = getIntent().getExtras();
        String lookUpUriString = extras.getString("com.cysadex.cp.Gamma.ContactLookupUri");

        if (!(Strings.isEmpty(lookUpUriString))) {
            sLog.d("we were passed a lookup Uri");
            mLookUpUri = Uri.parse(lookUpUriString);
        }
        mHandler = new Handler();
        mIsNewContact = (mLookUpUri == null);
        sLog.d("Creating new contact: ", mIsNewContact);
        mFromChat = extras.getBoolean(EXTRA_IM_CHAT_CONTACT, false);

        // mLookUpUri, mIsNewContact and mFromChat are assigned before the superclass onCreate
        // runs. They are read by onServiceConnected and onCreateOptionsMenu, so they are already
        // in place whenever those callbacks run.
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (mIsNewContact) {
            toolbar.setTitle(R.string.add_contact_toolbar_tilte);
        } else {
            toolbar.setTitle(R.string.edit_contact_toolbar_title);
        }

        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);

        Drawable d = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        DrawableCompat.setTint(d, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        toolbar.setNavigationIcon(d);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Find out if the activity was run before
        mMaybeHideKeyboard = (!mIsNewContact) &&
                (savedInstanceState == null ||
                        !savedInstanceState.getBoolean(EXTRA_EXISTED, false));

        if (mIsNewContact) {
            mNewContactNumber = extras.getString("com.cysadex.cp.Gamma.ContactNumber");

            if (mNewContactNumber != null) {
                mNewContactNumber = mFormatter.formatNumberToEdit(mNewContactNumber);
                sLog.d("Formatting new contact number for editing as ", mNewContactNumber);
            }

            if (extras.containsKey("com.cysadex.cp.Gamma.ContactNumberType")) {
                mNewContactNumberType = extras.getInt("com.cysadex.cp.Gamma.ContactNumberType");
            }

            if (extras.containsKey("com.cysadex.cp.Gamma.ContactGivenName")) {
                mNewGivenName = extras.getString("com.cysadex.cp.Gamma.ContactGivenName");
            }

            if (extras.containsKey("com.cysadex.cp.Gamma.ContactFamilyName")) {
                mNewFamilyName = extras.getString("com.cysadex.cp.Gamma.ContactFamilyName");
            }
            mNewChatAddress = extras.getString("remote jid");

            sLog.d("New contact number: ", mNewContactNumber);
            sLog.d("New contact number type: ", mNewContactNumberType);
            sLog.d("New contact given name: ", mNewGivenName);
            sLog.d("New contact family name: ", mNewFamilyName);
            sLog.d("New contact chat address: ", mNewChatAddress);
        }

        // Set activity title based on whether editing or adding to contacts
        // Grab the view widgets
        setTitle(getString(mIsNewContact ? R.string.contacts_add_title : R.string.contacts_edit_title,
                getString(R.string.BRAND_NAME)));
        mGivenNameView = findViewById(R.id.contact_edit_given_name);
        mFamilyNameView = findViewById(R.id.contact_edit_family_name);

        // Capitalise the first letter of sentences in the name fields.
        mGivenNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mFamilyNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // If we are creating a new contact the user wants to fill it in, so it
        // helps them by putting the cursor in the first field.
        if (mIsNewContact) {
            mGivenNameView.requestFocus();
        }

        mNumber1 = findViewById(R.id.contact_edit_number_1);
        mNumber2 = findViewById(R.id.contact_edit_number_2);
        mNumber3 = findViewById(R.id.contact_edit_number_3);
        mNumber4 = findViewById(R.id.contact_edit_number_4);
        mNumber5 = findViewById(R.id.contact_edit_number_5);

        mEmail1 = findViewById(R.id.contact_edit_email_1);
        mEmail2 = findViewById(R.id.contact_edit_email_2);

        mChatAddress = findViewById(R.id.contact_edit_chat_address);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the instance as already run, so a recreated activity does not hide the keyboard
        // again.
        outState.putBoolean(EXTRA_EXISTED, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LINK_CONTACT: {
                // If we get a result back from the link contact activity we
                // link the picked contact to this one.
                if (resultCode == RESULT_OK) {
                    String lookUpUri = data.getStringExtra("com.cysadex.cp.Gamma.ContactLookupUri");
                    // Link from the lookup uri we were given to the one that
                    // was picked.
                    KoinJavaComponent.get(ContactLinkUtils.class).linkContact(Uri.parse(lookUpUri), mLookUpUri);
                }
                break;
            }

            case CHOOSE_CHAT_ADDRESS: {
                if (resultCode == RESULT_OK) {
                    onChatAddressSelected(data.getStringExtra("com.cysadex.cp.Gamma.ChatAddressKey"));
                }
                break;
            }
        }
    }

    /**
     * Checks if the data entered by the user is valid.
     *
     * @param viaBackButton Whether this method was triggered via the
     *                      back button
     * @return true if the data is valid
     */
    private boolean isSaveDataValid(boolean viaBackButton) {
        boolean validData = true;

        if (mShowCommPortalDetails) {
            // make sure we have the latest value of the name in case the user has
            // edited the entry boxes since the last time the contact was saved.
            mStructuredName.get(0).setGivenName(mGivenNameView.getText().toString());
            mStructuredName.get(0).setFamilyName(mFamilyNameView.getText().toString());
            // Only check the validity of the input if the user has made changes.
            // If they've not touched anything they can always exit without changes
            // happening.
            if (hasUserChangedData() || ((mIsNewContact) && !viaBackButton)) {
                // A chat-only contact has no number or email rows to check, so only the chat
                // address checks below apply to it.
                if (!(chatOnlyContact(mChatAddress, mEditableContactDetails) && mShowChatAddress)) {
                    sLog.d("User has made some changes, see if they are valid");
                    String error = formatNumbersAndFindErrors();
                    if (error != null) {
                        sLog.i("Error when trying to save contact: ", error);
                        (new ToastDisplayer(this)).showToast(error, 0, 0, Toast.LENGTH_SHORT);
                        validData = false;
                        AnalyticsAgent.logEvent("Contact invalid change", "New contact", mIsNewContact);
                    }
                }
            }
        }

        if (mShowChatAddress && validData) {
            String chatAddress = mChatAddress.getText().toString().trim();
            // Allow chat address to be blank unless we came from chat, provided
            // the user navigated back or CommPortal details are shown.
            boolean allowBlank = Strings.isEmpty(chatAddress) &&
                    (!mFromChat) && (viaBackButton || mShowCommPortalDetails);
            String chatName = IMUtils.normalizeAddress(this, SipStore.getInstance(this), chatAddress);
            if (!allowBlank &&
                    (Strings.isEmpty(chatAddress) ||
                            !IMSystemHolder.getIMSystem(this).validateImRecipient(IMRecipient.fromJid(null, chatName)))) {
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.chat_invalid_address)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                            sLog.user("Dismiss invalid address popup");
                            dialogInterface.dismiss();
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                validData = false;
            }
        }
        return validData;
    }

    /**
     * Save the contact changes and finish the activity.
     *
     * @param viaBackButton Whether this method was triggered via the
     *                      back button
     */
    private void saveContactChangesAndFinish(boolean viaBackButton) {
        sLog.d("saveContactChangesAndFinish");

        // Ignore if a task is already running, no account-specific data is
        // loaded, or the data is not valid.
        if (mRunningTask != null || accountInterface == null || !isSaveDataValid(viaBackButton)) {
            return;
        }

        if (mShowChatAddress) {
            String newAddress = mChatAddress.getText().toString().trim();
            boolean noAddress = Strings.isEmpty(newAddress) && Strings.isEmpty(mOldChatAddress);
            boolean allowBlank = noAddress &&
                    (viaBackButton || mShowCommPortalDetails);
            boolean isRemove = Strings.isEmpty(newAddress) && !Strings.isEmpty(mOldChatAddress);
            boolean unchanged = newAddress.equals(mOldChatAddress);

            String chatName = IMUtils.normalizeAddress(this, SipStore.getInstance(this), newAddress);
            // Takes the roster-free path when the old and new chat addresses are both blank, or
            // when the trimmed new address equals the stored old one. allowBlank only ever holds
            // when noAddress also holds.
            if (allowBlank || noAddress || unchanged) {
                sLog.user("Save CP Contact changes",
                        (allowBlank ? " Just cancel" : ""),
                        (noAddress ? " No chat address" : ""),
                        (unchanged ? " No change" : ""));
                // No roster change needed, just save any CP changes.
                saveCommPortalContactChanges(viaBackButton);
                finish();
            } else {
                String givenName = mGivenNameView.getText().toString().trim();
                String familyName = mFamilyNameView.getText().toString().trim();
                // The nickname is the trimmed names joined by a single space only when both are
                // present. For example, "Ann" and "Lee" give "Ann Lee", while "Ann" and "" give
                // "Ann".
                String nickname = givenName
                        + (Strings.isEmpty(givenName) ||
                        Strings.isEmpty(familyName) ? "" : " ")
                        + familyName;
                Intent intent;
                if (isRemove) {
                    sLog.user("Remove: ", mOldChatAddress);
                    AnalyticsAgent.logEvent("IM delete contact");
                    intent = new Intent(this, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.im.action.REMOVE_FROM_ROSTER")
                            .putExtra("remote jid", mOldChatAddress);
                    // The Note entries in the editable details are changed here, before the
                    // service replies. The CommPortal save that uses them happens only on a
                    // success result.
                    removeChatAddress();
                } else {
                    sLog.user("Save: ", chatName, ", was ", mOldChatAddress);
                    AnalyticsAgent.logEvent("IM contact added");
                    intent = new Intent(this, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.im.action.ADD_TO_ROSTER")
                            .putExtra("remote jid", chatName)
                            .putExtra("edited jid", mOldChatAddress)
                            .putExtra("nickname", nickname);
                    updateChatAddress(chatName);
                }
                // The CommPortal save and finish() run only after the service reports success for
                // the roster change. On failure the activity stays open. resultCode is used as an
                // index into ChatConnectionResult.values(), so it must be a valid ordinal. The
                // receiver posts to mHandler, which was created in onCreate.
                intent.putExtra("receiver",
                        new ResultReceiver(mHandler) {
                            @Override
                            protected void onReceiveResult(int resultCode, final Bundle resultData) {
                                if (ChatConnectionResult.values()[resultCode].isSuccess()) {
                                    saveCommPortalContactChanges(viaBackButton);
                                    if (mFromChat) {
                                        JidDisplayResult jid = new JidDisplayResult(nickname, chatName);
                                        IMHelper.viewContact(ContactEditActivity.this, jid,
                                                true, false, false);
                                    }
                                    finish();
                                }
                            }
                        });
                startService(intent);
            }
        }
        else {
            sLog.i("Not show chat address");
            saveCommPortalContactChanges(viaBackButton);
            finish();
        }
    }

    /**
     * Add a new/updated chat address to the editable contact details.
     */
    private void updateChatAddress(String chatName) {
        if (Strings.isEmpty(chatName)) {
            sLog.w("Empty chat address: ", chatName);
        } else if (mEditableContactDetails != null) {
            boolean found = false;
            // The chat address is kept in the editable details as a Note entry. Every existing
            // Note entry is overwritten, and a new one is appended only if none exists. Nothing
            // happens when the list is null because CommPortal details are hidden.
            for (ContactData data : mEditableContactDetails) {
                if (Note.CONTENT_ITEM_TYPE.equals(data.getMimetype())) {
                    sLog.i("Updating chat address from: ", data.getValue(), " to: ", chatName);
                    data.setValue(chatName);
                    found = true;
                }
            }
            if (!found) {
                sLog.i("Adding chat address: ", chatName);
                ContactData data = new ContactData(
                        Note.CONTENT_ITEM_TYPE,
                        0L,
                        false,
                        0,
                        true,
                        chatName);
                mEditableContactDetails.add(data);
            }
        }
    }

    private void removeChatAddress() {
        boolean found = false;
        // Iterates over a copy so that entries can be removed during the loop. Every Note entry is
        // dropped.
        for (ContactData data : new ArrayList<>(mEditableContactDetails)) {
            if (Note.CONTENT_ITEM_TYPE.equals(data.getMimetype())) {
                sLog.i("Remove chat address: ", data.getValue());
                mEditableContactDetails.remove(data);
                found = true;
            }
        }
        if (!found) {
            sLog.i("No chat address in data to remove");
        }
    }

    /**
     * @param chatAddressText    TextView of a chat address
     * @param editableContactDetails Working list of contacts set up from UI
     * @return Whether it is a contact being created solely for IM purposes
     */
    static boolean chatOnlyContact(EditText chatAddressText, ArrayList<ContactData> editableContactDetails) {
        // A blank chat field never counts as chat-only. Otherwise, every non-empty entry must be a
        // Note or a StructuredName. A null list counts as chat-only.
        boolean noChatAddress = Strings.isEmpty(chatAddressText.getText().toString().trim());
        if (noChatAddress) {
            return false;
        }
        if (editableContactDetails != null) {
            for (ContactData data : createNonEmptyList(editableContactDetails)) {
                if (Note.CONTENT_ITEM_TYPE.equals(data.getMimetype())) {
                    sLog.v("Found SMS address data: ", data);
                }
                else if (StructuredName.CONTENT_ITEM_TYPE.equals(data.getMimetype())) {
                    sLog.v("Found name data: ", data);
                }
                else {
                    sLog.d("Found non-chat data: ", data.getMimetype());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Save CommPortal changes or add a new contact.
     *
     * @param viaBackButton Whether this method was triggered via the
     *                      back button
     */
    private void saveCommPortalContactChanges(boolean viaBackButton) {
        sLog.d("saveCommPortalContactChanges");

        if (!mShowCommPortalDetails) {
            // No changes to save
            return;
        }
        // A brand-new contact that holds only a name and a chat address is kept on the chat side
        // only, so no CommPortal contact is created.
        if ((mRawCommPortalContactId == null) && (mShowChatAddress &&
                chatOnlyContact(mChatAddress, mEditableContactDetails))) {
            sLog.i("New chat-only contact, do not create a CommPortal contact");
            return;
        }
        if (hasUserChangedData() || ((mIsNewContact) && !viaBackButton)) {
            // Create AsyncTask to save changes or create a new CommPortal
            // contact
            mRunningTask = new AsyncTask<Void, Void, Void>() {
                // Defaults to true, so the update branch always reports success in onPostExecute.
                public boolean mSpaceForContact = true;
                private ContactsAccountsHelper mContactsAccountsHelper;

                @Override
                protected Void doInBackground(Void... params) {
                    // Updates go to the saved CommPortal raw id, not the lookup Uri, because a
                    // merged contact's raw id is not the CommPortal one.
                    if (mRawCommPortalContactId != null) {
                        // Contact has an ID, update changes
                        sLog.i("Updating CommPortal contact with id: ", mRawCommPortalContactId);
                        mContactEditUtils.updateContact(mRawCommPortalContactId, mEditableContactDetails);
                    } else {
                        // We should only add a new contact if there's spare
                        // space for contacts from this mailbox.
                        mSpaceForContact = mContactsHelper.canAddMoreContacts(mailboxId, accountInterface);
                        if (mSpaceForContact) {
                            sLog.i("Saving new contact");
                            mContactEditUtils.addNewContact(mEditableContactDetails, mMailboxNumber);
                            if (mContactsSyncInterface != null) {
                                mContactsSyncInterface.triggerContactsSync(mailboxId, true);
                            } else {
                                sLog.w("Contacts interface is null - unable to trigger a contact sync");
                            }
                        }
                    }
                    mContactsAccountsHelper = new ContactsAccountsHelper(ContactEditActivity.this);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    String errorText = null;
                    if (mSpaceForContact) {
                        if (!mContactsAccountsHelper.areAccessionContactsDisplayed(
                                mMailboxNumber)) {
                            sLog.i("User added contact when Accession contacts not displayed - show warning toast");
                            errorText = getString(R.string.contacts_add_accession_contacts_hidden,
                                                  getString((R.string.BRAND_NAME)));
                        } else if (!hasPhoneNumber() && isDisplayingOnlyContactsWithNumbers()) {
                            sLog.i("User added contact without number when only contacts with numbers are ",
                                           "displayed - show warning toast");
                            errorText =
                                    getString(R.string.contacts_add_contacts_without_numbers_hidden);
                        }
                        AnalyticsAgent.logEvent("Contact saved", "New contact", mIsNewContact,
                                "Changes", true);
                    } else {
                        sLog.w("No space to add CP contact that was needed as part of edit");
                        errorText = getString(R.string.contacts_edit_no_space_to_create_new_contact);
                    }

                    if (errorText != null) {
                        Toast.makeText(ContactEditActivity.this, errorText, Toast.LENGTH_LONG)
                                .show();
                    }
                    mRunningTask = null;
                }
            };
            mRunningTask.execute((Void) null);
        } else {
            sLog.user("Has not made any CommPortal changes, not saving");
            AnalyticsAgent.logEvent("Contact saved", "New contact", mIsNewContact,
                    "Changes", false);
        }
    }

    /**
     * Returns whether the user has attempted to enter a phone number.
     *
     * @return True if this contact has a phone number, otherwise false.
     */
    private boolean hasPhoneNumber() {
        boolean hasPhoneNumber = false;

        // Stops at the first non-empty number. An empty list gives false.
        for (ContactData phoneNumber : mPhoneNumbers) {
            hasPhoneNumber = !Strings.isEmpty(phoneNumber.getValue());
            if (hasPhoneNumber) {
                break;
            }
        }

        return hasPhoneNumber;
    }

    /**
     * Returns whether we are displaying only contacts with numbers.
     *
     * @return True if we are only displaying contacts with numbers, otherwise false.
     */
    private boolean isDisplayingOnlyContactsWithNumbers() {
        // Gives false when account data is not loaded or the mailbox has no such setting.
        return accountInterface != null ? DBUtils.getValBool(accountInterface.getMailboxData(mailboxId),
                                                          "only_show_contacts_with_numbers",
                                                          false) : false;
    }

    /**
     * Determine whether the user has changed any data on the contact whilst
     * editing it.
     *
     * @return True if there is unsaved data to be saved
     */
    private boolean hasUserChangedData() {
        sLog.d("hasUserChangedData");

        boolean commPortalChange = false;
        if (mShowCommPortalDetails) {
            // Blank rows, such as the empty input row always kept on screen, are left out before
            // comparing. An extra empty box therefore does not count as a change.
            ArrayList<ContactData> condensedContactDetails = createNonEmptyList(mEditableContactDetails);
            CPContact newContact = CPContact.fromData(this, mRawCommPortalContactId, condensedContactDetails);
            commPortalChange = !newContact.equals(mOriginalContact);
        }

        boolean chatChange = false;
        // The chat field is compared only when no CommPortal change was found. The old address is
        // trimmed before the comparison to match the trimmed field.
        if (!commPortalChange && mShowChatAddress) {
            String chatAddressValue = mChatAddress.getText().toString().trim();
            chatChange = !Strings.areEmptyOrEqual(chatAddressValue,
                    (mOldChatAddress == null) ? null : mOldChatAddress.trim());
        }

        return commPortalChange || chatChange;
    }

    /**
     * Filter entries into a new list with only non-empty entries.
     *
     * @param original
     *            ArrayList<ContactData> with some possibly empty ContactData
     *            entries
     * @return an ArrayList<ContactData> of non-empty entries from the original
     */
    private static ArrayList<ContactData> createNonEmptyList(ArrayList<ContactData> original) {
        sLog.d("createNonEmptyList");

        // Returns a new list in the original order. The original list is not modified.
        ArrayList<ContactData> newList = new ArrayList<ContactData>();
        for (ContactData value : original) {
            if (!Strings.isEmpty(value.getValue())) {
                sLog.d("Adding data with value: ", value.getValue());
                newList.add(value);
            }
        }
        sLog.d("created none empty list: old: ", original, " new: ", newList);
        return newList;
    }

    /**
     * Attempts to format the phone numbers and finds any errors. If the
     * contact has a name then the data stores are updated to contain the
     * formatted numbers.
     *
     * @return Error string or null if there is no error
     */
    private String formatNumbersAndFindErrors() {
        sLog.d("formatNumbersAndFindErrors");
        String errorString = null;

        // Only the name check can block the number formatting. Numbers are rewritten in place to
        // store format before the emails are checked, so they stay in store format even if an
        // email is then rejected.
        if ((mStructuredName.get(0).getGivenName() + mStructuredName.get(0).getFamilyName())
                .length() == 0) {
            sLog.i("No name");
            errorString = getString(R.string.contacts_edit_error_name);
        }
        if (errorString == null) {
            for (ContactData contactData : mPhoneNumbers) {
                String number = contactData.getValue();
                if (!Strings.isEmpty(number)) {
                    contactData.setValue(mFormatter.formatNumberToStore(number));
                }
            }
        }

        if (errorString == null) {
            for (ContactData contactData : mEmailAddresses) {
                String email = contactData.getValue();
                // Every email is checked. Any invalid one sets the same error string.
                if ((!Strings.isEmpty(email)) && (!EmailAddressUtils.isValidEmailAddress(email))) {
                    sLog.i("Invalid e-mail address found: ", email);
                    errorString = getString(R.string.contacts_edit_error_email);
                }
            }
        }
        return errorString;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        super.onServiceConnected(className, binder);
        mContactsHelper = contactsInterface.getHelper();
        ContentValues currentMailbox = accountInterface.getMailboxData(mailboxId);
        mContactsSyncInterface = ((LocalBinderInterface) binder).getContactsSyncInterface();
        mShowChatAddress = false;
        mShowCommPortalDetails = false;

        try {
            mIsMerged = (!mIsNewContact) && (mContactDisplayUtils.isMergedContact(mLookUpUri));
            mShowChatAddress = accountInterface.isIMAllowed(mailboxId) &&
                    IMHelper.shouldBeSignedIn(ContactEditActivity.this);
            mShowCommPortalDetails = accountInterface.isContactsIntegrationAllowed(mailboxId);
            try {
                // CommPortal fields are hidden when no more contacts can be added and saving would
                // need a new CommPortal contact, that is, for a new contact or one without a
                // CommPortal entry.
                if ((!mContactsHelper.canAddMoreContacts(mailboxId, accountInterface)) &&
                        ((mIsNewContact) || (!mRawContactUtils.isCommPortalContact(mLookUpUri)))) {
                    mShowCommPortalDetails = false;
                }
            } catch (ContactNotFoundException e1) {
                // Couldn't find a contact for the lookup key, so no more
                // fields.
                sLog.w("No contact found that matches the lookupkey: ", mLookUpUri);
                // Finish the activity if we can't pick The Right Contact to edit
                finish();
            }
        }
        catch (Exception ex) {
            sLog.exception("Hit error checking account permissions", ex);
        }

        findViewById(R.id.chat_container).setVisibility(mShowChatAddress ? View.VISIBLE : View.GONE);
        findViewById(R.id.phones_container).setVisibility(mShowCommPortalDetails ? View.VISIBLE : View.GONE);
        findViewById(R.id.email_container).setVisibility(mShowCommPortalDetails ? View.VISIBLE : View.GONE);

        if (mMaybeHideKeyboard) {
            // starting the activity may bring the keyboard on screen, if that
            // happened then we now want to hide it as we have given the user a
            // chance to choose what they want to do with the existing contact.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Get the mailbox number from the map
        if (currentMailbox != null) {
            mMailboxNumber = currentMailbox.getAsString("number");
        }
        sLog.d("mailbox number is ", mMailboxNumber);
        if (!(mIsNewContact)) {
            sLog.i("Editing contact with look up Uri ", mLookUpUri);
        }

        // Find any pre-existing contact entries for this contact.
        if (mShowCommPortalDetails) {
            fetchCommPortalContactDetails();
        }
        fetchBusinessGroupDetails();
        if (mShowChatAddress) {
            fetchChatContactDetails();
        }
        if (mShowCommPortalDetails) {
            prepareEditableInformation();
        }

        // If we are editing a merged contact, tell the user so.
        try
        {
            if ((mLookUpUri != null) &&
                    (mContactDisplayUtils.isMergedContact(mLookUpUri)))
            {
                sLog.d("Contact is merged");
                findViewById(R.id.contact_edit_merged).setVisibility(View.VISIBLE);
                TextView mergedText = findViewById(R.id.contact_edit_merged_text);
                mergedText.setText(getString(R.string.contacts_edit_merged_contact,
                                             getString(R.string.BRAND_ACCOUNT_TYPE_LABEL)));
            }
        }
        catch (ContactNotFoundException e)
        {
            // Couldn't find a contact for the lookup key, so no multiple mailboxes
            sLog.w("No contact found that matches the lookup key: ",
                    mLookUpUri,
                    " checking merge status");
            // Finish the activity if we can't pick The Right Contact to edit
            finish();
        }

        // A failed lookup above calls finish(). In that case the forms are left unfilled and no
        // watchers are added.
        if (!isFinishing()) {
            // We're ready to go - add the text change watcher for showing the
            // save menu item, and fill in the forms.
            ActionButtonTextWatcher actionButtonTextWatcher = new ActionButtonTextWatcher(null);
            mGivenNameView.addTextChangedListener(actionButtonTextWatcher);
            mFamilyNameView.addTextChangedListener(actionButtonTextWatcher);
            mChatAddress.addTextChangedListener(actionButtonTextWatcher);

            if (mShowCommPortalDetails) {
                displayNumbersAndEmails();
            }
            if (mShowChatAddress) {
                displayChatAddress();
            }
        }

        // Rebuild the options menu now that the contact state is known.
        invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        super.onServiceDisconnected(className);
        mContactsSyncInterface = null;
    }

    private void fetchBusinessGroupDetails() {
        if (!mIsNewContact) {
            try {
                // get the raw id for the contact that we will be updating
                Long rawId = mRawContactUtils.getBusinessGroupContactRawId(mLookUpUri, mMailboxNumber);
                // When business group contacts are part of the roster, the chat address cannot be
                // edited here.
                if (IMHelper.includeBGContactsInIMRoster(this) && mChatAddress != null) {
                    mChatAddress.setEnabled(false);
                }
                // now get details of the contact that accession data care about
                ArrayList<ContactData> details = mContactDisplayUtils.getContactDetails(rawId);

                for (ContactData contactDetail : details) {
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype())) {
                        // Name
                        if (!Strings.isEmpty(contactDetail.getGivenName()) || !Strings.isEmpty(contactDetail.getFamilyName())) {
                            // A business group name replaces the editable one and locks both name
                            // fields.
                            mEditableContactDetails.add(contactDetail);
                            mStructuredName.add(contactDetail);
                            mGivenNameView.setText(contactDetail.getGivenName());
                            mGivenNameView.setEnabled(false);
                            mFamilyNameView.setText(contactDetail.getFamilyName());
                            mFamilyNameView.setEnabled(false);
                        }
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype())) {
                        // Phone number
                        sLog.d("detail is a phone number");
                        if (mPhoneNumbers != null)
                        {
                            // A business group number replaces any entry of the same type, or is
                            // added if there is none.
                            replacePhoneNumber(contactDetail);
                        }
                    } else {
                        // Any other details are not of interest
                        sLog.d("detail is of mime type: ", contactDetail.getMimetype());
                    }
                }
            } catch (ContactNotFoundException e) {
                // Couldn't find a contact for the lookup key, so no more
                // fields.
                sLog.w("No contact found that matches the lookup key: ", mLookUpUri,
                        " getting BG details");
                // Finish the activity if we can't pick The Right Contact to edit
                finish();
            } catch (ContactNotEditableException e) {
                sLog.d("No associated BG contact");
            }
        }
    }

    private void fetchChatContactDetails() {
        if (!mIsNewContact) {
            try {
                // Get the raw id for the contact that we will be updating
                Long rawId = mRawContactUtils.getChatContactRawId(mLookUpUri, mMailboxNumber);
                // Now get details of the contact that accession data care about
                ArrayList<ContactData> details = mContactDisplayUtils.getContactDetails(rawId);

                for (ContactData contactDetail : details) {
                    if ("vnd.com.cysadex.accession.android/im".equals(contactDetail.getMimetype())) {
                        // Chat address
                        mOldChatAddress = contactDetail.getChatAddress();
                        mChatAddress.setText(mOldChatAddress);
                    }
                    else if (StructuredName.CONTENT_ITEM_TYPE.equals(contactDetail.getMimetype())) {
                        // Name
                        if (Strings.isEmpty(mGivenNameView.getText()) &&
                                Strings.isEmpty(mFamilyNameView.getText())) {
                            if (mShowCommPortalDetails) {
                                mEditableContactDetails.add(contactDetail);
                                mStructuredName.add(contactDetail);
                            } else {
                                mGivenNameView.setEnabled(false);
                                mFamilyNameView.setEnabled(false);
                            }
                            mGivenNameView.setText(contactDetail.getGivenName());
                            mFamilyNameView.setText(contactDetail.getFamilyName());
                        }
                    }
                }
            } catch (ContactNotFoundException e) {
                // Couldn't find a contact for the lookup key, so no more
                // fields.
                sLog.w("No contact found that matches the lookup key: ", mLookUpUri,
                        " getting chat details");
                // Finish the activity if we can't pick The Right Contact to edit
                finish();
            } catch (ContactNotEditableException e) {
                sLog.d("No associated Chat contact");
            }
        }
        else {
            // A new contact takes the "remote jid" extra, which may be absent.
            mChatAddress.setText(mNewChatAddress);
        }
    }

    @SuppressLint("DefaultLocale")
    private void displayChatAddress() {
        mChatAddress.setOnClickListener(v -> {
            sLog.user("Clicked to select chat address");
            // Candidates are lowercased with the default locale before going into the set, so
            // addresses differing only in case collapse to one entry. The sources are the old, new
            // and current chat addresses and every non-blank email.
            Set<String> uniqueSmsAddresses = new HashSet<>();
            if (!Strings.isEmpty(mOldChatAddress)) {
                uniqueSmsAddresses.add(mOldChatAddress.toLowerCase());
            }
            if (!Strings.isEmpty(mNewChatAddress)) {
                uniqueSmsAddresses.add(mNewChatAddress.toLowerCase());
            }
            if (!Strings.isEmpty(mChatAddress.getText().toString())) {
                uniqueSmsAddresses.add(mChatAddress.getText().toString().toLowerCase());
            }
            for (ContactData mEmailAddress : mEmailAddresses) {
                if (mEmailAddress != null) {
                    String value = mEmailAddress.getValue();
                    if (!Strings.isEmpty(value)) {
                        uniqueSmsAddresses.add(value.toLowerCase());
                    }
                }
            }
            SelectChatAddressDialog selectChatAddressDialog =
                    SelectChatAddressDialog.newInstance(mailboxId,
                                                        uniqueSmsAddresses.toArray(new String[uniqueSmsAddresses.size()]));
            selectChatAddressDialog.show(getSupportFragmentManager(), "SelectChatAddressDialog");
        });
    }

    @Override
    public void onChatAddressSelected(@NonNull String chatAddress) {
        sLog.user("Selected chat address: ", chatAddress);
        mChatAddress.setText(chatAddress);
    }

    private void fetchCommPortalContactDetails() {
        if (!mIsNewContact) {
            try {
                // get the raw id for the contact that we will be updating
                mRawCommPortalContactId = mRawContactUtils.getCommPortalContactRawIdUsingDatabase(mLookUpUri, mMailboxNumber);
                // Get a cursor so we can iterate through the details
                if (mEditableContactDetails == null) {
                    Cursor cpContactDetails = mContactDisplayUtils.getContactDetailsCursorUsingDatabase(mLookUpUri);
                    mEditableContactDetails = mContactDisplayUtils.convertCursorToArray(cpContactDetails);
                }
            } catch (ContactNotFoundException e) {
                // Couldn't find a contact for the lookup key, so no more
                // fields.
                sLog.w("No contact found that matches the lookup key: ", mLookUpUri, " getting CommPortal details");
                // Finish the activity if we can't pick The Right Contact to edit
                finish();
            } catch (ContactNotEditableException e) {
                sLog.d("No associated CommPortal contact");
                // A contact with no CommPortal entry is treated like a new CommPortal contact. The
                // save task then adds one instead of updating.
                mRawCommPortalContactId = null;
            }

        }
        if (mRawCommPortalContactId == null) {
            // we are creating a new contact
            if (mEditableContactDetails == null) {
                sLog.i("Creating a new CommPortal contact");
                mEditableContactDetails = new ArrayList<ContactData>();
            } else {
                sLog.d("Continuing to edit new contact: ", mEditableContactDetails);
            }
        }

        fetchEditableInformation();
    }

    // We've just changed the number of rows, so refresh all of them.
    private void displayNumbersAndEmails() {
        View currentFocus = getCurrentFocus();

        sLog.d("displayNumbersAndEmails");

        // remove existing textWatchers
        for (EditText editText : mTextWatcherMap.keySet()) {
            (editText).removeTextChangedListener(mTextWatcherMap.get(editText));
        }
        mTextWatcherMap.clear();

        displayPhoneNumbers();

        displayEmailAddresses();

        // re-target the focus (this should do nothing if CP hasn't made
        // anything editable)
        if (currentFocus != null) {
            currentFocus.requestFocus();
        }
    }

    private void displayEmailAddresses() {
        sLog.d("displayEmailAddresses");

        // The available list is refilled on every redraw. Each row shown removes its own type, and
        // what remains is what a new row may take.
        mAvailableEmailType.clear();
        mAvailableEmailType.add(Email.TYPE_WORK);
        mAvailableEmailType.add(Email.TYPE_OTHER);
        int emailsToDisplay = CP_MAX_EMAILS;
        View[] emailRowViews = {
                mEmail1,
                mEmail2
        };

        // First scrub the rows ready for use
        for (View emailRowView : emailRowViews) {
            emailRowView.setVisibility(View.GONE);
            EditText editText = emailRowView.findViewById(R.id.contact_edit_row_text);
            editText.setHint(R.string.contacts_edit_email_hint);

            // clear down old on touch listeners, otherwise when entered into
            // the otherTouchListener will already be registered
            editText.setOnTouchListener(null);
        }

        // Entries beyond the two rows stay in the data but are not shown. The last index then lies
        // beyond the shown rows, so no row gets the add-on-touch listener.
        if (mEmailAddresses.size() > CP_MAX_EMAILS) {
            sLog.w("more than supported number of emails: ", mEmailAddresses.toString());
            emailsToDisplay = CP_MAX_EMAILS;
        } else {
            emailsToDisplay = mEmailAddresses.size();
        }

        for (int i = 0; i < emailsToDisplay; i++) {
            setUpRow(emailRowViews[i], i, mEmailAddresses, mAvailableEmailType, true,
                    mEmailAddresses.size() - 1);
        }

        // With two emails both types are taken and there is nothing to switch to, so the spinners
        // are disabled.
        if (mEmailAddresses.size() >= CP_MAX_EMAILS) {
            sLog.d("Disabling spinner");
            for (View emailRowView : emailRowViews) {
                emailRowView.findViewById(R.id.contact_edit_spinner).setEnabled(false);
            }
        }

        // If we don't have any fields that are on-screen and empty, add one. We
        // do this to make sure the user has an input box to enter their data
        // into if they need to.
        if (!containsEmptyAndVisibleEntry(emailRowViews)) {
            addEmail();
        }
    }

    private void addEmail() {
        sLog.user("Add email pressed");

        // With both email types in use no further row can be added.
        if (mAvailableEmailType.isEmpty()) {
            sLog.i("no spare slots");
        } else {
            int emailType = mAvailableEmailType.get(0);
            ContactData newEmail = new ContactData(Email.CONTENT_ITEM_TYPE, 0L, false,
                    emailType, true, "");

            mEmailAddresses.add(newEmail);
            // Short of using a separate all email data list, somehow, we need
            // to save this new type of entry in the list containing all the
            // contact details so that we can figure out what needs updating
            // when someone hits the save button or a memory clear happens
            mEditableContactDetails.add(newEmail);

            displayNumbersAndEmails();
        }
    }

    private void displayPhoneNumbers() {
        sLog.d("displayPhoneNumbers");

        mAvailableNumberType.clear();

        // Be careful of the order here to make sure that most humans see the
        // most appropriate labels by default when browsing contacts. eg. if
        // they have a work and mobile number but don't understand or care about
        // labels/types then they would want the work one to show.
        mAvailableNumberType.add(Phone.TYPE_WORK);
        mAvailableNumberType.add(Phone.TYPE_MOBILE);
        mAvailableNumberType.add(Phone.TYPE_HOME);
        mAvailableNumberType.add(Phone.TYPE_OTHER);
        mAvailableNumberType.add(Phone.TYPE_FAX_WORK);

        // Maps the ArrayList to an Array
        View[] numberRowViews = {
                mNumber1,
                mNumber2,
                mNumber3,
                mNumber4,
                mNumber5
        };

        // Limit the numbers that can be entered to 32 characters.
        InputFilter maxLengthFilter = new InputFilter.LengthFilter(32);
        InputFilter[] inputFilterArray = {
                maxLengthFilter
        };
        int numbersToDisplay = CP_MAX_NUMBERS;

        // First scrub the rows ready for use
        for (View numberRowView : numberRowViews) {
            numberRowView.setVisibility(View.GONE);
            EditText editText = numberRowView
                    .findViewById(R.id.contact_edit_row_text);

            // clear down old on touch listeners, otherwise when entered into
            // the otherTouchListener will already be registered
            editText.setOnTouchListener(null);
            editText.setHint(R.string.contacts_edit_number_hint);
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            editText.setFilters(inputFilterArray);
        }

        if (mPhoneNumbers.size() > CP_MAX_NUMBERS) {
            sLog.w("more than supported number of phone numbers: ", mPhoneNumbers.toString());
            numbersToDisplay = CP_MAX_NUMBERS;
        } else {
            numbersToDisplay = mPhoneNumbers.size();
        }

        for (int i = 0; i < numbersToDisplay; i++) {
            sLog.d("Showing phone number: ", mPhoneNumbers.get(i).getValue());
            setUpRow(numberRowViews[i], i, mPhoneNumbers, mAvailableNumberType, false,
                    mPhoneNumbers.size() - 1);
        }
        // With five numbers every type is used, so the spinners are disabled.
        if (mPhoneNumbers.size() >= CP_MAX_NUMBERS) {
            sLog.d("Disabling spinner");
            for (View phoneRowView : numberRowViews) {
                phoneRowView.findViewById(R.id.contact_edit_spinner).setEnabled(false);
            }
        }

        // If we don't have any fields that are on-screen and empty, add one. We
        // do this to make sure the user has an input box to enter their data
        // into if they need to.
        if (!containsEmptyAndVisibleEntry(numberRowViews)) {
            addPhoneNumber();
        }
    }

    /**
     * Only rows that are both visible and empty count, since hidden rows are scrubbed but may
     * still hold old text.
     */
    private boolean containsEmptyAndVisibleEntry(View[] numberRowViews) {
        for (View numberRowView : numberRowViews) {
            EditText editText = numberRowView.findViewById(R.id.contact_edit_row_text);

            if ((numberRowView.getVisibility() == View.VISIBLE)
                    && (editText.getText().toString().isEmpty())) {

                return true;
            }
        }
        return false;
    }

    private void addPhoneNumber() {
        sLog.user("Add number pressed");

        if (mAvailableNumberType.isEmpty()) {
            sLog.i("no spare slots");
        } else {
            // Takes the highest-priority type not yet used by a shown row.
            int numberType = mAvailableNumberType.get(0);
            ContactData newPhoneNumber = new ContactData(Phone.CONTENT_ITEM_TYPE, null,
                    false,
                    numberType, true, "");

            mPhoneNumbers.add(newPhoneNumber);
            // Short of using a separate all numbers data list, somehow, we need
            // to save this new type of entry in the list containing all the
            // contact details so that we can figure out what needs updating
            // when someone hits the save button or a memory clear happens
            mEditableContactDetails.add(newPhoneNumber);

            displayNumbersAndEmails();

            AnalyticsAgent.logEvent("Contact added", "New contact", mIsNewContact, "Type", "Number");
        }
    }

    private void setUpRow(View rowView, final int rowNumber, final ArrayList<ContactData> rowData,
                          ArrayList<Integer> rowAvailableTypes, final boolean isEmail, int lastIndexInData) {
        sLog.d("setUpRow");

        rowView.setVisibility(View.VISIBLE);
        ContactData details = rowData.get(rowNumber);

        setupSpinner(details, rowView, rowAvailableTypes, isEmail);
        setupTextView(rowView, details);

        // Remove this type from the available list
        rowAvailableTypes.remove((Integer) details.getType());

        // If this is the last row in use then set a touch listener on the text
        // field so that if the user touches it then we add another row.
        if (lastIndexInData == rowNumber) {
            EditText editText = rowView.findViewById(R.id.contact_edit_row_text);

            //noinspection Convert2Lambda
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!isEmail) {
                            addPhoneNumber();
                        } else {
                            addEmail();
                        }

                        // Adding a row rebuilds every row, so focus is put back on the touched
                        // one.
                        rowView.requestFocus();
                    }
                    // Returns false so the EditText still handles the touch and places the cursor.
                    return false;
                }
            });

        }
        ImageView removeContactDataButton = rowView.findViewById(R.id.contact_edit_row_button_remove);
        // Only CommPortal entries can be removed. Other entries can be neither removed nor edited.
        removeContactDataButton.setVisibility(details.isCommPortal() ? View.VISIBLE : View.GONE);
        removeContactDataButton.setOnClickListener(v -> {
            String type = isEmail ? "Email" : "Number";
            sLog.user("Remove button pressed on ", rowNumber, "-th ",type);

            // The same object is removed from both the per-kind list and the full list so that
            // they stay in step.
            rowData.remove(details);
            // see above as to why we have to keep the copy containing all
            // the contact data.
            mEditableContactDetails.remove(details);

            displayNumbersAndEmails();

            AnalyticsAgent.logEvent("Contact removed", "New contact", mIsNewContact, "Type", type);
        });
    }

    private void setupSpinner(ContactData details, View view, ArrayList<Integer> rowAvailableTypes,
                            final boolean isEmail) {
        Spinner spinner = view.findViewById(R.id.contact_edit_spinner);
        // The type can be changed only for CommPortal entries.
        spinner.setEnabled(details.isCommPortal());

        // If the entry's type is not among the available ones, the spinner shows position 0. The
        // data keeps its type, because the first selection is ignored.
        int index = 0;
        final ArrayList<Type> types = new ArrayList<Type>();
        int currentType = details.getType();

        // Take each available type and add an entry to the list, remembering
        // the position of the currently selected type.
        for (int availableType : rowAvailableTypes) {
            if (isEmail) {
                types.add(new Type(availableType, mContactUtils.getEmailTypeAsString(
                        availableType, null)));
            } else {
                types.add(new Type(availableType, mContactUtils.getPhoneTypeAsString(
                        availableType, null)));
            }

            if (availableType == currentType) {
                // Found the currently selected type in the list
                index = types.size() - 1;
            }
        }

        ArrayAdapter<Type> spinnerAdapter = new ArrayAdapter<>(ContactEditActivity.this,
                R.layout.edit_contact_spinner_item, types);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener(details, types, isEmail));
    }

    private void setupTextView(View view, ContactData details) {
        EditText editText = view.findViewById(R.id.contact_edit_row_text);
        // setText runs before the watcher is attached, so filling the row does not write back into
        // the data.
        editText.setText(details.getValue());
        editText.setEnabled(details.isCommPortal());
        ActionButtonTextWatcher textWatcher = new ActionButtonTextWatcher(details);
        editText.addTextChangedListener(textWatcher);
        mTextWatcherMap.put(editText, textWatcher);
    }

    /**
     * Splits the editable contact information into the name, phone number and
     * email data stores, unless this has already been done.
     */
    private void fetchEditableInformation() {
        sLog.d("fetchEditableInformation");
        // The split happens once per activity instance. A later onServiceConnected keeps the
        // existing lists and the user's edits in them.
        if (mStructuredName == null) {
            sLog.d("getting editable info from array");
            mStructuredName = new ArrayList<ContactData>();
            mPhoneNumbers = new ArrayList<ContactData>();
            mEmailAddresses = new ArrayList<ContactData>();

            for (ContactData entry : mEditableContactDetails) {
                String mimetype = entry.getMimetype();
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Name (given name and last name).
                    mStructuredName.add(entry);
                    mGivenNameView.setText(entry.getGivenName());
                    mFamilyNameView.setText(entry.getFamilyName());
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Phone number, could be many
                    String number = entry.getValue();
                    // Numbers are held in edit format while on screen. formatNumbersAndFindErrors
                    // turns them back into store format just before saving.
                    entry.setValue(mFormatter.formatNumberToEdit(number));
                    mPhoneNumbers.add(entry);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Email address, could be many
                    mEmailAddresses.add(entry);
                }
            }
        }
    }

    /**
     * Replace the phone number of same type as the new phone number,
     * or add it if no such type already exists.
     */
    private void replacePhoneNumber(ContactData newPhoneNumber)
    {
        boolean numberReplaced = false;
        // Iterates over a copy because matching entries are removed inside the loop.
        for (ContactData currentPhoneNumber : new ArrayList<ContactData>(mPhoneNumbers))
        {
            if (currentPhoneNumber.getType() == newPhoneNumber.getType())
            {
                // A suitable phone number is already on the phone number list,
                // so replace it.
                mEditableContactDetails.remove(currentPhoneNumber);
                mPhoneNumbers.remove(currentPhoneNumber);

                mPhoneNumbers.add(newPhoneNumber);
                // Short of using a separate all numbers data list, somehow, we
                // need to save this new type of entry in the list containing
                // all the contact details so that we can figure out what needs
                // updating when someone hits the save button or a memory clear
                // happens
                mEditableContactDetails.add(newPhoneNumber);
                numberReplaced = true;
            }
        }
        if (!numberReplaced)
        {
            // no suitable phone number is already on the list
            mPhoneNumbers.add(newPhoneNumber);
            // Short of using a separate all numbers data list, somehow, we need
            // to save this new type of entry in the list containing all the
            // contact details so that we can figure out what needs updating
            // when someone hits the save button or a memory clear happens
            mEditableContactDetails.add(newPhoneNumber);
        }
    }

    /**
     * Prepares a set of information on the contact that is relevant to the
     * android forms.
     * <p>
     * If we didn't already have a contact name then
     * it creates a new contact data entry and adds it to the list of
     * contact details.
     * <p>
     * If we didn't already have a contact number and a contact number
     * has been supplied to us then we add a new entry to the phone
     * number list.
     */
    private void prepareEditableInformation()
    {
        // We assume that the CommPortal data is already refreshed
        if (mStructuredName.isEmpty()) {
            sLog.d("No name, adding a row");
            // The name row takes the given and family names from the extras, either of which may
            // be null.
            ContactData structuredName = new ContactData(
                    StructuredName.CONTENT_ITEM_TYPE, 0L, false, 0,
                    true,
                    new String[]{
                            mNewGivenName,
                            mNewFamilyName
                    });

            // Still need to put it into the list of all details (see general
            // note near mPhoneNumbers)
            mStructuredName.add(structuredName);
            mEditableContactDetails.add(structuredName);

            // If we had a name then we should also populate the appropriate
            // entry boxes so that the user can edit them and then press save
            // to update the contact.
            if (mNewGivenName != null) {
                mGivenNameView.setText(mNewGivenName);
            }
            if (mNewFamilyName != null) {
                mFamilyNameView.setText(mNewFamilyName);
            }
        }
        // For an existing contact mNewContactNumber keeps its initial empty string rather than
        // null. An existing contact with no numbers therefore gets one blank TYPE_OTHER row here.
        if (mPhoneNumbers.isEmpty() && (mNewContactNumber != null)) {
            sLog.d("No phone numbers, adding an empty row");
            // -1 means no ContactNumberType extra was given, so the number is stored as
            // TYPE_OTHER.
            int type = mNewContactNumberType == -1 ? Phone.TYPE_OTHER
                    : mNewContactNumberType;
            ContactData savedNumber = new ContactData(
                    Phone.CONTENT_ITEM_TYPE,
                    0L, false, type, true,
                    mNewContactNumber);
            mPhoneNumbers.add(savedNumber);
            // Short of using a separate all numbers data list, somehow, we need
            // to save this new type of entry in the list containing all the
            // contact details so that we can figure out what needs updating
            // when someone hits the save button or a memory clear happens
            mEditableContactDetails.add(savedNumber);
        }
        // sort the freshly appended numbers into order
        ContactDataComparator c = new ContactDataComparator();
        // The entries are sorted before the snapshot and before display, so the rows show in
        // comparator order.
        Collections.sort(mPhoneNumbers, c);
        Collections.sort(mEmailAddresses, c);

        // The snapshot is taken after the prefilled name and number rows are added. Data supplied
        // by the extras therefore does not count as a user change, which is why the save paths
        // also accept a new contact saved with the save button.
        mOriginalContact = CPContact.fromData(this, mRawCommPortalContactId,
                                              mEditableContactDetails);

        sLog.d("Prepared editable information with: ", mEditableContactDetails);
    }

    @Override
    public void onBackPressed() {
        // Back leaves without saving.
        super.onBackPressed();
        sLog.user("Back pressed in edit contacts");
    }

    /**
     * Class to handle when an item is selected in the spinner. Basically uses
     * the index to look up the associated type integer with that index to get
     * what we want to set.
     */
    class SpinnerOnItemSelectedListener implements Spinner.OnItemSelectedListener {

        private final ContactData mData;
        private final ArrayList<Type> mAvailableTypesList;
        private final boolean mIsEmail;
        private boolean mIsFirstSelection = true;

        public SpinnerOnItemSelectedListener(ContactData data, ArrayList<Type> availableTypesList,
                                             boolean isEmail) {
            mData = data;
            mAvailableTypesList = availableTypesList;
            mIsEmail = isEmail;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selected label shown in the closed spinner is restyled on every selection.
            if (parent.getChildAt(0) != null) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.TEXT_COLOR_SECONDARY));
                ((TextView) parent.getChildAt(0)).setTextSize(16);
            }

            // Spinner calls onItemSelected once for the initial selection made in setupSpinner.
            // That first call is ignored so it is not taken as a user change. Handling it would
            // also call displayNumbersAndEmails, rebuild the spinners, and fire again without end.
            if (!mIsFirstSelection) {
                mData.setType(mAvailableTypesList.get(position).getTypeInt());
                displayNumbersAndEmails();
                AnalyticsAgent.logEvent("Contact changed type", "New contact", mIsNewContact,
                        "Type", mIsEmail ? "Email" : "Number");
            } else {
                mIsFirstSelection = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    static class Type {
        private final int mTypeInt;
        private final String mTypeName;

        Type(int typeInt, String typeName) {
            mTypeInt = typeInt;
            mTypeName = typeName;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each spinner entry through toString, so this is the label the
            // user sees.
            return mTypeName;
        }

        public int getTypeInt() {
            return mTypeInt;
        }
    }

    /**
     * A TextWatcher that is used to also determine if the save button should be
     * displayed or not. It can also be associated with a ContactData item this
     * is useful if the text associated with the widget will be used to
     * update the data. An example being the number and type are combined and
     * the type comes from a drop down list but the number comes from an
     * EditText.
     * <p>
     * <b>For example</b>
     * <p><pre><code>
     *  myEditText.addTextChangedListener(someContactData) or
     *  myEditText.addTextChangedListener(null) if they are not related
     *  or based. The only time it is needed to be null is when the activity
     *  is starting and it is the save button that we are wanting to
     *  enable/disable.
     * </code></pre>
     */
    private class ActionButtonTextWatcher implements TextWatcher {

        private final ContactData mData;

        ActionButtonTextWatcher(ContactData dataItem) {
            mData = dataItem;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Rows bound to a ContactData copy every edit into it. The null case is for the name
            // and chat fields.
            if (mData != null) {
                mData.setValue(s.toString());
            }
            toggleSaveEnabled();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    private void setMenuItemTitleColor(final String title, final int menuItemId, final int color) {
        // Posted to the toolbar so it runs after the menu item view exists. If the item has no
        // TextView, only the title is set, in upper case.
        toolbar.post(() -> {
            View view = toolbar.findViewById(menuItemId);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(title);
                textView.setTextColor(color);
            } else {
                MenuItem item = toolbar.getMenu().findItem(menuItemId);
                String titleUpper = title.toUpperCase(Locale.getDefault());
                SpannableString text = new SpannableString(title);
                text.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                item.setTitle(titleUpper);
            }
        });
    }

    private void toggleSaveEnabled() {
        MenuItem item = toolbar.getMenu().findItem(R.id.contact_edit_save);
        // The item is absent until the menu is created. Any text change enables save; for a new
        // contact the save item starts disabled with no listener.
        if (item != null) {
            int enabledColor = ContextCompat.getColor(this, R.color.BRAND_ICON_TINT_INVERT);
            setMenuItemTitleColor(getString(R.string.contacts_save_contact),
                    R.id.contact_edit_save, enabledColor);
            // Returning true consumes the click, so onOptionsItemSelected is not reached for this
            // item.
            item.setOnMenuItemClickListener(mi -> {
                saveContactChangesAndFinish(false);
                return true;
            });
        }
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The args must carry the "uri" and "mailboxNumber" keys that onOptionsItemSelected puts
        // in before calling showDialog.
        String mailboxNumber = args.getString("mailboxNumber");
        Uri lookupUri = args.getParcelable("uri");

        switch (id) {
            case DIALOG_DELETE_CONTACT:
                sLog.i("create delete contact dialog");
                return DeleteContactDialog.buildDialog(getApplicationContext(), lookupUri, mailboxNumber, this, null);

            case DIALOG_UNLINK_CONTACT:
                sLog.i("create unlink contact dialog");
                return ContactsHelper.buildUnlinkContactDialog(getApplicationContext(), lookupUri, mailboxNumber, this);
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        sLog.d("Creating menu bar (new contact? ", mIsNewContact, " merged? ", mIsMerged, ")");
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.contact_edit_menu, menu);

        if (mIsNewContact) {
            // For new contacts we don't want the 'Unlink', 'Link' or 'Delete' at all.
            sLog.d("Don't show options for new contact");
            menu.removeItem(R.id.contact_edit_unlink);
            menu.removeItem(R.id.contact_edit_link);
            menu.removeItem(R.id.contact_edit_delete);

            MenuItem item = menu.findItem(R.id.contact_edit_save);
            int disabledColor = ContextCompat.getColor(this, R.color.save_disabled);
            setMenuItemTitleColor(getString(R.string.contacts_save_contact), R.id.contact_edit_save, disabledColor);
            item.setOnMenuItemClickListener(null);
        } else {
            // Show the 'Unlink' option only if the contact is merged.
            menu.findItem(R.id.contact_edit_unlink).setVisible(mIsMerged);

            // Enable the 'Delete' option only if we're allowed to modify
            // this contact.
            if ((mContactsHelper != null) && (!mContactsHelper.isCommPortalContactDeletable(
                    mailboxId, mLookUpUri, accountInterface)))
            {
                menu.removeItem(R.id.contact_edit_delete);
            }
        }
        FrontendUtils.tintMenuItems(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        sLog.d("onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.contact_edit_link:
                // Display the link contacts activity so that the user can
                // choose the contact they want to link to this one
                sLog.user("Link contact with key ", mLookUpUri);
                Intent intent = new Intent(this, LinkContactActivity.class);
                intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
                startActivityForResult(intent, LINK_CONTACT);
                break;

            case R.id.contact_edit_save:
                // Save the changes to CommPortal and in Contacts.
                // The mailbox and account checks are done in
                // saveContactChangesAndFinish
                saveContactChangesAndFinish(false);
                break;

            case R.id.contact_edit_delete:
                // Show the dialog asking the user whether they want
                // to delete this contact
                sLog.user("Picked delete contact from menu");
                // A new contact is simply abandoned without saving.
                if (mIsNewContact) {
                    sLog.i("Abandoning adding new contact");
                    finish();
                } else if (!Banana.blocked(ContactEditActivity.this, Banana.Peel.DELETE)) {
                    sLog.i("User wants to delete existing contact");
                    Bundle args = new Bundle(2);
                    args.putParcelable("uri", mLookUpUri);
                    args.putString("mailboxNumber", mMailboxNumber);
                    showDialog(DIALOG_DELETE_CONTACT, args);
                }
                break;

            case R.id.contact_edit_unlink: {
                // Show the dialog so that the user can unlink the contact.
                Bundle args = new Bundle(2);
                sLog.user("Separating contact with key ", mLookUpUri);
                args.putParcelable("uri", mLookUpUri);
                args.putString("mailboxNumber", mMailboxNumber);
                showDialog(DIALOG_UNLINK_CONTACT, args);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }
}
