package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when the account is blocked
 */
internal class VVMAccountBlockedException : VVMBadCredentialsException() {
  /**
   * Runs after the parent's init, so this replaces the bad-credentials message.
   */
  init {
    setMsgId(R.string.ERROR_ACCOUNT_BLOCKED)
  }
}
