/*
 * Base class for the favourite use cases, giving each subclass a repository that Koin resolves
 * lazily on first access.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.FavouriteRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Base class for FavouriteUseCases.
 */
abstract class FavouriteUseCase : KoinComponent {
    protected val favouriteRepository: FavouriteRepository by inject()
}
