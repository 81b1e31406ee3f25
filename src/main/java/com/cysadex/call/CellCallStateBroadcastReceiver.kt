package com.cysadex.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.annotation.MainThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cysadex.common.MailboxId
import com.cysadex.engine.AccessionService
import com.cysadex.log.Logger

private val log = Logger(CellCallStateBroadcastReceiver::class.java)

/**
 * CellCallStateBroadcastReceiver receives device phone state event broadcasts,
 * determines whether the device is in a cell call, and sends a local broadcast
 * with the call status. The phone state intent is also passed on to AccessionService.
 */
class CellCallStateBroadcastReceiver : BroadcastReceiver() {
  @MainThread
  override fun onReceive(context: Context, intent: Intent?) {
    log.intent("Received broadcast", intent)

    // No-op if we are logged out of Accession.
    if (!MailboxId.loggedIn(context)) {
      log.i("Ignore device call state event while logged out of Accession")
      return
    }

    // Pass phone state events on to AccessionService
    if ("android.intent.action.PHONE_STATE" == intent?.action) {
      log.i(
        "Device call state: " + intent?.getStringExtra(TelephonyManager.EXTRA_STATE) +
          ", number " + intent?.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
      )
      // The same PHONE_STATE intent is redirected to AccessionService, so the service gets the
      // original state and number extras unchanged.
      context.startService(intent?.setClass(context, AccessionService::class.java))
      val stringExtra = intent?.getStringExtra(TelephonyManager.EXTRA_STATE)
      val inCall =
        TelephonyManager.EXTRA_STATE_OFFHOOK == stringExtra
      log.i("Phone State $stringExtra, inCall $inCall")
      // Sent locally, so only receivers in this app, such as CellCallStatusChangeReceiver, see the
      // in-call flag.
      LocalBroadcastManager.getInstance(context).sendBroadcast(
        Intent("com.cysadex.cp.Gamma.pjsip.action.CELL_CALL_STATE")
          .putExtra(
            "com.cysadex.cp.Gamma.pjsip.IN_CALL",
            inCall
          )
      )
    }
  }
}
