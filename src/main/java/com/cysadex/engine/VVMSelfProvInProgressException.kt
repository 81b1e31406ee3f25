package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Identifies when a Sentinel self-provisioning job is ongoing.
 */
class VVMSelfProvInProgressException internal constructor() : VVMException() {
  init {
    // Distinct message from the failed states, since the job is unfinished.
    setMsgId(R.string.ERROR_SELF_PROV_IN_PROGRESS)
  }
}
