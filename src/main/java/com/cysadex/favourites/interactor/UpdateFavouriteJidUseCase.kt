/*
 * Stores a jid for the favourite with the given lookup URI and adds no subscribeOn.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable

class UpdateFavouriteJidUseCase : FavouriteUseCase() {
    fun execute(lookupUri: String, jid: String): Completable {
        return favouriteRepository.updateJid(lookupUri, jid)
    }
}
