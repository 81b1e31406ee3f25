package com.cysadex.call

/**
 * Told by [CellCallStatusChangeReceiver] when a cellular call on this device starts or ends.
 */
interface CellCallStatusTracker {
  fun onCellCallStatusChanged(inCall: Boolean)
}
