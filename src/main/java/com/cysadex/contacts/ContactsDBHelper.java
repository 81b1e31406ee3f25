/*
 * Creates and drops the BG contacts table and its two indexes for the content provider, using the
 * SQL produced by ContactsDBDefinition.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cysadex.common.LockableDBHelper;
import com.cysadex.log.Logger;

public class ContactsDBHelper extends LockableDBHelper
{
    private static final Logger sLog = new Logger(ContactsDBHelper.class);

    public ContactsDBHelper(Context context) {
        super(context, ContactsDBDefinition.NAME, null, ContactsDBDefinition.VERSION);
    }

    // Called when the DB is used for the first time, or for the first time after it has been wiped.
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        sLog.i("Create Contacts DB");

        try
        {
            // The table must exist before either index can be created on it.
            db.execSQL(ContactsDBDefinition.BGContactsTable.TABLE.getCreateString());
            db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_E164_NUMBER_INDEX.getCreateString());
            db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_DISPLAY_NAME_INDEX.getCreateString());
        }
        catch(SQLException e)
        {
            sLog.exception("Failed to create DB", e);
            // Rethrown after logging, so the caller sees the failure instead of an incomplete
            // database.
            throw e;
        }
    }

    @Override
    protected void dropEverything(SQLiteDatabase db)
    {
        // When dropping tables, drop the indices first
        db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_DISPLAY_NAME_INDEX.getDropString());
        db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_E164_NUMBER_INDEX.getDropString());
        db.execSQL(ContactsDBDefinition.BGContactsTable.TABLE.getDropString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only logs; no tables are changed on a version change.
        sLog.i("Contacts database upgrade from ", oldVersion, " to ", newVersion);
    }
}
