/*
 * Uplift stages, where only SUCCESS and FAILED count as finished.
 */
package com.cysadex.nativevoice

enum class NativeUpliftState {
    STARTING_MEETING,
    CONNECTING_AUDIO,
    SUCCESS,
    FAILED;

    fun isUpliftInProgress(): Boolean = when (this) {
        SUCCESS, FAILED -> false
        else -> true
    }
}
