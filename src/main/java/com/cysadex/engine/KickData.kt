package com.cysadex.engine

/**
 * Data passed by clients to a WorkItem, with an optional callback.
 */
interface KickData {
    /**
     * an interface to return a success or a failure.
     */
    interface KickCallback {
        fun onSuccess()

        /**
         * Implementations must accept a null errorString.
         */
        fun onFailure(errorString: String?)
    }

    val callback: KickCallback?
}
