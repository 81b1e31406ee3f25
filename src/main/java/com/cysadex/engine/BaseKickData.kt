/*
 * Kick data with a settable callback, logging construction and every read and write of the
 * callback under the given name.
 */
package com.cysadex.engine

import com.cysadex.log.Logger

open class BaseKickData internal constructor(private val name: String) : KickData {
    init {
        log.d("Constructing empty $name")
    }

    override var callback: KickData.KickCallback? = null
        get() {
            log.d("callback for $name is $field")
            return field
        }
        set(value) {
            log.d("set for $name callback $value")
            field = value
        }

    companion object {
        private val log = Logger(BaseKickData::class.java)
    }
}
