package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.OutgoingType;
import com.cysadex.common.BrandingUtils;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.util.CloseableUtils;

import org.koin.java.KoinJavaComponent;

/**
 * Allow certain CoS options to be cached, rather than continually re-calculating
 * them from the DB (the DB may change only occasionally, but we'll need to
 * query these values very frequently).
 */
public class CosOptions {
    private final EngineContextInterface mContext;

    private final long mMailboxId;

    private final MailboxDBAdapter mDBAdapter;
    private final boolean mUseEAS;

    /**
     * Refreshed on every populate and sent as the user name when the SIP service is started.
     */
    private String mMailboxNumber;

    /**
     * Each cached flag is written only by populateValues, so the getters never touch the DB and
     * reflect its state as of the last populate.
     */
    private boolean mCachedAllowVM;
    private boolean mCachedAllowVoip;
    private boolean mCachedAllowPR;
    private boolean mCachedAllowFaxes;
    private boolean mCachedAllowECM;
    private boolean mCachedAllowICM;
    private boolean mCachedAllowBCM;
    private boolean mCachedAllowCT;
    private boolean mCachedAllowCCI;
    private boolean mCachedAllowMsgCaching;
    private boolean mCachedAllowCallJump;
    private boolean mCachedAllowTrash;
    private boolean mCachedAllowVideoCalls;
    private boolean mCachedAllowVideoMessaging;
    private boolean mCachedAllowIM;
    private boolean mCachedAllowGroupIM;
    private boolean mCachedAllowIntegratedSms;
    private boolean mCachedUseNetworkCallHistory;
    private boolean mCachedAllowAttendedCallTransfer;
    private boolean mCachedAllowPushToCell;
    private boolean mCachedAllowCallHold;
    private boolean mCachedAllowTWC;
    private boolean mCachedAllowAMeet;
    private boolean mCachedAllowNativeVoice;

    private static final Logger sLog = new Logger(CosOptions.class);
    
    /**
     * Populates every flag before returning, so the getters are valid as soon as the object
     * exists. This may also delete stored messages for the mailbox as a side effect.
     */
    public CosOptions(EngineContextInterface context,
                      long mailboxId,
                      boolean useEAS)
    {
        mMailboxId = mailboxId;
        mContext = context;
        mDBAdapter = mContext.getDb();
        mUseEAS = useEAS;

        populateValues();
    }

    public boolean isVoicemailAllowed()
    {

        return mCachedAllowVM;
    }

    /**
     * Does the class of service allow VoIP?
     *
     * @return true if allowed, false if not
     */
    public boolean isVoipAllowed() {
        return mCachedAllowVoip;
    }

    public boolean isPhoneRemoteAllowed()
    {
        return mCachedAllowPR;
    }

    public boolean isECMAllowed()
    {
        return mCachedAllowECM;
    }

    public boolean isICMAllowed()
    {
        return mCachedAllowICM;
    }

    public boolean isBCMAllowed()
    {
        return mCachedAllowBCM;
    }

    public boolean isContactsTabAllowed()
    {
        return mCachedAllowCT;
    }

    public boolean isCallJumpAllowed()
    {
        return mCachedAllowCallJump;
    }

    public boolean isTrashAllowed() {
        return mCachedAllowTrash;
    }

    public boolean isVideoCallAllowed() { return mCachedAllowVideoCalls; }

    public boolean isContactsIntegrationAllowed()
    {
        return mCachedAllowCCI;
    }

    public boolean isMessageCachingAllowed()
    {
        return mCachedAllowMsgCaching;
    }

    /**
     * Does the class of service allow basic (i.e. one-to-one) IM?
     *
     * @return true if allowed, false if not
     */
    public boolean isIMAllowed() {
        return mCachedAllowIM;
    }

    /**
     * Does the class of service allow Group IM specifically?  Note
     * that this is in addition to isIMAllowed; as far as this function
     * directly is concerned IM may be allowed or not.
     *
     * @return true if allowed, false if not
     */
    public boolean isGroupIMAllowed() {
        return mCachedAllowGroupIM;
    }

    /**
     * Does the class of service allow integrated SMS?
     *
     * @return true if allowed, false if not
     */
    public boolean isIntegratedSmsAllowed() {
        return mCachedAllowIntegratedSms;
    }

    public boolean useNetworkCallHistory() {
        return mCachedUseNetworkCallHistory;
    }

    /**
     * Does the class of service allow Attended Call Transfer?
     *
     * @return true if allowed, false if not
     */
    public boolean isAttendedCallTransferAllowed() {
        return mCachedAllowAttendedCallTransfer;
    }

    /**
     * Does the class of service allow use of the Push To Cell feature?
     *
     * @return true if allowed, false if not
     */
    public boolean isPushToCellAllowed() {
        return mCachedAllowPushToCell;
    }

    /**
     * Does the class of service allow Call Hold?
     *
     * @return true if allowed, false if not
     */
    public boolean isCallHoldAllowed() {
        return mCachedAllowCallHold;
    }

    /**
     * Does the class of service allow Three Way Calling?
     *
     * @return true if allowed, false if not
     */
    public boolean isThreeWayCallingAllowed() {
        return mCachedAllowTWC;
    }


    /**
     * Does the class of service allow Accession Meeting service?
     *
     * @return true if allowed, false if not
     */
    public boolean isAccessionMeetingAllowed() {
        return mCachedAllowAMeet;
    }

    /**
     * Does the class of service allow use of the Native Voice feature?
     *
     * @return true if allowed, false if not
     */
    public boolean isNativeVoiceAllowed() {
        return mCachedAllowNativeVoice;
    }

    /**
     * Is voicemail allowed and does the mailbox hold any fax messages?
     *
     * @return true if allowed, false if not
     */
    public boolean isFaxesAllowed()
    {
        return mCachedAllowFaxes;
    }
    
    /**
     * Recomputes all flags from the DB, then broadcasts and starts or stops services according to
     * what changed.
     */
    public void rePopulateStore()
    {
        sLog.d("re-populating store");
        // The old mask and flags must be captured before populateValues, because it overwrites
        // every cached field.
        int oldCosValue = convertCosToInt();

        // Note the current VoIP, Native Voice and IM allowed state so we can
        // compare it with the state we get after refreshing the CoS options.
        boolean oldVoipAllowed = this.mCachedAllowVoip;
        boolean oldNativeVoiceAllowed = this.mCachedAllowNativeVoice;
        boolean oldImAllowed = this.mCachedAllowIM;

        // populate values
        populateValues();

        // then get values again, and compare
        int newCosValue = convertCosToInt();
        boolean voipHasChanged = oldVoipAllowed != this.mCachedAllowVoip;
        boolean nativeVoiceHasChanged = oldNativeVoiceAllowed != this.mCachedAllowNativeVoice;

        // Only flags packed by convertCosToInt are compared. Fax availability is not in the mask,
        // so a change to it alone sends no broadcast.
        if (oldCosValue != newCosValue) {
            sLog.i("Cos options have changed - broadcast intent to update UI");

            Intent intentCosOptionsChanged = new Intent()
                    .setAction("com.cysadex.cp.Gamma.COS_CHANGED")
                    .putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);

            // This is a local broadcast, so only receivers in this process get it.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentCosOptionsChanged);

            // track that Cos has changed
            AnalyticsAgent.logServiceEvent("SYS EAS CoS change");
        }

        else
        {
            sLog.i("Cos options have not changed, no need to update");
        }

        // If VoIP allowed status has changed, set up or clear the SIP stack
        // as appropriate.  If Native Voice is newly allowed, also set the
        // preferred outgoing call method.
        if (voipHasChanged) {
            // If VoIP is now allowed, and it wasn't before, we need to start the SIP stack.
            if (this.mCachedAllowVoip) {
                // If Native Voice isn't allowed, then Softphone is always the preferred
                // method, so set that.
                if (!this.mCachedAllowNativeVoice) {
                    // The outgoing type is saved before the SIP service is started. When Native
                    // Voice is allowed, the saved outgoing type is not changed here.
                    ContentValues values = new ContentValues(1);
                    values.put("outgoing_type",
                               OutgoingType.VOIP.ordinal());
                    Mailbox mbx = mContext.getMailboxManager().
                                                  getMailbox(mMailboxId);
                    mbx.saveValues(mDBAdapter, values);
                }
                sLog.d("Starting SIP Service as allowed VoIP");
                Intent serviceIntent = new Intent(mContext, AccessionService.class);
                serviceIntent.setAction("com.cysadex.cp.Gamma.call.action.LOGGED_IN");
                // populateValues has just refreshed mMailboxNumber.
                serviceIntent.putExtra("user_name", mMailboxNumber);
                mContext.startService(serviceIntent);
            }
            // If VoIP is now not allowed, then clear the current PPS data, and
            // unregister.
            else {
                sLog.d("Unregister as not allowed VoIP");
                Intent serviceIntent = new Intent(mContext, AccessionService.class);
                serviceIntent.setAction("com.cysadex.cp.Gamma.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
                mContext.startService(serviceIntent);
            }

        }

        // If Native Voice is newly allowed, then set the preferred outgoing
        // call method to Native Voice.
        if (nativeVoiceHasChanged) {
            // This runs independently of the VoIP block above. When Native Voice is withdrawn, the
            // saved outgoing type is left unchanged.
            if (this.mCachedAllowNativeVoice) {
                sLog.d("Native Voice setting has changed from not allowed to allowed");

                // Set the preferred outgoing call method to Native Voice.
                ContentValues values = new ContentValues(1);
                values.put("outgoing_type",
                           OutgoingType.MOBILE.ordinal());
                Mailbox mbx = mContext.getMailboxManager().
                                              getMailbox(mMailboxId);
                mbx.saveValues(mDBAdapter, values);
            } else {
                sLog.d("Native Voice setting has changed from allowed to not allowed");
            }
        }

        // If the IM allowed state has changed, we need to do something - tbc
        if (oldImAllowed != this.mCachedAllowIM)
        {
            sLog.w("IM allowed state has changed - no code to support that yet");
        }
    }

    /**
     * Reads one mailbox row and recomputes every flag. Order matters: video calls read
     * mCachedAllowVoip, and voiceAllowed reads both VoIP and Native Voice, so those must be
     * assigned first.
     */
    private void populateValues()
    {
        sLog.d("Calculating config values");
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        // get mailbox details
        Cursor mailboxes = null;
        try {
            mailboxes = mDBAdapter.getMailboxData(mMailboxId);
            mailboxes.moveToFirst();

            mMailboxNumber = mailboxes.getString(mailboxes.getColumnIndex("number"));

            // Several of the following are forced off unless EAS is being used.
            mCachedAllowVM = mUseEAS && calcValueToCache(mailboxes, "cos_allow_voicemail", false);
            // Phone remote and video messaging require EAS but default to true, so with EAS only
            // the CoS column decides.
            mCachedAllowPR = mUseEAS && calcValueToCache(mailboxes, "cos_allow_phone_remote", true);
            mCachedAllowECM = mUseEAS && calcValueToCache(mailboxes, "cos_allow_ecm", false);
            mCachedAllowICM = mUseEAS && calcValueToCache(mailboxes, "cos_allow_icm", false);
            mCachedAllowBCM = mUseEAS && calcValueToCache(mailboxes, "cos_allow_bcm", false);
            mCachedAllowCT = calcValueToCache(mailboxes, "cos_allow_contacts_tab", false);
            mCachedAllowCCI = mUseEAS && calcValueToCache(mailboxes, "cos_allow_contacts_integration", false);
            // The PJSUA check sits outside calcValueToCache, so VoIP is false whenever the SIP
            // stack did not initialise, whether or not EAS is used.
            mCachedAllowVoip = calcValueToCache(mailboxes, "cos_allow_voip", brandingUtils.isSoftphoneAllowed())
                            && PJSUA.isSuccessfullyInitialized();
            // The default needs telephony support and API level 23 (Android M) or later. Without
            // EAS the flag is forced false.
            mCachedAllowNativeVoice = mUseEAS && calcValueToCache(mailboxes, "cos_allow_native_voice",
                                                                  NativeTelephonyUtils.supportsTelephony(mContext) &&
                                                                  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
            // This one ignores mUseEAS: the column is read for every mailbox, and only a value of
            // 1 allows caching.
            mCachedAllowMsgCaching = mailboxes.getInt(mailboxes.getColumnIndex("cos_allow_cache")) == 1;
            sLog.d("Does COS allow message caching? ", mCachedAllowMsgCaching);
            // Video call settings.
            // Video calls will only be allowed if VoIP and video calls are
            // allowed by branding and video calls are allowed by the CoS.
            mCachedAllowVideoCalls = calcValueToCache(mailboxes,
                                                      "cos_allow_video_calls",
                                                      brandingUtils.isVideoCallsAllowed() &&
                                                      mCachedAllowVoip);
            // Because its default includes mCachedAllowVoip, video calls can never be true while
            // VoIP is off.
            sLog.d("Does CoS allow video calls? ", mCachedAllowVideoCalls);
            mCachedAllowVideoMessaging = mUseEAS && calcValueToCache(mailboxes, "cos_allow_video", true);
            sLog.d("Does CoS allow video messaging? ", mCachedAllowVideoMessaging);
            // This is read directly, so no branding default applies; it needs EAS and a column
            // value of exactly 1.
            mCachedAllowTrash = mUseEAS && mailboxes.getInt(mailboxes.getColumnIndex("cos_allow_undelete")) == 1;
            sLog.d("Does CoS allow trash? ", mCachedAllowTrash);
            mCachedAllowIM = calcValueToCache(mailboxes, "cos_allow_im", false);
            mCachedAllowGroupIM = calcValueToCache(mailboxes, "cos_allow_group_im", false);
            mCachedUseNetworkCallHistory = mUseEAS && calcValueToCache(mailboxes, "cos_use_network_call_history", false);
            // Only allow the use of voice call features if either VoIP or Native Voice
            // are enabled.
            boolean voiceAllowed = mCachedAllowVoip || mCachedAllowNativeVoice;
            // voiceAllowed must already hold the final VoIP and Native Voice values, because call
            // jump, push-to-cell, attended transfer, hold and three-way calling all include it in
            // their default. Attended transfer needs both call_transfer_allowed and
            // cos_allow_call_transfer; push-to-cell reads only the first.
            mCachedAllowIntegratedSms = calcValueToCache(mailboxes, "cos_allow_integrated_sms", false);
            // The call jump option is allowed if EAS is supported, and it's enabled in branding.xml
            // and voice options are allowed.
            mCachedAllowCallJump = mUseEAS && calcValueToCache(mailboxes, "cos_allow_call_jump",
                                                               brandingUtils.isCallJumpAllowed() && voiceAllowed);
            // The push to cell feature is allowed unless disabled in branding.xml or voice options
            // have been disabled.
            mCachedAllowPushToCell = calcValueToCache(mailboxes, "call_transfer_allowed",
                                                      brandingUtils.isPushToCellAllowed() &&
                                                      voiceAllowed);
            // The attended call transfer feature is allowed unless disabled in branding.xml
            // or the CoS, or voice options have been disabled.
            mCachedAllowAttendedCallTransfer = calcValueToCache(mailboxes,
                                                                "call_transfer_allowed",
                                                                "cos_allow_call_transfer",
                                                                brandingUtils.isAttendedCallTransferAllowed() &&
                                                                voiceAllowed);
            // The call hold feature is allowed unless disabled in branding.xml or the CoS,
            // or voice options have been disabled.
            mCachedAllowCallHold = calcValueToCache(mailboxes, "cos_allow_call_hold",
                                                    brandingUtils.isCallHoldAllowed() &&
                                                    voiceAllowed);
            // Three-way calling, like hold, is not gated on EAS. Without EAS it equals the
            // branding value AND voiceAllowed.
            mCachedAllowTWC = calcValueToCache(mailboxes, "cos_allow_three_way_calling",
                                               brandingUtils.isThreeWayCallingAllowed() &&
                                               voiceAllowed);
            // Meetings are defaulted from branding alone, not from voiceAllowed.
            mCachedAllowAMeet = calcValueToCache(mailboxes, "cos_allow_meeting",
                                                 brandingUtils.isAccessionMeetingAllowed());
        }
        finally
        {
            // The cursor is closed in finally so a failed read does not leak it; the message query
            // below opens its own cursor.
            CloseableUtils.safeClose(mailboxes);
        }

        // if voicemail is not allowed, ensure all stored messages are deleted
        if (!mCachedAllowVM)
        {
            sLog.i("Removing any stored messages for ", mMailboxId);
            // This check runs on every populate, including at construction, and not only when
            // voicemail changes to disallowed.
            mDBAdapter.deleteAllMessagesForMailbox(mMailboxId);
        }

        // Work out FAX allowed locally
        Cursor msgs = mDBAdapter.getMessageListWithType(mMailboxId,
                                                        1,
                                                        2);
        try
        {
            int messageCount = msgs.getCount();
            mCachedAllowFaxes = mCachedAllowVM && messageCount > 0;
        }
        finally
        {
            CloseableUtils.safeClose(msgs);
        }
    }

    /**
     * The CoS column is read only when EAS is in use; otherwise the result is just bchValue. With
     * EAS the column must be exactly 1: a value of 1 with bchValue true gives true, and 0 or 2
     * gives false.
     */
    private boolean calcValueToCache(Cursor cursor,
                                     String strField,
                                     boolean bchValue)
    {
        int colId = cursor.getColumnIndex(strField);

        // treated as allowed if EAS is not in use for the mailbox
        boolean cosValue = !mUseEAS || cursor.getInt(colId) == 1;

        sLog.d("Is ", strField, " supported? Cos is: ", cosValue,
               " branded values is: ", bchValue);

        return cosValue && bchValue;
    }

    /**
     * Two-column variant. With EAS both columns must be 1 and bchValue true; without EAS the
     * result is bchValue.
     */
    private boolean calcValueToCache(Cursor cursor,
                                     String strField1,
                                     String strField2,
                                     boolean bchValue)
    {
        int colId1 = cursor.getColumnIndex(strField1);

        // treated as allowed if EAS is not in use for the mailbox
        boolean cosValue1 = !mUseEAS || cursor.getInt(colId1) == 1;

        int colId2 = cursor.getColumnIndex(strField2);

        // treated as allowed if EAS is not in use for the mailbox
        boolean cosValue2 = !mUseEAS || cursor.getInt(colId2) == 1;

        sLog.d("Is ", strField1, "/", strField2, " supported? ",
               "Cos is: ", cosValue1, "/", cosValue2,
               " branded values is: ", bchValue);

        return cosValue1 && cosValue2 && bchValue;
    }

    /**
     * Convert all the cached values down into a single int for comparison.
     */
    private int convertCosToInt()
    {
        // Each flag has its own bit, so the sum equals a bitwise OR, and two states compare equal
        // only if every flag matches. For example, only VoIP and Native Voice allowed gives 0x040
        // + 0x400000 = 0x400040. 23 bits are used, the highest being 0x400000, so the int cannot
        // overflow. A new flag needs the next unused bit, 0x800000, or changes to it will not
        // trigger a broadcast.
        int intVal =    (mCachedAllowCCI ? 0x001 : 0x000) +
                        (mCachedAllowCT ? 0x002 : 0x000) +
                        (mCachedAllowECM ? 0x004 : 0x000) +
                        (mCachedAllowPR ? 0x008 : 0x000) +
                        (mCachedAllowVM ? 0x010 : 0x000) +
                        (mCachedAllowMsgCaching ? 0x020 : 0x000) +
                        (mCachedAllowVoip ? 0x040 : 0x000) +
                        (mCachedAllowVideoCalls ? 0x080 : 0x000) +
                        (mCachedAllowCallJump ? 0x100 : 0x000) +
                        (mCachedAllowVideoMessaging ? 0x200 : 0x000) +
                        (mCachedAllowTrash ? 0x400 : 0x000) +
                        (mCachedAllowICM ? 0x800 : 0x000) +
                        (mCachedAllowIM ? 0x1000 : 0x000) +
                        (mCachedUseNetworkCallHistory ? 0x2000 : 0x0000) +
                        (mCachedAllowBCM ? 0x4000 : 0x0000) +
                        (mCachedAllowAttendedCallTransfer ? 0x8000 : 0x0000) +
                        (mCachedAllowCallHold ? 0x10000 : 0x0000) +
                        (mCachedAllowTWC ? 0x20000 : 0x0000) +
                        (mCachedAllowPushToCell ? 0x40000 : 0x0000) +
                        (mCachedAllowGroupIM ? 0x80000 : 0x00000) +
                        (mCachedAllowIntegratedSms ? 0x100000 : 0x00000) +
                        (mCachedAllowAMeet ? 0x200000 : 0x00000) +
                        (mCachedAllowNativeVoice ? 0x400000 : 0x00000);

        sLog.d("Cos value calculated as ", intVal);
        return intVal;
    }
}
