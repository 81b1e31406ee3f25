package com.cysadex.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.frontend.ContactData;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

public class ContactDisplayUtils {
    private final Context mContext;
    /**
     * Resolved from Koin when the instance is constructed, so Koin must be started before any
     * instance is created.
     */
    private final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);
    private final RawContactUtils mRawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    private static final Logger sLog = new Logger(ContactDisplayUtils.class);
    private final ContentResolver mContentResolver;

    public ContactDisplayUtils(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Returns null for a null or empty list. One contact gives its name. Two give a string built
     * from the first name. More than two also pass the count of the others, so 5 contacts give the
     * first name and 4.
     */
    public <T extends ContactName> String getContactNameDisplayString(List<T> contacts) {
        sLog.d("getContactNameDisplayString");

        int numberOfContacts = 0;
        if (contacts != null) {
            numberOfContacts = contacts.size();
            sLog.d("Number of contacts ", numberOfContacts);
        }
        String DisplayString = null;

        if (numberOfContacts == 1) {
            sLog.d("One matching native contact");
            DisplayString = contacts.get(0).getName();
        } else if (numberOfContacts == 2) {
            sLog.d("Two matching native contacts");
            String firstContact = contacts.get(0).getName();
            DisplayString = mContext.getString(R.string.contacts_two_contacts, firstContact);
        } else if (numberOfContacts > 2) {
            sLog.d("More than two matching native contacts");
            String firstContact = contacts.get(0).getName();
            DisplayString = mContext.getString(R.string.contacts_more_than_two_contacts,
                    firstContact, numberOfContacts - 1);
        }

        return DisplayString;
    }

    /**
     * Collapses the not-found case to null; other failures still propagate.
     */
    public String getDisplayNameOrNull(Uri contactUri) {
        try {
            return getDisplayName(contactUri);
        }
        catch (ContactNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the first row's first column, which may itself be null. Throws when the query
     * returns no cursor or no rows.
     */
    public String getDisplayName(Uri contactUri) throws ContactNotFoundException {
        sLog.d("getDisplayName for ", contactUri);
        String displayName = null;

        String[] projection = new String[]{CommonDataKinds.Phone.DISPLAY_NAME};

        try (Cursor cursor = ManagedCursor.query(mContentResolver, contactUri, projection)) {
            if ((cursor != null) && (cursor.moveToFirst())) {
                displayName = cursor.getString(0);

                sLog.d("Found display name: ", LogHasher.logHasher(displayName));
            } else {
                sLog.w("No matching contact found: ", contactUri);
                throw new ContactNotFoundException();
            }
        }

        return displayName;
    }

    /**
     * Null and 0 both give an empty map. Otherwise the ID is appended to Contacts.CONTENT_URI and
     * resolved like any other contact URI.
     */
    public Map<String, String> getPhoneNumbersToDisplay(Long rawcontactid) {
        Map<String, String> mapToReturn = new HashMap<>(0);

        if ((rawcontactid != null) && (rawcontactid != 0L)) {
            Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, rawcontactid);

            mapToReturn = this.getPhoneNumbersToDisplay(contactUri);
        }

        return mapToReturn;
    }

    /**
     * Return a cleaned up set of details for display.
     *
     * There may be multiple accounts that contain the same details from the user perspective.
     * We don't want to display these more than once.
     * There may be contact details from a number of different accounts, but we only want the
     * most relevant detail displayed. Specifically we do not want to have a detail from a
     * native account and from CxP, and we want to prefer CxP details to native details.
     * If there is more than one native detail, we want the one that is marked as default.
     *
     * @param details The detail to coalesce.
     * @param focusedRawContactId Raw contact ID to focus on.
     * @return Coalesced details.
     */
    @SuppressLint("DefaultLocale")
    public ArrayList<ContactData> getDisplayDetails(ArrayList<ContactData> details,
            Long focusedRawContactId) {

        sLog.d("getDisplayDetails");
        ArrayList<ContactData> displayableDetails = new ArrayList<>();
        HashMap<String, ContactData> alreadyRequired = new HashMap<>();

        for (ContactData detail : details) {
            sLog.d("process detail ", detail);

            String address = detail.getValue(0);

            // Normalise phone numbers and email addresses.
            if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype())) {
                // Formatting to E.164 makes differently written forms of one number produce the
                // same key.
                address = mFormatter.formatNumberAsE164(address);
            } else if (Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) &&
                       !Strings.isEmpty(address)) {
                // Lowercasing uses the default locale, which is why the DefaultLocale lint warning
                // is suppressed. Null and empty addresses are left as they are.
                address = address.toLowerCase();
            }

            StringBuilder index = new StringBuilder();
            index.append(detail.getMimetype());
            index.append('|');
            index.append(address); // eg phone number or email address
            index.append('|');
            index.append(detail.getValue(1));
            index.append('|');
            index.append(detail.getValue(2));
            index.append('|');
            index.append(detail.getValue(3));
            index.append('|');
            index.append(detail.getValue(4));

            // Every mimetype is recorded in the map, but only phone, email and chat details are
            // ever added to the output. Other kinds are dropped.
            if (!alreadyRequired.containsKey(index.toString())) {
                sLog.d("add new detail");

                // We have not seen details of this type, create a new detail.
                if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                    Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                    "vnd.com.cysadex.accession.android/im".equals(detail.getMimetype())) {

                    sLog.d("add new phone/email/chat detail");
                    displayableDetails.add(detail);
                }

                alreadyRequired.put(index.toString(), detail);
            } else {
                sLog.d("we may need to upgrade the detail");

                ContactData existingDetail = alreadyRequired.get(index.toString());

                // We have seen details of this type before, work out if we prefer
                // the new detail: a detail from the focused raw contact (or a CommPortal
                // detail when nothing is focused) is preferred, then a default detail.
                boolean replace = false;
                // The existing detail is not yet the preferred kind: it is not from the focused
                // raw contact and, when nothing is focused, not a CommPortal detail. A
                // preferred-kind newcomer replaces it outright; otherwise a default newcomer
                // replaces a non-default one.
                if ((!existingDetail.getRawContactId().equals(focusedRawContactId)) &&
                    ((!existingDetail.isCommPortal()) || (focusedRawContactId != null))) {
                    sLog.d("replace if upgrading either");

                    if ((detail.getRawContactId().equals(focusedRawContactId)) ||
                        ((detail.isCommPortal()) && (focusedRawContactId == null))) {
                        sLog.d("we are upgrading something");
                        replace = true;
                    } else {
                        sLog.d("we can upgrade defaultness without downgrading CPness");
                        if ((!existingDetail.isDefault()) && (detail.isDefault())) {
                            sLog.d("we are upgrading defaultness");
                            replace = true;
                        }
                    }
                } else {
                    // The existing detail is already the preferred kind, so only a newcomer of the
                    // same kind that is default, where the existing one is not, may replace it.
                    sLog.d("only replace if upgrading defaultness");

                    if ((detail.getRawContactId().equals(focusedRawContactId)) ||
                        ((detail.isCommPortal()) && (focusedRawContactId == null))) {
                            sLog.d("we can upgrade defaultness without downgrading CPness");
                        if ((!existingDetail.isDefault()) && (detail.isDefault())) {
                            sLog.d("we are upgrading defaultness");
                            replace = true;
                        }
                    }
                }

                // Only phone, email and chat details are replaced.
                if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                    Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) ||
                    "vnd.com.cysadex.accession.android/im".equals(detail.getMimetype())) {

                    sLog.d("add detail");
                    if (replace) {
                        sLog.d("replace existing detail with upgrade");
                        // Removing and re-adding moves the winner to the end of the list. Updating
                        // the map makes later duplicates compare against the winner.
                        displayableDetails.remove(existingDetail);
                        displayableDetails.add(detail);
                        alreadyRequired.put(index.toString(), detail);
                    }
                }
            }
        }

        return displayableDetails;
    }

    /**
     * Keeps only details whose raw contact ID equals the one given; a null ID matches nothing.
     */
    public ArrayList<ContactData> getEditableDetails(ArrayList<ContactData> details,
            Long editableRawContactId) {
        sLog.d("getEditableDetails");
        ArrayList<ContactData> displayableDetails = new ArrayList<>();

        for (ContactData detail : details) {
            sLog.d("process detail ", detail);

            if (detail.getRawContactId().equals(editableRawContactId)) {
                // We have got a detail that should be displayed.
                sLog.d("add detail");
                displayableDetails.add(detail);
            }
        }

        return displayableDetails;
    }

    /**
     * The value is matched against raw_contact_id, so this returns the data rows of one raw
     * contact. It must not be null. convertCursorToArray closes the cursor.
     */
    public ArrayList<ContactData> getContactDetails(Long contactId)
            throws ContactNotFoundException {
        Uri contactDetailsUri = ContactsContract.Data.CONTENT_URI;

        String[] selectionArgs = {
            contactId.toString()
        };

        Cursor cursor = ManagedCursor.query(mContentResolver,
                contactDetailsUri,
                ContactsDataQuery.PROJECTION,
                "raw_contact_id = ?",
                selectionArgs,
                null);

        return convertCursorToArray(cursor);
    }

    /**
     * The loop does not stop at the first match, so the last matching chat detail wins. A null ID
     * or list gives null.
     */
    public String getChatAddress(ArrayList<ContactData> details, Long editableRawContactId) {
        String chatAddress = null;

        // If no raw contact has been selected for editing, we don't
        // have a chat address to return.
        if (editableRawContactId != null && details != null) {
            for (ContactData detail : details) {
                if ("vnd.com.cysadex.accession.android/im".equals(detail.getMimetype()) &&
                        editableRawContactId.equals(detail.getRawContactId())) {
                    chatAddress = detail.getChatAddress();
                }
            }
        }

        return chatAddress;
    }

    /**
     * Returns a list of all chat addresses for the specified contact
     * @param contactUri: The Uri for the contact we want to find all chat addresses for
     * @return a List of Strings listing all chat addresses belonging to the contact. Empty list if:
     *          - The contact does not have any chat addresses
     *          OR
     *          - The contact does not exist
     */
    public List<String> getChatAddresses(Uri contactUri) {
        List<String> chatAddresses = new ArrayList<>();
        sLog.d("Getting chat addresses for contact with lookup Uri ", contactUri);

        try {
            Cursor cursor = this.getContactDetailsCursor(contactUri);
            if (cursor != null) {
                // Columns 2 and 4 are the mimetype and first data column, as in
                // convertCursorToArray.
                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(ContactsDataQuery.COLUMN_MIMETYPE);
                    if ("vnd.com.cysadex.accession.android/im".equals(mimeType)) {
                        chatAddresses.add(cursor.getString(ContactsDataQuery.COLUMN_CHAT_ADDRESS));
                    }

                }
                cursor.close();
            }
        }
        catch (ContactNotFoundException e) {
            sLog.w("Contact not found");
        }

        return chatAddresses;
    }

    /**
     * True unless the lookup throws ContactNotEditableException; other exceptions still propagate.
     */
    public boolean hasChatAddress(Uri contactUri, String chatAddress) {
        boolean result = true;
        try {
            mRawContactUtils.getChatContactRawId(contactUri, chatAddress);
        }
        catch (ContactNotEditableException e) {
            result = false;
        }

        return result;
    }

    public boolean isMergedContact(Uri contactUri) throws ContactNotFoundException {
        sLog.d("isMergedContact for ", contactUri);
        long contactId = mContactUtils.contactIdFromLookUpUri(contactUri);
        return isMergedContact(contactId);
    }

    /**
     * A contact counts as merged when it has more than one raw contact. A null cursor gives false.
     */
    private boolean isMergedContact(long contactId) {
        sLog.d("Querying number of raw contacts for: ", contactId);
        Uri rawContactUri = RawContacts.CONTENT_URI;
        String[] projection = {RawContacts._ID};
        String[] selectionArgs = {String.valueOf(contactId)};

        try (Cursor cursor = ManagedCursor.query(mContentResolver,
                                                 rawContactUri,
                                                 projection,
                                                 "contact_id = ?",
                                                 selectionArgs,
                                                 null)) {

            if (cursor != null) {
                return cursor.getCount() > 1;
            }
        }
        return false;
    }

    /**
     * Get a cursor to the contact details.
     *
     * @param contactUri URI of the contact.
     * @return Cursor to the contact details or null.
     * @throws ContactNotFoundException when contact does not exist
     */
    public Cursor getContactDetailsCursor(Uri contactUri) throws ContactNotFoundException {
        // Resolves the lookup URI without a separate existence check. ContactNotFoundException
        // comes from the raw contact query finding no rows.
        sLog.d("getContactDetailsCursorUsingUri for ", contactUri);

        Long contactId = mContactUtils.contactIdFromLookUpUri(contactUri);

        return getContactDetailsCursor(contactId);
    }

    /**
     * Get a cursor to the contact details. Unlike getContactDetailsCursor(Uri),
     * getContactDetailsCursorUsingDatabase uses ContactUtils.contactIdFromLookUpUriAndCheckExists(Uri),
     * which checks that the contact exists and will throw ContactNotFoundException if it does not.
     *
     * @param contactUri URI of the contact.
     * @return Cursor to the contact details or null.
     * @throws ContactNotFoundException when contact does not exist
     */
    public Cursor getContactDetailsCursorUsingDatabase(Uri contactUri)
            throws ContactNotFoundException {
        sLog.d("getContactDetailsCursorUsingDatabase for ", contactUri);

        Long contactId = mContactUtils.contactIdFromLookUpUriAndCheckExists(contactUri);

        return getContactDetailsCursor(contactId);
    }

    /**
     * @param contactId The id of the contact whose contact details cursor we want
     * @return A cursor to the contact details for the given contact id
     */
    private Cursor getContactDetailsCursor(Long contactId) throws ContactNotFoundException {
        // Builds a SQL IN list from the contact's raw contact IDs; raw contacts 12 and 15 give
        // "(12, 15)". Throwing when no rows come back also keeps the trim below valid, because at
        // least one "id, " has been appended. The caller owns and must close the returned cursor.
        sLog.d("Querying raw contact IDs for contact ID ", contactId);

        String contactSelectionClause = "(";

        //get the raw contacts for the given contact id
        try (Cursor cursor = ManagedCursor.query(mContentResolver,
                RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID},
                "contact_id = ?",
                new String[]{contactId.toString()},
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String rawContactId = cursor.getString(0);
                    contactSelectionClause = contactSelectionClause + rawContactId + ", ";
                } while (cursor.moveToNext());
            }
            else {
                throw new ContactNotFoundException();
            }
        }

        // Drops the trailing ", " left by the loop and closes the bracket.
        contactSelectionClause = contactSelectionClause.substring(0, contactSelectionClause.length() - 2)
                + ")";

        Uri contactDetailsUri = ContactsContract.Data.CONTENT_URI;

        String selectionString = "raw_contact_id IN " + contactSelectionClause;

        sLog.d("Querying details for raw contacts with IDs: ", contactSelectionClause);

        return ManagedCursor.query(mContentResolver,
                                   contactDetailsUri,
                                   ContactsDataQuery.PROJECTION,
                                   selectionString,
                                   null,
                                   null);
    }

    /**
     * Returns the phone numbers that can be displayed for this contact. Returns an empty map iff:
     * - The contact does not have any valid phone numbers
     * OR
     * - The contact with the given URI does not exist
     *
     * @param contactUri The URI of the contact whose phone numbers we want to find
     * @return The corresponding map of phone numbers
     */
    public HashMap<String, String> getPhoneNumbersToDisplay(Uri contactUri) {
        return getDetailsToDisplay(Phone.CONTENT_ITEM_TYPE, contactUri, false);
    }

    public HashMap<String, String> getPhoneNumbersForSms(Uri contactUri) {
        return getDetailsToDisplay(Phone.CONTENT_ITEM_TYPE, contactUri, true);
    }

    public HashMap<String, String> getEmailAddressesToDisplay(Uri contactUri) {
        return getDetailsToDisplay(Email.CONTENT_ITEM_TYPE, contactUri, false);
    }

    /**
     * Keys are display labels and values are numbers, so details that produce the same label
     * overwrite each other. In SMS mode the key is the type name alone, so a second number of the
     * same type replaces the first. Passing a null focus makes CommPortal details win duplicates.
     */
    private HashMap<String, String> getDetailsToDisplay(
            String desiredMimetype, Uri contactUri, boolean forSms) {

        HashMap<String, String> detailsList = new HashMap<>();
        sLog.d("Getting details for contact with lookup Uri ", contactUri);
        ArrayList<ContactData> details = new ArrayList<>();

        // A missing contact leaves details empty, so the result is an empty map rather than an
        // error.
        try (Cursor c = this.getContactDetailsCursor(contactUri)) {
            details = this.getDisplayDetails(this.convertCursorToArray(c), null);
        } catch (ContactNotFoundException e) {
            sLog.w("Contact not found");
        }

        for (ContactData detail : details) {
            if (desiredMimetype.equals(detail.getMimetype())) {
                String value = detail.getValue();
                sLog.v("Found detail for contact: ", value);

                String type = null;

                if (forSms) {
                    boolean isBusinessGroup = false;

                    try {
                        isBusinessGroup = mRawContactUtils.isBusinessGroupRawContact(detail.getRawContactId());
                    }
                    catch (ContactNotFoundException e) {
                    }

                    // SMS mode skips numbers starting with "#". It also skips TYPE_OTHER numbers
                    // from business-group raw contacts. A raw contact that cannot be found counts
                    // as not business-group.
                    if (!value.startsWith("#") &&
                        (detail.getType() != Phone.TYPE_OTHER || !isBusinessGroup)) {
                            type = detail.getTypeAsString(mContactUtils);
                            value = mFormatter.formatNumberAsE164(value);
                    }
                } else {
                    type = mContext.getString(R.string.contacts_type,
                            mFormatter.formatNumberToDisplay(detail.getValue()),
                            detail.getTypeAsString(mContactUtils));
                }

                if (type != null) {
                    detailsList.put(type, value);
                }
            }
        }

        return detailsList;
    }

    /**
     * Extract the details from the cursor in which they are stored, and put into an ArrayList.
     * Note: this method closes the cursor.
     *
     * @param cursor the cursor containing the details
     * @return {@link ArrayList} with each {@link ContactData} for this contact.
     * @throws ContactNotFoundException when contact does not exist
     */
    public ArrayList<ContactData> convertCursorToArray(Cursor cursor)
            throws ContactNotFoundException {
        // Column layout of ContactsDataQuery.PROJECTION as read here: 1 is the raw contact ID, 2
        // the mimetype, 3 the default flag, and 4 onward data columns whose meaning depends on the
        // mimetype. Every row yields a ContactData, including ignored and unrecognised kinds,
        // which have empty data. The cursor is closed in all cases, including when a row throws.
        ArrayList<ContactData> details = new ArrayList<>();

        sLog.d("convertCursorToArray");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    sLog.d("We've got some details for this contact");

                    do {
                        sLog.d("Process a detail");

                        // Kinds without a type column keep type 0. The blank label is overwritten
                        // by column 6 only for phone and email, and that column may be null.
                        int type = 0;
                        String mimetype;
                        mimetype = cursor.getString(ContactsDataQuery.COLUMN_MIMETYPE);

                        String label = ""; // default to a blank string
                        String[] data = new String[5];
                        boolean isDefault = "1".equals(cursor.getString(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY));

                        // Parsed from the string column; a non-numeric value throws
                        // NumberFormatException out of this method.
                        Long rawContactId = Long.valueOf(cursor.getString(ContactsDataQuery.COLUMN_RAW_CONTACT_ID));

                        boolean isCommPortalRawContact = mRawContactUtils
                                .isCommPortalRawContact(rawContactId);

                        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            sLog.d("detail is a phone number");
                            type = cursor.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE);
                            label = cursor.getString(ContactsDataQuery.COLUMN_CUSTOM_LABEL);
                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                        } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            sLog.d("detail is an email address");
                            type = cursor.getInt(ContactsDataQuery.COLUMN_EMAIL_TYPE);
                            label = cursor.getString(ContactsDataQuery.COLUMN_CUSTOM_LABEL);
                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);
                        } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            sLog.d("detail is a name");
                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_NICKNAME);
                        } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            sLog.d("detail is contents of SMS field");
                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_NOTE_SMS);
                        } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            sLog.d("detail is a organization");

                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_JOB_TITLE);
                            data[1] = cursor.getString(ContactsDataQuery.COLUMN_COMPANY);
                        } else if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            sLog.d("detail is a name");

                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_GIVEN_NAME);
                            data[1] = cursor.getString(ContactsDataQuery.COLUMN_FAMILY_NAME);
                        } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            sLog.d("detail is a postal address");
                            // The postal slot order differs from the column order.
                            // getDisplayDetails keys duplicates on slots 1 to 4, so reordering
                            // them changes which addresses merge.
                            type = cursor.getInt(ContactsDataQuery.COLUMN_ADDRESS_TYPE);
                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_STREET);
                            data[1] = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_REGION);
                            data[2] = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_CITY);
                            data[3] = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_COUNTRY);
                            data[4] = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_POSTCODE);
                        } else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.
                                equals(mimetype)) {
                            sLog.d("Ignore ", mimetype);
                        } else if ("vnd.com.cysadex.accession.android/im".equals(mimetype)) {
                            sLog.d("detail is contents of chat address field");
                            data[0] = cursor.getString(ContactsDataQuery.COLUMN_CHAT_ADDRESS);
                        } else {
                            sLog.w("unrecognised details type ", mimetype);
                        }

                        details.add(new ContactData(mimetype, rawContactId, isDefault,
                                                    type, label, isCommPortalRawContact, data));
                    } while (cursor.moveToNext());
                }
            } finally {
                CloseableUtils.safeClose(cursor);
            }
        }

        return details;
    }

    /**
     * Returns a String showing a verbatim work number.
     *
     * @param person The URI of the person we are trying to call.
     * @return The work number.
     * <b>Null</b> if the contact isn't found or the contact does not have
     * a work number
     */
    public String getContactWorkNumber(Uri person) {
        // Takes the first phone detail, in cursor order, whose type code equals Phone.TYPE_WORK. Returns
        // null when the contact is missing or nothing matches.
        ArrayList<ContactData> details;
        try (Cursor c = getContactDetailsCursor(person)) {
            details = convertCursorToArray(c);
            for (ContactData detail : details) {
                if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype()) &&
                    detail.getType() == CommonDataKinds.Phone.TYPE_WORK) {
                    return detail.getValue();
                }
            }
        } catch (ContactNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the value of the first chat detail, or null when the contact is missing or has none.
     */
    public String getContactChatAddress(Uri person) {
        ArrayList<ContactData> details;
        try (Cursor c = getContactDetailsCursor(person)) {
            details = convertCursorToArray(c);
            for (ContactData detail : details) {
                if (detail.getMimetype().equals("vnd.com.cysadex.accession.android/im")) {
                    return detail.getValue();
                }
            }
        } catch (ContactNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when any raw contact of the contact has sync1 set to "BGLine". A null URI gives false.
     */
    public boolean isBusinessGroupContact(Uri contactUri) {
        boolean result = false;

        if (contactUri != null) {
            long contactId = mContactUtils.contactIdFromLookUpUri(contactUri);
            Uri rawContactUri = RawContacts.CONTENT_URI;
            String[] projection = {RawContacts.SYNC1};
            String[] selectionArgs = {String.valueOf(contactId), "BGLine"};

            try (Cursor cursor = ManagedCursor.query(mContentResolver,
                                                     rawContactUri,
                                                     projection,
                                                     "contact_id = ? AND sync1 = ?",
                                                     selectionArgs,
                                                     null)) {

                if (cursor != null) {
                    result = cursor.getCount() > 0;
                }
            }
        }
        return result;
    }

    public String getContactAccountType(Uri contactUri) {
        String type = "";

        if (contactUri != null) {
            long contactId = mContactUtils.contactIdFromLookUpUri(contactUri);
            Uri rawContactUri = RawContacts.CONTENT_URI;
            String[] selectionArgs = {String.valueOf(contactId), "BGLine"};

            // The null projection requests all columns, so ACCOUNT_TYPE can be looked up by name.
            // The first matching raw contact supplies the type, and the result stays "" when there
            // is none or the URI is null.
            try (Cursor cursor = ManagedCursor.query(mContentResolver,
                                                     rawContactUri,
                                                     null,
                                                     "contact_id = ? AND sync1 = ?",
                                                     selectionArgs,
                                                     null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    type = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                }
            }
        }

        return type;
    }
}
