package com.cysadex.vm.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cysadex.common.ManagedCursor;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.db.DBTable;

/**
 * Database utility routines.
 */
public class DBUtils
{
  private DBUtils()
  {
  }

  public static ContentValues cursorToContent(Cursor c)
  {
    try
    {
      // Returns null for a null or empty cursor. Only the first row is copied. The cursor is
      // closed on every path.
      if ((c == null) || !c.moveToFirst())
      {
        return null;
      }

      ContentValues ret = new ContentValues(c.getColumnCount());
      DatabaseUtils.cursorRowToContentValues(c, ret);
      return ret;
    }
    finally
    {
      CloseableUtils.safeClose(c);
    }
  }

  public static boolean getValBool(ContentValues vals, String key, boolean defVal)
  {
    Integer bool = vals.getAsInteger(key);

    if (bool != null)
    {
      // Only exactly 1 reads as true, so 0 or 2 both give false. A missing or null value keeps
      // defVal.
      defVal = bool == 1;
    }

    return defVal;
  }

  public static boolean getNamedColBool(Cursor cursor, String col)
  {
    // Only a stored 1 counts as true.
    return cursor.getInt(cursor.getColumnIndex(col)) == 1;
  }

  // Remember indexes for cursor columns we get during queries so that
  // we do not need to look them up again.
  public static int MC_COL_ID;
  public static int MC_COL_URGENT;
  public static int MC_COL_DATE;
  public static int MC_COL_READ;
  public static int MC_COL_DURATION;
  public static int MC_COL_REMINDER_TIME;
  public static int MC_COL_CP_CONTACT_NAME;
  public static int MC_COL_PRIVATE;
  public static int MC_COL_DIAL_NUMBER;
  public static int MC_COL_DISPLAY_NUMBER;
  public static int MC_COL_TYPE;
  public static int MC_COL_TEXT;
  public static int MC_COL_RICH_TEXT;
  public static int MC_COL_PAGES;
  public static int MC_COL_TRANSCRIPTION_STATUS;
  /**
   * The indices come from the first cursor only and are never refreshed. Later cursors must have
   * the same column layout, and any absent column stays -1.
   */
  private static boolean sCached = false;

  public static synchronized void cacheMsgQueryColumnIndices(Cursor cursor)
  {
    if (!sCached)
    {
      MC_COL_ID = cursor.getColumnIndex("_id");
      MC_COL_URGENT = cursor.getColumnIndex("urgent");
      MC_COL_DATE = cursor.getColumnIndex("date");
      MC_COL_READ = cursor.getColumnIndex("read");
      MC_COL_DURATION = cursor.getColumnIndex("duration");
      MC_COL_REMINDER_TIME = cursor.getColumnIndex("reminder_time");
      MC_COL_CP_CONTACT_NAME = cursor.getColumnIndex("cp_contact_name");
      MC_COL_PRIVATE = cursor.getColumnIndex("private");
      MC_COL_DIAL_NUMBER = cursor.getColumnIndex("dial_number");
      MC_COL_DISPLAY_NUMBER = cursor.getColumnIndex("display_number");
      MC_COL_TYPE = cursor.getColumnIndex("type");
      MC_COL_TEXT = cursor.getColumnIndex("text");
      MC_COL_RICH_TEXT = cursor.getColumnIndex("rich_text");
      MC_COL_PAGES = cursor.getColumnIndex("pages");
      MC_COL_TRANSCRIPTION_STATUS =
        cursor.getColumnIndex("transcription_status");

      sCached = true;
    }
  }

  /**
   * Adds a new column to a table if the column doesn't already exist in that table. Column
   * will be added with the specified default value, which may be null, unless the column
   * already exists there. If the column exists already then nothing will be done.
   *
   * @param db database to perform operation on
   * @param column column to add
   * @param defValue default value to pass. May be null, which results in no default clause.
   * @param table table to add the column to
   */
  public static void maybeAddColumnToTable(SQLiteDatabase db, String column,
                                           Object defValue, DBTable table)
  {
    boolean exists = false;
    Cursor cursor = ManagedCursor.rawQuery(db, "PRAGMA table_info(" + table.getName() + ")", null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        if (column.equals(cursor.getString(cursor.getColumnIndex("name"))))
        {
          exists = true;
          break;
        }
      }
      cursor.close();
    }

    if (!exists)
    {
      // defValue is appended as text, so a string default must carry its own quotes. For example,
      // column "c" with default 0 gives "ALTER TABLE t ADD c DEFAULT 0".
      db.execSQL("ALTER TABLE " + table.getName() + " ADD " + column +
                 ((defValue == null) ? "" : " DEFAULT " + defValue));
    }
  }
}
