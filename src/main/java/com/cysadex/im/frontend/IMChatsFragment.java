/*
 * A list screen of chat conversations that is abstract over how each row is read. A subclass fixes
 * the query (URI, projection, selection, arguments, sort order) and the options menu through the
 * constructor, and implements per-row accessors that read those columns. In onCreate the image
 * loader, the adapter and two broadcast receivers are set up. onActivityCreated then starts loader
 * 0, and onLoadFinished feeds its cursor to the adapter, while a contacts change restarts that
 * loader. A row's context menu is built in onCreateContextMenu and handled in
 * onContextItemSelected. The two share mContactMainChatAddress, so a selection relies on the menu
 * having been built for that row first.
 */
package com.cysadex.im.frontend;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Banana;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInListFragment;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMExportTask;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.mms.MmsRecipientListActivity;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;
import org.koin.java.KoinJavaComponent;

/**
 * Handles the callbacks of its single loader (id 0), receives results from the change-subject
 * dialog, and reloads the list when the address book changes.
 */
public abstract class IMChatsFragment extends LoggedInListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                   IMSetConversationSubjectDialogFragment.SetConversationSubjectDialogFragmentListener,
                   ContactsChangeListener {
    private static final Logger sLog = new Logger(IMChatsFragment.class);

    /**
     * Bound by ButterKnife in onCreateView. toggleEmptyViews dereferences both views, so it must
     * not run before the view exists.
     */
    @BindView(R.id.empty_message_list) ImageView emptyList;
    @BindView(R.id.emptyText) TextView emptyText;

    private AccessionLocalBroadcastReceiver mClearImageCacheReceiver;
    /**
     * Passed to the adapter in createChatsAdapter. The clear-cache receiver expires its cache, and
     * onDestroy releases it.
     */
    protected AbstractContactImageLoader<Long> mContactImageLoader;
    protected final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);
    protected final ContactDisplayUtils mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);

    /**
     * Taken from getActivity in onCreate. It is the context for the loader, the adapter, the
     * receivers and every activity this fragment starts.
     */
    Context mContext;
    /**
     * The query parts are fixed at construction and passed unchanged to every loader createLoader
     * builds, so a restart runs the same query again.
     */
    final Uri mUri;
    final String[] mProjection;
    final String mSelection;
    final String[] mArgs;
    final String mSortOrder;
    /**
     * Options menu resource. Zero means onCreateOptionsMenu inflates nothing and only tints the
     * menu.
     */
    private final int mMenu;
    /**
     * When true, onListItemClick passes the hosting activity to maybeShowConversation; when false
     * it passes null.
     */
    private final boolean mUseSimpleDisplay;
    /**
     * Set once loader 0 has been initialised. onContactsUpdated checks it so that a contacts
     * change arriving earlier does not restart a loader that was never started.
     */
    private boolean mContactDetailsLoaderInitialized;
    private IMChatsAdapter mAdapter;
    /**
     * Holds at most one export at a time. A new export cancels the previous one, and onDestroy
     * cancels any that is still running.
     */
    private IMExportTask mIMExportTask;
    /**
     * Set to null after unregistering in onDestroy, so the null check there keeps it from being
     * unregistered twice.
     */
    private ContactsChangeReceiver mContactsChangeReceiver;

    // First chat address of the contact whose context menu is being shown. Reset each time a
    // context menu is created.
    private String mContactMainChatAddress;

    /**
     * Stores each argument by reference as given. A menu of 0 turns off this fragment's options
     * menu items.
     */
    IMChatsFragment(Uri uri,
            String[] projection, String select, String[] args, String sortOrder, int menu, boolean useSimpleDisplay) {
        mUri = uri;
        mProjection = projection;
        mSelection = select;
        mArgs = args;
        mSortOrder = sortOrder;
        mMenu = menu;
        mUseSimpleDisplay = useSimpleDisplay;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // mContext must be set here, before the image loader, adapter and receivers below use it.
        mContext = getActivity();

        // The image loader has to exist before createChatsAdapter, because the adapter is handed
        // this instance. The Handler is bound to the thread that runs onCreate.
        mContactImageLoader = new IDContactImageLoader(mContext, new Handler(),
                                                   AbstractContactImageLoader.ImageSize.SMALL);
        createChatsAdapter();
        setListAdapter(mAdapter);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // On each CLEAR_IMAGE_CACHE local broadcast, expires the contact image cache so photos are
        // loaded again the next time rows bind.
        mClearImageCacheReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.im.action.CLEAR_IMAGE_CACHE") {
            @Override
            public void onReceive(Context context, Intent intent) {
                mContactImageLoader.expireCache();
            }
        };
        mClearImageCacheReceiver.register(mContext);

        // Registers this fragment as the listener, so a contacts change reaches onContactsUpdated
        // and reloads the list.
        mContactsChangeReceiver = new ContactsChangeReceiver(this);
        mContactsChangeReceiver.register(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.chat_list, container, /* attachToRoot */ false);

        // Fills emptyList and emptyText from the inflated layout. Both are needed later by
        // toggleEmptyViews.
        ButterKnife.bind(this, view);

        return view;
    }

    private void createChatsAdapter() {
        mAdapter = new IMChatsAdapter(mContext, mContactImageLoader, mContactDisplayUtils, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sLog.d("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Long-press on a row opens a context menu. onCreateContextMenu only builds items when the
        // view id is android.R.id.list.
        registerForContextMenu(getListView());
    }

    /**
     * Shows both empty-state views when there is no adapter or it has no rows, and hides both
     * otherwise. It is called from onStart, onResume, onLoaderReset, and from onLoadFinished only
     * while resumed.
     */
    private void toggleEmptyViews() {
        if ((mAdapter == null) || mAdapter.isEmpty()) {
            emptyList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            emptyList.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getListView().setContentDescription("Chat list");
        toggleEmptyViews();
    }

    /**
     * inflate with a non-null root attaches im_log_empty_view to the list's parent and returns
     * that parent. The child with android.R.id.empty is then looked up inside it.
     */
    protected View noItems() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View parent = inflater.inflate(R.layout.im_log_empty_view, (ViewGroup)getListView().getParent());
        return parent.findViewById(android.R.id.empty);
    }

    /**
     * Unregisters both receivers first, so no cache-clear or contacts broadcast reaches a loader
     * or adapter being torn down. Then it releases the image loader and stops any export before
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        mClearImageCacheReceiver.unregister(mContext);
        if (mContactsChangeReceiver != null) {
            mContactsChangeReceiver.unregister(mContext);
            mContactsChangeReceiver = null;
        }
        mContactImageLoader.onDestroy();
        cancelIMExportTask();
        super.onDestroy();
    }

    /**
     * Calls cancel with true and drops the reference, so the next export starts a fresh task.
     */
    private void cancelIMExportTask() {
        if (mIMExportTask != null) {
            mIMExportTask.cancel(true);
            mIMExportTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        // A null divider removes the separator lines between rows.
        getListView().setDivider(null);
        // Id 0 is the only loader. initLoader reuses an existing loader with that id instead of
        // querying again, and onCreateLoader ignores the id and arguments.
        getLoaderManager().initLoader(0, null, this);
        mContactDetailsLoaderInitialized = true;

        Intent intent = getActivity().getIntent();
        Uri uri = intent.getData();

        if (uri != null) {
            String scheme = uri.getScheme();
            "smsto".equals(scheme);
        }
    }

    /**
     * Reads the clicked row through the subclass accessors. Only the first conversation id is
     * passed on as the conversation to show, while the whole array is logged.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        IMConversationType conversationType = getConversationType(cursor);

        Long contactId = getContactId(cursor);

        String[] conversationIds = getConversationIds(cursor);
        String conversationId = conversationIds[0];

        sLog.user("Clicked to chat with: ", Arrays.toString(conversationIds), " contact: ", contactId);

        IMHelper.maybeShowConversation(mContext,
                                       preventChat(cursor),
                                       conversationType,
                                       contactId,
                                       null,
                                       conversationId,
                                       mUseSimpleDisplay ? getActivity() : null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        sLog.i("onCreateLoader ", id);
        return createLoader();
    }

    /**
     * Builds a new loader from the constructor's query parts on each call. It serves both
     * initLoader and the restartLoader in onContactsUpdated.
     */
    IMChatsCursorLoader createLoader() {
        return new IMChatsCursorLoader(mContext, mUri, mProjection, mSelection, mArgs, mSortOrder);
    }

    /**
     * The image cache is expired before the swap, so rows bound from the new cursor fetch fresh
     * contact photos. Empty views are toggled only while resumed; otherwise onResume does it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        sLog.i("onLoadFinished ", loader.getId(), " size ", data.getCount());
        // Expire the cache so contact photos get refreshed.
        mAdapter.expireImageCache();
        mAdapter.swapCursor(data);
        if (isResumed()) {
            toggleEmptyViews();
        }
    }

    /**
     * Swapping in null drops the adapter's hold on the old cursor, and the list then shows as
     * empty.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        sLog.i("onLoaderReset ", loader.getId());
        mAdapter.swapCursor(null);
        toggleEmptyViews();
    }

    /**
     * Inflates chats_context_menu and then sets each item's visibility for the pressed row.
     * mContactMainChatAddress is reset to null first, so an address from a previously pressed row
     * cannot leak into add participants. Only onPrepareContextMenuGeneral fills it in again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        sLog.d("add context menu for view ", v);

        if (v.getId() == android.R.id.list) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.chats_context_menu, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor cursor = (Cursor) mAdapter.getItem(info.position);
            mContactMainChatAddress = null;

            String[] conversationIds = getConversationIds(cursor);

            // The group IM branch is taken only when group IM is enabled and the first id is a
            // room id. Everything else, including group MMS, goes through the general branch.
            if (IMHelper.isGroupIMEnabled(getActivity()) &&
                    GroupChatManager.isGroupChatRoomId(conversationIds[0])) {
                onPrepareContextMenuGroupIM(menu, cursor, conversationIds[0]);
            } else {
                onPrepareContextMenuGeneral(menu, cursor, conversationIds);
            }

            // Export is hidden for roster requests. Otherwise its title is taken from
            // ResourceVariants.
            MenuItem exportHistoryItem = menu.findItem(R.id.chats_context_export_history);

            if (!isRosterRequest(cursor)) {
                exportHistoryItem.setTitle(ResourceVariants.get(R.string.menu_export_chat_history));
            } else {
                exportHistoryItem.setVisible(false);
            }
        }
    }

    // Prepares the context menu for conversations that aren't group IM chat rooms
    // (1-1 chats and group MMS conversations).
    private void onPrepareContextMenuGeneral(
            ContextMenu menu, Cursor cursor, String[] conversationIds) {

        // Recipients give the fallback display name for conversations without a contact, and
        // decide whether this is a group MMS.
        List<JidRosterEntry> recipients = getRecipients(cursor);
        boolean rosterRequest = isRosterRequest(cursor);
        boolean isMultipleContacts =
                getConversationType(cursor) == IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS;

        Long contactId = getContactId(cursor);
        // A contact id of 0 is treated the same as null: the conversation has no contact.
        boolean hasContactId = (contactId != null) && (contactId != 0);

        String displayName = "";
        String contactName = "";
        boolean hasMainChatAddress = false;

        // Find the conversation recipient's contact name (if they have a contact)
        // and primary chat address
        //
        if (hasContactId) {
            Uri contactDetailsUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

            try {
                displayName = mContactDisplayUtils.getDisplayName(contactDetailsUri);
                List<String> chatAddresses = mContactDisplayUtils.getChatAddresses(contactDetailsUri);

                // Only the first chat address counts as the main one. It is kept in the field
                // because the add participants selection is handled later, in
                // onContextItemSelected.
                if (!chatAddresses.isEmpty()) {
                    hasMainChatAddress = true;
                    mContactMainChatAddress = chatAddresses.get(0);
                }
            } catch (ContactNotFoundException e) {
                // On a missing contact the name becomes empty and hasMainChatAddress stays false,
                // which hides add participants.
                sLog.e("Contact not found, finishing.  Look-up key: " + contactDetailsUri);
                displayName = "";
            }
        } else {
            // Without a contact, a multiple-contact conversation shows the first recipient's name.
            // Otherwise the name is looked up from the first conversation id among the recipients.
            if (isMultipleContacts) {
                displayName = recipients.get(0).getDisplayName();
            } else {
                displayName = IMUtils.getDisplayName(conversationIds[0], recipients);
            }
        }

        // More than one recipient means a group MMS, and null recipients count as not a group. For
        // example, recipients named A and B give the header "A, B" and show view participants.
        boolean isGroupMms = recipients != null && recipients.size() > 1;
        if (isGroupMms) {
            // build recipients list (for use as a placeholder display name in MMS group chats only)
            sLog.i("onPrepareContextMenuGeneral, group MMS");

            for (JidRosterEntry contactItem : recipients ) {
                // The separator is added only before the second and later names, so the result
                // never starts with a comma.
                if (contactName.length() > 0) {
                    contactName += ", ";
                }

                contactName += contactItem.displayName;
            }
            sLog.i("contactName: ", contactName);

            menu.setHeaderTitle(contactName);
            menu.findItem(R.id.chats_context_view_participants).setVisible(true);
        } else {
            contactName = displayName;
            menu.setHeaderTitle(contactName);
            menu.findItem(R.id.chats_context_view_participants).setVisible(false);
        }

        // "Add participants" needs group IM and a contact with a chat address.
        boolean hideAddParticipants = !IMHelper.isGroupIMEnabled(getActivity()) ||
                                       rosterRequest ||
                                       !hasContactId ||
                                       !hasMainChatAddress;

        // Add participants is hidden if any one of the four conditions above fails.
        menu.findItem(R.id.chats_context_add_participants).setVisible(!hideAddParticipants);
        menu.findItem(R.id.chats_context_delete).setVisible(!rosterRequest);
        // Save to contacts is offered only for a single recipient that has no contact and is
        // neither a roster request nor a multiple-contact conversation.
        menu.findItem(R.id.chats_context_save_contact).setVisible(
                !rosterRequest && !hasContactId && !isMultipleContacts && (recipients.size() <= 1));
        menu.findItem(R.id.chats_context_view_contact).setVisible(hasContactId && !isMultipleContacts);
        // These items apply only to group IM rooms, so they are always hidden in this branch.
        menu.findItem(R.id.chats_context_leave).setVisible(false);
        menu.findItem(R.id.chats_context_change_subject).setVisible(false);
        menu.findItem(R.id.chats_context_mute_conversation).setVisible(false);
        menu.findItem(R.id.chats_context_unmute_conversation).setVisible(false);
        menu.findItem(R.id.chats_context_create_group_contact).setVisible(false);
        // The name is passed through LogHasher before logging, while the jid is logged as is.
        sLog.user("Show context menu for 1-1 chat, jid: ", conversationIds[0],
                ", name: ", LogHasher.logHasher(contactName));
    }

    // Prepares the context menu for a group IM chat room
    private void onPrepareContextMenuGroupIM(ContextMenu menu, Cursor cursor, String conversationId) {
        // A room has no contact name, so its subject becomes the menu header.
        String subject = GroupChatManager.getGroupChatSubject(getActivity(), conversationId);
        menu.setHeaderTitle(subject);

        // A group chat has no single contact to view or save.
        menu.findItem(R.id.chats_context_view_contact).setVisible(false);
        menu.findItem(R.id.chats_context_save_contact).setVisible(false);

        // Column 11 holds the user's own status in the room; only statuses 0 and 1 count as active.
        int myStatus = cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_STATUS_JOINED);
        // Room actions need the user to be active: leave, change subject and add participants
        // depend on it, and create group contact also needs group contacts enabled.
        boolean iAmActive = (myStatus == IMDBDefinition.GroupChatTable.STATUS_JOINED) ||
                            (myStatus == IMDBDefinition.GroupChatTable.STATUS_CREATED);
        menu.findItem(R.id.chats_context_leave).setVisible(iAmActive);
        menu.findItem(R.id.chats_context_change_subject).setVisible(iAmActive);
        menu.findItem(R.id.chats_context_add_participants).setVisible(iAmActive);
        menu.findItem(R.id.chats_context_create_group_contact).setVisible(
                iAmActive && IMHelper.isGroupContactsEnabled(mContext) );

        if (iAmActive) {
            // A nonzero notifications column means muted, so exactly one of mute and unmute is
            // shown. Mute writes 1 and unmute writes 0 below, which matches this check.
            boolean isGroupChatMuted = (cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_NOTIFICATIONS) != 0);
            menu.findItem(R.id.chats_context_mute_conversation).setVisible(!isGroupChatMuted);
            menu.findItem(R.id.chats_context_unmute_conversation).setVisible(isGroupChatMuted);
        } else {
            menu.findItem(R.id.chats_context_mute_conversation).setVisible(false);
            menu.findItem(R.id.chats_context_unmute_conversation).setVisible(false);
        }
        sLog.user("Show context menu for group chat: ", conversationId,
                ", subject: ", LogHasher.logHasher(subject));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // if this is the current hidden tab, refuse to do anything
        if (!getUserVisibleHint()) {
            // Context item selections are offered to each fragment in turn. Returning false lets
            // another tab's fragment handle an item that was not raised from this one.
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The row is looked up by the position the menu was opened for. conversationIds and
        // groupChat are read once and shared by all cases, and an empty cursor skips every case
        // and falls through to super.
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        String[] conversationIds = getConversationIds(cursor);
        boolean groupChat = getIsGroupChat(cursor);

        if (cursor.getCount() > 0) {

            switch (item.getItemId()) {

            case R.id.chats_context_save_contact:
                sLog.user("Save to Contacts");

                // The first conversation id is used as the address to save.
                String[] chatArgs = getConversationIds(cursor);
                IMHelper.addContact(mContactsInterface.getHelper(),
                                    getActivity(), mMailboxId, chatArgs[0]);
                return true;

            case R.id.chats_context_create_group_contact:
                sLog.user("Create group contact");

                String subject = GroupChatManager.getGroupChatSubject(mContext, conversationIds[0]);
                // Copies the recipients into a new ArrayList, giving a modifiable list instead of
                // the fixed-size view that Arrays.asList returns.
                ArrayList<IMRecipient> participants = new ArrayList<>(Arrays.asList(getIMRecipients(cursor)));
                new GroupContactHelper(mContext).createGroupContact(subject, participants);
                return true;

            case R.id.chats_context_view_contact:
                Long contactId = getContactId(cursor);
                sLog.user("View contact: ", contactId);
                // With no contact (null or 0) nothing is opened, but true is still returned, so
                // the selection counts as handled.
                if ((contactId != null) && (contactId != 0)) {
                    IMHelper.viewContact(getActivity(),
                                         getContactId(cursor),
                                         preventChat(cursor),
                                         groupChat,
                                         /* startedFromIMConversationScreen */ false);
                    return true;
                }
                return true;

            case R.id.chats_context_delete:
                sLog.user("Delete Conversation maybe");
                // The two dialogs differ only in their text. Both delete every conversation id of
                // the row and share one don't-ask key, so a single "don't ask again" choice covers
                // both kinds.
                if (groupChat) {
                    ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                        this,
                        R.string.menu_delete_conversation,
                        R.string.im_confirm_delete_group_conversation_dialog_text,
                        R.string.im_confirm_delete_conversation_dialog_yes_button_text,
                        (dialog, which) -> IMFragment.deleteConversation(getActivity(), conversationIds),
                        "com.cysadex.cp.Gamma.DontAskDeleteConversation");
                    newFragment.show();
                } else {
                    ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                        this,
                        R.string.menu_delete_conversation,
                        R.string.im_confirm_delete_conversation_dialog_text,
                        R.string.im_confirm_delete_conversation_dialog_yes_button_text,
                        (dialog, which) -> IMFragment.deleteConversation(getActivity(), conversationIds),
                        "com.cysadex.cp.Gamma.DontAskDeleteConversation");
                    newFragment.show();
                }
                return true;

            case R.id.chats_context_export_history:
                sLog.user("Export conversation");
                // Any running export is cancelled before the new one starts, which keeps at most
                // one in flight.
                cancelIMExportTask();
                mIMExportTask = new IMExportTask(mContext, conversationIds);
                mIMExportTask.execute();
                return true;

            case R.id.chats_context_view_participants:

                Intent intent;
                // With group IM off, participants are listed from the row's remote jids. With it
                // on, they are listed by the first conversation id.
                if (!IMHelper.isGroupIMEnabled(mContext)) {
                    String[] remoteJids = getRemoteJids(cursor);
                    intent = new Intent(mContext, MmsRecipientListActivity.class);
                    intent.putExtra("remote jids", remoteJids);

                } else {
                    intent = new Intent(mContext, IMViewParticipantsActivity.class);
                    intent.putExtra("conversation id", conversationIds[0]);
                }
                mContext.startActivity(intent);
                return true;

            case R.id.chats_context_change_subject:
                sLog.user("Update Subject");
                showChangeSubjectDialog(conversationIds[0]);
                return true;

            case R.id.chats_context_leave:
                sLog.user("Leave Conversation maybe");

                ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                    this,
                    R.string.menu_leave_conversation,
                    R.string.im_confirm_leave_conversation_dialog_text,
                    R.string.im_confirm_leave_conversation_dialog_yes_button_text,
                    (dialog, which) -> IMFragment.leaveConversation(getActivity(), conversationIds[0]),
                    "com.cysadex.cp.Gamma.DontAskLeaveConversation");

                newFragment.show();
                return true;

            case R.id.chats_context_mute_conversation:
                sLog.user("Mute conversation");
                // Value 1 marks the room as muted, matching the nonzero check in
                // onPrepareContextMenuGroupIM.
                GroupChatManager.setGroupChatShowNotifications(getActivity(), conversationIds[0], 1);
                return true;

            case R.id.chats_context_unmute_conversation:
                sLog.user("Unmute conversation");
                GroupChatManager.setGroupChatShowNotifications(getActivity(), conversationIds[0], 0);
                return true;

            case R.id.chats_context_add_participants:
                sLog.user("Add Participants");
                // For a group IM room, participants are added to the room itself. Otherwise the
                // contact's main chat address saved while the menu was built is used. The item is
                // only visible when that address was found.
                String conversationId = IMHelper.isGroupIMEnabled(getActivity()) &&
                                        GroupChatManager.isGroupChatRoomId(conversationIds[0]) ?
                                        conversationIds[0] : // group IM chat room
                                        mContactMainChatAddress; // contact's main chat address
                intent = new Intent(mContext, IMAddParticipantsActivity.class);
                intent.putExtra("conversation id", conversationId);
                mContext.startActivity(intent);
                return true;

            default:
                break;
            }
        }

        // Item ids not handled above, and selections on an empty cursor, go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Prefills the dialog with the current subject. The result comes back through
     * onSetConversationSubjectPositiveClick on this fragment.
     */
    private void showChangeSubjectDialog(String conversationId) {
        String subject = GroupChatManager.getGroupChatSubject(getActivity(), conversationId);
        IMSetConversationSubjectDialogFragment.newInstance(this,
                                                           conversationId,
                                                           subject)
                .show(getFragmentManager(), "set_conversation_subject");
    }

    @Override
    public void onSetConversationSubjectNegativeClick() {
    }

    /**
     * Passes the dialog's conversation id and new subject straight to IMHelper.
     */
    @Override
    public void onSetConversationSubjectPositiveClick(String conversationId, String subject) {
        IMHelper.setGroupChatSubject(getActivity(), conversationId, subject);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no menu resource, nothing is inflated and the superclass is not called. Tinting
        // below still runs on the whole menu.
        if (mMenu != 0) {
            inflater.inflate(mMenu, menu);
            IMSystem imSystem = IMSystemHolder.getIMSystem(getActivity());

            MenuItem signOut = menu.findItem(R.id.chats_sign_out);
            if (signOut != null) {
                // Sign-out is shown only when the IM system allows it, and its title is taken from
                // ResourceVariants.
                signOut.setVisible(imSystem.allowsSignout());

                signOut.setTitle(ResourceVariants.get(R.string.menu_sign_out_of_chat));
            }

            FrontendUtils.hideDummyMenuItem(menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        FrontendUtils.tintMenuItems(getActivity(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case android.R.id.home:
                sLog.user("Home selected");
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing splash screen to the front and
                // removes the activities above it.
                startActivity(new Intent(getActivity(), SplashScreenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;


            case R.id.chats_sign_out:
                // Sends the LOGOUT action to AccessionService with "user signed out" set to true,
                // unless Banana.blocked reports LOGOUT. True is returned either way, so the item
                // counts as handled.
                if (!Banana.blocked(mContext, Banana.Peel.LOGOUT)) {
                    sLog.user("Sign out from IM");
                    AnalyticsAgent.logEvent("IM sign out");
                    getActivity().startService(new Intent(getActivity(), AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.im.action.LOGOUT")
                            .putExtra("user signed out", true));
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each accessor reads the row that the given cursor is positioned on. The first element is
     * treated as the primary conversation id, so callers here index [0] and need a non-empty
     * array.
     */
    protected abstract String[] getConversationIds(Cursor cursor);

    protected abstract boolean getIsGroupChat(Cursor cursor);

    protected abstract boolean getIsGroupMms(Cursor cursor);

    protected abstract List<JidRosterEntry> getRecipients(Cursor cursor);

    protected abstract String[] getRemoteJids(Cursor cursor);

    protected abstract boolean isRosterRequest(Cursor cursor);

    /**
     * Null and 0 both mean the row has no contact. Callers check for both before opening or
     * looking up a contact.
     */
    protected abstract Long getContactId(Cursor cursor);

    protected abstract boolean preventChat(Cursor cursor);

    /**
     * ONE_TO_ONE_WITH_MULTIPLE_CONTACTS changes the display name, save to contacts and view
     * contact handling in the general context menu.
     */
    protected abstract IMConversationType getConversationType(Cursor cursor);

    protected abstract IMRecipient[] getIMRecipients(Cursor cursor);

    protected abstract String getNick(Cursor cursor);

    protected abstract CharSequence getText(Cursor cursor);

    protected abstract Long getDate(Cursor cursor);

    protected abstract Integer getItemType(Cursor cursor);

    protected abstract Integer getDirection(Cursor cursor);

    protected abstract Integer getEdited(Cursor cursor);

    protected abstract int getStatus(Cursor cursor);

    protected abstract Long getDeliveryReport(Cursor cursor);

    protected abstract Integer getFileTransferSize(Cursor cursor);

    protected abstract String getFileTransferFilename(Cursor cursor);

    protected abstract Integer getFileTransferStatus(Cursor cursor);

    protected abstract RosterPacket.ItemType getType(Cursor cursor);

    protected abstract Integer getCount(Cursor cursor);

    protected abstract Integer getPresenceLevel(Cursor cursor);

    protected abstract boolean inRoster(Cursor cursor);

    /**
     * Hides the activity's progress indicator and tells the IM system the chats screen has
     * resumed. It also toggles the empty views, covering a load that finished while the fragment
     * was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setProgressBarIndeterminateVisibility(false);
        IMSystemHolder.getIMSystem(mContext).onChatsResume();
        toggleEmptyViews();
    }

    /**
     * restartLoader drops the current loader's data and runs the query again with a new loader.
     * The getActivity check skips broadcasts that arrive while the fragment is not attached to an
     * activity.
     */
    @Override
    public void onContactsUpdated() {
        sLog.i("onContactsUpdate");
        if (mContactDetailsLoaderInitialized && (getActivity() != null)) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
