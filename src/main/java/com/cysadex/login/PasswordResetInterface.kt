/*
 * Requests a password reset email for a phone number or email address and reports the result
 * through a callback.
 */
package com.cysadex.login

interface PasswordResetInterface {
    fun requestPasswordResetEmail(phoneOrEmail: String, callback: RequestPasswordResetEmailCallback)
}
