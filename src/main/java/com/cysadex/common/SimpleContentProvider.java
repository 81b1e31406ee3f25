package com.cysadex.common;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A simple ContentProvider implementation to allow us to abstract away access to the database from
 * the application.
 *
 * Inheriting classes will have to implement createHelper and getTableName.
 */
public abstract class SimpleContentProvider extends ContentProvider {
    private static final Logger sLog = new Logger(SimpleContentProvider.class);

    protected LockableDBHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = createHelper();
        return true;
    }

    protected abstract LockableDBHelper createHelper();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // All methods currently mean 'clear the database'.
        mHelper.clearDatabase();
        return null;
    }

    /**
     * Returns null when the database reports an error, so callers must handle a null cursor as
     * well as an empty one.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c = null;

        SQLiteDatabase db = mHelper.getReadableDatabase();
        try {
            String table = getTableName(uri, true);
            sLog.d("query ", table, " ", selection,
                   (selectionArgs == null) ? "" : " args:" + Arrays.toString(selectionArgs));
            c = ManagedCursor.query(db, table, projection, selection, selectionArgs,
                                    null, null, sortOrder);
            if (c != null) {
                sLog.d("Cursor count ", c.getCount());
                // Registers the cursor on the request URI so that change notifications on that URI
                // prompt observers to requery.
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } catch (SQLiteException e) {
            sLog.exception("Error accessing DB: ", e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            sLog.exception("Error using DB: ", e);
        } finally {
            mHelper.release();
        }

        return c;
    }

    /**
     * On an IllegalArgumentException null is returned, and SQLiteDatabase.insert returns -1 on
     * failure, so the returned URI can end in /-1 rather than a real row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;

        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            String table = getTableName(uri, false);
            id = db.insert(table, null, values);
        } catch (IllegalArgumentException e) {
            sLog.exception("Error using DB: ", e);
            return null;
        } finally {
            mHelper.release();
        }

        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int numUpdated = 0;

        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            String table = getTableName(uri, false);
            sLog.d("Update ", table, " ", selection,
                   (selectionArgs == null) ? "" : " args:" + Arrays.toString(selectionArgs));
            numUpdated = db.update(table, values, selection, selectionArgs);
        } catch (SQLiteException e) {
            sLog.exception("Error accessing DB: ", e);
        } catch (IllegalArgumentException e) {
            sLog.exception("Error using DB: ", e);
        } finally {
            mHelper.release();
        }

        return numUpdated;
    }

    /**
     * Errors are logged and reported as 0 rows deleted rather than thrown.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numDeleted = 0;
        sLog.d("delete ", selection, (selectionArgs == null) ?
                                 "" : " args:" + Arrays.toString(selectionArgs));

        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            numDeleted = db.delete(getTableName(uri, false), selection, selectionArgs);
        } catch (SQLiteException e) {
            sLog.exception("Error accessing DB: ", e);
        } catch (IllegalArgumentException e) {
            sLog.exception("Error using DB: ", e);
        } finally {
            mHelper.release();
        }

        return numDeleted;
    }

    /**
     * Runs the whole batch in one transaction: the base class dispatches each operation to insert,
     * update or delete above. If any exception escapes, setTransactionSuccessful is skipped and
     * endTransaction rolls back everything written in this transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws
            OperationApplicationException {
        ContentProviderResult[] result;

        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mHelper.release();
        }

        return result;
    }

    /**
     * Get the table name for the table in the database to insert or get from.
     * @param uri The uri to insert or get from.
     * @param forQuery If true, this is a query. If false, this is an insert/delete/update.
     * @return The table name
     */
    protected abstract String getTableName(Uri uri, boolean forQuery);
}
