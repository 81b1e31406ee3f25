package com.cysadex.engine

/**
 * Thrown when a request could not be completed, and other work, given by the sync flags, must
 * run as well.
 */
internal class VVMRequestIncompleteException(private val syncFlags: Long) : VVMException() {

  fun getSyncFlags(): Long {
    return syncFlags
  }
}
