package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Identifies when a Sentinel self-provisioning job has attempted
 * provisioning and has failed but the failure is temporary.
 */
class VVMSelfProvTempFailedException internal constructor() : VVMException() {
  init {
    // Same message ID as the unknown-state self-provisioning exception.
    setMsgId(R.string.ERROR_SELF_PROV_FAILED_TEMP)
  }
}
