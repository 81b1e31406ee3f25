package com.cysadex.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBColumnTest {

  @Test
  public void columnsMakeATableThatSQLiteAcceptsWithTheirDefaults() {
    DBColumn[] columns = {
        new PrimaryKey("_id"),
        new ForeignKey("parent_id", "parent"),
        new TextDBColumn("name", "o'clock").notNull().caseInsensitive(),
        new BoolDBColumn("seen", true),
        new IntDBColumn("count", 5)};
    StringBuilder sql = new StringBuilder("CREATE TABLE child (");
    for (DBColumn column : columns) {
      column.appendCreateString(sql);
      sql.append(column == columns[columns.length - 1] ? ")" : ",");
    }

    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("PRAGMA foreign_keys = ON");
    db.execSQL("CREATE TABLE parent (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
    db.execSQL(sql.toString());
    long parentId = db.insert("parent", "_id", new ContentValues());
    ContentValues values = new ContentValues();
    values.put("parent_id", parentId);
    db.insert("child", null, values);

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
