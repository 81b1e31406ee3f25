/*
 * Kick data for a call manager change, where null means a value was not given. @JvmField exposes
 * each value to Java as a plain field.
 */
package com.cysadex.engine

import com.cysadex.callmanager.frontend.BCMFragment

import kotlin.jvm.JvmField

class ChangeBCMData : BaseKickData("Change BCM Data") {
    @JvmField
    var action: BCMFragment.BCMRadioButton? = null
    @JvmField
    var forwardingNumber: String? = null
    @JvmField
    var allowPriorityCallers: Boolean? = null
}
