/*
 * Holds the subscriber's class-of-service feature flags and password policy. The constructor seeds
 * the flags from stored ContentValues columns. processGetData rebuilds them from a server JSON
 * reply: it scans the SubscribedMashups array for an Accession-style mashup, its bracketed
 * plus-separated options and an optional SimCheck mashup, then combines those options with other
 * server fields. saveValues writes the flags back under the same column names, and validate throws
 * unless click-to-dial remote or an allowed meeting feature remains. Parsing also updates shared
 * preferences, IMHelper's cached IM state, notification channels and a contacts sync.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.util.InvalidSimHelper;
import com.cysadex.vm.common.DBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Class of Service service
 * Indicates things we're allowed to be and do
 */
public class SICos extends MailboxServiceIndication {
    /**
     * Used both when the stored cos_max_num_contacts column is absent and when the server reply
     * omits MaxNumContacts.
     */
    private static final int DEFAULT_MAX_CONTACTS = 1000;

    /**
     * Given the freshly parsed MaxPasswordAge on every processGetData call.
     */
    private final PasswordExpirationHelper mPasswordExpirationHelper;
    /**
     * Consulted only for BCM, which applies when the subscriber is subscribed and neither ECM nor
     * ICM was enabled.
     */
    private final SISubscriberBCM mSISubscriberBCM;
    /**
     * Created in the constructor and used to start a contacts sync whenever the no-phone-service
     * state differs from the value saved in preferences.
     */
    private final ContactsSyncInterfaceImpl mContactsSyncInterface;

    // Indicates whether the user is on an unsupported network or not
    private boolean mIsSimValid;

    /**
     * Set from the noPhoneService mashup option and never read from or written to ContentValues,
     * so it is false until processGetData finds that option in an Accession mashup.
     */
    private boolean mNoPhoneService;

    // Indicates exactly what the user is allowed to do
    boolean mCOSSTTEnabled;
    /**
     * After processGetData, true unless noVOIP or noPhoneService is among the options, and false
     * when no Accession mashup was found.
     */
    private boolean mCOSVoipEnabled;

    /**
     * These four messaging flags are package-visible; processGetData sets them from plain JSON
     * fields whether or not any Accession mashup was found.
     */
    boolean mCacheMsgBodies;
    boolean mDownloadFax;
    boolean mVideoMsgAllowed;
    /**
     * SIDeletedMessages reads this field directly to decide whether its service is supported.
     */
    boolean mUndeleteAllowed;

    /**
     * Each of these flags starts from its stored column; after processGetData it comes from the
     * Accession mashup options combined with server fields, and every one except mCOSAMeetAllowed
     * is forced false when no Accession mashup exists.
     */
    private boolean mCOSVoicemailEnabled;
    private boolean mCOSContactsIntegrationEnabled;
    private boolean mCOSContactsTabEnabled;
    private boolean mCOSPhoneRemoteEnabled;
    private boolean mCOSECMEnabled;
    private boolean mCOSICMEnabled;
    private boolean mCOSBCMEnabled;
    private boolean mCOSVideoCallAllowed;
    private boolean mCOSCallJumpAllowed;
    /**
     * Falls back to 1000 when neither the stored column nor the server's MaxNumContacts supplies a
     * value.
     */
    int mMaxNumContacts;
    private boolean mCOSIMAllowed;
    private boolean mCOSGroupIMAllowed;
    private boolean mCOSIntegratedSmsAllowed;
    private boolean mCOSNetworkCallHistory;
    private boolean mCOSCallHoldAllowed;
    private boolean mCOSCallTransferAllowed;
    private boolean mCOSThreeWayCallingAllowed;
    /**
     * Reset to false by every processGetData and set true only by an AccessionMeeting mashup, with
     * or without options, independently of any Accession mashup.
     */
    private boolean mCOSAMeetAllowed;
    private boolean mCOSNativeVoiceAllowed;

    // Password Policy details
    int mMaxPasswordLength;
    /**
     * None of the password policy values is written by saveValues; they hold Java's default 0
     * until processGetData fills them, with 20 as the default maximum lengths and 1 as the default
     * minimum lengths.
     */
    int mMinPasswordLength;
    int mMaxPINLength;
    int mMinPINLength;
    int mMaxPasswordAge;
    /**
     * Read without an explicit fallback, so a missing PINStrengthMaxRepetition yields 0.
     */
    int mMaxPINCharRepetition;
    int mMinPasswordLetters;
    int mMinPasswordDigits;
    int mMinPasswordSpecialChars;

    private static final Logger sLog = new Logger(SICos.class);

    /**
     * Missing boolean columns default to true for cos_allow_cache and false for every other flag;
     * mIsSimValid, mNoPhoneService and the password policy are left at Java defaults until
     * processGetData runs.
     */
    SICos(EngineContext engineContext,
          long mailboxId,
          String mailboxNumber,
          ContentValues contentValues,
          SISubscriberBCM siSubscriberBCM,
          PasswordExpirationHelper passwordExpirationHelper) {
        super("ClassOfService", engineContext, mailboxId, mailboxNumber);
        mCacheMsgBodies = DBUtils.getValBool(contentValues, "cos_allow_cache", true);
        mCOSSTTEnabled = (DBUtils.getValBool(contentValues, "cos_allow_stt", false));
        mDownloadFax = (DBUtils.getValBool(contentValues, "cos_allow_fax", false));
        mUndeleteAllowed = (DBUtils.getValBool(contentValues, "cos_allow_undelete", false));
        mVideoMsgAllowed = (DBUtils.getValBool(contentValues, "cos_allow_video", false));

        mCOSVoicemailEnabled = (DBUtils.getValBool(contentValues, "cos_allow_voicemail", false));
        mCOSContactsIntegrationEnabled = (DBUtils.getValBool(contentValues, "cos_allow_contacts_integration", false));
        mCOSContactsTabEnabled = (DBUtils.getValBool(contentValues, "cos_allow_contacts_tab", false));
        mCOSPhoneRemoteEnabled = (DBUtils.getValBool(contentValues, "cos_allow_phone_remote", false));
        mCOSVoipEnabled = (DBUtils.getValBool(contentValues, "cos_allow_voip", false));
        mCOSECMEnabled = (DBUtils.getValBool(contentValues, "cos_allow_ecm", false));
        mCOSICMEnabled = (DBUtils.getValBool(contentValues, "cos_allow_icm", false));
        mCOSBCMEnabled = (DBUtils.getValBool(contentValues, "cos_allow_bcm", false));
        mCOSVideoCallAllowed = (DBUtils.getValBool(contentValues, "cos_allow_video_calls", false));
        mCOSCallJumpAllowed = (DBUtils.getValBool(contentValues, "cos_allow_call_jump", false));
        mCOSIMAllowed = (DBUtils.getValBool(contentValues, "cos_allow_im", false));
        mCOSGroupIMAllowed = (DBUtils.getValBool(contentValues, "cos_allow_group_im", false));
        mCOSIntegratedSmsAllowed = (DBUtils.getValBool(contentValues, "cos_allow_integrated_sms", false));
        mCOSNetworkCallHistory = (DBUtils.getValBool(contentValues, "cos_use_network_call_history", false));
        mCOSCallHoldAllowed = (DBUtils.getValBool(contentValues, "cos_allow_call_hold", false));
        mCOSCallTransferAllowed = (DBUtils.getValBool(contentValues, "cos_allow_call_transfer", false));
        mCOSThreeWayCallingAllowed = (DBUtils.getValBool(contentValues, "cos_allow_three_way_calling", false));
        mCOSAMeetAllowed = (DBUtils.getValBool(contentValues, "cos_allow_meeting", false));
        mCOSNativeVoiceAllowed = (DBUtils.getValBool(contentValues, "cos_allow_native_voice", false));

        // getAsInteger returns null for a missing column, which the next line maps to 1000.
        Integer maxContacts = contentValues.getAsInteger("cos_max_num_contacts");
        mMaxNumContacts = (maxContacts == null) ? DEFAULT_MAX_CONTACTS : maxContacts;

        mSISubscriberBCM = siSubscriberBCM;
        mPasswordExpirationHelper = passwordExpirationHelper;
        mContactsSyncInterface = new ContactsSyncInterfaceImpl(engineContext);
    }

    /**
     * Works in three phases: scan SubscribedMashups, then derive the Accession-gated features or
     * clear them, then set messaging and password fields that depend on no mashup. getJSONArray
     * throws JSONException when SubscribedMashups is missing, before any field changes; later
     * reads use opt getters, so absent keys fall back to defaults.
     */
    @Override
    public void processGetData(JSONObject obj,
                               JSONObject headers,
                               boolean sessionExpired) throws JSONException {
        JSONArray mashupsJSONArray = obj.getJSONArray("SubscribedMashups");
        int length = mashupsJSONArray.length();

        // The server only returns mashups whose features the subscriber is allowed to use.
        // Set the default for mCOSAMeetAllowed to false.
        // If the AccessionMeeting mashup is present, set it to true.
        mCOSAMeetAllowed = false;

        // Default to saying the SIM is valid unless a SimCheck mashup says otherwise.
        mIsSimValid = true;
        // Cleared here so that a reply without an Accession mashup leaves it false, since only the
        // Accession branch can set it.
        mNoPhoneService = false;
        // Keeps the first Accession or AccessionMobile match; later matches are logged and
        // ignored.
        String accessionMashup = null;
        // Keeps the last SimCheck match, unlike accessionMashup, which keeps the first.
        String simCheckMashup = null;

        for (int i = 0; i < length; i++) {
            String mashupString = mashupsJSONArray.getString(i);

            // Strip the white space out of the mashup string.
            mashupString = mashupString.replaceAll("\\s", "");
            // Set only when the string contains '[' and ends with ']'; e.g. 'Accession[Vid+CJ]'
            // gives base 'Accession', while plain 'Accession' leaves it null, so the plain-name
            // and with-options checks below never both match one string.
            String mashupBase = null;
            if (mashupString.contains("[") && mashupString.endsWith("]")) {
                mashupBase = mashupString.split("\\[")[0];
            }

            // We're looking for mashups named 'Accession'(-'Mobile'), optionally followed by
            // square brackets containing extra options.
            String thisAccessionMashup = null;
            // Matching is case-insensitive on the whitespace-stripped string; e.g. ' accession
            // mobile ' becomes 'accessionmobile' and counts as AccessionMobile.
            if ("Accession".equalsIgnoreCase(mashupString) ||
                "AccessionMobile".equalsIgnoreCase(mashupString)) {
                sLog.i( "Found simple mashup ", mashupString);
                thisAccessionMashup = mashupString;
            } else if ("Accession".equalsIgnoreCase(mashupBase) ||
                       "AccessionMobile".equalsIgnoreCase(mashupBase)) {
                sLog.i("Found mashup with options ", mashupString);
                thisAccessionMashup = mashupString;
            } else if ("AccessionMeeting".equalsIgnoreCase(mashupString) ||
                       "AccessionMeeting".equalsIgnoreCase(mashupBase)) {
                // AccessionMeeting is tested only after both Accession names fail, so it never
                // becomes the Accession mashup itself.
                sLog.i( "Found AccessionMeeting mashup ", mashupString);
                mCOSAMeetAllowed = true;
            }

            // Also look for the SimCheck mashup, which carries its values as options.
            String thisSimCheckMashup = null;
            // SimCheck is recognised only with brackets, because mashupBase stays null otherwise;
            // a bare 'SimCheck' entry is ignored.
            if ("SimCheck".equalsIgnoreCase(mashupBase)) {
                sLog.i( "Found SimCheck mashup ", mashupString);
                thisSimCheckMashup = mashupString;
            }

            // If we've found a good mashup, remember it.
            if (thisAccessionMashup != null) {
                // We found a good mashup string
                if (accessionMashup == null) {
                    // Only use the first mashup we find, and ignore the rest
                    sLog.d("Found the first instance of a mashup");
                    accessionMashup = thisAccessionMashup;
                } else {
                    sLog.w("Multiple Accession mashups, ignoring ", thisAccessionMashup);
                }
            }

            // Store the SimCheck mashup string and options; the last one found is used.
            if (thisSimCheckMashup != null) {
                simCheckMashup = thisSimCheckMashup;
            }
        }

        // Standalone Accession Meeting is set if there is no Accession mashup but there is an
        // AccessionMeeting mashup.
        Constants.putBoolean(mContext,
                "standalone accession meeting",
                accessionMashup == null && mCOSAMeetAllowed);

        // After scanning through the list of mashups, work out the allowed features.
        if (accessionMashup != null) {
            // We should have found a mashup
            sLog.d("Got an Accession mashup ", accessionMashup);

            // Trim off any leading/trailing spaces and look for mashup options
            accessionMashup = accessionMashup.trim();

            // Per-feature results of option parsing; the int variables act as 0/1 flags, and the
            // parsing loop treats a set flag as an option already seen.
            boolean cosVideoCallAllowed = false;
            int cosCallJumpEnabled = 0;
            boolean cosContactsIntegrationAllowed = false;
            int cosPhoneRemoteEnabled = 0;
            int cosECMEnabled = 0;
            int cosVoicemailEnabled = 0;
            boolean cosIMEnabled = false;
            boolean cosGroupIMEnabled = false;
            boolean cosIntegratedSMSEnabled = false;
            int cosLocalCallHistoryEnabled = 0;
            boolean cosCallHoldEnabled = false;
            boolean cosCallTransferEnabled = false;
            boolean cosThreeWayCallingEnabled = false;
            // These two record that the noVOIP or NativeVoice option was present; below, one turns
            // its feature off and the other turns its feature on.
            int cosVoipDisabled = 0;
            int cosNativeVoiceDisabled = 0;
            // noPhoneService later forces off voicemail, CTD, ECM, ICM, BCM, SMS, network call
            // history, VoIP and NativeVoice, and it can trigger a contacts sync.
            boolean cosNoPhoneService = false;

            // Parse any options at the end.
            if (!accessionMashup.contains("[") || !accessionMashup.endsWith("]")) {
                // No Mashup options so all features are enabled.
                sLog.d("Everything enabled, except for IM, LCH and NativeVoice");
                // Without options every feature set in this block is on, while IM, GroupIM, SMS,
                // LCH, noVOIP, NativeVoice and noPhoneService stay off; e.g. a plain 'Accession'
                // yields VoIP enabled but native voice not allowed.
                cosVideoCallAllowed = true;
                cosCallJumpEnabled = 1;
                cosContactsIntegrationAllowed = true;
                cosPhoneRemoteEnabled = 1;
                cosECMEnabled = 1;
                cosVoicemailEnabled = 1;
                // By default, IM and Integrated SMS are disabled
                cosCallHoldEnabled = true;
                cosCallTransferEnabled = true;
                cosThreeWayCallingEnabled = true;
            } else {
                // Did find some Mashup options
                sLog.d("Mashup has options on the end of it");
                // Takes the text between the first '[' and the final character; e.g.
                // 'Accession[Vid+CTD+noVOIP]' gives 'Vid+CTD+noVOIP'.
                String mashupOptions =
                    accessionMashup.substring(accessionMashup.indexOf('[') + 1,
                                                     accessionMashup.length() - 1);
                // The character class makes '+' a literal separator, so the example splits into
                // 'Vid', 'CTD' and 'noVOIP'.
                String[] optionList = mashupOptions.split("[+]");
                for (String thisOption : optionList) {
                    // Each branch fires only while its flag is still unset; e.g. with 'Vid+Vid'
                    // the first copy sets video calls, and the second reaches the final else and
                    // is logged as unknown or repeated.
                    if (!cosVideoCallAllowed && ("Vid".equalsIgnoreCase(thisOption))) {
                        cosVideoCallAllowed = true;
                    } else if ((cosCallJumpEnabled == 0) &&
                               ("CJ".equalsIgnoreCase(thisOption))) {
                        cosCallJumpEnabled = 1;
                    } else if (!cosContactsIntegrationAllowed &&
                               ("CI".equalsIgnoreCase(thisOption))) {
                        cosContactsIntegrationAllowed = true;
                    } else if ((cosPhoneRemoteEnabled == 0) &&
                               ("CTD".equalsIgnoreCase(thisOption))) {
                        cosPhoneRemoteEnabled = 1;
                    } else if ((cosECMEnabled == 0) &&
                               ("ECM".equalsIgnoreCase(thisOption))) {
                        cosECMEnabled = 1;
                    } else if ((cosVoicemailEnabled == 0) &&
                               ("VVM".equalsIgnoreCase(thisOption))) {
                        cosVoicemailEnabled = 1;
                    } else if (!cosIMEnabled &&
                               ("IM".equalsIgnoreCase(thisOption))) {
                        cosIMEnabled = true;
                    } else if (!cosGroupIMEnabled &&
                               ("GroupIM".equalsIgnoreCase(thisOption))) {
                        cosGroupIMEnabled = true;
                    } else if (!cosIntegratedSMSEnabled &&
                               ("SMS".equalsIgnoreCase(thisOption))) {
                        cosIntegratedSMSEnabled = true;
                    } else if (cosLocalCallHistoryEnabled == 0 &&
                               ("LCH".equalsIgnoreCase(thisOption))) {
                        cosLocalCallHistoryEnabled = 1;
                    } else if ((!cosCallHoldEnabled) &&
                               ("CH".equalsIgnoreCase(thisOption))) {
                        cosCallHoldEnabled = true;
                    } else if ((!cosCallTransferEnabled) &&
                               ("CT".equalsIgnoreCase(thisOption))) {
                        cosCallTransferEnabled = true;
                    } else if ((!cosThreeWayCallingEnabled) &&
                               ("TWC".equalsIgnoreCase(thisOption))) {
                        cosThreeWayCallingEnabled = true;
                    } else if ((cosVoipDisabled == 0) &&
                               ("noVOIP".equalsIgnoreCase(thisOption))) {
                        cosVoipDisabled = 1;
                    } else if ((cosNativeVoiceDisabled == 0) &&
                                    ("NativeVoice".equalsIgnoreCase(thisOption))) {
                        // Presence of NativeVoice is recorded here; further down, a value of 1
                        // allows native voice rather than blocking it.
                        cosNativeVoiceDisabled = 1;
                    // Make sure to keep this else if last
                    } else if ((!cosNoPhoneService) &&
                            ("noPhoneService".equalsIgnoreCase(thisOption))) {
                        cosNoPhoneService = true;
                    } else {
                        sLog.w("Unknown or repeated option \"", thisOption ,"\" in mashup ", accessionMashup);
                    }
                }
            }

            List<String> preauthorisedMarketsAndNetworks = new ArrayList<String>();
            // SimCheck is evaluated only inside this Accession branch; a SimCheck without an
            // Accession mashup leaves mIsSimValid true and leaves the saved values key untouched.
            if (simCheckMashup != null) {
              // Invalid-SIM channels are created only when a SimCheck mashup exists and the
              // platform uses notification channels.
              if (NotificationChannelManager.useNotificationChannels()) {
                NotificationChannelManager.createInvalidSimNotificationChannels(mContext);
              }

              sLog.d("Received SimCheck mashup "+simCheckMashup);
              // e.g. 'SimCheck[A1+B2]' yields 'A1+B2', which is saved whole in preferences and
              // split into two entries for InvalidSimHelper.isSimSupported.
              String mccMncValues = simCheckMashup.substring(simCheckMashup.indexOf('[') + 1,
                      simCheckMashup.length() - 1);
              preauthorisedMarketsAndNetworks.addAll(
                      Arrays.asList(mccMncValues.split("[+]")));
              mIsSimValid =
                      InvalidSimHelper.isSimSupported(mContext, preauthorisedMarketsAndNetworks);
              Constants.putString(mContext, "com.cysadex.cp.Gamma.MccMncValues", mccMncValues);
            }
            else {
              // No SimCheck, so default to everything valid.
              mIsSimValid = true;
              // Removing the key stops values from an earlier SimCheck from outliving a reply that
              // no longer carries one.
              Constants.remove(mContext, "com.cysadex.cp.Gamma.MccMncValues");
            }

            // Now we've parsed the mashup, calculate what functionality we should enable.
            // Make sure we check ALL the relevant data fields to see if we should allow the
            // feature.
            mCOSVoicemailEnabled = ( obj.optBoolean("MessagingAllowed")
                                     && (cosVoicemailEnabled == 1)
                                     && !cosNoPhoneService );
            // CTD needs both server flags ClickToDialAllowed and ClickToDialRemoteAllowed as well
            // as the CTD option; validate depends on this result.
            mCOSPhoneRemoteEnabled = ( obj.optBoolean("ClickToDialAllowed")
                                       && obj.optBoolean("ClickToDialRemoteAllowed")
                                       && (cosPhoneRemoteEnabled == 1)
                                       && !cosNoPhoneService );
            // Logging only, because the flag above already accounts for noPhoneService.
            if (cosPhoneRemoteEnabled == 1 && cosNoPhoneService)
            {
                sLog.i("COS noPhoneService received with CTD. Disabling CTD.");
            }
            // ECM and ICM share IchAvailable and the ECM option but need different IchServiceLevel
            // values, so at most one of them can be true.
            String serviceLevel = obj.optString("IchServiceLevel");
            mCOSECMEnabled = ( obj.optBoolean("IchAvailable")
                               && ("ecm".equalsIgnoreCase(serviceLevel))
                               && (cosECMEnabled == 1)
                               && !cosNoPhoneService );
            // The !mCOSECMEnabled term reads the value just computed, so this assignment has to
            // follow the ECM one.
            mCOSICMEnabled = ( !mCOSECMEnabled && obj.optBoolean("IchAvailable")
                               && ("icm".equalsIgnoreCase(serviceLevel))
                               && (cosECMEnabled == 1)
                               && !cosNoPhoneService );
            // BCM is a fallback that ignores the mashup options and relies on SISubscriberBCM; it
            // applies only when neither ECM nor ICM is on.
            mCOSBCMEnabled = ( !mCOSECMEnabled && !mCOSICMEnabled && mSISubscriberBCM.isSubscribed()
                               && !cosNoPhoneService );
            // Contacts integration and video calls follow the options alone, with no server field
            // or noPhoneService check.
            mCOSContactsIntegrationEnabled = cosContactsIntegrationAllowed;
            mCOSVideoCallAllowed = cosVideoCallAllowed;

            // Call jump also needs the server's IctAllowed flag; noPhoneService is not part of
            // this condition.
            mCOSCallJumpAllowed = (obj.optBoolean("IctAllowed") && (cosCallJumpEnabled == 1));

            // GroupIM and SMS both depend on IM; e.g. options 'GroupIM+SMS' without 'IM' leave all
            // three false.
            if (cosGroupIMEnabled && !cosIMEnabled) {
                sLog.i("CoS allows GroupIM but not IM, forcing GroupIM to false");
                cosGroupIMEnabled = false;
            }

            if (cosIntegratedSMSEnabled && !cosIMEnabled) {
                sLog.i("CoS allows SMS but not IM, forcing SMS to false");
                cosIntegratedSMSEnabled = false;
            }

            mCOSIMAllowed = cosIMEnabled;
            mCOSGroupIMAllowed = cosGroupIMEnabled;
            // SMS is also blocked by noPhoneService, while IM and GroupIM are not.
            mCOSIntegratedSmsAllowed = (cosIntegratedSMSEnabled && !cosNoPhoneService);
            if (cosIntegratedSMSEnabled && cosNoPhoneService) {
                sLog.i("COS noPhoneService received with SMS. Disabling SMS.");
            }

            // Also reset the cached isIMEnabled settings if IM/SMS support changes
            boolean isIMSettingChanged = (cosIMEnabled != IMHelper.isIMEnabled(mContext) ||
                                          cosGroupIMEnabled != IMHelper.isGroupIMEnabled(mContext) ||
                                          cosIntegratedSMSEnabled != IMHelper.isIntegratedSmsEnabled(mContext));

            // The comparison uses the option values after the IM dependency adjustments and
            // without the noPhoneService check, so the SMS side can differ from
            // mCOSIntegratedSmsAllowed; IMHelper's cached state is reset whenever any of the three
            // differs.
            if (isIMSettingChanged) {
                sLog.i("IM support may have changed");
                IMHelper.resetIMEnabled();
            }

            // Network call history is the inverse of the LCH option: with LCH present it is off,
            // and without it it follows CallLogEnabled.
            mCOSNetworkCallHistory = (obj.optBoolean("CallLogEnabled") &&
                                      (cosLocalCallHistoryEnabled == 0) &&
                                      !cosNoPhoneService);

            if (cosLocalCallHistoryEnabled == 1 && cosNoPhoneService)
            {
                sLog.i("COS noPhoneService received with LCH. Disabling LCH.");
            }

            // Hold, transfer and three-way calling follow the options alone.
            mCOSCallTransferAllowed = cosCallTransferEnabled;
            mCOSCallHoldAllowed = cosCallHoldEnabled;
            mCOSThreeWayCallingAllowed = cosThreeWayCallingEnabled;

            // VoIP is on by default and turned off by noVOIP or noPhoneService.
            mCOSVoipEnabled = ((cosVoipDisabled == 0) && !cosNoPhoneService);
            if (cosVoipDisabled == 0 && cosNoPhoneService)
            {
                sLog.i("COS noPhoneService received but not NoVoIP. Disabling VoIP.");
            }

            // Unlike VoIP, native voice is off by default and turned on only by the NativeVoice
            // option.
            mCOSNativeVoiceAllowed = ((cosNativeVoiceDisabled == 1) && !cosNoPhoneService);
            if (cosNativeVoiceDisabled == 1 && cosNoPhoneService) {
                sLog.i("COS noPhoneService received with NativeVoice. Disabling NativeVoice.");
            }

            // Do not allow contacts tab to be disabled by the server
            mCOSContactsTabEnabled = true;

            mNoPhoneService = cosNoPhoneService;

            // Compares with the value saved from the previous reply, false if none was saved; a
            // change in either direction starts a contacts sync for the mailbox id held in shared
            // preferences, and the preference is written only after this comparison so that each
            // change is seen.
            if (Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.NoPhoneService", false) != mNoPhoneService) {
                long mailboxId = MailboxId.getFromSharedPrefs(mContext);
                mContactsSyncInterface.triggerContactsSync(mailboxId, false);
                if (mNoPhoneService) {
                    sLog.i("COS noPhoneService received. BG Contacts phone numbers will be deleted.");
                }
            }

            Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.NoPhoneService", mNoPhoneService);

            // Concatenates a label for each enabled feature into one log line; LocalCallHistory
            // appears when LCH was given and network call history is off.
            sLog.i("COS allows:",
                    mCOSVoipEnabled ? " VoIP" : "",
                    mCOSVoicemailEnabled ? " VM" : "",
                    mCOSPhoneRemoteEnabled ? " CTD" : "",
                    mCOSECMEnabled ? " ECM" : "",
                    mCOSICMEnabled ? " ICM" : "",
                    mCOSBCMEnabled ? " BCM" : "",
                    mCOSContactsIntegrationEnabled ? " CP-Contacts" : "",
                    mCOSVideoCallAllowed ? " Video" : "",
                    mCOSCallJumpAllowed ? " CallJump" : "",
                    mCOSIMAllowed ? " IM" : "",
                    mCOSGroupIMAllowed ? " GroupIM" : "",
                    mCOSIntegratedSmsAllowed ? " SMS" : "",
                    mCOSNetworkCallHistory ? " NetworkCallHistory" : (cosLocalCallHistoryEnabled == 1)?" LocalCallHistory":"",
                    mCOSCallHoldAllowed ? " CallHold" : "",
                    mCOSCallTransferAllowed ? " CallTransfer" : "",
                    mCOSThreeWayCallingAllowed ? " ThreeWayCalling" : "",
                    mCOSAMeetAllowed ? " AMeet" : "",
                    mCOSNativeVoiceAllowed ? " NativeVoice" : "",
                    mNoPhoneService ? " NoPhoneService" : "");
        } else {
            // If there's no Accession mashup, don't allow any of the Accession features
            sLog.i("Not found relevant mashup");

            // mCOSAMeetAllowed keeps its value from the scan, so a meeting-only reply can still
            // pass validate; mIsSimValid and mNoPhoneService keep the values reset at the start of
            // the method.
            mCOSCallJumpAllowed = false;
            mCOSContactsIntegrationEnabled = false;
            mCOSContactsTabEnabled = false;
            mCOSECMEnabled = false;
            mCOSICMEnabled = false;
            mCOSBCMEnabled = false;
            mCOSNetworkCallHistory = false;
            mCOSPhoneRemoteEnabled = false;
            mCOSVideoCallAllowed = false;
            mCOSVoicemailEnabled = false;
            mCOSVoipEnabled = false;
            mCOSIMAllowed = false;
            mCOSGroupIMAllowed = false;
            mCOSIntegratedSmsAllowed = false;
            mCOSCallHoldAllowed = false;
            mCOSCallTransferAllowed = false;
            mCOSThreeWayCallingAllowed = false;
            mCOSNativeVoiceAllowed = false;
        }


        // Messaging related fields
        mCacheMsgBodies = obj.optBoolean("VvmAllowCache", true);
        // STT is on whenever the reply carries a non-empty SttProfileName.
        String sttName = obj.optString("SttProfileName", null);
        mCOSSTTEnabled = sttName != null && sttName.length() > 0;// Voice-To-Text support
        // The comparison with 'pdf' is case-sensitive, so any other FaxContentFormat, or none,
        // disables fax download.
        mDownloadFax = "pdf".equals(obj.optString("FaxContentFormat")); // Fax support
        mVideoMsgAllowed = obj.optBoolean("VideoMessagingAllowed", false);

        // Undelete is allowed if read messages are kept in the trash
        int trashReadExpiryTime = obj.optInt("TrashReadExpiryTime", 0);
        sLog.d(mMailboxNumber, " Trash read expiry time is ", trashReadExpiryTime);
        // Any non-zero TrashReadExpiryTime, negative included, allows undelete; a missing value
        // gives 0 and disables it.
        mUndeleteAllowed = (trashReadExpiryTime != 0);

        // Password policy related fields
        mMaxPasswordLength = obj.optInt("MaxPasswordLength", 20);
        mMinPasswordLength = obj.optInt("MinPasswordLength", 1);
        mMaxPINLength = obj.optInt("MaxPINLength", 20);
        mMinPINLength = obj.optInt("MinPINLength", 1);
        mMaxPasswordAge = obj.optInt("MaxPasswordAge", 0);

        // Password-expired channels depend only on the length fields being present, so
        // MaxPasswordAge alone does not create them.
        if (NotificationChannelManager.useNotificationChannels()
                && (obj.opt("MaxPasswordLength") != null
                    || obj.opt("MinPasswordLength") != null)) {
          NotificationChannelManager.createPasswordExpiredNotificationChannels(mContext);
        }

        // Runs on every reply with the parsed age, which is 0 when MaxPasswordAge is absent.
        mPasswordExpirationHelper.compare(mMaxPasswordAge);
        mMaxPINCharRepetition = obj.optInt("PINStrengthMaxRepetition");
        mMinPasswordLetters = obj.optInt("PasswordStrengthMinLetters", 0);
        mMinPasswordDigits = obj.optInt("PasswordStrengthMinDigits", 0);
        mMinPasswordSpecialChars = obj.optInt("PasswordStrengthMinSpecChars", 0);
        // Replaces the stored contact limit with the server's, or with 1000 when the reply omits
        // it.
        mMaxNumContacts = obj.optInt("MaxNumContacts", DEFAULT_MAX_CONTACTS);
    }

    /**
     * Uses the same column names the constructor reads; mIsSimValid, mNoPhoneService and the
     * password policy are not written.
     */
    @Override
    void saveValues(ContentValues values) {
        sLog.i("Putting COS settings into provided ContentValues object");
        values.put("cos_allow_cache", mCacheMsgBodies);
        values.put("cos_allow_stt", mCOSSTTEnabled);
        values.put("cos_allow_fax", mDownloadFax);
        values.put("cos_allow_video", mVideoMsgAllowed);
        values.put("cos_allow_undelete", mUndeleteAllowed);
        values.put("cos_allow_contacts_integration", mCOSContactsIntegrationEnabled);
        values.put("cos_allow_contacts_tab", mCOSContactsTabEnabled);
        values.put("cos_allow_phone_remote", mCOSPhoneRemoteEnabled);
        values.put("cos_allow_voicemail", mCOSVoicemailEnabled);
        values.put("cos_allow_voip", mCOSVoipEnabled);
        values.put("cos_allow_ecm", mCOSECMEnabled);
        values.put("cos_allow_icm", mCOSICMEnabled);
        values.put("cos_allow_bcm", mCOSBCMEnabled);
        values.put("cos_allow_video_calls", mCOSVideoCallAllowed);
        values.put("cos_allow_call_jump", mCOSCallJumpAllowed);
        values.put("cos_max_num_contacts", mMaxNumContacts);
        values.put("cos_allow_im", mCOSIMAllowed);
        values.put("cos_allow_group_im", mCOSGroupIMAllowed);
        values.put("cos_allow_integrated_sms", mCOSIntegratedSmsAllowed);
        values.put("cos_use_network_call_history", mCOSNetworkCallHistory);
        values.put("cos_allow_call_hold", mCOSCallHoldAllowed);
        values.put("cos_allow_call_transfer", mCOSCallTransferAllowed);
        values.put("cos_allow_three_way_calling", mCOSThreeWayCallingAllowed);
        values.put("cos_allow_meeting", mCOSAMeetAllowed);
        values.put("cos_allow_native_voice", mCOSNativeVoiceAllowed);
    }

    /**
     * Validate the data we've received
     * The user can use the app if click-to-dial is allowed, or if Accession Meeting is allowed
     * both by the COS and by the branding.
     */
    @Override
    protected void validate() throws VVMException {
        // e.g. a reply with only an AccessionMeeting mashup leaves CTD off, so the app is allowed
        // only if the Koin-provided BrandingUtils permits meetings; when CTD is on,
        // short-circuiting skips that lookup.
        boolean canUseApp =
                (
                    mCOSPhoneRemoteEnabled
                 || (mCOSAMeetAllowed && KoinJavaComponent.get(BrandingUtils.class).isAccessionMeetingAllowed())
                );

        if (canUseApp) {
            sLog.i("Validated COS data - app is allowed");
        }
        else {
            sLog.e("User not allowed to use app");
            throw new VVMNotAllowedException();
        }
    }

    boolean isCOSECMEnabled() {
        return mCOSECMEnabled;
    }

    boolean isCOSICMEnabled() {
        return mCOSICMEnabled;
    }

    boolean isVoicemailEnabled() {
        return mCOSVoicemailEnabled;
    }

    boolean isVoipEnabled() {
        return mCOSVoipEnabled;
    }

    /**
     * Can be true even when no Accession mashup exists.
     */
    boolean isAMeetAllowed() {
        return mCOSAMeetAllowed;
    }

    /**
     * The constructor does not set this field, so it reads false until processGetData has run.
     */
    boolean isSimValid() {
        return mIsSimValid;
    }

    /**
     * True only when the NativeVoice option was present and noPhoneService was not.
     */
    boolean isNativeVoiceAllowed() {
        return mCOSNativeVoiceAllowed;
    }
}
