/*
 * Supplies the string keys and integer codes that the app's components agree on for intent
 * actions, intent extras and shared-preference entries, plus static helpers over one preferences
 * store. Every get, put, contains and remove helper reaches the file named PREFERENCES_NAME
 * through getPrefs in MODE_PRIVATE, so they all share that one store, and writes go through apply.
 * dumpSharedPreferences instead lists every file in the app's shared_prefs directory and formats
 * each entry through logPrefs, hiding the values of three keys. Many strings are built by
 * concatenating AUTHORITY or PREF_AMEET_OPTIONS_BASE, so the resulting full string, dots and all,
 * is what senders and receivers must match. The private constructor means the class is only used
 * through its static members.
 */
package com.cysadex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.Map;

/**
 * Constants and static helper methods.
 */
public class Constants {
    /**
     * Intent extra key for a mailbox id. Its string, "mailbox_id", differs from EXTRA_MAILBOX_ID
     * further down, so a value put under one of the two keys is not found under the other; sender
     * and reader must pick the same constant.
     */
    public static final String EXTRA_MAILBOXID = "mailbox_id";
    // A value of MAILBOX_ID_LOGGED_OUT indicates that there is no current mailbox
    // (i.e. the user is not logged in).
    public static final long MAILBOX_ID_LOGGED_OUT = -1;
    /**
     * An Intent extra key, separate from the preference key PREF_ERROR_MESSAGE. The two live in
     * different maps and have different strings, so writing one never affects the other.
     */
    public static final String EXTRA_ERROR_MESSAGE = "error_message_id";

    /**
     * Short, unqualified extra key. An Intent's extras form a single map keyed by exact string, so
     * any other extra put as "resid" on the same Intent replaces this value.
     */
    public static final String EXTRA_RES_ID = "resid";

    // Login activity
    public static final String EXTRA_CHANGE_SECURITY_EMAIL = "com.cysadex.cp.Gamma.ChangeSecurityEmail";
    /**
     * The login keys mix fully qualified names with plain phrases. Both are legal extra keys, and
     * each is matched only by exact, case-sensitive equality with its string.
     */
    public static final String EXTRA_CHANGE_PASSWORD = "com.cysadex.cp.Gamma.ChangePassword";
    public static final String EXTRA_AUTH_USER_NAME = "auth_user_name";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_FORCE_ADD_ACCOUNT = "com.cysadex.cp.Gamma.ForceAddAccount";
    /**
     * The key contains a space, so a reader must use this constant or the exact string, space
     * included; a close variant such as "user_driven_login" would find nothing.
     */
    public static final String EXTRA_USER_DRIVEN_LOGIN = "user driven login";
    public static final String EXTRA_RESULT = "login result";
    public static final String EXTRA_IS_FIRST_ACTIVITY = "com.cysadex.cp.Gamma.IsFirstActivity";
    public static final String EXTRA_LAUNCHED_FROM_SETTINGS = "LaunchedFromSettings";

    // Add my phone preference activity
    public static final String EXTRA_ADD_MY_PHONE = "com.cysadex.cp.Gamma.AddMyPhone";

    // Account manager preference activity
    public static final String EXTRA_IS_APP_INITIALIZATION = "com.cysadex.cp.Gamma.IsAppInitialization";
    public static final String CATEGORY_CHANGE_PASSWORD = "CATEGORY_CHANGE_PASSWORD";

    // Switching (or removing) accounts
    public static final String EXTRA_REMOVE_ACCOUNT = "remove account";

    // Subscriber
    public static final String PREF_SERVICE_PROVIDER_ID = "com.cysadex.cp.Gamma.ServiceProviderID";
    /**
     * Preference keys are only names. The stored type is set by whichever put helper last wrote
     * the key, and reading it with a getter of another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static final String PREF_REGION_CODE = "com.cysadex.cp.Gamma.RegionCode";
    public static final String PREF_BRANDING_REVISION = "com.cysadex.cp.Gamma.BrandingRevision";
    /**
     * Same string as EXTRA_MAILBOX_ID. The two do not interfere, because one names a preference
     * entry and the other an Intent extra, which are held in different maps.
     */
    public static final String PREF_MAILBOX_ID = "com.cysadex.cp.Gamma.MailboxId";
    public static final String PREF_SIGNED_OUT ="signed out";
    public static final String PREF_REMEMBER_PASSWORD = "remember password";
    public static final String PREF_DYNAMIC_SUBSCRIBER = "com.cysadex.cp.Gamma.dynamicSubscriber";
    /**
     * dumpSharedPreferences prints this key's value as <hidden> because logPrefs compares against
     * this constant. Changing the string keeps new values hidden, but values already stored under
     * the old string would then be printed in full.
     */
    public static final String PREF_DYNAMIC_PASSWORD = "com.cysadex.cp.Gamma.dynamicPassword";
    public static final String PREF_DYNAMIC_CDAP_ID = "com.cysadex.cp.Gamma.dynamicCdapId";
    public static final String PREF_USE_DEV_CDAP = "com.cysadex.cp.Gamma.UseDevCdap";
    public static final String PREF_DEFAULT_SMS_APP = "defaultSmsApp";
    public static final String PREF_HAVE_ASKED_TO_BECOME_DEFAULT_MESSAGING_APP = "com.cysadex.cp.Gamma.DefaultMessagingAppRequest";
    public static final String PREF_OTP_AUTH_COMPLETE = "otpAuthComplete";

    // Mailbox number extra
    public static final String EXTRA_MAILBOX_NUMBER = "com.cysadex.cp.Gamma.MailboxNumber";

    public static final String PREF_MOBILE_NUMBER = "mobilenumber";

    // Whether we have logged into CDAP and therefore have a mailbox
    public static final String PREF_FIRST_LOGIN = "com.cysadex.cp.Gamma.FirstLogin";
    /**
     * PREF_FIRST_LOGIN and PREF_HAS_LOGGED_IN are separate entries, so clearing or setting one
     * leaves the other as it was.
     */
    public static final String PREF_HAS_LOGGED_IN = "com.cysadex.cp.Gamma.HasLoggedIn";

    // If true, we have no phone service on this device (but are still able to
    // make VoIP calls).
    public static final String PREF_NO_PHONE_SERVICE = "com.cysadex.cp.Gamma.NoPhoneService";
    public static final String PREF_CELL_ENTRY_DISPLAYED = "com.cysadex.cp.Gamma.CellEntryDisplayed";
    public static final String PREF_AGREED_EULA = "com.cysadex.cp.Gamma.PrefsEULA";
    public static final String PREF_AGREED_CARRIER_EULA = "com.cysadex.cp.Gamma.PrefsCarrierEULA";
    public static final String PREF_AGREED_SIGNUP = "com.cysadex.cp.Gamma.Signup";
    public static final String PREF_CARRIER_EULA_REVISION = "com.cysadex.cp.Gamma.EULARevision";
    public static final String PREF_APP_EULA_REVISION = "com.cysadex.cp.Gamma.AppEULARevision";
    public static final String PREF_BATTERY_OPTIMIZATION_WHITELIST_DISPLAYED = "com.cysadex.cp.Gamma.BattOptWhitelistDisp";
    public static final String PREF_OVERLAY_PERMISSIONS_DISPLAYED = "com.cysadex.cp.Gamma.OverlayPermDisp";

    // Flags to indicate whether VoIP, integrated SMS an IM are allowed using this mailbox
    public static final String PREF_CDAP_VOIP_ALLOWED = "com.cysadex.cp.Gamma.VoipAllowed";
    /**
     * These three keys use short camelCase strings rather than the qualified form used by the key
     * just above; only the exact string matters to the store.
     */
    public static final String PREF_INTEGRATED_SMS_ENABLED = "isIntegratedSmsAllowed";
    public static final String PREF_IM_ENABLED = "isIMAllowed";
    public static final String PREF_GROUP_IM_ENABLED = "isGroupIMAllowed";
    public static final String PREF_MCC_MNC_VALUES = "com.cysadex.cp.Gamma.MccMncValues";

    public static final String PREF_NUM_CP_CONTACTS = "com.cysadex.cp.Gamma.NumberCpContacts";
    public static final String PREF_LAST_CDAP_UPDATE_TIME = "com.cysadex.cp.Gamma.LastCDAPUpdateTime";
    /**
     * Like several other keys here, this one contains spaces; remove or contains affects it only
     * when given this exact string.
     */
    public static final String PREF_AMEET_DISPLAY_NAME = "accession meeting display name";

    // Timestamps in milliseconds since the epoch that the corresponding activities last ran.
    public static final String PREF_LAST_BG_CONTACTS_UPDATE = "com.cysadex.cp.Gamma.LastBGContactsUpdateTime";
    public static final String PREF_LAST_CP_CONTACTS_UPDATE = "com.cysadex.cp.Gamma.LastCPContactsUpdateTime";

    // Flag set when the tutorials have been displayed.
    public static final String PREF_TUTORIALS_DISPLAYED = "com.cysadex.cp.Gamma.TutorialsDisplayed";

    // The mailbox id extra
    public static final String EXTRA_MAILBOX_ID = "com.cysadex.cp.Gamma.MailboxId";

    // The SIP call id
    public static final String PREF_SIP_CALL_ID = "SipCallID";

    // The CDAP list extra
    public static final String EXTRA_CDAP_LIST = "com.cysadex.cp.Gamma.CdapList";

    // The CDAP result extra
    public static final String EXTRA_CDAP_RESULT = "com.cysadex.cp.Gamma.CdapResult";

    // The forwarding number extra for the Call Manager
    public static final String EXTRA_FORWARDING_NUMBER = "com.cysadex.cp.Gamma.CallManagerForwardingNumber";
    public static final String EXTRA_ECM_FORWARD_NO_ANSWER = "com.cysadex.cp.Gamma.EcmForwardNoAnswer";

    // The day of the last daily analytics update.
    public static final String PREF_LAST_DAILY_ANALYTICS_DAY = "lastdailyanalyticsday";

    // Key for an error message to display.
    public static final String PREF_ERROR_MESSAGE = "com.cysadex.cp.Gamma.ErrorMessage";
    public static final String PREF_ERROR_REPORT_EMAIL = "com.cysadex.cp.Gamma.ErrorReportEmail";

    // Access number
    public static final String PREF_ACCESS_NUMBER = "access number";

    // Unavailable text
    public static final String PREF_UNAVAILABLE_TEXT_BASE = "com.cysadex.cp.Gamma.UnavailableText";
    public static final String PREF_UPGRADE_URL_BASE = "com.cysadex.cp.Gamma.UpgradeUrl";
    public static final String PREF_ACCESS_URL_BASE = "com.cysadex.cp.Gamma.AccessUrl";
    public static final String PREF_FORGOTTEN_DETAILS_URL_BASE = "com.cysadex.cp.Gamma.ForgottenDetailsUrl";
    public static final String PREF_STATUS_URL_BASE = "com.cysadex.cp.Gamma.StatusUrl";
    public static final String PREF_SPNAME_BASE = "com.cysadex.cp.Gamma.SPName";
    public static final String PREF_PROVISIONING_URL_BASE = "com.cysadex.cp.Gamma.ProvisioningUrl";
    public static final String PREF_CREATE_ACCOUNT_URL_BASE = "com.cysadex.cp.Gamma.CreateAccountUrl";
    public static final String PREF_AIRTIME_CHARGES = "com.cysadex.cp.Gamma.AirtimeCharges";

    // Settings
    public static final String PREF_SETTINGS_3G_CALLS = "com.cysadex.cp.Gamma.UserStored3GCalls";
    public static final String PREF_SETTINGS_GROUP_MESSAGES_AS_MMS = "com.cysadex.cp.Gamma.GroupMessageAsMMS";

    // MMS and SMS messaging
    public static final String EXTRA_CONVERSATION_ID = "conversation id";
    public static final String EXTRA_READ_ONLY = "read only";
    /**
     * EXTRA_CONVERSATION_ID and EXTRA_CONVERSATION_IDS differ only by a trailing s, so choosing
     * the wrong constant reads a different extra and returns nothing rather than failing.
     */
    public static final String EXTRA_CONVERSATION_IDS = "conversation ids";
    public static final String EXTRA_SMS_RESPONSE_TARGET = "sms response target";

    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_FOLDER = "com.cysadex.cp.Gamma.Folder";
    public static final String EXTRA_CONVERSATION_SUMMARY_TYPE = "conversation_summary_type";
    public static final String EXTRA_MSG_ID = "com.cysadex.cp.Gamma.MessageId";
    public static final String EXTRA_PLAY_ON_LOAD = "com.cysadex.cp.Gamma.PlayPressed";
    public static final String EXTRA_FILE_PATH = "com.cysadex.cp.Gamma.FilePath";

    public static final String PREF_CONTACT_DELETED = "com.cysadex.cp.Gamma.ContactDeleted";

    // Call Manager profile name extra
    public static final String EXTRA_PROFILE_NAME = "com.cysadex.cp.Gamma.CallManagerProfileName";

    // Analytics enabled
    public static final String PREF_ANALYTICS_ENABLED = "com.cysadex.cp.Gamma.AnalyticsEnabled";

    // Constants for storing whether audio processing should be enabled.
    public static final String PREF_AUDIO_PROCESSING_SOFTWARE_ENABLED = "com.cysadex.cp.Gamma.AudioProcessingSoftwareEnabled";
    public static final String PREF_AUDIO_PROCESSING_HARDWARE_ENABLED = "com.cysadex.cp.Gamma.AudioProcessingHardwareEnabled";

    // Constants for IM functionality
    public static final String PREF_IM_ADDRESS = "im_address";
    public static final String PREF_LAST_LOGGED_IN_IM_ADDRESS = "com.cysadex.cp.Gamma.LastLoggedInImAddress";
    public static final String PREF_CDAP_USING_PASSWORD_RESET = "com.cysadex.cp.Gamma.UsingPasswordReset";
    public static final String PREF_CDAP_IM_TLS_DISABLED = "com.cysadex.cp.Gamma.IMTLSDisabled";
    public static final String PREF_CDAP_AUTO_ADD_IM_ADDRESS = "com.cysadex.cp.Gamma.AutoAddImAddress";
    public static final String PREF_LAST_ARCHIVED_MESSAGE_RECEIVED = "com.cysadex.cp.Gamma.LastArchivedMessageReceived";
    public static final String PREF_ORIGINATING_IDENTITY_RESTRICTION_ENABLED = "com.cysadex.cp.Gamma.OirEnabled";
    public static final String PREF_TERMINATING_IDENTITY_RESTRICTION_ENABLED = "com.cysadex.cp.Gamma.TirEnabled";

    // Accession meeting constants.
    public static final String PREF_STANDALONE_MEETING = "standalone accession meeting";
    /**
     * Changing this base value renames every key derived from it below, and values stored under
     * the old names are no longer read by any of them.
     */
    public static final String PREF_AMEET_OPTIONS_BASE = "com.cysadex.cp.Gamma.AMeetOptions";
    /**
     * All of these keys are built from PREF_AMEET_OPTIONS_BASE. For example, this one is
     * "com.cysadex.cp.Gamma.AMeetOptions.Key". Changing the base renames every derived key and
     * leaves values stored under the old names unread.
     */
    public static final String PREF_AMEET_OPTIONS_KEY = PREF_AMEET_OPTIONS_BASE + ".Key";
    /**
     * The value under this key is one of the three that logPrefs hides, since the dump compares
     * entry keys with this constant.
     */
    public static final String PREF_AMEET_OPTIONS_SECRET = PREF_AMEET_OPTIONS_BASE + ".Secret";
    public static final String PREF_AMEET_OPTIONS_VANITY_URL = PREF_AMEET_OPTIONS_BASE + ".VanityUrl";
    public static final String PREF_AMEET_OPTIONS_DIAL_IN_INFO_1 = PREF_AMEET_OPTIONS_BASE + ".DialIn1";
    public static final String PREF_AMEET_OPTIONS_DIAL_IN_INFO_2 = PREF_AMEET_OPTIONS_BASE + ".DialIn2";
    public static final String PREF_AMEET_OPTIONS_DIAL_OUT_ENABLED = PREF_AMEET_OPTIONS_BASE + ".DialOutEnabled";
    /**
     * Although named PREF_SCHEDULE_MEETING, this key and the three after it share the AMeetOptions
     * base, so this one resolves to "com.cysadex.cp.Gamma.AMeetOptions.AudioOption".
     */
    public static final String PREF_SCHEDULE_MEETING_AUDIO_OPTION = PREF_AMEET_OPTIONS_BASE + ".AudioOption";
    public static final String PREF_SCHEDULE_MEETING_HOST_VIDEO_OFF = PREF_AMEET_OPTIONS_BASE + ".HostVideoOff";
    public static final String PREF_SCHEDULE_MEETING_PARTICIPANT_VIDEO_OFF = PREF_AMEET_OPTIONS_BASE + ".ParticipantVideoOff";
    public static final String PREF_SCHEDULE_MEETING_JOIN_BEFORE_HOST = PREF_AMEET_OPTIONS_BASE + ".JoinBeforeHost";

    // SMS and notification extras
    public static final String EXTRA_SMS_FROM = "sms from";
    public static final String EXTRA_SMS_MESSAGE = "sms message";
    public static final String EXTRA_FROM_NOTIFICATION = "from notification";
    public static final String EXTRA_FEEDBACK_NOTIFICATION = "notification action";

    // The extra for checking how to send a message
    public static final String EXTRA_SEND_AS = "send_as";

    // The SIP call id an SMS is in reply to.
    public static final String EXTRA_SMS_CALL_ID = "sms in reply to";

    // The extras and values that can be used to update the status of an SMS message
    public static final String EXTRA_SMS_STATUS_CODE = "sms status code";
    public static final String EXTRA_SMS_STATUS_REASON = "sms status reason";

    // Attachment extras
    public static final String EXTRA_ATTACHMENT = "attachment";
    /**
     * Like "resid" and "uri", "data" is a generic key; on one Intent a second extra named "data"
     * overwrites this one.
     */
    public static final String EXTRA_DATA = "data";

    // MMS extras
    public static final String EXTRA_MMS_STATUS_CODE = "mms status code";
    public static final String EXTRA_MMS_CONTENT_URI = "MmsContentUri";
    public static final String EXTRA_MMS_ATTACHMENT = "mms attachment extra";

    public static final String EXTRA_NUMBERS_ONLY = "with numbers only";
    public static final String EXTRA_NULL = "com.cysadex.cp.Gamma.Null";
    public static final String EXTRA_LOCATION = "com.cysadex.cp.Gamma.Location";

    // CTD
    public static final String EXTRA_CTD_SOURCE_NUMBER = "com.cysadex.cp.Gamma.CTDSourceNumber";
    public static final String EXTRA_CTD_SOURCE_NAME = "com.cysadex.cp.Gamma.CTDSourceName";
    /**
     * EXTRA_CTD_ACCOUNT_ID and EXTRA_CTD_STATUS are short plain strings, unlike the qualified CTD
     * keys beside them; each is matched as written.
     */
    public static final String EXTRA_CTD_ACCOUNT_ID = "ctdaccount";
    public static final String EXTRA_CTD_STATUS = "ctdstatus";
    public static final String EXTRA_CTD_TARGET_STRING = "com.cysadex.cp.Gamma.CTDTargetString";
    public static final String EXTRA_CTD_TARGET_NUMBER = "com.cysadex.cp.Gamma.CTDTargetNumber";

    // CTD status values
    public static final int EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE = 1;
    /**
     * The CTD status codes run from 1 to 16 with no gaps, and none is 0, so 0 is left free to act
     * as a value that matches no status.
     */
    public static final int EXTRA_CTD_STATUS_CALLING_SOURCE = 2;
    public static final int EXTRA_CTD_STATUS_SOURCE_NO_ANSWER = 3;
    public static final int EXTRA_CTD_STATUS_SOURCE_BUSY = 4;
    public static final int EXTRA_CTD_STATUS_CALLING_TARGET = 5;
    public static final int EXTRA_CTD_STATUS_TARGET_NO_ANSWER = 6;
    public static final int EXTRA_CTD_STATUS_TARGET_BUSY = 7;
    public static final int EXTRA_CTD_STATUS_CONNECTED = 8;
    public static final int EXTRA_CTD_STATUS_USER_TERMINATED = 9;
    public static final int EXTRA_CTD_STATUS_CALL_ENDED = 10;
    public static final int EXTRA_CTD_STATUS_CODING_ERROR = 11;
    public static final int EXTRA_CTD_STATUS_UNKNOWN = 12;
    public static final int EXTRA_CTD_STATUS_CALL_FAILED = 13;
    public static final int EXTRA_CTD_STATUS_CALL_AUTONOMOUS = 14;
    public static final int EXTRA_CTD_STATUS_SOURCE_NOT_VALID = 15;
    public static final int EXTRA_CTD_STATUS_TARGET_NOT_VALID = 16;

    // Anonymous caller URI
    public static final String ANON_URI_STRING = "\"Anonymous\" <sip:anonymous@anonymous.invalid>";

    // Call actions
    public static final String ACTION_REGISTER = "com.cysadex.cp.Gamma.call.action.REGISTER";
    /**
     * These two are plain strings, "video_enabled" and "is_video_enabled", without the package
     * prefix carried by the call actions around them.
     */
    public static final String VIDEO_ENABLED_ACTION = "video_enabled";
    public static final String IS_VIDEO_ENABLED_EXTRA = "is_video_enabled";
    public static final String ACTION_UNREGISTER = "com.cysadex.cp.Gamma.call.action.UNREGISTER";

    public static final String ACTION_UNREGISTER_AND_CLEAR_PPS_DATA = "com.cysadex.cp.Gamma.call.action.UNREGISTER_AND_CLEAR_PPS_DATA";
    public static final String ACTION_ANSWER_CALL = "com.cysadex.cp.Gamma.call.action.ANSWER_CALL";
    public static final String EXTRA_ANSWER_CALL_ID = "EXTRA_ANSWER_CALL_ID";
    public static final String ACTION_NUM_MISSED_CALLS_CHANGED = "com.cysadex.cp.Gamma.NumMissedCallsChanged";

    public static final String ACTION_NUM_IM_NOTIFICATIONS_CHANGED = "com.cysadex.cp.Gamma.NumIMNotificationsChanged";
    public static final String ACTION_REJECT = "com.cysadex.cp.Gamma.call.action.REJECT";

    public static final String ACTION_HANGUP = "com.cysadex.cp.Gamma.call.action.HANGUP";
    public static final String ACTION_HANGUP_ALL_CALLS = "com.cysadex.cp.Gamma.call.action.HANGUP_ALL_CALLS";

    public static final String ACTION_CALL_HOLD = "com.cysadex.cp.Gamma.call.action.CALL_HOLD";

    public static final String ACTION_MUTE_CALL = "com.cysadex.cp.Gamma.call.action.MUTE";
    public static final String ACTION_BACKGROUND_CALL = "com.cysadex.cp.Gamma.call.action.BACKGROUND_CALL";
    public static final String ACTION_FOREGROUND_CALL = "com.cysadex.cp.Gamma.call.action.FOREGROUND_CALL";
    public static final String ACTION_MERGE_CALLS = "com.cysadex.cp.Gamma.call.action.MERGE_CALLS";
    public static final String ACTION_SWITCH_CALL = "com.cysadex.cp.Gamma.call.action.SWITCH_CALL";
    public static final String ACTION_RESOLVE_CALLS = "com.cysadex.cp.Gamma.call.action.RESOLVE_CALLS";
    public static final String ACTION_KICK_REGISTER = "com.cysadex.cp.Gamma.call.action.KICK_REGISTER";
    public static final String ACTION_USER_NOT_PRESENT = "com.cysadex.cp.Gamma.call.action.USER_NOT_PRESENT";
    public static final String ACTION_CALL = "com.cysadex.cp.Gamma.call.action.CALL";
    public static final String EXTRA_IS_EMERGENCY_CALL = "com.cysadex.cp.Gamma.EmergencyCall";
    public static final String EXTRA_CALL_COMPLETED_ELSEWHERE = "com.cysadex.cp.Gamma.EXTRA_CALL_COMPLETED_ELSEWHERE";

    // PPS config actions
    public static final String ACTION_GET_PPS_CONFIG = "com.cysadex.cp.Gamma.call.action.GET_PPS_CONFIG";
    /**
     * The constant's name ends in RETRIEVE while its string ends in PPS_CONFIG_GOT. Intents are
     * matched on the string, so any filter or comparison must use this constant or that exact
     * string.
     */
    public static final String ACTION_PPS_CONFIG_RETRIEVE = "com.cysadex.cp.Gamma.call.action.PPS_CONFIG_GOT";
    public static final String ACTION_RETURN_TO_CALL = "com.cysadex.cp.Gamma.call.action.RETURN_TO_CALL";
    // Broadcast when an SMS has been sent natively
    public static final String ACTION_ON_NATIVE_SENT = "com.cysadex.cp.Gamma.im.action.ON_NATIVE_SENT";
    public static final String ACTION_CONTINUE_POSTDIAL = "com.cysadex.cp.Gamma.call.action.CONTINUE_POSTDIAL";
    public static final String ACTION_ATTENDED_CALL_TRANSFER = "com.cysadex.cp.Gamma.call.action.ATTENDED_CALL_TRANSFER";
    public static final String EXTRA_RETRY_CALL_ON_NATIVE = "com.cysadex.cp.Gamma.RetryCallOnNative";
    public static final String EXTRA_RETRY_WITHOUT_LOCATION = "com.cysadex.cp.Gamma.RetryWithoutLocation";
    public static final String EXTRA_IS_GEOLOCATION_CALL = "com.cysadex.cp.Gamma.Geolocation";
    public static final String EXTRA_USER_CHANGED_FORWARD = "com.cysadex.cp.Gamma.UserChangedForward";

    public static final String ACTION_LOGIN = "com.cysadex.cp.Gamma.im.action.LOGIN";
    public static final String ACTION_LOGOUT = "com.cysadex.cp.Gamma.im.action.LOGOUT";
    /**
     * The string ends in WAKE rather than in the constant's own name; only the string is compared
     * when the action is matched.
     */
    public static final String ACTION_IM_KEEPALIVE = "com.cysadex.cp.Gamma.im.action.WAKE";

    // Persistent call event broadcasts
    public static final String CANCEL_PERSISTENT_CALL_EVENT_ACTION = "CancelPersistentCallEvent";
    /**
     * These two persistent-call-event action strings carry no package prefix, unlike most actions
     * in this class.
     */
    public static final String NOTIFY_CALL_EVENT_ACTION = "NotifyPersistentCallEvent";

    // Copy to clipboard extras
    public final static String EXTRA_ACTION_COPY = "action copy";
    public final static String EXTRA_TEXT_TO_COPY = "text to copy";

    public static final String EXTRA_RECEIVER = "receiver";

    // Login Activity Constants.
    public static final String EXTRA_CAPTIVE_PORTAL = "captive_portal";

    // Broadcast to destroy the call notification.
    public static final String DESTROY_CALL_NOTIFICATION_ACTION = "com.cysadex.cp.Gamma.DESTROY_CALL_NOTIFICATION";

    // Broadcast to destroy the voicemail notification.
    public static final String DESTROY_VM_NOTIFICATION_ACTION = "com.cysadex.cp.Gamma.DESTROY_VM_NOTIFICATION";

    public static final String NOTIFICATION_BROADCAST_ACTION = "com.cysadex.cp.Gamma.NOTIF_BROADCAST";

    // The tab to open
    public static final String EXTRA_TAB_TO_OPEN = "com.cysadex.cp.Gamma.TabId";

    // Call status broadcast
    public static final String CALL_STATUS_ACTION = "com.cysadex.cp.Gamma.CALL_STATUS";

    public static final String CALL_EVENT_EXTRA = "CallEvent";
    public static final String EXTRA_DROP_OTHERS = "com.cysadex.cp.Gamma.call.DROP_OTHERS";

    // This num allows for distinguishing between make call fail and success.
    public static final int MAKE_CALL_SUCCESS = 0;
    /**
     * MAKE_CALL_SUCCESS and MAKE_CALL_ERROR take the values 0 and 1, the same numbers as
     * RESULT_HANDLED and RESULT_UNHANDLED. The two pairs mean different things and only happen to
     * share values.
     */
    public static final int MAKE_CALL_ERROR = 1;

    // A value of NO_CALL means 'there's no current call' or 'the current call did not send video to us'
    public static final int NO_CALL = -1;

    public static final String EXTRA_CALL_DURATION = "com.cysadex.cp.Gamma.pjsip.CALL_DURATION";

    // Constants for the PJSIP CallManager
    public static final String PJSIP_AUTHORITY = "com.cysadex.cp.Gamma" + ".pjsip";

    // pjsip extras
    public static final String EXTRA_MEDIA_DIR = "com.cysadex.cp.Gamma.pjsip.MEDIA_DIR";
    /**
     * EXTRA_SIP_CALL_ID and EXTRA_CALL_ID below are different extra keys with different strings,
     * and both differ from PREF_SIP_CALL_ID, which is a preference key.
     */
    public static final String EXTRA_SIP_CALL_ID = "com.cysadex.cp.Gamma.pjsip.SIP_CALL_ID";
    public static final String EXTRA_MUTE = "com.cysadex.cp.Gamma.pjsip.MUTE";
    public static final String EXTRA_CALL_HOLD = "com.cysadex.cp.Gamma.pjsip.CALL_HOLD";
    /**
     * As in EXTRA_CALL_SEND_VIDEO and EXTRA_CALL_SHOW_DIALOG, no dot follows "pjsip", so the key
     * is "com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL"; only that exact string matches.
     */
    public static final String EXTRA_RETURN_TO_CALL = "com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL";
    public static final String EXTRA_CALL_SEND_VIDEO = "com.cysadex.cp.Gamma.pjsipSEND_VIDEO";
    public static final String EXTRA_IN_CALL = "com.cysadex.cp.Gamma.pjsip.IN_CALL";
    public static final String EXTRA_CALL_SHOW_DIALOG = "com.cysadex.cp.Gamma.pjsipSHOW_DIALOG";
    public static final String EXTRA_LOCAL_ADDRESS = "com.cysadex.cp.Gamma.pjsip.LOCAL_ADDRESS";
    public static final String EXTRA_REMOTE_VIDEO = "com.cysadex.cp.Gamma.pjsip.REMOTE_VIDEO";
    public static final String EXTRA_ALERT_INFO = "com.cysadex.cp.Gamma.pjsip.ALERT_INFO";
    public static final String EXTRA_ID_URI = "com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO";
    public static final String EXTRA_CALL_STATE = "com.cysadex.cp.Gamma.pjsip.CALL_STATE";
    public static final String EXTRA_CALL_STATS = "com.cysadex.cp.Gamma.pjsip.CALL_STATS";
    /**
     * This key uses the ".call." segment even though it sits among the pjsip extras.
     */
    public static final String EXTRA_CALL_TRANSFER = "com.cysadex.cp.Gamma.call.CALL_TRANSFER";
    public static final String EXTRA_CALL_VIDEO_STATS = "com.cysadex.cp.Gamma.pjsip.CALL_VIDEO_STATS";
    /**
     * Its string has no pjsip segment: "com.cysadex.cp.Gamma.CallStatus".
     */
    public static final String EXTRA_CALL_STATUS = "com.cysadex.cp.Gamma.CallStatus";
    public static final String EXTRA_OUTGOING_UNANSWERED = "com.cysadex.cp.Gamma.pjsip.OUTGOING_UNANSWERED";
    public static final String EXTRA_PROXY_INDEX = "com.cysadex.cp.Gamma.pjsip.PROXY_INDEX";
    public static final String REJECTING_EXTRA = "com.cysadex.cp.Gamma.pjsip.Rejecting";
    /**
     * The two parts are joined with no separator, giving "com.cysadex.cp.Gammasdk initialised".
     * Whatever reads this extra must use the constant itself rather than a hand-written string.
     */
    public static final String EXTRA_SDK_INIT_SUCCESS = "com.cysadex.cp.Gamma" + "sdk initialised";
    /**
     * Joined without a separator like EXTRA_SDK_INIT_SUCCESS, giving "com.cysadex.cp.Gammasdk
     * permanently failed".
     */
    public static final String EXTRA_SDK_PERM_FAIL = "com.cysadex.cp.Gamma" + "sdk permanently failed";

    // Additional pjsip extras
    public static final String EXTRA_CALL_ID = "com.cysadex.cp.Gamma.pjsip.CALL_ID";
    public static final String EXTRA_LAST_STATUS = "com.cysadex.cp.Gamma.pjsip.LAST_STATUS";

    // EXTRAs for registration results
    public static final String EXTRA_REG_IS_REG = "com.cysadex.cp.Gamma.pjsip.IS_REG";
    public static final String EXTRA_REG_STATE = "com.cysadex.cp.Gamma.pjsip.REG_STATE";
    /**
     * The key is just "code". On a shared Intent, any other extra put as "code" overwrites this
     * one, because extras are keyed by exact string.
     */
    public static final String EXTRA_REG_RESULT_CODE = "code";
    public static final String EXTRA_REG_EXPIRES = "com.cysadex.cp.Gamma.pjsip.REG_EXPIRES";
    /**
     * EXTRA_RESULT_RECEIVER and EXTRA_RECEIVER are distinct keys, "result_receiver" and
     * "receiver".
     */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_REGISTRATION_LOGGING = "registration_log";

    // EXTRA's for media state
    public static final String EXTRA_MEDIA_STATE = "com.cysadex.cp.Gamma.pjsip.MEDIA_STATE";
    public static final String EXTRA_MERGED_CALL_ID = "com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID";
    public static final String EXTRA_HELD_CALL_ID = "com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID";

    //Pref Retrieving
    // String will be null if not found
    public static String getString(Context context, String prefName) {
        // Passes null as the default, so a missing key yields null and the caller has to check for
        // it. A key stored with a non-String type throws ClassCastException rather than returning
        // null.
        return getString(context, prefName, null);
    }

    public static String getString(Context context, String prefName, String defaultValue) {
        // defaultValue is returned only when the key is absent from PREFERENCES_NAME. Keys written
        // to any other preferences file are never seen here, because getPrefs opens only that one.
        return getPrefs(context).getString(prefName, defaultValue);
    }

    public static long getLong(Context context, String prefName, long defaultValue) {
        // The value must have been stored as a long. An int stored under the same key is not
        // widened; SharedPreferences throws ClassCastException instead.
        return getPrefs(context).getLong(prefName, defaultValue);
    }

    public static int getInt(Context context, String prefName, int defaultValue) {
        // The reverse also holds: a value stored with putLong cannot be read through this getter.
        return getPrefs(context).getInt(prefName, defaultValue);
    }

    public static boolean getBoolean(Context context, String prefName, boolean defaultValue) {
        // The default decides the result until something stores the key. For example,
        // getBoolean(context, PREF_AGREED_EULA, false) returns false until putBoolean stores true,
        // and returns false again after remove.
        return getPrefs(context).getBoolean(prefName, defaultValue);
    }



    //Pref Setting
    public static void putString(final Context context, String prefName, String prefValue) {
        // Each call opens its own editor for one key. apply updates the in-memory map at once, so
        // an immediate getString sees the new value, while the disk write happens later in the
        // background. Passing null as prefValue removes the key, the same as remove.
        getPrefs(context).edit().putString(prefName, prefValue).apply();
    }

    public static void putLong(final Context context, String prefName, long prefValue) {
        // Several put calls in a row are several separate edits, not one atomic change. To store
        // related keys together, build a single editor from getPrefs and apply it once.
        getPrefs(context).edit().putLong(prefName, prefValue).apply();
    }

    public static void putInt(final Context context, String prefName, int prefValue) {
        // Writing an int under a key that held a long replaces its type; a later getLong on that
        // key then throws ClassCastException.
        getPrefs(context).edit().putInt(prefName, prefValue).apply();
    }

    public static void putBoolean(final Context context, String prefName, boolean prefValue) {
        // apply returns nothing, so a failed disk write is not reported to the caller.
        getPrefs(context).edit().putBoolean(prefName, prefValue).apply();
    }

    public static boolean contains(final Context context, String prefName) {
        // True when the key holds a value of any type. That tells a stored value equal to the
        // default apart from a missing key, which the get helpers cannot do.
        return getPrefs(context).contains(prefName);
    }

    public static void remove(final Context context, String prefName) {
        // Removing an absent key changes nothing. As with the put helpers, the removal takes
        // effect in memory at once and reaches disk later.
        getPrefs(context).edit().remove(prefName).apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        // Every get, put, contains and remove helper above comes through here, so all of them
        // share the single PREFERENCES_NAME file. MODE_PRIVATE limits the file to this app, and
        // any Context of the app opens the same store.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A private constructor stops the class from being instantiated; all of its members are
     * static.
     */
    private Constants() {
    }

    /**
     * Builds a text dump of every preferences file in this app's shared_prefs directory. The
     * output is one block per file, with stored password and secret values masked. If the
     * directory does not exist, the result is an empty string.
     */
    public static String dumpSharedPreferences(Context context) {
        StringBuilder sbOut = new StringBuilder();

        // One try wraps the whole walk, so the first exception ends it. Blocks already written
        // stay in the output, and the exception text is appended after them. File.list returns
        // null when the directory cannot be read, and iterating that null throws into this catch.
        try {
            // The directory is built from the app's data directory, so only preference files
            // present on disk at this moment are listed.
            File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs");

            // If shared_prefs is missing or is not a directory, the loop is skipped and the empty
            // builder is returned as "".
            if (prefs.exists() && prefs.isDirectory()) {

                // File.list does not guarantee any order, so the blocks can appear in a different
                // order from one dump to the next. Names that do not end in .xml are still passed
                // to logPrefs, unchanged.
                for (String each : prefs.list()) {
                    logPrefs(context, sbOut, each);
                }
            }
        } catch (Exception e) {
            sbOut.append("Exception while logging shared preferences: ");
            // Appends the exception's toString, which is its class name and message, without a
            // stack trace.
            sbOut.append(e);
        }

        return sbOut.toString();
    }

    /**
     * Appends one block for a single file: a line with the preferences name, then one indented
     * line per entry, in whatever order the map from getAll iterates.
     */
    private static void logPrefs(Context context, StringBuilder sbOut, String fName) {
        // The file name is turned back into the name that getSharedPreferences expects. For
        // example, "com.cysadex.cp.Gamma.VMSharedPrefs.xml" becomes
        // "com.cysadex.cp.Gamma.VMSharedPrefs". Every ".xml" in the name is removed, not only a
        // trailing one.
        String prefsName = fName.replace(".xml", "");

        sbOut.append(prefsName);
        sbOut.append("\n");

        // Values are read through the preferences API by name rather than by parsing the XML file
        // directly.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String prefKey = entry.getKey();

            // Only the exact, case-sensitive IM password, dynamic password and meeting secret keys
            // have their values masked. The check applies to every preferences file in the dump,
            // not just PREFERENCES_NAME.
            if (!prefKey.equals(PREF_IM_PASSWORD) && !prefKey.equals(PREF_DYNAMIC_PASSWORD)
                    && !prefKey.equals(PREF_AMEET_OPTIONS_SECRET)) {
                // Keys are left-justified in a 66-character field. A 12-character key such as
                // "mobilenumber" gets 54 spaces of padding before the separating space, and keys
                // longer than 66 characters are not cut. A string-set value prints in its
                // collection form, for example [a, b].
                sbOut.append(String.format("  %-66s %s\n", prefKey, entry.getValue()));
            } else {
                // A hidden entry still shows its key, so the dump reveals that a password or
                // secret is stored but not what it is.
                sbOut.append(String.format("  %-66s <hidden>\n", prefKey));
            }
        }
    }

    /**
     * AUTHORITY is a literal, so it and every String built from it by concatenation are
     * compile-time constants. Other classes get a copy of such values when they are compiled and
     * must be rebuilt when one changes.
     */
    public static final String AUTHORITY = "com.cysadex.cp.Gamma";
    /**
     * This resolves to "com.cysadex.cp.Gamma.im", and CALL_AUTHORITY resolves to
     * "com.cysadex.cp.Gamma.call".
     */
    public static final String IM_AUTHORITY = AUTHORITY + ".im";
    public static final String CALL_AUTHORITY = AUTHORITY + ".call";
    // Account type derived from the authority with the "cp"/"vm" package segment removed
    public static final String ACCOUNT_TYPE = AUTHORITY
            .replaceAll("com\\.metaswitch\\.(cp|vm)\\.", "com.cysadex.") + ".account";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "mailbox");
    public static final Uri INBOX_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "inbox");
    public static final Uri TRASH_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "trash");

    /**
     * The one file used by getPrefs and therefore by every get, put, contains and remove helper.
     * On disk it is this name with ".xml" appended, which logPrefs strips again. Renaming it
     * points the helpers at a new, empty store.
     */
    public static final String PREFERENCES_NAME = "com.cysadex.cp.Gamma.VMSharedPrefs";

    // Currently stored avatar
    public static final String PREF_AVATAR_PATH = "avatarPath";
    public static final String PREF_AVATAR_HASH = "avatarHash";
    public static final String NO_AVATAR_PATH = "noAvatarPath";

    // Constants for speaker routing when entering the app.
    public static final String PREF_SPEAKER_ON = "com.cysadex.cp.Gamma.SpeakerOn";
    public static final String EXTRA_INHIBIT_CLICK_HANDLER = "inhibit_click_handler";

    // Strings used to store IM data in preferences
    public static final String PREF_IM_PASSWORD = "im_password";
    public static final String EXTRA_EAS_VERSION = "EXTRA_EAS_VERSION";


    // Strings used to send XMPP login updates
    public static final String EXTRA_USER_SIGNED_OUT = "user signed out";
    public static final String ACTION_COMPLETE_LOGIN = "com.cysadex.cp.Gamma.im.action.COMPLETE_LOGIN";
    public static final String ACTION_ON_SIP_RESPONSE = "com.cysadex.cp.Gamma.im.action.ON_SIP_RESPONSE";
    public static final String EXTRA_EDITED_JID = "edited jid";
    public static final String XMPP_RESOUCE_ID = "xmpp resource id";
    /**
     * This result string uses an ".im.result." segment rather than the ".im.action." used by the
     * actions around it.
     */
    public static final String CHAT_LOGIN_RESULT = "com.cysadex.cp.Gamma.im.result.LOGIN";
    public static final String ACTION_REMOVE_FROM_ROSTER = "com.cysadex.cp.Gamma.im.action.REMOVE_FROM_ROSTER";
    public static final String ACTION_RESEND_MESSAGE = "com.cysadex.cp.Gamma.im.action.RESEND_MESSAGE";
    public static final String ACTION_RECEIVE_FILE_TRANSFER = "com.cysadex.cp.Gamma.im.action.RECEIVE_FILE";
    public static final String ACTION_SEND_MESSAGE = "com.cysadex.cp.Gamma.im.action.SEND_MESSAGE";
    public static final String ACTION_CHAT_STATE_CHANGED = "com.cysadex.cp.Gamma.im.action.CHAT_STATE_CHANGED";
    public static final String ACTION_INFORM_CURRENT_CHAT = "com.cysadex.cp.Gamma.im.action.INFORM_CURRENT_CHAT";
    public static final String ACTION_ADD_TO_ROSTER = "com.cysadex.cp.Gamma.im.action.ADD_TO_ROSTER";
    public static final String EXTRA_REMOTE_JID = "remote jid";
    /**
     * EXTRA_REMOTE_JID and EXTRA_REMOTE_JIDS differ only by a trailing s; reading with the wrong
     * one returns no value.
     */
    public static final String EXTRA_REMOTE_JIDS = "remote jids";
    public static final String ACTION_IM_NOTIF = "com.cysadex.cp.Gamma.im.action.IM_NOTIF";
    /**
     * EXTRA_MESSAGE_ID is "message id", a different key from EXTRA_MSG_ID earlier in the class.
     */
    public static final String EXTRA_MESSAGE_ID = "message id";
    public static final String EXTRA_CHAT_STATE = "chat state";
    public static final String EXTRA_CHAT_ADDRESS_KEY = "com.cysadex.cp.Gamma.ChatAddressKey";
    public static final String EXTRA_FILE_URI = "file uri";
    public static final String ACTION_SEND_FILE_TRANSFER = "com.cysadex.cp.Gamma.im.action.SEND_FILE";
    public static final String ACTION_INCOMING_SIP_SMS = "com.cysadex.cp.Gamma.im.action.INCOMING_SIP_SMS";
    public static final String ACTION_MMS_RECEIVED = "com.cysadex.cp.Gamma.im.action.MMS_RECEIVED";
    public static final String ACTION_DELETE_MESSAGE = "com.cysadex.cp.Gamma.im.action.DELETE_MESSAGE";
    public static final String EXTRA_PREVENT_CHAT = "prevent chat";
    public static final String EXTRA_ABOUT_NUMBER = "com.cysadex.cp.Gamma.AboutNumber";
    public static final String EXTRA_FILE_TRANSFER_ID = "file transfer id";
    public static final String ACTION_RESEND_FILE_TRANSFER = "com.cysadex.cp.Gamma.im.action.RESEND_FILE";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_NICKNAME = "nickname";
    public static final String EXTRA_PARTICIPANT_NAME = "participant name";
    public static final String ACTION_INVITE_GROUP_CHAT_PARTICIPANTS = "com.cysadex.cp.Gamma.im.action.INVITE_GROUP_CHAT_PARTICIPANTS";
    public static final String ACTION_CREATE_GROUP_CHAT = "com.cysadex.cp.Gamma.im.action.CREATE_GROUP_CHAT";
    public static final String ACTION_LEAVE_GROUP_CHAT = "com.cysadex.cp.Gamma.im.action.LEAVE_GROUP_CHAT";
    public static final String ACTION_LOCATION = "com.cysadex.cp.Gamma.im.action.LOCATION";
    public static final String ACTION_DELETE_CONVERSATION = "com.cysadex.cp.Gamma.im.action.DELETE_CONVERSATION";
    public static final String ACTION_ACKNOWLEDGE_CHATS = "com.cysadex.cp.Gamma.im.action.ACK_CHATS";
    public static final String ACTION_HANDLE_NON_RESPONDING_INVITEES = "com.cysadex.cp.Gamma.im.action.HANDLE_NON_RESPONDING_INVITEES";
    public static final String ACTION_SEND_ROSTER_RESPONSE = "com.cysadex.cp.Gamma.im.action.SEND_ROSTER_RESPONSE";
    public static final String EXTRA_RESPONSE = "response";
    public static final String ACTION_ACKNOWLEDGE_ROSTER_REQUESTS = "com.cysadex.cp.Gamma.im.action.ACK_ROSTER_REQUESTS";
    /**
     * EXTRA_NICK and EXTRA_NICKNAME are separate keys, "nick" and "nickname".
     */
    public static final String EXTRA_NICK = "nick";
    public static final String ACTION_SET_GROUP_CHAT_SUBJECT = "com.cysadex.cp.Gamma.im.action.SET_GROUP_CHAT_SUBJECT";
    /**
     * This action and the next use ".imaction." with no dot between im and action, so code that
     * tests for the ".im.action." prefix would not match them.
     */
    public static final String ACTION_EDIT_GROUP_CONTACT = "com.cysadex.cp.Gamma.imaction.ACTION_EDIT_GROUP_CONTACT";
    public static final String ACTION_QUERY_ARCHIVE = "com.cysadex.cp.Gamma.imaction.QUERY_ARCHIVE";

    // Group contact extras
    public static final String EXTRA_GROUP_CONTACT_EDIT = "GROUP_CONTACT_EDIT";
    public static final String EXTRA_GROUP_CONTACT_ID = "GROUP_CONTACT_ID";
    public static final String EXTRA_GROUP_CONTACT_MEMBER = "GROUP_CONTACT_MEMBER";
    public static final String EXTRA_GROUP_CONTACT_NAME = "GROUP_CONTACT_NAME";

    public static final String EXTRA_ITEM_ID = "item id";

    // Rating actions
    public static final String ACTION_RATING_ICON_DISMISSAL = "com.cysadex.cp.Gamma.rating.action.RATING_ICON_DISMISSAL";
    public static final String ACTION_RESPOND_WITH_NEVER_AGAIN = "com.cysadex.cp.Gamma.rating.action.RESPOND_WITH_NEVER_AGAIN";
    public static final String ACTION_RESPOND_WITH_NO = "com.cysadex.cp.Gamma.rating.action.RESPOND_WITH_NO";
    /**
     * This resolves to "com.cysadex.cp.Gamma.rating".
     */
    public static final String RATING_AUTHORITY = AUTHORITY + ".rating";

    /**
     * Meeting related category and actions
     */
    //Meeting pseudo-stack related constants
    public static final String MEETING_AUTHORITY = AUTHORITY + ".meeting";
    /**
     * These extra keys are plain phrases without the authority, unlike the meeting actions.
     */
    public static final String EXTRA_IS_MEETING = "is meeting";
    public static final String EXTRA_MEETING_STATE = "meeting state";
    /**
     * No dot joins AUTHORITY and the phrase, so the key is "com.cysadex.cp.Gammameeting is
     * waiting".
     */
    public static final String EXTRA_IS_WAITING_MEETING = AUTHORITY + "meeting is waiting";
    /**
     * Resolves to "com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE", while the next three
     * use ".meeting.action."; each action is matched only as its full string.
     */
    public static final String ACTION_MEETING_STATE_CHANGE = AUTHORITY + ".meetingaction.MEETING_STATE_CHANGE";
    public static final String ACTION_MEETING_WAITING = AUTHORITY + ".meeting.action.MEETING_WAITING";
    public static final String ACTION_PARTICIPANT_JOINED_MEETING = AUTHORITY + ".meeting.action.PARTICIPANT_JOINED_MEETING";
    public static final String ACTION_DIAL_OUT_STATE_CHANGE = AUTHORITY + ".meeting.action.DIAL_OUT_STATE_CHANGE";

    public static final String EXTRA_DIAL_OUT_STATE = "dial-out state";
    /**
     * Actions triggered externally indicating that a meeting should be rejected,
     * joined etc.
     */
    public static final String ACTION_CANCEL_MEETING = AUTHORITY + ".meeting.action.CANCEL_MEETING";
    /**
     * This action and the ones after it use ".meetingaction.", whereas ACTION_CANCEL_MEETING just
     * above uses ".meeting.action.".
     */
    public static final String ACTION_REJECT_MEETING = AUTHORITY + ".meetingaction.REJECT_MEETING";
    public static final String ACTION_JOIN_NEW_MEETING = AUTHORITY + ".meetingaction.JOIN_NEW_MEETING";
    public static final String ACTION_JOIN_EXISTING_MEETING = AUTHORITY + ".meetingaction.JOIN_EXISTING_MEETING";
    public static final String ACTION_RETURN_TO_MEETING = AUTHORITY + ".meetingaction.RETURN_TO_MEETING";
    public static final String ACTION_END_CURRENT_METTING = AUTHORITY + ".meetingaction.END_CURRENT_MEETING";

    /**
     * Actions triggered externally indicating that the dialogs for participants
     * having been rejected/canceled should be shown to the user.
     */
    public static final String ACTION_REJECTED_MEETING = AUTHORITY + ".meetingaction.REJECTED_MEETING";
    public static final String ACTION_CANCELED_MEETING = AUTHORITY + ".meetingaction.CANCELED_MEETING";

    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String RESTORE_MESSAGE_FAILED_ACTION = "com.cysadex.cp.Gamma.RESTORE_MESSAGE_FAILED";
    public static final String ACTION_CDAP_REQUEST_COMPLETE = "com.cysadex.cp.Gamma.CdapRequestComplete";
    public static final String ACTION_ACCOUNT_REMOVED = "com.cysadex.cp.Gamma.AccRemoved";
    /**
     * Like the group-contact and ban actions beside it, this string uses the ".imaction." segment.
     */
    public static final String ACTION_CREATE_GROUP_CONTACT = "com.cysadex.cp.Gamma.imaction.CREATE_GROUP_CONTACT";
    public static final String ACTION_SHOW_BAN_FAILED_ERROR = "com.cysadex.cp.Gamma.imaction.SHOW_BAN_FAILED_ERROR";
    public static final String ACTION_BAN_GROUP_CHAT_PARTICIPANT = "com.cysadex.cp.Gamma.imaction.BAN_GROUP_CHAT_PARTICIPANT";

    /*
     * Call service broadcasts
     */
    public static final String ACTION_CP_LOGGED_IN = "com.cysadex.cp.Gamma.call.action.LOGGED_IN";
    public static final String ACTION_CPU_BOUND_BROADCAST = "com.cysadex.cp.Gamma.call.action.CPU_BOUND";

    /*
     * Custom actions broadcast from pjsip
     */
    public static final String ACTION_BROADCAST_REG_STATE = "com.cysadex.cp.Gamma.pjsip.action.REG_STATE";
    public static final String ACTION_BROADCAST_MEDIA_STATE = "com.cysadex.cp.Gamma.pjsip.action.MEDIA_STATE";
    public static final String ACTION_BROADCAST_VOIP_CALL_STATE = "com.cysadex.cp.Gamma.pjsip.action.CALL_STATE";
    public static final String ACTION_BROADCAST_CELL_CALL_STATE = "com.cysadex.cp.Gamma.pjsip.action.CELL_CALL_STATE";
    public static final String ACTION_BROADCAST_UPDATE_IN_CALL_UI = "com.cysadex.cp.Gamma.pjsip.action.UPDATE_IN_CALL_UI";
    public static final String ACTION_BROADCAST_INCOMING_VOIP_CALL = "com.cysadex.cp.Gamma.pjsip.action.INCOMING_CALL";
    public static final String ACTION_BROADCAST_TRANS_CONNECECTED = "com.cysadex.cp.Gamma.pjsip.action.TRANS_CONNECTED";
    public static final String ACTION_BROADCAST_TRANS_FAIL = "com.cysadex.cp.Gamma.pjsip.action.TRANS_FAIL";
    /**
     * These two call-progress strings use ".pjsip." with no ".action." segment.
     */
    public static final String NO_CALLS_IN_PROGRESS_ACTION = "com.cysadex.cp.Gamma.pjsip.NoCallsInProgress";
    public static final String CALL_IN_PROGRESS_ACTION = "com.cysadex.cp.Gamma.pjsip.CallInProgress";

    /*
     * Broadcast to indicate that the device contacts are being updated.
     */
    public static final String CONTACTS_SYNC_IN_PROGRESS_ACTION = "com.cysadex.cp.Gamma.CONTACTS_SYNC_IN_PROGRESS";
    public static final String EXTRA_SYNC_DONE = "syncdone";
    public static final String CONTACTS_PERMISSION_GRANTED = "contacts_permission_granted";

    /*
     * Broadcast when the list of mailboxes changes.
     */
    public static final String MAILBOXES_CHANGED_ACTION = "com.cysadex.cp.Gamma.MAILBOXES_CHANGED";

    /*
     * Broadcast to indicate that the preferred display options for contacts have changed.
     */
    public static final String CONTACTS_DISPLAY_OPTIONS_CHANGED_ACTION = "com.cysadex.cp.Gamma.CONTACTS_DISPLAY_OPTIONS_CHANGED";

    /*
     * Broadcast when the call manager settings have changed
     */
    public static final String CALL_MANAGER_CHANGED_ACTION = "com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED";

    /*
     * Broadcast when the settings have changed
     */
    public static final String SETTINGS_CHANGED_ACTION = "com.cysadex.cp.Gamma.SETTINGS_CHANGED";

    /*
     * Broadcast when messages are added or removed
     */
    public static final String MESSAGE_LIST_CHANGED_ACTION = "com.cysadex.cp.Gamma.MESSAGE_LIST_CHANGED";

    /*
     * Broadcast when the contacts change
     */
    public static final String CONTACTS_CHANGED_ACTION = "com.cysadex.cp.Gamma.CONTACTS_CHANGED";

    /*
     * Broadcast when the CTD status changes
     */
    public static final String CTD_STATUS_CHANGED_ACTION = "com.cysadex.cp.Gamma.CTD_STATUS_CHANGED";

    /*
     * Broadcast when a forwarding number is rejected.
     */
    public static final String FORWARDING_NUMBER_REJECTED_ACTION = "com.cysadex.cp.Gamma.FORWARDING_NUMBER_REJECTED";

    /*
     * Further state change broadcasts
     */
    public static final String LOGGED_IN_ACTION = "com.cysadex.cp.Gamma.LOGGED_IN";
    public static final String CALL_LIST_CHANGED_ACTION = "com.cysadex.cp.Gamma.CALL_LIST_CHANGED";
    public static final String COS_CHANGED_ACTION = "com.cysadex.cp.Gamma.COS_CHANGED";
    public static final String DOING_WORK_ACTION = "com.cysadex.cp.Gamma.DOING_WORK";
    /**
     * Unlike its neighbours, the string repeats the word ACTION at its end:
     * "com.cysadex.cp.Gamma.SYNC_ACCOUNT_MESSAGES_ACTION".
     */
    public static final String SYNC_ACCOUNT_MESSAGES_ACTION = "com.cysadex.cp.Gamma.SYNC_ACCOUNT_MESSAGES_ACTION";

    // Work item extras
    public static final String EXTRA_WORK_ITEM_NAME = "work_item_name";
    public static final String EXTRA_WORK_ITEM_CATEGORIES = "com.cysadex.cp.Gamma.WorkItemCategories";

    /*
     * Broadcast to toggle the SMS over SIP capability.
     */
    public static final String TOGGLE_SMS_SIP_CAPABILITY_ACTION =  "com.cysadex.cp.Gamma.TOGGLE_SMS_SIP_CAPABILITY";

    /*
     * Broadcast when the user changes the call manager.
     */
    public static final String USER_CHANGED_CALL_MANAGER_ACTION = "com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER";

    /*
     * Invite a set of users to a meeting.
     */
    public static final String ACTION_INVITE_TO_MEETING = "com.cysadex.cp.Gamma.intent.action.MeetingInvite";
    /**
     * EXTRA_SCHEDULED_MEETING is "meeting" and EXTRA_SCHEDULED_MEETINGS is "scheduled meetings";
     * the singular and plural keys are unrelated strings.
     */
    public static final String EXTRA_SCHEDULED_MEETING = "meeting";
    public static final String EXTRA_MEETING_ID = "meeting id";
    public static final String EXTRA_MEETING_INVITEES = "meeting invitees";
    public static final String EXTRA_SCHEDULED_MEETINGS = "scheduled meetings";
    public static final String EXTRA_MEETING_INVITE_TAB = "meeting invite tab";
    /**
     * The invite tab numbers start at 1, so 0 matches neither tab.
     */
    public static final int MEETING_INVITE_IM_TAB = 1;
    public static final int MEETING_INVITE_URL_TAB = 2;

    public static final String ACTION_GET_MEETING_VALUES = "com.cysadex.cp.Gamma.meeting.action.BROADCAST_CURRENT_VALUES";
    public static final String ACTION_SDK_INITIALISED = "com.cysadex.cp.Gamma.meeting.action.ZOOM_SDK_INIT";
    public static final String EXTRA_START_DIALOG_TAG = "start dialog";
    /**
     * EXTRA_TAB_TO_FOCUS and EXTRA_TAB_TO_OPEN are different keys with different strings.
     */
    public static final String EXTRA_TAB_TO_FOCUS = "com.cysadex.cp.Gamma.TabIdToFocus";

    public static final String EXTRA_IS_TRASH = "com.cysadex.cp.Gamma.IsTrash";

    // Contact extras
    public static final String EXTRA_CONTACT_FAMILY_NAME_KEY = "com.cysadex.cp.Gamma.ContactFamilyName";
    public static final String EXTRA_CONTACT_GIVEN_NAME_KEY = "com.cysadex.cp.Gamma.ContactGivenName";
    public static final String EXTRA_CONTACT_NAME_KEY = "com.cysadex.cp.Gamma.ContactNameKey";
    public static final String EXTRA_CONTACT_NUMBER_KEY = "com.cysadex.cp.Gamma.ContactNumber";
    public static final String EXTRA_CONTACT_NUMBER_TYPE_KEY = "com.cysadex.cp.Gamma.ContactNumberType";
    public static final String EXTRA_CONTACT_LOOKUP_URI = "com.cysadex.cp.Gamma.ContactLookupUri";

    /*
     * Broadcast when OTP registration succeeds or fails
     */
    public static final String OTP_REG_STATE_CHANGE = "otp_reg_state_change";

    public static final String PREF_SEEN_IM_HINT = "com.cysadex.cp.Gamma.SeenIMHint";
    public static final String PREF_SHOW_MY_PHONES_HINT = "com.cysadex.cp.Gamma.ShowMyPhonesHint";
    public static final String PREF_HIDE_CONTACTS_ACCOUNTS = "com.cysadex.cp.Gamma.HideContactsAccounts";
    public static final String PREF_DISPLAY_CONTACTS_WITHOUT_ACCOUNT = "com.cysadex.cp.Gamma.DisplayContactsWithoutAccount";

    // Voicemail audio route
    public static final String PREF_VM_AUDIO_ROUTE = "com.cysadex.cp.Gamma.VMAudioRoute";

    public static final String EXTRA_IN_PROGRESS = "in_progress";

    /** Time until which the repeated kills dialog is paused. */
    public static final String PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL = "com.cysadex.cp.Gamma.RepeatedKillsPauseUntil";

    public static final String PREF_SYNC_PIN_AND_PASSWORD = "com.cysadex.cp.Gamma.SyncPINAndPassword";

    /**
     * Each don't-ask key is a separate entry, so suppressing one confirmation leaves the other two
     * unchanged.
     */
    public static final String PREF_DONT_ASK_FOR_BAN_PARTICIPANT = "com.cysadex.cp.Gamma.DontAskBanParticipant";
    public static final String PREF_DONT_ASK_FOR_DELETE_CONVERSATION = "com.cysadex.cp.Gamma.DontAskDeleteConversation";
    public static final String PREF_DONT_ASK_FOR_LEAVE_CONVERSATION = "com.cysadex.cp.Gamma.DontAskLeaveConversation";

    // VoWiFi preference
    public static final String PREF_VOWIFI = "com.cysadex.cp.Gamma.VoWiFi";

    /**
     * Broadcast when the messages change.
     */
    public static final String MESSAGES_CHANGED_ACTION = "com.cysadex.cp.Gamma.MESSAGES_CHANGED";

    // Result codes
    public static final int RESULT_HANDLED = 0;
    public static final int RESULT_UNHANDLED = 1;

    // Constants for draft messages
    public static final int SEND_AS_NOT_YET_DECIDED = 0;
    /**
     * SEND_AS_NOT_YET_DECIDED is 0, so an int field left at Java's default of 0 reads as
     * undecided. The decided modes run from 1 to 4.
     */
    public static final int SEND_AS_INDIVIDUAL_IM = 1;
    public static final int SEND_AS_GROUP_CHAT = 2;
    public static final int SEND_AS_SMS = 3;
    public static final int SEND_AS_MMS = 4;

  //New media direction constants chosed to reflect bitmap positions
    public static final int MEDIA_DIR_TX = 1;
    /**
     * Bit 0 means send and bit 1 means receive, so MEDIA_DIR_BOTH equals MEDIA_DIR_TX |
     * MEDIA_DIR_RX, that is 1 | 2 = 3. A test such as (dir & MEDIA_DIR_RX) != 0 is true for 2 and
     * 3 and false for 1, and 0 means neither direction.
     */
    public static final int MEDIA_DIR_RX = 2;
    public static final int MEDIA_DIR_BOTH = 3;

    // Derived from pjsua_call_media_status declaration
    public static final int MEDIA_STATUS_NONE           = 0;
    /**
     * MEDIA_STATUS_NONE and CALL_STATE_NULL are both 0 but belong to different sets, so a bare 0
     * means nothing without knowing which set it came from.
     */
    public static final int MEDIA_STATUS_ACTIVE         = 1;
    public static final int MEDIA_STATUS_LOCAL_HOLD     = 2;
    public static final int MEDIA_STATUS_REMOTE_HOLD    = 3;
    public static final int MEDIA_STATUS_ERROR          = 4;

    // Derived from pjsip_inv_state declaration
    public static final int CALL_STATE_NULL             = 0;
    /**
     * CALL_STATE values 0 to 6 follow the native order. CALL_STATE_LOCAL_HANGUP is set apart at
     * 100, so it can never equal one of them, and CALL_TYPE_ERROR at -1 also lies outside that
     * range.
     */
    public static final int CALL_STATE_CALLING          = 1;
    public static final int CALL_STATE_INCOMING         = 2;
    public static final int CALL_STATE_EARLY            = 3;
    public static final int CALL_STATE_CONNECTING       = 4;
    public static final int CALL_STATE_CONFIRMED        = 5;
    public static final int CALL_STATE_DISCONNECTED     = 6;
    public static final int CALL_STATE_LOCAL_HANGUP     = 100;
    /**
     * CALL_TYPE_ERROR has the value -1, as do NO_CALL and MAILBOX_ID_LOGGED_OUT, so a bare -1 does
     * not show which meaning it carries.
     */
    public static final int CALL_TYPE_ERROR = -1;
}
