package com.cysadex.common

import android.content.ContentResolver
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

/** Wrapper around Cursor that allows for tracking usage. Specifically, this allows for:
 *   1. Detection of Cursor leaks (i.e., neglecting to close a Cursor). Normally this will only lead to GC, but not immediately, which
 * can hit us hard with limited memory. By tracking the cursor here, we get the possibility of a "garbage collect on command" strategy
 * if necessary.
 *   2. Debugging of lock issues (e.g., where we take a table lock but never give it back). Each tracked cursor is stored with a
 * Throwable recording the call stack of its creation, which enables us to pinpoint the original Cursor creation that is causing issues.
 * Note - tracking is disabled (TRACK_CURSORS is false) because it comes at both a performance cost (since a cursor add/remove will be
 * added for every query and close operation) and a memory one.
 * Please use ManagedCursor in query calls, that way, if we do need to turn detection on, it is more likely to do
 * something.
 */
class ManagedCursor private constructor(cursor: Cursor) : CursorWrapper(cursor) {
    /**
     * The wrapped cursor is closed first. Removing the map entry afterwards drops the stored
     * creation stack trace.
     */
    override fun close() {
        // Remove the cursor if we're tracking it
        super.close()
        if (TRACK_CURSORS) {
            // cursors is non-null whenever TRACK_CURSORS is true, so the !! cannot throw here.
            cursors!!.remove(this)
        }
    }

    companion object {
        // Indicates if we should actually do anything with the Cursors we're tracking. We can't do this for builds we actually release
        // because it adds a lot of overhead onto querying.
        private const val TRACK_CURSORS = false

        // The collection of cursors we're tracking. This is shared amongst all instances of ManagedCursor to allow for it to have any
        // use if there's more than one. null if TRACK_CURSORS is false.
        private val cursors: ConcurrentHashMap<Cursor, Throwable>? = if (TRACK_CURSORS) ConcurrentHashMap<Cursor, Throwable>() else null

        /** Wraps a query with a managed Cursor. Note that the wrapper can be transparently returned as a cursor.
         *
         * @param cr See ContentResolver.query.
         * @param uri See ContentResolver.query.
         * @param projection See ContentResolver.query.
         * @return The wrapped Cursor.
         */
        @JvmStatic
        fun query(cr: ContentResolver, uri: Uri, projection: Array<String?>?): Cursor? {
            // Null selection, arguments and sort order ask for every row in the provider's default
            // order.
            val source = cr.query(uri, projection, null, null, null)
            // source may be null, and wrap returns null unchanged in that case.
            return wrap(source)
        }

        /** Wrapper around ContentResolver.query that returns a managed Cursor.
         *
         * @param cr See ContentResolver.query.
         * @param uri See ContentResolver.query.
         * @param projection See ContentResolver.query.
         * @param selection See ContentResolver.query.
         * @param selectionArgs See ContentResolver.query.
         * @param sortOrder See ContentResolver.query.
         * @return The wrapped Cursor.
         */
        @JvmStatic
        fun query(cr: ContentResolver, uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): Cursor? {
            return wrap(cr.query(uri, projection, selection, selectionArgs, sortOrder))
        }

        /** Wrapper around SqliteDatabase.query that returns a managed Cursor.
         *
         * @param db See SqliteDatabase.query
         * @param tableName See SqliteDatabase.query
         * @param columns See SqliteDatabase.query
         * @param selection See SqliteDatabase.query
         * @param selectionArgs See SqliteDatabase.query
         * @param groupBy See SqliteDatabase.query
         * @param having See SqliteDatabase.query
         * @param orderBy See SqliteDatabase.query
         * @return The wrapped Cursor.
         */
        @JvmStatic
        fun query(db: SQLiteDatabase, tableName: String, columns: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, groupBy: String?, having: String?, orderBy: String?): Cursor? {
            return wrap(db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy))
        }

        /** Wrapper around SqliteDatabase.rawQuery that returns a managed Cursor.
         *
         * @param db See SqliteDatabase.rawQuery
         * @param sql See SqliteDatabase.rawQuery
         * @param selectionArgs See SqliteDatabase.rawQuery
         * @return The wrapped Cursor.
         */
        @JvmStatic
        fun rawQuery(db: SQLiteDatabase, sql: String, selectionArgs: Array<String?>?): Cursor? {
            return wrap(db.rawQuery(sql, selectionArgs))
        }

        /** Wrap a Cursor in a ManagedCursor if TRACK_CURSORS is true.
         *
         * @param cursor - Cursor to wrap.
         * @return If TRACK_CURSORS is true, ManagedCursor wrapping cursor, otherwise cursor.
         */
        @JvmStatic
        fun wrap(cursor: Cursor?): Cursor? {
            // With tracking off, the original cursor is returned unwrapped. Callers therefore get
            // a plain Cursor, not necessarily a ManagedCursor.
            if (TRACK_CURSORS) {
                // ManagedCursor only makes sense if there's a cursor object to wrap.
                if (cursor != null) {
                    val managed = ManagedCursor(cursor)
                    // The Throwable records the stack at creation. It is keyed by the wrapper,
                    // which is the same object that close() later removes.
                    cursors!![managed] = Throwable()
                    return managed
                } else {
                    // A null cursor is passed through, and no entry is recorded for it.
                    return cursor
                }
            } else {
                return cursor
            }
        }
    }
}
