package com.cysadex.calljump.frontend

import com.cysadex.calljump.CallStatus

/**
 * Contains the current status of a call jump attempt.
 */
open class CallJumpInfo(
  // Number of calls currently connected.
  val numConnectedCalls: Int,
  // Current status of the call jump, if any.
  val callStatus: CallStatus?
)
