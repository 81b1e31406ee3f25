/*
 * Renames the favourite that matches a lookup URI. The returned Completable subscribes on the IO
 * scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class UpdateFavouriteNameUseCase : FavouriteUseCase() {
    fun execute(lookupUri: String, name: String): Completable {
        return favouriteRepository
            .updateContactName(lookupUri, name)
            .subscribeOn(Schedulers.io())
    }
}
