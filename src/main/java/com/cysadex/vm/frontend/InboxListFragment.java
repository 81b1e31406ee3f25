package com.cysadex.vm.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.StringDef;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.BundleBuilder;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The fragment which shows the list of messages in the inbox, optionally filtered to the list of
 * fax messages or the list of voicemails.
 **/

public class InboxListFragment extends AbstractMessageListFragment
                               implements SwipeRefreshLayout.OnRefreshListener {
    private static final Logger sLog = new Logger(InboxListFragment.class);

    // Keys for things stored in the fragment arguments.
    private static final String KEY_INBOX_TYPE = "key:inbox:type";

    public interface InboxTypes {
        String ALL = "ALL";
        String VOICEMAIL = "VOICEMAIL";
        String FAX = "FAX";

        @Retention(RetentionPolicy.SOURCE)
        @StringDef({ALL, VOICEMAIL, FAX})
        @interface InboxType {}
    }

    /**
     * Callback from {@link InboxListFragment} providing the number of unread voicemails.
     */
    public interface UnreadMessagesCallback {
        /**
         * Parent components can use this to set tab content dependent on the number of
         * unread voicemails.
         * @param unreadMessages The number of unread voicemails.
         */
        void setUnreadVoicemails(int unreadMessages);
    }

    /**
     * Creates inbox fragment displaying list of all fax messages
     */
    public static InboxListFragment faxFragment() {
        // The type goes in the arguments bundle so that it is restored when the system recreates
        // the fragment.
        InboxListFragment fragment = new InboxListFragment();
        Bundle args = BundleBuilder.create()
                .putString(KEY_INBOX_TYPE, InboxTypes.FAX)
                .build();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates inbox fragment displaying list of all voicemail messages.
     */
    public static InboxListFragment voiceMailFragment(UnreadMessagesCallback callback) {
        InboxListFragment fragment = new InboxListFragment();
        // Only the voicemail variant receives the unread-count callback.
        fragment.setUnreadMessagesCallback(callback);

        Bundle args = BundleBuilder.create()
                .putString(KEY_INBOX_TYPE, InboxTypes.VOICEMAIL)
                .build();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates inbox fragment displaying list of all messages (faxes and voicemails).
     */
    @Deprecated
    public static InboxListFragment oldInboxFragment() {
        // There are no arguments, so onCreate leaves mInboxType at ALL.
        return new InboxListFragment();
    }

    // Private members
    private @InboxTypes.InboxType String mInboxType = InboxTypes.ALL;
    private MessageListChangedReceiver mMessageListChangedReceiver;
    private ListView mListView;
    private int mViewIndex;
    private int mViewTop;
    private boolean mRestorePosition;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key also falls back to ALL.
            mInboxType = getArguments().getString(KEY_INBOX_TYPE, InboxTypes.ALL);
        }

        // Register a broadcast receiver to hear when the message list has been updated
        mMessageListChangedReceiver = new MessageListChangedReceiver();
        // Paired with the unregister in onDestroy, so the receiver lives for the whole fragment,
        // not just while it is visible.
        mMessageListChangedReceiver.register(getActivity());
    }

    @Override
    public void onDestroy(){
        mMessageListChangedReceiver.unregister(getActivity());
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the divider so that we get tidy alternate shading on the list items
        mListView = getListView();
        mListView.setDivider(null);

        registerForContextMenu(mListView);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // No action required here
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first child is the topmost visible row, and its top is its pixel offset,
                // negative when it is partly scrolled off. Example: row 12 shown 30px above the
                // edge saves index 12 and top -30.
                View subViewOfListView = mListView.getChildAt(0);

                // Remember which entry is displayed at the top, but don't do this while we're
                // planning to restore the position when we next return to the page, otherwise we
                // may save the wrong position if the onScroll event has a delay in getting here
                if (subViewOfListView != null && !mRestorePosition) {
                    mViewIndex = mListView.getFirstVisiblePosition();
                    mViewTop = subViewOfListView.getTop();
                }
            }
        });
    }

    /**
     * Initialize a newly created fragment after its containing view has been created. This is
     * overridden so we can attach {@link SwipeRefreshLayout.OnRefreshListener}.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh goes through onRefresh to refreshMessages.
        mSwipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        // If we've come back from another page, restore the scroll position of the list
        // (which was saved at the point that the page was launched so that the
        // position is correct even if List View onScroll listeners are running asynchronously)
        if (mRestorePosition) {
            // The position is restored before super.onResume. Clearing the flag lets onScroll
            // record positions again.
            mListView.setSelectionFromTop(mViewIndex, mViewTop);
            mRestorePosition = false;
        }

        super.onResume();
    }

    @Override
    protected Cursor getListCursor() {
        // Unknown values fall back to the whole inbox, as ALL does.
        switch (mInboxType) {
            case InboxTypes.FAX:
                return mMessageListInterface.getFaxMessages(mMailboxId);

            case InboxTypes.VOICEMAIL:
                return mMessageListInterface.getVoicemailMessages(mMailboxId);

            case InboxTypes.ALL:
            default:
                return mMessageListInterface.getInboxMessages(mMailboxId);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // Invalidate the options menu so that it is rebuilt now the service is connected.
        mParent.invalidateOptionsMenu();
    }

    @Override
    protected void addContextMenuItems(ContextMenu menu,
                                       AdapterView.AdapterContextMenuInfo info,
                                       boolean contactExists) {
        // Items appear in the order they are added, which is why the contact item is added last.
        sLog.user("Show Messages context menu");

        // Remove option if not calllable
        maybeAddCallBackMenuItem(menu, info, contactExists);

        // Remove option if not a meeting
        maybeAddInviteToMeetingMenuItem(menu, info, contactExists);

        // Always allow delete
        menu.add(ContextMenu.NONE, MENU_DELETE_MESSAGE, ContextMenu.NONE, getString(
                R.string.menu_delete_message));

        // Remove reply option if not replyable
        maybeAddReplyMenuItem(menu, info, contactExists);

        // Option to mark unread/read depending if item is already read or unread
        if (mAdapter.isRead(info.position)) {
            // Exactly one of mark unread or mark read is added, depending on the row's read
            // state.
            menu.add(ContextMenu.NONE, MENU_MARK_AS_UNREAD, ContextMenu.NONE, getString(
                    R.string.menu_mark_unread));
        } else {
            menu.add(ContextMenu.NONE, MENU_MARK_AS_READ, ContextMenu.NONE,
                    getString(R.string.menu_mark_read));
        }

        // Remove if contact is not found. Done at bottom so it is least likely for user to hit
        maybeAddContactMenuItem(menu, info, contactExists);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        sLog.d("Creating menu bar");

        // Remove menu items we don't want to display on this page.
        menu.removeItem(R.id.call_log_refresh);
        menu.removeItem(R.id.call_log_clear);

        // If the "Deleted items" menu item isn't required, remove it
        if (!mTrashAllowed) {
            menu.removeItem(R.id.voicemail_list_menu_deleted_items);
        }

        FrontendUtils.hideDummyMenuItem(menu);
        FrontendUtils.tintMenuItems(getActivity(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.voicemail_list_menu_mark_all:
                sLog.user("Selected mark all");
                // The list is reloaded only while the fragment is attached.
                mMessageListInterface.markAllMsgsAsRead(mMailboxId);
                // Re-fill view
                if (isAdded()) {
                    getLoaderManager().restartLoader(0, null, this);
                }
                return true;

            case R.id.voicemail_list_menu_deleted_items:
                sLog.user("Selected deleted items");
                launchDeletedItems();
                // Set after launching. From now until onResume, onScroll stops overwriting the
                // saved position.
                mRestorePosition = true;
                return true;

            case R.id.voicemail_list_menu_delete_all:
                sLog.user("Selected delete all");
                 if (mTrashAllowed) {
                     // Trash is allowed, so just delete the messages straight away.
                     reallyDeleteAllMsgs();
                 } else {
                     // Trash isn't allowed, so display a confirmation dialog.
                     FragmentTransaction ft = getFragmentManager().beginTransaction();
                     // The dialog goes on the back stack so Back dismisses it. It has this
                     // fragment as its target, with request code 0.
                     ft.addToBackStack(null);
                     ConfirmDeleteAllDialogFragment fragment =
                             ConfirmDeleteAllDialogFragment.newInstance();
                     fragment.setTargetFragment(this, 0);
                     fragment.show(ft, "ConfirmDeleteAllDialog");

                 }
                 return true;

            case R.id.voicemail_list_menu_refresh:
                refreshMessages();
                return true;

            default:
                boolean result = super.onOptionsItemSelected(item);
                // Set only when the base class actually handled the settings item.
                if (result && item.getItemId() == R.id.menu_settings) {
                    // Save the scroll position of the list now, so that it is restored correctly
                    // next time we come "back" to this page, even if a List View onScroll
                    // listener is in the processing of running asynchronously.
                    mRestorePosition = true;
                }
                return result;
        }
    }

    /**
     * Attempts to refresh both settings and messages.
     */
    private void refreshMessages() {
        sLog.user("Selected refresh");

        // When the action cannot complete, the spinner is stopped here. Otherwise it keeps
        // spinning until the MESSAGE_LIST_CHANGED broadcast clears it.
        if (mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)) {
            mAccountInterface.refreshSettings(mMailboxId, true);
            mMessageListInterface.refreshMsgList(mMailboxId, mFolder, true);

            // Re-fill view
            if (isAdded()) {
                getLoaderManager().restartLoader(0, null, this);
            }

            // Logged only when the refresh was actually started.
            AnalyticsAgent.logEvent("Tab refreshed", "Tab", TabEnum.INBOX);
        } else {
            mSwipeRefresh.setRefreshing(false);
        }

    }

    @Override
    public void onRefresh() {
        refreshMessages();
    }

    /**
     * Launch the page to display the list of deleted items
     */
    private void launchDeletedItems()
    {
        Intent myIntent = new Intent(mParent, DeletedItemsListActivity.class);
        myIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
        startActivity(myIntent);
    }

    /**
     * Deletes immediately with no confirmation. The confirming path for delete all is in
     * onOptionsItemSelected.
     */
    protected void reallyDeleteAllMsgs() {
        mMessageListInterface.deleteAllMsgs(mMailboxId, mFolder);
        // Re-fill view
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private class MessageListChangedReceiver extends AccessionLocalBroadcastReceiver {
        MessageListChangedReceiver() {
            super("com.cysadex.cp.Gamma.MESSAGE_LIST_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Check that the received broadcast is relevant to this class
            if (action.equals(intent.getAction())) {
                // Only the refresh indicator is cleared here; this is what ends a swipe refresh
                // started in refreshMessages.
                sLog.i("Received broadcast that message lists have changed");
                mSwipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    protected boolean needsSync(ContentValues mailbox) {
        // A missing mailbox never triggers a sync.
        if(mailbox == null)
        {
            return false;
        }

        Long lastSyncTime = mailbox.getAsLong("last_mailbox_sync");
        sLog.i("Inbox last sync time: ", lastSyncTime);

        // Any nonzero time, however old, counts as synced. Only a missing or zero time asks for a
        // sync.
        boolean noSyncTime = (lastSyncTime == null || lastSyncTime == 0);
        sLog.i("Inbox needs sync: ", noSyncTime);

        return noSyncTime;
    }

    @Override
    protected void userDeleteMsg(long msgId) {
        // Same rule as delete all: with trash allowed the message is deleted at once, otherwise
        // the user confirms in a dialog first.
        if(mTrashAllowed) {
            sLog.i("Permission not needed - delete message");
            deleteMsg(msgId);

        } else {
            sLog.i("No trash - ask for confirmation");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ConfirmDeleteDialogFragment fragment =
                    ConfirmDeleteDialogFragment.newInstance(msgId);
            fragment.setTargetFragment(this, 0);
            fragment.show(ft, "ConfirmDeleteDialogFragment");
        }
    }

    protected void deleteMsg(long msgId) {
        sLog.i("Delete message " + msgId);
        mMessageListInterface.deleteMsg(mMailboxId, mFolder, msgId);
        // Re-fill view
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    protected int getFolder() {
        return MessagesColumns.FOLDER_INBOX;
    }
}
