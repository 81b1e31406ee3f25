package com.cysadex.favourites

import android.content.Context

import com.cysadex.favourites.db.definition.AppDatabase
import com.cysadex.favourites.db.model.DbFavourite
import com.cysadex.log.Logger

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Reads that return Single or Flowable subscribe on the io scheduler. The Completables and Maybes
 * do no work until subscribed and run on the subscribing thread, so callers must supply a
 * background scheduler.
 */
class FavouriteRepository(context: Context) {
    private val database: AppDatabase = AppDatabase.getAppDatabase(context)

    /**
     * Return favourites from the database
     *
     * @return Single<List<DbFavourite>>
     */
    fun getFavourites(): Single<List<DbFavourite>> {
        return database.favouriteDao().all.subscribeOn(Schedulers.io())
    }

    /**
     * Return favourites from the database as a Flowable
     * This allows us to observe changes to the Table.
     *
     * @return Flowable<List<DbFavourite>>
     */
    fun observeFavourites(): Flowable<List<DbFavourite>> {
        return database.favouriteDao().observeAll().subscribeOn(Schedulers.io())
    }

    /**
     * Add a favourite to database
     *
     * @param favourite
     * @return Completable
     */
    fun addFavourite(favourite: DbFavourite): Completable {
        log.i("Add favourite ${favourite.name} URI ${favourite.lookupUri}")
        // fromCallable defers the insert until subscription and repeats it for every subscription.
        // A row that conflicts with an existing key fails the insert and is delivered as onError.
        return Completable.fromCallable {
            database.favouriteDao().insertOne(favourite)
        }
    }

    /**
     * Remove a favourite based on the lookup uri from the database
     *
     * @param lookupUri
     * @return Completable
     */
    fun removeFavouriteByLookupUri(lookupUri: String): Completable {
        log.i("Remove favourite $lookupUri")
        return Completable.fromCallable {
            database.favouriteDao().deleteByLookupUri(lookupUri)
        }
    }

    /**
     * Remove a group favourite based on the group id from the database
     *
     * @param groupId
     * @return Completable
     */
    fun removeGroupFavouriteById(groupId: Long?): Completable {
        log.i("Remove group favourite $groupId")
        return Completable.fromCallable {
            // A null groupId compares as "= NULL" in SQL, which never matches, so nothing is
            // deleted. The same holds for the group lookup and rename below.
            database.favouriteDao().deleteGroupbyId(groupId)
        }
    }

    /**
     * Get a contact by lookup uri
     *
     * @param lookupUri
     * @return Maybe
     */
    fun getFavouriteByLookupUri(lookupUri: String): Maybe<DbFavourite> {
        // Completes empty, without an error, when no favourite has this lookup URI.
        return database.favouriteDao().getByLookupUri(lookupUri)
    }

    /**
     * Get a group by group Id
     *
     * @param groupId
     * @return Maybe
     */
    fun getGroupFavouriteById(groupId: Long?): Maybe<DbFavourite> {
        return database.favouriteDao().getGroupContactById(groupId)
    }

    /**
     * An update presence event occurred. We need to find the contact that this IM address
     * belongs to, and (if it exists) update its presence database field
     */
    fun updatePresence(jid: String, presence: Int?): Completable {
        // If no favourite has this jid, the Maybe is empty and flatMapCompletable completes
        // without writing anything. When a row exists, the UPDATE changes every row sharing the
        // jid, not just the one emitted.
        return database.favouriteDao()
                .getByJid(jid)
                .flatMapCompletable {
                    // The emitted row is ignored; the update is keyed on jid alone.
                    updateDatabase(jid, presence)
                }
    }

    /**
     * Set the IMAccount for a contact if the lookup uri is in the Favourites table
     */
    fun updateJid(lookupUri: String, jid: String): Completable {
        return database.favouriteDao()
                .getByLookupUri(lookupUri)
                .flatMapCompletable {
                    // Only runs when a favourite with this lookup URI exists; otherwise it
                    // completes as a no-op.
                    updateJidInDatabase(lookupUri, jid)
                }
    }

    /**
     * Updates the name of a contact in the Favourites database
     */
    fun updateContactName(lookupUri: String, name: String): Completable {
        log.i("Updating favourite contact name of $lookupUri to $name")
        return Completable.fromCallable {
            database.favouriteDao().updateDisplayName(name, lookupUri)
        }
    }

    /**
     * Updates the name of a group contact in the Favourites database
     */
    fun updateGroupContactName(groupContactId: Long?, groupName: String): Completable {
        log.i("Updating favourite group contact name of $groupContactId to $groupName")
        return Completable.fromCallable {
            database.favouriteDao().updateGroupName(groupName, groupContactId)
        }
    }

    /**
     * Delete all favourites
     *
     * @return Completable
     */
    fun deleteAll(): Completable {
        log.i("Delete all contacts from favourites")
        return Completable.fromCallable {
            database.favouriteDao().deleteAll()
        }
    }

    /**
     * A null presenceLevel stores NULL in presence_level.
     */
    private fun updateDatabase(jid: String, presenceLevel: Int?): Completable {
        return Completable.fromCallable {
            database.favouriteDao().updatePresence(presenceLevel, jid)
            jid
        }
    }

    /**
     * Set the IMAccount for the favourite with the given lookup uri
     */
    private fun updateJidInDatabase(lookupUri: String, jid: String): Completable {
        return Completable.fromCallable {
            database.favouriteDao().updateJid(lookupUri, jid)
            jid
        }
    }

    companion object {
        private val log = Logger(FavouriteRepository::class.java)
    }
}
