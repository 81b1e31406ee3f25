/*
 * Loads the filtered contact list for a loader in the background, reading from a Cache that reuses
 * the last full list when no search prefix is given and every display flag matches.
 * loadInBackground checks the contacts permission, fetches from the cache, then narrows the result
 * by search prefix or excluded contact through filterContacts. deliverResult keeps the result so
 * onStartLoading can hand it back without reloading, or forces a log out when the permission was
 * missing. onReset drops the kept result so the next start loads again.
 */
package com.cysadex.contacts.frontend;

import android.content.Context;

import com.cysadex.contacts.ContactsInterface;
import com.cysadex.log.Logger;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class ContactsListLoader extends ContactsFilterLoader {

    private static final Logger sLog = new Logger(ContactsListLoader.class);

    private final Context mContext;
    private final Cache mCache;
    /**
     * Zero means no contact is excluded; a non-zero id alone is enough to trigger filterContacts.
     */
    private final long mExcludeContactId;
    private final boolean mOnlyShowContactsWithNumbers;
    private final boolean mOnlyShowContactsWithChatAddresses;
    private final boolean mOnlyShowContactsWithChatablePresence;
    private final boolean mOnlyShowContactsWithMeetablePresence;
    private final boolean mShowGroupContacts;
    private final boolean mShowLargeBGContacts;
    private final boolean mGreyOutMergedContacts;
    /**
     * Last delivered list; onStartLoading returns it without reloading until onReset clears it.
     */
    private List<ContactsListData> mCachedResult;
    private final PermissionsHelper permissionsHelper;
    /**
     * Written by loadInBackground and read by deliverResult, so delivery follows the permission
     * seen during the latest load.
     */
    private boolean haveContactsPermission;

    public ContactsListLoader(Context context,
                              Cache cache,
                              String query,
                              long excludeContactId,
                              boolean onlyShowContactsWithNumbers,
                              boolean onlyShowContactsWithChatAddresses,
                              boolean onlyShowContactsWithChatablePresence,
                              boolean onlyShowContactsWithMeetablePresence,
                              boolean showGroupContacts,
                              boolean showLargeBGContacts,
                              boolean greyOutMergedContacts) {
        super(context, query);
        mContext = context;
        mCache = cache;
        mExcludeContactId = excludeContactId;
        mOnlyShowContactsWithNumbers = onlyShowContactsWithNumbers;
        mOnlyShowContactsWithChatAddresses = onlyShowContactsWithChatAddresses;
        mOnlyShowContactsWithChatablePresence = onlyShowContactsWithChatablePresence;
        mOnlyShowContactsWithMeetablePresence = onlyShowContactsWithMeetablePresence;
        mShowGroupContacts = showGroupContacts;
        mShowLargeBGContacts = showLargeBGContacts;
        mGreyOutMergedContacts = greyOutMergedContacts;
        permissionsHelper = new PermissionsHelper(mContext, null);
    }

    @Override
    public List<ContactsListData> loadInBackground() {
        // Stays empty when the permission is missing.
        List<ContactsListData> results = new ArrayList<>();
        haveContactsPermission = permissionsHelper.haveContactPermissions(mContext);

        if (haveContactsPermission) {
            sLog.d("loadInBackground");
            // The prefix is passed along, so a search bypasses the cached full list.
            results = mCache.get(mOnlyShowContactsWithNumbers,
                                 mOnlyShowContactsWithChatAddresses,
                                 mOnlyShowContactsWithChatablePresence,
                                 mOnlyShowContactsWithMeetablePresence,
                                 mShowGroupContacts,
                                 mShowLargeBGContacts,
                                 mGreyOutMergedContacts,
                                 mPrefix);

            // Runs when a prefix or an excluded id is set; results fetched with a prefix are
            // matched against display names again here.
            if (!Strings.isEmpty(mPrefix) || mExcludeContactId != 0) {
                sLog.d("checking search text against contact display names");
                results = filterContacts(results, mExcludeContactId);
            }
        } else {
            sLog.e("It is not possible to get a list of contacts as we do not have " +
                   "the contacts permission. This must have been revoked by the user.");
        }

        return results;
    }

    @Override
    public void deliverResult(List<ContactsListData> result) {
        // Without the permission the result is never delivered; forceLogOut runs instead.
        if (haveContactsPermission) {
            mCachedResult = result;
            super.deliverResult(result);
        } else {
            // The Contacts permission has been revoked by the user, so force the log out from here.
            permissionsHelper.forceLogOut();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCachedResult != null) {
            sLog.d("onStartLoading deliver cached result");
            deliverResult(mCachedResult);
        } else {
            sLog.d("onStartLoading forceLoad");
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops loading before clearing the kept result, so the next onStartLoading calls
        // forceLoad.
        onStopLoading();
        mCachedResult = null;
    }

    /**
     * Keeps the latest prefix-free contact list together with the seven flags it was built with,
     * and can be handed to many loaders. State is guarded by this object's lock, but the slow
     * query runs outside it, so two threads may both query and the last one to store wins.
     */
    public static class Cache {

        private final ContactsInterface mContactsInterface;
        private List<ContactsListData> mData;
        private boolean mLastOnlyWithNumbers;
        private boolean mLastOnlyWithChatAddresses;
        private boolean mLastOnlyWithChatablePresence;
        private boolean mLastOnlyWithMeetablePresence;
        private boolean mLastWithGroupContacts;
        private boolean mLastWithLargeBGContacts;
        private boolean mLastGreyOutMergedContacts;

        public Cache(ContactsInterface contactsInterface) {
            mContactsInterface = contactsInterface;
        }

        public List<ContactsListData> get(boolean onlyWithNumbers,
                                          boolean onlyWithChatAddresses,
                                          boolean onlyWithChatablePresence,
                                          boolean onlyWithMeetablePresence,
                                          boolean withGroupContacts,
                                          boolean withLargeBGContacts,
                                          boolean greyOutMergedContacts,
                                          String namePrefix) {
            boolean attemptCache;
            synchronized (this) {
                // A cache hit needs an empty prefix, a stored list and all seven flags equal to
                // the ones the list was built with.
                attemptCache = (Strings.isEmpty(namePrefix) &&
                                mData != null &&
                                onlyWithNumbers == mLastOnlyWithNumbers &&
                                onlyWithChatAddresses == mLastOnlyWithChatAddresses &&
                                onlyWithChatablePresence == mLastOnlyWithChatablePresence &&
                                onlyWithMeetablePresence == mLastOnlyWithMeetablePresence &&
                                withGroupContacts == mLastWithGroupContacts &&
                                withLargeBGContacts == mLastWithLargeBGContacts &&
                                greyOutMergedContacts == mLastGreyOutMergedContacts);
                if (attemptCache) {
                    return mData;
                }
            }

            // At this point we know we don't have a cached result so get the result ourselves.
            ArrayList<ContactsListData> result =
                    mContactsInterface.getAllContactsArray(onlyWithNumbers,
                                                           onlyWithChatAddresses,
                                                           onlyWithChatablePresence,
                                                           onlyWithMeetablePresence,
                                                           withGroupContacts,
                                                           withLargeBGContacts,
                                                           greyOutMergedContacts,
                                                           namePrefix);

            synchronized (this) {
                // Only prefix-free results are stored, matching the empty-prefix condition for a
                // cache hit.
                if ((namePrefix == null) || namePrefix.isEmpty()) {
                    mData = result;
                    mLastOnlyWithNumbers = onlyWithNumbers;
                    mLastOnlyWithChatAddresses = onlyWithChatAddresses;
                    mLastOnlyWithChatablePresence = onlyWithChatablePresence;
                    mLastOnlyWithMeetablePresence = onlyWithMeetablePresence;
                    mLastWithGroupContacts = withGroupContacts;
                    mLastWithLargeBGContacts = withLargeBGContacts;
                    mLastGreyOutMergedContacts = greyOutMergedContacts;
                }
            }

            return result;
        }

        /**
         * Only the list is cleared; the flags stay, and the next get queries because mData is
         * null.
         */
        public synchronized void invalidate() {
            mData = null;
        }
    }
}
