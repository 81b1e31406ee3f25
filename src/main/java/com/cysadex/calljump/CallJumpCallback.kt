package com.cysadex.calljump

/**
 * Receives the result of a call jump operation.
 */
interface CallJumpCallback {

  /**
   * SUCCESS is the only status for a completed jump; every other value reports why it did not
   * happen.
   */
  enum class CallJumpStatus {
    SUCCESS, /* Call Jump was successful */
    NO_RESPONSE, /* No response was received. */
    NO_CALL, /* No call to jump. */
    FAILED, /* The operation failed. */
    EXISTING, /* The target has an existing call. */
    NETWORK,
    INVALID_TARGET,
    FEATURE_ALREADY_SET,
    SERVICE_NOT_SUPPORTED
  }

  /**
   * Called to report the result of a call jump.
   */
  fun onCallJumpStatusReturned(jumpStatus: CallJumpStatus)
}
