/*
 * Shows roster entries in a multiple-choice list loaded by a CursorLoader and turns the ticks into
 * participants when the menu's confirm item is chosen. The arguments supply the conversation id,
 * the recipients already in the conversation, and whether only entries with numbers are wanted.
 * The existing recipients tick the first load, and later reloads keep the user's own ticks by JID.
 * On confirmation, original recipients not shown in the list are kept. Then, depending on the
 * conversation id, new JIDs are invited to a group chat room, a new message opens to everyone, or
 * the list goes back to the caller.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lets the user tick the roster contacts to take part. The result depends on where the screen was
 * opened from: an existing group chat invites the new participants, a one-to-one chat goes on to
 * a new message to everyone ticked, and a recipient picker gets the ticked recipients back.
 */
public class IMAddParticipantsFragment extends IMParticipantsFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final Logger sLog = new Logger(IMAddParticipantsFragment.class);

    /**
     * COL_NAME and COL_USER are indexes into this projection, so they must change with it; the
     * user column is what this class treats as the JID.
     */
    private static final String[] PROJECTION = new String[] { "_id", "name", "user" };
    private static final int COL_NAME = 1;
    private static final int COL_USER = 2;

    private SimpleCursorAdapter mAdapter;
    private ArrayList<IMRecipient> mOriginalRecipients;
    private boolean mNumbersOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mConversationId = args.getString("conversation id");
        mOriginalRecipients = args.getParcelableArrayList("recipients");
        // A missing list becomes an empty one so the later loops need no null check.
        if (mOriginalRecipients == null) {
            mOriginalRecipients = new ArrayList<>();
        }
        mNumbersOnly = args.getBoolean("with numbers only", false);
    }

    @Override
    protected void createParticipantsAdapter() {
        // The adapter and loader are set up only once; later calls leave them as they are.
        if (mAdapter != null) {
            return;
        }
        mAdapter = new SimpleCursorAdapter(mContext,
                                           android.R.layout.simple_list_item_multiple_choice,
                                           null,
                                           new String[] { "name" },
                                           new int[] { android.R.id.text1 },
                                           0);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(mAdapter);
        // Loader id 0 is the only loader; initLoader reuses a loader that already exists, for
        // example across a configuration change.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Contacts with a line have a number to dial; chat contacts are individual IM entries.
        int firstType = mNumbersOnly ? IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM
                                     : IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM;
        // With mNumbersOnly the types are LSM_WITH_IM and LSM_NO_IM, otherwise INDIVIDUAL_IM and
        // LSM_WITH_IM, so LSM_WITH_IM entries appear in both cases.
        int secondType = mNumbersOnly ? IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_NO_IM
                                      : IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM;
        // Rows with a null type are left out, and names sort without regard to case.
        return new CursorLoader(mContext,
                                IMProvider.ROSTER_CONTENT_URI,
                                PROJECTION,
                                "type IS NOT NULL AND entry_type IN (?,?)",
                                new String[] { String.valueOf(firstType), String.valueOf(secondType) },
                                "name COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Cursor previous = mAdapter.getCursor();
        // Before any rows have been shown, the ticks come from the original recipients. After that
        // they come from the current list, so a reload does not reset the user's choices.
        Set<String> chosen = (previous == null || previous.getCount() == 0)
                ? originalJids() : new HashSet<String>();
        ListView listView = getListView();
        // Ticks are read by position from the old cursor before the swap, because list positions
        // refer to it; the loop stops at the first position the cursor cannot reach.
        for (int i = 0; previous != null && !previous.isClosed() && previous.moveToPosition(i); i++) {
            if (listView.isItemChecked(i)) {
                chosen.add(previous.getString(COL_USER));
            }
        }
        mAdapter.swapCursor(cursor);
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            // Ticks are reapplied by JID, so an entry keeps its tick when its position moves, and
            // entries that have left the roster drop out.
            listView.setItemChecked(i, chosen.contains(cursor.getString(COL_USER)));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_group_chat_participants_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chats_add_participants) {
            sLog.user("Confirm participants");
            confirmParticipants();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Set<String> originalJids() {
        IMSystem imSystem = IMSystemHolder.getIMSystem(mContext);
        Set<String> jids = new HashSet<>();
        for (IMRecipient recipient : mOriginalRecipients) {
            // Without an IM system, the recipient's identifier is used as its JID.
            String jid = (imSystem != null) ? recipient.getJid(imSystem) : recipient.getIdentifier();
            if (jid != null) {
                jids.add(jid);
            }
        }
        return jids;
    }

    private void confirmParticipants() {
        Activity activity = getActivity();
        Set<String> originalJids = originalJids();
        ArrayList<IMRecipient> recipients = new ArrayList<>();
        List<String> newJids = new ArrayList<>();
        Set<String> rosterJids = new HashSet<>();

        Cursor cursor = mAdapter.getCursor();
        ListView listView = getListView();
        // Every listed JID goes into rosterJids. Each ticked row becomes a recipient named by its
        // name, or by its JID when the name is empty, and a ticked JID not among the originals is
        // counted as new.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            String jid = cursor.getString(COL_USER);
            rosterJids.add(jid);
            if (listView.isItemChecked(i)) {
                String name = cursor.getString(COL_NAME);
                recipients.add(IMRecipient.fromJid(Strings.isEmpty(name) ? jid : name, jid));
                if (!originalJids.contains(jid)) {
                    newJids.add(jid);
                }
            }
        }
        // Recipients the roster does not list, such as SMS numbers, stay as they were.
        IMSystem imSystem = IMSystemHolder.getIMSystem(mContext);
        // An original recipient whose JID is listed is not added again here, because its tick
        // decides it and unticking it drops it. Originals that are not listed, or that have no
        // JID, are always kept.
        for (IMRecipient recipient : mOriginalRecipients) {
            String jid = (imSystem != null) ? recipient.getJid(imSystem) : recipient.getIdentifier();
            if (jid == null || !rosterJids.contains(jid)) {
                recipients.add(recipient);
            }
        }

        // In a group chat room only newJids are sent, so unticking an existing participant here
        // does not remove them from the room.
        if (mConversationId != null && GroupChatManager.isGroupChatRoomId(mConversationId)) {
            // When nothing new was ticked, no invite is sent but the result is still OK.
            if (!newJids.isEmpty()) {
                activity.startService(new Intent(activity, AccessionService.class)
                                        .setAction("com.cysadex.cp.Gamma.im.action.INVITE_GROUP_CHAT_PARTICIPANTS")
                                        .putExtra("conversation id", mConversationId)
                                        .putExtra("remote jids", newJids.toArray(new String[0])));
            }
            activity.setResult(Activity.RESULT_OK);
        } else if (mConversationId != null) {
            // A one-to-one chat grows into a new conversation with everyone ticked.
            JSONArray array = new JSONArray();
            for (IMRecipient recipient : recipients) {
                try {
                    // A recipient that fails to convert to JSON is logged and left out of the new
                    // conversation.
                    array.put(recipient.toJson());
                } catch (JSONException e) {
                    sLog.e("Failed to store recipient ", recipient);
                }
            }
            // The recipients reach IMNewActivity as a JSON string stored under imRecipients, not
            // as an intent extra.
            Constants.putString(activity, "imRecipients", array.toString());
            startActivity(new Intent(activity, IMNewActivity.class));
            activity.setResult(Activity.RESULT_OK);
        } else {
            // With no conversation id, the caller receives the full list, including originals the
            // roster does not list, under the recipients extra.
            activity.setResult(Activity.RESULT_OK,
                               new Intent().putParcelableArrayListExtra("recipients", recipients));
        }
        // The screen finishes in each of the three cases once the result is set.
        activity.finish();
    }
}
