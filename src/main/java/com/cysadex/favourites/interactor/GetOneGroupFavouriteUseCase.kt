/*
 * Fetches one group favourite by its id as a Maybe. The nullable id is forwarded to the repository
 * unchecked.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.DbFavourite
import io.reactivex.Maybe

/**
 * Get a relevant favourite
 */
class GetOneGroupFavouriteUseCase : FavouriteUseCase() {

    fun execute(groupId: Long?): Maybe<DbFavourite> {
        return favouriteRepository.getGroupFavouriteById(groupId)
    }
}
