/*
 * Shows the main contacts tab, builds the long-press context menus for its rows and carries out
 * the chosen action. Work is split across lifecycle callbacks: onActivityCreated builds the call,
 * SMS, email and toast helpers, and onServiceConnected builds the meeting helper, reads the
 * mailbox number and registers the display-options receiver. onCreateContextMenu resolves the
 * pressed row and stores its best phone, SMS and email values in fields. onContextItemSelected
 * then reads those fields back, so a menu must be built for a row before an action on that row is
 * handled. A shared-preference flag, checked at several points, triggers a dialog telling the user
 * that contacts were removed.
 */
package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Banana;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ContactPriorityUtils;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.AccessionMeetingHelper;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ContextMenuRecyclerView;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import org.koin.java.KoinJavaComponent;

import java.util.List;

public class ContactsListFragment
        extends AbstractContactsListFragment
{
    private static final Logger sLog = new Logger(ContactsListFragment.class);

    /**
     * Mailbox number read from the mailbox data when the service connects; stays null until then
     * or if no mailbox data is found.
     */
    private String mMailboxNumber;

    /**
     * Non-null only between a successful service connection and the next disconnect or destroy;
     * the null check in unregisterOptionsChangedReceiver depends on this.
     */
    private ContactsDisplayOptionsReceiver mDisplayOptionsChangedReceiver;

    private ToastDisplayer mToaster;

    private CallHelper mCallHelper;
    private SMSHelper mSmsHelper;
    private AccessionMeetingHelper mAccessionMeetingHelper;
    private EmailHelper mEmailHelper;
    /**
     * Resolved from Koin when the fragment is constructed, not in a lifecycle callback, so it is
     * usable before the service connects.
     */
    private final ContactPriorityUtils mContactPriorityUtils = KoinJavaComponent.get(ContactPriorityUtils.class);

    /**
     * Set when a context menu could not be built because the contact no longer exists, so that the
     * next short click on a contact is swallowed once and does not open details for the missing
     * contact.
     */
    private boolean mClickAbsorbed;

    // The best phone number to use to contact this person
    // for the context menu when the user longs (or short clicks if the option is turned on)
    // on a contact.
    private String mPriorityPhoneNumber;
    /**
     * Label such as Home or Work for mPriorityPhoneNumber, or null when the contact data gives
     * none. It is appended to the call display name and used in the call menu title.
     */
    private String mPriorityPhoneType;
    /**
     * Written by addContextMenuItems and read by the SMS action, so it always belongs to the last
     * Android contact whose context menu was built.
     */
    private String mPrioritySmsNumber;
    private String mPriorityEmailAddress;

    /**
     * Favourites are turned on and the fragment joins the options menu before the view exists, so
     * the base class and the host activity see both settings when they first lay out and build
     * menus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setShowFavourites(true);
        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The helpers are made here and not in onCreate because they are built from mParent. Any
        // handler that runs before this point would find them null.
        mEmailHelper = new EmailHelper(mParent);
        mSmsHelper = new SMSHelper(mParent);
        mCallHelper = new CallHelper(mParent, mMailboxId);
        mToaster = new ToastDisplayer(mParent);
        // Handle clicks on favourites here
        mAdapter.getFavouritesAdapter().onItemClick().subscribe(
                favoriteContact -> {
                    if (favoriteContact.isGroup())
                    {
                        mGroupContactHelper.startViewGroupContactActivity(favoriteContact.getContactId(), false);
                    }
                    else
                    {
                        mContactsHelper.startContactDetailsActivity(getActivity(), mMailboxId, favoriteContact.getLookupUri(), mAccountInterface);
                    }
                }
        );
    }

    @Override
    public void onResume()
    {
        // Before the service connects there is no account interface to load data with.
        // onServiceConnected runs the deletion check itself, so nothing is lost by skipping it
        // here.
        if (mAccountInterface != null)
        {
            sLog.i("onResume");
            loadContactData(false, false);
            checkForContactDeletion();
        }

        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        super.onServiceConnected(componentName, iBinder);

        // The binder is cast to LocalBinderInterface because the meeting helper needs the engine's
        // local binder. A null helper later hides meeting options and makes the meeting actions do
        // nothing.
        mAccessionMeetingHelper = new AccessionMeetingHelper(mParent,
                                                             (LocalBinderInterface)iBinder,
                                                             mMailboxId);

        // This assumes the superclass has set mAccountInterface by now. The "number" column
        // becomes mMailboxNumber, which is passed to the chat-address check and to the delete
        // dialog.
        ContentValues mailboxData = mAccountInterface.getMailboxData(mMailboxId);

        if (mailboxData != null)
        {
            mMailboxNumber = mailboxData.getAsString("number");
        }

        // A new receiver is made on each connection. The disconnect path unregisters and nulls the
        // old one, so connect and disconnect must stay paired or an older registration would be
        // leaked.
        mDisplayOptionsChangedReceiver = new ContactsDisplayOptionsReceiver();
        mDisplayOptionsChangedReceiver.register(mParent.getApplicationContext());

        // Check now in case contacts were deleted before the service connected.
        checkForContactDeletion();

        // Invalidate the options menu now that the service is connected.
        mParent.invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        // Dropping the meeting helper on disconnect means any menu built later hides meeting
        // items, because the binder it wraps is no longer valid.
        mAccessionMeetingHelper = null;
        unregisterOptionsChangedReceiver();
        super.onServiceDisconnected(componentName);
    }

    @Override
    public void onDestroy()
    {
        unregisterOptionsChangedReceiver();
        super.onDestroy();
    }

    /**
     * Both onServiceDisconnected and onDestroy call this. Clearing the field after unregistering
     * makes the second call do nothing and avoids unregistering twice.
     */
    private void unregisterOptionsChangedReceiver()
    {
        if (mDisplayOptionsChangedReceiver != null)
        {
            mDisplayOptionsChangedReceiver.unregister(mParent.getApplicationContext());
            mDisplayOptionsChangedReceiver = null;
        }
    }


    /**
     * Called when the contacts database changes.
     */
    @Override
    public void onContactsUpdated()
    {
        sLog.i("onContactsUpdated");
        super.onContactsUpdated();
        checkForContactDeletion();
    }

    /**
     * Reads a one-shot flag from its own private preferences file, whose name matches the key.
     * When the flag is true it shows the deletion dialog once and then clears the flag. If the
     * flag is false or missing, nothing happens.
     */
    private void checkForContactDeletion()
    {
        sLog.d("checkForContactDeletion");

        // Check if we need to tell the user about silent contact deletion.
        // We use a shared preference to track this.
        SharedPreferences sharedPreferences = mParent.getSharedPreferences("com.cysadex.cp.Gamma.ContactDeleted", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("com.cysadex.cp.Gamma.ContactDeleted", false))
        {
            sLog.d("tell user about silent contact deletion");
            // The transaction goes on the back stack so that Back dismisses the dialog instead of
            // leaving the activity.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);

            // The mailbox's contact limit is passed to the dialog, where it fills the message's
            // placeholder.
            int maxNumContacts = mContactsHelper.getMaxNumContacts(mMailboxId, mAccountInterface);

            SilentContactDeletionDialog silentContactDeletionDialog = SilentContactDeletionDialog.newInstance(maxNumContacts);
            // With request code 0 the dialog keeps this fragment as its target. The dialog shown
            // here never reports a result back.
            silentContactDeletionDialog.setTargetFragment(this, 0);
            // Showing a fragment after the host has saved its state throws. The catch falls back
            // to a long toast with the same text so the user still learns about the deletion.
            try
            {
                silentContactDeletionDialog.show(ft, SilentContactDeletionDialog.TAG);
            }
            catch (Exception e)
            {
                sLog.w("Got exception", e, " trying to show dialog");

                // If we fail to show the dialog, display the message as a toast instead.
                new ToastDisplayer(getActivity()).showToast(getString(R.string.contacts_deleted_excess, getString(R.string.BRAND_NAME), maxNumContacts), Toast.LENGTH_LONG);
            }

            // Reset the shared preference.
            sharedPreferences.edit().putBoolean("com.cysadex.cp.Gamma.ContactDeleted", false).apply();
        }
    }

    @Override
    boolean showGroupContacts()
    {
        return true;
    }

    @Override
    boolean showLargeBGContacts()
    {
        return true;
    }

    /**
     * Gives false, so every contact is shown, when there is no account interface yet, when no
     * mailbox data is found, or when the stored column is missing (the default passed to
     * getValBool).
     */
    @Override
    boolean onlyShowContactsWithNumbers()
    {
        boolean onlyShowWithNumbers = false;

        if (mAccountInterface != null)
        {
            ContentValues contentValues = mAccountInterface.getMailboxData(mMailboxId);

            if (contentValues != null)
            {
                sLog.d("Check database to see whether we should only display ",
                        "contacts with phone numbers");

                onlyShowWithNumbers = DBUtils.getValBool(contentValues,
                        "only_show_contacts_with_numbers", false);
            }
        }

        return onlyShowWithNumbers;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        sLog.d("Creating menu bar");
        inflater.inflate(R.menu.contact_list_menu, menu);
        // Only the search item is checked for null. The items below are assumed to exist in
        // contact_list_menu, and a missing id would throw on setVisible.
        if (menu.findItem(R.id.main_menu_search) != null)
        {
            menu.findItem(R.id.main_menu_search).setVisible(true);
        }

        // Group creation needs group contacts to be enabled, and vCard import needs the contacts
        // integration setting from the base class. Settings is always shown.
        menu.findItem(R.id.contact_list_add_group_contact).setVisible(IMHelper.isGroupContactsEnabled(mParent.getApplicationContext()));
        menu.findItem(R.id.contact_list_import).setVisible(mContactsIntegrationAllowed);
        menu.findItem(R.id.contact_settings).setVisible(true);
        // The last two calls hide the placeholder entry and tint the icons so that every item has
        // been inflated and configured before they run.
        FrontendUtils.hideDummyMenuItem(menu);
        FrontendUtils.tintMenuItems(getActivity(), menu);
    }

    /**
     * When mClickAbsorbed is true this click only clears it and opens nothing, so exactly one
     * click is eaten after a failed context menu for a missing contact.
     */
    @Override
    protected void handleUserShortClickOnContact(Uri contact)
    {
        if (mClickAbsorbed)
        {
            mClickAbsorbed = false;
        }
        else
        {
            try
            {
                mContactsHelper.startContactDetailsActivity(getActivity(), mMailboxId, contact, mAccountInterface);
            }
            catch (AccountException e)
            {
                sLog.e("Account error ", e);
                // The exception handles itself against the host activity, for example by telling
                // the user about the account problem.
                e.handle(mParent);
            }
        }
    }

    @Override
    protected void handleUserShortClickOnGroupContact(long id)
    {
        mGroupContactHelper.startViewGroupContactActivity(id, false);
    }

    /**
     * A large BG row has no details screen, so a short click opens its context menu, whose actions
     * are call, SMS and add contact.
     */
    @Override
    protected void handleUserShortClickOnLargeBGContact(View view, ContactsListData contactListData)
    {
        // Show the context menu for the large BG contact.
        getActivity().openContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        sLog.d("onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);
        ContactsListData item = null;
        // The main list gives AdapterContextMenuInfo and the favourites RecyclerView gives
        // RecyclerContextMenuInfo. The two hold different kinds of ContactsListData, so the
        // contact URI is built differently below.
        boolean isMainList = menuInfo instanceof AdapterView.AdapterContextMenuInfo;

        if (isMainList)
        {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            item = mAdapter.getItem(info.position);
        }
        else if (menuInfo instanceof ContextMenuRecyclerView.RecyclerContextMenuInfo)
        {
            ContextMenuRecyclerView.RecyclerContextMenuInfo info =
                    (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
            item = mAdapter.getFavouritesAdapter().getContactListData(info.position);
        }

        // We shouldn't be showing long click menus on the favourites
        // headers...
        if ((item != null) &&
                (item.getType() != ContactsListData.Type.FAVOURITES))
        {
            MenuInflater inflater = mParent.getMenuInflater();
            String itemDisplayName = item.getDisplayName();
            menu.setHeaderTitle(itemDisplayName);
            switch (item.getType())
            {
                case ANDROID_CONTACT:
                {
                    sLog.user("Show context menu for contact ",
                              LogHasher.logHasher(itemDisplayName));
                    Uri contactUri;
                    // Main-list rows hold a contact id and lookup key, from which the standard
                    // lookup URI is built. Favourites rows store the full lookup URI string in the
                    // lookup-key field, so that string is just parsed.
                    if (isMainList)
                    {
                        contactUri = ContactsContract.Contacts.getLookupUri(
                                item.getId(),
                                item.getAndroidLookupKey());
                    }
                    else
                    {
                        contactUri = Uri.parse(item.getAndroidLookupKey());
                    }

                    inflater.inflate(R.menu.contact_list_context_menu, menu);

                    try
                    {
                        addContextMenuItems(menu, contactUri);
                    }
                    catch (ContactNotFoundException e)
                    {
                        sLog.e("Failed to populate context menu items ", e);

                        loadContactData(true, false);
                        menu.clear();
                        // Don't open any details because the contact
                        // doesn't exist.
                        mClickAbsorbed = true;
                        mToaster.showToast(R.string.contact_not_found, Toast.LENGTH_LONG);
                    }
                    break;
                }
                case GROUP_CONTACT:
                    sLog.user("Show context menu for group contact ", itemDisplayName);
                    inflater.inflate(R.menu.contact_list_group_context_menu, menu);
                    addGroupContextMenuItems(menu, item.getId());
                    break;
                // This branch never calls addContextMenuItems, so the SMS number, email address
                // and phone type fields keep whatever the last Android contact left in them. Large
                // BG actions only read mPriorityPhoneNumber.
                case LARGE_BG_CONTACT:
                    sLog.user("Show context menu for large BG contact ", itemDisplayName);
                    inflater.inflate(R.menu.contact_list_large_bg_context_menu, menu);

                    boolean smsSupported = mSmsHelper.supportsSms();
                    menu.findItem(R.id.large_bg_contact_context_menu_sms).setVisible(smsSupported);

                    // Use the first number of the large background contact
                    mPriorityPhoneNumber = item.getNumbers().get(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the contact's detail rows once and runs three priority passes over the same cursor,
     * for phone (call), phone (SMS) and email. Each pass returns a pair: index 0 is the type label
     * and index 1 is the value. The values go into fields so onContextItemSelected can act on them
     * later. Then every item's title and visibility is set from those values and from account, IM
     * and app availability.
     */
    private void addContextMenuItems(ContextMenu menu,
                                     Uri contactUri)
            throws ContactNotFoundException
    {
        String[] priorityPhoneData;
        String[] prioritySmsData;
        String[] priorityEmailData;

        // Get contact details.
        try (Cursor cursor = mContactDisplayUtils.getContactDetailsCursor(contactUri))
        {
            priorityPhoneData = mContactPriorityUtils.getPriorityData(cursor,
                                                                      Phone.CONTENT_ITEM_TYPE,
                                                                      ContactDataComparator.ORDERED_PHONE_TYPES);
            prioritySmsData = mContactPriorityUtils.getPriorityData(cursor,
                                                                    Phone.CONTENT_ITEM_TYPE,
                                                                    ContactDataComparator.ORDERED_SMS_TYPES);
            priorityEmailData = mContactPriorityUtils.getPriorityData(cursor,
                                                                      Email.CONTENT_ITEM_TYPE,
                                                                      ContactDataComparator.ORDERED_EMAIL_TYPES);
        }

        // Get the priority data
        mPriorityPhoneType = priorityPhoneData[0];
        mPriorityPhoneNumber = priorityPhoneData[1];
        mPrioritySmsNumber = prioritySmsData[1];
        mPriorityEmailAddress = priorityEmailData[1];

        MenuItem callItem = menu.findItem(R.id.contacts_context_menu_call);
        MenuItem integratedChatItem = menu.findItem(R.id.contacts_context_menu_integrated_chat);
        MenuItem smsItem = menu.findItem(R.id.contacts_context_menu_sms);
        MenuItem emailItem = menu.findItem(R.id.contacts_context_menu_email);
        MenuItem editContactItem = menu.findItem(R.id.contacts_context_menu_edit_contact);
        MenuItem deleteContactItem = menu.findItem(R.id.contacts_context_menu_delete_contact);
        MenuItem inviteToMeetingItem = menu.findItem(R.id.contacts_context_menu_meeting);
        MenuItem addToGroupContactItem = menu.findItem(R.id.contacts_context_menu_add_to_group_contact);
        // Add the priority phone number to the call option of the context menu.
        if (mPriorityPhoneNumber != null)
        {
            sLog.d("Add context menu options for ",
                    LogHasher.logHasher(mPriorityPhoneNumber));

            if (mPriorityPhoneType != null)
            {
                callItem.setTitle(getString(R.string.contacts_call_phone, mPriorityPhoneType));
            }
            else
            {
                callItem.setTitle(getString(R.string.contacts_call_phone_no_type));
            }
        }
        setCallMenuItemVisibility(callItem);

        // Add priority sms number to the sms option of context menu.
        if (mPriorityPhoneNumber != null && !IMHelper.isIntegratedSmsEnabled(mParent.getApplicationContext()))
        {
            if (prioritySmsData[0] != null)
            {
                smsItem.setTitle(getString(R.string.contacts_sms_phone, prioritySmsData[0]));
            }
            else
            {
                smsItem.setTitle(getString(R.string.contacts_sms_phone_no_type));
            }
            smsItem.setVisible(mSmsHelper.supportsSms());
        }
        else
        {
            smsItem.setVisible(false);
        }

        // Check if this contact has a chat address.
        // If it does then show the chat entries in the context menu.
        boolean hasChatAddress = mContactDisplayUtils.hasChatAddress(contactUri,
                                                                     mMailboxNumber);
        // Chat shows in two cases: integrated SMS is on and signed in and the contact has a phone
        // number, or the contact has a chat address and the IM session should be signed in.
        integratedChatItem.setVisible((IMHelper.isIntegratedSmsEnabledAndSignedIn(mParent.getApplicationContext()) && mPriorityPhoneNumber != null)
                || (hasChatAddress && IMHelper.shouldBeSignedIn(mParent.getApplicationContext())));

        // Add the priority email address to the email option of the context menu.
        if ((mPriorityEmailAddress != null)
                && !EmailHelper.getEmailApplications(mParent.getPackageManager()).isEmpty())
        {
            sLog.d("Add context menu options for ",
                    LogHasher.logHasher(mPriorityEmailAddress));

            if (priorityEmailData[0] != null)
            {
                emailItem.setTitle(getString(R.string.contacts_email, priorityEmailData[0]));
            }
            else
            {
                emailItem.setTitle(getString(R.string.contacts_email_no_type));
            }
            emailItem.setVisible(true);
        }
        else
        {
            emailItem.setVisible(false);
        }

        // Both flags start false. If the raw-contact lookup throws, they stay false, and the
        // contact is then neither editable nor deletable.
        boolean isCommPortalContact = false;
        boolean isPersonalDevice = false;

        try
        {
            RawContactUtils rawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
            isCommPortalContact = rawContactUtils.isCommPortalContact(contactUri);
            isPersonalDevice = !isCommPortalContact;
        }
        catch (ContactNotFoundException ce)
        {
            sLog.exception("contact does not exist", ce);
        }

        boolean isEditable = false;
        boolean isDeletable = false;

        // CommPortal contacts ask the contacts helper about edit and delete rights. Contacts
        // stored on the device can be edited but are never offered for delete here.
        if (isCommPortalContact)
        {
            isEditable = mContactsHelper.isCommPortalContactEditable(mMailboxId, contactUri, mAccountInterface, true);
            isDeletable = mContactsHelper.isCommPortalContactDeletable(mMailboxId, contactUri, mAccountInterface);
        }
        else if (isPersonalDevice)
        {
            isEditable = true;
        }

        sLog.d("Edit and Delete menu options set to visible? ", isEditable, ", ", isDeletable);

        editContactItem.setVisible(isEditable);
        deleteContactItem.setVisible(isDeletable);

        // Meeting invites need the helper, which exists only while the service is connected, and
        // its check that meeting and IM are allowed.
        boolean canAccessMeetingOrIMServers = mAccessionMeetingHelper != null && mAccessionMeetingHelper.areMeetingAndIMAllowed();
        inviteToMeetingItem.setVisible(canAccessMeetingOrIMServers);
        addToGroupContactItem.setVisible(hasChatAddress && IMHelper.isGroupContactsEnabled(mParent.getApplicationContext()));
    }

    /**
     * Call is hidden when there is no account interface, when calling is not possible for this
     * mailbox, when the account lookup throws, or when no priority phone number was found.
     */
    private void setCallMenuItemVisibility(MenuItem item)
    {
        boolean isCallAllowed = false;

        try
        {
            isCallAllowed = (mAccountInterface != null) && mAccountInterface.isCallingPossible(mMailboxId);
        }
        catch (AccountException e)
        {
            sLog.i("Can not get account with mailboxId " + mMailboxId);
        }

        boolean isCallVisible = (isCallAllowed && (mPriorityPhoneNumber != null));
        item.setVisible(isCallVisible);
    }

    /**
     * A group with no members offers neither group chat nor a meeting. A meeting also needs the
     * connected meeting helper to allow meeting and IM.
     */
    private void addGroupContextMenuItems(ContextMenu menu, long contactId)
    {
        boolean hasMembers = GroupContactManager.getGroupContact(getActivity(), contactId).hasMembers();
        menu.findItem(R.id.group_contact_context_menu_start_group_chat)
            .setVisible(hasMembers);

        MenuItem startMeetingMenuItem = menu.findItem(R.id.group_contact_context_menu_start_meeting);
        startMeetingMenuItem.setVisible(hasMembers
                                        && mAccessionMeetingHelper != null
                                        && mAccessionMeetingHelper.areMeetingAndIMAllowed());
    }

    /**
     * Android sends context item selections to every attached fragment in turn. Returning false
     * when this fragment is not visible lets the visible fragment handle the event instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // If this fragment is not currently being displayed, don't attempt to handle the click
        if (!getUserVisibleHint())
        {
            return false;
        }

        int itemId = item.getItemId();
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        Uri contactUri = null;
        ContactsListData contactListData = null;

        // The row is resolved the same way as in onCreateContextMenu, and a contact URI is made
        // only for Android contacts. For group and large BG rows it stays null because their
        // handlers do not use it.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            contactListData = mAdapter.getItem(info.position);

            if ((contactListData != null)
                    && (contactListData.getType() == ContactsListData.Type.ANDROID_CONTACT))
            {
                contactUri = getAndroidContactUri(info.position);
            }
        }
        else
        {
            ContextMenuRecyclerView.RecyclerContextMenuInfo info =
                    (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
            contactListData = mAdapter.getFavouritesAdapter().getContactListData(info.position);

            if ((contactListData != null) &&
                    (contactListData.getType() == ContactsListData.Type.ANDROID_CONTACT))
            {
                contactUri = Uri.parse(contactListData.getAndroidLookupKey());
            }
        }

        if (contactListData != null)
        {
            switch (contactListData.getType())
            {
                case ANDROID_CONTACT:
                    androidContactContextItemSelected(itemId,
                                                      contactUri,
                                                      contactListData.getId(),
                                                      contactListData.getDisplayName());
                    break;
                case GROUP_CONTACT:
                    groupContactContextItemSelected(itemId, contactListData.getId());
                    break;
                case LARGE_BG_CONTACT:
                    largeBGContactContextItemSelected(itemId,
                                                      contactListData.getDisplayName());
                    break;
                default:
                    break;
            }
        }
        // Returns true even when the row was null or the id matched nothing, which stops the event
        // going any further.
        return true;
    }

    /**
     * Each action uses the priority values stored when this contact's menu was built, so it needs
     * onCreateContextMenu to have run for the same row. The row id is used for the chat, SMS and
     * meeting lookups, and the URI for view, edit, delete and chat-address lookups.
     */
    private void androidContactContextItemSelected(int itemId, Uri contactUri, long id, String displayName)
    {
        if (itemId == R.id.contacts_context_menu_call)
        {
            sLog.user("Call pressed");
            // The call display name gets the phone type added and the contact URI is passed along.
            // The tab name marks the call as coming from the contacts tab.
            mCallHelper.startCall(mPriorityPhoneNumber,
                    getDisplayNameForCall(displayName),
                    contactUri,
                    TabEnum.CONTACTS.name(),
                    true);
            AnalyticsAgent.logEvent("Contact call");
        }
        else if (itemId == R.id.contacts_context_menu_integrated_chat)
        {
            sLog.user("Reply with Chat pressed");
            // There can be no message thread, just search by contact id.
            IMHelper.showConversationWithContact(getActivity(), id, null, null);
        }
        else if (itemId == R.id.contacts_context_menu_sms)
        {
            sLog.user("SMS pressed");
            mSmsHelper.sendSms(id, mPrioritySmsNumber);
        }
        else if (itemId == R.id.contacts_context_menu_meeting)
        {
            sLog.user("Invite to Meeting pressed");
            if (mAccessionMeetingHelper != null)
            {
                String chatAddress = mChatLookupUtils.chatAddressFromContactId(id);
                mAccessionMeetingHelper.createMeetingInvite(displayName, chatAddress, "Contact");
            }
        }
        else if (itemId == R.id.contacts_context_menu_email)
        {
            sLog.user("Email pressed");
            mEmailHelper.sendEmail(mPriorityEmailAddress);
        }
        else if (itemId == R.id.contacts_context_menu_view_contact)
        {
            sLog.user("View contact pressed");
            try
            {
                mContactsHelper.startContactDetailsActivity(getActivity(), mMailboxId, contactUri, mAccountInterface);
            }
            catch (AccountException e)
            {
                sLog.i("Account error");
                e.handle(mParent);
            }
        }
        else if (itemId == R.id.contacts_context_menu_edit_contact)
        {
            sLog.user("Edit contact pressed");
            mContactsHelper.editContact(getActivity(), mMailboxId, contactUri);
        }
        else if (itemId == R.id.contacts_context_menu_delete_contact)
        {
            // Delete is offered only when Banana.blocked returns false for Banana.Peel.DELETE.
            // When it returns true the press is silently ignored.
            if (!Banana.blocked(mParent.getApplicationContext(), Banana.Peel.DELETE))
            {
                sLog.user("Delete contact pressed");
                // The mailbox number goes to the dialog along with the URI. It is null if the
                // service never connected.
                DeleteContactDialog.newInstance(contactUri, mMailboxNumber).show(getFragmentManager(), "DeleteContactDialog");
            }
        }
        else if (itemId == R.id.contacts_context_menu_add_to_group_contact)
        {
            sLog.user("Add IM Contact to Group Contact pressed");
            // Assumes the contact has at least one chat address, which the menu requires by
            // showing this item only when hasChatAddress is true. The first address is used to
            // build the recipient from its JID.
            List<String> chatAddresses = mContactDisplayUtils.getChatAddresses(contactUri);
            String chatAddress = chatAddresses.get(0);
            IMRecipient recipient = IMRecipient.fromJid(displayName, chatAddress);
            mGroupContactHelper.startGroupContactChooser(recipient);
        }
    }

    private void groupContactContextItemSelected(int itemId, long contactId)
    {
        if (itemId == R.id.group_contact_context_menu_start_group_chat)
        {
            sLog.user("Start Group Chat with Group Contact pressed");
            mGroupContactHelper.startGroupChatWithGroupContact(getActivity(), contactId);
        }
        else if (itemId == R.id.group_contact_context_menu_start_meeting)
        {
            sLog.user("Start Meeting with Group Contact pressed");
            if (mAccessionMeetingHelper != null)
            {
                mAccessionMeetingHelper.createMeetingInviteFromGroupContact(contactId);
            }
        }
        else if (itemId == R.id.group_contact_context_menu_view)
        {
            sLog.user("View Group Contact pressed");
            mGroupContactHelper.startViewGroupContactActivity(contactId, false);
        }
        else if (itemId == R.id.group_contact_context_menu_edit)
        {
            sLog.user("Edit Group Contact pressed");
            mGroupContactHelper.startEditGroupContactActivity(contactId);
        }
        else if (itemId == R.id.group_contact_context_menu_delete)
        {
            sLog.user("Delete Group Contact pressed");
            // Deletion of a group contact goes through the group helper, which gets the fragment
            // manager to show anything it needs. The third argument is null.
            mGroupContactHelper.deleteGroupContact(getFragmentManager(), contactId, null);
        }
    }

    /**
     * Uses mPriorityPhoneNumber, which onCreateContextMenu set to the row's first number. The row
     * has no contact record, so there is no name or URI for the call, id 0 for SMS and -1 for add
     * contact.
     */
    private void largeBGContactContextItemSelected(int itemId, String displayName)
    {
        if (itemId == R.id.large_bg_contact_context_menu_call)
        {
            sLog.user("Call large BG contact pressed");
            mCallHelper.startCall(mPriorityPhoneNumber,
                    (String) null,
                    (Uri) null,
                    TabEnum.CONTACTS.name(),
                    true);
            AnalyticsAgent.logEvent("Contact call");
        }
        else if (itemId == R.id.large_bg_contact_context_menu_sms)
        {
            sLog.user("SMS large BG contact pressed");
            mSmsHelper.sendSms(0, mPriorityPhoneNumber);
        }
        else if (itemId == R.id.large_bg_contact_context_menu_add_contact)
        {
            sLog.user("Add large BG contact pressed");
            // Adding a contact needs the account interface. Without it the press is only logged.
            if (mAccountInterface != null)
            {
                try
                {
                    mContactsHelper.handleAddToContactPressed(getActivity(), mMailboxId,
                            mPriorityPhoneNumber,
                            -1, displayName, mAccountInterface);
                }
                catch (AccountException e)
                {
                    sLog.i("Account error ", e);
                    e.handle(getActivity());
                }
            }
            else
            {
                sLog.e("No account interface!");
            }
        }
    }

    /**
     * Adds the phone type to the name through the contacts_type format string. For example, a
     * display name D with type "Mobile" becomes that format applied to D and "Mobile". A null or
     * empty type leaves D unchanged.
     */
    private String getDisplayNameForCall(final String displayName)
    {
        // Append the type (Home, Work, etc) to the display name if it is available.
        String result = displayName;

        if (!Strings.isEmpty(mPriorityPhoneType))
        {
            sLog.d("append type ", mPriorityPhoneType, " to display name");
            result = getString(R.string.contacts_type, result, mPriorityPhoneType);
        }

        return result;
    }

    /**
     * Override this method to deal with clicks on actionbar options.
     *
     * @param item The menu item selected.
     * @return Whether the event is dealt with, or should be propagated.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Ids the switch does not handle go to the superclass, whose return value becomes the
        // result. Every id handled here gives true, even when an account error was handled.
        switch (item.getItemId())
        {
            case R.id.contact_list_new_contact:
                sLog.user("Selected new contact from menu");
                try
                {
                    mContactsHelper.handleNewContactPressed(getActivity(), mMailboxId, mAccountInterface);
                }
                catch (AccountException e)
                {
                    sLog.i("Account error");
                    e.handle(mParent);
                }
                break;
            case R.id.contact_list_import:
                // Import contacts from a VCard file
                AnalyticsAgent.logEvent("Import vCard menu");
                sLog.user("Selected to import contacts");
                // vCard import is handed to the VCardSearch activity, which starts with no extras.
                Intent search = new Intent(getActivity(), VCardSearch.class);
                startActivity(search);
                break;
            case R.id.contact_list_add_group_contact:
                sLog.user("Selected Add Group Contact from menu");
                mGroupContactHelper.startCreateGroupContactActivity();
                break;
            case R.id.contact_settings:
                // Display contacts options to the user
                sLog.user("Selected Contacts To Display from menu");
                // The mailbox id is passed as an extra so the settings screen edits options for
                // this mailbox. Saving those options can send the broadcast that
                // ContactsDisplayOptionsReceiver listens for.
                startActivity(new Intent(mParent, ContactsSettingsActivity.class)
                        .putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected boolean contextMenuSupported()
    {
        return true;
    }

    @Override
    boolean greyOutMergedContacts()
    {
        return false;
    }

    @Override
    boolean onlyShowContactsWithChatAddresses()
    {
        return false;
    }

    /**
     * Inner (non-static) receiver so it can reload the list of the fragment that registered it.
     * Registration and unregistration use the application context, so the registration does not
     * depend on the activity's lifetime.
     */
    class ContactsDisplayOptionsReceiver extends AccessionLocalBroadcastReceiver
    {
        ContactsDisplayOptionsReceiver()
        {
            // The action string given to the superclass decides which local broadcasts arrive
            // here.
            super("com.cysadex.cp.Gamma.CONTACTS_DISPLAY_OPTIONS_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            sLog.i("Received contacts display options changed broadcast");
            // Any change to the display options reloads the contact list right away, with the
            // first flag true as on the contact-not-found path.
            loadContactData(true, false);
        }
    }

    /**
     * Dialog telling the user that some contacts have been deleted.
     */
    public static class SilentContactDeletionDialog extends AccessionDialogFragment
    {
        /**
         * Also used as the fragment tag when checkForContactDeletion shows the dialog.
         */
        private static final String TAG = "SilentContactDeletionDialog";

        private static final String MAX_NUM_CONTACTS_KEY = "maxNumContacts";

        /**
         * Filled in onCreateDialog from the current maxNumContacts.
         */
        String mMessage;

        /**
         * The limit is kept in the fragment arguments and not in a field, so it survives when the
         * system recreates the fragment.
         */
        public static SilentContactDeletionDialog newInstance(int maxNumContacts)
        {
            SilentContactDeletionDialog dialog = new SilentContactDeletionDialog();

            // Supply contacts data as an argument.
            Bundle args = new Bundle();
            args.putInt(MAX_NUM_CONTACTS_KEY, maxNumContacts);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            super.onCreateDialog(savedInstanceState);
            // Falls back to 1000 when the argument is missing, for example if the dialog was made
            // without newInstance.
            int maxNumContacts = getArguments().getInt(MAX_NUM_CONTACTS_KEY, 1000);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String okButton = getString(R.string.global_OK);

            builder.setIcon(R.drawable.alert_dialog_icon);
            builder.setTitle(R.string.contacts_deleted_excess_title);
            // The message fills the brand name and the limit into the same string resource that
            // the toast fallback uses, so both paths show the same text.
            mMessage = getString(R.string.contacts_deleted_excess, getString(R.string.BRAND_NAME), maxNumContacts);
            builder.setMessage(mMessage);

            // OK only dismisses the dialog. It sends nothing back to the target fragment, because
            // the preference flag was already cleared when the dialog was shown.
            builder.setPositiveButton(okButton, (dialog, which) -> {
                sLog.user("Dismissing contact deletion dialog via OK button");
                dialog.dismiss();
            });
            return builder.create();
        }

        /**
         * Cancel covers Back and, where allowed, a touch outside the dialog. Both are logged as
         * the back button before the dialog is dismissed.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            sLog.user("Dismissing contact deletion dialog via back button");
            dialog.dismiss();
        }
    }

}
