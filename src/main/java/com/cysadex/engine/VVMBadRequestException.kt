package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown if the server rejects a request made with the given session.
 */
class VVMBadRequestException(session: String?) :
    VVMSessionException(session) {

  /**
   * Same message ID as expired sessions and corrupt server data.
   */
  init {
    setMsgId(R.string.ERROR_NO_PASSWORD)
  }

}
