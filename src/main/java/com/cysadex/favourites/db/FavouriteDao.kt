/*
 * Declares the Room queries on the favourites table that FavouriteRepository wraps. Reads return
 * Single, Maybe or Flowable. Writes run synchronously, so the repository defers them in
 * Completable.fromCallable. Rows are found by lookupUri for contacts, by groupId for groups, and
 * by jid for presence.
 */
package com.cysadex.favourites.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.cysadex.favourites.db.model.DbFavourite

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface FavouriteDao {
    @get:Query("SELECT * FROM favourites")
    val all: Single<List<DbFavourite>>

    /**
     * Uses Room's default conflict strategy, which aborts the insert on a constraint clash.
     */
    @Insert
    fun insertOne(favourite: DbFavourite)

    /**
     * Unlike all, this emits again each time Room sees the favourites table change.
     */
    @Query("SELECT * FROM favourites")
    fun observeAll(): Flowable<List<DbFavourite>>

    @Query("DELETE FROM favourites WHERE lookupUri = :lookupUri")
    fun deleteByLookupUri(lookupUri: String)

    @Query("DELETE FROM favourites WHERE groupId = :groupId")
    fun deleteGroupbyId(groupId: Long?)

    /**
     * Completes empty when no row matches, and FavouriteRepository.updateJid relies on that to
     * skip the update.
     */
    @Query("SELECT * FROM favourites WHERE lookupUri = :lookupUri")
    fun getByLookupUri(lookupUri: String): Maybe<DbFavourite>

    @Query("SELECT * FROM favourites WHERE groupId = :groupId")
    fun getGroupContactById(groupId: Long?): Maybe<DbFavourite>

    @Query("UPDATE favourites SET presence_level = :presenceLevel WHERE jid = :jid")
    fun updatePresence(presenceLevel: Int?, jid: String)

    @Query("UPDATE favourites SET jid = :jid WHERE lookupUri = :lookupUri")
    fun updateJid(lookupUri: String, jid: String)

    @Query("UPDATE favourites SET name = :displayName WHERE lookupUri = :lookupUri")
    fun updateDisplayName(displayName: String, lookupUri: String)

    /**
     * An empty result lets updatePresence skip the write for IM addresses that belong to no
     * favourite.
     */
    @Query("SELECT * FROM favourites WHERE jid = :jid")
    fun getByJid(jid: String): Maybe<DbFavourite>

    @Query("DELETE FROM favourites")
    fun deleteAll()

    @Query("UPDATE favourites SET group_name = :groupName WHERE groupId = :groupId")
    fun updateGroupName(groupName: String, groupId: Long?)
}
