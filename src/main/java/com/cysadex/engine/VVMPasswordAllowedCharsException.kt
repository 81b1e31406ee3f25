package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when a password change failed because the new password contained
 * an illegal character
 */
class VVMPasswordAllowedCharsException internal constructor() : VVMException() {
  /**
   * The offending character is not recorded, only this message ID.
   */
  init {
    setMsgId(R.string.ERROR_CHANGE_PASSWORD_ILLEGAL_CHAR)
  }
}
