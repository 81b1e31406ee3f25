/*
 * Checks email addresses against Android's Patterns.EMAIL_ADDRESS, treats null or empty input as
 * invalid, and writes each checked address with its result to the debug log.
 */
package com.cysadex.common

import android.util.Patterns

import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

object EmailAddressUtils {

    private val log = Logger(EmailAddressUtils::class.java)

    @JvmStatic
    fun isValidEmailAddress(emailAddress: String?): Boolean {

        val isValid = if (emailAddress.isNullOrEmpty()) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
        }
        log.d("Check email address: $emailAddress, valid: $isValid")

        return isValid
    }
}
