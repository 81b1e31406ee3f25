/*
 * Inserts the given favourite through the shared repository. The returned Completable subscribes
 * on the IO scheduler, so the write runs off the calling thread.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.DbFavourite
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Adds a corresponding contact as a favourite.
 */
class AddContactToFavouriteUseCase : FavouriteUseCase() {
    fun execute(favourite: DbFavourite): Completable {
        return favouriteRepository
            .addFavourite(favourite)
            .subscribeOn(Schedulers.io())
    }
}
