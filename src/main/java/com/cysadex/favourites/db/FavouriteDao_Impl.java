/*
 * Serves FavouriteDao for the favourites table on top of a RoomDatabase. Each write binds its
 * arguments to an insertion adapter or to one of seven shared precompiled statements. It then runs
 * that statement inside its own transaction on the calling thread and hands the statement back in
 * a finally block. Each read builds a RoomSQLiteQuery, and __queryList turns its cursor rows into
 * DbFavourite objects. getAll wraps that in a Single, the three lookups wrap it in a Maybe of the
 * first row through __queryMaybe, and observeAll wraps it in a Flowable from __createFlowable. No
 * read queries the database until it is subscribed to.
 */
package com.cysadex.favourites.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cysadex.favourites.db.model.DbFavourite;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Written by hand in the form Room generates for FavouriteDao. The reactive queries are built on
 * RxJava directly: each runs its query when subscribed, and observeAll runs it again whenever the
 * favourites table changes.
 */
public final class FavouriteDao_Impl implements FavouriteDao {
  /**
   * Marker pushed through the Flowable in __createFlowable to mean "query again"; its value is
   * never read, because flatMapMaybe replaces it with a query result.
   */
  private static final Object NOTHING = new Object();

  /**
   * The database that every statement, transaction, query and invalidation observer in this class
   * goes through.
   */
  private final RoomDatabase __db;

  /**
   * Builds the INSERT for insertOne and binds one DbFavourite's fields to its ten placeholders in
   * column order.
   */
  private final EntityInsertionAdapter<DbFavourite> __insertionAdapterOfDbFavourite;

  /**
   * Each SharedSQLiteStatement compiles its SQL once and lends the compiled statement out through
   * acquire; callers must release it so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByLookupUri;
  private final SharedSQLiteStatement __preparedStmtOfDeleteGroupbyId;
  private final SharedSQLiteStatement __preparedStmtOfUpdatePresence;
  private final SharedSQLiteStatement __preparedStmtOfUpdateJid;
  private final SharedSQLiteStatement __preparedStmtOfUpdateDisplayName;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  private final SharedSQLiteStatement __preparedStmtOfUpdateGroupName;

  public FavouriteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbFavourite = new EntityInsertionAdapter<DbFavourite>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an entity whose id is still 0 stores NULL in the
        // id column rather than a literal 0. OR ABORT makes a constraint conflict throw instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `favourites` (`id`,`name`,`jid`,`contactId`,`presence`,`lookupUri`,`isGroupContact`,`group_name`,`groupId`,`presence_level`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbFavourite value) {
        // The id is a primitive and is always bound. Every other field is checked for null first,
        // because the bindString and bindLong calls need a value.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getJid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getJid());
        }
        if (value.getContactId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getContactId());
        }
        if (value.getPresence() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPresence());
        }
        if (value.getLookupUri() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLookupUri());
        }
        // SQLite has no boolean type, so isGroup is stored as 1 or 0; __queryList reads any
        // non-zero value back as true.
        final int _tmp = value.isGroup() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getGroupName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGroupName());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getGroupId());
        }
        if (value.getPresenceLevel() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getPresenceLevel());
        }
      }
    };
    this.__preparedStmtOfDeleteByLookupUri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favourites WHERE lookupUri = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGroupbyId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favourites WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePresence = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favourites SET presence_level = ? WHERE jid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateJid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favourites SET jid = ? WHERE lookupUri = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDisplayName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favourites SET name = ? WHERE lookupUri = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favourites";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateGroupName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE favourites SET group_name = ? WHERE groupId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertOne(final DbFavourite favourite) {
    // Room throws here if the call comes from inside a suspending transaction, which this blocking
    // code cannot join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, for example on an ABORT conflict, setTransactionSuccessful is
      // skipped and endTransaction rolls the write back.
      __insertionAdapterOfDbFavourite.insert(favourite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByLookupUri(final String lookupUri) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts. A null lookupUri binds NULL, and since
    // "lookupUri = NULL" is never true in SQL, no row is deleted.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLookupUri.acquire();
    int _argIndex = 1;
    if (lookupUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lookupUri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release comes after endTransaction and inside finally, so the shared statement is
      // returned even when executeUpdateDelete throws.
      __preparedStmtOfDeleteByLookupUri.release(_stmt);
    }
  }

  @Override
  public void deleteGroupbyId(final Long groupId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGroupbyId.acquire();
    int _argIndex = 1;
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      // Auto-unboxing of the non-null Long; a null groupId takes the bindNull branch instead,
      // which matches no row.
      _stmt.bindLong(_argIndex, groupId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGroupbyId.release(_stmt);
    }
  }

  @Override
  public void updatePresence(final Integer presenceLevel, final String jid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence.acquire();
    int _argIndex = 1;
    // A null presenceLevel is stored as NULL, which __queryList reads back as a null Integer
    // rather than 0.
    if (presenceLevel == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, presenceLevel);
    }
    _argIndex = 2;
    if (jid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, jid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePresence.release(_stmt);
    }
  }

  @Override
  public void updateJid(final String lookupUri, final String jid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateJid.acquire();
    int _argIndex = 1;
    // Placeholders are bound in the order the SQL uses them (jid first, then lookupUri), not in
    // the order of the method's parameters.
    if (jid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, jid);
    }
    _argIndex = 2;
    if (lookupUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lookupUri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateJid.release(_stmt);
    }
  }

  @Override
  public void updateDisplayName(final String displayName, final String lookupUri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDisplayName.acquire();
    int _argIndex = 1;
    // A null displayName clears the name column for every row that matches lookupUri.
    if (displayName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, displayName);
    }
    _argIndex = 2;
    if (lookupUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, lookupUri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDisplayName.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // There are no arguments to bind; every row of favourites is removed in one transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void updateGroupName(final String groupName, final Long groupId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGroupName.acquire();
    int _argIndex = 1;
    if (groupName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, groupName);
    }
    _argIndex = 2;
    // Rows are matched by groupId, so every favourite that shares the id gets the new group_name.
    if (groupId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, groupId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateGroupName.release(_stmt);
    }
  }

  @Override
  public Single<List<DbFavourite>> getAll() {
    final String _sql = "SELECT * FROM favourites";
    // No arguments, so the query is acquired with zero bind slots. It runs only when the Single is
    // subscribed to, on whatever thread the subscriber chooses.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<DbFavourite>>() {
      @Override
      public List<DbFavourite> call() throws Exception {
        // Each subscription runs the query afresh; an empty table gives an empty list, not an
        // error.
        return __queryList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<DbFavourite>> observeAll() {
    final String _sql = "SELECT * FROM favourites";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table names tell __createFlowable which invalidations should re-run the query; only
    // changes to favourites trigger a new list.
    return __createFlowable(new String[]{"favourites"}, new Callable<List<DbFavourite>>() {
      @Override
      public List<DbFavourite> call() throws Exception {
        return __queryList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<DbFavourite> getByLookupUri(final String lookupUri) {
    final String _sql = "SELECT * FROM favourites WHERE lookupUri = ?";
    // One bind slot for the lookupUri placeholder, filled in now, so every later subscription
    // reuses the same bound value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (lookupUri == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lookupUri);
    }
    return __queryMaybe(_statement);
  }

  @Override
  public Maybe<DbFavourite> getGroupContactById(final Long groupId) {
    final String _sql = "SELECT * FROM favourites WHERE groupId = ?";
    // groupId is bound as a long. A null groupId binds NULL, which matches no row, so the Maybe
    // completes empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, groupId);
    }
    return __queryMaybe(_statement);
  }

  @Override
  public Maybe<DbFavourite> getByJid(final String jid) {
    final String _sql = "SELECT * FROM favourites WHERE jid = ?";
    // A null jid binds NULL, so the lookup finds nothing and the Maybe completes empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (jid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jid);
    }
    return __queryMaybe(_statement);
  }

  /**
   * Emits the first row, or completes empty when there is none.
   */
  private Maybe<DbFavourite> __queryMaybe(final RoomSQLiteQuery _statement) {
    // Maybe.fromCallable treats a null return as "no item", which is how an empty result turns
    // into an empty completion instead of an error.
    return Maybe.fromCallable(new Callable<DbFavourite>() {
      @Override
      public DbFavourite call() throws Exception {
        final List<DbFavourite> _result = __queryList(_statement);
        // When several rows match, the first one the cursor returns is emitted, and the rest are
        // dropped.
        return _result.isEmpty() ? null : _result.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private List<DbFavourite> __queryList(final RoomSQLiteQuery _statement) {
    // The column indices below are looked up by name, so the order that SELECT * returns columns
    // in does not matter. getColumnIndexOrThrow throws if a column is missing.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
      final int _cursorIndexOfPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "presence");
      final int _cursorIndexOfLookupUri = CursorUtil.getColumnIndexOrThrow(_cursor, "lookupUri");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfMIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupContact");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfPresenceLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "presence_level");
      // The list is pre-sized to the cursor's row count, so adding the rows never has to grow it.
      final List<DbFavourite> _result = new ArrayList<DbFavourite>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DbFavourite _item;
        final String _tmpName = _cursor.getString(_cursorIndexOfName);
        // getLong would return 0 for a NULL cell, so the nullable numeric columns are tested with
        // isNull first to keep NULL as null.
        final Long _tmpContactId = _cursor.isNull(_cursorIndexOfContactId) ? null : _cursor.getLong(_cursorIndexOfContactId);
        final String _tmpPresence = _cursor.getString(_cursorIndexOfPresence);
        final String _tmpLookupUri = _cursor.getString(_cursorIndexOfLookupUri);
        final String _tmpJid = _cursor.getString(_cursorIndexOfJid);
        final boolean _tmpMIsGroup = _cursor.getInt(_cursorIndexOfMIsGroup) != 0;
        final String _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
        final Long _tmpGroupId = _cursor.isNull(_cursorIndexOfGroupId) ? null : _cursor.getLong(_cursorIndexOfGroupId);
        final Integer _tmpPresenceLevel = _cursor.isNull(_cursorIndexOfPresenceLevel) ? null : _cursor.getInt(_cursorIndexOfPresenceLevel);
        // The constructor takes every column but id, so the key is set afterwards through setId.
        _item = new DbFavourite(_tmpName, _tmpContactId, _tmpPresence, _tmpLookupUri, _tmpJid, _tmpMIsGroup, _tmpGroupName, _tmpGroupId, _tmpPresenceLevel);
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed in finally whether mapping succeeds or throws.
      _cursor.close();
    }
  }

  /**
   * Runs the query on subscription and again each time one of the tables changes, on the
   * database's query executor.
   */
  private <T> Flowable<T> __createFlowable(final String[] tableNames, final Callable<T> callable) {
    // Subscribing, unsubscribing and running the query all happen on a Scheduler built from Room's
    // query executor, never on the caller's thread.
    final Scheduler scheduler = Schedulers.from(__db.getQueryExecutor());
    // One deferred Maybe is reused for every signal; each subscription that flatMapMaybe makes to
    // it calls the callable, so each signal re-runs the query.
    final Maybe<T> maybe = Maybe.fromCallable(callable);
    return Flowable.create(emitter -> {
      final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
        @Override
        public void onInvalidated(Set<String> tables) {
          if (!emitter.isCancelled()) {
            emitter.onNext(NOTHING);
          }
        }
      };
      if (!emitter.isCancelled()) {
        // The observer is registered before the first signal is emitted, so a table change that
        // lands after registration still triggers another query.
        __db.getInvalidationTracker().addObserver(observer);
        // Disposing of the subscription removes the observer, so the tracker stops calling an
        // emitter that is no longer used.
        emitter.setDisposable(Disposables.fromAction(
            () -> __db.getInvalidationTracker().removeObserver(observer)));
      }
      if (!emitter.isCancelled()) {
        // This first signal produces the initial query result as soon as the subscription starts.
        emitter.onNext(NOTHING);
      }
    }, BackpressureStrategy.LATEST)
        .subscribeOn(scheduler)
        .unsubscribeOn(scheduler)
        .observeOn(scheduler)
        .flatMapMaybe(o -> maybe);
  }
}
