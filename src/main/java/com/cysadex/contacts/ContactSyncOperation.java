package com.cysadex.contacts;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.cp.Gamma.R;

/**
 * Abstract class which encapsulates a top-level operation to perform against local contact storage,
 * such as a contacts sync with the server.
 */
public abstract class ContactSyncOperation {

    /**
     * Null when built with the constructor that takes no contacts. getContacts then returns null,
     * not an empty array.
     */
    protected final Contact[] mContacts;
    /**
     * String resource ID, not text. getGroupTitle formats it with the brand name.
     */
    protected final int mGroupTitle;
    protected final String mGroupSourceId;
    protected final boolean mIsGroupVisible;
    protected final String mMailboxNumber;

    /**
     * Constructs a ContactSyncOperation to perform against local contact storage.
     * @param groupTitle The string resource for the Group Title field.
     * @param groupSourceId The text to place in the Group Source ID field.
     * @param isGroupVisible Whether the contact group is visible.
     *                       If contacts in this group should have display and sync enabled true,
     *                       if local use only set false
     * @param contacts Array of Contact objects which describe the local representation
     *                 of the contacts and their associated data.
     * @param mailboxNumber String that represents the account name
     */
    public ContactSyncOperation(int groupTitle,
                   String groupSourceId,
                   boolean isGroupVisible,
                   Contact[] contacts,
                   String mailboxNumber)
    {
        mGroupTitle = groupTitle;
        mGroupSourceId = groupSourceId;
        mIsGroupVisible = isGroupVisible;
        mContacts = contacts;
        mMailboxNumber = mailboxNumber;
    }

    /**
     * Convenience constructor for use when we are not associating any
     * contacts with this group.
     */
    public ContactSyncOperation(int groupTitle,
                                String groupSourceId,
                                boolean isGroupVisible,
                                String mailboxNumber)
    {
        mGroupTitle = groupTitle;
        mGroupSourceId = groupSourceId;
        mIsGroupVisible = isGroupVisible;
        // Null rather than an empty array, so callers of getContacts must check for it.
        mContacts = null;
        mMailboxNumber = mailboxNumber;
    }

    Contact[] getContacts() {
        return mContacts;
    }

    String getGroupTitle() {
        Context context = getContext();
        // The title resource is used as a format string with one argument, the brand name. If it
        // has no placeholder, the argument is ignored.
        return context.getString(mGroupTitle, context.getString(R.string.BRAND_NAME));
    }

    String getGroupSourceId() {
        return mGroupSourceId;
    }

    boolean isGroupVisible() {
        return mIsGroupVisible;
    }

    String getAccountName() {
        return mMailboxNumber;
    }

    //
    // Abstract methods
    //

    abstract String getSelection();

    abstract String[] getSelectionArgs();

    abstract Context getContext();

    /**
     * Builds the local Contact for one row of the query defined by getSelection and
     * getSelectionArgs.
     */
    abstract Contact createContact(Long rawContactId, String uid, Cursor data);

    //
    // Virtual methods
    //

    boolean isServerFull() {
        // By default the server is never reported as full.
        return false;
    }

    void updateServer() {
        // do nothing by default - this isn't required by all ContactSyncOperations.
    }

    boolean excludeContact(Contact contact) {
        // include all contacts by default - this isn't required by all ContactSyncOperations.
        return false;
    }

    void maybeAddToImRoster(Contact contact) {
        // do nothing by default - this isn't required by all ContactSyncOperations.
    }

    void deletedLocalContact() {
        // do nothing by default - this isn't required by all ContactSyncOperations.
    }

    // Some Operations have 'Pending' data that needs to be
    // updated after confirmation that the server has indeed
    // accepted the original request.
    Contact getPendingContact(Contact ignored) {
        // Don't require 'pending' data
        return null;
    }

    // If the server accepts the initial offering of
    // pending data then we have a chance to point
    // that data at the server.
    void completePendingContact(Contact pendingContact) {
        // Don't require 'pending' data
    }
}
