/*
 * Shares one process-wide stream of uplift states. Producers push states through setUpliftState,
 * and subscribers observe upliftState.
 */
package com.cysadex.nativevoice

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class InCallRepository private constructor() {

    /**
     * A PublishSubject replays nothing, so subscribers see only the states pushed after they
     * subscribe.
     */
    private val _upliftState = PublishSubject.create<NativeUpliftState>()

    val upliftState: Observable<NativeUpliftState>
        get() = _upliftState

    fun setUpliftState(state: NativeUpliftState) {
        _upliftState.onNext(state)
    }

    companion object {
        private var repository: InCallRepository? = null

        @JvmStatic
        @Synchronized
        fun getInCallRepository(): InCallRepository {
            if (repository == null) {
                repository = InCallRepository()
            }
            return repository!!
        }
    }
}
