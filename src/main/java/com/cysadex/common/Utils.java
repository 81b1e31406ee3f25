package com.cysadex.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.settings.frontend.VoWiFiHelper;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.koin.java.KoinJavaComponent;

/**
 * Catch-all class for miscellaneous static utility methods which are useful but don't fit into any
 * existing group.
 */
public class Utils {
    private static final Logger sLog = new Logger(Utils.class);

    // Format strings for file sizes (bytes, KB, MB, ...), loaded on first use.
    private static String[] sFilesizeUnits;

    private Utils() {}

    /**
     * @return
     * The {@code long} referenced by {@code key} in the given {@code extras}.
     *
     * @throws
     * MissingExtraException — if the extras are null or {@code key} does not exist in them.
     */
    public static long getMandatoryLong(@Nullable Bundle extras, @NonNull String key) {
        // containsKey is needed because getLong returns 0 for a missing key, which is
        // indistinguishable from a stored 0.
        if (extras == null || !extras.containsKey(key)) {
            throw new MissingExtraException(key);
        }
        return extras.getLong(key);
    }

    /**
     * Returns the client ID, which is the device's Android ID.
     */
    public static String getClientId(Context context) {
        ContentResolver cr = context.getContentResolver();
        String androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        sLog.d("Got client ID ", androidID);
        return androidID;
    }

    /**
     * Returns the User Agent string
     */
    public static String getUAString(Context context) {
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        // Produces "AM_<application ID>/<version>/<manufacturer>/<model>/<OS release>/<branding
        // user agent>".
        return "AM_" + brandingUtils.getApplicationID() + "/" + brandingUtils.getVersion() +
                     "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE +
                     "/" + brandingUtils.getUserAgent();
    }

    /**
     * Returns whether the wifi sleep policy allows wifi to sleep. Returns false if the policy
     * has never been set.
     */
    public static boolean wifiMaySleep(ContentResolver cr) {
        try {
            int policy = Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY);
            // Any policy other than NEVER counts as allowing sleep.
            if (policy == Settings.Global.WIFI_SLEEP_POLICY_NEVER) {
                return false;
            }
            return true;
        } catch (Settings.SettingNotFoundException e) {
            sLog.d("Setting never set ", e);
        }
        return false;
    }

    /**
     * Returns whether a service should run in the foreground, i.e. whether the user is logged
     * in and VoWiFi is enabled.
     *
     * @param context A Context used to examine the application state
     * @return whether that service needs foreground treatment
     */
    public static boolean needServiceInForeground(Context context) {
        return MailboxId.loggedIn(context) && VoWiFiHelper.isVoWiFiEnabled(context);
    }

    /**
     * Checks if VoIP is allowed for the current account. If the account setting can't be
     * determined, the branding setting is used instead.
     *
     * @param context
     * Used to determine the current account.
     * @return
     * True if VoIP is allowed.
     */
    public static boolean isAccountVoipAllowed(Context context) {
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        boolean isVoipAllowedBranding = brandingUtils.isSoftphoneAllowed();

        // Now check account settings, which take precedence over branding.
        boolean isAccountVoipAllowed = isVoipAllowedBranding;

        AccountManagementInterface aif = App.getAccountInterface();

        if (aif != null) {
            long mailboxId = MailboxId.getFromSharedPrefs(context);

            if (mailboxId != -1L) {
                try {
                    isAccountVoipAllowed = aif.isVoipAllowed(mailboxId);
                } catch (AccountException e) {
                    // Nothing to do here.  Will default to the branding setting
                }
            }
        }

        return isAccountVoipAllowed;
    }

    /**
     * Checks if this application is allowed to offer access to the
     * native phone app via an intent.
     *
     * @return
     * True if the user configuration for the current user allows access to
     * the native phone app.
     */
    public static boolean isNativeVoiceAllowed(Context context) {
        AccountManagementInterface aif = App.getAccountInterface();

        if (aif != null) {
            long mailboxId = MailboxId.getFromSharedPrefs(context);

            if (mailboxId != -1L) {
                return aif.isNativeVoiceAllowed(mailboxId);
            }
        }

        // With no account interface or no stored mailbox, native voice is reported as not allowed.
        return false;
    }

    /**
     * Converts byte count into string - KB, MB etc.
     */
    public static String bytesToString(Context context, long bytes) {
        // The unit formats are cached from the first Context passed in and reused afterwards.
        // filesize_units needs at least four entries, because units can reach 3.
        if (sFilesizeUnits == null) {
            sFilesizeUnits =
                    context.getResources().getStringArray(R.array.filesize_units);
        }
        int units = 0;

        // Divides at most three times and truncates, e.g. 1536 -> 1 with units 1, and 5,000,000 ->
        // 4882 -> 4 with units 2.
        if (bytes >= 1024) {
            bytes /= 1024;
            units++;
        }
        if (bytes >= 1024) {
            bytes /= 1024;
            units++;
        }
        if (bytes >= 1024) {
            bytes /= 1024;
            units++;
        }

        return String.format(sFilesizeUnits[units], bytes);
    }

    private static final String CLASSES_DEX = "classes.dex";
    /**
     * Returns the build time of Gamma
     */
    public static long getBuildTime(Context context) {
        // Uses the timestamp of the classes.dex entry in the installed APK. Returns 0 if the
        // package or entry cannot be found or the file cannot be read.
        long buildTime = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // Do a try since the ZipFile is a closeable resource.
            try (ZipFile zf = new ZipFile(ai.sourceDir)) {
                ZipEntry ze = zf.getEntry(CLASSES_DEX);

                if (ze != null) {
                    buildTime = ze.getTime();
                }
            }
        } catch (PackageManager.NameNotFoundException | IOException ignored) {
        }

        return buildTime;
    }

    /**
     * Used to describe an intent, including its action and all its extras.
     */
    public static String describeIntent(Intent i) {
        // Output looks like "ACTION[key1=value1, key2=value2]"; a null action is appended as
        // "null".
        Bundle bundle = i.getExtras();
        StringBuilder b = new StringBuilder();
        b.append(i.getAction());
        b.append("[");

        if (bundle != null) {
            for (Iterator<String> iter = bundle.keySet().iterator(); iter.hasNext();) {
                String key = iter.next();
                b.append(key).append("=").append(bundle.get(key));
                if (iter.hasNext()) {
                    b.append(", ");
                }
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Converts a name to initials, based on spaces: the first character of the name and the
     * first character after the first space.
     * If no name can be determined, returns '#'
     * Behaves as follows:
     * <p/>
     * <pre>
     * The President -> "TP"
     * Minister the lord -> "Mt"
     * hubber -> "h"
     * starts with a number -> "#"
     * empty string -> "#"
     * null -> "#"
     * </pre>
     *
     * @param nameToDecode nameToDecode
     * @return initials of words split by a space, or "#" if no name. e.g "TP"
     */
    @NonNull
    public static String initialsFromName(String nameToDecode) {
        String initials = "#";
        // Only the untrimmed first character is tested, so a name with a leading space gives "#".
        if (!Strings.isEmpty(nameToDecode) && startsWithLetter(nameToDecode)) {
            String[] split = nameToDecode.trim().split("\\ ");
            if (split.length == 1) {
                initials = String.valueOf(nameToDecode.charAt(0));
            } else {
                String rest = nameToDecode.trim().substring(nameToDecode.indexOf(' ') + 1);
                initials = String.valueOf(nameToDecode.charAt(0)) + String.valueOf(rest.charAt(0));
            }
        }
        return initials;
    }

    @NonNull
    private static boolean startsWithLetter(String string) {
        // Callers must pass a non-empty string; charAt(0) throws on "".
        return Character.isLetter(string.charAt(0));
    }

    /**
     * Returns the position of value in the set's iteration order, or -1 if no entry equals it.
     */
    public static int getIndex(Set<? extends Object> set, Object value) {
        int result = 0;
        for (Object entry : set) {
            if (entry.equals(value)) {
                return result;
            }
            result++;
        }
        return -1;
    }
}
