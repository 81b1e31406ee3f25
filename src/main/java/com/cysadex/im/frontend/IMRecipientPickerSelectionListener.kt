package com.cysadex.im.frontend

/**
 * Callbacks for the outcome of the IMRecipientPicker activity, covering both a selection and no
 * selection.
 */
interface IMRecipientPickerSelectionListener {
  /**
   * Invoked when a sendable, selectable recipient is selected in the IMRecipientPicker activity
   */
  fun onAddressSelected(recipient: IMRecipient)

  /**
   * Invoked when the address picker returns with no selection.
   */
  fun onAddressNotSelected()
}
