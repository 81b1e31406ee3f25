package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown if changing the email (login) failed because it was already in use
 */
class VVMLoginEmailAlreadyInUseException internal constructor() : VVMException() {
  /**
   * The only data this exception carries is the message ID.
   */
  init {
    setMsgId(R.string.ERROR_CHANGE_SECURITY_EMAIL_INVALID)
  }
}
