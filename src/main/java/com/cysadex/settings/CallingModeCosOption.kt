/*
 * Builds a fixed snapshot of which calling modes a mailbox's class of service allows, and derives
 * the combined modes from its three flags. Production code reads the flags from the account in
 * getForSubscriber, while tests pass them in through getForUnitTest. supportsAdvancedOptions looks
 * up BrandingUtils in Koin's root scope on each call, so Koin must be started first.
 */
package com.cysadex.settings

import androidx.annotation.VisibleForTesting

import com.cysadex.common.BrandingUtils
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import org.koin.core.KoinComponent

/**
 * Class to represent what calling modes a user can get in their Class of Service.
 * The allowed options are represented as booleans.
 *
 * This class also provides 'booleans' that represent calling
 * modes determined by the combination of allowed boolean values.
 */
data class CallingModeCosOption private constructor(val supportsVoip: Boolean,
                                                    val supportsNativeVoice: Boolean,
                                                    val supportsCallback: Boolean) : KoinComponent {

    /**
     * The derived flags are body properties, so equals, hashCode and toString use only the three
     * constructor flags; for example voip=true, native=false gives voipOnly=true.
     */
    val voipOnly = supportsVoip && !supportsNativeVoice
    val nativeVoiceOnly = supportsNativeVoice && !supportsVoip
    val userCanToggleBetweenVoipAndNativeVoice = supportsVoip && supportsNativeVoice
    /**
     * False whenever voip or native voice is also allowed, even if callback is allowed.
     */
    val callbackOnly = supportsCallback && !supportsVoip && !supportsNativeVoice

    fun supportsAdvancedOptions(): Boolean {
        val brandingUtils: BrandingUtils = getKoin().rootScope.get()
        // True if callback is allowed, or if native voice is not allowed and branding allows the
        // mobile outgoing type; callback=false with native=true always yields false.
        return supportsCallback ||
                (!(supportsNativeVoice) && brandingUtils.isOutgoingTypeMobileAllowed())
    }

    companion object {
        private val log = Logger(CallingModeCosOption::class.java)

        @Throws(AccountException::class)
        fun getForSubscriber(account: AccountManagementInterface,
                             mailboxId: Long): CallingModeCosOption {
            // Any AccountException from the three account queries reaches the caller, and no
            // instance is returned.
            CallingModeCosOption(
                    supportsVoip = account.isVoipAllowed(mailboxId),
                    supportsNativeVoice = account.isNativeVoiceAllowed(mailboxId),
                    supportsCallback = account.isPhoneRemoteAllowed(mailboxId)
            ).also {
                log.i("Got calling mode CoS option: $it")
                return it
            }
        }

        @VisibleForTesting
        fun getForUnitTest(supportsVoip: Boolean,
                           supportsNativeVoice: Boolean,
                           supportsCallback: Boolean) =
                CallingModeCosOption(
                        supportsVoip,
                        supportsNativeVoice,
                        supportsCallback)
    }
}
