package com.cysadex.engine

/**
 * Thrown when a password change failed because the new password's length is out of bounds.
 * The message ID is a plurals resource, filled in with the bound.
 */
internal open class VVMPasswordLengthException(private val passwordBound: Int) : VVMException() {

  fun getPasswordBound(): Int {
    return passwordBound
  }
}
