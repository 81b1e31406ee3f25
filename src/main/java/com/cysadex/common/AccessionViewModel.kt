/*
 * Base ViewModel that writes lifecycle log entries, tagged with the concrete subclass's simple
 * name, when it is created and when it is cleared.
 */
package com.cysadex.common

import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel

import com.cysadex.log.Logger

abstract class AccessionViewModel : ViewModel() {
    private val log = Logger(javaClass.simpleName)

    init {
        log.lifecycle("created")
    }

    /**
     * Overrides must call super so the clear is still logged.
     */
    @CallSuper
    override fun onCleared() {
        log.lifecycle("onCleared")
        super.onCleared()
    }
}
