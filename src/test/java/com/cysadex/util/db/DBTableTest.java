/*
 * Creates a parent table and a child table built from DBTable column helpers in an in-memory
 * database, inserts a child with only its foreign key, then checks the defaults, a
 * case-insensitive lookup and the cascading delete.
 */
package com.cysadex.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBTableTest {

  @Test
  public void createStringMakesATableThatSQLiteAcceptsWithItsDefaults() {
    DBTable child = new DBTable("child")
        .addColumn(new PrimaryKey("_id"))
        .addColumn(new ForeignKey("parent_id", "parent"))
        .addColumn(new TextDBColumn("name", "o'clock").notNull().caseInsensitive())
        .addColumn(new BoolDBColumn("seen", true))
        .addColumn(new IntDBColumn("count", 5));

    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("PRAGMA foreign_keys = ON");
    db.execSQL(new DBTable("parent").addColumn(new PrimaryKey("_id")).getCreateString());
    db.execSQL(child.getCreateString());
    // The nullColumnHack "_id" lets an empty ContentValues still form a valid INSERT.
    long parentId = db.insert("parent", "_id", new ContentValues());
    ContentValues values = new ContentValues();
    values.put("parent_id", parentId);
    db.insert("child", null, values);

    // Matching 'O'CLOCK' depends on the column comparing case-insensitively, and reading 'o'clock'
    // back shows the create string kept the apostrophe in the default.
    try (Cursor c = db.rawQuery("SELECT name, seen, count FROM child WHERE name = ?", new String[] {"O'CLOCK"})) {
      c.moveToFirst();
      assertEquals("o'clock", c.getString(0));
      assertEquals(1, c.getInt(1));
      assertEquals(5, c.getInt(2));
    }

    // ON DELETE CASCADE: removing the parent removes the child.
    db.delete("parent", "_id = ?", new String[] {String.valueOf(parentId)});
    try (Cursor c = db.rawQuery("SELECT * FROM child", null)) {
      assertFalse(c.moveToFirst());
    }
  }
}
