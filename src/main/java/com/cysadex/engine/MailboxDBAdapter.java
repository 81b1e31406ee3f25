/*
 * Wraps the mailbox SQLite database used by the data model: the mailboxes, messages,
 * report_recipients and call_list tables. The constructor builds the shared SQL strings once per
 * process, open() and close() reference-count one writable database, and every query or update
 * then runs against mDb, so open() has to come before any other call. Several methods pair a
 * SELECT of commportal_id values with an UPDATE that sets cmd_outstanding inside one transaction,
 * and onCommandsCompleted later deletes those rows or clears the flag. Visible-mailbox state kept
 * by setVisibleMailbox decides when last_viewed is stamped, which in turn decides which message
 * getNewestNewMessage reports.
 */
package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.common.DBUtils;

import java.io.Closeable;
import java.util.HashSet;

import org.koin.java.KoinJavaComponent;

/**
 * Handles the mailbox database operations on behalf of the data model.
 */
public class MailboxDBAdapter implements Closeable
{
    private static final Logger sLog = new Logger(MailboxDBAdapter.class);

    /**
     * SQL texts built by the first constructor call and shared by every later instance; they stay
     * null until an adapter has been created.
     */
    private static String sMsgQueryStringStart;
    private static String sMsgRawQueryString;
    private static String sCallListRawQueryStringStart;
    private static String sCallListRawQueryString;
    private static String sCallListDetailRawQueryString;
    private static String sMsgListRawQueryString;
    private static String sMsgListRawQueryStringWithType;
    private static String sMsgListRawQueryStringWithoutType;
    private static String sReportRecipientsRawQueryString;
    private static String sMboxListRawQueryString;
    private static String sUnreadDetailsRawQueryString;
    private static String sNewestNewMsgRawQueryString;

    /**
     * Guards the one-time build in the constructor; it is set only after all the strings above
     * have been assigned.
     */
    private static boolean staticMembersInitialized = false;

    /**
     * Appends table-qualified column names to a query.
     */
    static class Appender
    {
        Appender(String append)
        {
            mTableName = append;
        }
        /**
         * Writes "table.column" into sb and returns the same builder so the caller can chain a
         * separator; for example, table messages and column date give messages.date.
         */
        StringBuilder append(StringBuilder sb, String column)
        {
            sb.append(mTableName);
            sb.append(".");
            sb.append(column);
            return sb;
        }
        final protected String mTableName;
    }

    /**
     * Writes the columns as a comma-separated list, each prefixed by the appender's table. The
     * last column is written outside the loop so no trailing comma appears. For example,
     * {"_id","date"} with table messages gives messages._id,messages.date, and an empty array
     * writes nothing.
     */
    static void join(StringBuilder sb, String[] columns, Appender appender)
    {
        int limit = columns.length;
        if (limit == 0)
        {
            return;
        }
        for (int i = 0; i < limit - 1; ++i)
        {
            appender.append(sb, columns[i]).append(",");
        }
        appender.append(sb, columns[limit - 1]);
    }

    /**
     * Built by the constructor and chosen by maybeCauseMessageNotification, which binds the
     * message id as the only argument.
     */
    private static String sMaybeUpdateCreationTimeString = null;
    private static String sMaybeUpdateTranscriptTimeString = null;

    /**
     * Used by maybeUpdateSTTEnabled against the mailboxes table: the row is changed only while
     * neither a local change nor a command for show_stt is pending.
     */
    private static final String UPDATE_STT_WHERE_CLAUSE = "(_id=?)AND(client_changed_show_stt=0)AND(cmd_outstanding_show_stt=0)";

    // Alias of the unread count column in the mailbox list query
    private final static String COLUMN_UNREAD = "unread";

    /* Where clause used when deleting all messages in a folder */
    private final static String DELETE_WHERE_CLAUSE
        = "(mailbox_id = ?) AND (folder = ?) AND (deleted=1)";

    /**
     * Messages in a folder that are marked neither deleted nor undeleted
     */
    private final static String FOLDER_WHERE_CLAUSE_NOT_DEL
        = "(mailbox_id=?)AND(folder=?)AND(deleted=0)AND(undeleted=0)";

    /**
     * Matches every row in a folder whatever its flags; deleteUnseen uses it to reset the seen
     * column.
     */
    private final static String ALL_IN_FOLDER_WHERE_CLAUSE = "(mailbox_id=?)AND(folder=?)";

    /**
     * Messages whose body file has been downloaded, read or not; NEW_MSG_WITH_FILE_WHERE_CLAUSE
     * below narrows this to unread ones.
     */
    private final static String ALL_MSG_WITH_FILE_WHERE_CLAUSE = "(mailbox_id=?)AND(body_downloaded=1)";

    private final static String NEW_MSG_WITH_FILE_WHERE_CLAUSE = "(mailbox_id=?)AND(body_downloaded=1)AND(read=0)";

    /**
     * Unread inbox messages without a downloaded body, leaving out types 1 and 2.
     */
    private final static String ALL_UNREAD_MSG_WITHOUT_FILE_WHERE_CLAUSE =
        "(mailbox_id=?) AND (folder=1) AND (body_downloaded=0) AND (read=0) AND (type!=1) AND (type!=2)";

    /**
     * Both this and MESSAGE_WHERE_CLAUSE select by _id and take the id as their only argument.
     */
    private final static String IDENTITY_WHERE_CLAUSE = "_id=?";
    private final static String MESSAGE_WHERE_CLAUSE = "_id = ?";

    private final static String NUMBER_WHERE_CLAUSE = "number=?";
    private final static String MAILBOX_WHERE_CLAUSE = "mailbox_id=?";

    /**
     * Rows in a folder still flagged seen=0 when deleteUnseen runs.
     */
    private final static String DELETE_UNSEEN_WHERE_CLAUSE
        = "(mailbox_id=?)AND(folder=?)AND(seen=0)";

    /* Where clause used when deleting all messages from the queue once the command completes */
    private final static String DELETE_CMDS_COMPLETE_WHERE_CLAUSE =
        "(mailbox_id = ?) AND ((deleted=1) OR (undeleted=1)) AND (cmd_outstanding=1)";

    // Selects the current mailbox in the mailboxes table
    private static final String CURRENT_MAILBOX_WHERE_CLAUSE = "current_mailbox=1";

    // Inbox messages with the given read state that still have to be sent to the server
    private static final String MARK_AS_READ_WHERE_CLAUSE =
        "(mailbox_id = ?) AND (folder = 1) AND (read = ?) " +
        "AND ((client_changed_read=1) OR (cmd_outstanding=1))";
    // Inbox messages that have an outstanding command
    private static final String READ_CMD_CMPLT_WHERE_CLAUSE =
        "(mailbox_id = ?) AND (folder = 1) AND (cmd_outstanding=1)";

    // Messages in folder 2 that are marked as undeleted
    private final static String UNDELETE_WHERE_CLAUSE = "(mailbox_id = ?) AND (folder = 2) AND (undeleted=1)";

    /**
     * Sentinel for no visible mailbox; getMailboxId also returns it when no mailbox has the given
     * number.
     */
    private final static int NO_MAILBOX_OPEN = -1;
    private final static int NO_FOLDER_OPEN = -1;
    private final static String NEWEST_MSG_FIRST_ORDER_BY = "date desc";

    private final MailboxDBHelper mDbHelper;
    /**
     * Number of open() calls not yet matched by close(); the database is opened when this reaches
     * 1 and released when it returns to 0.
     */
    private int mOpenCount;
    /**
     * Null until the first open(); every instance method uses it, so calls made before open() have
     * no database to work on.
     */
    private SQLiteDatabase mDb;

    // The formatter to use.
    private final CommPortalPhoneNumberUtil mFormatter;

    // Cached bindable statements.
    private SQLiteStatement mNotifyMeWhenStatement;
    /**
     * Compiled lazily by their getters against mDb and closed when the open count reaches zero, so
     * a later open() compiles fresh ones against the new database.
     */
    private SQLiteStatement mNumberLookupStatement;
    private SQLiteStatement mMsgByCPIDStatement;
    private SQLiteStatement mUpdateReadStatement;
    private SQLiteStatement mUnreadStatement;
    private SQLiteStatement mUpdateVisibleTimeStatement;

    /**
     * Mailbox and folder the user is taken to be viewing, or the sentinels; getNewestNewMessage
     * reads them to stamp last_viewed.
     */
    private long mVisibleMailbox = NO_MAILBOX_OPEN;
    private int mVisibleFolder = NO_FOLDER_OPEN;

    MailboxDBAdapter(Context ctx)
    {
        sLog.i("MailboxDBAdapter created");
        // The formatter comes from Koin, so it has to be registered there before an adapter is
        // built.
        mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

        mDbHelper = new MailboxDBHelper(ctx);

        // Order matters in this block: the message and call-list strings are built by appending to
        // sMsgQueryStringStart and sCallListRawQueryStringStart, so those two are assigned first;
        // otherwise the later strings would begin with the text null.
        if (!staticMembersInitialized)
        {
            sMsgQueryStringStart = getMsgRawQueryStart();
            sMsgRawQueryString = getMessageRawQueryString();
            sCallListRawQueryStringStart = getCallListRawQueryStart();
            sCallListRawQueryString = getCallListRawQueryString();
            sCallListDetailRawQueryString = getCallListDetailRawQueryString();
            sMsgListRawQueryString = getMessageListRawQueryString();
            sMsgListRawQueryStringWithType = getMessageListRawQueryStringWithType();
            sMsgListRawQueryStringWithoutType = getMessageListRawQueryStringWithoutType();
            sMboxListRawQueryString = getMailboxListRawQueryString();
            sUnreadDetailsRawQueryString = getUnreadDetailsRawQueryString();
            sNewestNewMsgRawQueryString = getNewestNewMessageRawQueryString();
            sReportRecipientsRawQueryString = getReportRecipientsRawQueryString();
            sMaybeUpdateCreationTimeString = getMaybeUpdateCreationTimeString();
            sMaybeUpdateTranscriptTimeString = getMaybeUpdateTranscriptTimeString();
            staticMembersInitialized = true;
        }
    }

    private static String getMsgRawQueryStart()
    {
        // Selects mailboxes.stale ahead of the message list columns, then LEFT OUTER JOINs
        // mailboxes so a message is still returned when its mailbox row is missing, with stale
        // then NULL.
        StringBuilder sb =  new StringBuilder("SELECT ");
        Appender mbox = new Appender("mailboxes");
        join(sb,
             new String[] {"stale"},
             mbox);
        sb.append(",");
        mbox = new Appender("messages");
        join(sb,
             MailboxDBHelper.sMessagesListViewCols,
             mbox);
        sb.append(" FROM ");
        sb.append("messages");
        sb.append(" LEFT OUTER JOIN ");
        sb.append("mailboxes");
        sb.append(" ON ");
        sb.append("messages");
        sb.append(".");
        sb.append("mailbox_id");
        sb.append(" = ");
        sb.append("mailboxes");
        sb.append(".");
        sb.append("_id");

        return sb.toString();
    }

    private static String getMessageRawQueryString()
    {
        // Single-message query by id; it shares the select list with the list queries, so the same
        // column positions apply to both.
        return sMsgQueryStringStart +
               " WHERE (messages._id=?)";
    }

    private static String getCallListRawQueryStart()
    {
        StringBuilder sb;

        // Selects only the table-qualified call list view columns; the two call-list strings
        // append their own WHERE clauses.
        sb = new StringBuilder("SELECT ");

        Appender callList = new Appender("call_list");
        join(sb,
             MailboxDBHelper.sCallListViewCols,
             callList);

        sb.append(" FROM ");
        sb.append("call_list");
        return sb.toString();
    }

    private static String getMessageListRawQueryString()
    {
        // Arguments bind mailbox then folder. NOT stale evaluates to NULL when the joined mailbox
        // row is missing, so such messages are dropped along with those of stale mailboxes.
        return sMsgQueryStringStart +
               " WHERE (mailbox_id = ?) AND(deleted = 0) AND(undeleted = 0) AND(NOT stale) AND(folder = ?)" +
               " ORDER BY date DESC";
    }

    private static String getMessageListRawQueryStringWithType()
    {
        // Same filter as the plain list plus an exact type match bound as the third argument.
        return sMsgQueryStringStart +
               " WHERE (mailbox_id = ?) AND(deleted = 0) AND(undeleted = 0) AND(NOT stale) AND(folder = ?)" +
               " AND(type = ?) ORDER BY date DESC";
    }

    private static String getMessageListRawQueryStringWithoutType()
    {
        // Same filter as the plain list but keeps every type except the one bound third; for
        // example, type 1 lists everything in the folder that is not type 1.
        return sMsgQueryStringStart +
               " WHERE (mailbox_id = ?) AND(deleted = 0) AND(undeleted = 0) AND(NOT stale) AND(folder = ?)" +
               " AND(type != ?) ORDER BY date DESC";
    }

    private static String getReportRecipientsRawQueryString()
    {
        // Recipients of one message, matched on report_recipients.message, which addMsgRecipient
        // fills with the message id.
        StringBuilder sb = new StringBuilder("SELECT ");
        Appender table = new Appender("report_recipients");
        join(sb,
             MailboxDBHelper.sReportRecipientsListViewCols,
             table);
        sb.append(" FROM ");
        sb.append("report_recipients");
        sb.append(" WHERE ");
        sb.append("report_recipients");
        sb.append('.');
        sb.append("message");
        sb.append("=?");

        return sb.toString();
    }

    private static String getCallListRawQueryString()
    {
        // Newest first by datetime, with the row limit bound as the second argument;
        // getCallList(id, 1) therefore yields only the newest entry.
        return sCallListRawQueryStringStart +
               " WHERE (mailbox_id = ?) ORDER BY datetime DESC LIMIT ?";
    }

    private static String getCallListDetailRawQueryString()
    {
        // Returns a row only when both the mailbox id and the entry id match.
        return sCallListRawQueryStringStart +
               " WHERE (mailbox_id = ? AND _id = ?)";
    }

    private static String getMaybeUpdateCreationTimeString()
    {
        sLog.d("Creating update creation time string");

        return "UPDATE messages SET creation_time = CURRENT_TIMESTAMP WHERE (_id = ?) AND (read=1)";
    }

    /**
     * Counts nested opens and opens the database only on the first; for example, two calls return
     * 1 then 2 and leave the same mDb in place.
     */
    synchronized int open()
    {
        ++mOpenCount;
        if (mOpenCount == 1)
        {
            sLog.i("Open db for writing");
            mDb = mDbHelper.getWritableDatabase();
        }
        return mOpenCount;
    }

    @Override
    public synchronized void close()
    {
        // Only the call that brings the count to zero releases anything. Statements are closed
        // before the database they were compiled on, and the visible mailbox and folder are reset
        // so a later reopen starts with none visible.
        --mOpenCount;
        if (mOpenCount == 0)
        {
            sLog.i("real close");
            mNumberLookupStatement = CloseableUtils.safeClose(mNumberLookupStatement);
            mMsgByCPIDStatement = CloseableUtils.safeClose(mMsgByCPIDStatement);
            mUpdateReadStatement = CloseableUtils.safeClose(mUpdateReadStatement);
            mUnreadStatement = CloseableUtils.safeClose(mUnreadStatement);
            mNotifyMeWhenStatement = CloseableUtils.safeClose(mNotifyMeWhenStatement);
            mUpdateVisibleTimeStatement = CloseableUtils.safeClose(mUpdateVisibleTimeStatement);
            mVisibleFolder = NO_FOLDER_OPEN;
            mVisibleMailbox = NO_MAILBOX_OPEN;
            CloseableUtils.safeClose(mDb);
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; "number" is passed as the
     * null-column hack so an empty ContentValues still inserts a row.
     */
    long addMailbox(ContentValues mailboxData)
    {
        sLog.d("Adding new mailbox");
        if (sLog.isLoggingVerbose())
        {
            sLog.v("Values: ", mailboxData);
        }
        long res = mDb.insert("mailboxes",
                              "number",
                              mailboxData);
        logMailboxIfVerbose(res);
        return res;
    }

    /**
     * Runs an extra query for the mailbox row only when verbose logging is on; otherwise it costs
     * nothing.
     */
    protected void logMailboxIfVerbose(long mailboxId)
    {
        if (sLog.isLoggingVerbose())
        {
            ContentValues data = DBUtils.cursorToContent(getMailboxDataNoLog(mailboxId));
            sLog.v("Mailbox data: ", data);
        }
    }

    synchronized void deleteMailbox(long mailboxId)
    {
        sLog.i("Deleting mailbox with id ", mailboxId);

        /* Handle this with a transaction so that we won't be left with a
         * mailbox entry but no messages for that mailbox. */
        String[] args = { Long.toString(mailboxId) };

        mDb.beginTransaction();

        try
        {
            // Both deletes commit together: if either throws, setTransactionSuccessful is skipped
            // and endTransaction rolls both back.
            int deleted = mDb.delete("mailboxes", IDENTITY_WHERE_CLAUSE, args);
            sLog.i(deleted, " mailboxes deleted");

            deleted = mDb.delete("messages", MAILBOX_WHERE_CLAUSE, args);
            sLog.i(deleted, " messages deleted");

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    Cursor queryMailboxes()
    {
        // All mailboxes, id and number only, in whatever order SQLite returns them.
        Cursor mailboxes =
            ManagedCursor.query(mDb,
                                "mailboxes",
                                new String[] {"_id",
                                              "number"},
                                null /* all rows */,
                                null /* no selection args */,
                                null /* no sub group */,
                                null /* no sub group filter */,
                                null /* sort order */);

        return mailboxes;
    }

    /**
     * Logs the row through its own query when verbose, then returns a fresh cursor for the caller.
     */
    public Cursor getMailboxData(long mailboxId)
    {
        logMailboxIfVerbose(mailboxId);
        return getMailboxDataNoLog(mailboxId);
    }

    public ContentValues getMailboxDataContentValues(long mailboxId)
    {
        return DBUtils.cursorToContent(getMailboxData(mailboxId));
    }

    /**
     * Cursor over every column of the mailbox with this _id; it is empty when no row matches.
     */
    private Cursor getMailboxDataNoLog(long mailboxId)
    {
        Cursor c = null;
        String[] args = { Long.toString(mailboxId) };

        c = ManagedCursor.query(mDb,
                                "mailboxes",
                                null, /* all columns */
                                MailboxDBAdapter.IDENTITY_WHERE_CLAUSE,
                                args,
                                null, /* no sub group */
                                null, /* no sub group filter */
                                null); /* sort order */
        return c;
    }

    /**
     * Looks the mailbox up by number exactly as given; the number is not passed through the
     * formatter first.
     */
    ContentValues getMailboxDataContentValues(String number)
    {
        String[] args = { number };

        Cursor c = ManagedCursor.query(mDb,
                                       "mailboxes",
                                       null, /* all columns */
                                       MailboxDBAdapter.NUMBER_WHERE_CLAUSE,
                                       args,
                                       null, /* no sub group */
                                       null, /* no sub group filter */
                                       null); /* sort order */
        return DBUtils.cursorToContent(c);
    }

    /**
     * Returns the _id of the first mailbox whose number equals the argument, or NO_MAILBOX_OPEN
     * (-1) when none does; the cursor is closed here in every case.
     */
    long getMailboxId(String number)
    {
        long id = NO_MAILBOX_OPEN;

        Cursor c = null;
        String[] args = { number };

        c = ManagedCursor.query(mDb,
                                "mailboxes",
                                new String[] { "_id" },
                                MailboxDBAdapter.NUMBER_WHERE_CLAUSE,
                                args,
                                null, /* no sub group */
                                null, /* no sub group filter */
                                null); /* sort order */
        if (c != null)
        {
            try
            {
                // Should only ever find one matching entry.
                if (c.moveToFirst())
                {
                    id = c.getLong(0);
                }
            }
            finally
            {
                c.close();
            }
        }

        return id;
    }

    /**
     * A null vals changes nothing; otherwise only the columns present in vals are written.
     */
    void setMailboxData(long mailboxId, ContentValues vals)
    {
        // Only change values if they are provided
        if (vals != null)
        {
            sLog.d("Update mailbox data in database: ", vals);
            mDb.update("mailboxes",
                       vals,
                       IDENTITY_WHERE_CLAUSE,
                       new String[] {Long.toString(mailboxId)});
        }
    }

    public Cursor getAllMailboxes()
    {
        // One row per mailbox with its id, number and unread inbox count, built by
        // getMailboxListRawQueryString.
        return ManagedCursor.rawQuery(mDb, sMboxListRawQueryString, null);
    }

    /**
     * Returns the row flagged current_mailbox=1. If none is flagged, the first row of an unordered
     * query becomes current and is returned instead. The transaction keeps the check and the flag
     * update together, and synchronized stops two threads from both finding no current mailbox at
     * once.
     */
    synchronized ContentValues getCurrentMailbox()
    {
        Cursor result = null;
        mDb.beginTransaction();
        try
        {
            result = ManagedCursor.query(mDb,
                                         "mailboxes",
                                         null,
                                         CURRENT_MAILBOX_WHERE_CLAUSE,
                                         null /* no selection args */,
                                         null /* no sub group */,
                                         null /* no sub group filter */,
                                         null); /* sort order */

            // isAfterLast is true on a freshly returned empty cursor and false on a non-empty one,
            // so this branch runs only when no row is flagged.
            if ((result != null) && (result.isAfterLast()))
            {
                // There is no current mailbox. Make the first thing we find
                // the current thing.
                Cursor mailboxes =
                    ManagedCursor.query(mDb,
                                        "mailboxes",
                                        new String[] {"_id"},
                                        null /* all rows */,
                                        null /* no selection args */,
                                        null /* no sub group */,
                                        null /* no sub group filter */,
                                        null /* sort order */);
                try
                {
                    if (mailboxes != null && mailboxes.moveToFirst()) // False if cursor was empty
                    {
                        // There is data in the table. This only checks that
                        // there is *some* data, not that the data is complete
                        // or valid.
                        ContentValues records = new ContentValues(1);
                        records.put("current_mailbox", true);
                        setMailboxData(mailboxes.getLong(mailboxes.getColumnIndex("_id")),
                                       records);
                        // This is required because the original mailbox cursor
                        // was returned before the current flag value was updated.
                        result.requery();
                    }
                }
                finally
                {
                    if (mailboxes != null)
                    {
                        mailboxes.close();
                    }
                }
            }

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        // When the mailboxes table is empty, no flag is set and the result cursor stays empty.
        return DBUtils.cursorToContent(result);
    }

    synchronized void setCurrentMailbox(long mailboxId)
    {
        String[] id = new String[] { Long.toString(mailboxId) };
        mDb.beginTransaction();
        try
        {
            // Clearing every row first, inside the same transaction, leaves at most one mailbox
            // flagged; if mailboxId has no row, none is flagged afterwards.
            ContentValues records = new ContentValues(1);
            records.put("current_mailbox", false);
            mDb.update("mailboxes",
                       records,
                       null,
                       null);
            records.put("current_mailbox", true);
            mDb.update("mailboxes",
                       records,
                       IDENTITY_WHERE_CLAUSE,
                       id);
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * The cursor is passed to DBUtils.cacheMsgQueryColumnIndices before it is returned; the three
     * list methods and getMessage share one select list, so the same positions apply to each.
     */
    Cursor getMessageList(long mailboxId, int folder)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(mailboxId),
                                       Integer.toString(folder)
        };

        sLog.d(sMsgListRawQueryString);

        result = ManagedCursor.rawQuery(mDb, sMsgListRawQueryString, args);

        DBUtils.cacheMsgQueryColumnIndices(result);

        return result;
    }

    Cursor getMessageListWithType(long mailboxId, int folder, int type)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(mailboxId),
                                       Integer.toString(folder),
                                       Integer.toString(type)
        };

        sLog.d(sMsgListRawQueryStringWithType);

        result = ManagedCursor.rawQuery(mDb, sMsgListRawQueryStringWithType, args);

        DBUtils.cacheMsgQueryColumnIndices(result);

        return result;
    }

    Cursor getMessageListWithoutType(long mailboxId, int folder, int type)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(mailboxId),
                                       Integer.toString(folder),
                                       Integer.toString(type)
        };

        sLog.d(sMsgListRawQueryStringWithoutType);

        result = ManagedCursor.rawQuery(mDb, sMsgListRawQueryStringWithoutType, args);

        DBUtils.cacheMsgQueryColumnIndices(result);

        return result;
    }

    /**
     * At most callListEntries rows for the mailbox, newest datetime first.
     */
    Cursor getCallList(long mailboxId, int callListEntries)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(mailboxId),
                                       Integer.toString(callListEntries)
        };

        result = ManagedCursor.rawQuery(mDb, sCallListRawQueryString, args);

        return result;
    }

    Cursor getCallListDetail(long mailboxId, int callID)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(mailboxId),
                                       Integer.toString(callID)
        };

        result = ManagedCursor.rawQuery(mDb, sCallListDetailRawQueryString, args);

        return result;
    }

    /**
     * Returns the stale flag and list columns for one message, joined to its mailbox row.
     */
    Cursor getMessage(long messageId)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(messageId) };

        result = ManagedCursor.rawQuery(mDb, sMsgRawQueryString, args);
        DBUtils.cacheMsgQueryColumnIndices(result);

        return result;
    }

    /**
     * Lightweight method to retrieve the metadata about a message that is
     * useful when dealing with message files (i.e. attachments & transcriptions)
     */
    public Cursor getMessageFileData(long messageId)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(messageId) };
        // Only the columns needed to find and classify a message's files, with no join to
        // mailboxes.
        String messageProjection[] = new String[] { "_id",
                                                    "commportal_id",
                                                    "mailbox_id",
                                                    "body_downloaded",
                                                    "body_location",
                                                    "folder",
                                                    "type",
                                                    "deleted",
                                                    "undeleted"
        };

        result = ManagedCursor.query(mDb,
                                     "messages",
                                     messageProjection,
                                     IDENTITY_WHERE_CLAUSE,
                                     args,
                                     null, /* no sub group */
                                     null, /* no sub group filter */
                                     null); /* sort order */

        return result;
    }

    /**
     * maybeUpdateRead and getMsgByCommPortalID assert an open transaction on the calling thread,
     * so callers wrap them in beginTransaction, setTransactionSuccessful and endTransaction.
     */
    synchronized void beginTransaction()
    {
        mDb.beginTransaction();
    }

    void endTransaction()
    {
        mDb.endTransaction();
    }

    void setTransactionSuccessful()
    {
        mDb.setTransactionSuccessful();
    }

    /**
     * The sender is stored twice, formatted for dialling and for display, and data is changed in
     * place to hold both; a null sender leaves those columns to whatever data already holds. An
     * insert result of -1 throws before setTransactionSuccessful, so endTransaction rolls it back
     * and the exception reaches the caller.
     */
    public synchronized long addMessage(ContentValues data, String sender) throws SQLiteDoneException
    {
        long res = -1;

        sLog.d("Add new message from ", sender);
        mDb.beginTransaction();
        try
        {
            if (sender != null)
            {
                data.put("dial_number", mFormatter.formatNumberToStore(sender));
                data.put("display_number", mFormatter.formatNumberToDisplay(sender));
            }

            res = mDb.insert("messages",
                             null /* no NULL values */,
                             data);
            sLog.d("New message id is ", res);
            if (res == -1)
            {
                throw new SQLiteDoneException("Failed to add message to table");
            }
            sLog.d("add message transaction successful");
            mDb.setTransactionSuccessful();
        }
        finally
        {
            sLog.d("add message transaction ended");
            mDb.endTransaction();
        }

        return res;
    }

    /**
     * Stores one delivery-report recipient for messageId with its status; a null recipient leaves
     * both number columns unset.
     */
    synchronized void addMsgRecipient(long messageId, String recipient, int status)
    {
        sLog.d("New recipient, msg ", messageId, " for ", recipient, " status ", status);

        ContentValues data = new ContentValues(3);
        data.put("message", messageId);
        data.put("status", status);

        mDb.beginTransaction();
        try
        {
            if (recipient != null)
            {
                data.put("dial_number", mFormatter.formatNumberToStore(recipient));
                data.put("display_number", mFormatter.formatNumberToDisplay(recipient));
            }

            mDb.insert("report_recipients",
                       null, /* no NULL values */
                       data);
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * All entries go in one transaction: the first failed insert throws and skips
     * setTransactionSuccessful, so none of the set is kept. ContentValues that are equal by value
     * collapse in the HashSet, so a duplicate entry is inserted only once.
     */
    public synchronized void addCallListEntries(HashSet<ContentValues> callListValues)
    {
        mDb.beginTransaction();
        try
        {
            for (ContentValues data : callListValues)
            {
                long id = mDb.insert("call_list",
                                     null,
                                     data);

                if (id == -1)
                {
                    throw new SQLiteDoneException("Failed to add call list entry to table");
                }
            }
            sLog.d("add message transaction successful");
            mDb.setTransactionSuccessful();
        }
        finally
        {
            sLog.d("add message transaction ended");
            mDb.endTransaction();
        }
    }

    /**
     * Cursor over the recipients stored by addMsgRecipient for this message.
     */
    public Cursor getMsgRecipients(long messageId)
    {
        Cursor result = null;
        String[] args = new String[] { Long.toString(messageId) };

        result = ManagedCursor.rawQuery(mDb, MailboxDBAdapter.sReportRecipientsRawQueryString, args);

        return result;
    }

    /**
     * Bindings: 1 is the new read value, 2 the message id and 3 the read value the row has to hold
     * now, so a row already at the target value is not rewritten.
     */
    private synchronized SQLiteStatement getUpdateReadStatement()
    {
        if (mUpdateReadStatement == null)
        {
            mUpdateReadStatement = mDb.compileStatement("UPDATE messages SET read=? "
                                                        + "WHERE (_id=?)AND(client_changed_read=0)"
                                                        + "AND(cmd_outstanding=0)AND(read=?)");
        }

        return mUpdateReadStatement;
    }

    /**
     * Finds a message's _id by mailbox, folder and commportal_id; used only through
     * getMsgByCommPortalID.
     */
    private synchronized SQLiteStatement getMsgByCPIDQuery()
    {
        if (mMsgByCPIDStatement == null)
        {
            mMsgByCPIDStatement = mDb.compileStatement("SELECT _id FROM messages WHERE "
                                                       + "(mailbox_id=?)AND(folder=?)AND(commportal_id=?)");
        }

        return mMsgByCPIDStatement;
    }

    private synchronized SQLiteStatement getUpdateVisibleTimeStatement()
    {
        if (mUpdateVisibleTimeStatement == null)
        {
            // CURRENT_TIMESTAMP stores UTC text as YYYY-MM-DD HH:MM:SS, the form the
            // newest-message query compares against creation_time and trans_arrival_time.
            mUpdateVisibleTimeStatement = mDb.compileStatement("UPDATE mailboxes" +
                                                               " SET last_viewed" +
                                                               "=CURRENT_TIMESTAMP " +
                                                               " WHERE _id=?");
        }

        return mUpdateVisibleTimeStatement;
    }

    private synchronized SQLiteStatement getUnreadQuery()
    {
        if (mUnreadStatement == null)
        {
            // Counts unread inbox messages across all mailboxes; it has no bindings, so one
            // compiled statement serves every call.
            mUnreadStatement = mDb.compileStatement("SELECT COUNT(_id) FROM messages WHERE "
                                                    + "(folder=1)AND(deleted=0)AND(undeleted=0)"
                                                    + "AND(read=0)");
        }

        return mUnreadStatement;
    }

    private synchronized SQLiteStatement getNotifyMeWhenQuery()
    {
        sLog.d("Get notify me when query");

        if (mNotifyMeWhenStatement == null)
        {
            // Reads the mailbox's notify_when value; the newest-message query treats 1, 2 and 3 as
            // its known settings.
            mNotifyMeWhenStatement = mDb.compileStatement("SELECT notify_when" +
                                                          " FROM mailboxes" +
                                                          " WHERE _id = ?");
        }
        return mNotifyMeWhenStatement;
    }

    /**
     * Update a message in the DB
     * @param msgId The id of the message to update
     * @param vals The values to set on the message
     */
    public void updateMessage(long msgId, ContentValues vals)
    {
        sLog.d("Update message: ", msgId);
        mDb.update("messages",
                   vals,
                   MESSAGE_WHERE_CLAUSE,
                   new String[] {Long.toString(msgId)});
    }

    /**
     * Nothing is written for a read message or for type 0. Type 2 stamps trans_arrival_time, any
     * other type stamps creation_time; each SQL string carries its own conditions on read and, for
     * transcripts, transcription_status. These times matter because getNewestNewMessage compares
     * them with last_viewed.
     */
    void maybeCauseMessageNotification(long id, long type, boolean read)
    {
        sLog.d("Possibly cause message notification");

        // Set the creation time to the current time so the notification comes in
        // However we don't want to set the creation time on read messages as this would
        // mean they cause the notification
        if ((read == false) && (type != 0L))
        {
            String theQuery;

            sLog.d("Message is now unread, possibly updating it");

            // Transcriptions update a different time column
            if (type == 2L)
            {
                sLog.d("Update transcript time");
                theQuery = sMaybeUpdateTranscriptTimeString;
            }
            else
            {
                sLog.d("Update creation time");
                theQuery = sMaybeUpdateCreationTimeString;
            }

            mDb.execSQL(theQuery,
                        new Object[] { Long.valueOf(id) });
        }
    }

    public void updateMessageIfChanged(long id,
                                       String key,
                                       String val)
    {
        String[] args = null;
        // SQL NULL compared with != gives NULL, not true, so the IS NULL branch is needed for a
        // NULL column to be filled. For example, stored NULL and val "b" updates the row, while
        // stored "b" and val "b" leaves it untouched.
        String kvUpdate = "(" +
                          IDENTITY_WHERE_CLAUSE +
                          ") AND ((" +
                          key +
                          "!=?) OR (" +
                          key +
                          " IS NULL))";
        ContentValues records = new ContentValues(1);
        records.put(key, val);

        // For a null value the != test cannot match anything, so the clause instead updates only
        // when the column is not already NULL, binding the id alone.
        if (val == null)
        {
            sLog.d("Update ",
                   key,
                   " with null");
            args = new String[] { Long.toString(id) };
            kvUpdate = "(" +
                       IDENTITY_WHERE_CLAUSE +
                       ") AND (" +
                       key +
                       " NOT NULL)";
        }
        else
        {
            sLog.d("Update ",
                   key,
                   " with: ",
                   val);
            args = new String[] { Long.toString(id), val };
        }

        mDb.update("messages",
                   records,
                   kvUpdate,
                   args);
    }

    /**
     * Each column is compared and written on its own, so a number whose dial form is unchanged but
     * whose display form differs updates only display_number.
     */
    public void updateSenderIfChanged(long msgId, String dialNumber)
    {
        sLog.d("updateSenderIfChanged: ", dialNumber);

        if (dialNumber != null)
        {
            String dialCol = "dial_number";
            String dispCol = "display_number";
            String formattedDialNum = mFormatter.formatNumberToStore(dialNumber);
            String formattedDispNum = mFormatter.formatNumberToDisplay(dialNumber);
            updateMessageIfChanged(msgId, dialCol, formattedDialNum);
            updateMessageIfChanged(msgId, dispCol, formattedDispNum);
        }
        else
        {
            String dialCol = "dial_number";
            String dispCol = "display_number";
            updateMessageIfChanged(msgId, dialCol, null);
            updateMessageIfChanged(msgId, dispCol, null);
        }
    }

    /**
     * The row changes only when its stored transcription_status differs from status, so a second
     * call with the same status leaves text and rich_text as they were even if they differ.
     */
    public void updateSTT(long msgId, int status, String text, String rich)
    {
        ContentValues records = new ContentValues(3);
        records.put("transcription_status", status);
        records.put("text", text);
        records.put("rich_text", rich);

        mDb.update("messages",
                   records,
                   "(" +
                   IDENTITY_WHERE_CLAUSE +
                   ")AND(transcription_status!=?)",
                   new String[] {Long.toString(msgId),
                                 Integer.toString(status)});
    }

    /**
     * Applies newValues to every row in the folder that has neither a delete nor an undelete
     * pending.
     */
    void updateAllMessages(long mailboxId,
                           int folder,
                           ContentValues newValues)
    {
        sLog.i("Update messages in mailbox ", mailboxId, " folder ", folder);

        String[] whereArgs = { Long.toString(mailboxId),
                               Integer.toString(folder)
        };

        mDb.update("messages",
                   newValues,
                   FOLDER_WHERE_CLAUSE_NOT_DEL,
                   whereArgs);
    }

    /**
     * Returns the commportal_ids of inbox messages whose read state equals read and that still
     * have a local change or an outstanding command, then clears client_changed_read and sets
     * cmd_outstanding=1 on the same rows. Query and update share one transaction so they act on
     * one set. The updated rows still match the clause through cmd_outstanding=1, so they are
     * returned again on the next call until onCommandsCompleted clears the flag.
     */
    synchronized Cursor getMessagesToMarkAsRead(long mailboxId, boolean read)
    {
        int readInt = 0;
        if (read)
        {
            readInt = 1;
        }
        Cursor result = null;
        String[] commportalIds;

        mDb.beginTransaction();
        try
        {
            // Get the commportal_ids to pass to the engine
            commportalIds = new String[] { Long.toString(mailboxId),
                                           readInt > 0 ? "1" : "0"
            };
            result = ManagedCursor.query(mDb,
                                         "messages",
                                         new String[] { "commportal_id" },
                                         MARK_AS_READ_WHERE_CLAUSE,
                                         commportalIds,
                                         null, /* no groups */
                                         null, /* no group filter */
                                         null); /* sort order */

            // Clear the client changed flag and mark the command as outstanding
            ContentValues vals = new ContentValues(2);
            vals.put("client_changed_read", 0);
            vals.put("cmd_outstanding", 1);
            mDb.update("messages",
                       vals,
                       MARK_AS_READ_WHERE_CLAUSE,
                       commportalIds);

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return result;
    }

    /**
     * The delete runs before the update: the update clears cmd_outstanding on inbox rows, and
     * doing it first would leave deleted or undeleted inbox rows without the flag the delete
     * clause needs, so they would survive.
     */
    void onCommandsCompleted(long mailboxId)
    {
        // Delete messages marked as deleted or undeleted
        String[] ids = { Long.toString(mailboxId) };
        mDb.delete("messages",
                   DELETE_CMDS_COMPLETE_WHERE_CLAUSE,
                   ids);

        // Now mark other messages as no longer having an outstanding command
        ContentValues vals = new ContentValues(1);
        vals.put("cmd_outstanding", 0);
        mDb.update("messages",
                   vals,
                   READ_CMD_CMPLT_WHERE_CLAUSE,
                   ids);
    }

    /**
     * Selects rows already flagged deleted=1 in the folder and marks them as having an outstanding
     * command.
     */
    Cursor getMessagesToDelete(long mailboxId, int folder)
    {
        return getMessagesToDeleteOrUndelete(DELETE_WHERE_CLAUSE,
                                             new String[] { Long.toString(mailboxId),
                                                            Integer.toString(folder) });
    }

    /**
     * Returns the commportal_ids that match selection and, in the same transaction, sets
     * cmd_outstanding=1 on those rows, so onCommandsCompleted can delete them once the command
     * finishes.
     */
    private synchronized Cursor getMessagesToDeleteOrUndelete(String selection,
                                                              String[] selectionArgs)
    {
        // Get the commportal_ids of the selected messages and mark them
        // as having an outstanding command
        Cursor result = null;
        mDb.beginTransaction();
        try
        {
            result = ManagedCursor.query(mDb,
                                         "messages",
                                         new String[] { "commportal_id" },
                                         selection,
                                         selectionArgs,
                                         null, /* no groups */
                                         null, /* no group filter */
                                         null); /* sort order */

            // Now mark the messages as outstanding
            ContentValues cmdOutstanding = new ContentValues(1);
            cmdOutstanding.put("cmd_outstanding", 1);
            mDb.update("messages",
                       cmdOutstanding,
                       selection,
                       selectionArgs);

            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return result;
    }

    /**
     * Undelete applies to folder 2 only; rows flagged undeleted=1 there are returned and marked as
     * outstanding.
     */
    Cursor getMessagesToUndelete(long mailboxId)
    {
        String[] selectionArgs = { Long.toString(mailboxId) };
        return getMessagesToDeleteOrUndelete(UNDELETE_WHERE_CLAUSE,
                                             selectionArgs);
    }

    /**
     * Sets show_stt on the mailbox unless a local change to it or a command for it is outstanding,
     * in which case the stored value is kept.
     */
    void maybeUpdateSTTEnabled(long mailboxId,
                               boolean mailboxSTTInd)
    {
        ContentValues records = new ContentValues(1);
        records.put("show_stt",
                    mailboxSTTInd);
        String[] ids = { Long.toString(mailboxId) };
        mDb.update("mailboxes",
                   records,
                   UPDATE_STT_WHERE_CLAUSE,
                   ids);
    }

    /**
     * For example, localReadVal true binds read=1, the id, and an expected read of 0, so only an
     * unread row with no pending local change or outstanding command becomes read. The asserts
     * make the caller hold a transaction on this thread.
     */
    void maybeUpdateRead(long messageId, boolean localReadVal)
    {
        if (!mDb.inTransaction())
        {
            throw new AssertionError("Not in transaction");
        }

        if (!mDb.isDbLockedByCurrentThread())
        {
            throw new AssertionError("DB not locked");
        }

        SQLiteStatement statement = getUpdateReadStatement();
        statement.bindLong(1, localReadVal ? 1 : 0);
        statement.bindLong(2, messageId);
        statement.bindLong(3, localReadVal ? 0 : 1);
        statement.execute();
    }

    /**
     * simpleQueryForLong throws SQLiteDoneException when no row matches, which is how the caller
     * learns the message is absent. The same transaction and lock checks as maybeUpdateRead apply.
     */
    long getMsgByCommPortalID(long mailboxId, int folder, String aCommPortalID)
    throws SQLiteDoneException
    {
        if (!mDb.inTransaction())
        {
            throw new AssertionError("Not in transaction");
        }

        if (!mDb.isDbLockedByCurrentThread())
        {
            throw new AssertionError("DB not locked");
        }

        SQLiteStatement statement = getMsgByCPIDQuery();
        statement.bindLong(1, mailboxId);
        statement.bindLong(2, folder);
        statement.bindString(3, aCommPortalID);

        return statement.simpleQueryForLong();
    }

    /**
     * Same as the two-argument form with no ordering.
     */
    public Cursor getAllMsgsWithFile(long mailboxId)
    {
        return getAllMsgsWithFile(mailboxId, null);
    }

    public Cursor getUnreadMessagesWithoutFilesNewestFirst(long mailboxId)
    {
        // Returns ids only, newest date first.
        return ManagedCursor.query(mDb,
                                   "messages",
                                   new String[] { "_id" },
                                   ALL_UNREAD_MSG_WITHOUT_FILE_WHERE_CLAUSE,
                                   new String[] { Long.toString(mailboxId) },
                                   null,
                                   null,
                                   NEWEST_MSG_FIRST_ORDER_BY);
    }

    public Cursor getAllMsgsWithFile(long mailboxId, String orderBy)
    {
        return ManagedCursor.query(mDb,
                                   "messages",
                                   new String[] { "_id",
                                                  "type",
                                                  "body_location"
                                   },
                                   ALL_MSG_WITH_FILE_WHERE_CLAUSE,
                                   new String[] { Long.toString(mailboxId),
                                   },
                                   null, /* no sub groups */
                                   null, /* no sub group filter */
                                   orderBy); /* sort order */
    }

    /**
     * The empty projection fetches no columns; getCount alone supplies the number of unread
     * messages with a downloaded body, and 0 when the cursor is null.
     */
    public int getNewMsgsWithFileCount(long mailboxId)
    {
        Cursor res = ManagedCursor.query(mDb,
                                         "messages",
                                         new String[] { },
                                         NEW_MSG_WITH_FILE_WHERE_CLAUSE,
                                         new String[] { Long.toString(mailboxId), },
                                         null, /* no sub groups */
                                         null, /* no sub group filter */
                                         null /* sort order */);

        int msgCount = 0;
        if (res != null)
        {
            msgCount = res.getCount();
        }
        CloseableUtils.safeClose(res);

        return msgCount;
    }

    /**
     * Sets which mailbox and folder are visible.
     *
     * @param mailboxId
     * @param folder
     * @param isForeground whether the folder of the mailbox is now visible.
     */
    synchronized void setVisibleMailbox(long mailboxId, int folder, boolean isForeground)
    {
        sLog.d("Setting visibility of mailbox");
        mDb.beginTransaction();
        try
        {
            if ((mVisibleMailbox == mailboxId) && (folder == 1))
            {
                sLog.d("Update last visible time");
                // We believe the user is viewing this mailbox right now
                // So record last viewed time.
                updateMailboxVisibleTime(mailboxId);
            }


            if (isForeground)
            {
                mVisibleMailbox = mailboxId;
                mVisibleFolder = folder;
                sLog.d("Mailbox is visible");
            }
            else
            {
                // We also check the folder because
                // we may have already opened another folder
                // before this method is called.
                if ((mailboxId == mVisibleMailbox) && (folder == mVisibleFolder))
                {
                    mVisibleMailbox = NO_MAILBOX_OPEN;
                    mVisibleFolder = NO_FOLDER_OPEN;
                    sLog.d("Mailbox is not visible");
                }
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * When called from inside another transaction of this class it runs as a nested transaction,
     * and the outer endTransaction decides the commit.
     */
    public synchronized void updateMailboxVisibleTime(long mailboxId)
    {
        mDb.beginTransaction();
        try
        {
            SQLiteStatement upd = getUpdateVisibleTimeStatement();
            upd.bindLong(1, mailboxId);
            upd.execute();
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Returns one row: the total unread inbox messages and how many distinct mailboxes hold them.
     */
    public Cursor getUnreadDetails()
    {
        Cursor result = null;

        result = ManagedCursor.rawQuery(mDb, sUnreadDetailsRawQueryString, null);

        return result;
    }

    /**
     * The visible inbox's last_viewed is stamped first, so messages created before now in the
     * mailbox on screen no longer count as newer than last_viewed and are not reported as new. The
     * query then runs outside the transaction.
     */
    public synchronized Cursor getNewestNewMessage()
    {
        mDb.beginTransaction();
        try
        {
            if (mVisibleMailbox != NO_MAILBOX_OPEN)
            {
                if (mVisibleFolder == 1)
                {
                    sLog.d("update visible mailbox ", mVisibleMailbox);
                    // We believe the user is viewing this mailbox right now
                    // So record last viewed time.
                    updateMailboxVisibleTime(mVisibleMailbox);
                }
            }
            mDb.setTransactionSuccessful();
        }
        finally
        {
            mDb.endTransaction();
        }

        return ManagedCursor.rawQuery(mDb, sNewestNewMsgRawQueryString, null);
    }

    /**
     * Uses the cached count statement, which has no bindings and counts across every mailbox.
     */
    public long getTotalUnreadCount()
    {
        SQLiteStatement statement = getUnreadQuery();
        return statement.simpleQueryForLong();
    }

    /**
     * Throws SQLiteDoneException when no mailbox has this id; bindings are cleared after a
     * successful read so the cached statement holds no stale id.
     */
    synchronized long getNotifyMeWhen(long mailboxId)
    {
        sLog.d("Getting notify me when setting");
        SQLiteStatement statement = getNotifyMeWhenQuery();
        statement.bindLong(1, mailboxId);
        long result = statement.simpleQueryForLong();
        statement.clearBindings();
        return result;
    }

    /**
     * Deletes entries at or before the cutoff; the bound comparison includes equal times.
     */
    void removeOutdatedCallListItems(long cutOffTime)
    {
        String[] args = new String[]
        {
            Long.toString(cutOffTime),
        };
        int rowsDeleted = mDb.delete("call_list",
                                     "datetime <= ?",
                                     args);
        if (rowsDeleted > 0)
        {
            sLog.i("Removing ", rowsDeleted, " rows from before ", cutOffTime);
        }
    }

    /**
     * Removes the entries whose is_server column is 0, keeping those with any other value.
     */
    void removeLocalCallListItems()
    {
        String[] args = new String[]
        {
            Integer.toString(0),
        };
        int rowsDeleted = mDb.delete("call_list",
                                     "is_server = ?",
                                     args);
        if (rowsDeleted > 0)
        {
            sLog.i("Removing ", rowsDeleted, " rows containing local call list entries");
        }
    }

    /**
     * Deletes rows still at seen=0, then sets seen=0 on every remaining row in the folder, so any
     * row not set back to seen=1 before the next call is deleted by it. Both steps commit
     * together.
     */
    synchronized public void deleteUnseen(long mailboxId, int folder)
    {
        sLog.d("Deleting unseen messages");

        mDb.beginTransaction();

        try
        {
            String[] whereArgs = { Long.toString(mailboxId),
                                   Integer.toString(folder)
            };

            mDb.delete("messages",
                       DELETE_UNSEEN_WHERE_CLAUSE,
                       whereArgs);

            ContentValues notSeen = new ContentValues(1);
            notSeen.put("seen", 0);
            mDb.update("messages",
                       notSeen,
                       ALL_IN_FOLDER_WHERE_CLAUSE,
                       whereArgs);
            mDb.setTransactionSuccessful();

            sLog.d("Deletion complete");
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Removes only the messages; the mailbox row and its call list entries remain.
     */
    synchronized public void deleteAllMessagesForMailbox(long mailboxId)
    {
        sLog.i("Discarding local cache of message list for mailbox: ", mailboxId);

        mDb.beginTransaction();

        try
        {
            String whereArgs[] = { String.valueOf(mailboxId) };

            mDb.delete("messages",
                       MAILBOX_WHERE_CLAUSE,
                       whereArgs);

            mDb.setTransactionSuccessful();

            sLog.d("Deletion complete");
        }
        finally
        {
            mDb.endTransaction();
        }
    }

    /**
     * Message caching is only allowed when the cos_allow_cache flag is
     * set in the mailbox data.
     */
    public boolean isMessageCachingAllowed(long mailboxId)
    {
        boolean allowed = false;

        sLog.d("isMessageCachingAllowed");

        ContentValues mailboxData =
            DBUtils.cursorToContent(getMailboxDataNoLog(mailboxId));

        if (mailboxData != null)
        {
            allowed = (mailboxData.getAsInteger("cos_allow_cache").intValue() == 1);

            sLog.i("COS message caching: ", allowed);
        }
        sLog.d("isMessageCachingAllowed return: ", allowed);
        return allowed;
    }

    /**
     * Reads the datetime of the single newest call list entry, or returns 0 when the mailbox has
     * none; the cursor is always closed.
     */
    public long getMostRecentCallListStartTime(long mailboxId)
    {
        Cursor callList = getCallList(mailboxId, 1);
        long startTime = 0;

        try
        {
            if (callList != null)
            {
                if (callList.moveToFirst())
                {
                    startTime =
                        callList.getLong(callList.getColumnIndex("datetime"));
                }
            }
        }
        finally
        {
            if (callList != null)
            {
                callList.close();
            }
        }

        return startTime;
    }

    private static String getMailboxListRawQueryString()
    {
        // Left Outer Join returns all rows of the mailboxes table even if there is no
        // matching unread message, so mailboxes without unread messages get an unread
        // count of 0.
        String sMboxListRawQueryString = "SELECT " +
                                         "mailboxes._id AS _id" +
                                         "," +
                                         "mailboxes.number AS number" +
                                         "," +
                                         "COUNT(messages._id) AS " + COLUMN_UNREAD +
                                         " FROM mailboxes" +
                                         " LEFT OUTER JOIN messages ON (" +
                                         "mailboxes._id=messages.mailbox_id)" +
                                         "AND(messages.folder=1)" +
                                         "AND(messages.read=0)" +
                                         "AND(messages.deleted=0)" +
                                         " GROUP BY mailboxes._id";
        return sMboxListRawQueryString;
    }

    private static String getMaybeUpdateTranscriptTimeString()
    {
        return "UPDATE messages SET trans_arrival_time = CURRENT_TIMESTAMP WHERE (_id = ?)" +
               " AND (read=1) AND (transcription_status=1)";
    }

    private static String getNewestNewMessageRawQueryString()
    {
        // strftime('%s', ...) turns the stored timestamps into seconds since the Unix epoch for
        // the caller, under the original column names.
        String sCreationTime_In_UnixEpoch = "strftime('%s',creation_time) as creation_time";
        String sTranscriptionTime_In_UnixEpoch = "strftime('%s',trans_arrival_time) as trans_arrival_time";

        String sNewestNewMsgQueryStringStart = "SELECT " +
                                               "messages._id," +
                                               "cp_contact_name," +
                                               "dial_number," +
                                               "display_number," +
                                               "mailbox_id," +
                                               "date," +
                                               "reminder_time," +
                                               "type," +
                                               "report_type," +
                                               "text," +
                                               "rich_text," +
                                               sCreationTime_In_UnixEpoch + "," +
                                               sTranscriptionTime_In_UnixEpoch;

        String sNewestNewMsgJoinQueryString = " FROM messages" +
                                              " LEFT JOIN mailboxes ON " +
                                              "mailboxes._id=messages.mailbox_id";

        // Unread, undeleted messages in the inbox
        String sWhereRowReadNDeleted = " WHERE(deleted=0)AND(read=0)AND(folder=1)";

        // last_viewed is NULL until updateMailboxVisibleTime first runs for a mailbox, so every
        // unread inbox message qualifies until then.
        String sWhenAllNotVieweddCriteria =
            "(last_viewed ISNULL)" + // For when the mailbox has never been viewed
            "OR(creation_time>last_viewed)";

        // Same test applied to the transcript arrival time instead of the creation time.
        String sWhenNotVieweddCriteria =
            "(last_viewed ISNULL)" + // For when the mailbox has never been viewed
            "OR(trans_arrival_time>last_viewed)";

        // notify_when: 1 new messages, 2 new transcriptions, 3 either
        String sNewestNewMsgQueryStringEnd =
            sWhereRowReadNDeleted +
            "AND CASE notify_when" +
            " WHEN 1 THEN (" + sWhenAllNotVieweddCriteria +
            ")" +
            "WHEN 2 THEN ((trans_arrival_time NOT NULL) AND(" + sWhenNotVieweddCriteria +
            "))" +
            "WHEN 3 THEN (" + sWhenAllNotVieweddCriteria +
            "OR((trans_arrival_time NOT NULL) AND(trans_arrival_time>last_viewed)))" +
            "ELSE (1=0)" + // matches no messages for any other setting
            "END ORDER BY creation_time DESC LIMIT 1";

        // With notify_when 2, an unviewed mailbox still reports only messages that have a
        // trans_arrival_time; LIMIT 1 keeps the single newest match by creation_time.
        return sNewestNewMsgQueryStringStart + sNewestNewMsgJoinQueryString + sNewestNewMsgQueryStringEnd;
    }

    private static String getUnreadDetailsRawQueryString()
    {
        // Counts unread, undeleted inbox messages and the number of distinct mailboxes they belong
        // to.
        return "SELECT COUNT(*), COUNT(DISTINCT mailbox_id) FROM messages" +
               " WHERE (folder=1)AND(read=0)AND(deleted=0) ";
    }
}
