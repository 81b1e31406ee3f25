/*
 * Holds one rule's order, optional number and ringing timeout.
 */
package com.cysadex.callmanager

data class FMFMRule(val order: Int, val number: String?, val ringingTimeout: Int)
