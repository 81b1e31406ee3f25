/*
 * Session exception wrapping a failure to parse server data as JSON.
 */
package com.cysadex.engine

import com.cysadex.cp.Gamma.R
import org.json.JSONException

/**
 * Indicates that the server-provided data is corrupt.
 */
class VVMDataCorruptException internal constructor(e: JSONException,
                                                   session: String?) :
    VVMSessionException(session) {

  init {
    setMsgId(R.string.ERROR_NO_PASSWORD)
    // Keeps the JSONException as the cause, since the session-only superclass constructor passes
    // none.
    initCause(e)
  }

}
