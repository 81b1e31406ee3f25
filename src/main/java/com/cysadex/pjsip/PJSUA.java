package com.cysadex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.AudioProcessingUtils;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.DtmfTone;
import com.cysadex.call.SIPURIParser;
import com.cysadex.call.TrackedCall;
import com.cysadex.call.VoiceFileAssets;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.LocationUtils;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.log.MemoryLogger;
import com.cysadex.network.Network;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

/**
 * Provides Java API to access native PJSIP functions. It is designed to be
 * used as a singleton.
 */
public class PJSUA
{
    private static final Logger sLog = new Logger(PJSUA.class);

    /**
     * Call ids index mCallConnectTime, so they must stay below this value.
     */
    private static final int MAX_CALLS = 2;
    private static final String TRUSTED_CA_FILE = "cacerts.pem";

    private static Boolean sInitializationSuccess; // Were we able to load the jni libraries
    private static final String WAKE_LOCK_TAG = PJSUA.class.getSimpleName();

    private static PJSUA sInstance;

    public static class PjsTonegen
    {
        private final int mCountryCode;
        private final long mPort;
        private final long mSlot;
        private boolean mActive;
        private boolean mTonePlaying;

        public static final int PJS_TONEGEN_TONE_RINGBACK = 1;

        private PjsTonegen(final int countryCode, final long port, final long slot)
        {
            mCountryCode = countryCode;
            mPort = port;
            mSlot = slot;
            mTonePlaying = false;
            mActive = true;
        }

        public static PjsTonegen createPjsTonegen(final int countryCode)
        {
            long[] port = new long[1];
            long[] slot = new long[1];

            // Single-element arrays act as out parameters that the native create fills with port
            // and slot.
            boolean create_success = nativePjsTonegenCreate(port, slot);
            sLog.v("Created native tonegen: ", create_success, " port ", port[0],
                   " slot ", slot[0]);

            if (create_success)
            {
                return new PjsTonegen(countryCode, port[0], slot[0]);
            }
            else
            {
                sLog.e("Failed to create native Tonegen object: ", create_success);
                // Returns null on native failure, so callers must check before using the tonegen.
                return null;
            }
        }

        public void startTone(final int toneType)
        {
            nativePjsTonegenStartTone(mCountryCode, mPort, mSlot, toneType);
            mTonePlaying = true;
        }

        public void stopTone()
        {
            sLog.v("Stop playing tone (already playing? : ", mTonePlaying, ")");
            // Stopping a tone that is not playing is a no-op and makes no native call.
            if (mTonePlaying)
            {
                nativePjsTonegenStopTone(mPort, mSlot);
                mTonePlaying = false;
            }
        }

        public void destroy()
        {
            // The tone is stopped before its slot is freed, so native playback never runs on a
            // deallocated slot.
            stopTone();
            nativePjsTonegenDealloc(mSlot);
            // Clearing mActive stops finalize from freeing the same slot a second time.
            mActive = false;
        }

        @Override
        protected void finalize() throws Throwable
        {
            // This frees the slot only when destroy was never called.
            if (mActive)
            {
                nativePjsTonegenDealloc(mSlot);
            }
            super.finalize();
        }
    }

    private EngineContext mContext;
    private final VoiceFileAssets mVoiceFiles;
    private final CallManagerInterface mCallManager;
    /**
     * Each entry is -1 once a call is reported below CONFIRMED, and 0 before any state is reported
     * for that id.
     */
    private final long[] mCallConnectTime = new long[MAX_CALLS];
    private PPSData mPPSData;
    /**
     * This marks that no transfer is in progress. transferCall overwrites it with the call id and
     * clearTransferringState restores it.
     */
    private int mTransferringCall = 0xDEADCA11;

    private final PowerManager.WakeLock mWakeLock;
    private final RTPLogger mAudioRtpLogger;
    private final RTPLogger mVideoRtpLogger;
    private long mLastRegisterCallTime;
    private String mCellularInfo;
    private long mCellularInfoUpdated;

    // General APIs
    static
    {
        // Static initialization, so the library is only loaded once
        try
        {
            System.loadLibrary("stlport_shared");
            System.loadLibrary("webrtc_audio_preprocessing");
            System.loadLibrary("crypto");
            System.loadLibrary("ssl");
            System.loadLibrary("h264dec");
            System.loadLibrary("yuv");

            // Load MetaQR if available. If it can't be loaded, we can gracefully continue without it.
            try
            {
                // MetaQR is optional. Its failure is caught here, so it does not stop pjsua-wrap
                // from loading or mark initialization as failed.
                System.loadLibrary("MetaQR");
            }
            catch (UnsatisfiedLinkError libError)
            {
                sLog.e("Failed to load MetaQR native library, proceeding regardless");
            }

            System.loadLibrary("pjsua-wrap"); // Must load after, as it depends on the other libs
            sLog.d("Successfully loaded libraries for PJSUA");
            sInitializationSuccess = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            sLog.e("Unable to load libraries - possibly unsupported chipset: ", e.getMessage());
            sInitializationSuccess = false;
        }
    }

    /**
     * Constructor for PJSUA Object
     *
     * @param context The Engine Context to invoke native functions.
     */
    private PJSUA(EngineContext context)
    {
        mContext = context;

        // Initialize the AudioDriver with the context object
        AudioDriver.setContext(mContext);

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);

        mAudioRtpLogger = mContext.getRTPLogger(RTPLogger.Type.Audio);
        mVideoRtpLogger = mContext.getRTPLogger(RTPLogger.Type.Video);

        // Library path passed to the native layer
        File base = mContext.getFilesDir();
        // This is resolved relative to the app's files directory and passed to the native layer as
        // its library path.
        File libDir = new File(base, "../lib/");

        mDestroyed = false;

        mVoiceFiles = new VoiceFileAssets(mContext);
        mCallManager = mContext.getCallManager();

        // Initialise the native stack.
        nativeInit(getSIPUserAgent(mContext),
                   libDir.getAbsolutePath(),
                   KoinJavaComponent.get(BrandingUtils.class).isCallWaitingAllowed(),
                   AudioProcessingUtils.useSLESAudio(),
                   AudioProcessingUtils.getDesiredOutputFramesPerBuffer(context),
                   AudioProcessingUtils.getDesiredSampleRate(context),
                   60,
                   60,
                   200,
                   MAX_CALLS,
                   true);

        // Set up access to Google Play Services location
        LocationUtils.getGoogleApiClient(context, false);
    }

    /**
     * Static interface for retrieving / constructing a PJSUA object. This
     * enforces the object to be a singleton.
     *
     * @param context The Engine Context to invoke native functions.
     * @return Returns the created PJSUA object.
     */
    public synchronized static PJSUA getInstance(EngineContext context)
    {
        // The context is used only when the instance is first created. Later calls return the
        // existing instance and ignore their argument.
        if (sInstance == null)
        {
            sInstance = new PJSUA(context);
        }
        return sInstance;
    }

    public static boolean isActiveCall()
    {
        boolean isCall = isActiveCallSilent();
        sLog.i("Is active call: ", isCall);
        return isCall;
    }

    /**
    * Checks whether there is an active call in
    * progress. This method does not attempt to create a PJSUA instance.
    *
    * @return - a boolean representing call presence.
    * true if a call is currently in progress, false otherwise.
    */
    public static boolean isActiveCallSilent()
    {
        PJSUA instance = getInstanceOrNull();
        return (instance != null) && instance.isActiveCallInternal();
    }

    /**
     * Return the instance of PJSUA if there is one already created, but don't
     * attempt to create one if there isn't.
     *
     * @return The instance of PJSUA, or null if none currently exist.
     */
    public synchronized static PJSUA getInstanceOrNull()
    {
        // A destroyed instance is reported as absent, so no caller is handed one.
        return ((sInstance == null) || sInstance.mDestroyed) ? null : sInstance;
    }

    private boolean mDestroyed;

    /**
      * Destroys the PJSUA object.
      *
      * @return Returns a PJLIB success (0) or failure (non-zero) code.
      */
    public int destroy()
    {
        sLog.i("Destroying PJSUA");
        synchronized (this)
        {
            // The flag is set before nativeDestroy, so the guarded wrappers stop calling into the
            // native layer. getInstanceOrNull returns null from this point.
            mDestroyed = true;
            // Clearing the singleton lets a later getInstance build a fresh instance.
            sInstance = null;
        }

        return nativeDestroy();
    }

    /**
     * Has this PJSUA instance been destroyed?
     *
     * @return true if the PJSUA instance has been destroyed
     */
    public synchronized boolean isDestroyed()
    {
        return mDestroyed;
    }

    /**
     * Configures the SIP stack.
     *
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public synchronized int configure()
    {
        // Returns 0, the PJLIB success code, without configuring when destroyed or when the PPS
        // data is invalid. setPPSData must have been called first, because mPPSData is
        // dereferenced whenever the instance is not destroyed.
        return (mDestroyed || !mPPSData.isValid()) ? 0 : nativeConfigure(getTrustedCaFilePath(),
                                                                         "",
                                                                         Utils.getClientId(mContext));
    }

    /**
     * Copy out the file containing the list of trusted CAs from the assets, so
     * that it is available at a known path in the filesystem.
     */
    private String getTrustedCaFilePath()
    {
        // An existing copy is never refreshed from the assets. Only a missing file triggers a
        // copy.
        if (!mContext.getFileStreamPath(TRUSTED_CA_FILE).exists())
        {
            // We don't have the file in the filesystem - make a copy from the one in
            // the assets

            try (InputStream is = mContext.getAssets().open(TRUSTED_CA_FILE);
                 OutputStream fos = mContext.openFileOutput(TRUSTED_CA_FILE, Context.MODE_PRIVATE);)
            {
                byte[] buffer = new byte[8196];
                int read;

                while ((read = is.read(buffer)) != -1)
                {
                    fos.write(buffer, 0, read);
                }
            }
            catch (IOException e)
            {
                sLog.exception("Failed to copy out trusted CA info", e);
            }
        }

        // Return the file that this method copied out, or null if that failed
        return mContext.getFileStreamPath(TRUSTED_CA_FILE).exists() ? mContext.getFileStreamPath(
                TRUSTED_CA_FILE).getAbsolutePath() : null;
    }

    /**
     * Attempts to register the client. Updates any cellular and access network
     * info for the device before registering.
     *
     * @param force Whether the re-register should be forced in the case that the
     *              address(es) stored for the current registration are the same.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int register(boolean force)
    {
        // Network info is pushed and the timestamp recorded even when no registration is
        // attempted. msSinceLastRegisterCall therefore measures time since the last call of this
        // method, not since the last successful registration.
        updateNetworkInfo();
        mLastRegisterCallTime = SystemClock.elapsedRealtime();

        return (mDestroyed || !mPPSData.isValid()) ? 0 : nativeRegister(force);
    }

    public long msSinceLastRegisterCall()
    {
        // Before the first register call the stored time is 0, so this returns the time since
        // boot.
        return SystemClock.elapsedRealtime() - mLastRegisterCallTime;
    }

    /**
     * Stop any in-progress registration attempts
     *
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int stopRegistering()
    {
        return mDestroyed ? 0 : nativeStopRegistering();
    }

    /**
     * Unregister the client.
     *
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int unregister()
    {
        return mDestroyed ? 0 : nativeUnregister();
    }

    /**
     * Enables/disables keep-alives during a call.
     *
     * @param enable - Whether keep-alives should be enabled or not.
     */
    public int enableMidcallKeepAlive(boolean enable)
    {
        return mDestroyed ? 0 : nativeEnableMidcallKeepAlive(enable);
    }

    // Call Control APIs

    /**
     * Returns the SIP The User Agent that is configured.
     *
     * @param context - The Context within which the call is being made.
     * @return String representation of the text header of the SIP User Agent.
     */
    public static String getSIPUserAgent(Context context)
    {
        // The result is a product prefix followed by the version, plus a space and the suffix only
        // when one is set. For example, version "5.0" with suffix "abc" gives prefix + "5.0 abc".
        String userAgent = "";

        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        // So we know which product this header is coming from
        if (BrandingUtils.isVoWiFiOnlyClient())
        {
            userAgent += "Rhino Client Android ";
        }
        else
        {
            userAgent += "Accession Android ";
        }
        userAgent += brandingUtils.getVersion();

        String userAgentSuffix = brandingUtils.getSipUserAgentSuffix();
        if (!Strings.isEmpty(userAgentSuffix))
        {
            userAgent += " ";
            userAgent += userAgentSuffix;
        }

        return userAgent;
    }

    /**
     * Issue a SIP INVITE.
     *
     * @param number- The number being dialled.
     * @param dlgId -
     * @param accountId - The account ID for the client.
     * @param sdpData - The call session information used to setup the SRTP
     *            stream.
     * @param lastKnownLocation - Last known location of this device, may be null
     *
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int makeCall(String number, Object dlgId, int[] accountId,
                        String[] sdpData, Location lastKnownLocation)
    {
        if (mDestroyed)
        {
            return 0;
        }

        updateNetworkInfo();

        String geoloc = null;
        String geolocTimeString = null;
        if (lastKnownLocation != null)
        {
            geoloc = String.format("%s %s",
                                   lastKnownLocation.getLatitude(),
                                   lastKnownLocation.getLongitude());

            Date date = new Date(lastKnownLocation.getTime());
            // Locale.US keeps the digits and separators ASCII on devices set to other locales.
            SimpleDateFormat iso8601tz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
            geolocTimeString = iso8601tz.format(date);
        }

        // The OirEnabled setting is read per call and passed on as the privacy flag.
        boolean uaPrivacy = Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.OirEnabled", false);
        int callResponse = nativeMakeCall(number,
                                          dlgId,
                                          sdpData,
                                          accountId,
                                          false,
                                          uaPrivacy,
                                          geoloc,
                                          geolocTimeString);
        // The Call-ID is stored only when the native call succeeds, taken from element 0 of
        // sdpData. sdpData must therefore be non-null with at least one element.
        if (callResponse == 0)
        {
            storeSipCallId(sdpData[0]);
        }

        return callResponse;
    }

    /**
     * Sends a SIP MESSAGE request, used for sending SMS over SIP.
     *
     * @param msg  Message body to send as an array of bytes
     * @param id fully qualified user ID of who will be notified of the
     *           delivery status of this message. The format is
     *           (calling number)/(message ID).
     * @param fromDomain The from domain for the message
     * @param toNum The receiver's phone number
     * @param contentType Optional, indicating the type of message.
     * @return Success (0) or failure (non-zero) code.
     */
    public int sendIm(byte[] msg,
                      String id,
                      String fromDomain,
                      String toNum,
                      String contentType)
    {
        // The native id is the from domain joined to the caller's id with '/'. For example, "d"
        // and "123/abc" become "d/123/abc". on_im_status splits status ids on '/'.
        return !mDestroyed ? nativeSendIm(msg,
                                          fromDomain + "/" + id,
                                          toNum,
                                          contentType) : 0;
    }

    /**
     * Sends a SIP REFER message.
     *
     * @param id - Dialog handle to which the REFER is being sent.
     * @param number - a string containing the endpoint of the call being referred.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int transferCall(int id, String number)
    {
        // Requires PPS data to be set, because the domain is read even for logging.
        sLog.i("transferCall to ", "sip:" + number + "@" + mPPSData.mDomain);

        boolean hold = isMute(id);

        // passing null here will cause us to not use a file when blind transferring
        String[] hold_capture_file = hold ? null : mVoiceFiles.extractFiles(
                new int[] { R.raw.please_hold }, true);

        // An empty extraction result is turned into null, so the native layer sees either real
        // files or no file at all.
        if ((hold_capture_file != null) && (hold_capture_file.length == 0))
        {
            hold_capture_file = null;
        }

        // The transferring call is recorded before the destroyed check, so it is set even when no
        // REFER is sent.
        mTransferringCall = id;

        return !mDestroyed ? nativeTransferCall(id,
                                                "sip:" + number + "@" + mPPSData.mDomain,
                                                hold_capture_file) : 0;
    }

    /**
     * Sends an INVITE with the Replaces header and associated
     * information to complete an attended call transfer.
     *
     * @param id1 - Dialog handle for original call.
     * @param id2 - Dialog handle for call to transfer to.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int attendedCallTransfer(final int id1, final int id2)
    {
        return mDestroyed ? 0 : nativeAttendedCallTransfer(id1, id2);
    }

    /**
     * Sends a merge request to merge the holding call with the midcall.
     *
     * @param id - Dialog handle for the current call.
     * @param holding - Dialog handle for the held call.
     */
    public int mergeCalls(final int id, final int holding)
    {
        return mDestroyed ? 0 : nativeMergeCalls(id, holding);
    }

    public int unmergeCall(final int id)
    {
        return mDestroyed ? 0 : nativeUnmergeCall(id);
    }

    public boolean isTransferringCall(int id)
    {
        return mTransferringCall == id;
    }

    public void clearTransferringState(int id)
    {
        if (mTransferringCall == id)
        {
            mTransferringCall = 0xDEADCA11;
        }
    }

    /**
     * Sends a SIP 200(received).
     *
     * @param id - Dialog handle for the call to be answered.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int answerCall(int id,
                          Object sdpData)
    {
        return answerCallWrapper(id, PJSIP_SC_OK, sdpData);
    }

    /**
     * Wrapper to answer a call with a user specified response code.
     *
     * @param id - Dialog handle for the call to be answered.
     * @param code - The desired response code (e.g. 180 or 200)
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int answerCallWrapper(int id, int code, Object sdpData)
    {
        // The TirEnabled setting is read afresh on every answer, so changes apply to the next call
        // without a restart.
        final boolean historyInfo = Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.TirEnabled", false);
        return !mDestroyed ? nativeAnswerCall(id, code, sdpData, false, historyInfo) : 0;
    }

    /**
     * Enables or disables remote video for a call.
     *
     * @param id - dialog handle for the call to be updated
     * @param enable - whether remote video is enabled
     */
    public void setCallVideoEnabled(int id, boolean enable)
    {
        if (!mDestroyed)
        {
            nativeSetCallVideoEnabled(id, enable);
        }
    }

    /**
     * Sends a SIP 486(busy) in response to the incoming INVITE. This shouldn't
     * be called on an established call.
     *
     * @param id - Dialog handle for the call to be answered.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int rejectCallAsBusy(int id)
    {
        return rejectCallWithRspCode(id, PJSIP_SC_BUSY_HERE);
    }

    /**
     * Sends a SIP 488(not acceptable) in response to the re-INVITE for
     * a video upgrade.
     *
     * @param id - Dialog handle for the call to reject the re-INVITE
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int rejectCallNotAcceptable(int id)
    {
        return rejectCallWithRspCode(id, PJSIP_SC_NOT_ACCEPTABLE);
    }

    /**
     * Rejects a call that currently isn't busy, with a SIP 603(decline) if
     * configured to do so, or a SIP 486(busy) otherwise.
     *
     * @param id - Dialog handle for the call to be rejected.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int rejectCallNotBusy(int id)
    {
        // Sends 603 only when PPS data is set and asks for decline. With no PPS data this is 486.
        return rejectCallWithRspCode(id, (declineOnReject()) ? PJSIP_SC_DECLINE : PJSIP_SC_BUSY_HERE);
    }

    /**
     * Rejects an incoming call with the specified SIP response code.
     *
     * @param id - Dialog handle for the call to be answered.
     * @param rspCode - The SIP response code to used to reject the call.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    private int rejectCallWithRspCode(int id, int rspCode)
    {
        final boolean historyInfo = Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.TirEnabled", false);
        return !mDestroyed ? nativeRejectCall(id, rspCode, false, historyInfo) : 0;
    }

    /**
     * Hangs up the call, first reporting a local hangup state change.
     *
     * @param id - Dialog handle for the disconnected call.
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int hangupCall(int id)
    {
        // The local hangup state and its stats are reported before nativeHangupCall, while the
        // native call can still supply stats. This report is sent even when the instance is
        // destroyed.
        Intent intent = new Intent(ACTION_CALL_STATE)
                                .putExtra(EXTRA_CALL_ID, id)
                                .putExtra(EXTRA_CALL_STATE, PJSIP_LOCAL_HANGUP);
        addCallStats(intent, id);
        mContext.getService().receiveIntent(intent);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // Like most wrappers here, this returns 0 (success) once destroyed, so callers cannot tell
        // a skipped native call from a successful one.
        return mDestroyed ? 0 : nativeHangupCall(id);
    }

    /**
     * Retrieves the URI of the remote end of the call.
     *
     * @return - the remote URI
     */
    public String getRemoteUri(int id)
    {
        return mDestroyed ? null : nativeGetRemoteUri(id);
    }

    /**
     * Retrieves the extra identity information sent with the call if it exists,
     * or a string describing the info having been withheld if it doesn't.
     * Returns null if this instance has been destroyed.
     *
     * @param id - the id of the current call
     * @return the extra identity information, or withheld info description.
     */
    public String getExtraIdInfo(int id, boolean incoming)
    {
        sLog.d("Attempt to get extra call info.");

        String extra_id_info_readable = null;

        if (!mDestroyed)
        {
            String identity = nativeGetExtraIdInfo(id);
            extra_id_info_readable = identity;

            // Null or empty identity falls through to the withheld check. If the call is not
            // withheld either, the raw null or empty value is returned as it came.
            if ((identity != null) && (identity.length() != 0))
            {
                // Check for presence of anything other than dialable characters
                if (!identity.matches(".*[^0-9+*#,; ()-].*"))
                {
                    identity = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class).formatNumberToDisplay(identity);
                }
                extra_id_info_readable = mContext.getString(incoming ? R.string.extra_identity_prefix_incoming
                                                                     : R.string.extra_identity_prefix,
                                                            identity);
            }
            else if (nativeIsIdInfoWithheld(id))
            {
                extra_id_info_readable = mContext.getText(incoming
                                                                   ? R.string.extra_identity_info_withheld_incoming
                                                                   : R.string.extra_identity_info_withheld).toString();
            }
        }

        return extra_id_info_readable;
    }

    /**
     * Extracts the remote number from a SIP URI.
     *
     * @param id - the id of the current call
     * @return the number, stripped from the full SIP URI
     */
    @Nullable
    public String getRemoteNumber(int id)
    {
        String uri = getRemoteUri(id);
        // Returns null when destroyed or when no remote URI is available.
        if (uri != null) {
            SIPURIParser URIWrapper = new SIPURIParser(mContext, uri);
            return URIWrapper.getNumber();
        }

        return null;
    }

    /**
     * Sends an ASCII character as a DTMF packet as per RFC2833.
     *
     * @param id - Dialog handle for the active call.
     * @param digits - ASCII character representing the digit to be sent.
     * @return Always 0.
     */
    public int sendDTMF(int id, String digits)
    {
        // The native result is ignored, and this returns 0 whether or not the instance is
        // destroyed.
        if (!mDestroyed)
        {
            nativeSendDtmfRfc2833(id, digits);
        }

        return 0;
    }

    /**
     * Returns the file for the DTMF tone pending on the call, or null if
     * there are no tones.
     *
     * @param id - the id of the call
     * @return The location of a file with the sound for the pending DTMF tone.
     */
    public String getPendingDtmfTone(int id)
    {
        // Expects id to be a call known to the call manager. Only a missing pending tone yields
        // null.
        DtmfTone tone = mCallManager.getCall(id).getPendingDtmfTone();
        if (tone == null)
        {
            sLog.i("No pending tones");
            return null;
        }

        String file = tone.getFile();
        sLog.i("Returning tone: ", file);
        return file;
    }

    // Callback APIs

    public static final String ACTION_REG_STATE =
            "com.cysadex.cp.Gamma.pjsip.action" + ".REG_STATE";

    public static final String EXTRA_REG_STATE =
            "com.cysadex.cp.Gamma.pjsip" + ".REG_STATE";

    public static final String EXTRA_IS_REG =
            "com.cysadex.cp.Gamma.pjsip" + ".IS_REG";

    public static final String EXTRA_PROXY_INDEX =
            "com.cysadex.cp.Gamma.pjsip" + ".PROXY_INDEX";

    public static final String EXTRA_REG_EXPIRES =
            "com.cysadex.cp.Gamma.pjsip" + ".REG_EXPIRES";

    public void on_registration_state(int regState,
                                      boolean is_reg,
                                      int idx,
                                      int expires)
    {
        sLog.i("on_registration_state ", regState, " proxy index ", idx,
               " expiration ",
               expires);
        Intent intent = new Intent(ACTION_REG_STATE)
                                .putExtra(EXTRA_REG_STATE, regState)
                                .putExtra(EXTRA_IS_REG, is_reg)
                                .putExtra(EXTRA_PROXY_INDEX, idx)
                                .putExtra(EXTRA_REG_EXPIRES, expires);

        mContext.getService().receiveIntent(intent);

        // When OTP login is used, a second local broadcast carries only the registration state
        // code under "code".
        if (BrandingUtils.useOtpLogin())
        {
            // Fire off a separate local reg state broadcast for OTP login, carrying
            // only the registration state code.
            intent = new Intent("otp_reg_state_change");
            intent.putExtra("code", regState);

            sLog.i("Sending otp reg state broadcast with code: ", regState);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    public static final String ACTION_INCOMING_CALL =
            "com.cysadex.cp.Gamma.pjsip.action" + ".INCOMING_CALL";

    public static final String EXTRA_ALERT_INFO =
            "com.cysadex.cp.Gamma.pjsip" + ".ALERT_INFO";

    public static final String EXTRA_CALL_ID =
            "com.cysadex.cp.Gamma.pjsip" + ".CALL_ID";

    public static final String EXTRA_SIP_CALL_ID =
            "com.cysadex.cp.Gamma.pjsip" + ".SIP_CALL_ID";

    public static final String EXTRA_EXTRA_ID_INFO =
            "com.cysadex.cp.Gamma.pjsip" + ".EXTRA_ID_INFO";

    public void on_incoming_call(int id,
                                 String sipCallId,
                                 String[] options)
    {
        sLog.i("on_incoming_call ", id);

        Intent intent = new Intent(ACTION_INCOMING_CALL)
                                .putExtra(EXTRA_ALERT_INFO, options)
                                .putExtra(EXTRA_CALL_ID, id)
                                .putExtra(EXTRA_SIP_CALL_ID, sipCallId);

        // Add extra id info into the incoming call intent
        intent.putExtra(EXTRA_EXTRA_ID_INFO, getExtraIdInfo(id, true));

        mContext.getService().receiveIntent(intent);

        // The Call-ID is stored after the service has received the incoming call intent.
        storeSipCallId(sipCallId);
    }

    /**
     * Callback from JNI layer when an IM arrives.
     *
     * @param msg the message contents
     * @param id the sender of the message, used as the response target
     * @param fromAddr the value passed on as the message this is in reply to
     */
    public void on_incoming_im(byte[] msg, String id, String fromAddr)
    {
        sLog.i("on_incoming_im: ", msg.length, " bytes from ", id);

        final Intent intent = new Intent(mContext, AccessionService.class)
                                      .setAction("com.cysadex.cp.Gamma.im.action.INCOMING_SIP_SMS")
                                      .putExtra("sms message", msg)
                                      .putExtra("sms response target", id)
                                      .putExtra("sms in reply to", fromAddr);
        mContext.startService(intent);
    }

    /**
     * Callback from JNI layer with the response status of a sent message.
     *
     * @param id the message identifier in the format "nnnnn/hhhhhh" where
     *           nnnnn is the from number and hhhhhh is the message ID
     */
    public void on_im_status(String id, int response, String reason)
    {
        // Parse the id to get from number and message ID
        String[] parts = id.split("/");
        String fromAddr = parts[0];
        String msgId = parts[1];

        final Intent intent = new Intent(mContext, AccessionService.class)
                                      .setAction("com.cysadex.cp.Gamma.im.action.ON_SIP_RESPONSE")
                                      .putExtra("sms from", fromAddr)
                                      .putExtra("message id", msgId)
                                      .putExtra("sms status code", response)
                                      .putExtra("sms status reason", reason);
        mContext.startService(intent);
    }

    /*
     * Adds the audio and video stats for the call to the intent, if they
     * could be retrieved.
     */
    private void addCallStats(Intent intent, int id)
    {
        CallMediaStats stats = new CallMediaStats();
        CallMediaStats videoStats = new CallMediaStats();
        // Stats are attached only on a 0 result. When destroyed, getCallStats returns 0 without
        // filling them, so the unfilled objects are attached.
        if (getCallStats(id, stats, videoStats) == 0)
        {
            intent.putExtra(EXTRA_CALL_STATS, stats);
            intent.putExtra(EXTRA_CALL_VIDEO_STATS, videoStats);
        }
    }

    /**
     * Stores the SIP Call-ID of the current call so that, if the Engine is killed while the call is
     * in progress, we can point the remote server to this Call-ID to ensure it cleans up the call.
     */
    public void storeSipCallId(String call_id)
    {
        if (call_id != null)
        {
            sLog.i("Storing Sip Call ID ", call_id);
            // A non-null id overwrites any previously stored Call-ID, so only the most recent call
            // is kept.
            Constants.putString(mContext, "SipCallID", call_id);
        }
    }

    /**
     * Callback from the JNI layer at the end of the call.
     * This provides the receive and transmit MOS scores, which are written to
     * RecentUsage.
     *
     * @param sip_call_id The Sip Call ID of the call for which the MOS score was calculated.
     * @param rx_mos The MOS score for the RX direction.
     * @param tx_mos The MOS score for the TX direction.
     */
    public void record_mos_scores(String sip_call_id, float rx_mos, float tx_mos)
    {
        String mos_summary = RecentUsage.shortenCallId(sip_call_id) + " RX: " + rx_mos + " TX: " + tx_mos;
        RecentUsage.MOS_SCORES.add(mContext, mos_summary);
    }

    public static final String ACTION_CALL_STATE =
            "com.cysadex.cp.Gamma.pjsip.action" + ".CALL_STATE";

    public static final String EXTRA_CALL_STATE =
            "com.cysadex.cp.Gamma.pjsip" + ".CALL_STATE";

    public static final String EXTRA_LAST_STATUS =
            "com.cysadex.cp.Gamma.pjsip" + ".LAST_STATUS";

    public static final String EXTRA_REMOTE_VIDEO =
            "com.cysadex.cp.Gamma.pjsip" + ".REMOTE_VIDEO";

    public static final String EXTRA_CALL_DURATION =
            "com.cysadex.cp.Gamma.pjsip" + ".CALL_DURATION";

    public static final String EXTRA_CALL_STATS =
            "com.cysadex.cp.Gamma.pjsip" + ".CALL_STATS";

    /** Only present if the call was completed elsewhere */
    public static final String EXTRA_CALL_COMPLETED_ELSEWHERE =
            "com.cysadex.cp.Gamma" + ".EXTRA_CALL_COMPLETED_ELSEWHERE";

    public static final String EXTRA_CALL_VIDEO_STATS =
            "com.cysadex.cp.Gamma.pjsip" + ".CALL_VIDEO_STATS";

    public void on_call_state(int id,
                              String sipCallId,
                              int state,
                              int lastStatus,
                              int remoteVideo,
                              int duration,
                              boolean callCompletedElsewhere)
    {
        sLog.i("on_call_state ", id,
               " ", state,
               " remoteVideo ", remoteVideo,
               " duration ", duration,
               " callCompletedElsewhere ", callCompletedElsewhere);
        // States at or after CONFIRMED include DISCONNECTED, so a disconnected call keeps a
        // connect time worked back from its reported duration. Only states below CONFIRMED reset
        // it to -1.
        if (state >= PJSIP_INV_STATE_CONFIRMED)
        {
            // Calculate and store the time that the call connected in real time,
            // assuming the reported duration is correct, so we can accurately
            // calculate call durations later
            mCallConnectTime[id] = SystemClock.elapsedRealtime()
                                   - duration * 1000;
        }
        else
        {
            mCallConnectTime[id] = -1;
        }

        TrackedCall call = mCallManager.getCall(id);

        Intent intent = new Intent(ACTION_CALL_STATE)
                                .putExtra(EXTRA_CALL_ID, id)
                                .putExtra(EXTRA_CALL_STATE, state)
                                .putExtra(EXTRA_LAST_STATUS, lastStatus)
                                .putExtra(EXTRA_REMOTE_VIDEO, remoteVideo)
                                .putExtra(EXTRA_CALL_DURATION, duration);

        // Extra id info is attached only once the call is at or past CONFIRMED and is tracked by
        // the call manager.
        if ((call != null)
            && (state >= PJSIP_INV_STATE_CONFIRMED) && (!call.isIncoming() || call.isIncoming()))
        {
            // Add extra id info once the call is confirmed
            sLog.i("Adding remote info: " , getExtraIdInfo(id, call.isIncoming()));
            intent.putExtra(EXTRA_EXTRA_ID_INFO, getExtraIdInfo(id, call.isIncoming()));
        }

        // The extra is present only when the call completed elsewhere, so receivers test for its
        // presence.
        if (callCompletedElsewhere)
        {
            intent.putExtra(EXTRA_CALL_COMPLETED_ELSEWHERE, callCompletedElsewhere);
        }

        if (state == PJSIP_INV_STATE_DISCONNECTED)
        {
            // If the call has disconnected, add call stats to the intent
            addCallStats(intent, id);
        }

        // Store the sipCallId of any pending calls, so that, if we are killed, we can tell the remote
        // party about the call that is requiring handling.
        storeSipCallId(sipCallId);

        // The service receives the intent before local broadcast listeners do.
        mContext.getService().receiveIntent(intent);

        // Broadcast the state change to anyone who is listening.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public static final String ACTION_TRANS_FAIL =
            "com.cysadex.cp.Gamma.pjsip.action" + ".TRANS_FAIL";

    public void on_trans_fail()
    {
        sLog.i("on_trans_fail");

        Intent intent = new Intent(ACTION_TRANS_FAIL);

        mContext.getService().receiveIntent(intent);
    }

    public static final String ACTION_TRANS_CONNECTED =
            "com.cysadex.cp.Gamma.pjsip.action" + ".TRANS_CONNECTED";

    public static final String EXTRA_LOCAL_ADDRESS =
            "com.cysadex.cp.Gamma.pjsip" + ".LOCAL_ADDRESS";

    public void on_trans_connected(String localAddress)
    {
        sLog.i("on_trans_connected");

        Intent intent = new Intent(ACTION_TRANS_CONNECTED);
        intent.putExtra(EXTRA_LOCAL_ADDRESS, localAddress);

        mContext.getService().receiveIntent(intent);
    }

    public static final String ACTION_MEDIA_STATE =
            "com.cysadex.cp.Gamma.pjsip.action" + ".MEDIA_STATE";

    public static final String EXTRA_MEDIA_STATE =
            "com.cysadex.cp.Gamma.pjsip" + ".MEDIA_STATE";

    public static final String EXTRA_MEDIA_DIR =
            "com.cysadex.cp.Gamma.pjsip" + ".MEDIA_DIR";

    public void on_media_state(int id,
                               int mediaIdx,
                               int state)
    {
        Intent intent = new Intent(ACTION_MEDIA_STATE)
                                .putExtra(EXTRA_CALL_ID, id)
                                .putExtra(EXTRA_MEDIA_DIR, state)
                                .putExtra(EXTRA_MEDIA_STATE, mediaIdx);

        mContext.getService().receiveIntent(intent);
    }

    // Logging APIs

    public void on_pjsip_log(int log_level, String message)
    {
        on_log(log_level, "PJSIP", message);
    }

    public void on_jni_log(int log_level, String message)
    {
        on_log(log_level, "PJJNI", message);
    }

    public void on_log(int log_level, String subsystem, String message)
    {
        // Messages reach the memory log only when Android logging is enabled for the subsystem tag
        // at this priority. log_level must therefore be an android.util.Log priority.
        if (Log.isLoggable(subsystem, log_level))
        {
            MemoryLogger.getInstance().log(log_level, subsystem, message);
        }
    }

    public synchronized void patchCall(int id)
    {
        if (!mDestroyed)
        {
            sLog.i("Patching call ", id);
            nativePatchCall(id);
        }
    }

    /**
     * Once destroyed, this reports not muted, so transferCall would then extract the hold
     * announcement.
     */
    public boolean isMute(int id)
    {
        return mDestroyed ? false : nativeIsMute(id);
    }

    /**
     * Returns true whenever the native call was made, because nativeSetHold reports no result.
     */
    public boolean setHold(int id, boolean hold)
    {
        if (mDestroyed)
        {
            return false;
        }
        nativeSetHold(id, hold);
        return true;
    }

    public boolean isUserHeld(int id)
    {
        return mDestroyed ? false : nativeIsUserHeld(id);
    }

    public boolean isHeld(int id)
    {
        return mDestroyed ? false : nativeIsHeld(id);
    }

    // PPS APIs

    public void setPPSData(PPSData ppsData)
    {
        mPPSData = ppsData;
    }

    public boolean isPPSDataConfigured()
    {
        return mPPSData != null;
    }

    /**
     * Returns false when no PPS data has been set, rather than dereferencing null.
     */
    private boolean declineOnReject()
    {
        return isPPSDataConfigured() && mPPSData.mSendDeclineOnCallRejection;
    }

    private boolean isWifi()
    {
        NetworkInfo info = Network.getInstance(mContext).getActiveNetworkInfo();
        return (info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private boolean isConnected()
    {
        return Network.getInstance(mContext).isConnected();
    }

    private boolean publishVqmStats()
    {
        // We don't currently publish VQM stats over IMS.
        return !isIms();
    }

    private boolean isAbleToReceiveSmsOverSip()
    {
        // We can only receive SMS over SIP if we are the default SMS app.
        return SmsAppUtils.isDefaultMessagingApp(mContext);
    }

    private boolean isActiveCallInternal()
    {
        // This works without a native call, so it is valid after destroy.
        return (mCallManager != null) && (mCallManager.isActiveCall());
    }

    /**
     * Forwards call to a tracked call object.
     *
     * @return the list of active calls (could be being disconnected).
     */
    public List<TrackedCall> getActiveCalls()
    {
        // This returns the call manager's list unchanged. It is not filtered by the destroyed
        // state.
        return mCallManager.getCallList();
    }

    /**
     * Gets the number of active calls
     */
    public int activeCallCount()
    {
        return mDestroyed ? 0 : nativeActiveCallCount();
    }

    /**
     * Gets the stats for a call.
     *
     * @param callId    Id of the call of interest
     * @param audioStats Object to be populated with audio stats
     * @param videoStats Object to be populated with video stats (if any)
     * @return Returns a PJLIB success (0) or failure (non-zero) code.
     */
    public int getCallStats(int callId, CallMediaStats audioStats, CallMediaStats videoStats)
    {
        return mDestroyed ? 0 : nativeGetCallStats(callId, audioStats, videoStats);
    }

    /**
    * Gets Meta QR stats for a call.
    *
    * @param tt        Transaction to get
    * @param metaQRStats Object to be populated with QR stats
    * @return Returns a PJLIB success (0) or failure (non-zero) code.
    */
    public int getMetaQRStats(int tt, MetaQRStats metaQRStats)
    {
        return mDestroyed ? 0 : nativeGetMetaQRStats(tt, metaQRStats);
    }

    /**
    * Gets call state.
    * @param callId Call context
    */
    public int getCallState(int callId)
    {
        // Once destroyed, every call reads as DISCONNECTED, so callers treat it as ended.
        return mDestroyed ? PJSIP_INV_STATE_DISCONNECTED : nativeGetCallState(callId);
    }

    /**
     * Returns whether remote video is being received on this transaction.
     */
    public int getCallRemoteVideo(int tt)
    {
        return mDestroyed ? 0 : nativeGetCallRemoteVideo(tt);
    }

    /**
     * Mutes or unmutes a transaction
     *
     * @param id    Call Context
     * @param value Whether we want to mute (true) or unmute (false)
     */
    public int setMute(int id, boolean value)
    {
        return mDestroyed ? 0 : nativeSetMute(id, value);
    }

    /**
     * Updates a transaction to also be considered for video
     *
     * @param id Call Context
     * @param isVideoCall Whether this transaction should be considered as video
     *
     */
    public void setVideoAllowed(int id, boolean isVideoCall)
    {
        if (!mDestroyed)
        {
            nativeSetVideoAllowed(id, isVideoCall);
        }
    }

    /**
     * Set settings used by MetaQR quality metric.
     */
    public int setMetaQRSettings(boolean videoQrCode,
                                 int nearArea,
                                 int remoteLuminance,
                                 boolean showQrCode)
    {
        return mDestroyed ? 0 : nativeSetMetaQRSettings(videoQrCode, nearArea, remoteLuminance, showQrCode);
    }

    /**
     * @return whether the native libraries were successfully initialized or not.
     */
    public static boolean isSuccessfullyInitialized()
    {
        // The static block sets this in both of its branches, so it is normally non-null by the
        // time this runs.
        if (sInitializationSuccess == null)
        {
            sLog.d("Haven't yet initialized");
        }
        return sInitializationSuccess;
    }

    /**
     * The id must be 0 or 1. The value is in the elapsedRealtime clock, -1 if not connected, or 0
     * if no state has been seen.
     */
    public long getCallConnectTime(int id)
    {
        return mCallConnectTime[id];
    }

    /**
     * Called by the JNI layer to log an RTP packet.
     * Just passes to the RTP logger, if enabled.
     *
     * @param out
     * @param ssrc
     * @param seq
     */
    public void logPacket(boolean out, int ssrc, int seq, int timestamp)
    {
        mAudioRtpLogger.logPacket(out, ssrc, seq, timestamp);
    }

    /**
     * Called by the JNI layer to log a video RTP packet.
     * Just passes to the RTP logger, if enabled.
     *
     * @param out
     * @param ssrc
     * @param seq
     * @param timestamp
     */
    public void logVideoPacket(boolean out, int ssrc, int seq, int timestamp)
    {
        mVideoRtpLogger.logPacket(out, ssrc, seq, timestamp);
    }

    /**
     * Called by the JNI layer to log a SIP packet.
     * Just passes to the SIP logger, if enabled.
     *
     * @param sip_data
     */
    public void logSip(boolean send,
                       String localAddress,
                       short localPort,
                       String remoteAddress,
                       short remotePort,
                       String transport,
                       String sip_data)
    {
        SipLogFile.getInstance(mContext)
                  .logSipMessage(send,
                                 localAddress,
                                 localPort,
                                 remoteAddress,
                                 remotePort,
                                 transport,
                                 sip_data);
    }

    public static String callStateToString(int callState)
    {
        switch (callState)
        {
            case PJSIP_INV_STATE_NULL:
                return "NULL";
            case PJSIP_INV_STATE_CALLING:
                return "CALLING";
            case PJSIP_INV_STATE_INCOMING:
                return "INCOMING";
            case PJSIP_INV_STATE_EARLY:
                return "EARLY";
            case PJSIP_INV_STATE_CONNECTING:
                return "CONNECTING";
            case PJSIP_INV_STATE_CONFIRMED:
                return "CONFIRMED";
            case PJSIP_INV_STATE_DISCONNECTED:
                return "DISCONNECTED";
            case PJSIP_LOCAL_HANGUP:
                return "LOCAL_HANGUP";
            default:
                // Unknown states keep their number in the text, for example "UNKNOWN(42)".
                return "UNKNOWN(" + callState + ")";
        }
    }

    public void onNativeCrashed()
    {
        LoggerTracker.getInstance().logNativeException(new RuntimeException("Native crash!"));
    }

    /**
     * Starts playing the tone with the specified index.
     *
     * @param port service port
     * @param slot tonegen slot
     * @param toneType the tone to play, e.g. 1 for ringback
     */
    private static native void nativePjsTonegenStartTone(int countryCode, long port, long slot, int toneType);

    /**
     * Deallocates a tonegen slot which can be used for playing tones.
     *
     * @param slot tonegen slot
     */
    private static native void nativePjsTonegenDealloc(long slot);

    /**
     * Stops playing the tone on the specified port.
     *
     * @param port service port
     * @param slot tonegen slot
     */
    private static native void nativePjsTonegenStopTone(long port, long slot);

    /**
     * Creates a tonegen slot which can be used to play tones.
     *
     * @param portOut out to contain the service port
     * @param slotOut out to contain the tonegen slot
     *
     * @return true if success, false if fail
     **/
    private static native boolean nativePjsTonegenCreate(long[] portOut, long[] slotOut);

    /**
     * Holds a wake lock for 5s.
     */
    public void wakeup()
    {
        sLog.i("wakeup for 5s");
        // This is a timed acquire, so the lock releases itself after 5000 ms even if sleep is
        // never called.
        mWakeLock.acquire(5000);
    }

    public void sleep()
    {
        // Releasing a wake lock that is not held throws, so the held check is needed once the
        // timed lock has expired.
        if (mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }

    /**
     * Called by Engine to turn processing on/off.
     *
     * @param enable Whether we want processing or not.
     */
    public void doAudioProcessing(boolean enable)
    {
        if (!mDestroyed)
        {
            nativeDoAudioProcessing(enable);
        }
    }

    /**
     * These values are ordered, and on_call_state relies on that order with ">= CONFIRMED". Keep
     * them numerically in step with the native states.
     */
    private static final int PJSIP_INV_STATE_NULL = 0;
    private static final int PJSIP_INV_STATE_CALLING = 1;
    private static final int PJSIP_INV_STATE_INCOMING = 2;
    private static final int PJSIP_INV_STATE_EARLY = 3;
    private static final int PJSIP_INV_STATE_CONNECTING = 4;
    private static final int PJSIP_INV_STATE_CONFIRMED = 5;
    private static final int PJSIP_INV_STATE_DISCONNECTED = 6;
    /**
     * This is kept apart from 0–6 and is used only for the locally generated hangup report.
     */
    private static final int PJSIP_LOCAL_HANGUP = 100;
    private static final int PJSIP_SC_DECLINE = 603;
    private static final int PJSIP_SC_OK = 200;
    private static final int PJSIP_SC_BUSY_HERE = 486;
    private static final int PJSIP_SC_NOT_ACCEPTABLE = 488;

    /**
     * Updates the access network and cellular network info.
     * If this method produces cellular information, that information will be updated
     * in the class variables.
     */
    private void updateNetworkInfo()
    {
        // Get the network info at the time of the call, and store it for us to add to this
        // INVITE
        String accessNetworkInfo = LocationUtils.getAccessNetworkInfo(mContext);
        String cellularNetworkInfo = LocationUtils.getCellularNetworkInfo(mContext);

        // The fresh value is stored before the age suffix is appended, so mCellularInfo never
        // carries a cell-info-age of its own.
        if (cellularNetworkInfo != null)
        {
            mCellularInfo = cellularNetworkInfo;
            mCellularInfoUpdated = System.currentTimeMillis() / 1000L;

            // Set the cell-info-age to 0 for a new entry
            cellularNetworkInfo += ";cell-info-age=0";
        }
        else if (mCellularInfo != null)
        {
            // If we have no cellular info currently available, but have some stored, add it
            // and calculate how old it is
            long now = System.currentTimeMillis() / 1000L;
            long ageSecs = now - mCellularInfoUpdated;
            cellularNetworkInfo = mCellularInfo + ";cell-info-age=" + ageSecs;
        }

        sLog.i("Updating network info: ",
               " Access Network: '", accessNetworkInfo, ",",
               " Cellular Network: '", mCellularInfo, "'");

        nativeSetNetworkInfo(accessNetworkInfo, cellularNetworkInfo);
    }

    public boolean isIncomingCall()
    {
        return mCallManager.isIncomingCall();
    }

    /**
     * NULL, LOCAL_HANGUP and any unknown value all count as not alive.
     */
    public static boolean isCallStateAlive(int callState)
    {
        switch (callState)
        {
        case PJSIP_INV_STATE_CALLING:
        case PJSIP_INV_STATE_INCOMING:
        case PJSIP_INV_STATE_EARLY:
        case PJSIP_INV_STATE_CONNECTING:
        case PJSIP_INV_STATE_CONFIRMED:
            return true;
        case PJSIP_INV_STATE_DISCONNECTED:
            return false;
        }

        return false;
    }

    private boolean isIms()
    {
        // This always returns true, so publishVqmStats always returns false.
        return true;
    }

    // General APIs
    private native int nativeInit(String user_agent,
                                  String ld_lib_path,
                                  boolean callWaitingEnabled,
                                  boolean usesl_es_audio,
                                  int frames_per_buffer,
                                  int sampling_rate,
                                  int keep_alive_interval_tcp,
                                  int keep_alive_interval_udp,
                                  int keep_alive_interval_bf,
                                  int max_calls,
                                  boolean use_video);

    private native int nativeConfigure(String caListFile,
                                       String dns_servers,
                                       String client_id);

    private native int nativeDestroy();

    private native boolean nativeIsIdInfoWithheld(int id);

    private native String nativeGetExtraIdInfo(int id);

    // Call Control APIs
    private native int nativeRegister(boolean force);

    private native int nativeStopRegistering();

    private native int nativeUnregister();

    private native int nativeEnableMidcallKeepAlive(boolean enable);

    private native int nativeMakeCall(String num,
                                      Object dlgId,
                                      String[] sdp_info,
                                      int[] tt,
                                      boolean starts_active,
                                      boolean private_call,
                                      String location,
                                      String location_time);

    private native int nativeSendIm(byte[] msg,
                                    String id,
                                    String toNum,
                                    String content_type);

    private native int nativeTransferCall(int call_id,
                                          String num,
                                          String[] file_capture);

    private native int nativeAttendedCallTransfer(int id1,
                                                  int call_id2);

    private native int nativeMergeCalls(int call_id1,
                                        int call_id2);

    private native int nativeUnmergeCall(int call_id1);

    private native int nativeAnswerCall(int tt,
                                        int sc,
                                        Object dlgId,
                                        boolean starts_active,
                                        boolean added_to_history_info);

    private native void nativeSetCallVideoEnabled(int call_id, boolean enabled);

    private native int nativeRejectCall(int tt,
                                        int sc,
                                        boolean started,
                                        boolean added_to_history_info);

    private native int nativeHangupCall(int id);

    private native String nativeGetRemoteUri(int id);

    private native int nativeSendDtmfInband(int id);

    private native int nativeSendDtmfRfc2833(int id,
                                             String digit);

    private native boolean nativeIsMute(int id);

    private native void nativeSetHold(int id, boolean hold);

    private native boolean nativeIsHeld(int id);

    private native boolean nativeIsUserHeld(int id);

    private native void nativePatchCall(int id);

    // Stats
    private native int nativeActiveCallCount();

    private native int nativeGetCallStats(int call_id,
                                          CallMediaStats stats,
                                          CallMediaStats videoStats);

    private native int nativeGetMetaQRStats(int call_id,
                                            MetaQRStats metaQRStats);

    private native int nativeSetMute(int tt, boolean value);

    private native void nativeSetVideoAllowed(int tt, boolean allowed);

    private native int nativeSetMetaQRSettings(boolean demo, int remoteCam, int localCam, boolean anyCam);

    private native int nativeGetCallState(int tt);

    private native int nativeGetCallRemoteVideo(int tt);

    private native int nativeSetNetworkInfo(String NAN, String cell);

    private native void nativeDoAudioProcessing(boolean enable);
}
