/*
 * Pairs an IM contact ID with a JID; toString passes the JID through LogHasher before printing it.
 */
package com.cysadex.groupcontacts

import com.cysadex.log.LogHasher

data class GroupContactMember(val imContactId: Long, val jid: String) {
  override fun toString(): String {
    return "GroupContactMember(IM ID: $imContactId, JID: ${LogHasher.logHasher(jid)})"
  }
}
