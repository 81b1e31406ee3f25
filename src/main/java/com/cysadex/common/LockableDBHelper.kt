package com.cysadex.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.cysadex.log.Logger
import java.util.concurrent.locks.ReentrantLock

/** Class providing core singleton functionality for database helpers, specifically
 *
 *   - Support locking around DB accesses
 */
abstract class LockableDBHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {
    // Simple locking token for database. This needs to be acquired by anyone who might potentially get or use the singleton database
    // object and released when they stop; see lock() and release(). Any methods acquiring the DB MUST be within a single
    // lock()...release() sequence. Because the lock is reentrant, it's possible to lock() multiple times on the same thread provided
    // this is accompanied later by a matching number of release() calls.
    private val databaseLock = ReentrantLock()

    /** Fetch and acquire the writeable DB helper. This overrides the normal method to lock before accessing the DB. This prevents
     * multiple threads from using the DB at the same time, which isn't safe. By the time this method returns, the DB should be thread
     * safe. Clients must subsequently call release() after they are finished with the DB helper in order to release the lock (if they
     * fail to do this, contention will build up and the locking object will be prevented from accessing the DB until everything is
     * restarted, indicating a serious coding error). Because of this, this CANNOT be used within a 'lock ... finally sequence' or
     * synchronized block without care, as it may deadlock. Similarly, a lock or synchronized block MUST NOT be held when this call is
     * made (again, it may deadlock). The "lock ... release" sequence locks upon call to get database and unlocks upon release of
     * the database.
     */
    override fun getWritableDatabase(): SQLiteDatabase {
        // The lock is taken before super opens the database, so any open or upgrade also happens
        // under the lock. Each call must be matched by one release() on the same thread.
        lock()
        try {
            return super.getWritableDatabase()
        } catch (e: Throwable) {
            release()
            throw e
        }
    }

    /** Fetch and acquire the readable DB helper. This overrides the normal method to lock before accessing the DB. This prevents
     * multiple threads from using the DB at the same time, which isn't safe. By the time this method returns, the DB should be thread
     * safe. Clients must subsequently call release() after they are finished with the DB helper in order to release the lock (if they
     * fail to do this, contention will build up and the locking object will be prevented from accessing the DB until everything is
     * restarted, indicating a serious coding error). Because of this, this CANNOT be used within a 'lock ... finally sequence' or
     * synchronized block without care, as it may deadlock. Similarly, a lock or synchronized block MUST NOT be held when this call is
     * made (again, it may deadlock). The "lock ... release" sequence locks upon call to get database and unlocks upon release of
     * the database.
     */
    override fun getReadableDatabase(): SQLiteDatabase {
        lock()
        try {
            return super.getReadableDatabase()
        } catch (e: Throwable) {
            release()
            throw e
        }
    }

    /**
     * Each call adds one to the hold count on this thread. The lock is freed only when release()
     * has brought the count back to zero.
     */
    private fun lock() {
        log.d("Locking ${databaseLock.holdCount}")
        databaseLock.lock() // Takes DB lock
        log.d("Locked ${databaseLock.holdCount}")
    }

    /**
     * Call once for every getWritableDatabase/getReadableDatabase, on the same thread that made
     * it. ReentrantLock.unlock throws IllegalMonitorStateException if this thread does not hold
     * the lock.
     */
    fun release() {
        // Note that if we're not on the lock thread here, this will throw an exception
        val waitingThreads = databaseLock.queueLength
        databaseLock.unlock()
        log.d("Unlocked ${databaseLock.holdCount} ${if (waitingThreads > 0) (" with $waitingThreads queued") else ""}")
    }

    /**
     * Method to clear the DB and recreate the tables from scratch
     */
    fun clearDatabase() {
        // The property goes through the overridden getter, so the lock is taken here. The finally
        // block releases it even if reset throws.
        val db = writableDatabase // Acquires lock and connection
        try {
            reset(db)
        } catch (se: SQLiteException) {
            // A reset failure is only logged, and the caller sees no exception.
            log.exception("Error resetting DB: ", se)
        } finally {
            release()
        }
    }

    /** Resets the database by deleting everything from it and then recreating the tables from scratch. This assumes the all operations
     * happen whilst holding the database lock and do not implicitly perform other operation that do.
     */
    protected fun reset(db: SQLiteDatabase) {
        // Tables are dropped before onCreate so that table creation does not collide with tables
        // that already exist.
        dropEverything(db)
        onCreate(db)
    }

    /** Reset function that drops all items inside the DB */
    protected abstract fun dropEverything(db: SQLiteDatabase)

    companion object {
        private val log = Logger(com.cysadex.common.LockableDBHelper::class.java)
    }
}
