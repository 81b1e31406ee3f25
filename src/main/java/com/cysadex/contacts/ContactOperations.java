package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.cysadex.common.Constants;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.Arrays;

/**
 * Class for managing contacts sync related operations
 */
public class ContactOperations {

    private static final Logger sLog = new Logger(ContactOperations.class);
    /**
     * Shared by every add and update method. Each clears it before filling it, so values from an
     * earlier call never leak into the next operation.
     */
    private final ContentValues mValues;
    private final BatchOperation mBatchOperation;
    private final boolean mIsSyncAdapter;
    private boolean mIsNewContact;
    /**
     * Batch index of this contact's raw contact insert. Only set for a new contact.
     */
    private int mBackReference;
    private long mRawContactId;
    private boolean mContactUpdated;
    private Builder mBuilder;
    /**
     * Cleared by the first add*Op call, so each contact allows at most one yield point among its
     * data operations.
     */
    private boolean mYield = true;

    /** Private helper constructor */
    private ContactOperations(BatchOperation batchOperation, boolean isSyncAdapter) {
        mValues = new ContentValues();
        mBatchOperation = batchOperation;
        mIsSyncAdapter = isSyncAdapter;
    }

    /**
     * Creates a contact insert operation.
     * @param contact The contact to create
     * @param accountName The account name
     * @param batchOperation batch operation.
     * @param isSyncAdapter true if this is a sync adapter
     */
    ContactOperations(Contact contact,
            String accountName,
            BatchOperation batchOperation,
            boolean isSyncAdapter) {

        this(batchOperation, isSyncAdapter);

        // The index is read before the raw contact insert is added, so it is the position that
        // insert will take. For example, with 5 operations already queued, the insert lands at
        // index 5, and every data row of this contact refers back to result 5.
        mBackReference = mBatchOperation.size();
        mIsNewContact = true;
        mValues.put(RawContacts.SOURCE_ID, contact.getUID());
        mValues.put(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
        mValues.put(RawContacts.ACCOUNT_NAME, accountName);
        mValues.put(RawContacts.SYNC1, contact.getSync1());
        if (contact.isNamePreferred()) {
            mValues.put("name_verified", 1);
        }

        // The raw contact insert always allows a yield, since it is the first operation this
        // contact adds.
        mBuilder = newInsertCpo(RawContacts.CONTENT_URI, true).withValues(mValues);
        mBatchOperation.add(mBuilder.build());
    }

    /**
     * Creates an update operation for a contact that already exists.
     * @param rawContactId the Id of the contact to update.
     * @param batchOperation batch operation.
     * @param isSyncAdapter true if this is a sync adapter
     */
    ContactOperations(long rawContactId,
            Contact contact,
            BatchOperation batchOperation,
            boolean isSyncAdapter) {

        this(batchOperation, isSyncAdapter);
        mIsNewContact = false;
        mRawContactId = rawContactId;
        mContactUpdated = false;

        // The only raw contact column this constructor updates is NAME_VERIFIED. When the name
        // isn't preferred, no operation is queued and mBuilder stays null.
        if (contact.isNamePreferred()) {
            mValues.put("name_verified", 1);
            mBuilder = newUpdateCpo(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true);
        } else {
            // No need to update anything if the contact doesn't need to be changed.
            return;
        }
        mBuilder.withValues(mValues);
        mBatchOperation.add(mBuilder.build());

    }

    /** If this is an update, has anything changed *that we care about* */
    boolean hasPendingUpdates() {
        // True once any data insert, update or delete has been queued. The NAME_VERIFIED update
        // from the constructor does not set it.
        return mContactUpdated;
    }

    /** Adds a name. */
    void addName(String givenName, String familyName) {
        mValues.clear();
        if (!Strings.isEmpty(givenName)) {
            sLog.v("add given name ", givenName);
            mValues.put(StructuredName.GIVEN_NAME, givenName);
        }
        if (!Strings.isEmpty(familyName)) {
            sLog.v("add family name ", familyName);
            mValues.put(StructuredName.FAMILY_NAME, familyName);
        }
        // MIMETYPE is added after this size check. If it were added before, the check would always
        // pass and an empty name row would be inserted.
        if (mValues.size() > 0) {
            mValues.put(ContactsContract.Data.MIMETYPE,
                    StructuredName.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
    }

    /** Adds a nickname. */
    void addNickname(String nickname) {
        if (!Strings.isEmpty(nickname)) {
            mValues.clear();
            sLog.v("add nickname ", nickname);
            mValues.put(ContactsContract.Data.MIMETYPE,
                    Nickname.CONTENT_ITEM_TYPE);
            mValues.put(Nickname.NAME, nickname);
            addInsertOp();
        }
    }

    /**
     * Assigns the contact to a group
     * @param groupId The ID of the group
     */
    void addGroupMembership(String groupId) {
        if (!Strings.isEmpty(groupId)) {
            // Add the group membership
            mValues.clear();
            sLog.v("add to group ", groupId);
            mValues.put(ContactsContract.Data.MIMETYPE,
                    GroupMembership.CONTENT_ITEM_TYPE);
            mValues.put(GroupMembership.GROUP_ROW_ID, groupId);
            addInsertOp();
        }
    }

    /** Adds a job. */
    void addJobAndOrg(String job, String organization) {

        // Only both null returns here. Empty strings fall through, leave mValues empty and insert
        // nothing.
        if ((job == null) && (organization == null)) {
            return;
        }

        mValues.clear();
        if (!Strings.isEmpty(job)) {
            sLog.v("add job ", job);
            mValues.put(Organization.TITLE, job);
        }
        if (!Strings.isEmpty(organization)) {
            sLog.v("add organization ", organization);
            mValues.put(Organization.COMPANY, organization);
        }

        // As in addName, MIMETYPE goes in after the check so that blank job and organization
        // insert nothing.
        if (mValues.size() > 0) {
            mValues.put(ContactsContract.Data.MIMETYPE,
                    Organization.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
    }

    /** Adds an address. */
    void addAddress(CPContactAddress address, int addressType) {
        // Only a null address is skipped. Null or empty fields are stored as given.
        if (address != null) {
            mValues.clear();
            sLog.v("add ", addressType, " address ", address.toString());
            mValues.put(StructuredPostal.STREET, address.getStreet());
            mValues.put(StructuredPostal.POSTCODE, address.getPostalCode());
            mValues.put(StructuredPostal.REGION, address.getRegion());
            mValues.put(StructuredPostal.CITY, address.getLocality());
            mValues.put(StructuredPostal.COUNTRY, address.getCountry());
            mValues.put(StructuredPostal.TYPE, addressType);
            mValues.put(ContactsContract.Data.MIMETYPE,
                    StructuredPostal.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
    }

    /** Adds an email. */
    void addEmail(String email, int emailType, boolean isDefault) {
        if (!Strings.isEmpty(email)) {
            mValues.clear();
            sLog.v("add ", emailType, " email ", email);
            mValues.put(ContactsContract.CommonDataKinds.Email.DATA, email);
            mValues.put(ContactsContract.CommonDataKinds.Email.TYPE, emailType);
            mValues.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            // A default email is marked both primary and super primary.
            if (isDefault) {
                sLog.v("make default");
                mValues.put(Email.IS_PRIMARY, 1);
                mValues.put(Email.IS_SUPER_PRIMARY, 1);
            }

            addInsertOp();
        }
    }

    /** Adds a phone. */
    void addPhone(String phone, int phoneType, boolean isDefault) {
        if (!Strings.isEmpty(phone)) {
            mValues.clear();
            sLog.v("add type ", phoneType, " phone ", phone);
            mValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            mValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
            mValues.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            if (isDefault) {
                sLog.v("make default");
                mValues.put(Phone.IS_PRIMARY, 1);
                mValues.put(Phone.IS_SUPER_PRIMARY, 1);
            }

            addInsertOp();
        }
    }

    /** Adds an SMS address. */
    void addSms(String smsAddress) {
        if (!Strings.isEmpty(smsAddress)) {
            mValues.clear();
            sLog.v("add SMS field contents ", smsAddress);
            // The SMS address is kept as a Note row.
            mValues.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            mValues.put(ContactsContract.CommonDataKinds.Note.NOTE,
                    smsAddress);

            addInsertOp();
        }
    }

    /** Adds a chat service address. */
    void addChatAddress(String chatAddress) {
        if (!Strings.isEmpty(chatAddress)) {
            mValues.clear();
            sLog.v("add chat address: ", chatAddress);
            // Chat addresses use this app-specific MIME type rather than the standard Im type,
            // with the address in DATA1.
            mValues.put(ContactsContract.Data.MIMETYPE,
                    "vnd.com.cysadex.accession.android/im");
            mValues.put(ContactsContract.CommonDataKinds.Im.DATA1,
                    chatAddress);
            addInsertOp();
        }
    }

    /** Adds a photo. */
    void addPhoto(byte[] packedData) {
        // Only null is skipped; an empty array is still inserted.
        if (packedData != null) {
            mValues.clear();
            sLog.v("add photo contents");
            mValues.put(ContactsContract.Data.MIMETYPE,
                    Photo.CONTENT_ITEM_TYPE);
            mValues.put(Photo.PHOTO, packedData);
            addInsertOp();
        }
    }

    /**
     * Sets the server ID (source id) for a contact in
     * the contacts database.
     *
     * @param rawcontactUri the URI of the contact to update.
     * @param oldSid The old Sid.
     * @param newSid The new source id to set.
     */
    void ensureUIDInDB(Uri rawcontactUri,
            String oldSid,
            String newSid) {
        sLog.d("ensureUIDInDB");

        mValues.clear();

        // SOURCE_ID is written only when it differs from the old value, so an unchanged ID queues
        // nothing.
        updateIfNotEqual(RawContacts.SOURCE_ID, oldSid, newSid);

        if (mValues.size() > 0) {
            sLog.d("update UID from ", oldSid, " to ", newSid);
            addUpdateOp(rawcontactUri);
        }
    }

    /** Clean Raw Contact table row  with given rawcontactUri. */
    void cleanRawContact(Uri rawcontactUri, boolean isDirty) {

        sLog.d("cleanRawContact");

        if (rawcontactUri != null) {

            sLog.d("have Uri");
            mValues.clear();

            // The old value comes from isDirty, so a DIRTY=0 update is queued only when the row
            // was dirty. A null URI queues nothing.
            updateIfNotEqual(RawContacts.DIRTY, (isDirty ? "1" : "0"), "0");

            if (mValues.size() > 0) {
                sLog.d("clean raw contact");
                addUpdateOp(rawcontactUri);
            }
        }
    }

    /** Updates an existing email. */
    void updateEmail(String oldEmail, String newEmail, int oldIsDefault,
            int newIsDefault, Uri uri) {

        sLog.d("updateEmail");
        mValues.clear();

        // A null or empty new email deletes the existing row, whatever the old value was.
        if (!Strings.isEmpty(newEmail)) {
            sLog.v("update email");
            // A change to the default flag alone also triggers the update. The address and both
            // primary flags are always rewritten together.
            if (!TextUtils.equals(newEmail, oldEmail) || newIsDefault != oldIsDefault) {
                sLog.v("update email ", oldEmail, " to ", newEmail);
                mValues.put(Email.DATA, newEmail);
                mValues.put(Email.IS_PRIMARY, newIsDefault);
                mValues.put(Email.IS_SUPER_PRIMARY, newIsDefault);
                addUpdateOp(uri);
            }
        }
        else {
            sLog.v("delete old email ", oldEmail);
            addDeleteOp(uri);
        }

    }

    /** Updates an existing name. */
    void updateName(Uri uri,
            String oldGivenName, String oldFamilyName,
            String givenName, String familyName) {

        mValues.clear();
        updateIfNotEqual(StructuredName.GIVEN_NAME, oldGivenName, givenName);
        updateIfNotEqual(StructuredName.FAMILY_NAME,
                oldFamilyName, familyName);

        if (mValues.size() > 0) {
            sLog.v("update name from ", oldGivenName, " ", oldFamilyName, " to ", givenName, " ", familyName);
            addUpdateOp(uri);
        }
    }

    /** Updates the data in mValues if value has changed */
    private void updateIfNotEqual(String columnName, String oldStr, String newStr) {
        // TextUtils.equals treats two nulls as equal but null and "" as different. Going from null
        // to "" therefore writes "".
        if (!TextUtils.equals(oldStr, newStr)) {
            mValues.put(columnName, newStr);
        }
    }

    /** Updates an existing job. */
    void updateJobAndOrg(String oldJob, String newJob,
            String oldOrg, String newOrg, Uri dataUri) {

        mValues.clear();

        // The organization row is deleted only when both new values are empty. Otherwise only the
        // columns that differ are written, and an emptied one is written as given.
        if (Strings.isEmpty(newJob) &&
                Strings.isEmpty(newOrg)) {
            // No job or organization
            sLog.v("delete old job ", oldJob, " at ", oldOrg);
            addDeleteOp(dataUri);
        } else {
            updateIfNotEqual(Organization.TITLE, oldJob, newJob);
            updateIfNotEqual(Organization.COMPANY, oldOrg, newOrg);

            if (mValues.size() > 0) {
                sLog.v("update job and org ", oldJob, ",", oldOrg, " to ", newJob, ",", newOrg);
                addUpdateOp(dataUri);
            }
        }

    }

    /** Updates an existing address. */
    void updateAddress(CPContactAddress address, String oldStreet, String oldPostalCode,
            String oldRegion, String oldLocality, String oldCountry, Uri dataUri) {

        mValues.clear();

        // A null address, or one with all five fields empty, deletes the row.
        if ((address == null) ||
            (Strings.isEmpty(address.getStreet()) &&
                Strings.isEmpty(address.getPostalCode()) &&
                Strings.isEmpty(address.getRegion()) &&
                Strings.isEmpty(address.getLocality()) &&
                Strings.isEmpty(address.getCountry())))
        {
            // Address is empty so delete it
            sLog.v("delete old address ", oldStreet, ", ", oldPostalCode, ", ",
                    oldRegion, ", ", oldLocality, ", ", oldCountry);
            addDeleteOp(dataUri);
        } else {

            updateIfNotEqual(StructuredPostal.STREET, oldStreet, address.getStreet());
            updateIfNotEqual(StructuredPostal.POSTCODE, oldPostalCode, address.getPostalCode());
            updateIfNotEqual(StructuredPostal.REGION, oldRegion, address.getRegion());
            // Locality is stored in the CITY column.
            updateIfNotEqual(StructuredPostal.CITY, oldLocality, address.getLocality());
            updateIfNotEqual(StructuredPostal.COUNTRY, oldCountry, address.getCountry());

            if (mValues.size() > 0) {
                sLog.v("update address ", oldStreet, ", ", oldPostalCode, ", ",
                        oldRegion, ", ", oldLocality, ", ", oldCountry, " to ", address);
                addUpdateOp(dataUri);
            }
        }
    }

    /** Updates an existing SMS address. */
    void updateSms(String oldSms, String newSms, Uri uri) {

        sLog.d("updateSms");
        mValues.clear();

        if (!Strings.isEmpty(newSms)) {
            sLog.v("update SMS Address");
            if (!TextUtils.equals(oldSms, newSms)) {
                sLog.v("update SMS Address ", oldSms, " to ", newSms);
                mValues.put(Note.NOTE, newSms);
                addUpdateOp(uri);
            }
        }
        else {
            sLog.v("delete SMS Address ", oldSms);
            addDeleteOp(uri);
        }

    }

    /** Updates an existing Chat Address. */
    void updateChatAddress(String oldChatAddress, String newChatAddress, Uri uri) {

        sLog.d("updateChatAddress");
        mValues.clear();

        if (!Strings.isEmpty(newChatAddress)) {
            sLog.v("update Chat Address");
            if (!TextUtils.equals(oldChatAddress, newChatAddress)) {
                sLog.v("update Chat Address ", oldChatAddress, " to ", newChatAddress);
                mValues.put(Im.DATA1, newChatAddress);
                addUpdateOp(uri);
            }
        }
        else {
            sLog.v("delete Chat Address ", oldChatAddress);
            addDeleteOp(uri);
        }

    }

    /** Updates an existing photo. */
    void updatePhoto(byte[] oldPhoto, byte[] newPhoto, Uri uri) {

        sLog.d("updatePhoto");
        mValues.clear();

        if (newPhoto != null) {
            sLog.v("update photo");
            // Compares content, not references. A null old photo and a non-null new one always
            // count as a change.
            if (!Arrays.equals(oldPhoto, newPhoto)) {
                sLog.v("update photo with new data");
                mValues.put(Photo.PHOTO, newPhoto);
                addUpdateOp(uri);
            }
        }
        else {
            sLog.v("delete photo");
            addDeleteOp(uri);
        }

    }

    /** Updates an existing nickname. */
    void updateNickname(String oldNickname, String newNickname, Uri uri) {

        sLog.d("updateNickname");
        mValues.clear();

        if (!Strings.isEmpty(newNickname)) {
            sLog.v("update nickname");
            if (!TextUtils.equals(oldNickname, newNickname)) {
                sLog.v("update nickname ", oldNickname, " to ", newNickname);
                mValues.put(Nickname.NAME, newNickname);
                addUpdateOp(uri);
            }
        }
        else {
            sLog.v("delete nickname ", oldNickname);
            addDeleteOp(uri);
        }

    }

    /** Updates an existing phone number. */
    void updatePhone(String oldPhone, String newPhone, int oldIsDefault, int newIsDefault, Uri uri) {

        sLog.d("updatePhone");

        // If we're deleting it, add a delete operation
        if (Strings.isEmpty(newPhone)) {
            sLog.v("delete phone number ", oldPhone);
            addDeleteOp(uri);
            return;
        }

        mValues.clear();

        // See if the phone number has been updated
        sLog.v("update phone number");
        // As with email, a change of default flag alone rewrites the number and both primary
        // flags.
        if (!TextUtils.equals(newPhone, oldPhone) ||
            newIsDefault != oldIsDefault)
        {
            // Guarded so the boolean arguments aren't boxed for a log line that won't be written.
            if (sLog.isLoggingVerbose()) {
                sLog.v("update phone number ", oldPhone, " (", (oldIsDefault != 0), ") to ", newPhone, " (", (newIsDefault != 0), ")");
            }
            mValues.put(CommonDataKinds.Phone.NUMBER, newPhone);
            mValues.put(Phone.IS_PRIMARY, newIsDefault);
            mValues.put(Phone.IS_SUPER_PRIMARY, newIsDefault);
            addUpdateOp(uri);
        }

    }

    /** Adds an insert operation into the batch. */
    private void addInsertOp() {

        // Existing contact: each data row names the known raw contact ID directly. New contact:
        // the ID isn't known until the batch runs, so the back reference below supplies it.
        if (!mIsNewContact) {
            mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBuilder = newInsertCpo(
                ContactsContract.Data.CONTENT_URI, mYield);
        mBuilder.withValues(mValues);
        if (mIsNewContact) {
            // Fills RAW_CONTACT_ID from the result of the raw contact insert queued by the
            // constructor. This only works if that insert sits at mBackReference in the same
            // batch.
            mBuilder.withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID,
                    mBackReference);
        }
        // Only the first data operation this object queues allows a yield. After that, yield stays
        // off so the rest of this contact's operations run without one.
        mYield = false;
        mBatchOperation.add(mBuilder.build());
        // Marks the contact as having pending changes for hasPendingUpdates.
        mContactUpdated = true;
    }

    /**
     * Adds an update operation into the batch.
     * @param uri The URL of the contact to update.
     */
    private void addUpdateOp(Uri uri) {
        mBuilder = newUpdateCpo(uri, mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
        mContactUpdated = true;

    }

    /**
     * Adds a delete operation into the batch.
     * @param uri The URL of the contact to delete.
     */
    private void addDeleteOp(Uri uri) {
        mBuilder = newDeleteCpo(uri, mYield);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
        mContactUpdated = true;
    }

    /**
     * Create a new ContentProviderOperation according to the parameters
     * @param uri the URL to perform this operation on.
     * @param yield whether we can yield to another thread at this point.
     * @return the builder object
     */
    private Builder newInsertCpo(Uri uri, boolean yield) {
        // Every insert, update and delete goes through addCallerIsSyncAdapterParameter, so the
        // whole batch carries the same sync adapter flag.
        return ContentProviderOperation.newInsert(
                addCallerIsSyncAdapterParameter(uri)).
                withYieldAllowed(yield);
    }

    private Builder newUpdateCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newUpdate(
                addCallerIsSyncAdapterParameter(uri)).
                withYieldAllowed(yield);
    }

    private Builder newDeleteCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newDelete(
                addCallerIsSyncAdapterParameter(uri)).
                withYieldAllowed(yield);
    }

    /**
     * Add the CALLER_IS_SYNCADAPTER flag to a Uri, set as specified by
     * isSyncAdapter.
     * @param uri The original uri
     * @param isSyncAdapter If true, then caller is a sync adapter
     * @return uri The uri with added query parameter.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncAdapter) {
        // Allow sync adapter setting of fields such as dirty, note that this gets applied to
        // the Groups table as well as others, despite the "contacts only" limit of the param.
        return uri.buildUpon()
                  .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                                        String.valueOf(isSyncAdapter))
                  .build();
    }

    /**
     * Uses the flag fixed when this object was constructed.
     */
    private Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return addCallerIsSyncAdapterParameter(uri, mIsSyncAdapter);
    }
}
