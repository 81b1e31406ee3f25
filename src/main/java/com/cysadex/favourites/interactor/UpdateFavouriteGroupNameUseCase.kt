/*
 * Renames the group favourite with the given nullable id. The returned Completable subscribes on
 * the IO scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class UpdateFavouriteGroupNameUseCase : FavouriteUseCase() {
    fun execute(groupContactId: Long?, groupName: String): Completable {
        return favouriteRepository
            .updateGroupContactName(groupContactId, groupName)
            .subscribeOn(Schedulers.io())
    }
}
