/*
 * Lets callers add and remove RegistrationStateListener instances for registration state changes.
 */
package com.cysadex.call

interface SipRegistrationInterface {

  fun registerRegListener(listener: RegistrationStateListener)

  fun unregisterRegListener(listener: RegistrationStateListener)

}
