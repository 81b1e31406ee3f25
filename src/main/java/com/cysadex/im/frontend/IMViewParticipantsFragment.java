/*
 * Shows the participants of one group chat, read from the content provider through a cursor loader
 * and displayed by IMViewParticipantsAdapter. The conversation id and read-only flag come from the
 * host activity's intent, and the id builds the content URI that onCreateLoader queries, so both
 * must be set before the loader starts. Loaded cursors are swapped into the adapter, which calls
 * back into getParticipant to turn each row into a contact. Row taps open or add the contact, the
 * options menu launches the add-participants screen, and a context-menu selection asks for
 * confirmation before sending a removal request to the background service.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMProvider;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.log.Logger;

/**
 * Shows the participants of a group chat.
 * Tapping a participant views their contact details, or offers to add them as a contact
 * if they are not a buddy. The menu lets the user add participants to the group chat.
 */
public class IMViewParticipantsFragment extends IMParticipantsFragment implements LoaderManager.LoaderCallbacks<Cursor>  {
    static final int REQUEST_CODE_VIEW_IM_CONTACTS = 1001;
    private IMViewParticipantsAdapter mAdapter;

    private BroadcastReceiver mFailedToBanParticipantReceiver;

    private static final Logger sLog = new Logger(IMViewParticipantsFragment.class);

    @BindView(R.id.group_details_toolbar) Toolbar toolbar;
    @BindView(R.id.group_container) View groupContainer;

    /**
     * Set from the "read only" intent extra; when true the add-participants item stays hidden and
     * viewContact receives the flag.
     */
    private boolean mReadOnly;
    /**
     * Participant view URI for this conversation, built in onActivityCreated and queried by the
     * loader.
     */
    private Uri mUri;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sLog.lifecycle("onAttach: ", activity);
        // A missing extra means the screen is editable.
        mReadOnly = activity.getIntent().getBooleanExtra("read only", false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must be set before initLoader below, because onCreateLoader builds its query from mUri.
        mConversationId = getActivity().getIntent().getStringExtra("conversation id");
        mUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI, mConversationId);

        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here; after a configuration change initLoader reuses the
        // existing loader and redelivers its cursor instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The empty view comes from the parent fragment; its text is replaced with this screen's
        // no-participants message each time the fragment starts.
        TextView emptyView = (TextView) noItems().findViewById(R.id.emptyText);
        emptyView.setText(getActivity().getString(R.string.conversation_has_no_participants));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        if (mFailedToBanParticipantReceiver != null) {
            // Unregistered and cleared together so a later pause does not unregister it twice,
            // which Android rejects with an exception.
            mContext.unregisterReceiver(mFailedToBanParticipantReceiver);
            mFailedToBanParticipantReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result, whatever its request code, removes this screen from the back
        // stack, such as on return from the add-participants screen.
        if (resultCode == Activity.RESULT_OK) {
            IMHelper.removeActivityFromBackStack(getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_group_chat_participants_menu, menu);
        FrontendUtils.hideDummyMenuItem(menu);
        FrontendUtils.tintMenuItems(getActivity(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        int itemId = R.id.chats_add_participants;
        // Evaluated each time the menu is prepared, so the item disappears once the group chat is
        // no longer active, and never shows when the screen is read-only.
        menu.findItem(itemId).setVisible(GroupChatManager.isGroupChatActive(getActivity(),
                mConversationId) && !mReadOnly);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.chats_add_participants:
            sLog.user("Add Participants");
            Intent intent = new Intent(getActivity(), IMAddParticipantsActivity.class);
            intent.putExtra("conversation id", mConversationId);
            // The conversation id tells the add screen which chat to extend; its result returns
            // through onActivityResult.
            startActivityForResult(intent, 101);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A CursorAdapter's item is its cursor moved to that position, so the entry is read from
        // the clicked row.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        JidRosterEntry contact = JidRosterEntry.fromParticipantEntry(mContext, cursor);

        // Buddies open the contact view; anyone else is offered as a new contact by jid.
        if (contact.isABuddy) {
            IMHelper.viewContact(getActivity(), contact, false,
                                 false, mReadOnly);
        } else {
            sLog.user("Add contact");
            AnalyticsAgent.logEvent("IM start add contact");
            IMHelper.addIMContact(mContext, contact.jid);
        }
    }

    @Override
    protected void createParticipantsAdapter() {
        mAdapter = new IMViewParticipantsAdapter(mContext, mContactImageLoader, this);
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view from super is discarded; this screen inflates its own layout, whose toolbar and
        // group container ButterKnife binds next.
        View v = inflater.inflate(R.layout.im_view_participants_list, null);
        ButterKnife.bind(this, v);

        setupToolbar();

        // Keeps the soft keyboard hidden while the list is shown.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sLog.user("View participants");
        AnalyticsAgent.logEvent("IM view contacts");

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The group container in this layout is hidden on this screen.
        groupContainer.setVisibility(View.GONE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to each fragment in turn, so returning false when
        // this one is not visible lets another fragment handle it.
        if (!getUserVisibleHint()) {
            return false;
        }

        sLog.user("Clicked 'Remove from Group'");
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        JidRosterEntry entry = JidRosterEntry.fromParticipantEntry(mContext, cursor);
        final String displayName = entry.getDisplayName();

        // Re-checked at selection time: if the user has left the chat on another client, removal
        // cannot go ahead and an error dialog is shown instead.
        if (GroupChatManager.isGroupChatActive(getActivity(), mConversationId)) {
            // Runs only when the user confirms; the service performs the removal using the
            // conversation id, remote jid and display name extras.
            DialogInterface.OnClickListener onBanClickListener = (dialog, which) -> {
                AnalyticsAgent.logEvent("IM remove participant");

                Intent intent = new Intent(mContext, AccessionService.class);
                intent.setAction("com.cysadex.cp.Gamma.imaction.BAN_GROUP_CHAT_PARTICIPANT");
                intent.putExtra("conversation id", mConversationId);
                intent.putExtra("remote jid", entry.getJid());
                intent.putExtra("participant name", displayName);
                getActivity().startService(intent);
            };

            ConfirmDialogFragment banDialog = ConfirmDialogFragment.newInstance(this, getString(R.string.im_ban_participant_title),
                    getString(R.string.im_ban_participant_message, displayName),
                    getString(R.string.im_ban_participant_positive_button_text), onBanClickListener,
                    "com.cysadex.cp.Gamma.DontAskBanParticipant");
            banDialog.show();
        } else {
            sLog.i("User has left group chat on another client, show error");
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.im_ban_participant_failed_title)
                    .setMessage(getString(R.string.im_ban_participant_failed_message, displayName))
                    .setPositiveButton(R.string.global_OK, null)
                    .show();
        }
        // Once the fragment is visible, the selection is always consumed, whether the confirmation
        // or the error dialog was shown.
        return true;
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.menu_view_chat_participants);
        toolbar.setTitleTextAppearance(getActivity(), R.style.toolbar_title);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        // Wrapping lets DrawableCompat apply the brand tint across API levels before the icon
        // replaces the default up arrow.
        upArrow = DrawableCompat.wrap(upArrow);
        DrawableCompat.setTint(upArrow, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));

        toolbar.setNavigationIcon(upArrow);
        // The navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener(l -> getActivity().onBackPressed());
    }

    /**
     * Called by the adapter for each bound row, keeping cursor-to-contact conversion in one place.
     */
    protected JidRosterEntry getParticipant(Cursor cursor) {
        return JidRosterEntry.fromParticipantEntry(mContext, cursor);
    }

    public static interface ParticipantViewQuery
    {
        public static final String[] PROJECTION =
            JidRosterEntry.ParticipantQuery.PROJECTION;
        /**
         * SQLite's NOCASE collation sorts by name ignoring ASCII case, so "alice" comes before
         * "Bob".
         */
        public static final String ORDER = "name COLLATE NOCASE";
    }

   @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        sLog.i("onCreateLoader ", id);
        // Hides the list behind the progress state until onLoadFinished shows it again.
        setListShown(false);
        IMChatsCursorLoader chatLoader =
            new IMChatsCursorLoader(mContext, mUri, ParticipantViewQuery.PROJECTION, null,
                null, ParticipantViewQuery.ORDER);
        return chatLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        sLog.i("onLoadFinished ", loader.getId(), " size ", data.getCount());
        // swapCursor returns the old cursor without closing it; the loader owns and closes its
        // cursors.
        mAdapter.swapCursor(data);

        // Animates only once resumed; a load that completes before resume shows the list without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        sLog.i("onLoaderReset ", loader.getId());
        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

}
