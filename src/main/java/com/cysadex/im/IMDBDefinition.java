/*
 * Declares the schema of the IM database as constants: table and column names, integer codes
 * stored in those columns, and table and index definitions built with chained DBTable and DBIndex
 * builders. It also holds raw SQL for the views and one trigger. The views build on one another.
 * ConversationView merges ItemTable rows with GroupItemTable rows. LatestItemView picks the newest
 * row of each conversation from ConversationView and adds attachment details. UnackedItemCountView
 * counts unread ItemTable rows. ConversationListView combines those two views with the Roster and
 * GroupChatTable tables. A view's base tables and views must therefore exist before it is queried,
 * and the integer literals inside the SQL strings must stay in step with the constants they
 * mirror.
 */
package com.cysadex.im;

import android.provider.BaseColumns;

import com.cysadex.util.db.BlobDBColumn;
import com.cysadex.util.db.BoolDBColumn;
import com.cysadex.util.db.DBIndex;
import com.cysadex.util.db.DBTable;
import com.cysadex.util.db.IndexColumn;
import com.cysadex.util.db.IntDBColumn;
import com.cysadex.util.db.PrimaryKey;
import com.cysadex.util.db.TextDBColumn;

/**
 * Class defining the schema of the IMDB database. 
 */
public final class IMDBDefinition {
    // Database name
    public static final String NAME = "IM";
    
    // Database version
    public static final int VERSION = 48;
    
    //
    // Multiplexer table. Holds all of the items belonging to conversations, be they real or fake.
    // In particular:
    //   - an IM message
    //   - a statement of an entry in the group item table
    // This allows an api-like union query to implement the conversation list view
    //
    
    public static final class ItemTable implements BaseColumns {
        /**
         * ConversationView reads only this table's rows with deleted=0 and adds GroupItemTable
         * rows under type 3, so in the views the type column is what tells the two sources apart.
         */
        public static final String NAME = "ItemTable";
        
        /**
         * The name comes from BaseColumns, so it is the standard _id that Android cursors and
         * adapters use as the row id.
         */
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_REMOTE_JID = "remote_jid";
        public static final String COL_TEXT = "text";
        public static final String COL_DIR = "dir";
        public static final String COL_DATE = "date";
        public static final String COL_TYPE = "type";
        /**
         * Holds ACK_NO or ACK_YES. UnackedItemCountView counts only rows with ACK_NO, so this
         * column drives the unread count of each conversation.
         */
        public static final String COL_ACKNOWLEDGED = "acked";
        /**
         * Rows are marked deleted rather than removed. ConversationView and the query strings
         * below filter on this value, so a deleted row disappears from the conversation list and
         * its previews.
         */
        public static final String COL_DELETED = "deleted";
        public static final String COL_DELIVERY_STATE = "delivery_state";
        public static final String COL_REMOTE_ID = "remote_id";
        /**
         * GROUP_CHAT_DELETE_TRIGGER deletes ItemTable rows whose conversation_id equals a removed
         * group chat id. Items of a group chat therefore carry that group chat id here, while
         * remote_jid names the other party.
         */
        public static final String COL_CONVERSATION_ID = "conversation_id";
        public static final String COL_EDITED = "edited";
        public static final String COL_NICK = "nick";
        public static final String COL_DELIVERY_REPORT = "delivery_report";
        
        public static final String COL_NATIVE_URI = "native_uri";
        
        // Types of item
        public static final int TYPE_IM_MESSAGE = 0;
        /**
         * LatestItemView skips type 1 at both grouping steps, so a typing indication never becomes
         * a conversation's latest item, even when it is the newest row.
         */
        public static final int TYPE_TYPING_INDICATION = 1;
        public static final int TYPE_ROSTER_REQUEST = 2;
        /**
         * ConversationView writes the literal 3 as the type of every GroupItemTable row, which is
         * what this constant matches when reading the view.
         */
        public static final int TYPE_GROUP_ITEM_TABLE_ENTRY = 3;
        public static final int TYPE_FILE_TRANSFER = 4;  
        public static final int TYPE_SMS_MESSAGE = 5;
        
        // Direction (things are either sent or received)
        public static final int DIRECTION_INVALID = 0;
        public static final int DIRECTION_SENT = 1;
        public static final int DIRECTION_RECEIVED = 2;
        
        // Acknowledged state.
        public static final int ACK_NO = 0;
        /**
         * ACK_YES is the column default in TABLE. A row inserted without an explicit acked value
         * therefore counts as read and never enters UnackedItemCountView.
         */
        public static final int ACK_YES = 1;
        
        // Deleted state
        public static final int DELETED_STATE_ACTIVE = 0;
        public static final int DELETED_STATE_DELETED = 1;
        
        // Delivery state. Note the delivery state is only meaningful for type messages. 
        public static final int DELIVERY_STATE_UNKNOWN = 0;
        public static final int DELIVERY_STATE_DELIVERED = 1;
        public static final int DELIVERY_STATE_UNSENT = 2;  // Unsent (or incomplete (e.g. no acknowledgement))
        public static final int DELIVERY_STATE_UNACKED = 3;
        
        /**
         * Selection expression built from literals rather than the constants. 0, 5 and 4 are
         * TYPE_IM_MESSAGE, TYPE_SMS_MESSAGE and TYPE_FILE_TRANSFER, and deleted=0 is
         * DELETED_STATE_ACTIVE. Typing indications, roster requests and type-3 rows are excluded.
         */
        public static final String QUERY_ALL_MESSAGES = 
            "((type=0 OR type=5 OR type=4) AND deleted=0)";
            
        /**
         * The same set as QUERY_ALL_MESSAGES, narrowed to acked=0. For example, an active SMS row
         * (type 5, deleted 0) with acked 0 matches, and the same row with acked 1 does not.
         */
        public static final String QUERY_ALL_UNACKED_MESSAGES = 
            "((acked=0) AND ((type=0 OR type=5 OR type=4) AND deleted=0))";
            
        /**
         * Matches deleted (deleted=1) IM and SMS rows only. Unlike the two queries above it leaves
         * out file transfers (type 4), so deleted file-transfer items are not returned here.
         */
        public static final String QUERY_TOMBSTONED_MESSAGES = 
            "((type=0 OR type=5) AND deleted=1)";
        
        /**
         * Only remote_jid, dir and conversation_id are declared not null. The remaining columns
         * fall back to their defaults: IM message type, acknowledged, unknown delivery state,
         * DeliveryReport.NONE, not edited and active. remote_jid and conversation_id compare
         * case-insensitively.
         */
        public static final DBTable TABLE = 
                new DBTable(NAME)
                .addColumn(new PrimaryKey(COL_ID))
                .addColumn(new TextDBColumn(COL_REMOTE_JID).notNull().caseInsensitive())
                .addColumn(new TextDBColumn(COL_TEXT))
                .addColumn(new IntDBColumn(COL_DIR).notNull())
                .addColumn(new IntDBColumn(COL_DATE))
                .addColumn(new IntDBColumn(COL_TYPE, TYPE_IM_MESSAGE))
                .addColumn(new IntDBColumn(COL_ACKNOWLEDGED, ACK_YES))
                .addColumn(new IntDBColumn(COL_DELIVERY_STATE, DELIVERY_STATE_UNKNOWN))
                .addColumn(new IntDBColumn(COL_DELIVERY_REPORT, DeliveryReport.NONE.getValue()))
                .addColumn(new TextDBColumn(COL_REMOTE_ID))
                .addColumn(new IntDBColumn(COL_EDITED, 0))
                .addColumn(new TextDBColumn(COL_CONVERSATION_ID).notNull().caseInsensitive())
                .addColumn(new IntDBColumn(COL_DELETED, DELETED_STATE_ACTIVE))
                .addColumn(new TextDBColumn(COL_NATIVE_URI))
                .addColumn(new TextDBColumn(COL_NICK));
                
        /**
         * Plain, non-unique index that speeds up lookups of all items exchanged with one remote
         * JID.
         */
        public static final DBIndex REMOTE_JID_INDEX =
            new DBIndex("RemoteJIDIndex", NAME)
                .addColumn(new IndexColumn(COL_REMOTE_JID));
                
        /**
         * The unique pair (remote_id, remote_jid) rejects a second row carrying the same remote id
         * from the same JID. The same id from a different JID is still accepted. Under SQLite,
         * rows whose remote_id is NULL do not collide with each other.
         */
        public static final DBIndex REMOTE_ID_INDEX =
            new DBIndex("RemoteIDIndex", NAME).unique()
                .addColumn(new IndexColumn(COL_REMOTE_ID))
                .addColumn(new IndexColumn(COL_REMOTE_JID));
                
        /**
         * Outcome stored in the delivery_report column through getValue. These numbers live in
         * existing rows, so renumbering a constant would change the meaning of stored data.
         */
        public enum DeliveryReport {
            NONE(0),
            ERROR(1),
            BAD_REQUEST(2),
            JID_MALFORMED(3),
            NOT_ACCEPTABLE(4),
            REMOTE_SERVER_TIMEOUT(5),
            INTERNAL_SERVER_ERROR(6);
            
            private final int mValue;
            
            private DeliveryReport(int value) {
                this.mValue = value;
            }
            
            public int getValue() {
                return mValue;
            }
            
            /**
             * Convert an XMPP "error" element value to a DeliveryReport value
             * If the error value is unknown a DeliveryReport.ERROR is returned
             * @param errorTag the XMPP error condition name
             * @return DeliveryReport
             */
            public static DeliveryReport fromError(String errorTag) {
                // Each comparison calls equals on the string literal, so a null errorTag falls
                // through to ERROR without throwing. Matching is exact and case-sensitive:
                // "jid-malformed" gives JID_MALFORMED (3), while "item-not-found" or "Bad-Request"
                // give ERROR (1).
                if ("bad-request".equals(errorTag)) {
                    return BAD_REQUEST;
                } else if ("jid-malformed".equals(errorTag)) {
                    return JID_MALFORMED;
                } else if ("not-acceptable".equals(errorTag)) {
                    return NOT_ACCEPTABLE;
                } else if ("remote-server-timeout".equals(errorTag)) {
                    return REMOTE_SERVER_TIMEOUT;
                } else if ("internal-server-error".equals(errorTag)) {
                    return INTERNAL_SERVER_ERROR;
                } else {
                    return ERROR;
                }
            }
        }
    }
    
    // View containing the non-deleted entries from the item table and all
    // entries from the group item table (as type 3)
    public static final class ConversationView implements BaseColumns {
        /**
         * The view unions ItemTable rows having deleted=0 with every GroupItemTable row. Group
         * rows get _id plus 100000000 so their ids do not clash with ItemTable ids in the merged
         * result; for example, group item 5 appears as 100000005. participant_jid_id becomes
         * remote_jid and group_chat_id becomes conversation_id.
         */
        static final String NAME = "ConversationView";
        
        // Column names
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_REMOTE_JID = "remote_jid";
        public static final String COL_DATE = "date";
        public static final String COL_TEXT = "text";
        public static final String COL_DIR = "dir"; 
        public static final String COL_ACKNOWLEDGED = "acked";
        public static final String COL_TYPE = "type";
        public static final String COL_DELIVERY_STATE = "delivery_state";
        public static final String COL_REMOTE_ID = "remote_id";
        public static final String COL_EDITED = "edited";
        public static final String COL_CONVERSATION_ID = "conversation_id";
        public static final String COL_NICK = "nick";
        public static final String COL_DELIVERY_REPORT = "delivery_report";
        // Group item table specific columns:
        public static final String COL_SUBJECT = "subject";
        /**
         * The three group-specific columns are NULL on ItemTable rows. Group rows, in turn, carry
         * NULL text, dir, delivery_state, delivery_report, remote_id, edited and nick, and their
         * type is always 3.
         */
        public static final String COL_TYPE_ID = "type_id";
        public static final String COL_OBJECT_JID = "object_jid";

        // Create string for conversation view
        public static final String CREATE_STRING = 
            "CREATE VIEW IF NOT EXISTS ConversationView AS  SELECT ItemTable._id,ItemTable.remote_jid,ItemTable.conversation_id,ItemTable.text,ItemTable.dir,ItemTable.acked,ItemTable.date,ItemTable.type,ItemTable.delivery_state,ItemTable.delivery_report,ItemTable.remote_id,ItemTable.edited,ItemTable.nick,NULL  AS type_id,NULL  AS subject,NULL  AS object_jid FROM ItemTable WHERE deleted=0 UNION ALL  SELECT GroupItemTable._id + 100000000 AS _id,GroupItemTable.participant_jid_id AS remote_jid,GroupItemTable.group_chat_id AS conversation_id,NULL AS text,NULL AS dir,GroupItemTable.acked AS acked,GroupItemTable.date AS date,3 AS type,NULL AS delivery_state,NULL AS delivery_report,NULL AS remote_id,NULL AS edited,NULL AS nick,GroupItemTable.type_id AS type_id,GroupItemTable.subject AS subject,GroupItemTable.object_jid AS object_jid FROM GroupItemTable";
        /**
         * IF EXISTS makes the drop succeed even when the view was never created. LatestItemView
         * reads this view, so it fails to query until this view is recreated.
         */
        public static final String DROP_STRING =
            "DROP VIEW IF EXISTS ConversationView;";
    }
    
    // View containing the latest non-typing-indication item of each conversation
    // in ConversationView, with its attachment details for file transfers
    public static final class LatestItemView implements BaseColumns {
        /**
         * The innermost query takes each conversation's newest date, ignoring typing indications.
         * The middle query keeps the largest _id among non-typing rows with that date, which
         * breaks ties. The outer join then fetches that full row. For example, rows (_id 7, date
         * 100), (_id 9, date 100) and a typing row at date 120 give date 100, then _id 9. Because
         * group rows carry ids above 100000000, they win such ties.
         */
        public static final String NAME = "LatestItemView";
        
        // Column names
        static final String COL_ID = BaseColumns._ID;
        static final String COL_REMOTE_JID = "remote_jid";
        static final String COL_DATE = "date";
        static final String COL_DIR = "dir";
        static final String COL_TEXT = "text";
        static final String COL_CONVERSATION_ID = "conversation_id";
        static final String COL_TYPE = "type";
        static final String COL_DELIVERY_REPORT = "delivery_report";
        /**
         * The three file columns come from a LEFT JOIN on AttachmentTable. They are matched only
         * when the latest item has type 4, and they are NULL for every other item or when no
         * attachment row exists.
         */
        static final String COL_FILE_SIZE = "file_size";
        static final String COL_FILE_STATUS = "file_status";
        static final String COL_FILE_NAME = "external_filename";
        static final String COL_EDITED = "edited";
        //Group ItemTable specific fields
        static final String COL_TYPE_ID = "type_id";
        static final String COL_SUBJECT = "subject";
        static final String COL_OBJECT_JID = "object_jid";
        
        static final String COL_NICK = "nick";
        
        // Create string for latest item view
        @SuppressWarnings("PMD.AvoidUsingSql")
        public static final String CREATE_STRING =
            "CREATE VIEW IF NOT EXISTS " + NAME + " AS " +
            "SELECT u." + COL_ID + "," + "u." + COL_CONVERSATION_ID + "," +
            "u." + COL_TYPE + "," + "u." + COL_DATE + "," +
            COL_TEXT + "," + COL_EDITED + "," + COL_DELIVERY_REPORT + "," +
            COL_SUBJECT + "," + COL_TYPE_ID + "," + COL_REMOTE_JID + "," +
            COL_DIR + "," + COL_OBJECT_JID + "," + COL_NICK + "," +
            "a." + COL_FILE_STATUS + ",a." + COL_FILE_SIZE + "," +
            "a." + COL_FILE_NAME + " " + 
            "FROM " + ConversationView.NAME + " AS u " +
            " INNER JOIN ( " +
                    " SELECT r." + COL_CONVERSATION_ID + ", max(r." + COL_ID + ") as " + BaseColumns._ID + " " +
                    "FROM " + ConversationView.NAME + " as r "  +
                    " INNER JOIN ( " +
                            " SELECT " + COL_CONVERSATION_ID + ", max(" + COL_DATE + ") as " + COL_DATE + " " +
                            "FROM " + ConversationView.NAME + " " + 
                            "WHERE " + COL_TYPE + "!=" + ItemTable.TYPE_TYPING_INDICATION + " " +
                            "GROUP BY " + COL_CONVERSATION_ID + " ) as d " +    
                    "ON r." + COL_CONVERSATION_ID + "=d." + COL_CONVERSATION_ID + " " +
                    "AND r." + COL_DATE + "=d." + COL_DATE + " " +
                    "WHERE r." + COL_TYPE + "!=" + ItemTable.TYPE_TYPING_INDICATION + " " +  
                    "GROUP BY r." + COL_CONVERSATION_ID + " ) as q " +
            "ON u." + LatestItemView.COL_CONVERSATION_ID + "=q." + ConversationView.COL_CONVERSATION_ID + " " +
            "AND u." + LatestItemView.COL_ID + "=q." + ConversationView.COL_ID + " "+
            "LEFT JOIN " + AttachmentTable.NAME + " as a " +
            " ON a." + AttachmentTable.COL_ITEM_ID + "= u." + BaseColumns._ID + " " +
            "AND  u." + COL_TYPE + "=" + ItemTable.TYPE_FILE_TRANSFER;
        
        /**
         * ConversationListView reads this view, so dropping it leaves that view unusable until
         * both are recreated.
         */
        public static final String DROP_STRING =
            "DROP VIEW IF EXISTS " + LatestItemView.NAME + ";";
    } 
    
    // Unacked Item Count View contains the columns _id, conversation_id and count
    // It uses same column names as LatestItemView for convenience. 
    public static final class UnackedItemCountView implements BaseColumns {
        /**
         * Only conversations with at least one unread ItemTable row appear in this view. Other
         * conversations have no row at all, rather than a row with a count of 0.
         */
        public static final String NAME = "UnackedItemCount";
        
        // Column names
        static final String COL_ID = BaseColumns._ID;
        static final String COL_CONVERSATION_ID = "conversation_id";
        static final String COL_COUNT = "count";
        
        /**
         * Counts ItemTable rows with acked=0 and deleted=0 for each conversation_id, and reports
         * the largest _id among them. Since only ItemTable is read, unacknowledged GroupItemTable
         * entries add nothing. For example, rows 3 and 8 unread in conversation "a" give (_id 8,
         * "a", count 2).
         */
        @SuppressWarnings("PMD.AvoidUsingSql")
        public static final String CREATE_STRING =
                "CREATE VIEW IF NOT EXISTS " + NAME + " AS " +
                "SELECT max(" + COL_ID + ") as " + COL_ID + "," + COL_CONVERSATION_ID + ", " +
                "count(*) as " + COL_COUNT + " " +
                "FROM " + ItemTable.NAME + " " +
                "WHERE " + ItemTable.COL_ACKNOWLEDGED + "=" + ItemTable.ACK_NO + " " +
                "AND " + ItemTable.COL_DELETED + "=" + ItemTable.DELETED_STATE_ACTIVE + " " + 
                "GROUP BY " + COL_CONVERSATION_ID + ";";
            
        public static final String DROP_STRING =
            "DROP VIEW IF EXISTS " + UnackedItemCountView.NAME + ";";        
    }
    
    // The latest item of each conversation, joined with its unacked item count,
    // roster entry and group chat details, plus a row for each roster entry
    // that has no items.
    public static final class ConversationListView implements BaseColumns {
        /**
         * The first SELECT is LatestItemView, left-joined to UnackedItemCount by conversation, to
         * Roster where conversation_id equals Roster.user, and to GroupChatTable by group_chat_id.
         * Any of those joined columns can therefore be NULL. Both SELECTs list 22 columns in the
         * same order, so the names from the first apply to the second by position. Adding a column
         * means adding it to both, in the same place.
         */
        static final String NAME = "ConversationListView"; 
        
        // Names from LatestItemView - but we use a different subset of columns
        public static final String COL_DATE =
                LatestItemView.COL_DATE;
        public static final String COL_REMOTE_JID =
                LatestItemView.COL_REMOTE_JID;
        public static final String COL_TEXT =
                LatestItemView.COL_TEXT;
        public static final String COL_DIR =
                LatestItemView.COL_DIR;
        /**
         * LatestItemView inherits _ID from BaseColumns, so this resolves to "_id".
         */
        public static final String COL_ID =
                LatestItemView._ID;
        public static final String COL_CONVERSATION_ID =
                LatestItemView.COL_CONVERSATION_ID;
        public static final String COL_EDITED =
            LatestItemView.COL_EDITED;
        public static final String COL_DELIVERY_REPORT =
            LatestItemView.COL_DELIVERY_REPORT;
        public static final String COL_FILE_SIZE =
            LatestItemView.COL_FILE_SIZE;
        public static final String COL_FILE_STATUS =
            LatestItemView.COL_FILE_STATUS;
        public static final String COL_FILE_NAME =
            LatestItemView.COL_FILE_NAME;
        /**
         * Renamed in the view because the plain "type" column of the result holds Roster.type
         * instead.
         */
        public static final String COL_ITEM_TABLE_TYPE = "item_table_type"; // type column from LatestItemView
        // Names new to us
        public static final String COL_TYPE = "type"; // type from Roster table
        public static final String COL_STATUS = "status"; // status from Roster table
        /**
         * Roster-only rows, those from the second SELECT, get 0 in this column
         * (SHOW_NOTIFICATIONS) and 0 in delivery_report (DeliveryReport.NONE). Their date, text,
         * count and other item columns are NULL.
         */
        public static final String COL_NOTIFICATIONS = "notifications_id"; // notifications column from the GroupChatTable (null for one-to-ones)
        public static final String COL_SUBJECT = "subject_id"; // subject_id column from the GroupChatTable (null for one-to-ones)
        public static final String COL_JOINED_STATUS = "status_joined"; // status column from the GroupChatTable
        /**
         * NULL rather than 0 when UnackedItemCount has no row for the conversation, because that
         * view is left-joined.
         */
        public static final String COL_COUNT = "count";
        public static final String COL_TYPE_ID = LatestItemView.COL_TYPE_ID;
        /**
         * Aliased from LatestItemView.subject so it does not collide with COL_SUBJECT, which here
         * is the group chat's subject_id.
         */
        public static final String COL_GROUP_ITEM_SUBJECT = "group_item_subject";
        public static final String COL_OBJECT_JID = LatestItemView.COL_OBJECT_JID;
        public static final String COL_NICK = LatestItemView.COL_NICK;
        
        // The big union query which implements this view
        @SuppressWarnings("PMD.AvoidUsingSql")
        public static final String CREATE_STRING = 
            "CREATE VIEW IF NOT EXISTS ConversationListView AS SELECT LatestItemView._id,LatestItemView.conversation_id,date,text,edited,count,Roster.type,Roster.status,delivery_report,GroupChatTable.subject_id,GroupChatTable.notifications_id,GroupChatTable.status  AS status_joined,LatestItemView.subject as group_item_subject,LatestItemView.type_id,LatestItemView.type as item_table_type,LatestItemView.remote_jid,LatestItemView.dir,LatestItemView.file_status, LatestItemView.file_size, LatestItemView.external_filename,LatestItemView.object_jid,LatestItemView.nick FROM LatestItemView LEFT JOIN UnackedItemCount ON LatestItemView.conversation_id=UnackedItemCount.conversation_id LEFT JOIN Roster ON LatestItemView.conversation_id=Roster.user LEFT JOIN GroupChatTable ON LatestItemView.conversation_id=GroupChatTable.group_chat_id UNION SELECT Roster._id + 100000000,Roster.user as conversation_id,NULL,NULL,NULL,NULL,Roster.type,Roster.status,0,NULL,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL FROM Roster WHERE NOT EXISTS (SELECT * FROM LatestItemView WHERE LatestItemView.conversation_id=Roster.user)";
        
        /**
         * The second half of the union adds one row for each roster entry that has no item in
         * LatestItemView. Its id is Roster._id plus 100000000, and its conversation_id is
         * Roster.user. UNION rather than UNION ALL also removes duplicate rows.
         */
        public static final String DROP_STRING =
            "DROP VIEW IF EXISTS " + ConversationListView.NAME + ";";       
    }
    
    // View of group chat participants joined with their roster details
    public static final class ParticipantsView implements BaseColumns {
        /**
         * The LEFT OUTER JOIN matches remote_bare_jid_id against Roster.user. A participant with
         * no roster entry still appears, with NULL roster columns.
         */
        static final String NAME = "ParticipantsView";
        
        // Column names for ParticipantsView
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_GROUP_CHAT_ID = "group_chat_id";
        public static final String COL_REMOTE_BARE_JID_ID = "remote_bare_jid_id";
        public static final String COL_DISPLAY_NAME = "name";
        public static final String COL_AVATAR = "avatar";
        public static final String COL_PRESENCE_TYPE = "presence_type";
        public static final String COL_PRESENCE_MODE = "presence_mode";
        public static final String COL_PRESENCE_STATUS = "presence_status";
        public static final String COL_REMOTE_JID = "user";
        
        /**
         * The trailing comma is required because CREATE_STRING appends further select items
         * directly after COLS.
         */
        private static final String COLS = "ParticipantsTable." + COL_GROUP_CHAT_ID +"," +
            "ParticipantsTable." + COL_REMOTE_BARE_JID_ID +"," + "Roster." + COL_REMOTE_JID +"," +
            "Roster." + COL_DISPLAY_NAME +"," + "Roster." + COL_PRESENCE_TYPE +"," +
            "Roster." + COL_PRESENCE_MODE +"," + 
            "Roster." + COL_PRESENCE_STATUS +"," + "Roster." + COL_AVATAR +",";
        
        // Create string for the participants view
        public static final String CREATE_STRING =
            "CREATE VIEW IF NOT EXISTS " + NAME + " AS  SELECT " + COLS +
            "ParticipantsTable._id as _id,1 as group_chat_id,remote_bare_jid_id as remote_bare_jid_id,user as user,name as name,presence_type as presence_type,presence_mode as presence_mode,presence_status as presence_status,avatar as avatar FROM ParticipantsTable LEFT OUTER JOIN Roster ON remote_bare_jid_id = user";
        
        /**
         * IF EXISTS lets the drop run whether or not the view was created.
         */
        public static final String DROP_STRING =
            "DROP VIEW IF EXISTS " + ParticipantsView.NAME + ";";
    }
    
    
    /**
     * The table to hold all roster entries - that is all contacts with which we
     * have a subscription relationship.
     */
    public static final class RosterTable implements BaseColumns {
        /**
         * Rows are keyed by user, which is unique and case-insensitive. ConversationListView joins
         * conversation_id to user, so a conversation whose id equals a roster user picks up that
         * contact's type and status.
         */
        public static final String NAME = "Roster";

        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_USER = "user";
        public static final String COL_NAME = "name";
        public static final String COL_TYPE = "type";
        public static final String COL_STATUS = "status";
        
        // Presence of the contact, held as presence type, mode and status text
        public static final String COL_PRESENCE_TYPE = "presence_type";
        public static final String COL_PRESENCE_MODE = "presence_mode";
        public static final String COL_PRESENCE_STATUS = "presence_status";
        public static final String COL_AVATAR = "avatar";
        public static final String COL_AVATAR_HASH = "avatar_hash";
        public static final String COL_ENTRY_TYPE = "entry_type";        
        
        // Roster status values
        public static final int STATUS_NONE = 0;
        public static final int STATUS_SUBSCRIPTION_PENDING = 1;
        public static final int STATUS_UNSUBSCRIPTION_PENDING = 2;
        
        // Roster entry types
        public static final int ENTRY_TYPE_INDIVIDUAL_IM = 0; // individual IM contact
        public static final int ENTRY_TYPE_GROUP_CHAT = 1; // group chat
        public static final int ENTRY_TYPE_LSM_WITH_IM = 2;
        public static final int ENTRY_TYPE_LSM_NO_IM = 3;
        

        /**
         * Only user is constrained (not null, unique, case-insensitive); every other column may be
         * NULL. The avatar and its hash are stored as blobs.
         */
        public static final DBTable TABLE = new DBTable(NAME)
                .addColumn(new PrimaryKey(COL_ID))
                .addColumn(new TextDBColumn(COL_USER).notNull().unique().caseInsensitive())
                .addColumn(new TextDBColumn(COL_NAME))
                .addColumn(new IntDBColumn(COL_TYPE))
                .addColumn(new IntDBColumn(COL_STATUS))
                .addColumn(new IntDBColumn(COL_PRESENCE_TYPE))
                .addColumn(new IntDBColumn(COL_PRESENCE_MODE))
                .addColumn(new TextDBColumn(COL_PRESENCE_STATUS))
                .addColumn(new BlobDBColumn(COL_AVATAR))
                .addColumn(new BlobDBColumn(COL_AVATAR_HASH))
                .addColumn(new IntDBColumn(COL_ENTRY_TYPE));
        
        /**
         * Index on user for JID lookups. The column is also declared unique in TABLE.
         */
        public static final DBIndex JID_INDEX =
                new DBIndex("RosterJidIndex", NAME).addColumn(
                        new IndexColumn(COL_USER));
    }
    

  /**
   * The table to hold group chat participants
   */
  public static final class ParticipantsTable implements BaseColumns {

    /**
     * Each row links one participant JID to one group chat. ParticipantsView joins it to Roster
     * for display details, and GROUP_CHAT_DELETE_TRIGGER removes a chat's rows when the chat is
     * deleted.
     */
    public static final String NAME = "ParticipantsTable";

    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_REMOTE_BARE_JID_ID = "remote_bare_jid_id";
    public static final String COL_GROUP_CHAT_ID = "group_chat_id";
    public static final String COL_STATUS_ID = "status_id";

    // Column positions in PROJECTION
    public static final int COL_REMOTE_BARE_JID = 0;
    public static final int COL_GROUP_CHAT = 1;
    public static final int COL_STATUS = 2;
    /**
     * COL_REMOTE_BARE_JID, COL_GROUP_CHAT and COL_STATUS are the positions of these names in this
     * array, so cursor columns can be read by index. Reordering the array means updating those
     * three constants as well.
     */
    public static final String[] PROJECTION = new String[] {
        COL_REMOTE_BARE_JID_ID, COL_GROUP_CHAT_ID, COL_STATUS_ID
    };
    
    /**
     * Values stored in status_id.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_INVITED_REJECTED = 2;
    public static final int STATUS_INVITED_DID_NOT_RESPOND = 3;
    public static final int STATUS_ACTIVE = 4;

    /**
     * No column is declared not null or unique, so nothing here prevents the same participant
     * appearing twice in one chat.
     */
    public static final DBTable TABLE = 
        new DBTable(NAME)
            .addColumn(new PrimaryKey(COL_ID))
            .addColumn(new TextDBColumn(COL_REMOTE_BARE_JID_ID))
            .addColumn(new TextDBColumn(COL_GROUP_CHAT_ID))
            .addColumn(new IntDBColumn(COL_STATUS_ID));
            
    /**
     * Composite index on (participant JID, group chat id), covering lookups by participant alone
     * or by participant within one chat.
     */
    public static final DBIndex PARTICIPANTS_INDEX =
        new DBIndex("GroupJidIndex", NAME)
            .addColumn(new IndexColumn(COL_REMOTE_BARE_JID_ID))
            .addColumn(new IndexColumn(COL_GROUP_CHAT_ID));

  }

  /**
   * The table to hold group chat entries
   */
  public static final class GroupChatTable implements BaseColumns {

    /**
     * group_chat_id is unique and case-insensitive. Deleting a row fires
     * GROUP_CHAT_DELETE_TRIGGER, once that trigger has been created, which removes the chat's
     * ParticipantsTable rows, its ItemTable rows (conversation_id), and its GroupItemTable rows,
     * all matched on OLD.group_chat_id.
     */
    public static final String NAME = "GroupChatTable";

    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_GROUP_CHAT_ID = "group_chat_id";
    public static final String COL_SUBJECT = "subject_id";
    public static final String COL_NOTIFICATIONS = "notifications_id";
    public static final String COL_STATUS = "status";

    /**
     * Stored in notifications_id, which is declared as a BoolDBColumn: 1 suppresses notifications,
     * 0 shows them.
     */
    public static final int DONT_SHOW_NOTIFICATIONS = 1;
    public static final int SHOW_NOTIFICATIONS = 0;

    /**
     * Stored in status, which ConversationListView exposes as status_joined.
     */
    public static final int STATUS_CREATED = 0;
    public static final int STATUS_JOINED = 1;
    public static final int STATUS_NOT_JOINED = 2;

    public static final DBTable TABLE = 
            new DBTable(NAME)
                    .addColumn(new PrimaryKey(COL_ID))
                    .addColumn(new TextDBColumn(COL_GROUP_CHAT_ID)
                            .notNull().caseInsensitive().unique())
                    .addColumn(new TextDBColumn(COL_SUBJECT))
                    .addColumn(new BoolDBColumn(COL_NOTIFICATIONS))
                    .addColumn(new IntDBColumn(COL_STATUS));

    /**
     * Index on group_chat_id, the column the list view and the trigger match on.
     */
    public static final DBIndex GROUP_CHAT_INDEX =
            new DBIndex("GroupJidIndex", NAME).addColumn(
                    new IndexColumn(COL_GROUP_CHAT_ID));

    // Removes the participants and items of a group chat when it is deleted
    public static final String GROUP_CHAT_DELETE_TRIGGER = 
            "CREATE TRIGGER IF NOT EXISTS GROUP_CHAT_DELETE_TRIGGER AFTER DELETE ON GroupChatTable FOR EACH ROW  BEGIN DELETE FROM ParticipantsTable WHERE group_chat_id = OLD.group_chat_id;DELETE FROM ItemTable WHERE conversation_id = OLD.group_chat_id;DELETE FROM GroupItemTable WHERE group_chat_id = OLD.group_chat_id;END";
  }

  /**
   * The table to hold group chat item entries
   */
  public static final class GroupItemTable implements BaseColumns {
      /**
       * Each row records one event in a group chat. ConversationView exposes every row as type 3,
       * with the event code in type_id.
       */
      public static final String NAME = "GroupItemTable";
      
      public static final String COL_ID = BaseColumns._ID;
      public static final String COL_GROUP_CHAT_ID = "group_chat_id";
      public static final String COL_PARTICIPANT_JID = "participant_jid_id";
      public static final String COL_TYPE_ID = "type_id";
      public static final String COL_ACKNOWLEDGED = "acked";
      public static final String COL_DATE = "date";
      public static final String COL_SUBJECT = "subject";
      public static final String COL_MSG_ID = "msg_id";
      public static final String COL_OBJECT_JID = "object_jid";

      /**
       * Event codes stored in type_id. They reach the conversation list through ConversationView
       * and LatestItemView as type_id, next to subject and object_jid.
       */
      public static final int YOU_CREATED_CHAT = 0;
      public static final int PARTICIPANT_JOINED = 1;
      public static final int YOU_JOINED = 2;
      public static final int UNABLE_TO_ADD_PARTICIPANT = 3;
      public static final int PARTICIPANT_LEFT = 4;
      public static final int YOU_LEFT = 5;
      public static final int PARTICIPANT_CHANGED_SUBJECT = 6;
      public static final int YOU_CHANGED_SUBJECT = 7;
      public static final int PARTICIPANT_BANNED = 8;
      public static final int BANNED_YOU = 9;
      public static final int YOU_BANNED = 10;
      public static final int UNKNOWN_BANNED_YOU = 11;
 
      /**
       * msg_id is unique, so a second event carrying the same msg_id is rejected. No column is
       * declared not null.
       */
      public static final DBTable TABLE = 
              new DBTable(NAME)
                      .addColumn(new PrimaryKey(COL_ID))
                      .addColumn(new TextDBColumn(COL_GROUP_CHAT_ID))
                      .addColumn(new TextDBColumn(COL_PARTICIPANT_JID))
                      .addColumn(new IntDBColumn(COL_TYPE_ID))
                      .addColumn(new IntDBColumn(COL_ACKNOWLEDGED))
                      .addColumn(new IntDBColumn(COL_DATE))
                      .addColumn(new TextDBColumn(COL_SUBJECT))
                   .addColumn(new TextDBColumn(COL_MSG_ID).unique())
                   .addColumn(new TextDBColumn(COL_OBJECT_JID));
      /**
       * Index on group_chat_id, which matches the trigger's delete and per-chat queries.
       */
      public static final DBIndex GROUP_CHAT_ID_INDEX =
                    new DBIndex("GroupChatIDIndex", NAME).addColumn(
                            new IndexColumn(COL_GROUP_CHAT_ID));

  }

    public static final class AttachmentTable implements BaseColumns {
        /**
         * Attachment details for file-transfer items. LatestItemView joins item_id to the item's
         * _id, only for type 4 items.
         */
        public static final String NAME = "AttachmentTable";

        public static final String COL_ID = BaseColumns._ID;
        /**
         * Holds the _id of the owning file-transfer item. LatestItemView matches it against the
         * ConversationView _id, which for ItemTable rows is the ItemTable _id.
         */
        public static final String COL_ITEM_ID = "item_id";
        public static final String COL_DRAFT_ID = "draft_id";
        public static final String COL_EXTERNAL_FILENAME = "external_filename";
        public static final String COL_MIME_TYPE = "mime_type";
        public static final String COL_DATA = "_data";
        public static final String COL_FILE_STATUS = "file_status";
        public static final String COL_FILE_SIZE = "file_size";
        
        // File status
        public static final int FILE_STATUS_REQUESTED = 0;
        public static final int FILE_STATUS_IN_PROGRESS = 1;
        public static final int FILE_STATUS_COMPLETED = 2;
        public static final int FILE_STATUS_CANCELLED = 3;
        public static final int FILE_STATUS_ERROR = 4;
        public static final int FILE_STATUS_REJECTED = 5;
        
        /**
         * No column is constrained, so an item may have several attachment rows. In that case the
         * LatestItemView join returns one row for each attachment.
         */
        public static final DBTable TABLE =
        new DBTable(NAME)
            .addColumn(new PrimaryKey(COL_ID))
            .addColumn(new IntDBColumn(COL_ITEM_ID))
            .addColumn(new TextDBColumn(COL_DRAFT_ID))
            .addColumn(new TextDBColumn(COL_EXTERNAL_FILENAME))
            .addColumn(new TextDBColumn(COL_MIME_TYPE))
            .addColumn(new TextDBColumn(COL_DATA))
            .addColumn(new IntDBColumn(COL_FILE_STATUS))
            .addColumn(new IntDBColumn(COL_FILE_SIZE));

        /**
         * Index on item_id, the column LatestItemView joins on.
         */
        public static final DBIndex ATTACHMENT_ID_INDEX = new DBIndex(
                "AttachmentIDIndex", NAME).addColumn(new IndexColumn(COL_ITEM_ID)); 
    }
    
    /**
     * The table to hold an intermediate value for each segmented message.
     */
    public static final class ItemFragmentTable implements BaseColumns {
    
        /**
         * Each row holds one part of a multipart message. The parts are told apart by sender,
         * multipart id and part number.
         */
        public static final String NAME = "ItemFragmentTable";
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_REMOTE_JID = "remote_jid";
        public static final String COL_MULTIPART_ID = "multipart_id";
        public static final String COL_PART_BODY = "body";
        /**
         * Declared as an integer column, so parts sort numerically; part 10 comes after part 9.
         */
        public static final String COL_PART_NUMBER = "part";
        public static final String COL_ITEM_ID = "item_id"; 
        public static final String COL_TIMESTAMP = "timestamp";
        
        /**
         * Every column is not null, so a fragment can only be stored once its body, part number,
         * item id and timestamp are all known. item_id and timestamp are kept as text.
         */
        public static final DBTable TABLE =
        new DBTable(NAME)
            .addColumn(new PrimaryKey(COL_ID))
            .addColumn(new TextDBColumn(COL_REMOTE_JID).notNull().caseInsensitive())
            .addColumn(new TextDBColumn(COL_MULTIPART_ID).notNull())
            .addColumn(new TextDBColumn(COL_PART_BODY).notNull())
            .addColumn(new IntDBColumn(COL_PART_NUMBER).notNull())
            .addColumn(new TextDBColumn(COL_ITEM_ID).notNull())
            .addColumn(new TextDBColumn(COL_TIMESTAMP).notNull());
        
        /**
         * Non-unique index for fetching every part of one multipart message from one sender.
         * PartIndex below adds the part number and is unique, so a repeated part with the same
         * sender, multipart id and number is rejected.
         */
        public static final DBIndex REMOTE_JID_MP_INDEX =
            new DBIndex("RemoteJIDIndex", NAME)
                .addColumn(new IndexColumn(COL_REMOTE_JID))
                .addColumn(new IndexColumn(COL_MULTIPART_ID));  
        
        // Indexes for avoiding duplicates
        public static final DBIndex REMOTE_JID_MP_PN_INDEX =
            new DBIndex("PartIndex", NAME).unique()
                .addColumn(new IndexColumn(COL_REMOTE_JID))
                .addColumn(new IndexColumn(COL_MULTIPART_ID))
                .addColumn(new IndexColumn(COL_PART_NUMBER));  
    }
    
    /**
     * The table to hold mappings of XMPP ids to SMPP ids for messages
     */
    public static final class ItemMapTable implements BaseColumns {
        /**
         * Each row pairs an XMPP id with an SMPP id for one remote JID. All three columns are
         * required.
         */
        public static final String NAME = "ItemMapTable";
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_REMOTE_JID = "remote_jid";
        public static final String COL_XMPP_ID = "xmpp_id";
        public static final String COL_SMPP_ID = "smpp_id";
        
        public static final DBTable TABLE = 
                new DBTable(NAME)
                        .addColumn(new PrimaryKey(COL_ID))
                        .addColumn(new TextDBColumn(COL_REMOTE_JID)
                                .notNull().caseInsensitive())
                        .addColumn(new TextDBColumn(COL_XMPP_ID).notNull())
                        .addColumn(new TextDBColumn(COL_SMPP_ID).notNull()); 

        /**
         * Index on (remote_jid, smpp_id) for finding the XMPP id of a given SMPP id from a given
         * sender. Nothing declared here makes the pair unique.
         */
        public static final DBIndex REMOTE_JID_SMPP_INDEX =
                new DBIndex("RemoteJIDIndex", NAME).addColumn(
                        new IndexColumn(COL_REMOTE_JID)).addColumn(
                        new IndexColumn(COL_SMPP_ID));
    }

    /**
     * The table to hold the members of group contacts
     */
    public static final class GroupContactMemberTable implements BaseColumns {
        /**
         * Each row ties one member, given by its IM contact id and JID, to a group contact. All
         * three columns are required.
         */
        public static final String NAME = "GroupContactMemberTable";
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_GROUP_CONTACT_ID = "group_contact_id";
        public static final String COL_IM_CONTACT_ID = "im_contact_id";
        public static final String COL_JID = "jid";

        public static final DBTable TABLE =
                new DBTable(NAME)
                        .addColumn(new PrimaryKey(COL_ID))
                        .addColumn(new IntDBColumn(COL_GROUP_CONTACT_ID).notNull())
                        .addColumn(new IntDBColumn(COL_IM_CONTACT_ID).notNull())
                        .addColumn(new TextDBColumn(COL_JID).notNull());

        /**
         * Index for listing all members of one group contact.
         */
        public static final DBIndex GROUP_CONTACT_INDEX =
                new DBIndex("GroupContactIndex", NAME).addColumn(
                        new IndexColumn(COL_GROUP_CONTACT_ID));

        /**
         * Index for finding, by JID, which group contacts a member belongs to.
         */
        public static final DBIndex MEMBER_BY_JID_INDEX =
                new DBIndex("MemberByJidIndex", NAME).addColumn(
                        new IndexColumn(COL_JID));
    }

    /**
     * The table to hold group contacts
     */
    public static final class GroupContactTable implements BaseColumns {
        /**
         * Only display_name is required. num_members is a stored column, separate from the
         * GroupContactMemberTable rows.
         */
        public static final String NAME = "GroupContactTable";
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_NUM_MEMBERS = "num_members";
        public static final String COL_DISPLAY_NAME = "display_name";

        public static final DBTable TABLE =
                new DBTable(NAME)
                        .addColumn(new PrimaryKey(COL_ID))
                        .addColumn(new IntDBColumn(COL_NUM_MEMBERS))
                        .addColumn(new TextDBColumn(COL_DISPLAY_NAME).notNull());
    }
}
