package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown if the server is busy.  We tell the
 * user that the server cannot be reached right now.
 */
internal class VVMServerBusyException : VVMException() {
  init {
    // Carries no cause or message text, only this user-facing ID.
    setMsgId(R.string.ERROR_SERVER_BUSY)
  }
}
