package com.cysadex.favourites.interactor

import com.cysadex.log.Logger

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Removes every favourite, e.g. before a different user logs in.
 */
class DeleteAllFavouritesUseCase : FavouriteUseCase() {
    /**
     * Starts the deletion on the io scheduler at once; callers need not subscribe.
     */
    fun execute(): Disposable {
        return favouriteRepository
            .deleteAll()
            .subscribeOn(Schedulers.io())
            .subscribe({ log.i("All favourites deleted") },
                       { e -> log.exception("Failed to delete favourites", e) })
    }

    companion object {
        private val log = Logger(DeleteAllFavouritesUseCase::class.java)
    }
}
