package com.cysadex.engine;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.ContactsCache;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.log.Logger;

import java.util.ArrayList;

/**
 * The Backend implementation of the ContactsInterface. In particular, this
 * implements the methods to get a cursor on all of the dirty account contacts
 * which have been modified, to determine which contacts to update on the
 * server, the method to get an array of valid contacts, which is used by the UI
 * to display a list of contacts to the user, and the method to get the
 * ContactsHelper API, used by the front end to change contact information in
 * ACS.
 */
class ContactsInterfaceImpl implements ContactsInterface {
    private static final Logger sLog = new Logger(ContactsInterfaceImpl.class);
    private final ContentResolver mContentResolver;
    private final ContactsHelper mContactsHelper;
    private final ContactsCache mContactsCache;

    /**
     * Constructor implementation, creates instances of ContactsHelper and the
     * ContactsCache.
     */
    ContactsInterfaceImpl(EngineContext context) {
        // Only the content resolver is kept from the context; queries below go through it.
        mContentResolver = context.getContentResolver();
        mContactsHelper = new ContactsHelper(context);
        mContactsCache = new ContactsCache(context);
    }

    /**
     * Returns an array list of ContactsListData objects representing all of the
     * contacts in the user's contacts list. This method is implemented using
     * the instance of the ContactsCache class stored in mContactsCache.
     * 
     * @param isAccountContactsAllowed - Is the user COS licenced to see contacts
     * @param isPersonalisedRingAllowed
     * @param isProfileAllowed
     * @param isFindMeFollowMeAllowed
     * @param isBbcallSettingsAllowed
     * @param isBroadworksSettingsAllowed
     * @param ogServiceAvailable
     * @param mailboxNumber the number to obtain contacts for
     * @return an ArrayList containing the ContactsListData objects
     *         corresponding to the user's contacts list.
     */
    @Override
    public ArrayList<ContactsListData> getAllContactsArray(
                                                boolean isAccountContactsAllowed,
                                                boolean isPersonalisedRingAllowed,
                                                boolean isProfileAllowed,
                                                boolean isFindMeFollowMeAllowed,
                                                boolean isBbcallSettingsAllowed,
                                                boolean isBroadworksSettingsAllowed,
                                                boolean ogServiceAvailable,
                                                String mailboxNumber) {
        // Every permission flag is passed through unchanged; the cache alone decides what to
        // include.
        return mContactsCache.getAllContactsArray(isAccountContactsAllowed,
                                                  isPersonalisedRingAllowed,
                                                  isProfileAllowed,
                                                  isFindMeFollowMeAllowed,
                                                  isBbcallSettingsAllowed,
                                                  isBroadworksSettingsAllowed,
                                                  ogServiceAvailable,
                                                  mailboxNumber);
    }

    /**
     * Returns the ContactsHelper API object, which contains methods used by the
     * front end to change contact information in ACS.
     */
    @Override
    public ContactsHelper getHelper() {
        return mContactsHelper;
    }

    /**
     * This method returns a cursor referencing all of the dirty contacts on the
     * contacts list which are to be updated on the server.
     * 
     * @param accountName Account name of the mailbox to query for.
     */

    @Override
    public Cursor getAllDirtyAccountContacts(String accountName) {
        sLog.d("getAllDirtyAccountContacts");
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        // Only the deleted flag, source id and row id are read, which is enough to decide per
        // contact whether to update or delete it on the server.
        String[] PROJECTION = new String[] {
                ContactsContract.RawContacts.DELETED,
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts._ID};
        // The order must match the three ? placeholders: DIRTY equals "1", then account name, then
        // account type. The SYNC1 test takes no argument.
        String[] arguments = new String[] {"1", accountName, Constants.ACCOUNT_TYPE};
        // Rows with a non-null SYNC1 are excluded even when dirty.
        Cursor cursor= ManagedCursor.query(mContentResolver, uri, PROJECTION,
                                    ContactsContract.RawContacts.DIRTY + " = ?" +
                                    " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?" +
                                    " AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?" +
                                    " AND " + ContactsContract.RawContacts.SYNC1 + " is NULL",
                                    arguments, null);
        // A null cursor is logged as zero and still returned as null, so callers must handle null.
        int numDirty = (cursor == null ? 0 : cursor.getCount());
        sLog.i("Found ", numDirty, " dirty contacts");
        // The cursor is returned open and is not closed here; closing it is the caller's job.
        return cursor;
    }

}
