/*
 * Builds and caches one Room database for the favourites entity at schema version 2 and exposes
 * its DAO. getAppDatabase creates the instance on the first call and returns that same instance
 * afterwards. destroyInstance drops it, so the next call builds a fresh one.
 */
package com.cysadex.favourites.db.definition

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cysadex.favourites.db.FavouriteDao
import com.cysadex.favourites.db.model.DbFavourite

@Database(entities = [DbFavourite::class], version = 2)
abstract class AppDatabase : RoomDatabase() {
    abstract fun favouriteDao(): FavouriteDao

    companion object {
        private var nullableInstance: AppDatabase? = null
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Runs when a version 1 database file is opened. The new column has no NOT NULL
                // constraint, so existing rows get null for presence_level.
                database.execSQL("ALTER TABLE favourites ADD COLUMN presence_level INTEGER")
            }
        }

        /**
         * Synchronized so that two threads calling at once cannot each build their own instance.
         */
        @Synchronized
        fun getAppDatabase(context: Context): AppDatabase {
            if (nullableInstance == null) {
                nullableInstance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                ).addMigrations(MIGRATION_1_2).build()
            }
            return nullableInstance!!
        }

        fun destroyInstance() {
            nullableInstance = null
        }
    }
}
