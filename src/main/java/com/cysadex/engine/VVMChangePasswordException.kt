/*
 * Password-change failure keeping the given error text and a general message ID.
 */
package com.cysadex.engine

import com.cysadex.cp.Gamma.R

internal class VVMChangePasswordException(errorString: String?) : VVMException(errorString) {
  init {
    setMsgId(R.string.ERROR_CHANGE_PASSWORD_GENERAL)
  }
}
