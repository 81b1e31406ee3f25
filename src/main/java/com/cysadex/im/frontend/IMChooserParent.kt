package com.cysadex.im.frontend

/**
 * Implemented by the host of an IMChooser to handle its presses.
 */
interface IMChooserParent {
  /**
   * Invoked when the add contact button is pressed on the IMChooser
   */
  fun onAddContactPressed(number: String)


  /**
   * Called when a sendable recipient name is clicked on the IMChooser
   */
  fun onViewContactPressed(recipient: IMRecipient)
}
