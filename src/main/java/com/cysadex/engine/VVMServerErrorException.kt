package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown if the server returns an error that we weren't expecting.
 */
open class VVMServerErrorException : VVMException {
  /**
   * Initialises an error appropriate for an unexpected server failure
   */
  internal constructor() : super() {
    // Both constructors set this ID; subclasses such as VVMNoSuchObjectException inherit it.
    setMsgId(R.string.ERROR_SERVER_ERROR)
  }

  /**
   * Initialises an unexpected server failure with supplied string
   *
   * @param errorString Text to associate with the exception
   */
  internal constructor(errorString: String) : super(errorString) {
    setMsgId(R.string.ERROR_SERVER_ERROR)
  }
}
