package com.cysadex.network

/**
 * analyticValue is the reported string. Changing it changes the recorded analytics values.
 */
enum class NetworkType(@JvmField val analyticValue: String) {
    /**
     * Device is connected to a non Cysadex WiFi network
     */
    WIFI("wifi"),

    /**
     * Device is connected to a Cysadex WiFi network
     */
    CYSADEX_WIFI("Cysadex"),

    /**
     * Device is connected to a cellular network
     */
    CELL("mobile"),

    /**
     * Device is not connected to a network
     */
    NONE("None");
}
