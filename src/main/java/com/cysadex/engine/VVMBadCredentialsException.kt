package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown if authentication fails because the username and password
 * were not correct.
 */
open class VVMBadCredentialsException : VVMException {
  internal constructor() : super()
  internal constructor(cause: Throwable) : super(cause)

  /**
   * Subclass init blocks run after this one and override the ID.
   */
  init {
    setMsgId(R.string.ERROR_BAD_CREDENTIALS)
  }
}
