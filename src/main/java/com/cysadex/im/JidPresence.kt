/*
 * Pairs a JID with its LocalizedPresence, exposed to Java as plain fields.
 */
package com.cysadex.im

import kotlin.jvm.JvmField

data class JidPresence(@JvmField val jid: String,
  @JvmField val presence: LocalizedPresence)
