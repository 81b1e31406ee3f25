package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when the server reports that a request had invalid parameters.
 */
internal class VVMInvalidParametersException : VVMException() {
  init {
    setMsgId(R.string.ERROR_SERVER_ERROR)
  }
}
