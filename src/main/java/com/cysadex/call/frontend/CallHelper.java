package com.cysadex.call.frontend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.cysadex.call.OutgoingType;
import com.cysadex.call.SipStore;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;

import org.koin.java.KoinJavaComponent;

/**
 * CallHelper provides utility methods for launching outgoing calls.
 */
public class CallHelper
{
    private final Context mContext;
    private final long mMailboxId;
    private final ContactNumberUtils mContactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);

    private static final Logger sLog = new Logger(CallHelper.class);

    public CallHelper(Context context, long mailboxId)
    {
        mContext = context;
        mMailboxId = mailboxId;
    }

    /**
     * Launches an outgoing call to the specified number
     * @param number - The number to call.
     * @param displayString - Display string to show for a VoWiFi call
     * @param callingFrom - Short string identifying the place from which the call is being made.
     * @param formatBeforeDial - Specifies whether the number should be reformatted before dialing.
     * @param activity - The activity from which the call is being made.
     * @param requestCode - The request code to use when starting the activity.
     */
    public void startCallForResult(String number, String displayString, String callingFrom, boolean formatBeforeDial,
                                   Fragment activity, int requestCode)
    {
        sLog.i("make call with activity and number ", number);
       // The fragment variant passes no lookup URI, no outgoing type and no flags.
       activity.startActivityForResult(getMakeCallIntent(number, displayString, null, callingFrom, formatBeforeDial, null, 0), requestCode);
    }

    /**
     * Launches an outgoing call to the specified number
     * @param number - The number to call.
     * @param displayString - Display string to show for a VoWiFi call
     * @param callingFrom - Short string identifying the place from which the call is being made.
     * @param formatBeforeDial - Specifies whether the number should be reformatted before dialing.
     * @param outgoingType - The type of an outgoing call.
     * @param flags - Flags set on the intent to launch the call.
     */
    public void startCall(String number, String displayString, String callingFrom, boolean formatBeforeDial,
                          OutgoingType outgoingType, int flags)
    {
        sLog.i("make call with number ", number);

        // The lookup URI is derived from the number itself.
        mContext.startActivity(getMakeCallIntent(number, displayString,
                                                 mContactNumberUtils.uriFromNumber(number),
                                                 callingFrom, formatBeforeDial, outgoingType, flags));
    }

    /**
     * Launches an outgoing call to the specified number
     * @param number - The number to call.
     * @param displayString - Display string to show for a VoWiFi call
     * @param callingFrom - Short string identifying the place from which the call is being made.
     * @param formatBeforeDial - Specifies whether the number should be reformatted before dialing.
     * @param outgoingType - The type of an outgoing call.
     */
    public void startCall(String number, String displayString, String callingFrom, boolean formatBeforeDial,
                          OutgoingType outgoingType)
    {
        // A flags value of 0 adds no intent flags.
        startCall(number, displayString, callingFrom, formatBeforeDial, outgoingType, 0);
    }

    /**
     * Launches an outgoing call to the specified number
     * @param number - The number to call.
     * @param displayString - Display string to show for a VoWiFi call
     * @param callingFrom - Short string identifying the place from which the call is being made.
     * @param formatBeforeDial - Specifies whether the number should be reformatted before dialing.
     */
    public void startCall(String number, String displayString, String callingFrom, boolean formatBeforeDial)
    {
        // This overload derives the lookup URI from the number and sends no outgoing call type.
        startCall(number, displayString, mContactNumberUtils.uriFromNumber(number), callingFrom, formatBeforeDial);
    }

    /**
     * Launches an outgoing call to the specified number
     * @param number - The number to call.
     * @param displayString - Display string to show for a VoWiFi call
     * @param contactLookupUri - The contact lookup URI to associate with the outgoing call.
     * @param callingFrom - Short string identifying the place from which the call is being made.
     * @param formatBeforeDial - Specifies whether the number should be reformatted before dialing.
     */
    public void startCall(String number, String displayString, Uri contactLookupUri, String callingFrom,
                          boolean formatBeforeDial)
    {
        sLog.i("make call with number ", number);
        mContext.startActivity(getMakeCallIntent(number, displayString, contactLookupUri, callingFrom, formatBeforeDial, null, 0));

    }

    /**
     * These extra keys are what MakeCallActivity receives; changing a key here alone breaks that
     * hand-off. Flags are ORed in, so 0 changes nothing.
     */
    private Intent getMakeCallIntent(String number, String displayString, Uri contactLookupUri, String callingFrom,
                          boolean formatBeforeDial, OutgoingType outgoingType, int flags)
    {
        Intent intent = new Intent(mContext, MakeCallActivity.class)
            .putExtra(Intent.EXTRA_PHONE_NUMBER, number)
            .putExtra("display_string", displayString)
            .putExtra("lookup_uri", contactLookupUri)
            .putExtra("calling_from", callingFrom)
            .putExtra("format_before_dial", formatBeforeDial)
            .putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId)
            .addFlags(flags);

        // Omitted when null, so the receiver sees the extra as absent rather than null.
        if (outgoingType != null)
        {
            intent.putExtra("outgoing_call_type", outgoingType);
        }

        return intent;
    }

    /**
     * Checks whether the given number is a native-only number (including regex matching on
     * native-only numbers) and hence cannot be used for an outgoing call when dialling
     * directly.
     * Note that Native-only numbers will always be checked against the PPS lists,
     * they will not be checked against any custom native-only number list.
     * @param number
     * @return boolean
     */
    public boolean isNativeOnlyNumber(String number)
    {
        return isNativeOnlyNumber(mContext, number);
    }

    /**
     * Checks whether the given number is a native-only number (including regex matching on
     * native-only numbers) and hence cannot be used for an outgoing call when dialling
     * directly.
     * Note that Native-only numbers will always be checked against the PPS lists,
     * they will not be checked against any custom native-only number list.
     * @param context calling context
     * @param number
     * @return boolean
     */
    public static boolean isNativeOnlyNumber(Context context, String number)
    {
        // Stays false when there is no PPS data. When PPS data exists, the number must not be
        // null.
        boolean is_native_number = false;

        sLog.d("isNativeOnlyNumber");
        SipStore sipStore = SipStore.getInstance(context);
        PPSData ppsData = sipStore.getPPSData();

        if (ppsData != null)
        {
            sLog.d("Have pps data - check against native numbers");
            // This is an exact string comparison with no normalisation, so a differently formatted
            // copy of a listed number does not match here.
            for (String nativeNumber: ppsData.mNativeNumbers)
            {
                if (number.equals(nativeNumber))
                {
                    sLog.i("Trying to use a native only number! ", number);
                    is_native_number = true;
                    break;
                }
            }

            // The regex list is checked even after an exact match; the result is the same.
            // String.matches() needs the whole number to match, so the regex "123" accepts "123"
            // but not "0123". A malformed regex throws PatternSyntaxException.
            for (String nativeNumberRegex: ppsData.mNativeNumberRegexes)
            {
                if (number.matches(nativeNumberRegex))
                {
                    sLog.i("Number ", LogHasher.logHasher(number), " matches regex ", nativeNumberRegex);
                    is_native_number = true;
                    break;
                }
            }
        }

        return is_native_number;
    }

}
