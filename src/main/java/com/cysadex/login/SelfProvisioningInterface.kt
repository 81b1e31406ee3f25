/*
 * Asks for self-provisioning URL parameters and delivers the outcome through the given callback.
 */
package com.cysadex.login

interface SelfProvisioningInterface {
    fun requestUrlParameters(callback: SelfProvConfigCallback)
}
