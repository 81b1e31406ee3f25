package com.cysadex.contacts

import io.reactivex.Observable

/**
 * Represents a FragmentManager that supports triggering a search with a query using an Observable
 */
interface Searchable {
    /**
     * An Observable to emit any searches
     *
     * @return An Observable that emits search queries
     */
    fun searchObservable(): Observable<String>
}
