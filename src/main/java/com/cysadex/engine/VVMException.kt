package com.cysadex.engine

abstract class VVMException : Exception {

  /**
   * Stays -1 until a subclass calls setMsgId; shown subclasses do so during construction.
   */
  private var msgId = -1

  /**
   * Gets the id of the message that should be displayed to the user
   *
   * @return The message ID
   */
  fun getMsgId(): Int {
    return msgId
  }

  /**
   * Saves the message ID to be fetched when the error is reported to the user
   *
   * @param msgId The message ID
   */
  protected fun setMsgId(msgId: Int) {
    this.msgId = msgId
  }

  protected constructor() : super()
  protected constructor(cause: Throwable) : super(cause)
  protected constructor(message: String?) : super(message)

}
