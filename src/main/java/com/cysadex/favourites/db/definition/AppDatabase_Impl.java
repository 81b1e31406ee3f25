/*
 * Manages the SQLite store behind the favourites feature, which holds the single `favourites`
 * table. createOpenHelper wires a RoomOpenHelper delegate that creates, validates and opens that
 * table, and createInvalidationTracker registers the table for change notification. favouriteDao
 * lazily hands out one shared DAO bound to this database. The delegate's onOpen stores the opened
 * database and starts invalidation tracking before registered callbacks run, so change observers
 * are active as soon as the database is in use. clearAllTables empties the table inside a
 * transaction and then compacts the file.
 */
package com.cysadex.favourites.db.definition;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.cysadex.favourites.db.FavouriteDao;
import com.cysadex.favourites.db.FavouriteDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Declared volatile so that the unsynchronised null check in favouriteDao sees a fully built
     * instance when another thread created it.
     */
    private volatile FavouriteDao _favouriteDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The 2 is the schema version. The two hash strings passed after the delegate let the
        // helper tell whether the stored schema matches this one or needs migration.
        final RoomOpenHelper openHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase database) {
                // The columns mirror DbFavourite. isGroupContact is NOT NULL because it maps a
                // primitive boolean, while the boxed fields give nullable columns.
                database.execSQL("CREATE TABLE IF NOT EXISTS `favourites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `jid` TEXT, `contactId` INTEGER, `presence` TEXT, `lookupUri` TEXT, `isGroupContact` INTEGER NOT NULL, `group_name` TEXT, `groupId` INTEGER, `presence_level` INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // A fixed row id combined with INSERT OR REPLACE keeps exactly one row, rewritten
                // with the same hash string that is passed to the helper below.
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6915e9bed3a70d1053f221e49584dd58')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase database) {
                // Only the favourites table is dropped here. This method leaves room_master_table
                // alone.
                database.execSQL("DROP TABLE IF EXISTS `favourites`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase database) {
                if (mCallbacks != null) {
                    for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                        mCallbacks.get(i).onCreate(database);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase database) {
                // The database is stored before tracking starts and before any callback runs, so
                // both see the open database.
                mDatabase = database;
                internalInitInvalidationTracker(database);
                if (mCallbacks != null) {
                    for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                        mCallbacks.get(i).onOpen(database);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase database) {
                DBUtil.dropFtsSyncTriggers(database);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase database) {
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase database) {
                // This is the expected shape of the table after a migration, and the capacity of
                // 10 matches the ten columns. The integer in each Column is its position in the
                // primary key, so only id has 1.
                final HashMap<String, TableInfo.Column> _columnsFavourites = new HashMap<String, TableInfo.Column>(10);
                _columnsFavourites.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsFavourites.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsFavourites.put("jid", new TableInfo.Column("jid", "TEXT", false, 0));
                _columnsFavourites.put("contactId", new TableInfo.Column("contactId", "INTEGER", false, 0));
                _columnsFavourites.put("presence", new TableInfo.Column("presence", "TEXT", false, 0));
                _columnsFavourites.put("lookupUri", new TableInfo.Column("lookupUri", "TEXT", false, 0));
                _columnsFavourites.put("isGroupContact", new TableInfo.Column("isGroupContact", "INTEGER", true, 0));
                _columnsFavourites.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0));
                _columnsFavourites.put("groupId", new TableInfo.Column("groupId", "INTEGER", false, 0));
                _columnsFavourites.put("presence_level", new TableInfo.Column("presence_level", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFavourites = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFavourites = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFavourites = new TableInfo("favourites", _columnsFavourites, _foreignKeysFavourites, _indicesFavourites);
                final TableInfo _existingFavourites = TableInfo.read(database, "favourites");
                // Any difference in columns, types, nullability or key position fails the open,
                // and the message carries both shapes. For example, a migration that left
                // isGroupContact nullable would fail here.
                if (!_infoFavourites.equals(_existingFavourites)) {
                    throw new IllegalStateException("Migration didn't properly handle favourites(com.cysadex.favourites.db.model.DbFavourite).\n"
                            + " Expected:\n" + _infoFavourites + "\n"
                            + " Found:\n" + _existingFavourites);
                }
            }
        }, "6915e9bed3a70d1053f221e49584dd58", "0a403651a5f436bd010b6fee0e5ed943");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context)
            .name(databaseConfiguration.name)
            .callback(openHelper)
            .build();
        // The SQLite helper comes from the factory in the configuration, with the RoomOpenHelper
        // as its callback, so create, upgrade and open events reach the delegate above.
        final SupportSQLiteOpenHelper _helper = databaseConfiguration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only favourites is observed, so the shadow-table and view maps stay empty.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favourites");
    }

    @Override
    public void clearAllTables() {
        // This is blocking work, so a call from the main thread is rejected unless main-thread
        // queries are allowed.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `favourites`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even if the DELETE throws. The deletion is committed only when
            // setTransactionSuccessful was reached.
            super.endTransaction();
            // A full WAL checkpoint moves the deletions into the main database file before VACUUM.
            // The cursor is closed at once because only the side effect of the query matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public FavouriteDao favouriteDao() {
        // This is double-checked locking. The fast path skips the lock once the DAO exists, and
        // the second check inside the lock stops two racing threads from each building one.
        if (_favouriteDao != null) {
            return _favouriteDao;
        } else {
            synchronized(this) {
                if(_favouriteDao == null) {
                    _favouriteDao = new FavouriteDao_Impl(this);
                }
                return _favouriteDao;
            }
        }
    }
}
