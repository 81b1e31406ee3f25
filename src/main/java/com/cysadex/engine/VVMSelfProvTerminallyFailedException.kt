package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Identifies when a Sentinel self-provisioning job has attempted
 * provisioning and has failed permanently.
 */
class VVMSelfProvTerminallyFailedException internal constructor() : VVMException() {
  init {
    // Different from the temporary-failure message shared by temp and unknown.
    setMsgId(R.string.ERROR_SELF_PROV_FAILED)
  }
}
