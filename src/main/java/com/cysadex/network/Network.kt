package com.cysadex.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.cysadex.common.compat.DeviceCompatibility

/**
 * Network access to check on network status
 */
class Network(context: Context) {
    /**
     * The !! throws at construction if the service is unavailable.
     */
    private val connectivityManager =
        ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!
    /**
     * Looked up through the application context rather than the passed one.
     */
    private val wifiManager =
        ContextCompat.getSystemService(context.applicationContext, WifiManager::class.java)!!

    /**
     * Gains access to connectivity information about the current network
     *
     * @return information about the current network status
     */
    val activeNetworkInfo: NetworkInfo?
        get() = connectivityManager.activeNetworkInfo

    /**
     * Gives access to details about the current WiFi connection
     *
     * @return information about the current WiFi connection
     */
    val wifiConnectionInfo: WifiInfo?
        get() = wifiManager.connectionInfo

    /**
     * Gives broad categorisation about the current connection
     *
     * @return The Network Type of the current connection
     */
    val networkType: NetworkType
        get() = when {
            // Order matters: a connected network that isn't WiFi is reported as CELL, whatever its
            // actual type.
            !isConnected -> NetworkType.NONE
            !isWifiConnected -> NetworkType.CELL
            // Assumes connection info is non-null once WiFi is connected. A substring match still
            // works when the SSID comes wrapped in quotes.
            wifiConnectionInfo!!.ssid?.contains("Cysadex") == true -> NetworkType.CYSADEX_WIFI
            else -> NetworkType.WIFI
        }

    /**
     * Whether background data traffic is allowed
     *
     * @return true if background data traffic is allowed
     */
    @Suppress("DEPRECATION")
    val isBackgroundDataEnabled: Boolean
        get() = connectivityManager.backgroundDataSetting

    /**
     * Whether the app is currently connected to a network
     *
     * @return true if the device is connected to a network
     */
    val isConnected: Boolean
        get() = DeviceCompatibility.isEmulator ||
                activeNetworkInfo?.isConnected ?: false

    /**
     * Whether the app is currently connected to a WiFi network
     *
     * @return true if the device is connected to a WiFi network
     */
    @Suppress("DEPRECATION")
    val isWifiConnected: Boolean
        get() = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected
            ?: false

    companion object {
        private var nullableInstance: Network? = null

        /**
         * Gets a [Network] object.
         *
         * @param context   Context
         *
         * @return Network object
         */
        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): Network {
            // Keeps the first Context it was built with. Later calls ignore their argument until
            // reset() clears the instance.
            if (nullableInstance == null) {
                nullableInstance = Network(context)
            }
            return nullableInstance!!
        }

        /**
         * Resets the network object.
         */
        @Synchronized
        fun reset() {
            // The next getInstance call builds a fresh object from the Context it is given.
            nullableInstance = null
        }
    }
}
