package com.cysadex.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.SipStore;
import com.cysadex.cdap.CDAPUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.PPSRetrievalException;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class fetching branding values, either from the constants kept here
 * or from the branded resources.
 */
public class BrandingUtils
{
    private static final Logger sLog = new Logger(BrandingUtils.class);

    private final CDAPUtils mCDAPUtils;
    private final Context mContext;
    private final Resources mRes;

    /**
     * mCDAPUtils is always null here. A null context also leaves mRes null, so only the static
     * members and the constant-returning methods are usable then; most instance getters
     * dereference mContext or mRes without a check.
     */
    public BrandingUtils(Context context)
    {
        mCDAPUtils = null;
        mContext = context;

        if (mContext != null)
        {
            mRes = mContext.getResources();

            // Reset the EULA acceptance if the stored EULA revision is out of date
            if (Constants.getInt(mContext, "com.cysadex.cp.Gamma.AppEULARevision", 0) < 0)
            {
                // Only a negative stored revision triggers this reset. The default of 0 means a
                // device with no stored revision keeps its EULA acceptance. Writing 0 back makes
                // the reset happen once rather than on every construction.
                Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.PrefsEULA", false);
                Constants.putInt(mContext, "com.cysadex.cp.Gamma.AppEULARevision", 0);
            }
        }
        else
        {
            mRes = null;
        }
    }

    /**
     * @return id of the service provider
     */
    public String getServiceProviderId()
    {
        return mContext.getString(R.string.BRAND_PPS_SP_ID);
    }

    /**
     * @return commportal host name from the branding file
     */
    public final String getCommPortalHost()
    {
        String host  = mContext.getString(R.string.BRAND_HOST);
        sLog.d("CommPortal host from branding file: ", host);

        return host;
    }

    /**
     * @return the commportal customization
     */
    public final String getCommPortalCustomization()
    {
        String customization = mContext.getString(R.string.BRAND_CUST);
        sLog.d("CommPortal customization from branding file: ", customization);
        return customization;
    }

    /*
     * @return true if we are to operate over SSL, false if not
     */
    public boolean useCommPortalOverSSL()
    {
        sLog.d("Non-CDAP - ", " ", "using SSL");
        // Fixed at true, and getProvisioningServerUrl builds its fallback scheme from this.
        return true;
    }

    public String getTutorialOrdering()
    {
        return mRes.getString(R.string.BRAND_TUTORIAL_ORDERING);
    }

    public boolean isCallWaitingAllowed()
    {
        // Call waiting follows softphone permission, and call hold follows call waiting, so
        // isSoftphoneAllowed alone decides all three. It returns true.
        return isSoftphoneAllowed();
    }

    public boolean isCallHoldAllowed()
    {
        return isCallWaitingAllowed();
    }

    public final String getServiceProviderName()
    {
        String result;

        sLog.d("Getting SP name from branding");
        result = mContext.getString(R.string.BRAND_SERVICE_PROVIDER_NAME);

        sLog.d("Got SP name ", result);

        return result;
    }

    public final String getStatusUrl()
    {
        String result = mContext.getString(R.string.BRAND_SERVICE_STATUS_URL);
        sLog.d("CommPortal status URL from branding file: ", result);

        // Don't allow the situation where we'll treat an empty string as a URL, but just replace any
        // empty URLs with null.
        if ("".equals(result))
        {
            sLog.d("Got empty status URL - treat this as null");
            result = null;
        }
        return result;
    }

    public final String getForgottenDetailsUrl()
    {
        String result = mContext.getString(R.string.BRAND_FORGOTTEN_DETAILS_URL);
        sLog.d("CommPortal forgotten details URL from branding file: ", result);

        // Don't allow the situation where we'll treat an empty string as a URL, but just replace any
        // empty URLs with null.
        if ("".equals(result))
        {
            sLog.d("Got empty forgotten details URL - treat this as null");
            result = null;
        }
        return result;
    }

    public boolean useSipKeepAlive()
    {
       // Always false, so SIP keep-alive is off whatever the branding resources hold.
       return false;
    }

    /**
     * @return the Create Account URL of the CommPortal server to which we connect
     */
    public final String getCreateAccountUrl()
    {
        String result = mContext.getString(R.string.BRAND_CREATE_ACCOUNT_URL);
        sLog.d("CommPortal create account URL from branding file: ", result);

        // Don't allow the situation where we'll treat an empty string as a URL, but just replace any
        // empty URLs with null.
        if ("".equals(result))
        {
            sLog.d("Got empty create account URL - treat this as null");
            result = null;
        }
        return result;
    }

    /**
     * @return the upgrade URL of the CommPortal server to which we connect
     */
    public final String getUpgradeUrl()
    {
        String result = mContext.getString(R.string.BRAND_UPGRADE_URL);
        sLog.d("CommPortal upgrade URL from branding file: ", result);

        // Don't allow the situation where we'll treat an empty string as a URL, but just replace any
        // empty URLs with null.
        if ("".equals(result))
        {
            sLog.d("Got empty upgrade URL - treat this as null");
            result = null;
        }
        return result;
    }

    /**
     * Retrieves the URL of the provisioning server we get PPS data from
     */
    public final String getProvisioningServerUrl() throws PPSRetrievalException
    {
        // A stored refresh URL takes priority over branding. Stored data whose mRefreshURL is null
        // falls through to the branded value; an empty string does not, because only null is
        // tested.
        String url = null;

        // Prefer the refresh URL from any stored PPS data
        PPSData data = SipStore.getInstance(mContext).getPPSData();
        if (data != null)
        {
            sLog.d("Looking for PPS URL from stored PPS data");
            url = data.mRefreshURL;
        }

        // Use the branded value if necessary
        if (url == null)
        {
            sLog.d("No stored PPS URL");
            sLog.d("Not using CDAP so use host and PPS cust");
            String protocol = useCommPortalOverSSL() ? "https://" : "http://";
            url = protocol + mContext.getString(R.string.BRAND_PPS_URL) + "/accession/login";
        }

        return url;
    }

    /**
     * @return the help URL
     */
    public String getHelpUrl()
    {
        // Returned as is: unlike the status, upgrade and account URLs, an empty branded value
        // stays an empty string rather than becoming null. The same holds for the other getters
        // that return mRes strings directly.
        return mRes.getString(R.string.BRAND_HELP_URL);
    }

    /**
     * @return the app-not-allowed text
     */
    public final String getAppNotAllowedText()
    {
        return mContext.getString(R.string.ERROR_NOT_CONFIGURED);
    }

    /**
     * @return path to the file containing the EULA
     */
    public final String getAppEulaFilepath()
    {
        String  eulaFile = "terms";
        // Names the asset "terms"; AssetUtils forms the URL from it.
        return AssetUtils.getFileUrl(mContext, eulaFile);
    }

    public boolean showAirtimeCharges()
    {
        // Airtime charges are never shown
        sLog.d("Airtime Charges ", "not shown");
        return false;
    }

    /**
     * Checks the resources and gets the drawable resource ID supplied in resourceName
     * @param resourceName The name of the drawable resource to get
     * @return The Drawable resource if it was successfully retrieved, or null
     * if the name supplied doesn't refer to a drawable resource
     */
    @Nullable
    public Drawable getOptionalDrawable(String resourceName)
    {
        int resourceID = getOptionalResourceId(resourceName, "drawable");
        Drawable d = null;
        // getIdentifier returns 0 when no resource of that name and type exists, and 0 is never a
        // valid resource id, so 0 means the resource is absent in this branding.
        if (resourceID != 0)
        {
            d = ContextCompat.getDrawable(mContext, resourceID);
        }
        sLog.i("Looked for " + resourceName + " found " + d);
        return d;
    }

    /**
     * Retrieves the id of a resource that may not exist in this branding.
     * @return the resource id, or 0 if there is no such resource
     */
    private int getOptionalResourceId(String name, String type)
    {
        // The name is the bare resource name without type or package: "sp_logo" with type
        // "drawable" resolves to the same id as R.drawable.sp_logo.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    /**
     * Gets the logo to be displayed on the client, or null if there isn't one.
     */
    public Drawable getServiceProviderLogo(WindowManager windowManager)
    {
        // windowManager is accepted but not read; the logo always comes from the sp_logo drawable.
        sLog.d("Using non-CDAP logo");
        return ContextCompat.getDrawable(mContext, R.drawable.sp_logo);
    }

    public void drawServiceProviderLogo(ImageView image, WindowManager windowManager)
    {
        final Drawable logo = getServiceProviderLogo(windowManager);

        if (logo != null)
        {
            sLog.d("Displaying service provider logo");
            image.setImageDrawable(logo);
        }
        else
        {
            sLog.d("No SP logo - hiding");
            // GONE rather than INVISIBLE, so a missing logo also takes up no layout space.
            image.setVisibility(View.GONE);
        }
    }

    public Drawable getOtpValidationFailedImage()
    {
        return ContextCompat.getDrawable(mContext, R.drawable.validation_failed);
    }

    public Drawable getOtpValidationSuccessImage()
    {
        return ContextCompat.getDrawable(mContext, R.drawable.validation_succeeded);
    }

    public final String getMyAccountUrl()
    {
        String result = mContext.getString(R.string.BRAND_MY_ACCOUNT_URL);
        sLog.d("MyAccount URL from branding file: ", result);

        // Don't allow the situation where we'll treat an empty string as a URL, but just replace any
        // empty URLs with null.
        if ("".equals(result))
        {
            sLog.d("Got empty URL - treat this as null");
            result = null;
        }

        return result;
    }

    public String getOutboundProxy()
    {
        return mRes.getString(R.string.BRAND_OUTBOUND_PROXY);
    }

    public String getDomain()
    {
        return mRes.getString(R.string.BRAND_DOMAIN);
    }

    public String getAccountTypeLabel()
    {
        return mRes.getString(R.string.BRAND_ACCOUNT_TYPE_LABEL);
    }

    public String getHelpdeskNumber()
    {
        return mRes.getString(R.string.BRAND_HELPDESK_NUMBER);
    }

    public String getName()
    {
        return mRes.getString(R.string.BRAND_NAME);
    }

    public String getVersion()
    {
        return mRes.getString(R.string.BRAND_VERSION);
    }

    public String getExtraVersionText()
    {
        return mRes.getString(R.string.BRAND_EXTRA_VERSION_TEXT);
    }

    public String getApplicationID()
    {
        return mRes.getString(R.string.BRAND_APPLICATION_ID);
    }

    public String getCPVersion()
    {
        return mRes.getString(R.string.BRAND_CP_VERSION);
    }

    public String getCPCometVersion()
    {
        return mRes.getString(R.string.BRAND_CP_COMET_VERSION);
    }

    public String getUserAgent()
    {
        return mRes.getString(R.string.BRAND_USER_AGENT);
    }

    public String numericPassword()
    {
        return mRes.getString(R.string.BRAND_NUMERIC_PASSWORD);
    }

    public String getEmergencyNumber()
    {
        return mRes.getString(R.string.BRAND_EMERGENCY_WIFI_NUMBER);
    }

    public String getTermsOfUseURL()
    {
        return mRes.getString(R.string.BRAND_TERMS_OF_USE_URL);
    }

    public Intent getIntentForAppTerms()
    {
        Intent intent;
        String eulaUrl = getTermsOfUseURL();

        // With no terms URL, the app's own terms are shown in-app, with no accept buttons and the
        // carrier EULA off. Otherwise the URL is handed to whichever app handles ACTION_VIEW.
        if (Strings.isEmpty(eulaUrl))
        {
            intent = new Intent(mContext, TermsActivity.class).putExtra("ShowButtons", false)
                                                              .putExtra("ShowCarrierEula", false);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(eulaUrl));
        }
        return intent;
    }

    public Intent getIntentForCarrierTerms()
    {
        return new Intent(mContext, TermsActivity.class).putExtra("ShowButtons", false)
                                                        .putExtra("ShowCarrierEula", true);
    }

    public String getErrorReportEmail()
    {
        return mRes.getString(R.string.BRAND_ERROR_EMAIL);
    }

    public String getSipUserAgentSuffix()
    {
        return mRes.getString(R.string.BRAND_SIP_USER_AGENT_SUFFIX);
    }

    public boolean isDialOutAllowed()
    {
        // isAccessionMeetingAllowed returns false, so this is always false, and the &&
        // short-circuits before the DialOutEnabled preference is read. It does not consult the
        // ALLOW_DIAL_OUT constant.
        return isAccessionMeetingAllowed() &&
               Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.AMeetOptions.DialOutEnabled", false);
    }

    public String getAccessionMeetingAppKey()
    {
        return mRes.getString(R.string.BRAND_AMEET_APP_KEY);
    }

    public String getAccessionMeetingAppDomain()
    {
        return mRes.getString(R.string.BRAND_AMEET_APP_DOMAIN);
    }

    public String getAccessionMeetingAppSecret()
    {
        return mRes.getString(R.string.BRAND_AMEET_APP_SECRET);
    }

    public String getAccessionMeetingScheme()
    {
        return mRes.getString(R.string.BRAND_AMEET_SCHEME);
    }

    public String getAccessionMeetingName()
    {
        return mRes.getString(R.string.BRAND_AMEET_MEETING_NAME);
    }

    /**
     * @return the two dial-in numbers, from preferences if set, otherwise from branding
     */
    public List<String> getDialInNumbers()
    {
        // Each number comes from its preference if set, else from branding, independently of the
        // other, so the two may come from different sources. The list always has exactly two
        // entries, which the log below relies on. The branding string is read even when the
        // preference is set, since it is evaluated as the default argument.
        List<String> numbers = new ArrayList<>(2);
        numbers.add(Constants.getString(mContext, "com.cysadex.cp.Gamma.AMeetOptions.DialIn1",
                                        mRes.getString(R.string.BRAND_AMEET_DIAL_IN_1)));
        numbers.add(Constants.getString(mContext, "com.cysadex.cp.Gamma.AMeetOptions.DialIn2",
                                        mRes.getString(R.string.BRAND_AMEET_DIAL_IN_2)));
        sLog.i("Read dial in numbers from preferences: ", numbers.get(0), numbers.get(1));
        return numbers;
    }

    public String getOtpLoginURL()
    {
        return mRes.getString(R.string.BRAND_OTP_LOGIN_URL);
    }

    public boolean isEmailLoginAllowed()
    {
        return mRes.getBoolean(R.bool.BRAND_ALLOW_EMAIL_LOGIN);
    }

    public int getDefaultOrientation()
    {
        return mRes.getInteger(R.integer.BRAND_DEFAULT_ORIENTATION);
    }

    public String getSmscAddress()
    {
        return mRes.getString(R.string.BRAND_SMS_SMSC);
    }

    public String getSmscPsi()
    {
        return mRes.getString(R.string.BRAND_SMS_SMSC_PSI);
    }

    /**
     * Tied to showVoWiFiSwitch, which returns true, so this is true. The SHOW_VOWIFI_SWITCH
     * constant is not consulted.
     */
    public static boolean isVoWiFiOnlyClient()
    {
        return showVoWiFiSwitch();
    }

    public boolean isOutgoingTypeMobileAllowed()
    {
        return NativeTelephonyUtils.supportsTelephony(mContext);
    }

    public static boolean isUserFeedbackEnabled()
    {
        return true;
    }

    public static boolean showVoWiFiSwitch()
    {
        return true;
    }

    public static boolean useOtpLogin()
    {
        return true;
    }

    public boolean emitMidcallDetailedStats()
    {
        return false;
    }

    /**
     * Returns null, as does getCdapVersionOfPhoneLocale below, so callers get no path and must
     * handle null.
     */
    public String getCdapEulaFilepath()
    {
        return null;
    }

    public String getCdapVersionOfPhoneLocale()
    {
        return null;
    }

    /**
     * 86,400,000 ms = 24 × 60 × 60 × 1000, one day. This matches POST_LOGIN_PERIOD, but the two
     * are separate literals, so changing one leaves the other as it was.
     */
    public int getPostLoginPeriodMs()
    {
        return 86400000;
    }

    public boolean isAccessionMeetingAllowed()
    {
        return false;
    }

    public boolean isAttendedCallTransferAllowed()
    {
        return false;
    }

    public boolean isCallJumpAllowed()
    {
        return false;
    }

    public boolean isCdapEulaRequired()
    {
        return false;
    }

    public boolean isPasswordResetEnabled()
    {
        return false;
    }

    public boolean isPushToCellAllowed()
    {
        return false;
    }

    public boolean isSoftphoneAllowed()
    {
        return true;
    }

    public boolean isThreeWayCallingAllowed()
    {
        return false;
    }

    public boolean isVideoCallsAllowed()
    {
        return false;
    }

    /**
     * Returns null, so callers must accept null in place of an Intent.
     */
    public Intent needToBecomeDefaultSmsApp()
    {
        return null;
    }

    public boolean showAudioProcessingOptions()
    {
        return false;
    }

    // Whether CDAP is used
    public static final boolean USE_CDAP = false;
    // True to use IMS
    public static final boolean USE_IMS = true;

    // local phone number matching
    public static final int TELEPHONE_COUNTRY_CODE = 44;
    /**
     * These public static final primitives are compile-time constants, so javac copies their
     * values into every class that reads them; changing one needs all readers rebuilt, not just
     * this class.
     */
    public static final boolean LOCAL_NUMBER_CONTACT_MATCHING = false;

    // means of forwarding calls
    public static final boolean FORWARD_PRIVATE = false;

    // maximum time since the last location update for it to be used in emergency calls
    public static final int EMERGENCY_CALLS_MAX_ELAPSED_TIME_SINCE_LOCATION_UPDATE = 120;

    // how precise location updates need to be before we'll use them for emergency calls
    public static final int EMERGENCY_CALLS_MIN_LOCATION_PRECISION = 500;

    // whether to provide location data in call stats
    public static final boolean INCLUDE_LOCATION_IN_CALL_STATS = false;

    // whether emergency calls should prefer using data
    public static final boolean PREFER_EMERGENCY_CALLS_USING_DATA = false;
    // whether emergency calls should prefer Wi-Fi when there is no mobile network
    public static final boolean EMERGENCY_CALLS_PREFER_WIFI_IF_NO_NETWORK = false;

    public static final boolean CALLMANAGER_TRIAL = false;

    // whether to provide location data with emergency calls
    public static final boolean EMERGENCY_CALLS_PROVIDE_LOCATION_DATA = false;

    // can we make emergency calls over Wi-Fi?
    public static final boolean CAN_MAKE_EMERGENCY_CALLS_WIFI = false;

    // can we make emergency calls when connected via the mobile data network?
    public static final boolean CAN_MAKE_EMERGENCY_CALLS_WWAN = false;

    // whether calls are only made over Wi-Fi
    public static final boolean CALLS_OVER_WIFI_ONLY = true;

    public static final int RINGING_BACKSTOP_TIMEOUT = 0;

    // period between polls for the voicemail inbox, in milliseconds.
    public static final int GET_INBOX_PERIOD = 60000;
    /**
     * In milliseconds, as the inbox period above: 86,400,000 ms is one day. Kept in step with
     * getPostLoginPeriodMs only by hand.
     */
    public static final int POST_LOGIN_PERIOD = 86400000;

    // Contacts fetch period in milliseconds.
    public static final int GET_CONTACTS_PERIOD = 24 * 60 * 60 * 1000;

    // Whether to show a warning dialog before an emergency call
    public static final boolean EMERGENCY_WARNING_DIALOG = false;

    public static final int IM_KEEP_ALIVE_TIME = 0;

    // SAS analytics
    public static final boolean SAS_ANALYTICS = false;

    public static final boolean SHOW_EDIT_ONLINE_LINK = false;

    // Make the analytics settings read-only
    public static final boolean MAKE_ANALYTICS_SETTINGS_READ_ONLY = false;

    // Comet polling timings, in milliseconds
    public static final int COMET_SOCKET_DELTA = 10000;
    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    public static final int COMET_GROWTH_PAUSE = 1 * 60 * 60 * 1000;
    /**
     * As set, min (300,000 ms, five minutes) ≤ initial (600,000 ms, ten minutes) ≤ max (890,000
     * ms); the increment is 30,000 ms and the decrement 10,000 ms.
     */
    public static final int COMET_MIN_POLL = 5 * 60 * 1000;
    public static final int COMET_INITIAL_POLL = 10 * 60 * 1000;
    public static final int COMET_MAX_POLL = 89 * 10000;
    public static final int COMET_INCREMENT = 3 * 10000;
    public static final int COMET_DECREMENT = 1 * 10000;

    // The time in seconds before default PPS config refresh.
    // (i.e. how long the config will be considered valid)
    // By default set to 7 days
    public static final int PPS_CONFIG_REFRESH_OVERRIDE_PERIOD = 7*24*60*60;

    // Send network info over IMS
    public static final boolean IMS_SEND_NETWORK_INFO = true;

    // Debug settings
    public static final boolean TEST_FEEDBACK_TIMESCALE = false;

    public static final boolean USE_NATIVE_DIALER = true;

    public static final boolean USE_NATIVE_CALL_LOG = true;

    public static final boolean USE_NETWORK_CALL_HISTORY = false;

    public static final boolean SHOW_NUMBER_IN_DIALER = false;

    public static final boolean INCOMING_OUTGOING_SIGNUP_REQUIRED = false;

    public static final boolean CHECK_MAILBOX_LENGTH = true;

    // Default for RFC2833 DTMF
    public static final boolean USE_RFC2833 = true;

    public static final boolean ERROR_REPORT_ALLOWED = true;

    public static final boolean SHOW_IN_CALL_CPU_BOUND_TOAST = true;

    public static final boolean DISABLE_SSL_HOSTNAME_VERIFICATION = false;

    public static final boolean DISPLAY_SPLASH_SCREEN = true;

    // Feature availability
    public static final boolean ALLOW_BCM = false;
    public static final boolean ALLOW_CALL_LOG_TAB = false;
    public static final boolean ALLOW_CHANGE_PASSWORD = false;
    public static final boolean ALLOW_CONTACTS_INTEGRATION = false;
    public static final boolean ALLOW_CONTACTS_TAB = false;
    public static final boolean ALLOW_DESELECT_ACCESSION_CONTACTS = true;
    public static final boolean ALLOW_DIAL_OUT = false;
    public static final boolean ALLOW_ECM = false;
    public static final boolean ALLOW_ICM = false;
    public static final boolean ALLOW_MAKE_CALL_USING_CELL = true;
    public static final boolean ALLOW_OUTGOING_TYPE_SELECTION = false;
    public static final boolean ALLOW_PHONE_REMOTE = true;
    public static final boolean ALLOW_SOFTPHONE = true;
    public static final boolean ALLOW_TUTORIALS_AT_STARTUP = true;
    public static final boolean ALLOW_TUTORIALS_FROM_SETTINGS = true;
    public static final boolean ALLOW_UNINITIALIZED_ACCESS = true;
    public static final boolean ALLOW_VIDEOMESSAGES = true;
    public static final boolean ALLOW_VIEW_CONTACT_IN_NATIVE_APP = true;
    public static final boolean ALLOW_VOICEMAIL = false;
    public static final boolean AUTHENTICATE_OUTGOING_CALLS = false;
    public static final int CALL_WARNING_TIME = 0;
    public static final boolean CHAT_LAUNCHER = false;
    public static final boolean DEV_BUILD = false;
    public static final boolean EMIT_ENDCALL_DETAILED_STATS = true;
    public static final boolean ENABLE_TEST_KEYSTORE = false;
    public static final boolean ENABLE_USER_FEEDBACK = true;
    public static final boolean EULA_AVAILABLE_FROM_SETTINGS = true;
    public static final boolean EULA_REQUIRED = true;

    // Instant messaging
    public static final boolean GROUP_IM_ENABLED = false;
    public static final boolean GROUP_IM_OFFLINE_INVITATIONS_ENABLED = true;
    public static final boolean IM_ALLOW_BAN_PARTICIPANT = false;
    public static final boolean IM_ALLOW_EXPORT = true;
    public static final boolean IM_ALLOW_GROUP_CONTACTS = false;
    public static final boolean IM_ALLOW_MAM = false;
    public static final boolean IM_AUTHENTICATE_WITH_SESSION_ID = false;
    public static final boolean IM_AUTOPOPULATE_FROM_BG_CONTACTS = true;
    public static final boolean IM_ENABLED = false;
    public static final boolean IM_FILE_TRANSFER_ENABLED = false;
    public static final int IM_GROUPED_MESSAGE_LIMIT = 180000;
    public static final boolean IM_INTEGRATED_SMS_ENABLED = false;
    public static final int IM_JUST_NOW_LIMIT = 60000;
    public static final boolean IM_SHOW_HINT_OVERLAY = false;
    public static final boolean IM_SYSTEM_TYPE_IM = true;
    public static final boolean IM_SYSTEM_TYPE_STANDALONE_SMS = false;
    public static final boolean IM_TRIAL = false;
    public static final boolean IM_VALIDATE_TLS_CERT = true;

    public static final boolean INCALL_ERROR_TOAST_ENABLED = true;
    public static final boolean INCALL_ERROR_TONE_ENABLED = true;

    // Jitter buffer
    public static final int JITTER_BUFFER_INIT = 60;
    public static final int JITTER_BUFFER_MAX = 2500;
    public static final int JITTER_BUFFER_MAX_PRE = 200;
    public static final int JITTER_BUFFER_MIN_PRE = 60;

    // Network failure handling
    public static final int MAX_NET_BACKOFF = 5;
    public static final int MAX_NET_FAILURES = 10;
    public static final int NET_FAILURE_SLEEP = 30000;
    public static final int NET_SOFT_FAILURES_PER_HARD_FAILURE = 5;

    // MMS
    public static final boolean MMS_ATTACHMENTS_ALLOWED = false;
    /**
     * 2,097,152 bytes = 2 × 1024 × 1024, 2 MiB. The image limit below has the same value.
     */
    public static final int MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES = 2097152;
    public static final boolean MMS_GROUP_MESSAGES_ALLOWED = false;
    public static final int MMS_IMAGE_ATTACHMENT_SIZE_LIMIT_BYTES = 2097152;
    public static final int MMS_VIDEO_ATTACHMENT_DURATION_LIMIT = 20;

    public static final boolean ONLY_SHOW_CALL_QUALITY_SCREEN_ON_AUDIO_OUTAGE = true;
    public static final boolean ORIGINATING_IDENTITY_PRESENTATION_ENABLED = true;
    public static final boolean ORIGINATING_IDENTITY_RESTRICTION_AVAILABLE = false;
    public static final boolean OTP_LOGIN = true;
    public static final boolean PASSWORD_RESET = false;
    public static final boolean PPS_DATA_FROM_FILE = true;
    public static final boolean SHOW_CONTACTS_SETTINGS = true;
    public static final boolean SHOW_CONTACTS_SMART_FILTER = true;
    public static final boolean SHOW_UNINITIALIZED_NOTIFICATION = true;
    public static final boolean SHOW_VOWIFI_SWITCH = true;
    public static final boolean SIP_SMS_WITH_NATIVE_INTEGRATION = false;
    public static final boolean SIP_URI_LOGIN = false;
    public static final boolean TERMINATING_IDENTITY_PRESENTATION_ENABLED = true;
    public static final boolean TERMINATING_IDENTITY_RESTRICTION_AVAILABLE = false;
    public static final boolean USE_EAS = false;
    public static final boolean VCARD_IMPORT_ENABLED = true;
    public static final boolean VOICEMAIL_LAUNCHER = false;
    public static final boolean VOICEMAIL_TRIAL = false;
}
