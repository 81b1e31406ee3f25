/*
 * Sets up one group contact's members: whether the screen creates or edits a group is decided in
 * onCreate from the intent. An AsyncTask builds the candidate rows off the main thread, then fills
 * a multiple-choice ListView on the main thread. mCandidates holds one GroupContactMember per row,
 * in the same order as the adapter's names, so a checked row position maps back to a member in
 * saveMembers. In edit mode, Save writes the members and closes the screen at once. In create
 * mode, Save opens the name dialog, and only its positive callback creates the group, saves the
 * members and finishes.
 */
package com.cysadex.groupcontacts.frontend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactsCache;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Gamma.R;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.groupcontacts.GroupContactMember;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Creates a group contact (action ...imaction.CREATE_GROUP_CONTACT, optional extras
 * "GROUP_CONTACT_NAME" and "GROUP_CONTACT_MEMBER") or edits one (action
 * ...imaction.ACTION_EDIT_GROUP_CONTACT, extra "GROUP_CONTACT_ID", and "GROUP_CONTACT_MEMBER" for
 * recipients to add). The user ticks the chat contacts that are members; saving a new group asks
 * for its name first.
 */
public class GroupContactEditActivity extends LoggedInActivity
        implements GroupContactSetNameDialogFragment.GroupContactSetNameDialogFragmentListener {

    private static final Logger sLog = new Logger(GroupContactEditActivity.class);
    /**
     * Item ids for the two menu entries added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_RENAME = 2;

    /**
     * Chooses how Save behaves, and whether the rename item appears.
     */
    private boolean mIsEdit;
    /**
     * Stays -1 when the intent carries no id; it is only used for lookups and saves in edit mode.
     */
    private long mGroupContactId;
    /**
     * Shown in the title and used to pre-fill the name dialog; in create mode it can stay null
     * until the dialog is confirmed.
     */
    private String mName;
    private ListView mListView;
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    /** The chat address and contact ID of each row, in row order. */
    private final List<GroupContactMember> mCandidates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGroupContactId = getIntent().getLongExtra("GROUP_CONTACT_ID", -1L);
        // Any id other than -1 forces edit mode. For example, an id of 7 with no
        // "GROUP_CONTACT_EDIT" flag still edits group 7.
        mIsEdit = getIntent().getBooleanExtra("GROUP_CONTACT_EDIT", false) || mGroupContactId != -1L;
        mName = getIntent().getStringExtra("GROUP_CONTACT_NAME");

        if (mIsEdit) {
            GroupContact groupContact = GroupContactManager.getGroupContact(this, mGroupContactId);
            if (groupContact == null) {
                sLog.w("Group contact to edit does not exist: ", mGroupContactId);
                // The return is needed because finish only schedules the close; without it,
                // onCreate would go on to build a screen for a group that is gone.
                finish();
                return;
            }
            mName = groupContact.getDisplayName();
        }
        // A new group with no name yet gets a generic title.
        setTitle(mName != null ? mName : getString(R.string.group_contact_create_new));

        mListView = new ListView(this);
        // Multiple choice makes the ListView track ticked rows, which saveMembers reads through
        // getCheckedItemPositions.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setContentView(mListView);

        // Contacts and stored members are read in doInBackground, and the views are touched only
        // in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Map<String, String>>() {
            // Chat addresses of current or requested members; the rows with these addresses start
            // ticked.
            private final HashSet<String> mChecked = new HashSet<>();
            // Filled off the main thread and copied into mCandidates only in onPostExecute.
            private final List<GroupContactMember> mRows = new ArrayList<>();

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                // Rows are every contact with a chat address, then any member missing from them.
                Map<String, String> names = new LinkedHashMap<>();
                for (ContactsListData contact : new ContactsCache(GroupContactEditActivity.this)
                        .getAllContactsArray(false, true, false, false, false, false, false, null)) {
                    // The first contact seen for an address wins and later duplicates are skipped,
                    // so each address gets exactly one row.
                    if (contact.getJid() != null && !names.containsKey(contact.getJid())) {
                        names.put(contact.getJid(), contact.getDisplayName());
                        mRows.add(new GroupContactMember(contact.getId(), contact.getJid()));
                    }
                }

                List<IMRecipient> members = new ArrayList<>();
                if (mIsEdit) {
                    members.addAll(GroupContactManager.getGroupContactMembersAsIMRecipients(
                            GroupContactEditActivity.this, mGroupContactId));
                }
                // The extras add recipients on top of the stored members; the list is null when
                // the intent has none.
                ArrayList<IMRecipient> extraMembers = getIntent().getParcelableArrayListExtra("GROUP_CONTACT_MEMBER");
                if (extraMembers != null) {
                    members.addAll(extraMembers);
                }
                for (IMRecipient member : members) {
                    String jid = member.getAddress();
                    mChecked.add(jid);
                    // A member with no matching contact row gets its own row. For example,
                    // contacts A and B plus member C give rows A, B, C, with C ticked.
                    if (!names.containsKey(jid)) {
                        names.put(jid, member.getNameForDisplay(mFormatter));
                        mRows.add(new GroupContactMember(
                                member.getContactId(GroupContactEditActivity.this), jid));
                    }
                }
                // LinkedHashMap keeps insertion order, so names.values() lines up with mRows
                // position by position.
                return names;
            }

            @Override
            protected void onPostExecute(Map<String, String> names) {
                mCandidates.addAll(mRows);
                mListView.setAdapter(new ArrayAdapter<>(GroupContactEditActivity.this,
                        android.R.layout.simple_list_item_multiple_choice,
                        new ArrayList<>(names.values())));
                // Ticks are set by position, which only works because the adapter's rows and
                // mCandidates share one order.
                for (int i = 0; i < mCandidates.size(); i++) {
                    mListView.setItemChecked(i, mChecked.contains(mCandidates.get(i).getJid()));
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.contacts_save_contact)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Renaming needs an existing group, so the item is only offered in edit mode.
        if (mIsEdit) {
            menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.group_contact_set_name_dialog_title);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            sLog.user("Save group contact pressed");
            if (mIsEdit) {
                saveMembers(mGroupContactId);
                finish();
            } else {
                // A new group needs a name before it can be created; the members are saved later
                // in onSetGroupContactNamePositiveClick.
                showSetNameDialog();
            }
            return true;
        } else if (item.getItemId() == MENU_RENAME) {
            sLog.user("Rename group contact pressed");
            showSetNameDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSetNameDialog() {
        GroupContactSetNameDialogFragment.newInstance(this, mName)
            .show(getSupportFragmentManager(), "GroupContactSetNameDialogFragment");
    }

    @Override
    public void onSetGroupContactNamePositiveClick(String name) {
        mName = name;
        setTitle(name);
        // In edit mode only the name changes here; ticks are saved when Save is pressed, and the
        // screen stays open.
        if (mIsEdit) {
            GroupContactManager.setGroupContactDisplayName(this, mGroupContactId, name);
            return;
        }

        GroupContact groupContact = GroupContactManager.createGroupContact(this, name);
        // If creation fails, the screen stays open and no members are written.
        if (groupContact == null) {
            sLog.e("Failed to create group contact");
            return;
        }
        AnalyticsAgent.logEvent("Group Contact created");
        saveMembers(groupContact.getId());
        finish();
    }

    @Override
    public void onSetGroupContactNameNegativeClick() {
        // The group stays as it is, and the user can carry on choosing members.
    }

    /**
     * Sets the ticked rows as the members of the group contact.
     */
    private void saveMembers(long groupContactId) {
        // Only ticked rows are collected, and the full set replaces the group's membership.
        HashSet<GroupContactMember> members = new HashSet<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // If Save runs before onPostExecute, mCandidates is still empty and the set passed on is
        // empty.
        for (int i = 0; i < mCandidates.size(); i++) {
            // SparseBooleanArray.get returns false for positions it has no entry for, so rows that
            // were never touched count as unticked.
            if (checked != null && checked.get(i)) {
                members.add(mCandidates.get(i));
            }
        }
        sLog.i("Set ", members.size(), " members of group contact ", groupContactId);
        GroupContactManager.setGroupContactMembers(this, groupContactId, members);
    }
}
