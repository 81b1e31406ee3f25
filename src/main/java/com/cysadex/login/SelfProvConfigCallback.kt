package com.cysadex.login

import com.cysadex.engine.SelfProvConfigThread

/**
 * Outcomes of a self-provisioning config request. Only success carries data, the parsed config;
 * the three failure cases pass no details.
 */
interface SelfProvConfigCallback {

    /**
    * Handles receiving a successful response from the self
    * provisioning config server.
    */
    fun handleSelfProvConfigSuccess(config: SelfProvConfigThread.SelfProvConfig)

    /**
     * Handles an ErrorResponse received from the self prov
     * config server during self-provisioning.
     */
    fun handleSelfProvConfigErrorResponse()

    /**
    * Handles receiving malformed data from the self provisioning config server
    */
    fun handleSelfProvConfigInvalidData()

    /**
     * Handles being unable to contact the self provisioning config server
     */
    fun handleSelfProvConfigUnableToContactServer()
}
