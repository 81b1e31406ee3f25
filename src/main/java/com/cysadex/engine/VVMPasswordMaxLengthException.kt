package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when a password change failed because the new password was longer than allowed
 */
internal class VVMPasswordMaxLengthException(maxPasswordBound: Int) :
    VVMPasswordLengthException(maxPasswordBound) {
  init {
    // A plurals resource, unlike most string message IDs in this package.
    setMsgId(R.plurals.ERROR_CHANGE_PASSWORD_MAXLENGTH)
  }
}
