package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Intent;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.EmergencyCallUtils;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.OutgoingType;
import com.cysadex.call.SipStore;
import com.cysadex.common.Banana;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.compat.DeviceCompatibility;
import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.contacts.ContactManager;
import com.cysadex.contacts.LargeBGContactManager;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.log.Logger;
import com.cysadex.login.expiration.PasswordExpirationNotification;
import com.cysadex.login.expiration.PasswordExpirationPreferences;
import com.cysadex.login.expiration.PasswordExpirationWorker;
import com.cysadex.meeting.AccessionMeetingProcessor;
import com.cysadex.pjsip.PPSData;
import com.cysadex.settings.frontend.VoWiFiHelper;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Engine-side implementation of AccountManagementInterface. Most capability checks pass straight
 * through to the mailbox's COS options. Several also combine the COS answer with native voice, the
 * SIP store, device support or the over-10k-lines flag, so a permission can differ from what the
 * COS alone says.
 */
class AccountManagementInterfaceImpl implements AccountManagementInterface {
    private static final Logger sLog = new Logger(AccountManagementInterfaceImpl.class);

    private final EngineContext mContext;
    private final MailboxManager mMailboxManager;
    private final MailboxDBAdapter mDb;

    AccountManagementInterfaceImpl(
            EngineContext engineContext, MailboxManager mailboxManager, MailboxDBAdapter db) {
        mContext = engineContext;
        mMailboxManager = mailboxManager;
        mDb = db;
    }

    /**
     * Not implemented; the call is only logged.
     */
    @Override
    public void refreshSettings(long mailboxReference, boolean immediate) {
        sLog.d("refreshSettings");
    }

    @Override
    public void checkSession(long mailboxReference) {
        // The session check is handed to the mailbox manager as a kick with this flag; nothing is
        // done here directly.
        mMailboxManager.kick(mailboxReference, WorkRequestManager.KICK_CHECK_SESSION);
    }

    @Override
    public ContentValues getMailboxData(long mailboxReference) {
        return mDb.getMailboxDataContentValues(mailboxReference);
    }

    @Override
    public ContentValues getMailboxData(String number) {
        return mDb.getMailboxDataContentValues(number);
    }

    @Override
    public void enableTranscriptions(long mailboxReference, boolean showStt) {
        // client_changed_show_stt is stored together with show_stt so the row records that the
        // client made the change.
        ContentValues values = new ContentValues(2);
        values.put("client_changed_show_stt", true);
        values.put("show_stt", showStt);
        final Mailbox mailbox = mMailboxManager.getMailbox(mailboxReference);
        // The values are saved before the kick, so whatever the kick triggers reads the new
        // setting.
        mailbox.saveValues(mDb, values);
        mMailboxManager.kick(mailboxReference, WorkRequestManager.KICK_SEND_MAILBOX_COMMANDS);
    }

    @Override
    public void changePassword(long mailboxReference, String oldPassword,
                               String newPassword, KickData.KickCallback callback) {
        sLog.d("Change password");
        // The passwords travel to the mailbox as kick data. The outcome is reported only through
        // the callback, because this method returns nothing.
        ChangePasswordData data = new ChangePasswordData();
        data.setOldPassword(oldPassword);
        data.setNewPassword(newPassword);
        data.setCallback(callback);
        mMailboxManager.kick(mailboxReference, WorkRequestManager.KICK_CHANGE_PASSWORD, data);
    }

    @Override
    public void changeSecurityEmail(long mailboxReference, String newSecurityEmail,
                                    boolean allowEmailLogin, KickData.KickCallback callback) {
        sLog.d("Change security email to ", newSecurityEmail);
        ChangeSecurityEmailData data = new ChangeSecurityEmailData();
        data.setNewSecurityEmail(newSecurityEmail);
        data.newAllowEmailLogin = allowEmailLogin;
        data.setCallback(callback);
        mMailboxManager.kick(mailboxReference, WorkRequestManager.KICK_CHANGE_SECURITY_EMAIL, data);
    }

    @Override
    public void changeAvatar(long mailboxReference, String base64Avatar, KickData.KickCallback callback) {
        sLog.d("Change avatar to ", base64Avatar);
        ChangeAvatarData data = new ChangeAvatarData();
        data.setNewAvatar(base64Avatar);
        data.setCallback(callback);
        mMailboxManager.kick(mailboxReference, WorkRequestManager.KICK_CHANGE_AVATAR, data);
    }

    @Override
    public void updateMailbox(long mailboxReference, ContentValues values) {
        mMailboxManager.getMailbox(mailboxReference).saveValues(mDb, values);
    }

    @Override
    public ContentValues getCurrentMailbox() {
        // The result may be null, and callers must handle that.
        ContentValues currentMailbox = mDb.getCurrentMailbox();

        // If there is no current mailbox in the database, remove any accounts from the
        // Android account store.
        if (currentMailbox == null) {
            mMailboxManager.removeAccountsFromNative();
        }

        return currentMailbox;
    }

    @Override
    public void deleteMailbox(long mailboxReference) {
        sLog.i("Deleting mailbox, id = " + mailboxReference);
        // -1 is the "no mailbox" reference, the same value logout writes to shared preferences, so
        // it is never passed to the database.
        if (mailboxReference != -1) {
            mDb.deleteMailbox(mailboxReference);
        }
    }

    @Override
    public void setCurrentMailbox(long mailboxReference) {
        mDb.setCurrentMailbox(mailboxReference);
    }

    @Override
    public void reconcileCaches() {
        mContext.getCaches().reconcileAllCaches();
    }

    @Override
    public boolean isMessageCachingAllowed(long mailboxId) throws AccountException {
        sLog.i("isMessageCachingAllowed: ", mailboxId);
        return mDb.isMessageCachingAllowed(mailboxId);
    }

    @Override
    public boolean isCometPollingAllowed(long mailboxId) {
        // Any failure, including a missing mailbox or an exception while reading the work thread,
        // yields false.
        boolean cometPollingIsEnabled = false;
        try {
            Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);
            if (mailbox != null) {
                cometPollingIsEnabled =
                        mailbox.getWorkRequestManager().mMainWorkThread.isAutoSyncEnabled(15);
            }
        } catch (Exception e) {
            // If anything goes wrong, treat COMET polling as not allowed.
            sLog.exception("Failed to check whether COMET polling allowed ", e);
        }
        return cometPollingIsEnabled;
    }

    @Override
    public boolean isContactsIntegrationAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isContactsIntegrationAllowed();
    }

    @Override
    public boolean isContactsTabAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isContactsTabAllowed();
    }

    @Override
    public boolean isECMAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isECMAllowed();
    }

    @Override
    public boolean isICMAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isICMAllowed();
    }

    @Override
    public boolean isBCMAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isBCMAllowed();
    }

    @Override
    public boolean isPhoneRemoteAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isPhoneRemoteAllowed();
    }

    @Override
    public boolean isVoicemailAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isVoicemailAllowed();
    }

    @Override
    public boolean isFaxesAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isFaxesAllowed();
    }

    @Override
    public boolean isVoicemailTranscriptionAllowed(long mailboxId) {
        // Defaults to true when the mailbox row has no cos_allow_stt value.
        return DBUtils.getValBool(getMailboxData(mailboxId),
                                  "cos_allow_stt",
                                  true);
    }

    @Override
    public boolean isVoipAllowed(long mailboxId) throws AccountException {
        // VoIP and native voice exclude each other: when native voice is allowed, VoIP reports
        // false whatever the COS says.
        return !isNativeVoiceAllowed(mailboxId) && mMailboxManager.getCosOptions(mailboxId).isVoipAllowed();
    }

    @Override
    public boolean isVideoCallAllowed(long mailboxId) throws AccountException {
        // A video call is allowed only when the COS, the SIP store and the device all
        // allow video calls, and native voice is not in use.
        boolean cosAllowsVideo = mMailboxManager.getCosOptions(mailboxId).isVideoCallAllowed();
        boolean sipStoreAllowsVideo = SipStore.getInstance(mContext).isVideoAllowed();
        boolean deviceSupportsVideo = DeviceCompatibility.isVideoSupported();
        return (cosAllowsVideo &&
                sipStoreAllowsVideo &&
                deviceSupportsVideo &&
                !isNativeVoiceAllowed(mailboxId));
    }

    @Override
    public boolean isCallJumpAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isCallJumpAllowed();
    }

    @Override
    public boolean isTrashAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isTrashAllowed();
    }

    @Override
    public boolean isIMAllowed(long mailboxId) throws AccountException {
        // IM, group IM and integrated SMS are all off for mailboxes that support over 10k lines,
        // regardless of the COS.
        return mMailboxManager.getCosOptions(mailboxId).isIMAllowed() && !supportOver10kLines(mailboxId);
    }

    @Override
    public boolean isGroupIMAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isGroupIMAllowed() && !supportOver10kLines(mailboxId);
    }

    @Override
    public boolean isIntegratedSmsAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isIntegratedSmsAllowed() && !supportOver10kLines(mailboxId);
    }

    @Override
    public boolean useNetworkCallHistory(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).useNetworkCallHistory();
    }

    @Override
    public boolean isPushToCellAllowed(long mailboxId) throws AccountException {
        // Push to cell is also off whenever native voice is in use.
        return mMailboxManager.getCosOptions(mailboxId).isPushToCellAllowed() && !isNativeVoiceAllowed(mailboxId);
    }

    @Override
    public boolean isAttendedCallTransferAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isAttendedCallTransferAllowed();
    }

    @Override
    public boolean isCallHoldAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isCallHoldAllowed();
    }

    @Override
    public boolean isThreeWayCallingAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isThreeWayCallingAllowed();
    }

    @Override
    public boolean isAccessionMeetingAllowed(long mailboxId) throws AccountException {
        return mMailboxManager.getCosOptions(mailboxId).isAccessionMeetingAllowed();
    }

    @Override
    public boolean isNativeVoiceAllowed(long mailboxId) {

        // All three must hold: the COS allows native voice, mailbox data exists, and
        // native_voice_enabled is set, which defaults to true when absent. The COS lookup runs
        // first, so its AccountException is caught here and turns into false.
        try {
            ContentValues mailboxValues = getMailboxData(mailboxId);
            return mMailboxManager.getCosOptions(mailboxId).isNativeVoiceAllowed() &&
                    mailboxValues != null &&
                    DBUtils.getValBool(mailboxValues, "native_voice_enabled", true);
        } catch (AccountException aex) {
            // NO native voice integration is the safest course of action if we don't know what
            // we're dealing with
            return false;
        }
    }

    @Override
    public void logoutAccount(long mailboxId, String displayName) {
        // When LOGOUT is blocked, the method returns before anything is torn down, leaving all
        // state unchanged.
        if (Banana.blocked(mContext, Banana.Peel.LOGOUT)) return;

        sLog.i("Log out account with mailbox id ", mailboxId);

        // If we're a VoWiFi-only client, we need to go back to needing an OTP auth if we
        // connect again in future
        if (BrandingUtils.isVoWiFiOnlyClient()) {
          Constants.putBoolean(mContext, "otpAuthComplete", false);
        }

        // Stop any running contact actions
        ContactManager.stopAllActions();
        LargeBGContactManager.stopAllActions();

        // Stop any contact interceptions.
        LoggedInHelper.stopAllInterceptionsOnLogout(mContext);

        // Tell the Accession Meeting processor about the logout.
        AccessionMeetingProcessor accessionMeetingProcessor = mContext.getAccessionMeetingProcessor();
        if (accessionMeetingProcessor != null) {
            accessionMeetingProcessor.onAccountLogout();
        }

        // If we have VoIP enabled then tell the Comms Client to clear its data so if it
        // restarts it starts cleanly.
        try {
            // An AccountException here only skips the PPS clear; the rest of logout still runs.
            if (isVoipAllowed(mailboxId)) {
                Intent intent = new Intent(mContext, AccessionService.class)
                        .setAction("com.cysadex.cp.Gamma.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
                mContext.startService(intent);
            }
        }
        catch (AccountException e) {
            // Ignore the exception and carry on logging out.
            sLog.i("Account exception logging out.");
        }

        // Tell the Comms Client to log out of IM.
        mContext.startService(new Intent(mContext, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.LOGOUT"));

        // Reset the default tab.
        PrimaryUIManager.clearDefaultTab(mContext);

        // Record the Logout event in analytics agent.
        AnalyticsAgent.logEvent("Logout");

        // Log out the mailbox.
        final Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);

        // When the mailbox object is gone but its database row remains, the only account-specific
        // step is a password intent for the stored number. With no row either, nothing
        // account-specific is done.
        if (mailbox != null) {
            mailbox.logout(mDb, mContext.getMessageListInterface(), displayName);
        } else {
            // mailbox already deleted, make sure to clean up anything that can be left behind
            sLog.d("Unknown mailbox on logout");

            ContentValues mailboxValues = getMailboxData(mailboxId);

            if (mailboxValues != null) {
                String mailboxNumber = mailboxValues.getAsString("number");

                PasswordIntent.get().send(mContext, mailboxId, mailboxNumber, true);
            }
        }

        // lastly, set the current mailbox to 'none'
        MailboxId.setInSharedPrefs(mContext, -1);

        // Mark the next login as a first login.
        Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.FirstLogin", true);

        // Reset the sent flag that determines whether we send the default messaging app request.
        // On the next login it will get requested.
        Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.DefaultMessagingAppRequest", false);

        // Remove cached avatar data.
        Constants.remove(mContext, "avatarPath");
        Constants.remove(mContext, "avatarHash");

        // Remove the cached SIM MCC+MNC values.
        Constants.remove(mContext, "com.cysadex.cp.Gamma.MccMncValues");

        // Clear the VoWifi user defined preferences
        VoWiFiHelper.clearUserPreferences(mContext);

        // Stop the service.
        AccessionService.stopService(mContext);

        // Cancel any periodic tasks related to checking for password expiration
        sLog.i("Canceling password expiration check due to user logging out");
        // The scheduled worker, its stored state and any visible notification are all cleared, so
        // a later login starts without a stale expiry warning.
        PasswordExpirationWorker.cancel();

        PasswordExpirationPreferences passwordExpirationPreferences =
            new PasswordExpirationPreferences(mContext.getBaseContext());
        passwordExpirationPreferences.reset();

        PasswordExpirationNotification passwordExpirationNotification =
            new PasswordExpirationNotification(mContext);
        passwordExpirationNotification.clear();
    }

    @Override
    public boolean getPrimaryPhone(long mailboxId) {
        boolean primaryPhoneFeatureState;

        SipStore sipStore = SipStore.getInstance(mContext);
        PPSData ppsData = sipStore.getPPSData();

        // With no PPS data yet, the user's own mailbox setting is used, defaulting to false. Only
        // PPS data that forbids user control overrides it.
        if (ppsData == null || ppsData.mUserCanSetPrimaryPhone) {
            sLog.d("getPrimaryPhone, user allowed to set");
            primaryPhoneFeatureState = DBUtils.getValBool(
                    getMailboxData(mailboxId),
                    "incoming_primary_phone",
                    false);
        } else {
            sLog.d("getPrimaryPhone, user not allowed to set");
            // user cannot toggle primary phone feature state - get state from PPS
            primaryPhoneFeatureState = ppsData.mPrimaryPhoneSetting;
        }

        return primaryPhoneFeatureState;
    }

    /**
     * Asks the mailbox to upload the critical error logs to SAS.
     */
    @Override
    public void uploadCriticalErrorToSas(long mailboxReference) {
        mMailboxManager.kick(mailboxReference, WorkRequestManager.KICK_UPLOAD_CRITICAL_ERROR_TO_SAS);
    }

    @Override
    public OutgoingType getOutgoingType(long mailboxId) throws AccountException {
        // Work out the appropriate outgoing calls type.
        if (!isCallingAllowed(mailboxId)) {
            // Null means there is no way to place a call at all.
            return null;
        }

        ContentValues mailboxValues = getMailboxData(mailboxId);
        // outgoing_type is stored as an OutgoingType ordinal (see the write below), so reordering
        // the enum changes the meaning of stored rows.
        OutgoingType outgoingType =
                OutgoingType.values()[mailboxValues.getAsInteger("outgoing_type")];

        // Fall back through the outgoing types allowed for this user:
        // VOIP falls back to native (if allowed) or CTD, and CTD falls back to native.
        // If we have to fall back from the mailbox setting, update the mailbox so that
        // we don't have to repeat the process every time.

        // We haven't changed the outgoing type yet
        boolean outgoing_type_changed = false;

        // Example: the stored type is VOIP, and both VoIP and native voice are disallowed, giving
        // CTD. If phone remote is also disallowed, the result is MOBILE. On a device without
        // telephony, the result is null.
        if (outgoingType == OutgoingType.VOIP) {
            if (!isVoipAllowed(mailboxId)) {
                if (isNativeVoiceAllowed(mailboxId)) {
                    outgoingType = OutgoingType.MOBILE;
                } else {
                    outgoingType = OutgoingType.CTD;
                }
                outgoing_type_changed = true;
            }
        }

        // These are separate ifs rather than else-ifs, so a VOIP that fell back to CTD is checked
        // again by the next step.
        if (outgoingType == OutgoingType.CTD) {
            boolean canMakeCTDCalls = isPhoneRemoteAllowed(mailboxId);

            if (!canMakeCTDCalls) {
                outgoingType = OutgoingType.MOBILE;
                outgoing_type_changed = true;
            }
        }

        if (outgoingType == OutgoingType.MOBILE) {
            // If we ended up with a mobile outgoing (either user settings or
            // because of a fallback), but the device doesn't actually support
            // telephony, set the outgoing type to none
            if (!NativeTelephonyUtils.supportsTelephony(mContext)) {
                outgoingType = null;
                outgoing_type_changed = true;
            }
        }

        // If we had to change the outgoing type because of a fallback,
        // update the mailbox values so we don't have to do this again
        if (outgoing_type_changed && outgoingType != null) {
            ContentValues values = new ContentValues(1);
            values.put("outgoing_type", outgoingType.ordinal());
            updateMailbox(mailboxId, values);
        }

        return outgoingType;
    }

    @Override
    public boolean isCallingAllowed(long mailboxId) throws AccountException {
        // If we have any way to make a call then calling is
        // allowed.
        return (isNativeVoiceAllowed(mailboxId) ||
                isVoipAllowed(mailboxId) ||
                isPhoneRemoteAllowed(mailboxId) ||
                NativeTelephonyUtils.supportsTelephony(mContext));
    }

    @Override
    public boolean isCallingPossible(long mailboxId) throws AccountException {
        // Native outgoing calls can only be sent if we have a SIM -
        // it isn't valid for VOIP or CTD
        return ((isNativeVoiceAllowed(mailboxId) && EmergencyCallUtils.hasSIM()) ||
                isVoipAllowed(mailboxId) ||
                isPhoneRemoteAllowed(mailboxId) ||
                EmergencyCallUtils.hasSIM());
    }

    @Override
    public boolean isDirectCallingPossible(long mailboxId) throws AccountException {
        // Direct outgoing calls can only be sent if we have a SIM -
        // it isn't valid for VOIP or CTD
        return ((isNativeVoiceAllowed(mailboxId) && EmergencyCallUtils.hasSIM()) ||
                isVoipAllowed(mailboxId) ||
                EmergencyCallUtils.hasSIM());
    }

    @Override
    public BCMData getBCMData(long mailboxId) throws AccountException {
        return mMailboxManager.getBCMData(mailboxId);
    }

    @Override
    public String getDisplayName(long mailboxId) {
        // This getter and the ones below return null (or false) and log an error when no mailbox
        // exists for the ID.
        Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);
        String displayName = null;
        if (mailbox != null) {
            displayName = mailbox.getDisplayName();
        } else {
            sLog.e("Failed getting mailbox with ID ", mailboxId);
        }
        return displayName;
    }

    @Override
    public String getZoomUserId(long mailboxId) {
        Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);
        String zoomId = null;
        if (mailbox != null) {
            zoomId = mailbox.getWebCollabId();
        } else {
            sLog.e("Failed getting mailbox with ID ", mailboxId);
        }
        return zoomId;
    }

    @Override
    public String getZoomToken(long mailboxId) {
        Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);
        String zoomToken = null;
        if (mailbox != null) {
            zoomToken = mailbox.getWebCollabToken();
        } else {
            sLog.e("Failed getting mailbox with ID ", mailboxId);
        }
        return zoomToken;
    }

    @Override
    public void resetZoomUserIdAndToken(long mailboxId) {
        sLog.i("Resetting Zoom user ID and token");
        Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);
        // The mailbox must exist for this ID; it is dereferenced without a check.
        mailbox.resetWebCollabIdAndToken();
    }

    @Override
    public String getMailboxNumber(long mailboxId) {
        Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);
        String mailboxNumber = null;
        if (mailbox != null) {
            mailboxNumber = mailbox.getNumber();
        } else {
            sLog.e("Failed getting mailbox with ID ", mailboxId);
        }
        return mailboxNumber;
    }

    @Override
    public boolean supportOver10kLines(long mailboxId) {
        Mailbox mailbox = mMailboxManager.getMailbox(mailboxId);
        // Defaults to false when the mailbox is missing, so IM features then depend on the COS
        // alone.
        boolean over10kSupported = false;

        if (mailbox != null) {
            over10kSupported = mailbox.supportOver10kLines();
        } else {
            sLog.e("Failed getting mailbox with ID ", mailboxId);
        }

        return over10kSupported;
    }
}
