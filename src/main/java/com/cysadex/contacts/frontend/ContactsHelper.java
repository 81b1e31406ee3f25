package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactLinkUtils;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import org.koin.java.KoinJavaComponent;

/**
 * The ContactsHelper currently provides helper functions for the contacts interface that are used by
 * both the Calls and Contacts interfaces.
 */
public class ContactsHelper {

    private static final Logger sLog = new Logger(ContactsHelper.class);

    /**
     * Instantiating private class objects through dependency injection.
     */
    private final ContactEditUtils mContactEditUtils = KoinJavaComponent.get(ContactEditUtils.class);
    private final ContactNumberUtils mContactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
    private final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);
    private final RawContactUtils mRawContactUtils = KoinJavaComponent.get(RawContactUtils.class);

    private final Context mContext;
    private final ToastDisplayer mToaster;

    /**
     * Instantiate ContactsHelper with {@link Context} it relies on internally
     */
    public ContactsHelper(Context context) {
        mContext = context;
        mToaster = new ToastDisplayer(mContext);
    }

    /**
     * Finds out whether the user can add more contacts or not
     *
     * @return true if CommPortal is allowed to add another contact
     */
    public boolean canAddMoreContacts(long mailboxConfigId, AccountManagementInterface comms) {
        // Both the limit and the count are fetched on every call, so the answer reflects the
        // current state.
        int maxContacts = getMaxNumContacts(mailboxConfigId, comms);

        // Instead of getting a potentially large number of contacts, just get the number
        int totalContacts = mContactEditUtils.countCPContacts();

        sLog.d("have ", totalContacts, " and allowed ", maxContacts);

        // Strict comparison: a user holding exactly the maximum gets false.
        return totalContacts < maxContacts;
    }

    /**
     * Get the maximum number of contacts allowed for this user account.
     *
     * This value can vary per user and is controlled by comm server configuration.
     */
    public int getMaxNumContacts(long mailboxRecordId, AccountManagementInterface accountManager) {
        sLog.d("getMaxNumContacts");

        // Fallback used when the account manager has no mailbox data or no integer limit in it.
        // Otherwise, the server value replaces it.
        int maxContactsNum = 1000;
        ContentValues mailboxData = accountManager.getMailboxData(mailboxRecordId);

        if (mailboxData != null) {
            Integer serverMaxContacts = mailboxData.getAsInteger("cos_max_num_contacts");
            if (serverMaxContacts != null) {
                maxContactsNum = serverMaxContacts;
            }
            sLog.d("max num contacts: ", maxContactsNum);
        }
        return maxContactsNum;
    }

    /**
     * Start contact edit activity when called with new contact number.
     *
     * @throws AccountException
     */
    public void handleNewContactPressed(Activity parentActivity,
                                        long mailboxRecordId,
                                        AccountManagementInterface accountManager)
            throws AccountException {
        // A null number and name with message type -1 (never the fax value 2) make this a blank
        // new-contact request.
        handleAddToContactPressed(parentActivity, mailboxRecordId, null, -1, null, accountManager);
    }

    /**
     * Start a native or CommPortal contacts activity (depending on the contacts integration
     * setting) to either add a new contact or add a number to an existing contact.
     *
     * @param messageType  The call type of the clicked entry in a Call or Chat History.
     * @param number       Either the existing number, or null iff
     *                     a new contact is being created.
     *                     (Note - this is a number exactly as contained in the caller log,
     *                      which could be for example
     *                        -  A digit string "2891525"
     *                        or -  A SIP address "fred@sip.example"
     *                        or -  A JID "barney@company.example"
     *                        but we can't be sure which form is has been presented.
     *                        In the particular case of ANDROID_INSERT_OR_EDIT,
     *                        which we rely on to put up an "Add to existing" pop-up
     *                        when some contacts already exist under this number,
     *                        neither the numeric nor the JID forms seem to be effective
     *                        (you just always get the "create new contact" option).
     *                        But the SIP address seems to work.)
     *
     * @throws AccountException
     */
    public void handleAddToContactPressed(Activity parentActivity,
                                          long mailboxRecordId,
                                          String number,
                                          int messageType,
                                          String name,
                                          AccountManagementInterface accountManager)
                throws AccountException {
        sLog.d("handleAddToContactPressed");

        // With integration, CommPortal's own editor is used and the server contact limit applies.
        // Otherwise the native contacts app is used with no limit check.
        if (accountManager.isContactsIntegrationAllowed(mailboxRecordId)) {
            // CommPortal is integrated with the Android contacts database
            if (!canAddMoreContacts(mailboxRecordId, accountManager)) {
                sLog.d("too many contacts already");
                // The limit is fetched again only to put it in the message text.
                int maxContacts = getMaxNumContacts(mailboxRecordId, accountManager);
                String alreadyMaxedOutMsg = mContext.getString(R.string.contacts_already_at_maximum,
                                                               mContext.getString(R.string.BRAND_NAME),
                                                               maxContacts);
                ToastDisplayer toaster = new ToastDisplayer(mContext);
                toaster.showToast(alreadyMaxedOutMsg, 0, 0, Toast.LENGTH_LONG);

                AnalyticsAgent.logEvent("Contact creating",
                                        "Max exceeded",
                                        Boolean.TRUE.toString());
            } else {
                sLog.d("room for more contacts");

                sLog.d("Using ContactEditActivity to create new contact");

                Intent addContactIntent = new Intent(mContext,
                        ContactEditActivity.class);

                if (number != null) {
                    sLog.v("Adding number to intent: ", number);
                    // Extras are passed under plain string keys, so the receiving activity finds
                    // them only by exact spelling.
                    addContactIntent.putExtra("com.cysadex.cp.Gamma.ContactNumber", number);
                }
                addContactIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxRecordId);
                // Call type 2 is a fax
                if (messageType == 2) {
                    sLog.d("Message is fax, adding number type as a fax");
                    addContactIntent.putExtra("com.cysadex.cp.Gamma.ContactNumberType",
                                              ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                }
                if (name != null) {
                    sLog.d("Name found: ", name);
                    if (name.contains(" ")) {
                        // The split is at the first space only. "Mary Ann Smith" gives given name
                        // "Mary" and family name "Ann Smith". " Bob" gives an empty given name and
                        // family name "Bob".
                        String firstName = name.split(" ", 2)[0];
                        String lastName = name.split(" ", 2)[1];
                        addContactIntent.putExtra("com.cysadex.cp.Gamma.ContactGivenName", firstName);
                        addContactIntent.putExtra("com.cysadex.cp.Gamma.ContactFamilyName", lastName);
                    }
                    else {
                    addContactIntent.putExtra("com.cysadex.cp.Gamma.ContactGivenName", name);
                    }
                }

                // Same event name as the limit toast, with "Max exceeded" false. The trailing
                // false marks that the native app was not used.
                AnalyticsAgent.logEvent("Contact creating",
                                        "Max exceeded",
                                        Boolean.FALSE.toString(),
                                        "Native",
                                        Boolean.FALSE.toString());

                safeStartActivity(parentActivity, addContactIntent);
            }
        } else {
            sLog.d("Use native contact application to add contact");
            Intent addContactIntent = new Intent();

            // number may be null if the user tapped on a message sender, which has no number
            if (number != null) {
                sLog.v("Adding number to external intent: ", number);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                // INSERT_OR_EDIT is paired with the single-item type so the user can choose an
                // existing contact. Plain insert, below, is paired with the directory type.
                addContactIntent.setAction(Intent.ACTION_INSERT_OR_EDIT);
                addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            } else {
                sLog.v("No number therefore must be adding a new contact");
                addContactIntent.setAction(ContactsContract.Intents.Insert.ACTION);
                addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            }

            AnalyticsAgent.logEvent("Contact creating",
                                    "Max exceeded",
                                    Boolean.FALSE.toString(),
                                    "Native",
                                    Boolean.TRUE.toString());

            safeStartActivity(parentActivity, addContactIntent);
        }
    }

    /*
     * Creates an unlink dialog to confirm unlinking of contacts
     *
     * If an activity is passed in then it's assumed that the user is already on the contact details
     * page and must be returned to the contacts page after the contact has been unlinked.
     */
    public static AlertDialog buildUnlinkContactDialog(Context context,
                                                       Uri contactUri,
                                                       final String name,
                                                       final Activity activity) {
        AlertDialog.Builder builder;

        // An activity-based builder ties the dialog to the details page that may be finished on
        // confirm.
        if (activity != null) {
            builder = new AlertDialog.Builder(activity);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        return builder.setTitle(R.string.contacts_unlink_contact)
                .setMessage(R.string.contacts_unlink_contact_confirm)
                .setOnCancelListener((DialogInterface dialog) -> {
                    sLog.user("Dismissing unlink contact dialog via back button");
                    AnalyticsAgent.logEvent("Contact unlink",
                                            "Action completed",
                                            "Cancelled");
                })
                .setNegativeButton(R.string.global_Cancel, (dialog, which) -> {
                    sLog.user("Cancelled unlink of contact: ", contactUri);
                    AnalyticsAgent.logEvent("Contact unlink",
                            "Action completed",
                            "Cancelled");
                })
                .setPositiveButton(R.string.contacts_unlink_contact_action, (dialog, which) -> {
                    sLog.user("Confirmed unlink: ", contactUri);
                    // Resolved from Koin at click time because this static method has no instance
                    // fields to use.
                    KoinJavaComponent.get(ContactLinkUtils.class).unlinkContact(contactUri);
                    if (activity != null) {
                        sLog.v("Finishing activity after separation");
                        // Without finishing, the user would stay on the details page of a contact
                        // that has just been split apart.
                        activity.finish();
                    }
                })
                .create();
    }

    public void handleViewContactPressed(Activity activity,
                                         long mailboxRecordId,
                                         String number,
                                         AccountManagementInterface accountManager)
                throws AccountException {
        Uri lookupUri = mContactNumberUtils.uriFromNumber(number);
        // A null lookup URI means no contact currently holds this number, so a "deleted" toast is
        // shown instead.
        if (lookupUri != null) {
            startContactDetailsActivity(activity, mailboxRecordId, lookupUri, accountManager);
        } else {
            mToaster.showToast(R.string.contact_cannot_view_deleted, Toast.LENGTH_LONG);
        }
    }

    /**
     * Open the correct activity to show details for the given contact. This will only use
     * CommPortal's ContactDetailsActivity if the user is configured for this.
     *
     * @param activity Current activity, if in one
     * @param contactUri Android lookup URI for a contact in the address book
     */
    public void startContactDetailsActivity(Activity activity,
                                            long mailboxConfigId,
                                            Uri contactUri,
                                            AccountManagementInterface accountManager)
                throws AccountException {
        // A null account manager also falls back to the native viewer.
        if (accountManager != null && accountManager.isContactsTabAllowed(mailboxConfigId)) {

            sLog.d("Firing Intent to ContactDetailsActivity");

            Intent viewContactIntent = new Intent(mContext, ContactDetailsActivity.class);
            viewContactIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxConfigId);
            viewContactIntent.putExtra("com.cysadex.cp.Gamma.ContactLookupUri", contactUri.toString());

            safeStartActivity(activity, viewContactIntent);
        } else {
            sLog.d("Viewing native contact");
            viewNativeContact(activity, contactUri);
        }
    }

    public void editContact(Activity activity,
                            long mailboxConfigId,
                            Uri contactUri) {
        try {
            // Throws ContactNotFoundException when the contact no longer exists. That case is
            // caught below and shown as a toast instead of an editor.
            long rawContactId = mContactUtils.contactIdFromLookUpUriAndCheckExists(contactUri);
            if (mRawContactUtils.isCommPortalContact(Long.valueOf(rawContactId))) {
                sLog.i("Editing CommPortal contact");
                Intent contactEditIntent = new Intent(mContext, ContactEditActivity.class);
                contactEditIntent.putExtra("com.cysadex.cp.Gamma.ContactLookupUri",
                                           contactUri.toString());
                contactEditIntent.putExtra("com.cysadex.cp.Gamma.MailboxId",
                                           mailboxConfigId);
                AnalyticsAgent.logEvent("Contact edit");

                safeStartActivity(activity, contactEditIntent);
            } else {
                sLog.i("Editing native contact");
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // The native editor is opened on the contact URI built from the same ID used for
                // the CommPortal test above.
                intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactId));

                safeStartActivity(activity, intent);
            }
        } catch (ContactNotFoundException e) {
            sLog.w("Contact being edited was deleted elsewhere");
            ToastDisplayer toast = new ToastDisplayer(mContext);
            toast.showToast(R.string.contact_not_found, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Display native contact info in default viewer
     */
    public void viewNativeContact(Activity activity, Uri contactUri) {
        Intent viewContact = new Intent(Intent.ACTION_VIEW);
        viewContact.setData(contactUri);
        // Always include a (empty) non-null extra
        viewContact.putExtra("com.cysadex.cp.Gamma.Null", "");

        sLog.i("Open native contact viewer: ", contactUri);

        safeStartActivity(activity, viewContact);

        // Logged even when a null activity meant nothing was started.
        AnalyticsAgent.logEvent("Contact more details");
    }

    /**
     * Returns true if the given contact URI refers an editable CommPortal contact (depending on the
     * integration setting in platform config).
     *
     * @param isNewContact Whether this is saying whether the user is allowed to add a new contact.
     * This requires an additional check, because the user is allowed to create no new contacts if
     * they already have the maximum number given by the server.
     */
    public boolean isCommPortalContactEditable(long mailboxRecordId,
                                               Uri contactLookupUri,
                                               AccountManagementInterface accountManager,
                                               boolean isNewContact) {
        // Raw contacts are matched against the current mailbox's number, whatever mailboxRecordId
        // is passed.
        String ourNumber = accountManager.getCurrentMailbox().getAsString("number");

        // Look to see if the contact is a CommPortal or chat contact. Both are only looked up
        // when contacts integration is allowed.
        Long commPortalRawId = null;
        Long chatRawId = null;
        boolean integrated;

        try {
            integrated = accountManager.isContactsIntegrationAllowed(mailboxRecordId);
            if (integrated) {
                // Because of how accounts are linked, we can care about more than just CommPortal
                // protos. If the user has a BW/XMPP account linked to a CommPortal account, they
                // could join two CommPortal contacts together like this.
                // These contacts are able to be deleted with the caveat that the other account will
                // still be able to see the deleted contact.
                try {
                    commPortalRawId = mRawContactUtils.getCommPortalContactRawId(contactLookupUri,
                                                                                 ourNumber);
                } catch (ContactNotEditableException e) {
                    // Zero, like null, fails the non-zero test below, so a non-editable CommPortal
                    // contact does not make this return true.
                    commPortalRawId = 0L;
                }
                try {
                    chatRawId = mRawContactUtils.getChatContactRawId(contactLookupUri,
                                                                     ourNumber);
                } catch (ContactNotEditableException ex) {}
            }
        } catch (AccountException e) {
            // Any AccountException in this block means no integration, which leaves only a chat
            // raw ID able to give true.
            integrated = false;
        }

        // Editable means: integrated and either an existing CommPortal raw contact or a new
        // contact with room under the limit, or else a chat raw contact. A chat ID is only looked
        // up when integrated.
        return (integrated &&
                ((commPortalRawId != null && commPortalRawId.intValue() != 0) ||
                 (isNewContact && canAddMoreContacts(mailboxRecordId, accountManager)))) ||
                chatRawId != null;
    }

    /**
     * Returns true if the given contact URI refers an deletable CommPortal contact. A contact is
     * considered deletable only if they are not a B&G contact and are editable.
     */
    public boolean isCommPortalContactDeletable(long mailboxRecordId,
                                                Uri contactLookupUri,
                                                AccountManagementInterface accountManager) {
        // isNewContact is false, so the contact limit plays no part in deletion.
        return isCommPortalContactEditable(mailboxRecordId,
                contactLookupUri,
                accountManager,
                false) && !isBGContact(contactLookupUri);
    }

    /**
     * Work out whether the given contact is a Business and Group contact.
     *
     * Determines from the contact's lookup URI.
     * @param contactLookupUri Contact's lookup URI.
     * @return true if the contact is a B&G contact; otherwise false.
     */
    public boolean isBGContact(Uri contactLookupUri) {
        boolean isBGContact;

        try {
            long contactId = mContactUtils.contactIdFromLookUpUri(contactLookupUri);
            isBGContact = mRawContactUtils.isBusinessGroupRawContact(contactId);
        } catch (ContactNotFoundException e) {
            // An unresolvable URI counts as not B&G, so it does not block deletion by itself.
            sLog.d("Contact ID not found in lookup URI");
            isBGContact = false;
        }
        return isBGContact;
    }

    /**
     * Start activity if passed context is not null. Otherwise log error.
     */
    private void safeStartActivity(Activity parentActivity, Intent data) {
        // A null activity is logged rather than thrown, so callers continue with their analytics
        // and toasts.
        if (parentActivity != null) {
            parentActivity.startActivity(data);
        } else {
            sLog.e("Unable to start activity because of null activity context");
        }
    }
}
