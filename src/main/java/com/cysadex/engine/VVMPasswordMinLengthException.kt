package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when a password change failed because the new password was shorter than allowed
 */
internal class VVMPasswordMinLengthException(minPasswordBound: Int) :
    VVMPasswordLengthException(minPasswordBound) {
  init {
    // A plurals resource, like the max-length one, not a plain string.
    setMsgId(R.plurals.ERROR_CHANGE_PASSWORD_MINLENGTH)
  }
}
