package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when the block cannot be determined at the moment due to lack of information
 */
internal class VVMBlockUninitializedException : VVMException() {
  /**
   * Without this, getMsgId returns the default -1 for this exception.
   */
  init {
    setMsgId(R.string.ERROR_NOT_INITIALISED)
  }
}
