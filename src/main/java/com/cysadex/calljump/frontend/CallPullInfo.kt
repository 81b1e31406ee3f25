/*
 * A CallJumpInfo subtype that adds no fields and passes both values to the parent.
 */
package com.cysadex.calljump.frontend

import com.cysadex.calljump.CallStatus

class CallPullInfo(numConnectedCalls: Int, callStatus: CallStatus?) :
  CallJumpInfo(numConnectedCalls, callStatus)
