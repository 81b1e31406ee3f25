/*
 * Stand-in for the native SIP and media stack (libpjsua-wrap) that pjsip/PJSUA.java loads: a
 * Robolectric shadow of PJSUA's native methods, so that the app's own SIP code runs unchanged on
 * this machine. It keeps the account that Java configured and the state of two call slots (0 and
 * 1), and reports every change back to the real PJSUA callbacks (on_registration_state,
 * on_call_state, ...) from the main looper, after the native call has returned. The far end of
 * each call is played from outside through the static methods at the bottom (ringFrom, answer,
 * reject, hangUp), by tests or by a run of the app. No audio, video or network is involved.
 */
package pjsip;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cysadex.pjsip.CallMediaStats;
import com.cysadex.pjsip.MetaQRStats;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.PPSData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

@Implements(value = PJSUA.class, isInAndroidSdk = false)
public class ShadowPJSUA
{
    // pjsip_inv_state values, as PJSUA.java numbers them
    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    private static final int PJ_SUCCESS = 0;
    private static final int PJ_EINVAL = 70004;
    private static final int PJ_ETOOMANY = 70010;
    private static final int MAX_CALLS = 2;

    /** One call slot of the stack. */
    private static class Call
    {
        final String sipCallId = UUID.randomUUID() + "@127.0.0.1";
        final boolean incoming;
        final String number;
        final String displayName;
        int state;
        int lastStatus;
        long confirmedAt;
        boolean held;
        boolean muted;
        final StringBuilder dtmf = new StringBuilder();

        Call(boolean incoming, String number, String displayName)
        {
            this.incoming = incoming;
            this.number = number;
            this.displayName = displayName;
        }
    }

    private static ShadowPJSUA sStack;
    private static final Call[] sCalls = new Call[MAX_CALLS];

    @RealObject
    private PJSUA mPjsua;

    private boolean mRegistered;

    /** Between tests: the stack is gone, and so is the PJSUA singleton that drove it. */
    @Resetter
    public static void reset()
    {
        ReflectionHelpers.setStaticField(PJSUA.class, "sInstance", null);
        sStack = null;
        for (int i = 0; i < MAX_CALLS; i++)
        {
            sCalls[i] = null;
        }
    }

    // Tone generator: none here, so Java falls back to Android's ToneGenerator.

    @Implementation
    protected static boolean nativePjsTonegenCreate(long[] portOut, long[] slotOut)
    {
        return false;
    }

    @Implementation
    protected static void nativePjsTonegenStartTone(int countryCode, long port, long slot, int toneType)
    {
    }

    @Implementation
    protected static void nativePjsTonegenStopTone(long port, long slot)
    {
    }

    @Implementation
    protected static void nativePjsTonegenDealloc(long slot)
    {
    }

    // Set-up and registration

    @Implementation
    protected int nativeInit(String userAgent, String libPath, boolean callWaitingEnabled,
                             boolean useSlEsAudio, int framesPerBuffer, int samplingRate,
                             int keepAliveTcp, int keepAliveUdp, int keepAliveBf, int maxCalls,
                             boolean useVideo)
    {
        sStack = this;
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeConfigure(String caListFile, String dnsServers, String clientId)
    {
        return (ppsData() == null) ? PJ_EINVAL : PJ_SUCCESS;
    }

    @Implementation
    protected int nativeDestroy()
    {
        if (sStack == this)
        {
            reset();
        }
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeRegister(boolean force)
    {
        PPSData data = ppsData();
        String password = (data == null) ? null :
            ReflectionHelpers.callInstanceMethod(data, "getPassword");
        boolean hasAccount = (data != null) && !isEmpty(data.mUserName);
        final int code = (hasAccount && !isEmpty(password)) ? 200 : 401;
        final int expires = (data == null) ? 0 : data.mRegisterTimeout;
        mRegistered = (code == 200);
        post(() -> {
            mPjsua.on_trans_connected(localAddress());
            mPjsua.on_registration_state(code, true, 0, code == 200 ? expires : 0);
        });
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeStopRegistering()
    {
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeUnregister()
    {
        mRegistered = false;
        post(() -> mPjsua.on_registration_state(200, false, 0, 0));
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeEnableMidcallKeepAlive(boolean enable)
    {
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeSetNetworkInfo(String accessNetwork, String cellInfo)
    {
        return PJ_SUCCESS;
    }

    @Implementation
    protected void nativeDoAudioProcessing(boolean enable)
    {
    }

    // Calls

    @Implementation
    protected int nativeMakeCall(String uri, Object dlgId, String[] sdpInfo, int[] tt,
                                 boolean startsActive, boolean privateCall, String location,
                                 String locationTime)
    {
        int id = freeSlot();
        if (id < 0)
        {
            return PJ_ETOOMANY;
        }

        Call call = new Call(false, numberOf(uri), null);
        sCalls[id] = call;
        tt[0] = id;
        sdpInfo[0] = call.sipCallId;

        setState(id, call, STATE_CALLING, 0);
        setState(id, call, STATE_EARLY, 180);
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeAnswerCall(int id, int statusCode, Object dlgId, boolean startsActive,
                                   boolean addedToHistoryInfo)
    {
        Call call = call(id);
        if (call == null)
        {
            return PJ_EINVAL;
        }

        if (statusCode >= 200 && statusCode < 300)
        {
            confirm(id, call);
        }
        else
        {
            // A provisional answer: the far end now hears ringing.
            call.state = STATE_EARLY;
            call.lastStatus = statusCode;
        }
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeRejectCall(int id, int statusCode, boolean started, boolean addedToHistoryInfo)
    {
        return disconnect(id, statusCode);
    }

    @Implementation
    protected int nativeHangupCall(int id)
    {
        return disconnect(id, 200);
    }

    @Implementation
    protected int nativeTransferCall(int id, String uri, String[] fileCapture)
    {
        return disconnect(id, 200);
    }

    @Implementation
    protected int nativeAttendedCallTransfer(int id1, int id2)
    {
        if (call(id1) == null || call(id2) == null)
        {
            return PJ_EINVAL;
        }
        disconnect(id1, 200);
        return disconnect(id2, 200);
    }

    @Implementation
    protected int nativeMergeCalls(int id1, int id2)
    {
        return (call(id1) == null || call(id2) == null) ? PJ_EINVAL : PJ_SUCCESS;
    }

    @Implementation
    protected int nativeUnmergeCall(int id)
    {
        return (call(id) == null) ? PJ_EINVAL : PJ_SUCCESS;
    }

    @Implementation
    protected void nativePatchCall(int id)
    {
    }

    @Implementation
    protected void nativeSetHold(int id, boolean hold)
    {
        Call call = call(id);
        if (call != null)
        {
            call.held = hold;
        }
    }

    @Implementation
    protected boolean nativeIsHeld(int id)
    {
        Call call = call(id);
        return call != null && call.held;
    }

    @Implementation
    protected boolean nativeIsUserHeld(int id)
    {
        return nativeIsHeld(id);
    }

    @Implementation
    protected int nativeSetMute(int id, boolean mute)
    {
        Call call = call(id);
        if (call == null)
        {
            return PJ_EINVAL;
        }
        call.muted = mute;
        return PJ_SUCCESS;
    }

    @Implementation
    protected boolean nativeIsMute(int id)
    {
        Call call = call(id);
        return call != null && call.muted;
    }

    @Implementation
    protected int nativeSendDtmfRfc2833(int id, String digits)
    {
        Call call = call(id);
        if (call == null || call.state != STATE_CONFIRMED)
        {
            return PJ_EINVAL;
        }
        call.dtmf.append(digits);
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeSendDtmfInband(int id)
    {
        return (call(id) == null) ? PJ_EINVAL : PJ_SUCCESS;
    }

    // Queries

    @Implementation
    protected String nativeGetRemoteUri(int id)
    {
        Call call = call(id);
        if (call == null)
        {
            return null;
        }
        String uri = "sip:" + call.number + "@" + domain();
        return (call.displayName == null) ? uri : "\"" + call.displayName + "\" <" + uri + ">";
    }

    @Implementation
    protected String nativeGetExtraIdInfo(int id)
    {
        return null;
    }

    @Implementation
    protected boolean nativeIsIdInfoWithheld(int id)
    {
        return false;
    }

    @Implementation
    protected int nativeGetCallState(int id)
    {
        Call call = call(id);
        return (call == null) ? STATE_NULL : call.state;
    }

    @Implementation
    protected int nativeGetCallRemoteVideo(int id)
    {
        return 0;
    }

    @Implementation
    protected int nativeActiveCallCount()
    {
        int count = 0;
        for (Call call : sCalls)
        {
            if (call != null)
            {
                count++;
            }
        }
        return count;
    }

    @Implementation
    protected void nativeSetVideoAllowed(int id, boolean allowed)
    {
    }

    @Implementation
    protected void nativeSetCallVideoEnabled(int id, boolean enabled)
    {
    }

    /** Audio packets flow every 20 ms both ways while the call is confirmed and not held. */
    @Implementation
    protected int nativeGetCallStats(int id, CallMediaStats audio, CallMediaStats video)
    {
        Call call = call(id);
        if (call == null)
        {
            return PJ_EINVAL;
        }

        audio.mCodecName = "PCMU";
        audio.mClockRate = 8000;
        audio.mCallId = call.sipCallId;
        video.mCallId = call.sipCallId;
        if (call.state == STATE_CONFIRMED)
        {
            int packets = (int) ((SystemClock.elapsedRealtime() - call.confirmedAt) / 20);
            for (CallMediaStats.RTCP rtcp : new CallMediaStats.RTCP[] {audio.rx, audio.tx})
            {
                rtcp.update_cnt = packets / 250;
                rtcp.pkt = packets;
                rtcp.bytes = packets * 160;
                rtcp.updateRtcp = 1;
            }
        }
        return PJ_SUCCESS;
    }

    @Implementation
    protected int nativeGetMetaQRStats(int id, MetaQRStats stats)
    {
        return (call(id) == null) ? PJ_EINVAL : PJ_SUCCESS;
    }

    @Implementation
    protected int nativeSetMetaQRSettings(boolean demo, int remoteCam, int localCam, boolean anyCam)
    {
        return PJ_SUCCESS;
    }

    // SMS over SIP: the far end accepts every message.

    @Implementation
    protected int nativeSendIm(byte[] msg, String id, String toNum, String contentType)
    {
        if (!mRegistered)
        {
            return PJ_EINVAL;
        }
        post(() -> mPjsua.on_im_status(id, 202, "Accepted"));
        return PJ_SUCCESS;
    }

    // The far end, played from outside

    /**
     * Rings the app with an incoming call from number, shown with displayName (may be null).
     * Returns the call id, or -1 when the stack is not running, not registered or has no free
     * slot.
     */
    public static int ringFrom(String number, String displayName)
    {
        ShadowPJSUA stack = sStack;
        int id = freeSlot();
        if (stack == null || !stack.mRegistered || id < 0)
        {
            return -1;
        }
        Call call = new Call(true, number, displayName);
        call.state = STATE_INCOMING;
        sCalls[id] = call;
        stack.post(() -> stack.mPjsua.on_incoming_call(id, call.sipCallId, new String[0]));
        return id;
    }

    /** The far end answers the outgoing call id. Returns false when it isn't ringing. */
    public static boolean answer(int id)
    {
        Call call = call(id);
        if (sStack == null || call == null || call.incoming || call.state != STATE_EARLY)
        {
            return false;
        }
        sStack.confirm(id, call);
        return true;
    }

    /** The far end turns down the outgoing call id with sipCode (486 busy, 603 decline...). */
    public static boolean reject(int id, int sipCode)
    {
        Call call = call(id);
        if (sStack == null || call == null || call.state == STATE_CONFIRMED)
        {
            return false;
        }
        return sStack.disconnect(id, sipCode) == PJ_SUCCESS;
    }

    /** The far end hangs up call id, or cancels it if the app has not answered yet. */
    public static boolean hangUp(int id)
    {
        Call call = call(id);
        if (sStack == null || call == null)
        {
            return false;
        }
        int code = (call.state == STATE_CONFIRMED) ? 200 : 487;
        return sStack.disconnect(id, code) == PJ_SUCCESS;
    }

    /** The DTMF digits the app has sent on call id, or null when there is no such call. */
    public static String dtmfSent(int id)
    {
        Call call = call(id);
        return (call == null) ? null : call.dtmf.toString();
    }

    // Helpers

    private void confirm(int id, Call call)
    {
        call.confirmedAt = SystemClock.elapsedRealtime();
        setState(id, call, STATE_CONFIRMED, 200);
        post(() -> mPjsua.on_media_state(id, 1, 3));
    }

    private int disconnect(int id, int code)
    {
        Call call = call(id);
        if (call == null)
        {
            return PJ_EINVAL;
        }
        sCalls[id] = null;
        setState(id, call, STATE_DISCONNECTED, code);
        return PJ_SUCCESS;
    }

    private void setState(int id, Call call, int state, int lastStatus)
    {
        call.state = state;
        call.lastStatus = lastStatus;
        int duration = (state >= STATE_CONFIRMED && call.confirmedAt > 0) ?
            (int) ((SystemClock.elapsedRealtime() - call.confirmedAt) / 1000) : 0;
        post(() -> mPjsua.on_call_state(id, call.sipCallId, state, lastStatus, 0, duration, false));
    }

    private void post(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /**
     * The address the SIP transport is bound to: this machine's first address that is not
     * loopback or link-local, as a stack bound to the default interface reports it.
     */
    private static String localAddress()
    {
        try
        {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(intf.getInetAddresses()))
                {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() &&
                        !address.isAnyLocalAddress())
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException | NullPointerException e)
        {
            // No interfaces to look at: fall back to loopback.
        }
        return "127.0.0.1";
    }

    private PPSData ppsData()
    {
        return ReflectionHelpers.getField(mPjsua, "mPPSData");
    }

    private String domain()
    {
        PPSData data = ppsData();
        return (data == null || isEmpty(data.mDomain)) ? "127.0.0.1" : data.mDomain;
    }

    private static Call call(int id)
    {
        return (id >= 0 && id < MAX_CALLS) ? sCalls[id] : null;
    }

    private static int freeSlot()
    {
        for (int i = 0; i < MAX_CALLS; i++)
        {
            if (sCalls[i] == null)
            {
                return i;
            }
        }
        return -1;
    }

    private static String numberOf(String uri)
    {
        String number = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = number.indexOf('@');
        return (at < 0) ? number : number.substring(0, at);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
