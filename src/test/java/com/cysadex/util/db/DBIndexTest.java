/*
 * Builds tables and indexes with the DBTable and DBIndex helpers, runs their create strings on an
 * in-memory SQLite database and checks the outcome through sqlite_master and inserts. A second
 * index under a taken name must be accepted without error but not added, the unique two-column
 * index must refuse a repeated pair, and its drop string must remove it.
 */
package com.cysadex.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBIndexTest {

  /**
   * Counts sqlite_master rows of type index with this name; SQLite index names are unique in a
   * database, so the result is 0 or 1.
   */
  private static int countIndexes(SQLiteDatabase db, String name) {
    try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'index' AND name = ?",
                                new String[] {name})) {
      c.moveToFirst();
      return c.getInt(0);
    }
  }

  @Test
  public void createStringMakesIndexesThatSQLiteUsesAndDropStringRemovesThem() {
    DBTable items = new DBTable("items")
        .addColumn(new PrimaryKey("_id"))
        .addColumn(new TextDBColumn("jid"))
        .addColumn(new TextDBColumn("remote_id"));
    DBTable parts = new DBTable("parts").addColumn(new PrimaryKey("_id")).addColumn(new TextDBColumn("jid"));
    DBIndex unique = new DBIndex("RemoteIDIndex", "items").unique()
        .addColumn(new IndexColumn("remote_id"))
        .addColumn(new IndexColumn("jid"));
    // The IM database gives two tables an index of the same name; the second is left out.
    DBIndex first = new DBIndex("RemoteJIDIndex", "items").addColumn(new IndexColumn("jid"));
    DBIndex sameName = new DBIndex("RemoteJIDIndex", "parts").addColumn(new IndexColumn("jid"));

    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL(items.getCreateString());
    db.execSQL(parts.getCreateString());
    db.execSQL(unique.getCreateString());
    db.execSQL(first.getCreateString());
    // Must not throw even though items already owns RemoteJIDIndex.
    db.execSQL(sameName.getCreateString());
    assertEquals(1, countIndexes(db, "RemoteJIDIndex"));

    ContentValues values = new ContentValues();
    values.put("jid", "ann@im");
    values.put("remote_id", "1");
    db.insertOrThrow("items", null, values);
    values.put("jid", "bob@im");
    // Both rows carry remote_id 1 but differ in jid, so each (remote_id, jid) pair is still
    // unique.
    db.insertOrThrow("items", null, values);
    try {
      // Repeats (1, bob@im); insertOrThrow reports the violation as SQLiteConstraintException
      // instead of returning -1 as insert does.
      db.insertOrThrow("items", null, values);
      fail("A unique index lets no pair in twice");
    } catch (SQLiteConstraintException expected) {
    }

    db.execSQL(unique.getDropString());
    assertEquals(0, countIndexes(db, "RemoteIDIndex"));
    // With the index gone, the same pair goes in a third time.
    db.insertOrThrow("items", null, values);
  }
}
