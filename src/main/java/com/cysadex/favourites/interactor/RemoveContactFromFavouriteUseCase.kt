/*
 * Deletes the favourite that matches a lookup URI. The returned Completable subscribes on the IO
 * scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Remove a corresponding contact as a favourite
 */
class RemoveContactFromFavouriteUseCase : FavouriteUseCase() {
    fun execute(lookupUri: String): Completable {
        return favouriteRepository
            .removeFavouriteByLookupUri(lookupUri)
            .subscribeOn(Schedulers.io())
    }
}
