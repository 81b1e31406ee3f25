package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Identifies when the state of a Sentinel self-provisioning job is unknown.
 */
class VVMSelfProvUnknownStateException internal constructor() : VVMException() {
  init {
    // Reuses the temporary-failure message, so unknown state reads as retryable.
    setMsgId(R.string.ERROR_SELF_PROV_FAILED_TEMP)
  }
}
