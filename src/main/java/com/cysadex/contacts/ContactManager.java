/*
 * Keeps the Android contacts provider in step with a list of contacts supplied by a
 * ContactSyncOperation, and offers helpers for group upkeep and diagnostic dumps. syncContacts
 * makes two passes: it first makes sure the account's group exists and queues an add or update for
 * each incoming contact into a BatchOperation, then queries the account's raw contacts and passes
 * any whose source ID is not among the incoming UIDs to deleteContact. updateContact and
 * deleteContact read each raw contact's dirty, deleted and source-ID columns to decide whether to
 * write locally or to call syncOperation.updateServer instead. A static volatile flag lets
 * stopAllActions end a running sync's loops early, and a lazily built rolling log file is shared
 * through a static accessor.
 */
package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;
import com.cysadex.log.RollingLogFile;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Responsible for adding/updating/removing contacts from the Android contacts
 * database.
 */
public class ContactManager {

    /**
     * The log file written to by the Contact Manager
     */
    public static final String LOG_FILE_NAME = "contacts.log";

    /**
     * The size of the log file written to by the Contact Manager
     */
    private static final long LOG_FILE_SIZE = 100000;

    /**
     * The logger for this class
     */
    private static final Logger sLog = new Logger(ContactManager.class);

    /**
     * Rolling log file to write log messages to
     */
    private static RollingLogFile sLogFile;

    /**
     * Stop the sync immediately; use when the process is about to be killed off
     */
    private static volatile boolean sExitNow;

    /**
     * Selection with two placeholders, filled with the account type and a source ID, so a server
     * UID maps to at most the first matching raw contact of this account type whatever the account
     * name; used by lookupRawContact.
     */
    private static final String RAW_CONTACT_SELECTION = RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.SOURCE_ID + "=?";

    /**
     * Snapshot of the DIRTY, DELETED and SOURCE_ID columns of one raw contact, filled by
     * lookupRawContactStates. If no row is found the defaults stay false, false and null, so a
     * missing row is treated as clean and not deleted.
     */
    private static class RawContactStates {
        boolean mIsDirty;
        boolean mIsDeleted;
        String  mSourceId;

        @Override
        public String toString() {
            // Used only for the verbose log line written after the states are read.
            return "Dirty: " + mIsDirty
                    + ", Deleted: " + mIsDeleted
                    + ", SourceID: " + mSourceId;
        }
    }

    /**
     * Immutable copy of one Groups row as read by findGroup: the row ID as a string, whether the
     * DELETED column was "1", and the title.
     */
    private static class AndroidGroup {
        private final String mId;
        private final boolean mDeleted;
        private final String mTitle;

        /**
         * Values are stored exactly as read from the cursor; the ID is later appended to
         * Groups.CONTENT_URI as a path segment.
         */
        AndroidGroup(String id, boolean deleted, String title) {
            mId = id;
            mDeleted = deleted;
            mTitle = title;
        }

        public boolean isDeleted() {
            return mDeleted;
        }

        /**
         * Kept as a string because ensureGroupExists both returns it and appends it to a URI
         * without converting it.
         */
        public String getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Creates the shared rolling log file on first call and returns the same instance afterwards;
     * the method is synchronized on the class so two threads calling it at once cannot each build
     * one.
     */
    public synchronized static RollingLogFile getRollingLogFile(Context context) {
        if (sLogFile == null) {
            sLogFile = new RollingLogFile(context, LOG_FILE_NAME, LOG_FILE_SIZE);
        }

        return sLogFile;
    }

    /**
     * Sets the volatile flag that both syncContacts loops check once per iteration. syncContacts
     * clears the flag when it starts, so a call made before a sync begins has no effect on that
     * sync; only a sync already running is stopped.
     */
    public static void stopAllActions() {
        sExitNow = true;
    }

    /**
     * Synchronize the Accession contacts with the Android phonebook.<br>
     * synchronized so that only one sync occurs at a time.
     *
     * @param context the Context used to access resources but <b>NOT</b> used
     * to access the ContactsInterface object for handling UI driven changes
     * @param syncOperation the SyncOperation interface to get the contacts from
     */
    public synchronized void syncContacts(Context context, ContactSyncOperation syncOperation) {
        // Without contacts permission the method returns at once, before the exit flag is reset
        // and before any query is made.
        PermissionsHelper helper = new PermissionsHelper(syncOperation.getContext(), null);
        if (!helper.haveContactPermissions(syncOperation.getContext())) {
            sLog.i("We do not have contacts permission. Not syncing contacts.");
            return;
        }

        // Start a request
        sLog.i("In syncContacts for ", syncOperation);

        // Reset the exit request. If we wanted to stop all contact operations until the process
        // goes away set to true
        sExitNow = false;

        // Get the Accession contacts
        Contact[] contacts = syncOperation.getContacts();

        // Get the details of the rolodex and the local groups
        ContentResolver resolver = syncOperation.getContext().getContentResolver();

        // Only SQLiteException is caught below; any other runtime exception from the provider or
        // the batch propagates to the caller.
        try {
            // First pass - apply changes to contacts in Accession's contact batch
            int addCount = 0;
            // updateCount sums the 0 or 1 results of updateContact, so it counts contacts whose
            // update actually queued changes, not contacts visited.
            int updateCount = 0;
            // processedCount is bumped for matched updates, for adds and for each contact passed
            // to deleteContact, but not in the branch that completes a pending contact.
            int processedCount = 0;
            // With an empty contact array the group lookup and the update pass are skipped, yet
            // the delete pass still runs with an empty map, so every raw contact matched by the
            // query goes to deleteContact. For example, 0 incoming contacts and 3 matching rows
            // gives 3 deleteContact calls.
            if (contacts.length != 0) {
                // Make sure the group exists and get its ID
                String group = ensureGroupExists(resolver, syncOperation);

                // Walk the Accession contacts
                BatchOperation batchOperation = new BatchOperation(resolver, "sync update contacts");
                // One BatchOperation collects all adds and updates; a return on the exit flag
                // leaves any operations not yet flushed by maybeExecute unapplied.
                for (Contact contact : contacts) {
                    if (sExitNow) {
                        sLog.i("Stop update loop due to exit request");
                        return;
                    }

                    // An excluded contact is still placed in contactMap during the delete pass, so
                    // its raw contact, if any, is kept rather than deleted.
                    if (syncOperation.excludeContact(contact)) {
                        sLog.d("Ignore ourselves in the BG");
                        continue;
                    }

                    // Update/insert one contact
                    sLog.d("Update or insert contact");
                    // lookupRawContact returns 0 when no raw contact has this UID as its source
                    // ID, so 0 serves as the not-found marker here.
                    long rawContactId = lookupRawContact(resolver, contact.getUID());
                    if (rawContactId != 0) {
                        // Contact found in db.  Update the contact with any
                        // changes.
                        sLog.d("Update contact");
                        // The trailing true marks this as a sync operation, which lets
                        // updateContact defer to the server when the local row is dirty.
                        updateCount += updateContact(context, resolver, contact, rawContactId,
                                batchOperation, true, syncOperation);
                        // Counted as processed even when updateContact queued nothing and returned
                        // 0.
                        processedCount++;
                    } else {
                        // This is a new contact or one which was added through the UI before a
                        // server-sync, in which case it is pending without a UID.
                        sLog.d("New contact - add or update");
                        // A contact created locally before the server assigned it a UID cannot be
                        // found by source ID; getPendingContact supplies the local copy so its raw
                        // contact row is updated instead of a duplicate being added.
                        Contact existing = syncOperation.getPendingContact(contact);
                        if (existing != null) {
                            // We have already added this contact to the phonebook but not got the
                            // UID for it. Update by adding a new UID to the contact.
                            sLog.d("Fill in UID for matching new contact");
                            // Updating the existing row lets ensureUIDInDB write the server UID
                            // into its source ID, which is what makes later syncs find it by
                            // lookupRawContact.
                            updateCount += updateContact(context, resolver, contact,
                                    existing.getRawContactID(), batchOperation, true, syncOperation);
                            // The pending entry is completed as soon as the update is queued,
                            // before the batch is applied.
                            syncOperation.completePendingContact(existing);
                        } else {
                            // Add a new contact
                            sLog.d("Add new contact");
                            // New rows are tied to the group found or created above, and the
                            // trailing true inserts them as the sync adapter.
                            addContact(context, syncOperation.getAccountName(), contact, group,
                                    batchOperation, true);
                            addCount += 1;
                            processedCount++;
                        }
                    }
                    // Called for every contact that was not excluded, whichever of the three
                    // branches ran.
                    syncOperation.maybeAddToImRoster(contact);

                    // Gives the BatchOperation a chance to apply what it has queued so far, so a
                    // large contact list is not held as one huge batch.
                    batchOperation.maybeExecute();
                }
                // Applies whatever is still queued once the loop finishes normally.
                batchOperation.execute();
            }

            // Second pass: now walk the rolodex deleting any contacts that aren't in Accession's
            // contacts list.

            BatchOperation deleteOperation = new BatchOperation(resolver, "sync delete contacts");

            // Find all contacts which are on the Rolodex group. Be a little
            // paranoid also about the account type; we don't want to delete
            // contacts managed by other sync adapters.

            Uri uri = RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME, syncOperation.getAccountName())
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE)
                    .build();

            // deleteCount sums deleteContact results, which are 1 only when a delete was actually
            // queued.
            int deleteCount = 0;
            // Sized from the incoming array only as a capacity hint; it collects the IDs of every
            // raw contact passed to deleteContact.
            ArrayList<Long> deletedContactIds = new ArrayList<Long>(contacts.length);
            // The URI's account name and type query parameters limit the query to this account's
            // rows, and syncOperation adds its own selection on top; column 0 is _ID and column 1
            // is SOURCE_ID.
            try (Cursor cursor = ManagedCursor.query(
                    resolver,
                    uri,
                    new String[] {
                            BaseColumns._ID,
                            RawContacts.SOURCE_ID
                    },
                    syncOperation.getSelection(),
                    syncOperation.getSelectionArgs(),
                    null)) {

                // Keyed by UID, so when two incoming contacts share a UID the later one replaces
                // the earlier in the map.
                Map<String, Contact> contactMap = new HashMap<String, Contact>(contacts.length);
                for (Contact contact : contacts) {
                    contactMap.put(contact.getUID(), contact);
                }

                // A null cursor skips the loop, so nothing is deleted and the batch executed below
                // is empty.
                while (cursor != null && cursor.moveToNext()) {
                    if (sExitNow) {
                        sLog.i("Stop delete loop due to exit request");
                        return;
                    }

                    sLog.v("Check contact to delete");

                    // Indices follow the projection above: 0 is the raw contact _ID, 1 is its
                    // SOURCE_ID.
                    String sourceId = cursor.getString(1);
                    long androidRawContactId = cursor.getLong(0);

                    // A raw contact with no source ID matches only if some incoming contact had a
                    // null UID, since HashMap accepts a null key; otherwise it is treated as
                    // absent from the server list.
                    Contact accessionContact = contactMap.get(sourceId);
                    // Records the Android row ID on the incoming contact object, so the contacts
                    // array later passed to onContactsUpdated carries it.
                    if (accessionContact != null) {
                        // The contact has been synced from Accession -- no need to delete from this
                        accessionContact.mRawContactId = androidRawContactId;
                    } else {
                        sLog.d("Delete contact");

                        // A full server is passed as deleteContact's allowDelete argument, letting
                        // a dirty local contact be deleted instead of pushed to the server.
                        boolean isServerFull = syncOperation.isServerFull();
                        deleteCount += deleteContact(syncOperation.getContext()
                                                                  .getContentResolver(),
                                                     androidRawContactId,
                                                     deleteOperation,
                                                     true,
                                                     syncOperation,
                                                     isServerFull);
                        // Counted as processed even if deleteContact chose to update the server
                        // instead of deleting.
                        processedCount++;
                        // The ID is recorded whatever deleteContact returned, including when it
                        // called updateServer rather than queuing a delete.
                        deletedContactIds.add(androidRawContactId);

                        // Flushes queued deletes early in the same way as the update pass.
                        deleteOperation.maybeExecute();
                    }
                }
            }

            // Delete any contacts that need deleting
            deleteOperation.execute();

            // Reached only when both loops finished without an exit request; the counts describe
            // operations queued, not rows the provider reported as changed.
            sLog.i("Processed ", processedCount,
                   ", added ", addCount,
                   ", updated ", updateCount,
                   ", deleted ", deleteCount,
                   " contacts");

            // ContactMergeManager is fetched from the Koin container at this point rather than
            // held in a field; it is not told of the sync when either loop returns early or an
            // SQLiteException is caught.
            KoinJavaComponent.get(ContactMergeManager.class).onContactsUpdated(deletedContactIds, contacts);
        } catch (SQLiteException e) {
            // The exception is logged and swallowed, so the caller sees a normal return; the
            // comment below relies on a later sync redoing the work.
            sLog.exception("Hit exception applying contact changes: ", e);
            // We failed to complete. We'll try again next time.
        }
    }

    /**
     * Returns the first Groups row owned by this app's account type, the given account name and
     * the given source ID, or null when there is none or the query gives a null cursor.
     */
    private AndroidGroup findGroup(ContentResolver resolver,
                                   String accountName,
                                   String uid) {
        sLog.d("findGroup");
        // Column order matters: the AndroidGroup constructor reads index 0 as the ID, 1 as DELETED
        // and 2 as TITLE.
        final String[] GROUPS_PROJECTION = new String[] {
                Groups._ID,
                Groups.DELETED,
                Groups.TITLE
        };

        AndroidGroup found = null;
        try (Cursor cursor = ManagedCursor.query(resolver,
                Groups.CONTENT_URI,
                GROUPS_PROJECTION,
                Groups.ACCOUNT_TYPE + "=? AND " +
                Groups.ACCOUNT_NAME + "=? AND " +
                Groups.SOURCE_ID + "=?",
                new String[] {
                    Constants.ACCOUNT_TYPE,
                    accountName,
                    uid
                },
                null)) {
            if (cursor != null) {
                sLog.d("Got group query result");
                // Duplicate groups are only logged; the first row the cursor returns is the one
                // used.
                if (cursor.getCount() > 1) {
                    sLog.w("Multiple matching groups");
                }
                if (cursor.moveToNext()) {
                    sLog.d("Found group");
                    // DELETED is compared as the string "1", so any other value, including "0",
                    // counts as not deleted.
                    found = new AndroidGroup(cursor.getString(0),
                                             cursor.getString(1).equals("1"),
                                             cursor.getString(2));
                }
            }
        }
        return found;
    }

    /**
     * Returns the Android row ID of the sync operation's group, creating it if missing. An
     * existing group that is marked deleted is restored and a changed title is rewritten;
     * otherwise a new group is inserted as the sync adapter. The ID is then used by addContact for
     * group membership.
     */
    public String ensureGroupExists(ContentResolver resolver, ContactSyncOperation operation) {
        sLog.d("ensureGroupExists");
        String accountName = operation.getAccountName();
        String uid = operation.getGroupSourceId();
        String title = operation.getGroupTitle();
        // Visibility is applied only when a group is inserted; an existing group's visibility is
        // left as it is.
        int visible = operation.isGroupVisible() ? 1 : 0;
        int updated;

        String androidGroupId;
        AndroidGroup foundGroup = findGroup(resolver, accountName, uid);
        if (foundGroup != null) {
            androidGroupId = foundGroup.getId();
            if (foundGroup.isDeleted()) {
                // The update URI carries no caller-is-sync-adapter parameter, unlike the insert
                // below.
                Uri groupUri = Uri.withAppendedPath(Groups.CONTENT_URI, androidGroupId);
                ContentValues values = new ContentValues(1);
                values.put(Groups.DELETED, "0");
                updated = resolver.update(groupUri, values, null, null);
                // Exactly one row is expected; any other count is only logged and the existing ID
                // is still returned.
                if (updated != 1) {
                    sLog.e("Updated ", updated, " marking group: '", androidGroupId, "' ",
                            "as not deleted: ", accountName, ":", title, ":", uid);
                }
            }
            // The title is rewritten only when it differs, so an unchanged title costs no provider
            // write.
            if (!title.equals(foundGroup.getTitle())) {
                sLog.i("Updating title from ", foundGroup.getTitle(), " to ", title);
                Uri groupUri = Uri.withAppendedPath(Groups.CONTENT_URI, androidGroupId);
                ContentValues values = new ContentValues(1);
                values.put(Groups.TITLE, title);
                updated = resolver.update(groupUri, values, null, null);
                // As with the undelete, a row count other than 1 is logged but does not stop the
                // method.
                if (updated != 1) {
                    sLog.e("Updated ", updated, " refereshing group title: '", androidGroupId, "' ",
                            accountName, ":", title, ":", uid);
                }
            }
        } else {
            sLog.d("Add group ", title, " with source ID ", uid);

            // Insert the group as the sync adapter
            Uri uri = ContactOperations.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI, true);

            // Sized for the five values put below: account type, account name, title, source ID
            // and visibility.
            ContentValues values = new ContentValues(5);
            values.put(Groups.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
            values.put(Groups.ACCOUNT_NAME, accountName);
            values.put(Groups.TITLE, title);
            values.put(Groups.SOURCE_ID, uid);
            values.put(Groups.GROUP_VISIBLE, visible);

            Uri result = resolver.insert(uri, values);
            // The new group's row ID is read from the last path segment of the URI the provider
            // returns for the inserted row.
            androidGroupId = result.getLastPathSegment();
        }
        return androidGroupId;
    }

    /**
     * Deletes the group matching this account type, the operation's account name and group source
     * ID straight through the resolver rather than through a batch. Anything other than exactly
     * one deleted row, whether 0 or several, is logged as an error.
     */
    public void deleteGroup(ContentResolver resolver, ContactSyncOperation operation) {
        String accountName = operation.getAccountName();
        String uid = operation.getGroupSourceId();
        int deleted = resolver.delete(Groups.CONTENT_URI,
                Groups.ACCOUNT_TYPE + "=? AND " +
                Groups.ACCOUNT_NAME + "=? AND " +
                Groups.SOURCE_ID + "=?",
                new String[] {
                Constants.ACCOUNT_TYPE,
                accountName,
                uid
                });
        if (deleted != 1) {
            sLog.e("Deleted ", deleted, " when deleting",
                    accountName, ":", uid);
        } else {
            sLog.i("Deleted contact group: ", accountName, ":", uid);
        }

    }

    /**
     * Add a contact to a group & the phonebook under a given account type and
     * name.
     */
    public void addContact(Context context,
                           String accountName,
                           Contact contact,
                           String groupId,
                           BatchOperation operation,
                           boolean isSyncOperation) {
        // A ContactOperations built without a raw contact ID describes a new raw contact under the
        // given account; each add call below contributes to that one insert in the shared batch.
        sLog.d("Add contact to DB: ", contact.toFullString());
        ContactOperations contactOp = new ContactOperations(contact, accountName,
                operation, isSyncOperation);

        contactOp.addName(contact.getGivenName(),
                contact.getFamilyName());

        contactOp.addNickname(contact.getNickname());

        // Now link the created contact to the appropriate group
        contactOp.addGroupMembership(groupId);

        contactOp.addJobAndOrg(contact.getJobTitle(),
                contact.getOrganization());

        // Add the phone numbers
        boolean homePrimary  = "Home".equals(contact.getPreferredPhone());
        boolean workPrimary  = "Work".equals(contact.getPreferredPhone());
        boolean cellPrimary  = "Cell".equals(contact.getPreferredPhone());
        boolean faxPrimary   = "Fax".equals(contact.getPreferredPhone());
        boolean otherPrimary = "Other".equals(contact.getPreferredPhone());
        boolean email1Primary = "Email1".equals(contact.getPreferredEmail());
        boolean email2Primary = "Email2".equals(contact.getPreferredEmail());

        // In this branch all five phone kinds are passed as null, whereas updateContact nulls only
        // the work and other numbers for the same condition.
        if (isBgAndNoPhoneService(context, contact)) {
            // If we don't have phone service then don't let the phone dialler see ANY numbers
            contactOp.addPhone(null, Phone.TYPE_HOME, homePrimary);
            contactOp.addPhone(null, Phone.TYPE_WORK, workPrimary);
            contactOp.addPhone(null, Phone.TYPE_MOBILE, cellPrimary);
            contactOp.addPhone(null, Phone.TYPE_FAX_WORK, faxPrimary);
            contactOp.addPhone(null, Phone.TYPE_OTHER, otherPrimary);
        } else {
            // Each stored number gets its own type constant; updateContact later relies on these
            // types to match existing phone rows to the contact's fields.
            contactOp.addPhone(contact.getHomePhone(), Phone.TYPE_HOME, homePrimary);
            contactOp.addPhone(contact.getWorkPhone(), Phone.TYPE_WORK, workPrimary);
            contactOp.addPhone(contact.getCellPhone(), Phone.TYPE_MOBILE, cellPrimary);
            contactOp.addPhone(contact.getFax(), Phone.TYPE_FAX_WORK, faxPrimary);
            contactOp.addPhone(contact.getOtherPhone(), Phone.TYPE_OTHER, otherPrimary);
        }

        // Add a numerically addressible IM
        contactOp.addSms(contact.getSms());

        // Add a chat address
        contactOp.addChatAddress(contact.getChatAddress());

        // Add the Email info
        contactOp.addEmail(contact.getEmail1(), Email.TYPE_WORK, email1Primary);
        // Email1 is stored as TYPE_WORK and Email2 as TYPE_OTHER; updateContact recognises
        // existing email rows by exactly these two types.
        contactOp.addEmail(contact.getEmail2(), Email.TYPE_OTHER, email2Primary);

        // Add the address information
        contactOp.addAddress(contact.getHomeAddress(), StructuredPostal.TYPE_HOME);
        // Home and work addresses are added as separate structured postal rows distinguished only
        // by type.
        contactOp.addAddress(contact.getWorkAddress(), StructuredPostal.TYPE_WORK);
    }

    /**
     * Update a contact.
     */
    public int updateContact(Context context,
                             ContentResolver resolver,
                             Contact contact,
                             long rawContactId,
                             BatchOperation operation,
                             boolean isSyncOperation,
                             ContactSyncOperation syncOperation) {
        // Merges one incoming contact into an existing raw contact. It reads the stored data rows,
        // queues an update for each row whose kind it recognises, then queues adds for kinds that
        // had no row. During a sync a dirty row is changed only if the stored data is equivalent
        // to the incoming contact; otherwise syncOperation.updateServer is called. Returns 1 if
        // any change was queued and 0 otherwise.
        sLog.d("updateContact");
        // Cache the fields which are flagged as "primary". Only one of the given types is able to be
        // primary at one time.

        boolean homePrimary = "Home".equals(contact.getPreferredPhone());
        // The primary flags are worked out once here and used both for rows that are updated and
        // for rows that are added later.
        boolean workPrimary = "Work".equals(contact.getPreferredPhone());
        boolean cellPrimary = "Cell".equals(contact.getPreferredPhone());
        boolean faxPrimary = "Fax".equals(contact.getPreferredPhone());
        boolean otherPrimary = "Other".equals(contact.getPreferredPhone());
        boolean email1Primary = "Email1".equals(contact.getPreferredEmail());
        boolean email2Primary = "Email2".equals(contact.getPreferredEmail());

        // Passing the raw contact ID makes every queued operation refer to this existing row
        // instead of to a new insert.
        ContactOperations contactOp = new ContactOperations(rawContactId, contact,
                operation, isSyncOperation);

        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        // Both cursors are declared outside the try so that the finally block can close whichever
        // of them were opened.
        Cursor rawContactCursor = null;
        Cursor cursor = null;
        try {
            rawContactCursor = ManagedCursor.query(resolver,
                    rawContactUri,
                    new String[]{ RawContacts.SOURCE_ID });

            // When no raw contact row exists, the whole merge is skipped and the method normally
            // returns 0, since nothing was queued.
            if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
                String uid;
                // The row ID is stored on the contact object so later users of this contact can
                // refer to its Android row.
                contact.mRawContactId = rawContactId;
                sLog.d("Found raw contact");
                // Contact found. Check if the UID for the contact needs to be updated.
                uid = rawContactCursor.getString(0);
                // The stored source ID is compared with the contact's UID, which is how a pending
                // contact added before the server assigned a UID gets that UID written into its
                // row.
                contactOp.ensureUIDInDB(rawContactUri, uid, contact.getUID());

                // Now read all data records for this contact and try to update them with
                // changes from the corresponding edited contact object. The fields can each
                // only be seen once.
                Uri dataUri = Uri.withAppendedPath(rawContactUri,
                        RawContacts.Data.CONTENT_DIRECTORY);
                // Returns every data row of the raw contact with ContactsDataQuery's projection;
                // the loop below reads its columns by ContactsDataQuery index constants.
                cursor = ManagedCursor.query(resolver, dataUri, ContactsDataQuery.PROJECTION);
                if (cursor == null) {
                    sLog.e("Cursor was null for: ", dataUri);
                }

                // createContact reads the same cursor to rebuild the contact as currently stored,
                // which is compared with the incoming contact below when the row is dirty.
                Contact dbStateContact = syncOperation.createContact(rawContactId,
                                                                     uid,
                                                                     cursor);
                // Rewind the cursor so that we can reuse it later.
                if (cursor != null) {
                    // Position -1 puts the cursor before its first row, so the moveToNext loop
                    // below starts again from the first data row.
                    cursor.moveToPosition(-1);
                }

                boolean okToUpdate = false;
                // Read before the decision so that a clean or deleted state can be tested and the
                // dirty flag handed to cleanRawContact afterwards.
                RawContactStates rawContactStates = lookupRawContactStates(
                        resolver, rawContactId);

                // A UI driven change is always safe to apply.
                if (!isSyncOperation) {
                    sLog.d("This is a UI driven change");
                    // The three tests run in order and stop at the first that allows the update: a
                    // UI change, then a clean row, then stored data equivalent to the incoming
                    // contact.
                    okToUpdate = true;
                }
                // If the contact is not dirty then we are safe to update regardless.
                if (!okToUpdate && !rawContactStates.mIsDirty) {
                    sLog.d("No local changes - safe to update");
                    okToUpdate = true;
                }

                // Allow the update to proceed if we currently hold in the DB properties
                // which are identical to the ones in the contact from the server.
                if (!okToUpdate &&
                    dbStateContact.isEquivalentToServerContact(contact)) {
                    sLog.d("Equivalent - safe to update");
                    okToUpdate = true;
                }

                if (okToUpdate) {
                    // The check avoids building the full contact string when debug logging is off.
                    if (sLog.isLoggingDebug()) {
                        sLog.d("About to update contact to DB: ", contact.toFullString());
                    }

                    // Stores the data items we've seen for this contact so that we know when
                    // we have missed data items out
                    String name_given = null;
                    // These locals record what each recognised data row holds. After the loop, a
                    // value still null means no row of that kind was seen, or its value column was
                    // null; either way the matching add below is queued.
                    String name_family = null;
                    String phone_home = null;
                    String phone_work = null;
                    String phone_cell = null;
                    String phone_fax = null;
                    String phone_other = null;
                    String sms = null;
                    String email1 = null;
                    String email2 = null;
                    String chatAddress = null;
                    byte[] photo = null;
                    String nickname = null;
                    String job_title = null;
                    String organization = null;
                    String homeAddressStreet = null;
                    String homeAddressPostcode = null;
                    String homeAddressState = null;
                    String homeAddressCity = null;
                    String homeAddressCountry = null;
                    String workAddressStreet = null;
                    String workAddressPostcode = null;
                    String workAddressState = null;
                    String workAddressCity = null;
                    String workAddressCountry = null;

                    if (cursor != null) {
                        // Each iteration handles one data row; rows of a mime type not tested
                        // below are left untouched.
                        while (cursor.moveToNext()) {
                            // The row's _ID gives the Data URI that each update call targets, so
                            // each queued update changes exactly one data row.
                            long id = cursor.getLong(ContactsDataQuery.COLUMN_ID);
                            String mimeType = cursor.getString(ContactsDataQuery.COLUMN_MIMETYPE);

                            Uri updateUri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                            sLog.d("Process field with mime type ", mimeType);
                            // The stored given and family names are passed along with the incoming
                            // ones so ContactOperations can compare them before queuing a change.
                            if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                                name_family = cursor.getString(ContactsDataQuery.COLUMN_FAMILY_NAME);
                                name_given = cursor.getString(ContactsDataQuery.COLUMN_GIVEN_NAME);
                                contactOp.updateName(updateUri,
                                        name_given, name_family,
                                        contact.getGivenName(), contact.getFamilyName());
                            } else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
                                // Passes stored and incoming nickname to ContactOperations, which
                                // compares them before queuing a write.
                                nickname = cursor.getString(ContactsDataQuery.COLUMN_NICKNAME);
                                contactOp.updateNickname(nickname,
                                        contact.getNickname(), updateUri);
                            } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                                // Job title and company share one Organization row, so both are
                                // read and updated together.
                                job_title = cursor.getString(ContactsDataQuery.COLUMN_JOB_TITLE);
                                organization = cursor.getString(ContactsDataQuery.COLUMN_COMPANY);
                                contactOp.updateJobAndOrg(job_title, contact.getJobTitle(),
                                        organization, contact.getOrganization(), updateUri);
                            } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                                // The phone type picks which contact field the row is compared
                                // with; phone rows with any other type fall through every branch
                                // and are left as they are.
                                int numberType = cursor.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE);
                                // The stored super-primary value and the wanted primary flag are
                                // both passed, so a change in which number is preferred is also
                                // detected.
                                int numbersuperprimary =
                                        cursor.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY);
                                sLog.v("Process phone with type ", numberType);
                                if (numberType == Phone.TYPE_HOME) {
                                    phone_home =
                                            cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                                    contactOp.updatePhone(phone_home, contact.getHomePhone(),
                                            numbersuperprimary, (homePrimary ? 1 : 0), updateUri);
                                } else if (numberType == Phone.TYPE_WORK) {
                                    // For a BGContact with the no-phone-service setting on, the
                                    // wanted work number is null, so ContactOperations sees a
                                    // difference from any stored number.
                                    String work_phone = contact.getWorkPhone();
                                    if (isBgAndNoPhoneService(context, contact)) {
                                        // If we don't have phone service then don't let the phone dialler see
                                        // work numbers
                                        work_phone = null;
                                    }
                                    phone_work =
                                            cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                                    contactOp.updatePhone(phone_work, work_phone, numbersuperprimary,
                                            (workPrimary ? 1 : 0), updateUri);
                                } else if (numberType == Phone.TYPE_MOBILE) {
                                    phone_cell =
                                            cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                                    contactOp.updatePhone(phone_cell, contact.getCellPhone(),
                                            numbersuperprimary, (cellPrimary ? 1 : 0), updateUri);
                                } else if (numberType == Phone.TYPE_FAX_WORK) {
                                    phone_fax =
                                            cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                                    contactOp.updatePhone(phone_fax, contact.getFax(),
                                            numbersuperprimary, (faxPrimary ? 1 : 0), updateUri);
                                } else if (numberType == Phone.TYPE_OTHER) {
                                    // Same nulling as for the work number, applied to the
                                    // other-phone row.
                                    String other_phone = contact.getOtherPhone();
                                    if (isBgAndNoPhoneService(context, contact)) {
                                        // If we don't have phone service then don't let the phone dialler see
                                        // other numbers
                                        other_phone = null;
                                    }
                                    phone_other =
                                            cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                                    contactOp.updatePhone(phone_other, other_phone, numbersuperprimary,
                                            (otherPrimary ? 1 : 0), updateUri);
                                }

                            } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                                // The SMS value is kept in the contact's Note row, so a Note row
                                // is treated as the SMS field.
                                sms =
                                        cursor.getString(ContactsDataQuery.COLUMN_NOTE_SMS);
                                contactOp.updateSms(sms, contact.getSms(), updateUri);
                            } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                                // Only TYPE_WORK and TYPE_OTHER rows are matched, to Email1 and
                                // Email2 respectively; other email types are left alone.
                                int emailType =
                                        cursor.getInt(ContactsDataQuery.COLUMN_EMAIL_TYPE);
                                int emailsuperprimary =
                                        cursor.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY);

                                sLog.v("Process email with type ", emailType);
                                if (emailType == Email.TYPE_WORK) {
                                    email1 = cursor.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);
                                    contactOp.updateEmail(email1, contact.getEmail1(),
                                            emailsuperprimary, (email1Primary ? 1 : 0), updateUri);
                                } else if (emailType == Email.TYPE_OTHER) {
                                    email2 = cursor.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);
                                    contactOp.updateEmail(email2, contact.getEmail2(),
                                            emailsuperprimary, (email2Primary ? 1 : 0), updateUri);
                                }

                            } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                                    // Home and work addresses are told apart by type; all five
                                    // parts are read so the add test after the loop can tell
                                    // whether any part was stored.
                                    int addressType = cursor.getInt(ContactsDataQuery.COLUMN_ADDRESS_TYPE);
                                    sLog.v("Process address with type ", addressType);
                                    if (addressType == StructuredPostal.TYPE_HOME) {
                                        homeAddressStreet = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_STREET);
                                        homeAddressPostcode = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_POSTCODE);
                                        homeAddressState = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_REGION);
                                        homeAddressCity = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_CITY);
                                        homeAddressCountry = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_COUNTRY);
                                        contactOp.updateAddress(contact.getHomeAddress(),
                                                homeAddressStreet,
                                                homeAddressPostcode,
                                                homeAddressState,
                                                homeAddressCity,
                                                homeAddressCountry,
                                                updateUri);
                                    } else if (addressType == StructuredPostal.TYPE_WORK) {
                                        workAddressStreet = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_STREET);
                                        workAddressPostcode = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_POSTCODE);
                                        workAddressState = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_REGION);
                                        workAddressCity = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_CITY);
                                        workAddressCountry = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_COUNTRY);
                                        contactOp.updateAddress(contact.getWorkAddress(),
                                                workAddressStreet,
                                                workAddressPostcode,
                                                workAddressState,
                                                workAddressCity,
                                                workAddressCountry,
                                                updateUri);
                                    }

                            } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE) &&
                                       contact.isPhotoResolved()) {
                                // Photo rows are handled only when the contact's photo has been
                                // resolved; otherwise the stored photo is neither compared nor
                                // replaced.
                                photo =
                                        cursor.getBlob(ContactsDataQuery.COLUMN_PHOTO_BLOB);
                                contactOp.updatePhoto(photo, contact.getPhoto(), updateUri);
                            } else if (mimeType.equals("vnd.com.cysadex.accession.android/im")) {
                                // Rows with the app's own chat mime type hold the chat address,
                                // compared with the incoming value before any write.
                                chatAddress =
                                        cursor.getString(ContactsDataQuery.COLUMN_CHAT_ADDRESS);
                                contactOp.updateChatAddress(contact.getChatAddress(),
                                        chatAddress,
                                        updateUri);
                            }
                        }
                    }

                    // Now add any field which isn't already in the DB. The fields can each only
                    // be seen once.

                    if ((name_family == null) && (name_given == null)) {
                        // The name is added only when neither part was seen, since one
                        // StructuredName row holds both.
                        contactOp.addName(contact.getGivenName(),
                                contact.getFamilyName());
                    }

                    // Each phone kind is added only when no row of that type was seen in the loop.
                    if (phone_home == null) {
                        contactOp.addPhone(contact.getHomePhone(), Phone.TYPE_HOME, homePrimary);
                    }

                    if (phone_work == null) {
                        // The same no-phone-service rule applies when the work number is being
                        // added rather than updated.
                        String work_phone = contact.getWorkPhone();
                        if (isBgAndNoPhoneService(context, contact)) {
                            // If we don't have phone service then don't let the phone dialler
                            // see work numbers
                            work_phone = null;
                        }
                        contactOp.addPhone(work_phone, Phone.TYPE_WORK, workPrimary);
                    }

                    if (phone_cell == null) {
                        contactOp.addPhone(contact.getCellPhone(), Phone.TYPE_MOBILE, cellPrimary);
                    }

                    if (phone_fax == null) {
                        contactOp.addPhone(contact.getFax(), Phone.TYPE_FAX_WORK, faxPrimary);
                    }

                    if (phone_other == null) {
                        // The other number is nulled under the same rule before being added.
                        String other_phone = contact.getOtherPhone();
                        if (isBgAndNoPhoneService(context, contact)) {
                            // If we don't have phone service then don't let the phone dialler
                            // see other numbers
                            other_phone = null;
                        }
                        contactOp.addPhone(other_phone, Phone.TYPE_OTHER, otherPrimary);
                    }

                    // Email1 and Email2 are added with the same types the loop uses to recognise
                    // them, so the next sync updates these rows instead of adding again.
                    if (email1 == null) {
                        contactOp.addEmail(contact.getEmail1(), Email.TYPE_WORK,
                                email1Primary);
                    }

                    if (email2 == null) {
                        contactOp.addEmail(contact.getEmail2(), Email.TYPE_OTHER,
                                email2Primary);
                    }

                    if (sms == null) {
                        contactOp.addSms(contact.getSms());
                    }

                    if (chatAddress == null) {
                        contactOp.addChatAddress(contact.getChatAddress());
                    }

                    // A photo is added only when the contact's photo is resolved and no photo row
                    // was read.
                    if ((photo == null) && contact.isPhotoResolved()) {
                        contactOp.addPhoto(contact.getPhoto());
                    }

                    if (nickname == null) {
                        contactOp.addNickname(contact.getNickname());
                    }

                    // Job title and company share one row, so it is added only when both stored
                    // values are null.
                    if ((job_title == null) && (organization == null)) {
                        contactOp.addJobAndOrg(contact.getJobTitle(), contact.getOrganization());
                    }

                    // A home address is added only when every part of it is null, meaning no home
                    // address row was read or every read part was null.
                    if ((homeAddressStreet == null) &&
                            (homeAddressPostcode == null) &&
                            (homeAddressState == null) &&
                            (homeAddressCity == null) &&
                            (homeAddressCountry == null)) {
                        contactOp.addAddress(contact.getHomeAddress(), StructuredPostal.TYPE_HOME);
                    }
                    if ((workAddressStreet == null) &&
                            (workAddressPostcode == null) &&
                            (workAddressState == null) &&
                            (workAddressCity == null) &&
                            (workAddressCountry == null)) {
                        contactOp.addAddress(contact.getWorkAddress(), StructuredPostal.TYPE_WORK);
                    }

                    // If we are processing a sync operation then clean the raw contact.
                    if (isSyncOperation) {
                        sLog.d("Clean raw contact ", rawContactId);
                        // Cleaning is passed the dirty flag read earlier; it is skipped for UI
                        // driven changes.
                        contactOp.cleanRawContact(rawContactUri,
                                rawContactStates.mIsDirty);
                    }
                } else {
                    // The local contact is dirty. As the server should know about your
                    // local changes, update the server instead
                    sLog.i("Update server with local changes");
                    // The local edits are kept and the server is asked to take them instead, so
                    // this contact contributes nothing to the batch.
                    syncOperation.updateServer();
                }
            } else {
                // Only logged; the finally block still closes the raw contact cursor.
                sLog.e("Failed to find raw contact for " + rawContactId);
                cursor = null;
            }
        } finally {
            // Both cursors are closed here whichever path was taken, including the early failure
            // path.
            CloseableUtils.safeClose(rawContactCursor);
            CloseableUtils.safeClose(cursor);
        }
        if (contactOp.hasPendingUpdates()) {
            sLog.d("Updated contact to DB: ", contact.toFullString());
        }
        // Each call contributes at most 1 to the caller's update count, however many fields
        // changed.
        return contactOp.hasPendingUpdates() ? 1 : 0;
    }

    /**
     * Queues removal of one raw contact, or calls syncOperation.updateServer when none of the
     * checks allows it. The checks run in order: a UI driven change, a clean row, a row already
     * marked deleted, a non-empty source ID, and finally allowDelete. Returns 1 when a delete was
     * queued and 0 otherwise.
     */
    public int deleteContact(ContentResolver resolver,
                             long rawContactId,
                             BatchOperation operation,
                             boolean isSyncOperation,
                             ContactSyncOperation syncOperation,
                             boolean allowDelete) {
        sLog.d("deleteContact");
        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        Uri dataUri = Uri.withAppendedPath(rawContactUri, RawContacts.Data.CONTENT_DIRECTORY);

        try (Cursor cursor = ManagedCursor.query(resolver, dataUri, ContactsDataQuery.PROJECTION)) {
            int result = 0;
            // If this is a UI driven change or the contact is not dirty, then we are safe to delete
            // the data
            boolean okToDelete = false;
            // A raw contact that no longer exists reads as clean, so the second check allows the
            // delete.
            RawContactStates rawContactStates = lookupRawContactStates(resolver, rawContactId);

            // A UI driven change is always safe to delete.
            if (!isSyncOperation) {
                sLog.d("This is a UI driven change");
                // The checks below only run while no earlier one has allowed the delete.
                okToDelete = true;
            }

            if (!okToDelete) {
                // If the contact is not dirty then we are safe to delete regardless.
                if (!rawContactStates.mIsDirty) {
                    sLog.d("No local changes - safe to delete");
                    okToDelete = true;
                }
            }

            if (!okToDelete) {
                // If the contact is already marked as deleted then complete the deletion.
                if (rawContactStates.mIsDeleted) {
                    sLog.d("Already marked as deleted by UI - complete deletion");
                    // A row already marked deleted locally is taken as a finished user deletion,
                    // so it is removed whether or not it is dirty.
                    okToDelete = true;
                }
            }

            // A source ID means the server already knew this contact, so a dirty row carrying one
            // is still deleted.
            if (!okToDelete && !Strings.isEmpty(rawContactStates.mSourceId)) {
                sLog.d("Need to delete a locally edited contact");
                okToDelete = true;
            }

            if (!okToDelete && allowDelete) {
                // This branch is reached only for a dirty, undeleted row with no source ID;
                // syncOperation is told a local-only contact was dropped.
                if (allowDelete) {
                    sLog.w("Delete local contact ",
                           rawContactId,
                           " as the server is full");
                    syncOperation.deletedLocalContact();
                    okToDelete = true;
                }
            }

            if (okToDelete) {
                // As the sync adapter the contact is deleted permanently; otherwise it is only
                // marked as deleted.
                Uri permDeleteUri =
                        ContactOperations.addCallerIsSyncAdapterParameter(rawContactUri,
                                isSyncOperation);

                sLog.i("Delete (or mark as) contact for ID ", rawContactId);
                // The delete is added to the caller's batch rather than applied now, and yield is
                // allowed so a long batch can be split at this operation.
                operation.add(ContentProviderOperation.newDelete(permDeleteUri)
                        .withYieldAllowed(true)
                        .build());
                // 1 means queued; the row stays in the provider until the caller executes the
                // batch.
                result = 1;
            } else {
                // The local contact is dirty. Mark it for update on the server instead
                sLog.i("Send update to server");
                // Nothing is deleted locally in this branch, and the method returns 0.
                syncOperation.updateServer();
            }
            return result;
        }
    }

    /**
     * Queues deletion of one group by its row ID into the given batch, as the sync adapter when
     * isSyncOperation is true.
     */
    @SuppressWarnings("unused")
    private void deleteGroup(long groupId, BatchOperation operation,
                                  boolean isSyncOperation) {
        sLog.d("In deleteGroup for ID", groupId);
        Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);
        Uri deleteUri = ContactOperations.addCallerIsSyncAdapterParameter(groupUri,
                isSyncOperation);
        operation.add(ContentProviderOperation.newDelete(deleteUri)
                .withYieldAllowed(true)
                .build());
    }

    /**
     * Logs the groups table, every raw contact with its data rows and aggregate, and the
     * aggregated contact list. The work runs on a new thread, so this method returns at once and
     * the log lines appear later.
     */
    public void dumpAndroidContactsDatabase(final Context context,
                                            final ContactsInterface accessionIf) {
        // Dump out the Android contact groups and deluxe contacts list

        // Run the dump in a background thread.
        Thread thread = new Thread(() -> {

            // First see if there are any deluxe contacts
            List<ContactsListData> deluxeContacts =
                    accessionIf.getAllContactsArray(false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            null);

            // Actually do the dump

            sLog.i("********************* DUMP ANDROID CONTACTS DATABASE BEGIN **********************");
            // Groups are logged first, before any raw contact.
            sLog.i("Android Contact Groups");
            logGroups(context.getContentResolver());

            // The trailing index comments record each column's position; the loop below only uses
            // index 0, the raw contact _ID.
            final String rawContactColumns[] = new String[] {
                    // Data item fields
                    BaseColumns._ID, //0
                    RawContacts.ACCOUNT_NAME, //1
                    RawContacts.ACCOUNT_TYPE, //2
                    RawContacts.SOURCE_ID, //3
                    RawContacts.VERSION, //4
                    RawContacts.DIRTY, //5
                    RawContacts.DELETED, //6
                    RawContacts.CONTACT_ID,  //7
                    RawContacts.AGGREGATION_MODE,  //8
                    RawContacts.SYNC1,  //9
                    RawContacts.SYNC2,  //10
                    RawContacts.SYNC3,  //11
                    RawContacts.SYNC4,  //12
            };

            // Build a map of aggregated contact IDs to lists of raw contacts (used when we dump
            // out the aggregated contact details below)
            Map<Long, String> aggregatedContactMap = new HashMap<Long, String>();

            // Find all contacts
            try (Cursor managedCursor =
                         ManagedCursor.query(context.getContentResolver(),
                                             RawContacts.CONTENT_URI,
                                             rawContactColumns,
                                             "",
                                             null,
                                             null);) {
                // A null cursor is reported as an empty database, and the aggregate map stays
                // empty.
                if (managedCursor != null) {
                    sLog.i("Android Raw Contacts Database (", managedCursor.getCount(),
                            " entries)");

                    // Dump each contact
                    while (managedCursor.moveToNext()) {
                        // logContact returns the aggregated contact ID, or 0 when none was found,
                        // and that ID keys the map of raw contact IDs. For example raw contacts 5
                        // and 9 that both belong to aggregate 3 produce the entry 3 → "5, 9".
                        long colID = logContact(context.getContentResolver(),
                                managedCursor.getLong(0));
                        String existingList = aggregatedContactMap.get(colID);
                        if (existingList == null) {
                            aggregatedContactMap.put(colID, managedCursor.getString(0));
                        } else {
                            aggregatedContactMap.put(colID,
                                    existingList + ", " + managedCursor.getString(0));
                        }
                    }
                } else {
                    sLog.i("Android Raw Contacts Database (no entries)");
                }
            }
            // Each aggregated entry is printed with the raw contact IDs gathered above; an entry
            // none of the logged raw contacts pointed to prints null.
            if (deluxeContacts != null) {
                sLog.i("Android Aggregated Contacts Database (", deluxeContacts.size(),
                        " entries)");
                for (ContactsListData aggregatedContact : deluxeContacts) {
                    sLog.i("  ", aggregatedContact,
                            ", from raw contact IDs: ",
                            aggregatedContactMap.get(Long.valueOf(aggregatedContact.getId())));
                }
            } else {
                sLog.i("Android Aggregated Contacts Database (no entries)");
            }

            sLog.i("********************* DUMP ANDROID CONTACTS DATABASE END ************************");

        });

        // The thread is started and not joined, so callers get no signal when the dump has
        // finished.
        thread.start();
    }

    /**
     * Logs one raw contact row, then its aggregated contact, then its data rows, each as a header
     * line of column names and a line of values. Returns the aggregated contact ID, or 0 when the
     * aggregated row is not found.
     */
    public long logContact(ContentResolver resolver, Long rawContactID) {
        long colID = 0;
        String contactId = null;

        final String contactColumns[] = new String[] {
                // Data item fields
                Contacts._ID, //0
                Contacts.DISPLAY_NAME_PRIMARY, //1
                Contacts.PHOTO_ID, //2
                Contacts.IN_VISIBLE_GROUP, //3
                Contacts.HAS_PHONE_NUMBER, //4
                Contacts.LOOKUP_KEY, //5
        };

        final String rawContactColumns[] = new String[] {
                // Data item fields
                RawContacts._ID, //0
                RawContacts.ACCOUNT_NAME, //1
                RawContacts.ACCOUNT_TYPE, //2
                RawContacts.SOURCE_ID, //3
                RawContacts.VERSION, //4
                RawContacts.DIRTY, //5
                RawContacts.DELETED, //6
                RawContacts.CONTACT_ID,  //7
                RawContacts.AGGREGATION_MODE,  //8
                RawContacts.SYNC1,  //9
                RawContacts.SYNC2,  //10
                RawContacts.SYNC3,  //11
                RawContacts.SYNC4,  //12
        };

        // A fixed set of data columns is dumped, covering DATA1 to DATA10 as well as the literal
        // "group_sourceid" column, so each data row prints in the same column order.
        final String dataColumns[] = new String[] {
                // Data item fields
                Data._ID, //0
                Data.RAW_CONTACT_ID, //1
                Data.MIMETYPE, //2
                Data.IS_SUPER_PRIMARY, //3
                "group_sourceid", //4
                Data.DATA1, //5
                Data.DATA2, //6
                Data.DATA3, //7
                Data.DATA4, //8
                Data.DATA5, //9
                Data.DATA6, //10
                Data.DATA7, //11
                Data.DATA8, //12
                Data.DATA9, //13
                Data.DATA10  //14
        };

        // Selects by _ID, so at most one raw contact row is expected.
        try (Cursor managedCursor = ManagedCursor.query(resolver,
                RawContacts.CONTENT_URI,
                rawContactColumns,
                RawContacts._ID + "=?",
                new String[]{String.valueOf(rawContactID)},
                null)) {
            if (managedCursor != null) {
                if (managedCursor.moveToFirst()) {
                    do {
                        StringBuilder header = new StringBuilder();
                        StringBuilder data = new StringBuilder();
                        header.append("  ");
                        data.append("  ");

                        for (String column : rawContactColumns) {
                            int index = managedCursor.getColumnIndex(column);
                            header.append(column).append(" ");
                            data.append(managedCursor.getString(index)).append(" ");
                            // The CONTACT_ID value is kept because the next query looks up the
                            // aggregated contact with it.
                            if (column.equals(RawContacts.CONTACT_ID)) {
                                // Save contact ID for the aggregated contact below
                                contactId = managedCursor.getString(index);
                            }
                        }
                        sLog.i(header.toString());
                        sLog.i(data.toString());
                        sLog.i("");
                    } while (managedCursor.moveToNext());
                }
            }
        }

        // If it exists display the aggregated entry as well
        try (Cursor contactCursor = ManagedCursor.query(resolver,
                Contacts.CONTENT_URI,
                contactColumns,
                Contacts._ID + "=?",
                new String[]{contactId},
                null)) {
            if (contactCursor != null) {
                if (contactCursor.moveToFirst()) {
                    // Only expect one aggregated contact
                    sLog.i("    Aggregated contact ID: ", contactId);
                    // The aggregated ID is parsed only after a matching Contacts row is found;
                    // otherwise the method keeps returning 0.
                    colID = Long.parseLong(contactId);
                    do {
                        StringBuilder header = new StringBuilder();
                        StringBuilder data = new StringBuilder();
                        header.append("      ");
                        data.append("      ");
                        for (String column : contactColumns) {
                            int index = contactCursor.getColumnIndex(column);
                            header.append(column).append(" ");
                            data.append(contactCursor.getString(index)).append(" ");
                        }
                        sLog.i(header.toString());
                        sLog.i(data.toString());
                        sLog.i("");
                    } while (contactCursor.moveToNext());
                }
            }
        }

        // Now log the data items for the raw contact
        try (Cursor contactCursor = ManagedCursor.query(resolver,
                Data.CONTENT_URI,
                dataColumns,
                Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(rawContactID)},
                null)) {
            if (contactCursor != null) {
                if (contactCursor.moveToFirst()) {
                    sLog.i("    Data");
                    // For data rows the column names are printed once, followed by one line of
                    // values per row.
                    StringBuilder header = new StringBuilder();
                    header.append("      ");
                    for (String column : dataColumns) {
                        header.append(column).append(" ");
                    }
                    sLog.i(header.toString());
                    do {
                        StringBuilder data = new StringBuilder();
                        data.append("      ");
                        for (String column : dataColumns) {
                            int index = contactCursor.getColumnIndex(column);
                            data.append(contactCursor.getString(index)).append(" ");
                        }
                        sLog.i(data.toString());
                        sLog.i("");
                    } while (contactCursor.moveToNext());
                }
            }
        }

        // The returned ID is what dumpAndroidContactsDatabase uses to group raw contacts by
        // aggregate.
        return colID;
    }

    /**
     * Logs every row of the Groups table across all accounts, one header line and one value line
     * per group.
     */
    private void logGroups(ContentResolver resolver) {
        final String groupColumns[] = new String[] {
                Groups._ID,
                Groups.ACCOUNT_NAME,
                Groups.ACCOUNT_TYPE,
                Groups.SOURCE_ID,
                Groups.VERSION,
                Groups.DIRTY,
                Groups.TITLE,
                Groups.SYSTEM_ID,
                Groups.DELETED,
                Groups.GROUP_VISIBLE,
                Groups.SHOULD_SYNC,
                Groups.SYNC1,
                Groups.SYNC2,
                Groups.SYNC3,
                Groups.SYNC4
        };
        // No selection is passed, so groups of other accounts and types appear in the dump too.
        try (Cursor contactCursor = ManagedCursor.query(resolver,
                Groups.CONTENT_URI,
                groupColumns)) {
            if (contactCursor != null) {
                while(contactCursor.moveToNext()) {
                    sLog.i("  Group:");
                    StringBuilder header = new StringBuilder();
                    StringBuilder data = new StringBuilder();
                    header.append("    ");
                    data.append("    ");
                    for (String column : groupColumns) {
                        int index = contactCursor.getColumnIndex(column);
                        header.append(column).append(" ");
                        data.append(contactCursor.getString(index)).append(" ");
                    }
                    sLog.i(header.toString());
                    sLog.i(data.toString());
                    sLog.i("");
                }
            }
        }
    }

    /**
     * Returns the _ID of the first raw contact with this app's account type whose source ID equals
     * the UID, or 0 when none matches or the cursor is null. The account name is not part of the
     * selection.
     */
    public long lookupRawContact(ContentResolver resolver, String uid) {
        long found = 0;
        sLog.d("lookupRawContact for UID: ", uid);

        Cursor rawContactCursor = ManagedCursor.query(resolver,
                RawContacts.CONTENT_URI,
                new String[]{ BaseColumns._ID },
                RAW_CONTACT_SELECTION,
                new String[] {
                        Constants.ACCOUNT_TYPE,
                        uid
                },
                null);
        if (rawContactCursor != null) {
            try {
                if (rawContactCursor.moveToFirst()) {
                    found = rawContactCursor.getLong(0);
                    sLog.d("Found raw contact: ", found);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading it throws.
                rawContactCursor.close();
            }
        }
        return found;
    }

    /**
     * Reads DIRTY, DELETED and SOURCE_ID for one raw contact into a new RawContactStates, leaving
     * the defaults when no row is found or the cursor is null.
     */
    private RawContactStates lookupRawContactStates(ContentResolver resolver,
                                                    Long rawContactId ) {
        sLog.d("lookupRawContactStates");
        RawContactStates states = new RawContactStates();

        final String[] RAW_CONTACTS_PROJECTION = new String[] {
                RawContacts.DIRTY,
                RawContacts.DELETED,
                RawContacts.SOURCE_ID
        };

        try (Cursor cursor = ManagedCursor.query(resolver,
                RawContacts.CONTENT_URI,
                RAW_CONTACTS_PROJECTION,
                BaseColumns._ID + " = ?",
                new String[] { String.valueOf(rawContactId) },
                null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sLog.d("Found raw contact");
                    // A flag counts as set only when the column value is exactly 1.
                    states.mIsDirty = (cursor.getInt(0) == 1);
                    states.mIsDeleted = (cursor.getInt(1) == 1);
                    states.mSourceId = cursor.getString(2);
                }
            }
        }

        sLog.v("Raw contact states: ", states);
        return states;
    }

    /**
     * @return <code>true</code> if the contact's numbers should be hidden as if we don't have phone
     *         service
     */
    private boolean isBgAndNoPhoneService(Context c, Contact contact) {
        // True only for a BGContact when the boolean setting read through Constants.getBoolean is
        // on; the setting defaults to false, so by default no numbers are hidden.
        return (contact instanceof BGContact) &&
                (Constants.getBoolean(c,
                        "com.cysadex.cp.Gamma.NoPhoneService",
                        false));
    }
}
