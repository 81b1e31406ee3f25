/*
 * Writes the whole IM database to the log for debugging. A background thread opens a readable
 * database through a new IMDBHelper and lists the tables from sqlite_master in name order. For
 * each table it logs the row count and then every row. The helper and all cursors are opened and
 * closed within that one run, so nothing is shared with callers.
 */
package com.cysadex.im;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

/**
 * Debugging aids for the IM database.
 */
public class IMDBUtils
{
    private static final Logger sLog = new Logger(IMDBUtils.class);

    private IMDBUtils()
    {
    }

    /**
     * Logs every row of every table of the IM database, on a thread of its own.
     */
    public static void dumpDatabase(final Context context)
    {
        // The work runs off the caller's thread, so this method returns at once and the output
        // reaches the log later; a caller has no way to wait for it.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                sLog.i("********************* DUMP IM DATABASE BEGIN ********************");
                IMDBHelper helper = new IMDBHelper(context);
                SQLiteDatabase db = helper.getReadableDatabase();
                Cursor tables = ManagedCursor.query(db, "sqlite_master", new String[] { "name" },
                                                    "type=?", new String[] { "table" },
                                                    null, null, "name");
                // If the table query yields null, no table is logged and only the begin and end
                // markers appear.
                while (tables != null && tables.moveToNext())
                {
                    String table = tables.getString(0);
                    Cursor rows = ManagedCursor.query(db, table, null, null, null, null, null, null);
                    // A null row cursor is logged with a count of 0 and contributes no rows.
                    sLog.i(table, " (", (rows == null) ? 0 : rows.getCount(), ")");
                    while (rows != null && rows.moveToNext())
                    {
                        sLog.i("    ", DatabaseUtils.dumpCurrentRowToString(rows));
                    }
                    CloseableUtils.safeClose(rows);
                }
                CloseableUtils.safeClose(tables);
                // The helper is closed only after the tables cursor, which reads from the database
                // it opened.
                helper.close();
                sLog.i("********************* DUMP IM DATABASE END **********************");
            }
        }).start();
    }
}
