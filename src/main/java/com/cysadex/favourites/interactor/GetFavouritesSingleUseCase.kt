/*
 * Passes through the repository's one-shot list of favourites without adding subscribeOn, so the
 * caller picks the thread.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.DbFavourite
import io.reactivex.Single

/**
 * Get all favourites once
 */
class GetFavouritesSingleUseCase : FavouriteUseCase() {
    fun execute(): Single<List<DbFavourite>> {
        return favouriteRepository.getFavourites()
    }
}
