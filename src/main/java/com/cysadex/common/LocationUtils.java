package com.cysadex.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.cysadex.log.Logger;
import com.cysadex.network.Network;

import java.util.List;
import java.util.Locale;

/**
 * Where the device is and which network it uses, for emergency calls and for the
 * P-Access-Network-Info that the SIP stack sends (3GPP TS 24.229 access types and cell ids).
 */
public class LocationUtils
{
    private static final Logger sLog = new Logger(LocationUtils.class);

    private static LocationManager sLocationManager;

    // The fix itself is kept by the provider and read back through getLastKnownLocation.
    private static final LocationListener FRESH_LOCATION_LISTENER = new LocationListener()
    {
        @Override public void onLocationChanged(Location location) { sLog.d("Got fresh location"); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    /**
     * Sets up access to the device's location providers, once.
     *
     * @param requestFreshLocation true to also ask the network provider for a new fix, so that
     *                             the next getLocation has a recent one
     * @return the location manager, or null if the device has none
     */
    public static synchronized LocationManager getGoogleApiClient(Context context,
                                                                  boolean requestFreshLocation)
    {
        if (sLocationManager == null)
        {
            sLocationManager = (LocationManager) context.getApplicationContext()
                                                        .getSystemService(Context.LOCATION_SERVICE);
        }

        if (requestFreshLocation && (sLocationManager != null) && hasLocationPermission(context) &&
            sLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            sLog.i("Requesting a fresh location");
            try
            {
                sLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                                                     FRESH_LOCATION_LISTENER,
                                                     Looper.getMainLooper());
            }
            catch (SecurityException e)
            {
                sLog.exception("Location permission withdrawn", e);
            }
        }
        return sLocationManager;
    }

    /**
     * @return the newest location that any provider knows, or null if there is none or no
     * permission to read it
     */
    public static AgedLocation getLocation(Context context)
    {
        LocationManager locationManager = getGoogleApiClient(context, false);
        if ((locationManager == null) || !hasLocationPermission(context))
        {
            sLog.w("No location available");
            return null;
        }

        Location newest = null;
        try
        {
            for (String provider : locationManager.getProviders(true))
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if ((location != null) &&
                    ((newest == null) || (location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())))
                {
                    newest = location;
                }
            }
        }
        catch (SecurityException e)
        {
            sLog.exception("Location permission withdrawn", e);
        }

        AgedLocation result = (newest == null) ? null : new AgedLocation(newest);
        sLog.i("Location: ", result);
        return result;
    }

    /**
     * @return the access network in P-Access-Network-Info form: the Wi-Fi access point when on
     * Wi-Fi, else the serving cell; null if neither is known
     */
    public static String getAccessNetworkInfo(Context context)
    {
        Network network = Network.getInstance(context);
        NetworkInfo networkInfo = network.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
        {
            WifiInfo wifiInfo = network.getWifiConnectionInfo();
            String bssid = (wifiInfo == null) ? null : wifiInfo.getBSSID();
            return (bssid == null) ? "IEEE-802.11" :
                   "IEEE-802.11;i-wlan-node-id=" + bssid.replace(":", "").toLowerCase(Locale.ROOT);
        }
        return getCellularNetworkInfo(context);
    }

    /**
     * @return the serving cell in P-Access-Network-Info form, or null if it is not known (no
     * telephony, no permission or no registered cell)
     */
    public static String getCellularNetworkInfo(Context context)
    {
        TelephonyManager tm = ContextCompat.getSystemService(context, TelephonyManager.class);
        if ((tm == null) || !hasLocationPermission(context))
        {
            return null;
        }

        List<CellInfo> cells;
        try
        {
            cells = tm.getAllCellInfo();
        }
        catch (SecurityException e)
        {
            sLog.exception("Cannot read cell info", e);
            return null;
        }
        if (cells == null)
        {
            return null;
        }

        for (CellInfo cell : cells)
        {
            if (!cell.isRegistered())
            {
                continue;
            }
            if (cell instanceof CellInfoLte)
            {
                CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                return String.format(Locale.ROOT, "3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=%03d%02d%04X%07X",
                                     id.getMcc(), id.getMnc(), id.getTac(), id.getCi());
            }
            if (cell instanceof CellInfoWcdma)
            {
                CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
                return String.format(Locale.ROOT, "3GPP-UTRAN-FDD;utran-cell-id-3gpp=%03d%02d%04X%07X",
                                     id.getMcc(), id.getMnc(), id.getLac(), id.getCid());
            }
            if (cell instanceof CellInfoGsm)
            {
                CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                return String.format(Locale.ROOT, "3GPP-GERAN;cgi-3gpp=%03d%02d%04X%04X",
                                     id.getMcc(), id.getMnc(), id.getLac(), id.getCid());
            }
        }
        return null;
    }

    private static boolean hasLocationPermission(Context context)
    {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) ||
               (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED);
    }
}
