package com.cysadex.engine

import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * Thrown if the session used with the server has expired.
 */
class VVMSessionExpiredException internal constructor(session: String?) :
    VVMSessionException(session) {
  private var syncFlags: Long = 0

  companion object {
    private val log: Logger = Logger(VVMSessionExpiredException::class.java)
  }

  init {
    setMsgId(R.string.ERROR_NO_PASSWORD)
  }

  /**
   * Overwrites any earlier flags and returns this so it can be chained when thrown.
   */
  fun setSyncFlags(flags: Long): VVMSessionExpiredException {
    log.d("Setting sync flags: " + flags)
    this.syncFlags = flags
    return this
  }

  fun getSyncFlags(): Long {
    return syncFlags
  }

  /**
   * Bitwise ORs the existing sync flags with an additional set of flags
   *
   * @param flagsToAdd Additional set of sync flags
   */
  fun addSyncFlags(flagsToAdd: Long) {
    log.d("Adding sync flags: " + flagsToAdd)
    // Accumulates rather than replaces, e.g. 0b01 plus 0b10 gives 0b11; repeats change nothing.
    this.syncFlags = flagsToAdd or syncFlags
  }
}
