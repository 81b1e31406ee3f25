/*
 * Fetches one favourite by its lookup URI from the repository as a Maybe and adds no scheduler.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.DbFavourite
import io.reactivex.Maybe

/**
 * Get a relevant favourite
 */
class GetOneFavouriteUseCase : FavouriteUseCase() {

    fun execute(lookupUri: String): Maybe<DbFavourite> {
        return favouriteRepository.getFavouriteByLookupUri(lookupUri)
    }
}
