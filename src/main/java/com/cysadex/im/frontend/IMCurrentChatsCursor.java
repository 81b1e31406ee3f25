package com.cysadex.im.frontend;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;

import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMSystem;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interact with the chat list provider but use the roster to determine the
 * recipients of conversations. Also uses the roster to combine conversations
 * that belong to the same contact.
 */
class IMCurrentChatsCursor extends AugmentedCursor<List<JidRosterEntry>> {

  private static final Logger sLog = new Logger(IMCurrentChatsCursor.class);

  /**
   * Factory method to create a cursor of conversation summaries.
   * @param context The application context
   * @param chatsCursor A cursor over all the currently open conversations
   * @param imSystem A reference to the IMSystem for access to recipient and presence data
   * @return {@link IMCurrentChatsCursor}
   */
  public static IMCurrentChatsCursor create(Context context,
                                            Cursor chatsCursor,
                                            IMSystem imSystem) {

    // Maintain a map from contact IDs to row indexes in the constructed list.
    // This is used to find any previous conversation for that contact and combine
    // this conversation with that one.
    Map<Long, Integer> contactIdToRowIndex = new HashMap<Long, Integer>();

    // Maintain a map from conversation ID to recipients.
    Map<String, List<JidRosterEntry>> conversationIdToRecipients = new HashMap<String, List<JidRosterEntry>>();

    List<IMConversationSummary> conversationSummaries = new ArrayList<IMConversationSummary>();
    boolean groupIMEnabled = IMHelper.isGroupIMEnabled(context);

    while (chatsCursor.moveToNext()) {
      String conversationId = chatsCursor.getString(Query.COL_INDEX_CONVERSATION_ID);

      // Only the exact empty string is skipped; a null ID still goes on to the lookups below.
      if ("".equals(conversationId)) {
        // Ignore conversations with empty IDs.
        continue;
      }

      List<JidRosterEntry> jidRosterEntries;

      // Look up the recipients: roster entries for 1-1 conversations, participants for group chats.
      if (!GroupChatManager.isGroupChatRoomId(conversationId)) {
        // Recipients are stored only when the list is non-empty; the map becomes the augment data
        // of the returned cursor, keyed by single conversation ID.
        jidRosterEntries = imSystem.getJidRosterEntries(conversationId);
        if (jidRosterEntries != null && !jidRosterEntries.isEmpty()) {
          conversationIdToRecipients.put(conversationId, jidRosterEntries);
        }
      } else {
        jidRosterEntries = imSystem.getGroupParticipantsEntries(conversationId);
        if (jidRosterEntries != null && !jidRosterEntries.isEmpty()) {
          conversationIdToRecipients.put(conversationId, jidRosterEntries);
        }
      }

      int itemTableType = chatsCursor.getInt(Query.COL_INDEX_ITEM_TABLE_TYPE);

      if (itemTableType == IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST) {
        IMConversationSummary.add(chatsCursor,
                                  conversationSummaries,
                                  IMConversationType.ROSTER_REQUEST,
                                  false);
      }

      // Group chats are only added when group IM is enabled.
      else if (GroupChatManager.isGroupChatRoomId(conversationId)) {
        // When group IM is disabled the row is dropped, but its participants stay in the
        // recipients map.
        if (groupIMEnabled) {
          IMConversationSummary.add(chatsCursor,
                                    conversationSummaries,
                                    IMConversationType.GROUP_CHAT,
                                    false);
        }
      }

      // At this point, we have:
      //   itemTableType != ROSTER_REQUEST AND
      //   !GroupChatManager.isGroupChatRoomId(conversationId)
      else {
        boolean isSms = (itemTableType == IMDBDefinition.ItemTable.TYPE_SMS_MESSAGE);
        // SMS rows are dropped when SMS is disabled, as are one-to-one rows with no roster
        // entries.
        if ((isSms && !IMHelper.isSmsEnabled(context)) ||
            jidRosterEntries == null ||
            jidRosterEntries.isEmpty()) {
          sLog.w("Conversation ignored (due to no recipients?): ", jidRosterEntries, " type: ", itemTableType);
          continue;
        }
        else if (jidRosterEntries.size() == 1) {
          JidRosterEntry entry = jidRosterEntries.get(0);
          // A missing presence counts as level 0, which combineWith treats as "no presence".
          int presenceLevel = entry.presence == null ? 0 : entry.presence.level;

          if (!entry.multipleContacts) {
            if (entry.isContact()) {
              // Only rows for a known contact are merged per contact ID. Non-contact and
              // multiple-contact rows always get a row of their own.
              IMConversationSummary.updateOrAdd(chatsCursor,
                                                conversationSummaries,
                                                isSms,
                                                entry.getContactId(),
                                                presenceLevel,
                                                contactIdToRowIndex);
            }
            else {
              IMConversationSummary.add(chatsCursor,
                                        conversationSummaries,
                                        IMConversationType.ONE_TO_ONE_NO_CONTACT,
                                        isSms);
            }
          }
          else {
            IMConversationSummary.add(chatsCursor,
                                      conversationSummaries,
                                      IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS,
                                      isSms);
          }
        }
        // Conversations with more than one recipient are not shown here
        else {
          sLog.w("Conversation ignored (due to multiple recipients?): ", jidRosterEntries, " type: ", itemTableType);
        }
      }
    }

    // Rows keep the order in which they were first added. The provider sorts pending roster
    // requests first, then by date descending, so a merged contact stays at the position of its
    // first conversation.
    MatrixCursor matrixCursor = new MatrixCursor(Query.CONVERSATION_SUMMARY_PROJECTION);
    for (IMConversationSummary summary : conversationSummaries) {
      matrixCursor.addRow(summary.getObjectList());
    }

    IMCurrentChatsCursor imCurrentChatsCursor = new IMCurrentChatsCursor(chatsCursor, matrixCursor, conversationIdToRecipients);
    // With no rows the move fails and the cursor is left off the data.
    imCurrentChatsCursor.moveToPosition(0);

    return imCurrentChatsCursor;
  }

  // The original chats cursor is kept so that observers are registered on it and
  // it is closed together with this cursor, while AugmentedCursor works on the
  // cursor of conversation summaries.
  private final Cursor mParentCursor;

  /**
   * Column 1 holds the conversation ID, so the augment is looked up by that value.
   */
  private IMCurrentChatsCursor(Cursor chatsCursor, MatrixCursor cursorWithAugmentsInfo, Map<String, List<JidRosterEntry>> recipients) {
    // The default column to add the recipients to is the conversation ID [index=1]
    super(cursorWithAugmentsInfo, 1, recipients);

    mParentCursor = chatsCursor;
  }

  @Override
  public void registerContentObserver(ContentObserver observer) {
    // Observers are attached to the provider cursor because the summary cursor is an in-memory
    // copy that never changes. Provider changes must still notify listeners.
    mParentCursor.registerContentObserver(observer);
  }

  @Override
  public void unregisterContentObserver(ContentObserver observer) {
    mParentCursor.unregisterContentObserver(observer);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    mParentCursor.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    mParentCursor.unregisterDataSetObserver(observer);
  }

  @Override
  public void close() {
    // This cursor owns the provider cursor, so both are closed here.
    super.close();
    CloseableUtils.safeClose(mParentCursor);
  }

  private static class IMConversationSummary {

    private static final Logger sLog = new Logger(IMConversationSummary.class);
    private final Object[] mObjectList;

    private IMConversationSummary(Object[] objectList) {
      mObjectList = objectList;
    }

    /**
     * The array order must match CONVERSATION_SUMMARY_PROJECTION. The last three slots fill
     * indices 22-24. Type is null for SMS rows, and combineWith relies on that.
     */
    private IMConversationSummary(Cursor chatsCursor, IMConversationType conversationSummaryType, boolean isSms, long contactId, int presenceLevel) {
      this(new Object[] {
          chatsCursor.getLong(Query.COL_INDEX_ID),
          chatsCursor.getString(Query.COL_INDEX_CONVERSATION_ID),
          chatsCursor.getInt(Query.COL_INDEX_COUNT),
          chatsCursor.getString(Query.COL_INDEX_TEXT),
          chatsCursor.getString(Query.COL_INDEX_DATE),
          isSms ? null : chatsCursor.getInt(Query.COL_INDEX_TYPE),
          chatsCursor.getInt(Query.COL_INDEX_STATUS),
          chatsCursor.getInt(Query.COL_INDEX_EDITED),
          chatsCursor.getInt(Query.COL_INDEX_DELIVERY_REPORT),
          chatsCursor.getString(Query.COL_INDEX_SUBJECT),
          chatsCursor.getInt(Query.COL_INDEX_NOTIFICATIONS),
          chatsCursor.getInt(Query.COL_INDEX_STATUS_JOINED),
          chatsCursor.getString(Query.COL_INDEX_GROUP_ITEM_SUBJECT),
          chatsCursor.getInt(Query.COL_INDEX_TYPE_ID),
          chatsCursor.getInt(Query.COL_INDEX_ITEM_TABLE_TYPE),
          chatsCursor.getString(Query.COL_INDEX_REMOTE_JID),
          chatsCursor.getString(Query.COL_INDEX_DIR),
          chatsCursor.getInt(Query.COL_INDEX_FILE_STATUS),
          chatsCursor.getInt(Query.COL_INDEX_FILE_SIZE),
          chatsCursor.getString(Query.COL_INDEX_FILE_NAME),
          chatsCursor.getString(Query.COL_INDEX_OBJECT_JID),
          chatsCursor.getString(Query.COL_INDEX_NICK),
          conversationSummaryType.ordinal(),
          contactId,
          presenceLevel
      });
    }

    public Object[] getObjectList() {
      return mObjectList;
    }

    private Object getField(int index) {
      return mObjectList[index];
    }

    /**
     * Dates are numeric strings; SELECTION_WITH_DATE keeps them non-null, and a non-numeric date
     * throws NumberFormatException. Equal dates are not "older".
     */
    private boolean isOlderThan(IMConversationSummary summary) {

      // Only the date field is compared to determine which is the older of two summaries.
      // The date column exists at the same position in all summaries.

      Long date1 = Long.valueOf((String)getField(Query.COL_INDEX_DATE));
      Long date2 = Long.valueOf((String)summary.getField(Query.COL_INDEX_DATE));
      return (date1 < date2);
    }

    /**
     * Called on the newer summary with the older one. The newer keeps its text, date and status.
     * It takes the older _id, adds the counts, and appends the older ID. Example: newer "c1" count
     * 2 and older "c2" count 3 give "c1,c2" and count 5. A third merge gives "c1,c2,c3".
     */
    private void combineWith(IMConversationSummary summary) {
      mObjectList[Query.COL_INDEX_ID] = summary.getField(Query.COL_INDEX_ID);
      mObjectList[Query.COL_INDEX_COUNT] = (Integer)mObjectList[Query.COL_INDEX_COUNT] + (Integer)summary.getField(Query.COL_INDEX_COUNT);

      // Take the presence level of the other summary unless it is 0.
      int presenceLevelOfSummaryToCombine = (Integer) summary.getField(Query.COL_INDEX_PRESENCE_LEVEL);
      // Presence 0 also covers rows with no presence, so it never overwrites a real level.
      if (presenceLevelOfSummaryToCombine != 0) {
        mObjectList[Query.COL_INDEX_PRESENCE_LEVEL] = presenceLevelOfSummaryToCombine;
      }

      // Type is only non-null for non-SMS conversations. If it is set in the other
      // conversation summary, take it, otherwise leave it as-is.
      Integer type = (Integer)summary.getField(Query.COL_INDEX_TYPE);
      if (type != null) {
        mObjectList[Query.COL_INDEX_TYPE] = type;
      }

      // Combine the conversation IDs from both conversation summaries.
      String oldConversationId = (String) mObjectList[Query.COL_INDEX_CONVERSATION_ID];
      mObjectList[Query.COL_INDEX_CONVERSATION_ID] = (String) mObjectList[Query.COL_INDEX_CONVERSATION_ID]
                                                   + "," + summary.getField(Query.COL_INDEX_CONVERSATION_ID);
      sLog.i("  Combined conversation ID: ", mObjectList[Query.COL_INDEX_CONVERSATION_ID], " (was ", oldConversationId, ")");
    }

    static void add(Cursor chatsCursor, List<IMConversationSummary> summaries, IMConversationType conversationSummaryType, boolean isSMS) {
      String conversationId = chatsCursor.getString(Query.COL_INDEX_CONVERSATION_ID);
      sLog.i("Add conversation summary (", conversationSummaryType, ") for conversation ID:", conversationId, ", isSms:", isSMS);
      // Rows without a single contact carry contact ID 0 and presence 0.
      IMConversationSummary summary = new IMConversationSummary(chatsCursor, conversationSummaryType, isSMS, 0L, 0);
      summaries.add(summary);
    }

    private static void combine(List<IMConversationSummary> summaries,
                                int rowIndex,
                                IMConversationSummary summary) {
      IMConversationSummary existingSummary = summaries.get(rowIndex);
      // The swap makes the newer summary the receiver. On equal dates the existing row stays the
      // receiver.
      if (!existingSummary.isOlderThan(summary)) {
        IMConversationSummary tmp = existingSummary;
        existingSummary = summary;
        summary = tmp;
      }
      summary.combineWith(existingSummary);
      // The merged row goes back at the same index, so contactIdToRowIndex stays valid.
      summaries.set(rowIndex, summary);
    }

    static void updateOrAdd(Cursor chatsCursor, List<IMConversationSummary> summaries, boolean isSms, long contactId, int presenceLevel, Map<Long, Integer> contactIdToRowIndex) {
      IMConversationSummary summary = new IMConversationSummary(chatsCursor, IMConversationType.ONE_TO_ONE_WITH_CONTACT, isSms, contactId, presenceLevel);
      Integer rowIndex = contactIdToRowIndex.get(contactId);
      if (rowIndex == null) {
        sLog.i("Add conversation summary (1-1) for conversation ID:", chatsCursor.getString(Query.COL_INDEX_CONVERSATION_ID), ", contactId: ", contactId, ", isSms: ", isSms);
        // The size before the add is the index the new row will occupy.
        contactIdToRowIndex.put(contactId, summaries.size());
        summaries.add(summary);
      } else {
        sLog.i("Combine conversation summary (1-1) for conversation ID:", chatsCursor.getString(Query.COL_INDEX_CONVERSATION_ID), ", contactId:", contactId, ", isSms:", isSms, ", with existing rowIndex:", rowIndex);
        combine(summaries, rowIndex, summary);
      }
    }
  }

  interface Query {
    /**
     * The order must match COL_INDEX_ID through COL_INDEX_NICK, since rows are read by position.
     */
    String[] PROJECTION = new String[] {
        "_id",
        "conversation_id",
        "count",
        "text",
        "date",
        "type",
        "status",
        "edited",
        "delivery_report",
        "subject_id",
        "notifications_id",
        "status_joined",
        "group_item_subject",
        "type_id",
        "item_table_type",
        "remote_jid",
        "dir",
        "file_status",
        "file_size",
        "external_filename",
        "object_jid",
        "nick"
    };

    /**
     * Rows without a date are excluded; isOlderThan parses the date and would fail on null.
     */
    String SELECTION_WITH_DATE =
        "date IS NOT NULL";

    // This uses a `CASE` to determine what table the row data is primarily based upon.
    // If the item is still a pending roster request, it gets ordered to the top of the
    // list (rather than following the date the roster request was created).
    //
    // @FIXME what about pending roster requests to be SENT (i.e. those that the system will
    //        successfully send when next online)
    String ORDER_BY_DATE =
      "(CASE WHEN status_joined IS NULL AND item_table_type = 2 THEN 0 ELSE 1 END)," +
        "date DESC, " +
      "conversation_id COLLATE NOCASE";

    // Indices 0-21 apply both to the original chats cursor and to the cursor of
    // conversation summaries; indices 22-24 only exist in the conversation summaries.
    int COL_INDEX_ID = 0;
    int COL_INDEX_CONVERSATION_ID = 1;
    int COL_INDEX_COUNT = 2;
    int COL_INDEX_TEXT = 3;
    int COL_INDEX_DATE = 4;
    int COL_INDEX_TYPE = 5;

    /**
     * Whether the related IM transaction was in progress or a failure, and its status code.
     */
    int COL_INDEX_STATUS = 6;
    int COL_INDEX_EDITED = 7;                 // whether this messages was edited
    int COL_INDEX_DELIVERY_REPORT = 8;        // time when this message was delivered (date format)
    int COL_INDEX_SUBJECT = 9;                // subject id
    int COL_INDEX_NOTIFICATIONS = 10;         // notifications id
    int COL_INDEX_STATUS_JOINED = 11;         // status joined/left (only GI items)
    int COL_INDEX_GROUP_ITEM_SUBJECT = 12;    // group item subject (only GI items)
    int COL_INDEX_TYPE_ID = 13;               // id of the item (only GI items)
    int COL_INDEX_ITEM_TABLE_TYPE = 14;       // defines the table type:
                                              //  . 2 = roster requests
                                              //  . 5 = SMS
                                              //  etc.

    int COL_INDEX_REMOTE_JID = 15;        // jid of the remote party (relevant only to 1:1 conversations)
    int COL_INDEX_DIR = 16;               // direction of message
    int COL_INDEX_FILE_STATUS = 17;       // status use to track status of file content
    int COL_INDEX_FILE_SIZE = 18;         // size of file
    int COL_INDEX_FILE_NAME = 19;
    int COL_INDEX_OBJECT_JID = 20;        // JiD of the remote object (only group chat)
    int COL_INDEX_NICK = 21;              // nickname
    /**
     * These three columns exist only in the summary cursor and are filled by the
     * IMConversationSummary constructor.
     */
    int COL_INDEX_CONVERSATION_SUMMARY_TYPE = 22;
    int COL_INDEX_CONTACT_ID = 23;
    int COL_INDEX_PRESENCE_LEVEL = 24;

    String COL_CONVERSATION_SUMMARY_TYPE = "conversation_summary_type";
    String COL_CONTACT_ID = "contact_id";
    String COL_PRESENCE_LEVEL = "presence_level";
    /**
     * The first 22 names must equal PROJECTION in order, because the same COL_INDEX constants read
     * both the provider cursor and this one.
     */
    String[] CONVERSATION_SUMMARY_PROJECTION = new String[] {
        "_id",
        "conversation_id",
        "count",
        "text",
        "date",
        "type",
        "status",
        "edited",
        "delivery_report",
        "subject_id",
        "notifications_id",
        "status_joined",
        "group_item_subject",
        "type_id",
        "item_table_type",
        "remote_jid",
        "dir",
        "file_status",
        "file_size",
        "external_filename",
        "object_jid",
        "nick",
        COL_CONVERSATION_SUMMARY_TYPE,
        COL_CONTACT_ID,
        COL_PRESENCE_LEVEL
    };
  }
}
