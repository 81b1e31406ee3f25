package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * This exception is thrown if the VVM Account is not correctly configured.
 */
internal class VVMNotAllowedException : VVMException() {
  /**
   * The only data this exception carries is the message ID.
   */
  init {
    setMsgId(R.string.ERROR_NOT_CONFIGURED)
  }
}
