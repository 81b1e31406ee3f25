/*
 * Builds the IM SQLite schema and carries existing databases forward to IMDBDefinition.VERSION.
 * onCreate creates the tables, indexes, views and a group-chat delete trigger on a fresh database.
 * onUpgrade picks one of three paths by the stored version: a reset, the downgrade handler, or a
 * stepwise migration. The stepwise migration runs in one transaction that drops the views, applies
 * each pending column step in ascending order, then recreates the views. dropEverything names
 * every index, view and table, including some that onCreate never creates, so the reset path can
 * clear any of them.
 */
package com.cysadex.im;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cysadex.common.LockableDBHelper;
import com.cysadex.log.Logger;
import com.cysadex.vm.common.DBUtils;

/**
 * A class for managing IM Database creation and upgrade.
 */
public class IMDBHelper extends LockableDBHelper
{
    private static final Logger sLog = new Logger(IMDBHelper.class);

    /**
     * Constructor for the helper.
     * @param context The context for the Database.
     * A null cursor factory is passed explicitly to super().
     */
    public IMDBHelper(Context context)
    {
        // IMDBDefinition.VERSION is also the bound in onUpgrade. When bumping it, add a matching
        // upgradeToVersion step.
        super(context, "IM", null, IMDBDefinition.VERSION);
    }

    /**
     * Statements run in sequence, and each view is created after the tables and views it selects
     * from. ConversationView comes before LatestItemView, and both LatestItemView and
     * UnackedItemCount come before ConversationListView. The view SQL here is duplicated in
     * createViews, so the two copies must stay identical or fresh and upgraded databases will
     * differ.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        sLog.i("Create IM DB");

        try
        {
            db.execSQL(IMDBDefinition.ItemTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.ItemTable.REMOTE_ID_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.ItemTable.REMOTE_JID_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.ItemFragmentTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.ItemFragmentTable.REMOTE_JID_MP_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.ItemFragmentTable.REMOTE_JID_MP_PN_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.ItemMapTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.ItemMapTable.REMOTE_JID_SMPP_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.RosterTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.AttachmentTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.GroupChatTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.GroupChatTable.GROUP_CHAT_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.ParticipantsTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.ParticipantsTable.PARTICIPANTS_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.GroupItemTable.TABLE.getCreateString());

            // Merges ItemTable rows not marked deleted with every GroupItemTable row into one
            // 16-column shape, filling columns a source lacks with NULL. Group rows get type 3,
            // and their _id is offset by 100000000 so the two id ranges stay apart, for example
            // group item 5 becomes 100000005. This separation holds only while ItemTable ids stay
            // below that offset.
            db.execSQL("CREATE VIEW IF NOT EXISTS ConversationView AS  SELECT ItemTable._id,ItemTable.remote_jid,ItemTable.conversation_id,ItemTable.text,ItemTable.dir,ItemTable.acked,ItemTable.date,ItemTable.type,ItemTable.delivery_state,ItemTable.delivery_report,ItemTable.remote_id,ItemTable.edited,ItemTable.nick,NULL  AS type_id,NULL  AS subject,NULL  AS object_jid FROM ItemTable WHERE deleted=0 UNION ALL  SELECT GroupItemTable._id + 100000000 AS _id,GroupItemTable.participant_jid_id AS remote_jid,GroupItemTable.group_chat_id AS conversation_id,NULL AS text,NULL AS dir,GroupItemTable.acked AS acked,GroupItemTable.date AS date,3 AS type,NULL AS delivery_state,NULL AS delivery_report,NULL AS remote_id,NULL AS edited,NULL AS nick,GroupItemTable.type_id AS type_id,GroupItemTable.subject AS subject,GroupItemTable.object_jid AS object_jid FROM GroupItemTable");
            // Picks one latest row per conversation, ignoring type 1. Subquery d finds each
            // conversation's max date, r keeps the rows at that date, and max(_id) breaks ties.
            // For example, two rows both dated 500 with ids 7 and 9 yield 9. Attachment columns
            // are joined only when the chosen row has type 4 and are NULL otherwise.
            db.execSQL("CREATE VIEW IF NOT EXISTS LatestItemView AS SELECT u._id,u.conversation_id,u.type,u.date,text,edited,delivery_report,subject,type_id,remote_jid,dir,object_jid,nick,a.file_status,a.file_size,a.external_filename FROM ConversationView AS u  INNER JOIN (  SELECT r.conversation_id, max(r._id) as _id FROM ConversationView as r  INNER JOIN (  SELECT conversation_id, max(date) as date FROM ConversationView WHERE type!=1 GROUP BY conversation_id ) as d ON r.conversation_id=d.conversation_id AND r.date=d.date WHERE r.type!=1 GROUP BY r.conversation_id ) as q ON u.conversation_id=q.conversation_id AND u._id=q._id LEFT JOIN AttachmentTable as a  ON a.item_id= u._id AND  u.type=4");
            // Counts ItemTable rows per conversation that are both unacknowledged and not deleted.
            // GroupItemTable rows are not counted here.
            db.execSQL("CREATE VIEW IF NOT EXISTS UnackedItemCount AS SELECT max(_id) as _id,conversation_id, count(*) as count FROM ItemTable WHERE acked=0 AND deleted=0 GROUP BY conversation_id;");

            // The first branch gives one row per conversation that has a latest item, adding the
            // unacked count, roster fields and group chat fields. The LEFT JOINs leave count and
            // the group columns NULL when nothing matches. The UNION branch adds roster users with
            // no items, using the 100000000 id offset. Its 22 positional values must line up with
            // the first branch: count is NULL, delivery_report and notifications_id are 0. UNION,
            // not UNION ALL, also removes exact duplicate rows.
            db.execSQL("CREATE VIEW IF NOT EXISTS ConversationListView AS SELECT LatestItemView._id,LatestItemView.conversation_id,date,text,edited,count,Roster.type,Roster.status,delivery_report,GroupChatTable.subject_id,GroupChatTable.notifications_id,GroupChatTable.status  AS status_joined,LatestItemView.subject as group_item_subject,LatestItemView.type_id,LatestItemView.type as item_table_type,LatestItemView.remote_jid,LatestItemView.dir,LatestItemView.file_status, LatestItemView.file_size, LatestItemView.external_filename,LatestItemView.object_jid,LatestItemView.nick FROM LatestItemView LEFT JOIN UnackedItemCount ON LatestItemView.conversation_id=UnackedItemCount.conversation_id LEFT JOIN Roster ON LatestItemView.conversation_id=Roster.user LEFT JOIN GroupChatTable ON LatestItemView.conversation_id=GroupChatTable.group_chat_id UNION SELECT Roster._id + 100000000,Roster.user as conversation_id,NULL,NULL,NULL,NULL,Roster.type,Roster.status,0,NULL,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL FROM Roster WHERE NOT EXISTS (SELECT * FROM LatestItemView WHERE LatestItemView.conversation_id=Roster.user)");

            // Joins participants to Roster on remote_bare_jid_id = user. The outer join keeps
            // participants that have no roster entry, with NULL roster columns.
            db.execSQL("CREATE VIEW IF NOT EXISTS ParticipantsView AS  SELECT ParticipantsTable.group_chat_id,ParticipantsTable.remote_bare_jid_id,Roster.user,Roster.name,Roster.presence_type,Roster.presence_mode,Roster.presence_status,Roster.avatar,ParticipantsTable._id as _id,1 as group_chat_id,remote_bare_jid_id as remote_bare_jid_id,user as user,name as name,presence_type as presence_type,presence_mode as presence_mode,presence_status as presence_status,avatar as avatar FROM ParticipantsTable LEFT OUTER JOIN Roster ON remote_bare_jid_id = user");

            db.execSQL(IMDBDefinition.RosterTable.JID_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.GroupItemTable.GROUP_CHAT_ID_INDEX.getCreateString());

            db.execSQL(IMDBDefinition.AttachmentTable.ATTACHMENT_ID_INDEX.getCreateString());

            db.execSQL(IMDBDefinition.GroupContactTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.GroupContactMemberTable.TABLE.getCreateString());
            db.execSQL(IMDBDefinition.GroupContactMemberTable.GROUP_CONTACT_INDEX.getCreateString());
            db.execSQL(IMDBDefinition.GroupContactMemberTable.MEMBER_BY_JID_INDEX.getCreateString());

            // Add a database trigger to ensure that IM CT tables are cleaned up when group chats are
            // deleted
            db.execSQL("CREATE TRIGGER IF NOT EXISTS GROUP_CHAT_DELETE_TRIGGER " +
                    "AFTER DELETE ON GroupChatTable " +
                    "FOR EACH ROW " +
                    " BEGIN " +

                    "DELETE FROM ParticipantsTable" +
                    " WHERE group_chat_id" +
                    " = OLD.group_chat_id;" +

                    "DELETE FROM ItemTable" +
                    " WHERE conversation_id" +
                    " = OLD.group_chat_id;" +

                    "DELETE FROM GroupItemTable" +
                    " WHERE group_chat_id" +
                    " = OLD.group_chat_id;" +
                    "END");
        }
        catch (SQLException e)
        {
            // Logged and then rethrown, so the caller still sees the failure instead of carrying
            // on with a partly built schema.
            sLog.exception("Failed to create DB", e);
            throw e;
        }
    }

    /**
     * Removes indexes first, then views, then tables. Any new table, index or view added to
     * onCreate needs a matching drop here, or it will survive a reset.
     */
    @Override
    protected void dropEverything(SQLiteDatabase db)
    {
        db.execSQL(IMDBDefinition.RosterTable.JID_INDEX.getDropString());
        db.execSQL(IMDBDefinition.ItemTable.REMOTE_ID_INDEX.getDropString());
        db.execSQL(IMDBDefinition.ItemTable.REMOTE_JID_INDEX.getDropString());
        // Dropped by literal name with IF EXISTS because onCreate has no definition for it. The
        // statement still succeeds when the index is absent.
        db.execSQL("DROP INDEX IF EXISTS RemoteJidIndex");
        db.execSQL(IMDBDefinition.ItemMapTable.REMOTE_JID_SMPP_INDEX.getDropString());
        db.execSQL(IMDBDefinition.ItemFragmentTable.REMOTE_JID_MP_INDEX.getDropString());
        db.execSQL(IMDBDefinition.ItemFragmentTable.REMOTE_JID_MP_PN_INDEX.getDropString());
        db.execSQL(IMDBDefinition.GroupChatTable.GROUP_CHAT_INDEX.getDropString());
        db.execSQL(IMDBDefinition.ParticipantsTable.PARTICIPANTS_INDEX.getDropString());

        db.execSQL("DROP VIEW IF EXISTS LatestItemView;");
        db.execSQL("DROP VIEW IF EXISTS UnackedItemCount;");
        db.execSQL("DROP VIEW IF EXISTS ConversationListView;");
        db.execSQL("DROP VIEW IF EXISTS JidRosterView");
        db.execSQL("DROP VIEW IF EXISTS ParticipantsView;");
        db.execSQL("DROP VIEW IF EXISTS ConversationView;");

        db.execSQL(IMDBDefinition.RosterTable.TABLE.getDropString());
        db.execSQL("DROP TABLE IF EXISTS JidContactTable");
        db.execSQL(IMDBDefinition.ItemFragmentTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.ItemMapTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.ItemTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.AttachmentTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.GroupChatTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.ParticipantsTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.GroupItemTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.GroupContactMemberTable.GROUP_CONTACT_INDEX.getDropString());
        db.execSQL(IMDBDefinition.GroupContactMemberTable.MEMBER_BY_JID_INDEX.getDropString());
        db.execSQL(IMDBDefinition.GroupContactMemberTable.TABLE.getDropString());
        db.execSQL(IMDBDefinition.GroupContactTable.TABLE.getDropString());
    }

    /**
     * Version cases, with VERSION at 48: old 20 is reset; old 50 goes to onDowngrade; old 46 runs
     * the 47 and 48 steps; old 48 does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        sLog.i("IM database upgrade from ", oldVersion, " to ", newVersion);

        try
        {
            // Databases older than version 25 are reset
            if (oldVersion < 25)
            {
                // This reset runs outside the migration transaction started below.
                reset(db);
            }
            // Databases created by newer versions are incompatible
            else if (IMDBDefinition.VERSION < oldVersion)
            {
                // This branch is reached when the stored version is newer than this code knows.
                // onDowngrade here wipes the data with a reset.
                onDowngrade(db, oldVersion, newVersion);
            }
            // Upgrade the schema step by step
            else if (oldVersion < IMDBDefinition.VERSION)
            {
                try
                {
                    // The transaction covers everything from dropViews to createViews, so a
                    // failure in any step rolls back the views together with the column changes.
                    db.beginTransaction();

                    // createViews uses CREATE VIEW IF NOT EXISTS. Without this drop, existing
                    // views would keep their old definitions and miss any new columns.
                    dropViews(db);

                    // Versions 25 to 45 can no longer be upgraded column by column, so they are
                    // reset.
                    if (oldVersion < 46)
                    {
                        // Versions 46 and up skip this branch. Anything from 25 to 45 is wiped
                        // inside the transaction, and createViews below then runs on the result.
                        sLog.e("Updating database from ", oldVersion, " is no longer supported");
                        reset(db);
                    }
                    else
                    {
                        // These are separate ifs rather than else-ifs, so a database several
                        // versions behind runs every pending step in ascending order. A new step
                        // goes after the 48 check, guarded by oldVersion < N.
                        if (oldVersion < 47)
                        {
                            upgradeToVersion47(db);
                        }

                        if (oldVersion < 48)
                        {
                            upgradeToVersion48(db);
                        }
                    }

                    // This must run after the column steps, because ConversationView and
                    // LatestItemView read columns such as nick that the version 48 step adds.
                    createViews(db);

                    // Without this mark, endTransaction rolls back every change made since
                    // beginTransaction.
                    db.setTransactionSuccessful();
                }
                finally
                {
                    // Placed in finally so that a thrown SQLException still ends the transaction.
                    // It then rolls back because it was never marked successful.
                    db.endTransaction();
                }
            }
        }
        catch (SQLException e)
        {
            // Rethrown after logging, so a failed migration is not reported as a completed
            // upgrade.
            sLog.exception("Upgrade failed", e);
            throw e;
        }
    }

    /**
     * Dependent views are dropped before the views they read. ConversationListView reads
     * LatestItemView and UnackedItemCount, and LatestItemView reads ConversationView, so
     * ConversationView goes last. JidRosterView is not recreated by createViews.
     */
    private void dropViews(SQLiteDatabase db)
    {
        db.execSQL("DROP VIEW IF EXISTS ConversationListView;");
        db.execSQL("DROP VIEW IF EXISTS UnackedItemCount;");
        db.execSQL("DROP VIEW IF EXISTS ParticipantsView;");
        db.execSQL("DROP VIEW IF EXISTS JidRosterView");
        db.execSQL("DROP VIEW IF EXISTS LatestItemView;");
        db.execSQL("DROP VIEW IF EXISTS ConversationView;");
    }

    /**
     * Creates the five views in dependency order, with ConversationView first and
     * ConversationListView last. These strings mirror onCreate's and must change together with
     * them.
     */
    private void createViews(SQLiteDatabase db)
    {
        db.execSQL("CREATE VIEW IF NOT EXISTS ConversationView AS  SELECT ItemTable._id,ItemTable.remote_jid,ItemTable.conversation_id,ItemTable.text,ItemTable.dir,ItemTable.acked,ItemTable.date,ItemTable.type,ItemTable.delivery_state,ItemTable.delivery_report,ItemTable.remote_id,ItemTable.edited,ItemTable.nick,NULL  AS type_id,NULL  AS subject,NULL  AS object_jid FROM ItemTable WHERE deleted=0 UNION ALL  SELECT GroupItemTable._id + 100000000 AS _id,GroupItemTable.participant_jid_id AS remote_jid,GroupItemTable.group_chat_id AS conversation_id,NULL AS text,NULL AS dir,GroupItemTable.acked AS acked,GroupItemTable.date AS date,3 AS type,NULL AS delivery_state,NULL AS delivery_report,NULL AS remote_id,NULL AS edited,NULL AS nick,GroupItemTable.type_id AS type_id,GroupItemTable.subject AS subject,GroupItemTable.object_jid AS object_jid FROM GroupItemTable");
        db.execSQL("CREATE VIEW IF NOT EXISTS LatestItemView AS SELECT u._id,u.conversation_id,u.type,u.date,text,edited,delivery_report,subject,type_id,remote_jid,dir,object_jid,nick,a.file_status,a.file_size,a.external_filename FROM ConversationView AS u  INNER JOIN (  SELECT r.conversation_id, max(r._id) as _id FROM ConversationView as r  INNER JOIN (  SELECT conversation_id, max(date) as date FROM ConversationView WHERE type!=1 GROUP BY conversation_id ) as d ON r.conversation_id=d.conversation_id AND r.date=d.date WHERE r.type!=1 GROUP BY r.conversation_id ) as q ON u.conversation_id=q.conversation_id AND u._id=q._id LEFT JOIN AttachmentTable as a  ON a.item_id= u._id AND  u.type=4");
        db.execSQL("CREATE VIEW IF NOT EXISTS ParticipantsView AS  SELECT ParticipantsTable.group_chat_id,ParticipantsTable.remote_bare_jid_id,Roster.user,Roster.name,Roster.presence_type,Roster.presence_mode,Roster.presence_status,Roster.avatar,ParticipantsTable._id as _id,1 as group_chat_id,remote_bare_jid_id as remote_bare_jid_id,user as user,name as name,presence_type as presence_type,presence_mode as presence_mode,presence_status as presence_status,avatar as avatar FROM ParticipantsTable LEFT OUTER JOIN Roster ON remote_bare_jid_id = user");
        db.execSQL("CREATE VIEW IF NOT EXISTS UnackedItemCount AS SELECT max(_id) as _id,conversation_id, count(*) as count FROM ItemTable WHERE acked=0 AND deleted=0 GROUP BY conversation_id;");
        db.execSQL("CREATE VIEW IF NOT EXISTS ConversationListView AS SELECT LatestItemView._id,LatestItemView.conversation_id,date,text,edited,count,Roster.type,Roster.status,delivery_report,GroupChatTable.subject_id,GroupChatTable.notifications_id,GroupChatTable.status  AS status_joined,LatestItemView.subject as group_item_subject,LatestItemView.type_id,LatestItemView.type as item_table_type,LatestItemView.remote_jid,LatestItemView.dir,LatestItemView.file_status, LatestItemView.file_size, LatestItemView.external_filename,LatestItemView.object_jid,LatestItemView.nick FROM LatestItemView LEFT JOIN UnackedItemCount ON LatestItemView.conversation_id=UnackedItemCount.conversation_id LEFT JOIN Roster ON LatestItemView.conversation_id=Roster.user LEFT JOIN GroupChatTable ON LatestItemView.conversation_id=GroupChatTable.group_chat_id UNION SELECT Roster._id + 100000000,Roster.user as conversation_id,NULL,NULL,NULL,NULL,Roster.type,Roster.status,0,NULL,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL FROM Roster WHERE NOT EXISTS (SELECT * FROM LatestItemView WHERE LatestItemView.conversation_id=Roster.user)");
    }

    /**
     * Adds the timestamp column to the fragment table and the native_uri column to ItemTable
     * through DBUtils.maybeAddColumnToTable. Each call passes the column name, null, and the
     * target table definition.
     */
    private void upgradeToVersion47(SQLiteDatabase db)
    {
        sLog.i("Upgrade to version 47 (Adding COL_TIMESTAMP to SMS message fragments, COL_NATIVE_URI to item table)");

        // Add the timestamp column to the fragment table
        DBUtils.maybeAddColumnToTable(db,
                                      "timestamp",
                                      null,
                                      IMDBDefinition.ItemFragmentTable.TABLE);

        // Add the native URI column to the item table
        DBUtils.maybeAddColumnToTable(db,
                                      "native_uri",
                                      null,
                                      IMDBDefinition.ItemTable.TABLE);
    }

    /**
     * Adds the nick column to ItemTable. ConversationView selects ItemTable.nick, so recreating
     * the views in onUpgrade depends on this step having run first.
     */
    private void upgradeToVersion48(SQLiteDatabase db)
    {
        sLog.i("Upgrade to version 48 (Adding COL_NICK to item table)");
        // Add the nick column to the item table
        DBUtils.maybeAddColumnToTable(db,
                                      "nick",
                                      null,
                                      IMDBDefinition.ItemTable.TABLE);
    }

    /**
     * Called whenever a downgrade is triggered. This is handled by simply wiping all the user
     * data.
     * @param db the db instance
     * @param oldVersion the old db version number
     * @param newVersion the new db version number
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Also called from onUpgrade whenever the stored version is greater than
        // IMDBDefinition.VERSION.
        reset(db);
    }
}
