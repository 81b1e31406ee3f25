/*
 * Passes the in-call flag from the local cell call state broadcast to the given
 * CellCallStatusTracker.
 */
package com.cysadex.call

import android.content.Context
import android.content.Intent
import com.cysadex.common.AccessionLocalBroadcastReceiver
import com.cysadex.log.Logger

class CellCallStatusChangeReceiver(private val cellTracker: CellCallStatusTracker) :
  AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.pjsip.action.CELL_CALL_STATE") {

  override fun onReceive(context: Context, intent: Intent) {
    log.d("CellCallStatusReceiver.onReceive")
    // Only intents whose action matches this receiver's action reach the tracker; any other intent
    // is dropped.
    if (action == intent.action) {
      log.d("Received broadcast that call state has changed")
      // A missing extra counts as not in a call, so the tracker gets false.
      val inCall = intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.IN_CALL", false);
      cellTracker.onCellCallStatusChanged(inCall)
    }
  }

  companion object {
    private val log = Logger(CellCallStatusChangeReceiver::class.java)
  }
}
