package com.cysadex.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.provider.Telephony;

import java.util.List;

/*
 * Utility functions for SMS applications
 */
public class SmsAppUtils {

    private SmsAppUtils() {
    }

    /**
     * Returns the package of another installed app that looks able to be the default SMS app, or
     * null if none qualifies. A value stored under "defaultSmsApp" in Constants takes precedence
     * and skips the scan.
     */
    public static String getOtherDefaultSmsApp(Context context) {
        String defaultSmsApp = Constants.getString(context, "defaultSmsApp");

        if (defaultSmsApp == null) {
            PackageManager pm = context.getPackageManager();
            // Get a list of all packages on the device that hold the MMS receiving permission.
            List<PackageInfo> packages = pm.getPackagesHoldingPermissions(
                    new String[]{"android.permission.RECEIVE_MMS"},
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
            for (PackageInfo info : packages) {
                // Skip the current application: we are looking for some other app that could be
                // the default SMS application.
                if (info.packageName.equals(context.getPackageName())) {
                    continue;
                }

                // Apps need receivers to function (and services to be default), similarly we
                // know there must also be a launch intent.
                if (info.receivers == null  || info.services == null ||
                        pm.getLaunchIntentForPackage(info.packageName) == null) {
                    continue;
                }

                // Loop over all the applications receivers, looking for the right permissions
                boolean smsReceiverFound = false;
                boolean wapPushReceiverFound = false;
                for (ActivityInfo activityInfo : info.receivers) {
                    if (!smsReceiverFound &&
                            "android.permission.BROADCAST_SMS".equals(activityInfo.permission)) {
                        smsReceiverFound = true;
                    }

                    if (!wapPushReceiverFound &&
                            "android.permission.BROADCAST_WAP_PUSH".equals(activityInfo.permission)) {
                        wapPushReceiverFound = true;
                    }

                    if (smsReceiverFound && wapPushReceiverFound) {
                        break;
                    }
                }

                boolean serviceMessageReceiverFound = false;
                if (smsReceiverFound && wapPushReceiverFound) {
                    for (ServiceInfo serviceInfo : info.services) {
                        if (!serviceMessageReceiverFound &&
                                "android.permission.SEND_RESPOND_VIA_MESSAGE".equals(
                                    serviceInfo.permission)) {
                            serviceMessageReceiverFound = true;
                        }

                        if (serviceMessageReceiverFound) {
                            break;
                        }
                    }
                }

                if (smsReceiverFound && wapPushReceiverFound && serviceMessageReceiverFound) {
                    defaultSmsApp = info.packageName;
                    break;
                }
            }
        }
        return defaultSmsApp;
    }

    /**
     * getDefaultSmsPackage can return null, in which case equals gives false.
     */
    public static boolean isDefaultMessagingApp(Context context) {
        // This works on API >= 19, which should be fine for us.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }
}
