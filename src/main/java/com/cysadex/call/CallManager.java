package com.cysadex.call;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.frontend.CallWaitingAnswerLockScreen;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.common.InteractivityUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;
import com.cysadex.pjsip.PJSUA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingStatus;

/**
 * Tracks the ongoing calls through their TrackedCall objects and drives the
 * call UI, tones and notifications from their state.
 */
public class CallManager implements CallManagerInterface
{
    // Code for no call present in the existing call slots
    public static final int NO_CALL = -1;

    /**
     * Map of current calls, keyed by call ID. Must be synchronized on.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, TrackedCall> mCalls = new HashMap<Integer, TrackedCall>(2);

    /**
     * Store of pending incoming calls.
     * 
     * Calls are held here while a meeting is waiting, and are rung for once the
     * meeting stops waiting.
     */
    private final LinkedList<TrackedCall> mPendingCalls = new LinkedList<TrackedCall>();

    /**
     * Single object for playing audio tones.
     */
    private ToneGenerator mToneGenerator;

    /**
     * Number of connected calls.
     */
    private int mNumConnectedCalls;

    /**
     * ID of the last call whose CALL_STATE went to CONFIRMED - ie, that was last answered.
     */
    private int mLastConfirmedCallId;

    /**
     * PJSIP tone generator, used to generate the ringback tone.
     */
    private PJSUA.PjsTonegen mRingbackGenerator;

    /**
     * Whether there is currently a tone playing. Only used when mToneGenerator is handling the tone,
     * not when mRingbackGenerator is.
     */
    private boolean mToneGeneratorPlaying;
    
    /**
     * ID of the call that was already in progress when a second call was added, used to flag a
     * call transfer on the in-call UI. NO_CALL if there is none.
     */
    private int mCallInTransfer = NO_CALL;

    // Logger
    private static final Logger sLog = new Logger(CallManager.class);
    
    private final ForegroundTracker foregroundTracker = KoinJavaComponent.get(ForegroundTracker.class);

    private final Handler mHandler;

    private final EngineContextInterface mContext;

    private final SipStore mStore;
    
    private final ToastDisplayer mToaster;

    private final TelephonyManager mTelephonyManager;
    
    private final AudioRouteManager mAudioRouteManager;
    private final InteractivityUtils mInteractivityUtils;
    
    private CpuBoundReceiver mCpuBoundReceiver;
    private LocalVideoReceiver mLocalVideoReceiver;

    /**
     * Whether a meeting is currently waiting. While it is, incoming calls are held as pending
     * rather than rung for.
     * 
     * This variable should only be checked and changed while synchronized on mCalls.
     */
    private boolean mMeetingWaiting;

    /**
     * Whether a meeting is connecting or in progress. Is updated when a broadcast is received
     * about the state of the meeting. While it is set, new calls are refused and incoming calls
     * are rejected.
     */
    private boolean mMeetingInProgress;

    /**
     * Whether we should play an error tone on the next call to playCorrectTone.
     * 
     * Set to true when we broadcast that a CallEvent has been hit and no call has played the
     * error tone yet. Cleared once the error tone has been handled.
     */
    private boolean mPlayErrorTone;

    private final BroadcastReceiver mMeetingStateReceiver;
    private final BroadcastReceiver mMeetingWaitingReceiver;

    public CallManager(EngineContextInterface ec, Handler handler)
    {
        mContext = ec;
        mHandler = handler;
        mToaster = ec.newToastDisplayer();
        mStore = ec.getSipStore();
        mTelephonyManager = (TelephonyManager)ec.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        
        // Get the single instance of the AudioRouteManager behind this static method.
        mAudioRouteManager = AudioRouteManager.getInstance(ec);
        mInteractivityUtils = new InteractivityUtils(mContext);

        // If construction fails, mToneGenerator stays null. playCorrectTone then plays nothing,
        // and new TrackedCalls receive null.
        try
        {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        }
        catch (RuntimeException e)
        {
            sLog.exception("Caught runtime exception initialising ToneGenerator.  Probably failed to" + " release() MediaPlayer resources during a previous crash.  Tones will not work.", e);
        }

        // Every receiver registered here must be unregistered in onDestroy.
        mCpuBoundReceiver = new CpuBoundReceiver();
        mCpuBoundReceiver.register(mContext);
        
        mLocalVideoReceiver = new LocalVideoReceiver();
        mLocalVideoReceiver.register(mContext);
        
        // Register to listen to the MeetingStatus broadcast "meeting state changed". 
        mMeetingStateReceiver = new BroadcastReceiver()
        {
            public void onReceive (Context context, Intent intent)
            {
                MeetingStatus meetingState = (MeetingStatus)intent.getSerializableExtra("meeting state");
                mMeetingInProgress = (meetingState == MeetingStatus.MEETING_STATUS_CONNECTING) || 
                                         (meetingState == MeetingStatus.MEETING_STATUS_INMEETING);
                sLog.i("Meeting state changed, new state ", meetingState, " meeting in progress? ", mMeetingInProgress);
            }     
        };
        mContext.registerReceiver(mMeetingStateReceiver,
                new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE"));
                
        // Register to listen to the MeetingStatus broadcast "meeting waiting". 
        mMeetingWaitingReceiver = new BroadcastReceiver ()
        {
            public void onReceive (Context context, Intent intent)
            {
                boolean waiting = intent.getBooleanExtra("com.cysadex.cp.Gammameeting is waiting", false);
                sLog.i("Meeting waiting, new flag ", waiting, " old flag ", mMeetingWaiting);

                // Only a change of state acts. A repeated broadcast with the same flag does
                // nothing, and pending calls are rung for only on the true-to-false transition.
                if (waiting != mMeetingWaiting)
                {
                    // While the meeting is waiting, incoming calls are held as pending. Once it
                    // stops waiting, ring for any pending calls.
                    synchronized (mCalls)
                    {
                        // The flag is changed under the same lock that onIncomingCall uses to
                        // decide between queueing and ringing, so the two cannot interleave.
                        mMeetingWaiting = waiting;
                        
                        // If the meeting is no longer waiting, process any pending calls
                        if (!waiting)
                        {
                            TrackedCall pendingCall;
                            // Every queued call is rung for while the lock is still held, so no
                            // new incoming call can slip into the queue between the flag change
                            // and the drain.
                            while ((pendingCall = mPendingCalls.poll()) != null)
                            {
                                ringForCall(pendingCall);
                            }
                        }
                    }
                    
                    // Update the tones, and the call UI once the meeting stops waiting.
                    playCorrectTone();
                    // The UI is refreshed only when waiting ends. Starting to wait changes only
                    // the tone: an active call then gets the call-waiting tone in playCorrectTone.
                    if (!waiting)
                    {
                        updateCurrentCall(NO_CALL, false, false);
                    }
                }
            }     
        };
        mContext.registerReceiver(mMeetingWaitingReceiver,
                new IntentFilter("com.cysadex.cp.Gamma.meeting.action.MEETING_WAITING"));
    }

    /**
     * Must be called before destroying the object for cleanup.
     */
    public void onDestroy()
    {
        sLog.i("onDestroy");
        // Move all calls to the disconnected state.
        synchronized (mCalls)
        {
            for (Iterator<TrackedCall> it = mCalls.values().iterator(); it.hasNext(); )
            {
                TrackedCall call = it.next();
                // Every tracked call is forced into state 6 under the lock. The calls stay in the
                // map, and no UI or tone update follows.
                call.setCallState(Constants.CALL_STATE_DISCONNECTED, 0, -1, null, !it.hasNext());
            }
        }

        // Unregister broadcast recievers 
        if (mCpuBoundReceiver != null)
        {
            mCpuBoundReceiver.unregister(mContext);
            mCpuBoundReceiver = null;
        }

        if (mLocalVideoReceiver != null)
        {
            mLocalVideoReceiver.unregister(mContext);
            mLocalVideoReceiver = null;
        }
        
        if (mMeetingStateReceiver != null)
        {
            mContext.unregisterReceiver(mMeetingStateReceiver);
        }
        if (mMeetingWaitingReceiver != null)
        {
            mContext.unregisterReceiver(mMeetingWaitingReceiver);
        }

        // Release ToneGenerator resources
        if (mToneGenerator != null)
        {
            mToneGeneratorPlaying = false;
            // The tone is stopped before release, and the field is nulled so that playCorrectTone
            // stops using it.
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }

        if (mRingbackGenerator != null)
        {
            mRingbackGenerator.destroy();
            mRingbackGenerator = null;
        }
    }

    /**
     * Retrieve the call with this ID from the hash.
     */
    public TrackedCall getCall(int callId)
    {
        synchronized (mCalls)
        {
            return mCalls.get(callId);
        }
    }

    /**
     * Creates and adds a call with these characteristics.
     */
    TrackedCall newCall(final int callId, final String sipUri, final boolean isIncoming, final String sipCallId, final boolean retryOnNative, final boolean isConference)
    {
        return newCallInt(new TrackedCall(mContext, mHandler, mToneGenerator, callId, sipUri, isIncoming, sipCallId, retryOnNative, isConference), callId, sipUri, isIncoming);
    }

    /**
     * Creates and adds a call with these characteristics.
     */
    TrackedCall newCall(final int callId, final String sipUri, final boolean isIncoming, final String sipCallId, final String extraIdentityUri)
    {
        return newCallInt(new TrackedCall(mContext, mHandler, mToneGenerator, callId, sipUri, isIncoming, sipCallId, extraIdentityUri), callId, sipUri, isIncoming);
    }

    /**
     * Creates and adds a call with these characteristics.
     */
    TrackedCall newCall(final int callId, final String sipUri, final boolean isIncoming, final String sipCallId)
    {
        return newCallInt(new TrackedCall(mContext, mHandler, mToneGenerator, callId, sipUri, isIncoming, sipCallId), callId, sipUri, isIncoming);
    }

    /**
     * This is the common path for all newCall overloads. The call is tracked before any PJSUA or
     * SipManager work runs.
     */
    TrackedCall newCallInt(TrackedCall call, int callId, String sipUri, boolean isIncoming)
    {
        // Keep track of whether this is the only call, so we can enter call mode
        boolean enteringCall;

        synchronized (mCalls)
        {
            // A duplicate ID is only logged. put then replaces the existing call, and the size,
            // and therefore enteringCall, does not change.
            if (mCalls.keySet().contains(callId))
            {
                sLog.w("new call in slot ", callId, " - but call already exists!");
            }

            sLog.i("Track call with id ", callId, ", uri ", sipUri, ", incoming ", isIncoming);

            // When a second call is added, the call already present is remembered. getCallUI uses
            // it to flag a transfer, and onCallState clears it once only one call is left.
            if (mCalls.size() == 1)
            {
                mCallInTransfer = mCalls.values().toArray(new TrackedCall[1])[0].getCallId();
            }
            mCalls.put(callId, call);
            // This is computed inside the lock, so only the call that takes the map from empty to
            // one entry triggers enterCall.
            enteringCall = (mCalls.size() == 1);
        }

        // We must do this after adding the call to mCalls
        mContext.getPJSUA().setVideoAllowed(callId, mContext.getSipManager().isVideoAllowed());
        
        // enterCall runs outside the lock, after the video setting for the call is applied.
        if (enteringCall)
        {
            // Enter into call on new first call.
            mContext.getSipManager().enterCall();
        }

        return call;
    }

    /**
     * Set up and make an outgoing call.
     */
    public void makeCall(Intent intent)
    {
        // On every failure, code 1 is sent with a reason bundle. Code 0 with no bundle means the
        // call was placed.
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
        final String server = mStore.getDomain();

        if (server == null)
        {
            sLog.w("makeCall - no domain to make call");
            resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Bad config"));
            return;
        }

        String number = android.telephony.PhoneNumberUtils.stripSeparators(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

        // The limit is measured after separators are stripped. For example, 33 digits with spaces
        // in between is rejected, while 32 digits is accepted.
        if (number.length() > 32)
        {
            sLog.w("very long number!  Length ", number.length());
            mToaster.showToast(R.string.call_very_long_number, android.widget.Toast.LENGTH_LONG);
            resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Bad DN"));
            return;
        }

        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
        {
            sLog.w("User trying to make outgoing call while already in cell call");
            mToaster.showToast(R.string.call_cell_call_in_progress, android.widget.Toast.LENGTH_LONG);
            resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Active mobile call"));
            return;
        }

        int maxNumberOfCalls;
        int maxNumberOfCallsToastId;
        // If the account lookup throws, the stricter limit of one call is used.
        try
        {
            AccountManagementInterface acctMgmtIntf = App.getAccountInterface();
            long mailboxId = MailboxId.getFromSharedPrefs(mContext);
            if (acctMgmtIntf.isThreeWayCallingAllowed(mailboxId) || acctMgmtIntf.isCallHoldAllowed(mailboxId) || acctMgmtIntf.isAttendedCallTransferAllowed(mailboxId))
            {
                // If conference, call hold or call transfer is allowed then we allow 2 calls
                maxNumberOfCalls = 2;
                maxNumberOfCallsToastId = R.string.call_maximum_number_of_calls;
            }
            else
            {
                maxNumberOfCalls = 1;
                maxNumberOfCallsToastId = R.string.call_another_in_progress;
            }
        }
        catch (Exception e)
        {
            sLog.exception("Failed to check max call count: ", e);
            maxNumberOfCalls = 1;
            maxNumberOfCallsToastId = R.string.call_another_in_progress;
        }

        if (maxNumberOfCalls <= getActiveCallCount())
        {
            sLog.i("Already have active call - display toast");
            mToaster.showToast(maxNumberOfCallsToastId, android.widget.Toast.LENGTH_LONG);
            resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
            return;
        }

        // Check for calls while in a meeting. Cell call in progress has been checked for above
        // so does not have to be checked here.
        if (mMeetingInProgress)
        {
            sLog.i("User trying to make call while in meeting.");
            mToaster.showToast(R.string.call_meeting_in_progress, android.widget.Toast.LENGTH_LONG);
            resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Active meeting"));
            return;
        }

        // Before continuing, background any existing calls.
        backgroundAllCalls();

        // One-element arrays act as out-parameters that PJSUA fills with the new call's ID and SIP
        // Call-ID.
        int[] newcallId = new int[1];
        String[] callIdString = new String[1];

        // post-dial is not rendered into a SIP URI, but is presented directly
        // later.
        String split = android.telephony.PhoneNumberUtils.extractPostDialPortion(number);
        String networkPortion = android.telephony.PhoneNumberUtils.extractNetworkPortion(number);
        sLog.d("Number ", networkPortion, " then ", split);

        // Only the network portion goes into the URI. For example, with 5551234,99 the URI holds
        // 5551234, and ,99 is kept as delayed digits for post-dial.
        String sipUri = "sip:" + Uri.encode(networkPortion) + "@" + server;

        // Make the call.
        Location callLocation = intent.getParcelableExtra("com.cysadex.cp.Gamma.Location");
        int status = mContext.getPJSUA().makeCall(sipUri, null, newcallId, callIdString, callLocation);

        if (status == 0)
        {
            boolean retryOnNative = intent.getBooleanExtra("com.cysadex.cp.Gamma.RetryCallOnNative", false);
            boolean showLocationWarning = intent.getParcelableExtra("com.cysadex.cp.Gamma.Location") != null;

            // Whether a location was attached is passed in the parameter that the TrackedCall
            // constructor takes as isConference.
            TrackedCall call = newCall(newcallId[0], sipUri, false, callIdString[0], retryOnNative, showLocationWarning);
            call.setDelayedDigits(split);

            // Update the call UI for the new call.
            updateCurrentCall(NO_CALL, false, false);

            resultReceiver.send(Constants.MAKE_CALL_SUCCESS, null);
        }
        else if (status == 70010)
        {
            sLog.i("Run out of calls - display toast");
            // On VoWiFi only clients, tell the user how many calls they can make, then revert
            // to the last answered call.
            if (BrandingUtils.isVoWiFiOnlyClient())
            {
                mToaster.showToast(mContext.getString(R.string.call_ongoing_calls_limit, getCallCount()), android.widget.Toast.LENGTH_LONG);
                resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
                switchToCall(mLastConfirmedCallId, false, false);
            }
            else
            {
                mToaster.showToast(R.string.call_another_in_progress, android.widget.Toast.LENGTH_LONG);
                resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Active VoIP call"));
            }
        }
        else
        {
            mToaster.showToast(R.string.call_failed_toast, android.widget.Toast.LENGTH_LONG);
            resultReceiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Unknown"));
        }
    }

    /**
     * Called when an incoming call is received.
     */
    public void onIncomingCall(Intent intent)
    {
        sLog.i("onIncomingCall");
        // If the extra is missing, callId is NO_CALL, and that value is passed on to PJSUA
        // unchanged.
        int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", NO_CALL);

        // Parse the alert info header to find out whether we need to perform
        // auto-answer or reject the call.
        AlertInfoParser parser = new AlertInfoParser(mContext, mContext.getSipManager().isPrimary());
        String[] alertInfo = intent.getStringArrayExtra("com.cysadex.cp.Gamma.pjsip.ALERT_INFO");
        if (alertInfo != null)
        {
            for (String alertInfoStr : alertInfo)
            {
                parser.parse(alertInfoStr);
            }
        }

        // Check if we should handle the call.
        Network network = Network.getInstance(mContext);
        SipStore store = SipStore.getInstance(mContext);

        // The order of these checks sets precedence. The network check beats everything else.
        // Auto-answer is decided before the alert-info reject, the cell-call check and the meeting
        // check, so an auto-answer call is answered even during a cell call or a meeting.
        if (!store.isCellVoipAllowed() && !network.isWifiConnected())
        {
            // Cell calls are not allowed by SIP user, and wifi is not available.
            // Reject the call.
            sLog.i("Incoming call with no wifi and cell not allowed");
            mContext.getPJSUA().rejectCallNotAcceptable(callId);
        }
        else if (parser.isAutoAnswer())
        {
            sLog.i("Auto answer");

            // Answer the call - this will put us in a call.
            if (mContext.getPJSUA().answerCall(callId, null) == 0)
            {
                // Start the UI
                mContext.startActivity(new Intent(mContext, InAudioCallActivity.class).putExtra("com.cysadex.cp.Gamma.MailboxId", MailboxId.getFromSharedPrefs(mContext))
                        .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", callId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                // The call is tracked only after answerCall returns 0. If the answer fails,
                // nothing is added to mCalls.
                String sipUri = mContext.getPJSUA().getRemoteUri(callId);
                newCall(callId, sipUri, true, intent.getStringExtra("com.cysadex.cp.Gamma.pjsip.SIP_CALL_ID"));

                // This feeds state 2 through onCallState with the default status of 200, so the
                // tone, UI and notification update as for any state change.
                onCallState(callId, Constants.CALL_STATE_INCOMING);
            }
        }
        else if (parser.shouldRejectCall())
        {
            sLog.i("reject call because of alert info");
            mContext.getPJSUA().rejectCallAsBusy(callId);
        }
        else if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
        {
            sLog.i("reject call because of existing cell call");

            String sipUri = mContext.getPJSUA().getRemoteUri(callId);
            // This TrackedCall is built only to reject the call. It is never put in mCalls, so it
            // does not count towards the call totals or the UI, and later state callbacks for it
            // return early in onCallState.
            TrackedCall call = new TrackedCall(mContext, mHandler, mToneGenerator, callId, sipUri, true, intent.getStringExtra("com.cysadex.cp.Gamma.pjsip.SIP_CALL_ID"));
            call.rejectForCellCall();
        }
        else if (mMeetingInProgress)
        {
            // Reject incoming calls while a meeting is in progress.
            sLog.i("Reject call because in meeting.");
            
            String sipUri = mContext.getPJSUA().getRemoteUri(callId);
            TrackedCall call = new TrackedCall(mContext, mHandler, mToneGenerator, callId, sipUri, true, intent.getStringExtra("com.cysadex.cp.Gamma.pjsip.SIP_CALL_ID"));
            call.reject();
        }
        else 
        {
            sLog.d("Handle call as usual...");
            mContext.getBluetoothManager().logHardware();

            String sipUri = mContext.getPJSUA().getRemoteUri(callId);
            // The call is added to mCalls before the meeting-waiting check, so a pending call is
            // still tracked and reported, but not rung for.
            TrackedCall call = newCall(callId, sipUri, true, intent.getStringExtra("com.cysadex.cp.Gamma.pjsip.SIP_CALL_ID"), intent.getStringExtra("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO"));

            synchronized (mCalls)
            {
                // This check and the drain in the meeting-waiting receiver both run under mCalls,
                // so an incoming call is either queued before the drain or rung for directly, and
                // never left pending after the meeting stops waiting.
                if (mMeetingWaiting)
                {
                    sLog.i("Handling meeting invite right now, so handle call later.");
                    // push adds at the head and the receiver's poll takes from the head, so held
                    // calls are rung for newest first. The call is already in mCalls here, so it
                    // counts towards getCallCount and shows in the call lists while it waits.
                    mPendingCalls.push(call);
                }
                else
                {
                    ringForCall(call);
                }
            }
        }
    }

    /**
     * The call must already be in mCalls. A count above one then means that some other call
     * exists. Callers hold the mCalls lock.
     */
    private void ringForCall(TrackedCall call)
    {
        sLog.d("ringForCall");
        int callId = call.getCallId();

        // Send 180 Ringing for the call.
        mContext.getPJSUA().answerCallWrapper(callId, 180, null);

        // If there is already another call, the new call is waiting.
        if (getCallCount() > 1)
        {
            sLog.i("More than one call - set new call as waiting");
            call.setWaiting(true);
        }

        // The state change goes through onCallState with status 180, the same path that PJSUA
        // callbacks use.
        onCallState(callId, Constants.CALL_STATE_INCOMING, 180, NO_CALL, null);
    }

    /**
     * Depending on state of tracked calls, play the correct tone.
     */
    private void playCorrectTone()
    {
        // Priority order: error tone, then silence while any call rings, then the call-waiting
        // tone, then ringback, then silence. The PJSIP ringback is stopped first on every pass and
        // restarted only in the ringback branch.
        sLog.v("begin playCorrectTone");

        // If the ToneGenerator failed to construct or has been released, this returns before
        // getRingbackGenerator is reached. After onDestroy, the PJSIP generator is therefore never
        // recreated.
        if (mToneGenerator == null)
        {
            sLog.w("No ToneGenerator.  Tones will not play.");
            return;
        }

        // stop ringback
        if (getRingbackGenerator() != null)
        {
            mRingbackGenerator.stopTone();
        }

        // mPlayErrorTone is set only by maybePlayErrorTone. It is cleared even on devices without
        // telephony, where no tone plays, so the tone is not attempted again on the next pass.
        if (mPlayErrorTone)
        {
            if (NativeTelephonyUtils.supportsTelephony(mContext))
            {
                sLog.i("Play error tone");
                mToneGeneratorPlaying = true;
                mToneGenerator.startTone(ToneGenerator.TONE_SUP_PIP);
            }
            mPlayErrorTone = false;
        }
        else if (isRingingCall())
        {
            // don't play any tone if a call is ringing
            sLog.i("A call is ringing - don't play tone");
            mToneGeneratorPlaying = false;
            mToneGenerator.stopTone();
        }
        else if (isWaitingCall() || (isActiveCall() && mMeetingWaiting))
        {
            sLog.i("Play waiting ringback tone");
            mToneGeneratorPlaying = true;
            mToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
        }
        else if (isOutgoingUnansweredCall() && !isMediaIncoming())
        {
            // Outgoing call is unanswered and there is no incoming media - play
            // our own ringback tone
            sLog.i("Play ringing ringback tone");
            if (getRingbackGenerator() != null)
            {
                // mToneGeneratorPlaying is not set here because this tone is owned by the PJSIP
                // generator, not by mToneGenerator.
                mRingbackGenerator.startTone(PJSUA.PjsTonegen.PJS_TONEGEN_TONE_RINGBACK);
            }
            else
            {
                // fallback to Android tone gen for US style
                sLog.w("No PJSIP tonegen object - default to Android US ringback");
                mToneGeneratorPlaying = true;
                mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
            }
        }
        else
        {
            if (mToneGeneratorPlaying)
            {
                // stop any ringback
                sLog.i("Stop any ringback tone");

            }
            mToneGeneratorPlaying = false;
            mToneGenerator.stopTone();
        }
    }
    
    private boolean isMediaIncoming()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isMediaIncoming())
            {
                sLog.i("Call with ID ", call.getCallId(), " currently has incoming media");
                return true;
            }
        }
        return false;
    }
    
    private boolean isRingingCall()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isRinging())
            {
                sLog.i("Call with ID ", call.getCallId(), " currently is ringing");
                return true;
            }
        }
        return false;
    }
    
    private boolean isOutgoingUnansweredCall()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isOutgoingUnanswered())
            {
                sLog.i("Call with ID ", call.getCallId(), " currently outgoing unanswered");
                return true;
            }
        }
        return false;
    }
    
    private boolean isWaitingCall()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isWaiting())
            {
                sLog.i("Call with ID ", call.getCallId(), " currently waiting");
                return true;
            }
        }
        return false;
    }
    
    private boolean isVideo()
    {
        for (TrackedCall call : getCallList())
        {
            if (call.isVideo())
            {
                sLog.i("Call with ID ", call.getCallId(), " currently has video");
                return true;
            }
        }
        return false;
    }

    public void reject(int callId)
    {
        TrackedCall call = getCall(callId);
        if (call != null)
        {
            call.reject();
        }
    }

    // Default the parameters to this method.
    private void onCallState(int callId, int state)
    {
        onCallState(callId, state, 200, NO_CALL, null);
    }

    /**
     * Called on change of call state and actions to perform are set depending
     * on new state.
     */
    public void onCallState(int callId, int state, final int lastStatus, final int lastStatusCode, final Bundle callInfo)
    {
        sLog.i("onCallState, id: ", callId, " state: ", state, " lastStatus: ", lastStatus);
        // Calls that were never tracked, such as those rejected in onIncomingCall, or that were
        // already removed, get no UI, tone or notification update.
        TrackedCall call = getCall(callId);

        if (call == null)
        {
            return;
        }

        // mLastConfirmedCallId is read only by the out-of-calls path in makeCall.
        if (state == Constants.CALL_STATE_CONFIRMED)
        {
            // Track the last confirmed call for use if we run out of calls.
            mLastConfirmedCallId = callId;
        }

        // The count is taken before any removal, so the final argument to setCallState says
        // whether this is the only tracked call.
        int numCalls = getCallCount();

        // If the call has ended, it will be removed
        boolean callEnded = call.setCallState(state, lastStatus, lastStatusCode, callInfo, numCalls == 1);

        // Find out if we should notify the user using a heads-up notification.
        boolean useHeadsUp = isIncomingCall() && !mInteractivityUtils.okToDisplayFullScreenNotification();
        // Heads-up is used only while a call is incoming and a full-screen notification is not
        // allowed. In that case the tone update here is skipped, and updateCurrentCall neither
        // starts an activity nor clears notifications.
        boolean useForeground = mInteractivityUtils.okToStealForeground() && isIncomingCall();

        if (!useHeadsUp)
        {
            // Update call tones to match state.
            playCorrectTone();
        }

        // Determine the call UI presented based on the updated call set.
        updateCurrentCall(NO_CALL, false, useHeadsUp, useForeground);

        // The first UI update runs with the ended call still in the map. This second pass, after
        // removal, sets returnToHome so that findNextCall can promote a remaining call, or
        // NoCallsInProgress is broadcast.
        if (callEnded)
        {
            synchronized (mCalls)
            {
                mCalls.remove(callId);
                // With only one call left, there is no call transfer.
                if (mCalls.size() == 1)
                {
                    // One call remaining means there is no second party for a transfer.
                    mCallInTransfer = NO_CALL;
                }
                // Make sure we don't ring for a terminating call.
                mPendingCalls.remove(call);
            }

            sLog.d("call count down to ", numCalls);
            // exitCall runs only on the transition to zero tracked calls, pairing with enterCall
            // in newCallInt.
            final int count = getCallCount();
            if (count == 0)
            {
                sLog.i("No remaining calls");
                mContext.getSipManager().exitCall();
            }

            // Determine the call UI presented based on the updated call set,
            // bringing up a remaining call if there is one.
            updateCurrentCall(NO_CALL, true, useHeadsUp);
        }

        // We should also send a broadcast if the extra identity URI has changed.
        if (callInfo != null && callInfo.getString("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO") != null
                && callInfo.getString("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO").length() > 0
                && !callInfo.getString("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO").equals(call.getExtraIdentityUri()))
        {
            // The broadcast fires only for a non-empty value that differs from the stored one, so
            // a repeated identity is not re-announced.
            sLog.d("Have new extra info URI: ", callInfo.getString("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO"));
            call.setExtaIdentityUri(callInfo.getString("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO"));
            CallEvent event = CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE;
            Intent intent = new Intent("NotifyPersistentCallEvent")
                .putExtra("CallEvent", event)
                .putExtra("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO", callInfo.getString("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO"));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // This runs last so that an ended call is already gone from the map. With no calls left,
        // the notifications are cleared.
        updateCallNotifications(useHeadsUp, callId);
    }

    /**
     * Updates the call notifications to the current call state, and dismisses
     * any heads-up notification only if clearOld is true.
     */
    public void updateCallNotifications(boolean useHeadsUpNotification, int currentCallId, boolean clearOld)
    {
        // With calls present, notifyCalls is given a copy of the call list. With none, clearOld is
        // ignored and the last notification is reset as well.
        if (getCallCount() > 0)
        {
            sLog.d("Update call notifications - useHeadsUp? " + useHeadsUpNotification);
            mContext.getSipStatusNotify().notifyCalls(getCallList(), useHeadsUpNotification, currentCallId, clearOld);
        }
        else
        {
            sLog.d("Clear call notifications");
            mContext.getSipStatusNotify().clearNotifications();
            mContext.getSipStatusNotify().resetLastNotification();
        }
    }

    /**
     * Updates the call notifications to the current call state.
     */
    public void updateCallNotifications(boolean useHeadsUpNotification, int currentCallId)
    {
        updateCallNotifications(useHeadsUpNotification, currentCallId, false);
    }

    /**
     * Determine the correct call screen, and launch it.
     */
    public void updateCurrentCall()
    {
        updateCurrentCall(NO_CALL, false, false);
    }

    /**
     * Determine the correct call screen, and launch it.
     * 
     * @param transactionTime The time to pass to the call screen; -1 means the current time.
     * @param returnToHome true if we want to bring up a remaining call when there is no current one
     * @param useHeadsUpNotification whether to use heads-up notifications instead of the full-screen call UI
     */
    void updateCurrentCall(long transactionTime, boolean returnToHome, boolean useHeadsUpNotification)
    {
        updateCurrentCall(transactionTime, returnToHome, NO_CALL, NO_CALL, NO_CALL, useHeadsUpNotification, false);
    }

    /**
     * Determine the correct call screen, and launch it.
     * 
     * @param transactionTime The time to pass to the call screen; -1 means the current time.
     * @param returnToHome true if we want to bring up a remaining call when there is no current one
     * @param useHeadsUpNotification whether to use heads-up notifications instead of the full-screen call UI
     * @param stealForeground Whether to launch an activity, even if the application is not in the foreground
     */
    void updateCurrentCall(long transactionTime, boolean returnToHome, boolean useHeadsUpNotification, boolean stealForeground)
    {
        updateCurrentCall(transactionTime, returnToHome, NO_CALL, NO_CALL, NO_CALL, useHeadsUpNotification, stealForeground);
    }

    /**
     * Determine the correct call screen, and launch it.
     * 
     * @param transactionTime The time to pass to the call screen; -1 means the current time.
     * @param returnToHome true if we want to bring up a remaining call when there is no current one
     * @param activeId ID of the active call already shown, or -1
     * @param heldCallId ID of the held call already shown, or -1
     * @param mergedCallId ID of the merged call already shown, or -1
     * @param useHeadsUpNotification whether to use heads-up notifications instead of the full-screen call UI
     * @param stealForeground Whether to launch an activity, even if the application is not in the foreground
     */
    void updateCurrentCall(long transactionTime, boolean returnToHome, long activeId, long heldCallId, long mergedCallId, boolean useHeadsUpNotification, boolean stealForeground)
    {
        // callUI is rebuilt from scratch each time. getCallUI can reject calls and clear waiting
        // flags as a side effect, so calling it twice, as below, can change call state twice.
        sLog.i("processRemainingCalls: time: ", transactionTime, " background: ", returnToHome, " active: ", activeId, " held: ", heldCallId, " merged: ",
                mergedCallId, " use headsup notification: ", useHeadsUpNotification, " force start activity: ", stealForeground);
        Intent callUI = getCallUI(transactionTime);
        sLog.i("found UI for active call: ", callUI);
        if (callUI == null && returnToHome)
        {
            findNextCall(activeId);
            callUI = getCallUI(transactionTime);
            sLog.i("found UI for background call: ", callUI);
        }

        if (callUI != null)
        {
            boolean alreadyInCall = callUI.getComponent().getClassName().equals(InAudioCallActivity.class.getName());
            boolean sameCallsPresent;

            if (alreadyInCall)
            {
                int newActiveId = callUI.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", NO_CALL);
                int newHeldId = callUI.getIntExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", NO_CALL);
                int newMergedId = callUI.getIntExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", NO_CALL);

                // The screen is skipped only when the same three IDs are already shown. Callers
                // that pass NO_CALL for all three restart the screen whenever there is any call.
                // For example, one active call with ID 3 gives 3, -1, -1 against -1, -1, -1, which
                // do not match.
                sameCallsPresent = (newActiveId == activeId && newHeldId == heldCallId && newMergedId == mergedCallId);
            }
            else
            {
                sameCallsPresent = false;
            }

            // Start the call UI unless it already shows the same calls.
            if (!sameCallsPresent && !useHeadsUpNotification)
            {
                sLog.i("starting activity: ", callUI);
                // startActivity is used only when the app is in front, when it is forced, or when
                // the display is locked or off. Otherwise a local broadcast lets a visible call
                // screen update without pulling the app to the front.
                if (foregroundTracker.isForeground() || stealForeground || mInteractivityUtils.isDisplayLockedOrOff())
                {
                    sLog.d("Send intent via startActivity");
                    mContext.startActivity(callUI);
                }
                else
                {
                    sLog.d("Send intent via local broadcast");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(callUI);
                }
            }
        }
        else if (returnToHome)
        {
            broadcastNoCalls();
        }

        if (!useHeadsUpNotification)
        {
            // If we're not using a headsup notification, just update the tones and clear the headsup
            // call notification.
            sLog.i("Not heads-up - playing tone and clearing old heads-up notifications");
            playCorrectTone();
            // clearOld is true only here, so heads-up notifications are dismissed only on a
            // non-heads-up update.
            updateCallNotifications(false, (int)activeId, true);
        }
    }

    /**
     * Looks through the map of all calls and finds the next one likely to have
     * the focus. For example, a held call. This is called when an active call
     * is going away.
     */
    private void findNextCall(long activeId)
    {
        // The callers shown always pass NO_CALL, so the call chosen is the first one that is not
        // in CALL_STATE_DISCONNECTED in HashMap order, which is unspecified.
        TrackedCall activeCall = null;

        // If the active call is still active, use that.
        if (activeId != NO_CALL)
        {
            TrackedCall call = getCall((int)activeId);
            if (call != null && call.getCallState() != Constants.CALL_STATE_DISCONNECTED)
            {
                activeCall = call;
            }
        }

        if (activeCall == null)
        {
            for (TrackedCall call : getCallList())
            {
                if (call != null && call.getCallState() != Constants.CALL_STATE_DISCONNECTED)
                {
                    activeCall = call;
                    break;
                }
            }
        }

        if (activeCall != null)
        {
            sLog.d("Call ", activeCall.getCallId(), " in state ", activeCall.getCallState());
            // Only one call is promoted per pass. A HELD_USER_BACKGROUND call comes back as
            // HELD_USER, so the user's own hold is kept and the call is not made live.
            if (activeCall.isWaiting())
            {
                // A waiting call becomes the active call.
                activeCall.setWaiting(false);
            }
            else if (activeCall.hasHoldStatus(HoldStatus.HELD_VOIP))
            {
                // held -> active
                activeCall.setHeld(HoldStatus.ACTIVE);
            }
            else if (activeCall.hasHoldStatus(HoldStatus.HELD_USER_BACKGROUND))
            {
                // background -> held
                activeCall.setHeld(HoldStatus.HELD_USER);
            }
            else
            {
                sLog.w("Unexpectedly found call: ", activeCall);
            }
        }
    }

    /**
     * Called when the media state of the call has changed. This class passes
     * the message on to the call in question.
     * 
     * @param callId The ID of the call
     * @param mediaState The new media state from PJSIP
     * @param status The new status of the media from PJSIP
     */
    public void onMediaState(int callId, int mediaState, int status)
    {
        TrackedCall call = getCall(callId);
        if (call != null)
        {
            call.onMediaState(mediaState);

            // Track whether we are receiving media, so that playCorrectTone does not play
            // our own ringback tone over it.
            if (status == 1 && (mediaState & 2) == 2)
            {
                // A call is marked as receiving media only when status is 1 and bit 2 of
                // mediaState is set. Any other media update clears the mark, which lets
                // playCorrectTone start its own ringback again.
                sLog.i("Stop any ringback tone");
                call.setIncomingMedia(true);
            }
            else
            {
                call.setIncomingMedia(false);
            }

            playCorrectTone();
        }
    }

    /**
     * The lock is held throughout, so the set of calls being hung up cannot change during the
     * loop.
     */
    public void dropActiveCalls()
    {
        synchronized (mCalls)
        {
            sLog.i("Dropping all calls - number currently active = " + mCalls.size());

            for (TrackedCall call : mCalls.values())
            {
                dropActiveCall(call);
            }
        }
    }

    private void dropActiveCall(TrackedCall call)
    {
        // The error-noted mark makes this idempotent, so each call is hung up at most once however
        // often it is dropped.
        if (!call.isErrorNoted())
        {
            sLog.i("error => hang up call");
            call.setErrorNoted();
            mContext.getPJSUA().hangupCall(call.getCallId());
        }
    }

    /**
     * Go through all calls and patch them in PJSIP.
     */
    public void patchAllCalls()
    {
        sLog.i("Patching all calls");
        for (int callId : getCallIds())
        {
            mContext.getPJSUA().patchCall(callId);
        }
    }

    /**
     * Switch to a call, swapping hold if necessary.
     * 
     * @param callId The ID of the call to switch to.
     * @param dropOthers Whether to drop other calls, or just hold them
     * @param forceStartActivity Whether to start the UI for this call regardless of whether our app is in the foreground
     */
    public void switchToCall(int callId, boolean dropOthers, boolean forceStartActivity)
    {
        // This acts only when the target exists and isActive. Otherwise nothing is dropped, held
        // or updated.
        sLog.i("switch to call ", callId);

        TrackedCall call = getCall(callId);

        if (call != null && call.isActive())
        {
            List<TrackedCall> calls = getCallList();

            // Drop or hold any other calls.
            for (TrackedCall otherCall : calls)
            {
                if (otherCall != call)
                {
                    if (dropOthers)
                    {
                        sLog.d("drop call ", otherCall.getCallId());
                        mContext.getPJSUA().hangupCall(otherCall.getCallId());
                    }
                    else
                    {
                        // Unanswered calls are left as they are, so a ringing call is not put on
                        // hold when switching away from it.
                        if (otherCall.isUnanswered())
                        {
                            // Unanswered calls are not put on hold
                            sLog.i("Call ", otherCall.getCallId(), " is unanswered, so not putting it on hold.");
                        }
                        else
                        {
                            sLog.d("hold call ", otherCall.getCallId());
                            // A user-held call is moved to HELD_USER_BACKGROUND, not HELD_VOIP, so
                            // switching back restores it as held rather than live.
                            if (otherCall.hasHoldStatus(HoldStatus.HELD_USER))
                            {
                                // Already on hold - place this in the user hold background state
                                otherCall.setHeld(HoldStatus.HELD_USER_BACKGROUND);
                            }
                            else
                            {
                                // Place this in the VoIP hold background state
                                otherCall.setHeld(HoldStatus.HELD_VOIP);
                            }
                        }
                    }
                }
            }

            // Answer the new call.
            if (call.isUnanswered())
            {
                sLog.i("Answer switched call: ", call.getCallId(), ". Force start activity? ", forceStartActivity);
                call.answer();
                call.setWaiting(false);
                updateCurrentCall(NO_CALL, false, false, forceStartActivity);
            }
            else
            {
                // Bring the call back from the background.
                if (call.hasHoldStatus(HoldStatus.HELD_USER_BACKGROUND))
                {
                    // This returns the call to the user-held state. Any other hold status leaves
                    // the call unchanged and skips the UI update.
                    call.setHeld(HoldStatus.HELD_USER);
                    updateCurrentCall(NO_CALL, false, false, forceStartActivity);
                }
                else if (call.hasHoldStatus(HoldStatus.HELD_VOIP))
                {
                    call.setHeld(HoldStatus.ACTIVE);
                    updateCurrentCall(NO_CALL, false, false, forceStartActivity);
                }
            }
        }
    }

    /**
     * Merge the specified calls.
     */
    void mergeCalls(int activeId, int mergedId)
    {
        // Both IDs must be tracked. Otherwise nothing is hung up or merged.
        sLog.i("merge calls: active:", activeId, " held: ", mergedId);

        TrackedCall call1 = getCall(activeId);
        TrackedCall call2 = getCall(mergedId);

        if (call1 != null && call2 != null)
        {
            // Hang up any other calls.
            List<TrackedCall> calls = getCallList();
            for (TrackedCall call : calls)
            {
                if ((call != call1) && (call != call2))
                {
                    sLog.e("Unexpected call: ", call);
                    mContext.getPJSUA().hangupCall(call.getCallId());
                }
            }

            // By this point only the two legs remain, because any other call has been hung up
            // above.
            call1.merge(call2);
            updateCurrentCall(NO_CALL, false, false);
        }
        else
        {
            sLog.e("Calls not found! active: ", call1, " held: ", call2);
        }
    }

    /**
     * Put all active calls into the background.
     */
    void backgroundAllCalls()
    {
        // Place all the calls we hold into the background.
        List<TrackedCall> calls = getCallList();
        // The mapping matches backgroundCall. ACTIVE_THREE_WAY calls are logged but left
        // unchanged, and any other status is left as is.
        sLog.i("Backgrounding all calls: ", calls);
        
        for (TrackedCall call : calls)
        {
            if (call.hasHoldStatus(HoldStatus.ACTIVE))
            {
                // ACTIVE -> HELD_VOIP
                call.setHeld(HoldStatus.HELD_VOIP);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_USER))
            {
                // HELD_USER -> HELD_USER_BACKGROUND
                call.setHeld(HoldStatus.HELD_USER_BACKGROUND);
            }
            else if (call.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY))
            {
                // Log an exception - how is a three way call being put into the background?
                sLog.exception("Attempted to put three way call into the background!", new Exception());
            }
        }
    }

    /**
     * Put a call into the background state.
     */
    void backgroundCall(int callId, boolean backgroundAll)
    {
        sLog.i("background call:", callId);

        TrackedCall call = getCall(callId);

        if (call != null)
        {
            if (call.hasHoldStatus(HoldStatus.ACTIVE))
            {
                // ACTIVE -> HELD_VOIP
                call.setHeld(HoldStatus.HELD_VOIP);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_USER))
            {
                // HELD_USER -> HELD_USER_BACKGROUND
                call.setHeld(HoldStatus.HELD_USER_BACKGROUND);
            }
            else
            {
                sLog.e("Unexpected call: ", call);
            }
        }
        else
        {
            sLog.e("Call not found: ", callId);
        }
    }

    void hangup(int callId)
    {
        sLog.i("hangup call:", callId);

        TrackedCall call = getCall(callId);

        if (call != null)
        {
            // The status is read before hangup, so a three-way leg clears both legs from the map
            // first.
            HoldStatus status = call.getHoldStatus();
            if (status == HoldStatus.ACTIVE_THREE_WAY)
            {
                clearThreeWayCalls();
            }
            call.hangup();
        }
        else
        {
            sLog.e("Call not found: ", callId);
        }
    }

    /**
     * Clear any three way calls that are active.
     */
    private void clearThreeWayCalls()
    {
        // Entries are removed straight from the map, so later state callbacks for these legs find
        // no call and return early in onCallState, and exitCall is not reached through them.
        synchronized (mCalls)
        {
            Iterator<Map.Entry<Integer, TrackedCall>> iter = mCalls.entrySet().iterator();
            while (iter.hasNext())
            {
                TrackedCall call = iter.next().getValue();
                if (call.getHoldStatus() == HoldStatus.ACTIVE_THREE_WAY)
                {
                    iter.remove();
                }
            }
        }
        
        // The notification is refreshed at once because removing the legs bypasses onCallState.
        updateCallNotifications(false, NO_CALL);
    }

    /**
     * Complete an Attended Call Transfer.
     */
    void attendedCallTransfer(int activeId, int mergedId)
    {
        sLog.i("transfer call: active:", activeId, " held: ", mergedId);

        TrackedCall call1 = getCall(activeId);
        TrackedCall call2 = getCall(mergedId);

        if ((call1 != null) && (call2 != null))
        {
            // Both calls must be tracked. Otherwise only an error is logged.
            call1.attendedCallTransfer(call2);
        }
        else
        {
            sLog.e("Calls not found! active: ", call1, " held: ", call2);
        }
    }

    /**
     * Set the mute state of the call.
     */
    void setMute(int callId, boolean mute)
    {
        TrackedCall call = getCall(callId);
        sLog.i("Putting call ", call, (mute ? " on " : " off "), "mute");

        if (call != null)
        {
            call.setMute(mute);
        }
        else
        {
            sLog.e("Couldn't find: ", callId);
        }
    }

    void setCallHold(int callId, boolean onHold)
    {
        TrackedCall call = getCall(callId);

        if (call != null)
        {
            // Only ACTIVE to HELD_USER and the reverse are allowed. Any other pairing of status
            // and request is logged and ignored.
            if (call.hasHoldStatus(HoldStatus.ACTIVE) && onHold)
            {
                sLog.i("Putting call ", callId, " on user hold");
                // Put this call on user hold
                call.setHeld(HoldStatus.HELD_USER);
            }
            else if (call.hasHoldStatus(HoldStatus.HELD_USER) && !onHold)
            {
                sLog.i("Taking call ", callId, " off user hold");
                // Take this call off user hold
                call.setHeld(HoldStatus.ACTIVE);
            }
            else
            {
                sLog.e("Unexpected call status for call: ", callId, " status ", call.getHoldStatus(), " with call hold: ", onHold);
            }
        }
        else
        {
            sLog.e("Couldn't find: ", callId);
        }
    }

    /**
     * Get an intent to display the current call UI, or null if there is no call to display.
     * 
     * @param transactionTime The time to put on the intent; -1 means the current time.
     */
    Intent getCallUI(long transactionTime)
    {
        sLog.d("getCallUI");
        // Calls are bucketed by state, then one screen is chosen in priority order: reject when in
        // a meeting, the waiting call, the incoming answer screen, then the in-call screen. null
        // is returned when nothing needs a screen.
        Intent retrn = new Intent("com.cysadex.cp.Gamma.pjsip.action.UPDATE_IN_CALL_UI");

        int numPendingCalls = getCallCount();

        // Make array lists for all of the put call types.
        List<TrackedCall> ringingArr = new ArrayList<TrackedCall>(numPendingCalls);
        List<TrackedCall> unansweredArr = new ArrayList<TrackedCall>(numPendingCalls);
        List<TrackedCall> outgoingUnansweredArr = new ArrayList<TrackedCall>(numPendingCalls);
        List<TrackedCall> waitingArr = new ArrayList<TrackedCall>(numPendingCalls);
        List<TrackedCall> heldArr = new ArrayList<TrackedCall>(numPendingCalls);
        List<TrackedCall> activeArr = new ArrayList<TrackedCall>(numPendingCalls);
        List<TrackedCall> mergedArr = new ArrayList<TrackedCall>(numPendingCalls);
        List<TrackedCall> anyActiveArr = new ArrayList<TrackedCall>(numPendingCalls);

        sLog.i("Considering calls: ", getCallList());
        // Populate the arrays of calls.
        for (TrackedCall call : getCallList())
        {
            // Only consider active calls.
            if (call.isActive())
            {
                // Calls that fail isActive are left out of every list, so they never select a
                // screen.
                anyActiveArr.add(call);
                if (call.isRinging())
                {
                    ringingArr.add(call);
                }
                if (call.isOutgoingUnanswered())
                {
                    outgoingUnansweredArr.add(call);
                }
                // A waiting call is placed only in waitingArr, never in unansweredArr, because of
                // the else-if chain.
                if (call.isWaiting())
                {
                    waitingArr.add(call);
                }
                else if (call.isUnanswered())
                {
                    unansweredArr.add(call);
                }
                else if (call.hasHoldStatus(HoldStatus.ACTIVE_THREE_WAY))
                {
                    mergedArr.add(call);
                }
                else if (call.hasHoldStatus(HoldStatus.HELD_USER))
                {
                    // Calls on user hold are shown as the active call
                    activeArr.add(call);
                }
                else if (call.getHoldStatus().isHeld())
                {
                    // Calls held in any other way are considered held
                    heldArr.add(call);
                }
                else
                {
                    // Anything else is considered active.
                    activeArr.add(call);
                }
            }
        }

        Class<?> inCallScreenClass = null;
        TrackedCall toDisplayCall = null;

        // If we're in a meeting and a call is unanswered, just reject it
        if (mMeetingInProgress && !unansweredArr.isEmpty())
        {
            // The first unanswered call is rejected, and no screen class is set, so null is
            // returned. Only one call is rejected per pass.
            toDisplayCall = unansweredArr.get(0);
            toDisplayCall.reject();
        }
        else if (!waitingArr.isEmpty() && ringingArr.isEmpty())
        {
            // If we have a waiting call and no ringing calls, show the waiting call.
            toDisplayCall = waitingArr.get(0);
            sLog.i("Call: ", toDisplayCall, " is waiting with ", anyActiveArr.size(), " calls active");

            // Answering a waiting call needs the two-call screen only when another active call
            // exists. Otherwise the waiting flag is cleared so that the call is treated as a plain
            // incoming call from then on.
            if (anyActiveArr.size() > 1)
            {
                inCallScreenClass = CallWaitingAnswerLockScreen.class;
            }
            else
            {
                inCallScreenClass = SingleCallAnswerLockScreen.class;

                // This call cannot really be waiting as it is the only call, reset the waiting flag
                toDisplayCall.setWaiting(false);
            }

            retrn.putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", toDisplayCall.getCallId());

            // Test if an outgoing call is currently unanswered.
            if (!outgoingUnansweredArr.isEmpty())
            {
                sLog.i("There is also an outgoing unanswered call: ", outgoingUnansweredArr.get(0));
                retrn.putExtra("com.cysadex.cp.Gamma.pjsip.OUTGOING_UNANSWERED", true);
            }
        }
        else if (!unansweredArr.isEmpty())
        {
            // If we have an incoming unanswered call, show the answer screen for it.
            toDisplayCall = unansweredArr.get(0);
            sLog.i("Call: ", toDisplayCall, " is unanswered");

            inCallScreenClass = SingleCallAnswerLockScreen.class;
            retrn.putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", toDisplayCall.getCallId());
        }
        else if (!activeArr.isEmpty() || !mergedArr.isEmpty())
        {
            // If there is an active call or a three way call, display the in-call screen.
            TrackedCall heldCall = null;
            if (!activeArr.isEmpty())
            {
                toDisplayCall = activeArr.get(0);
                sLog.i("Call ", toDisplayCall, " is active");

                // If there's a held call, must show that one too
                if (!heldArr.isEmpty())
                {
                    heldCall = heldArr.get(0);
                    sLog.i(" with held call: ", heldCall);
                    retrn.putExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", heldCall.getCallId());
                }
            }
            else
            {
                // If active is a three way call, find one leg to be the active, and another leg
                // merged into it.
                toDisplayCall = mergedArr.get(0);
                sLog.i("Call ", toDisplayCall, " is active TWC");

                // If there's a second three way leg, must show that one too
                if (mergedArr.size() > 1)
                {
                    sLog.i(" with second leg: ", mergedArr.get(1));
                    retrn.putExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", mergedArr.get(1).getCallId());
                }
                else
                {
                    sLog.e("Only one three way call leg! ", getCallList());
                }
            }

            // Add these extras, either for a single call, or a held and active scenario.
            retrn.putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", toDisplayCall.getCallId());
            retrn.putExtra("com.cysadex.cp.Gamma.pjsip.REMOTE_VIDEO", toDisplayCall.isRemoteVideo());
            retrn.putExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", toDisplayCall.getCallState());

            // Flag a call transfer if the held call is the call that was in progress
            // when the displayed call was added.
            if ((mCallInTransfer != toDisplayCall.getCallId()) && (mCallInTransfer != NO_CALL) &&
                    (heldCall != null) && (heldCall.getCallId() == mCallInTransfer))
            {
                // For example, call 4 is in progress and call 7 is added, so mCallInTransfer is 4.
                // With 7 displayed and 4 held, the transfer flag is set. With 4 displayed, it is
                // not.
                retrn.putExtra("com.cysadex.cp.Gamma.call.CALL_TRANSFER", true);
            }

            // Display the in call screen.
            inCallScreenClass = InAudioCallActivity.class;
        }


        // Add the extra identity URI of the call, if there is one
        if (toDisplayCall != null && toDisplayCall.getExtraIdentityUri() != null)
        {
            retrn.putExtra("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO", toDisplayCall.getExtraIdentityUri());
        }

        // Check if we need to intent (to start the call UI),
        // and if so set the class.
        if (inCallScreenClass != null)
        {
            long transactionTimeNoCurrentArg = transactionTime;

            // A value of -1 means "now".
            if (transactionTimeNoCurrentArg == -1)
            {
                transactionTimeNoCurrentArg = System.currentTimeMillis();
            }

            retrn.putExtra("com.cysadex.cp.Gamma.MailboxId", MailboxId.getFromSharedPrefs(mContext));

            // SINGLE_TOP lets an already-open call screen receive the intent instead of a new copy
            // being stacked. NEW_TASK is needed because the context is not an activity.
            retrn.setClass(mContext, inCallScreenClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                          Intent.FLAG_ACTIVITY_NO_USER_ACTION | 
                          Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL", transactionTimeNoCurrentArg);
        }

        // Only return the intent if there is a call screen to show
        return (inCallScreenClass != null) ? retrn : null;
    }

    /**
     * @return The number of calls currently in the calls map.
     */
    private int getCallCount()
    {
        synchronized (mCalls)
        {
            return mCalls.size();
        }
    }

    /**
     * A list of call IDs in the calls map.
     */
    private List<Integer> getCallIds()
    {
        synchronized (mCalls)
        {
            return new ArrayList<Integer>(mCalls.keySet());
        }
    }

    /**
     * @return A safe copy of a list containing calls in the calls map.
     */
    public List<TrackedCall> getCallList()
    {
        synchronized (mCalls)
        {
            // Callers get a copy, so they can iterate without holding the lock while calls are
            // added or removed.
            return new ArrayList<TrackedCall>(mCalls.values());
        }
    }

    private void broadcastNoCalls()
    {
        // There are no calls in progress (i.e. no calls that attract the focus of the user).
        // Broadcast this fact and the state of the calls (there may be failed calls
        // in there with something interesting to tell).
        sLog.i("All calls are no longer in progress from a UI point of view");
        // This defaults to 6 when no call qualifies. If several calls qualify, the last one in
        // HashMap iteration order wins.
        int state = Constants.CALL_STATE_DISCONNECTED;

        // Only take the state of calls that are not waiting, unanswered or active
        for (TrackedCall call : getCallList())
        {
            if (!call.isWaiting() && !call.isUnanswered() && !call.isActive())
            {
                state = call.getCallState();
            }
        }

        Intent intent = new Intent("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress").putExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * @param event A media button key event
     */
    public void onMediaButton(KeyEvent event)
    {
        // Send media button events to calls.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            // What type of button has been pressed.
            switch (event.getKeyCode())
            {
            // Only these four keys act, and only on release. Every other key, and every key press,
            // is ignored.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                break;
            default:
                // Don't process this message.
                return;
            }

            // Offer each of the calls.
            for (TrackedCall call : getCallList())
            {
                // Only send messages to calls that should respond to them.
                boolean isUnanswered = call.isUnanswered();

                // If the call is on hold, but is unanswered, it will be ringing.
                boolean isHeld = call.isHeld() && !isUnanswered;
                // Every qualifying call gets the action, not just one. An unanswered held call
                // counts as not held and is answered.
                boolean isWaiting = call.isWaiting();

                // Held and waiting calls are left alone.
                if (!isHeld && !isWaiting)
                {
                    if (isUnanswered)
                    {
                    	sLog.i("Pick up call using media button:", event);

                        // Answer the call.
                        call.answer();
                    }
                    else
                    {
                    	sLog.i("Hang up call using media button:", event);

                        // Hang up the call as requested to.
                        mContext.getPJSUA().hangupCall(call.getCallId());
                    }
                }
                else
                {
                    sLog.i("Ignoring media button for call ", call, " when ", isHeld, " waiting ", isWaiting, " unanswered ", isUnanswered);
                }
            }
        }
    }

    /**
     * Called to continue dialling post-dial digits.
     * @param intent The intent, carrying the ID of the call.
     */
    public void onContinuePostDial(Intent intent)
    {
        int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", NO_CALL);
        TrackedCall call = getCall(callId);

        if (call != null)
        {
            call.processPostDial();
        }
    }
    
    @Override
    public void cancelAllCallsEvent(CallEvent cancelEvent) 
    {
        if (CallEvent.LOST_3G_CONNECTION.equals(cancelEvent) || CallEvent.LOST_WIFI_CONNECTION.equals(cancelEvent))
        {
            // Need to update all calls for lost/regained connection, not just the active call
            for (TrackedCall call : getCallList())
            {
                // The outage time is recorded as the call's duration at this moment.
                // markCallEventHit later measures its grace period against it.
                long duration = call.getDurationMs();
                sLog.i("Lost network connection until after ", duration, "ms of call with ID ", call.getCallId());
                call.setLastNetworkOutage(duration);
            }
        }

        if (cancelEvent.isPersistent())
        {
            sLog.i("Cancelling persistent event: ", cancelEvent);
            Intent intent = new Intent("CancelPersistentCallEvent")
                          .putExtra("CallEvent", cancelEvent);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public void markCallEventHit(int callId, CallEvent callEvent)
    {
        sLog.i("Marking call ", callId, " as hitting event: ", callEvent);
        markCallEventHit(callId, callEvent, true);
    }

    private void markCallEventHit(int callId, CallEvent callEvent, boolean maybeSendNotification)
    {
        TrackedCall call = getCall(callId);

        if (call != null)
        {
            // Don't mark call as hit when we are inside the event's grace time of a network outage
            long duration = call.getDurationMs();
            // The event counts only when more than its grace time has passed since the last
            // outage. For example, with a duration of 60000 ms, an outage recorded at 55000 ms and
            // a grace time of 10000 ms, the gap of 5000 ms is too small and the call is not
            // marked. With no outage recorded, the gap is the whole call duration.
            if (duration - call.getLastNetworkOutage() > callEvent.getGraceTimeInMillis())
            {
                sLog.i("Marking call ", callId, " as hitting event: ", callEvent);
                getCall(callId).setCallEvent(callEvent);

                if (maybeSendNotification && callEvent.showToast())
                {
                    // Send notification to the user
                    sLog.i("Sending broadcast that we hit CallEvent: ", callEvent);
                    Intent intent = new Intent("NotifyPersistentCallEvent")
                                  .putExtra("CallEvent", callEvent);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    maybePlayErrorTone();
                }
            }
            else
            {
                sLog.i("Not marking CallEvent ", callEvent, " as hit as event ", "occurred within ", callEvent.getGraceTimeInMillis(),
                       "ms of last network outage after duration ", duration, "ms");
            }
        }
    }

    private void maybePlayErrorTone()
    {
        // The error tone plays at most once for a set of calls. If any current call already
        // carries the flag, nothing is played. Otherwise every current call is flagged before the
        // tone is requested, so another event cannot replay it.
        boolean alreadyPlayedErrorTone = false;
        for (TrackedCall call : getCallList())
        {
            if (call.mHavePlayedErrorTone)
            {
                alreadyPlayedErrorTone = true;
            }
        }

        if (!alreadyPlayedErrorTone)
        {
            // Mark all calls as having played the error tone
            for (TrackedCall call : getCallList())
            {
                call.mHavePlayedErrorTone = true;
            }
            mPlayErrorTone = true;
            playCorrectTone();
        }
    }

    @Override
    public void markAllCallsEventHit(CallEvent callEvent, String eventName)
    {
        sLog.i("Marking all calls as hitting event: ", callEvent);
        if (getCallCount() > 0)
        {
            // Send broadcast notification to the user and play the error tone if
            // the event should be shown.
            if (callEvent.showToast())
            {
                sLog.i("Sending broadcast that we hit CallEvent: ", callEvent);
                Intent intent = new Intent("NotifyPersistentCallEvent")
                              .putExtra("CallEvent", callEvent);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                maybePlayErrorTone();
            }

            // Loop through current calls and mark them all as hit the event
            for (TrackedCall call : getCallList())
            {
                // Notification is suppressed per call here because the single broadcast and error
                // tone above already cover all calls. The broadcast goes out even when the
                // grace-time check then marks no call.
                markCallEventHit(call.getCallId(), callEvent, false);
            }

            // Log this event to analytics
            AnalyticsParams params = AnalyticsUtils.getNetworkAndGeoParams(mContext);
            // Analytics are logged whenever at least one call exists, whether or not any call
            // passed the grace-time check.
            String cidToLog = AnalyticsUtils.getLatestSipCallId(mContext);
            params.put("cid", cidToLog);
            AnalyticsAgent.logServiceUserEvent(eventName, params);
        }
    }

    @Override
    public void onCallConnected()
    {
        // In-call audio mode is requested only on the change from zero to one connected call. This
        // count must stay paired with onCallDisconnected.
        mNumConnectedCalls++;

        if (mNumConnectedCalls == 1)
        {
            // If this was our first call, request in-call audio mode.
            mAudioRouteManager.requestInCallAudioMode();
        }
    }

    @Override
    public void onCallDisconnected()
    {
        mNumConnectedCalls--;
    }

    @Override
    public void onActiveCellCall()
    {
        for (TrackedCall call : getCallList())
        {
            // Only ACTIVE calls are held for the cell call. Calls already held keep their status.
            if (call.hasHoldStatus(HoldStatus.ACTIVE))
            {
                String toastText = HoldStatus.HELD_CELL.getToastString(mContext);
                if (toastText != null)
                {
                    mToaster.showToast(toastText, 0, 0, android.widget.Toast.LENGTH_LONG);
                }
                call.setHeld(HoldStatus.HELD_CELL);
            }
        }
    }

    @Override
    public void onInactiveCellCall()
    {
        for (TrackedCall call : getCallList())
        {
            // Only the first cell-held call found is made active again. Any others stay held.
            if (call.hasHoldStatus(HoldStatus.HELD_CELL))
            {
                call.setHeld(HoldStatus.ACTIVE);
                updateCurrentCall(NO_CALL, false, false);
                break;
            }
        }
    }

    @Override
    public boolean isActiveCall()
    {
        return (getActiveCallCount() > 0);
    }

    @Override
    public int getActiveCallCount()
    {
        int nActiveCalls = 0;

        for (TrackedCall call : getCallList())
        {
            // Calls in state 6 or 100 are not counted. makeCall compares this count against its
            // limit.
            if (call.getCallState() != Constants.CALL_STATE_DISCONNECTED && 
                call.getCallState() != Constants.CALL_STATE_LOCAL_HANGUP)
            {
                nActiveCalls++;
            }
        }

        return nActiveCalls;
    }

    @Override
    public boolean isIncomingCall()
    {
        for (TrackedCall call : getCallList())
        {
            final int callState = call.getCallState();
            // States 2 and 3 both count as incoming. The incoming paths in this class drive calls
            // to state 2.
            if (callState == Constants.CALL_STATE_INCOMING || callState == Constants.CALL_STATE_EARLY)
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Lazily creates the PJSIP ringback tone generator.
     * 
     * @return A tonegen object.
     */
    private PJSUA.PjsTonegen getRingbackGenerator()
    {
        // The generator is created once, on first use, and lives until onDestroy destroys it.
        if (mRingbackGenerator == null)
        {
            // The country code for the ringback tone is fixed.
            sLog.i("Country code for ringback: ", 44);
            mRingbackGenerator = PJSUA.PjsTonegen.createPjsTonegen(44);
        }

        return mRingbackGenerator;
    }

    public void hangupAllCalls() 
    {
        for (TrackedCall call: getCallList())
        {
            // Going through hangup means three-way legs also get their map cleanup.
            hangup(call.getCallId());
        }
    }

    /**
     * Receiver will handle CPU bound broadcasts.
     */
    private class CpuBoundReceiver extends AccessionLocalBroadcastReceiver
    {
        CpuBoundReceiver()
        {
            super("com.cysadex.cp.Gamma.call.action.CPU_BOUND");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // CPU-bound reports are ignored while any call has video.
            if (!isVideo())
            {
                if (action.equals(intent.getAction()))
                {
                    sLog.i("CPU bound broadcast received - marking call as CPU bound");
                    markAllCallsEventHit(CallEvent.CPU_BOUND, "Call CPU bound");
                }
            }
            else
            {
                sLog.i("CPU bound broadcast while video call is in progress");
            }
        }
    }
    
    private class LocalVideoReceiver extends AccessionLocalBroadcastReceiver
    {
        LocalVideoReceiver()
        {
            super("video_enabled");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (action.equals(intent.getAction()))
            {
                int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", NO_CALL);
                TrackedCall call = getCall(callId);
                // Broadcasts for call IDs that are not tracked are ignored.
                if (call != null)
                {
                    boolean videoEnabled = intent.getBooleanExtra("is_video_enabled", false);
                    sLog.i("Received broadcast that local video have been ", videoEnabled ? "started " : "stopped ", "on call with ID ", callId);

                    call.setIsLocalVideo(videoEnabled);
                }
            }
        }
    }
}
