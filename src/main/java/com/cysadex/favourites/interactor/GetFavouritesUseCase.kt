/*
 * Passes through the repository's Flowable of favourite lists unchanged and applies no
 * subscribeOn, so the subscriber decides the thread.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.DbFavourite
import io.reactivex.Flowable

/**
 * Stream events of all observable favourites
 */
class GetFavouritesUseCase : FavouriteUseCase() {
    fun execute(): Flowable<List<DbFavourite>> {
        return favouriteRepository.observeFavourites()
    }
}
