/*
 * Lists a group contact's members with their presence, building on IMParticipantsFragment.
 * onAttach reads the intent extras that the rest of the fragment depends on, and onCreateView
 * makes the layout's toolbar the action bar. Loader 0 fetches the members through
 * GroupContactMemberLoader, and onLoadFinished passes them to the adapter and refreshes the menu.
 * onResume checks that the group still exists, updates the title and restarts the loader. The menu
 * actions and the dialog for deleting are handed to GroupContactHelper.
 */
package com.cysadex.groupcontacts.frontend;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Gamma.R;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.frontend.IMParticipantsFragment;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.List;

/**
 * Shows the members of one group contact (the "GROUP_CONTACT_ID" extra), with their presence.
 * Tapping a member views their contact details. Unless the "read only" extra is set, the menu
 * starts a group chat with the members, or edits or deletes the group contact.
 */
public class GroupContactViewDetailsFragment extends IMParticipantsFragment
        implements LoaderManager.LoaderCallbacks<List<ContactsListData>> {

    private static final Logger sLog = new Logger(GroupContactViewDetailsFragment.class);

    private GroupContactViewDetailsAdapter mAdapter;
    private GroupContactHelper mGroupContactHelper;
    private Toolbar mToolbar;
    /**
     * When true, onCreateOptionsMenu adds no items, so none of the group actions are offered.
     */
    private boolean mReadOnly;
    /**
     * -1 when the extra is missing; GroupContactManager then finds no group, and onResume closes
     * the screen.
     */
    private long mGroupContactId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The extras are read in onAttach so that they are set before the loader is created and
        // before onResume checks the group.
        mReadOnly = activity.getIntent().getBooleanExtra("read only", false);
        mGroupContactId = activity.getIntent().getLongExtra("GROUP_CONTACT_ID", -1L);
        mGroupContactHelper = new GroupContactHelper(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without a parent, so the framework adds it to the container itself.
        View v = inflater.inflate(R.layout.im_view_participants_list, null);
        mToolbar = v.findViewById(R.id.group_details_toolbar);
        setupToolbar();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader 0 if there is one, for example after a
        // configuration change, instead of starting a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Swaps the empty-list text that IMParticipantsFragment shows when the group has no
        // members.
        TextView emptyView = (TextView) noItems().findViewById(R.id.emptyText);
        emptyView.setText(R.string.group_contact_empty_dialog_message);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The group may have been renamed, edited or deleted while this screen was hidden.
        GroupContact groupContact = GroupContactManager.getGroupContact(mContext, mGroupContactId);
        // Closing the host activity here stops a deleted group from being shown.
        if (groupContact == null) {
            sLog.i("Group contact ", mGroupContactId, " no longer exists");
            getActivity().finish();
            return;
        }
        mToolbar.setTitle(groupContact.getDisplayName());
        // restartLoader drops the old results and loads again, so members edited elsewhere appear
        // when the screen returns.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setTitleTextAppearance(getActivity(), R.style.toolbar_title);

        // The back arrow is wrapped and tinted with the inverted brand colour, then set as the
        // toolbar's navigation icon.
        Drawable upArrow = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        DrawableCompat.setTint(upArrow, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        mToolbar.setNavigationIcon(upArrow);
        // Tapping the arrow behaves like the system back button.
        mToolbar.setNavigationOnClickListener(l -> getActivity().onBackPressed());
    }

    @Override
    protected void createParticipantsAdapter() {
        // Built once; later service connections keep the adapter and its loaded members.
        if (mAdapter == null) {
            // The adapter receives this fragment along with the context and image loader, and
            // becomes the list's adapter.
            mAdapter = new GroupContactViewDetailsAdapter(mContext, mContactImageLoader, this);
            setListAdapter(mAdapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!mReadOnly) {
            inflater.inflate(R.menu.contact_list_group_context_menu, menu);
            // This screen is already the view, and meetings need IM as well.
            menu.findItem(R.id.group_contact_context_menu_view).setVisible(false);
            menu.findItem(R.id.group_contact_context_menu_start_meeting).setVisible(false);
            FrontendUtils.tintMenuItems(getActivity(), menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem startGroupChat = menu.findItem(R.id.group_contact_context_menu_start_group_chat);
        // The item is null in read-only mode because the menu was never inflated. Otherwise it
        // stays hidden until the adapter holds at least one member.
        if (startGroupChat != null) {
            startGroupChat.setVisible(mAdapter != null && mAdapter.getCount() > 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.group_contact_context_menu_start_group_chat) {
            sLog.user("Start Group Chat with Group Contact pressed");
            // Each action passes the group id on to GroupContactHelper, which does the work.
            mGroupContactHelper.startGroupChatWithGroupContact(getActivity(), mGroupContactId);
        } else if (itemId == R.id.group_contact_context_menu_edit) {
            sLog.user("Edit Group Contact pressed");
            mGroupContactHelper.startEditGroupContactActivity(mGroupContactId);
        } else if (itemId == R.id.group_contact_context_menu_delete) {
            sLog.user("Delete Group Contact pressed");
            mGroupContactHelper.deleteGroupContact(getFragmentManager(), mGroupContactId, getActivity());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ContactsListData member = mAdapter.getItem(position);
        sLog.user("View group contact member ", member.getId());
        // getLookupUri returns null when no contact has that id, and the click is then ignored.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(
                mContext.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, member.getId()));

        // The click is also ignored until both the account and contacts interfaces are available.
        if (contactUri == null || mAccountInterface == null || mContactsInterface == null) {
            sLog.w("Cannot view member ", member.getId());
            return;
        }

        try {
            mContactsInterface.getHelper().startContactDetailsActivity(getActivity(),
                                                                       mMailboxId,
                                                                       contactUri,
                                                                       mAccountInterface);
        } catch (AccountException e) {
            sLog.e("Account error ", e);
            // The exception's own handle method shows the account problem in the host activity.
            e.handle(getActivity());
        }
    }

    @Override
    public Loader<List<ContactsListData>> onCreateLoader(int id, Bundle args) {
        sLog.i("onCreateLoader ", id);
        // The member list comes from mGroupContactId alone; the loader id and args are not used.
        return new GroupContactMemberLoader(mContext, mGroupContactId, null);
    }

    @Override
    public void onLoadFinished(Loader<List<ContactsListData>> loader, List<ContactsListData> members) {
        sLog.i("onLoadFinished, ", members == null ? 0 : members.size(), " members");
        // The adapter is created here too, in case the load finishes before the superclass has
        // asked for it.
        createParticipantsAdapter();
        mAdapter.setContents(members);
        // Refreshes the menu so that onPrepareOptionsMenu re-checks the new member count.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<List<ContactsListData>> loader) {
        // The adapter can still be null if the loader resets before any load finished.
        if (mAdapter != null) {
            mAdapter.setContents(null);
        }
    }
}
