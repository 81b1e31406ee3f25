/*
 * Deletes a group favourite by its id. The nullable id is forwarded unchecked, and the returned
 * Completable subscribes on the IO scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class RemoveGroupContactFromFavouriteUseCase : FavouriteUseCase() {
    fun execute(groupContactId: Long?): Completable {
        return favouriteRepository
            .removeGroupFavouriteById(groupContactId)
            .subscribeOn(Schedulers.io())
    }
}
