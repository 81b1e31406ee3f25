/*
 * Passes a jid and a nullable presence level to the repository's presence update and adds no
 * subscribeOn.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable

class UpdateFavouritePresenceUseCase : FavouriteUseCase() {
    fun execute(jid: String, presenceLevel: Int?): Completable {
        return favouriteRepository.updatePresence(jid, presenceLevel)
    }
}
