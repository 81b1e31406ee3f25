/*
 * On a connectivity-change broadcast, it appends a one-line description of the active network,
 * taken from the shared Network instance, to the recent network usage record. WiFi entries record
 * the SSID and BSSID. Mobile entries record the subtype plus the operator and SIM details from
 * TelephonyManager. Other actions are only logged. A missing active network or missing WiFi info
 * records nothing.
 */
package com.cysadex.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import android.telephony.TelephonyManager
import com.cysadex.common.RecentUsage
import com.cysadex.log.Logger

/**
 * Receives broadcast messages about network state changes
 */
class NetworkBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        log.i("Broadcast received, action: " + action)

        @Suppress("DEPRECATION")
        when (action) {
            ConnectivityManager.CONNECTIVITY_ACTION -> onReceiveConnectivityChange(context)
        }
    }

    /**
     * Records details of the newly active network in the recent network usage.
     *
     * @param context   Current Context
     */
    @Suppress("DEPRECATION")
    private fun onReceiveConnectivityChange(context: Context) {
        val networkInfo = Network.getInstance(context).activeNetworkInfo
        if (networkInfo != null) {
            // Network types other than WiFi and mobile fall through and are not recorded.
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                val networkDetails = Network.getInstance(context).wifiConnectionInfo
                if (networkDetails != null) {
                    // A null SSID is replaced with a placeholder in the entry, while the BSSID is
                    // written exactly as it is returned.
                    RecentUsage.NETWORKS.add(
                        context,
                        "WiFi: ${networkDetails.ssid ?: "**SSID not found**"}, ${networkDetails.bssid}"
                    )
                }
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                val tm = ContextCompat.getSystemService(context.applicationContext, TelephonyManager::class.java)!!
                RecentUsage.NETWORKS.add(context, "Mobile: ${networkInfo.subtypeName}, ${tm.networkOperator}, ${tm.networkOperatorName}, ${tm.simOperator}, ${tm.simOperatorName}")
            }
        }
    }
    companion object {
        private val log = Logger(NetworkBroadcastReceiver::class.java)
    }

}
