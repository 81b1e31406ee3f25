/*
 * Loads the members of one group contact as contact-list rows on a background thread and narrows
 * them by the filter text when there is one. It relies on ContactsFilterLoader for the filter
 * prefix (mPrefix) and filterContacts, and it reloads each time it is started instead of reusing a
 * previous result.
 */
package com.cysadex.groupcontacts.frontend;

import android.content.Context;

import com.cysadex.contacts.frontend.ContactsFilterLoader;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

class GroupContactMemberLoader extends ContactsFilterLoader {

    private static final Logger sLog = new Logger(GroupContactMemberLoader.class);

    private final Context mContext;
    private final long mGroupContactId;

    public GroupContactMemberLoader(Context context,
                                    long groupContactId,
                                    String filter) {
        super(context, filter);

        mContext = context;
        mGroupContactId = groupContactId;
    }

    @Override
    public List<ContactsListData> loadInBackground() {
        sLog.i("Loading group contact members");

        List<ContactsListData> groupContactMembers = GroupContactManager.getGroupContactMembersAsContactsListData(mContext, mGroupContactId);

        // An empty prefix skips filtering, so every member is returned.
        if (!Strings.isEmpty(mPrefix)) {
            groupContactMembers = filterContacts(groupContactMembers, 0L);
        }

        return groupContactMembers;
    }

    @Override
    protected void onStartLoading() {
        sLog.i("onStartLoading forceLoad");

        super.onStartLoading();

        // Forcing a load on every start means members are read again from GroupContactManager each
        // time the loader starts, even if a result is already held.
        forceLoad();
    }

    @Override
    protected void onReset() {
        // After the base class resets, any load in progress is stopped.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}
