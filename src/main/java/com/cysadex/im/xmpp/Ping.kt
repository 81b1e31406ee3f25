/*
 * An XMPP IQ of type GET whose child element is the urn:xmpp:ping element.
 */
package com.cysadex.im.xmpp

import org.jivesoftware.smack.packet.IQ

class Ping : IQ() {

  init {
    type = IQ.Type.GET
  }

  override fun getChildElementXML(): String {
    return "<ping xmlns='urn:xmpp:ping'/>"
  }
}
