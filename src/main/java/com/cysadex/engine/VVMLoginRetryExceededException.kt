package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when the maximum number of failed login attempts was reached
 */
class VVMLoginRetryExceededException internal constructor() : VVMException() {
  /**
   * No count is carried; the user sees only this fixed message.
   */
  init {
    setMsgId(R.string.ERROR_RETRY_LIMIT_EXCEEDED)
  }
}
