/*
 * Static helpers for two jobs: placing a call through the phone's own calling apps, and describing
 * the current network in one log line. makeNativeCall builds an ACTION_CALL intent for a tel: URI
 * and asks the package manager which activities can handle it. It then passes that list, the
 * package names in sFalseCallPackageNames and both callbacks to an ApplicationChoosingHelper whose
 * pick step starts the chosen app with the same intent. emergencyCallDialog and the button of
 * buildEmergencyDialog both end in makeNativeCall. getActiveNetworkLogString reads the active
 * network through Network and adds telephony or Wi‑Fi detail depending on the network type.
 */
package com.cysadex.call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.ApplicationChoosingHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;
import com.cysadex.util.Strings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class NativeTelephonyUtils
{
    private static final Logger sLog = new Logger(NativeTelephonyUtils.class);

    // Package names that answer the call intent but are hidden from the
    // application chooser.
    protected final static HashSet<String> sFalseCallPackageNames = new HashSet<>(Arrays.asList(
            new String[]{
                    "com.skype.raider",
                    "com.media5corp.m5f.Media5fone"
            }));

    // Private constructor to stop this class being instantiated.
    private NativeTelephonyUtils()
    {

    }

    /**
     * Reports the PackageManager telephony feature flag as is and logs which way it went, so the
     * log shows why telephony paths were or were not taken.
     */
    public static boolean supportsTelephony(Context context)
    {
        boolean supported = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (supported)
        {
            sLog.d("Device supports telephony");
        }
        else
        {
            sLog.d("Device does NOT support telephony, or you are using the emulator");
        }
        return supported;
    }

    // Lets the user place the call through one of the applications that can handle tel: calls.
    public static void makeNativeCall(Context context,
                                      String recipient,
                                      @Nullable Runnable ifIntentLaunched,
                                      @Nullable Runnable ifNoValidApps)
    {
        sLog.i("Placing native cell call to ", recipient);

        // ACTION_CALL asks the handling app to place the call itself rather than open a dialler;
        // the recipient is appended after "tel:" exactly as given, with no encoding.
        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + recipient));

        // Flags of 0 list every activity that resolves the intent; the list can be empty, and
        // ifNoValidApps is passed on to the chooser along with it.
        List<ResolveInfo> activities = context.
                getPackageManager().
                queryIntentActivities(callIntent, 0);

        String dialogTitle = context.getString(R.string.make_call_dialog_title);

        (new ApplicationChoosingHelper(context,
                dialogTitle,
                activities,
                sFalseCallPackageNames,
                ifIntentLaunched,
                ifNoValidApps)
        {
            // The chooser calls this with the app that was picked; it starts that app with the
            // same callIntent, and returns null rather than a follow-up dialog.
            @Override
            protected Dialog pickAndStartActivity(ResolveInfo resolveInfo)
            {
                startActivity(resolveInfo, callIntent);
                return null;
            }
        }).chooseApplication();
    }

    /**
     * Despite its name this shows no dialog: it forwards straight to makeNativeCall with the
     * emergency number and both callbacks.
     */
    public static void emergencyCallDialog(final Context context,
                                           final String emergencyNumber,
                                           final Runnable ifIntentLaunched,
                                           final Runnable ifNoValidApps)
    {
        makeNativeCall(context, emergencyNumber, ifIntentLaunched, ifNoValidApps);
    }

    /**
     * Builds, without showing, a dialog that cannot be cancelled by back or outside taps, so its
     * single neutral button is the only way out, and that button always leads to the call.
     */
    private static AlertDialog buildEmergencyDialog(final Context context,
                                                    final String emergencyNumber,
                                                    final Runnable ifIntentLaunched,
                                                    final Runnable ifNoValidApps)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                        .setTitle(R.string.emergency_dialog_title)
                        .setMessage(HtmlCompat.fromHtml(context.getString(R.string.emergency_dialog_msg)))
                        .setNeutralButton(R.string.emergency_dialog_btn,
                                          (dialog, which) ->
                                          {
                                              // Dismissing before the call starts keeps the dialog
                                              // from staying on screen underneath the chooser or
                                              // the calling app.
                                              dialog.dismiss();
                                              makeNativeCall(context, emergencyNumber, ifIntentLaunched, ifNoValidApps);
                                          });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Builds a single diagnostic line; for a connected Wi‑Fi network with an empty subtype it
     * reads "Active network WIFI available:true connected:true state:CONNECTED", then two spaces
     * and the WifiInfo text.
     */
    public static String getActiveNetworkLogString(Context context)
    {
        StringBuilder sb = new StringBuilder();

        NetworkInfo activeNetwork = Network.getInstance(context).getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            sb.append("Active network ");

            sb.append(activeNetwork.getTypeName());
            // The ":subtype" part is left out only when the subtype is exactly the empty string; a
            // null subtype would be appended as ":null" by string concatenation.
            sb.append("".equals(activeNetwork.getSubtypeName()) ? "" :
                    (":" + activeNetwork.getSubtypeName()));
            sb.append(" available:");
            sb.append(activeNetwork.isAvailable());

            sb.append(" connected:");
            sb.append(activeNetwork.isConnected());
            sb.append(" state:");
            sb.append(activeNetwork.getDetailedState());

            sb.append(activeNetwork.isFailover() ? " failover" : "");
            sb.append(activeNetwork.isRoaming() ? " roaming" : "");
            // Reason and extra info appear only when Strings.isEmpty says they carry text, so a
            // normal connection adds nothing here.
            if (!Strings.isEmpty(activeNetwork.getReason())) {sb.append(" reason:"); sb.append(activeNetwork.getReason());}
            if (!Strings.isEmpty(activeNetwork.getExtraInfo())) {sb.append(" extra:"); sb.append(activeNetwork.getExtraInfo());}

            // For mobile data, three brace groups follow: phone type as a number and as text, then
            // the network operator code, name and country, then the same three for the SIM.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                // Pick out the finer points of the TelephonyManager
                TelephonyManager telMgr = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                sb.append(" Type:{");
                sb.append(telMgr.getPhoneType());
                sb.append(" ");
                sb.append(AnalyticsUtils.phoneTypeToString(telMgr));
                sb.append("}");
                sb.append(" Network:{");
                sb.append(telMgr.getNetworkOperator());
                sb.append(" ");
                sb.append(telMgr.getNetworkOperatorName());
                sb.append(" ");
                sb.append(telMgr.getNetworkCountryIso());
                sb.append("}");
                sb.append(" SIM:{");
                sb.append(telMgr.getSimOperator());
                sb.append(" ");
                sb.append(telMgr.getSimOperatorName());
                sb.append(" ");
                sb.append(telMgr.getSimCountryIso());
                sb.append("}");
            }
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                // On Wi‑Fi the connection info may be null, in which case the line ends after the
                // state flags.
                WifiInfo wifiInfo = Network.getInstance(context).getWifiConnectionInfo();
                if (wifiInfo != null)
                {
                    sb.append("  ");
                    sb.append(wifiInfo.toString());
                }
            }
        }
        else
        {
            // With no active network the result is just this text, starting with a space.
            sb.append(" No active network");
        }

        return sb.toString();
    }
}
