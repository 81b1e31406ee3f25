/*
 * Opens the add-participants fragment for a chat or meeting. Existing recipients come from the
 * intent or, when absent, are derived from the conversation id. A group chat room id uses the
 * conversation's recipients; any other id uses a single roster lookup. The recipients, the meeting
 * flag and the numbers-only flag go into the fragment's arguments, and the fragment replaces the
 * content view.
 */
package com.cysadex.im.frontend;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.im.SimpleContactEntry;

import java.util.ArrayList;

/*
 * Screen for adding participants to a chat.
 */
public class IMAddParticipantsActivity extends IMParticipantsActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

    // Whether participants are being added to a meeting.
    boolean isMeeting = intent.getBooleanExtra("is meeting", false);
    // Both flags default to false when the extras are missing.
    boolean numbersOnly = intent.getBooleanExtra("with numbers only", false);

    @SuppressWarnings("unchecked")
    ArrayList<IMRecipient> recipients = intent.getParcelableArrayListExtra("recipients");

    Bundle b = new Bundle();
    // The conversation id is put in the arguments only on this path, so callers that pass
    // recipients directly give the fragment no id.
    if (recipients == null) {
      String conversationId = intent.getStringExtra("conversation id");
      if (GroupChatManager.isGroupChatRoomId(conversationId)) {
        recipients = IMUtils.getConversationRecipients(this, conversationId, true);
      } else {
        recipients = getOneToOneConversationBuddyRecipients(conversationId);
      }
      b.putString("conversation id", conversationId);
    }
    b.putParcelableArrayList("recipients", recipients);

    b.putBoolean("is meeting", isMeeting);
    b.putBoolean("with numbers only", numbersOnly);

    setTitle(R.string.chat_add_participants);
    mFragment = new IMAddParticipantsFragment();
    mFragment.setArguments(b);

    // commitAllowingStateLoss lets the transaction go ahead even if state has already been saved,
    // at the cost of that state.
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitAllowingStateLoss();
  }

  /**
   * Queries the roster entry whose URI ends in the conversation id and yields at most one
   * participant, built from the first row's jid and the display name resolved from that roster
   * entry. A null or empty cursor yields an empty list, and try-with-resources closes the cursor
   * either way.
   */
  private ArrayList<IMRecipient> getOneToOneConversationBuddyRecipients(String conversationId) {

    ArrayList<IMRecipient> participants = new ArrayList<IMRecipient>();

    try (Cursor cursor = ManagedCursor.query(getContentResolver(),
        Uri.withAppendedPath(IMProvider.ROSTER_CONTENT_URI, conversationId),
        SimpleContactEntry.RosterQuery.PROJECTION)) {
      if (cursor != null && cursor.moveToFirst()) {
        String jabberId = cursor.getString(SimpleContactEntry.RosterQuery.COL_INDEX_REMOTE_JID);
        IMRecipient participant = IMRecipient.fromJid(
            SimpleContactEntry
                    .fromRosterEntry(this,
                                     jabberId,
                                     cursor.getString(SimpleContactEntry.RosterQuery.COL_INDEX_NAME)).getDisplayName(),
            jabberId);
        participants.add(participant);
      }
    }

    return participants;
  }
}
