package com.cysadex.call;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.cysadex.log.Logger;
import com.cysadex.network.Network;

import java.util.List;

public class EmergencyCallUtils
{
    private static final Logger sLog = new Logger(EmergencyCallUtils.class);

    // Cached object to get info about the SIM/NW
    private static TelephonyManager sTelephonyManager;

    // Cached object to get info about being registered on the mobile radio network
    private static ServiceState sServiceState;

    private final static PhoneStateListener sServiceStateListener = new PhoneStateListener()
    {
        @Override
        public synchronized void onServiceStateChanged(ServiceState serviceState)
        {
            sServiceState = serviceState;
        }
    };

    private EmergencyCallUtils()
    {

    }

    /**
     * Initialises the singleton by getting hold of the TelephonyManager
     */
    public static void init(Context context)
    {
        sTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        sTelephonyManager.listen(sServiceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /** indicates whether the device has a SIM.
     *
     * @return true if the device has a SIM, false otherwise.
     */
    public static boolean hasSIM()
    {
        int simState = sTelephonyManager.getSimState();

        sLog.i("SIM State: ", simState);

        if(simState == TelephonyManager.SIM_STATE_READY)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /** indicates whether the device has a network interface of the network type specified
     *
     * @returns true if the device is using the network type specified, otherwise false.
     */
    private static boolean checkNetworkType(Context c, int givenNetworkType)
    {
        Network inst = Network.getInstance(c);

        NetworkInfo networkInfo = inst.getActiveNetworkInfo();

        boolean hasNetwork = false;

        if (networkInfo != null)
        {
            sLog.i("Active Network Type: ", networkInfo.getType(),
                   " Connected: ", networkInfo.isConnected());
        }
        else
        {
            sLog.i("No active network");
        }

        if (networkInfo != null && networkInfo.isConnected() &&
            networkInfo.getType() == givenNetworkType)
        {
            hasNetwork = true;
        }
        return hasNetwork;
    }

    /** indicates whether a mobile radio network can be used for an emergency call
     *
     * @return true if registered on a mobile network or cell towers are around, otherwise false
     */
    public static boolean radioNetworksAvailable()
    {
        boolean registeredOnMobileNetwork = false;

        // A PhoneStateListener is needed to get hold of this, otherwise a null is returned
        if (sServiceState != null)
        {
            registeredOnMobileNetwork = (sServiceState.getState() == ServiceState.STATE_IN_SERVICE) ||
                                        (sServiceState.getState() == ServiceState.STATE_EMERGENCY_ONLY);

            sLog.i("Registered with a mobile network for emergency calls: ", registeredOnMobileNetwork);
        }

        boolean cellTowersAvailable = false;

        // But being registered on a mobile network is not essential. Even if that fails, we should try
        // to make an emergency call if there are cell towers around.
        if (!registeredOnMobileNetwork)
        {
            List<CellInfo> cellTowers = sTelephonyManager.getAllCellInfo();
            if (cellTowers != null)
            {
                cellTowersAvailable = !cellTowers.isEmpty();
                sLog.i("Cell towers available: ", cellTowersAvailable);
            }
            else
            {
                // Alternative method of telling if there is a cell tower, used when getAllCellInfo
                // gives nothing.
                cellTowersAvailable = (sTelephonyManager.getCellLocation() != null);
                sLog.i("Cell location found: ", cellTowersAvailable);
            }
        }

        return (registeredOnMobileNetwork || cellTowersAvailable);
    }

    /** indicates whether there is a Wireless LAN to the device.
     *
     * @return true if so, false otherwise.
     */
    public static boolean hasWiFi(Context c)
    {
        return EmergencyCallUtils.checkNetworkType(c, ConnectivityManager.TYPE_WIFI);
    }

    /** indicates whether there is a WWAN to the device.
     *
     * @return true if so, false otherwise.
     */
    public static boolean hasWWAN(Context c)
    {
        return EmergencyCallUtils.checkNetworkType(c, ConnectivityManager.TYPE_MOBILE);
    }

}
