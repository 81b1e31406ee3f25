/*
 * Coordinates in-app video meetings by exchanging hidden JSON control messages over IM chats to
 * invite, accept, reject, cancel and announce joins, and by driving scheduled-meeting operations
 * through the Zoom SDK's PreMeetingService. Incoming text enters through handleMessage, which acks
 * it and dispatches by action to per-action handlers; these look up or create meeting objects in a
 * map keyed by meeting ID. Invitations that arrive while another is pending, or while an incoming
 * call screen is up, are queued and replayed through handleNextInQueue after a rejection or
 * cancellation, or on call-state broadcasts. The cell-call flag and the latest CallJumpInfo decide
 * whether an invite is rejected, shown or auto-uplifted. MeetingService status callbacks are
 * cached and rebroadcast, and scheduled operations log in first and retry once with a freshly
 * created account on selected errors.
 */
package com.cysadex.meeting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.CellCallStatusChangeReceiver;
import com.cysadex.call.CellCallStatusTracker;
import com.cysadex.call.HoldStatus;
import com.cysadex.call.TrackedCall;
import com.cysadex.calljump.CallStatus;
import com.cysadex.calljump.frontend.CallJumpInfo;
import com.cysadex.calljump.frontend.CallJumpStatusTracker;
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.MailboxManager;
import com.cysadex.im.ChatHolder;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.nativevoice.NativeUpliftState;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.MobileRTCSDKError;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;

/**
 * Acts as the MeetingService listener, the Observer of CallJumpStatusTracker and the
 * CellCallStatusTracker at once, so SDK status, call-jump snapshots and cell-call changes all land
 * in the fields below and feed the invite decisions.
 */
public class AccessionMeetingProcessor implements MeetingServiceListener, AccessionMeetingInterface, Observer, CellCallStatusTracker {
    /**
     * Values of the Action field in a special message. Each one received without Ack set is
     * answered by handleMessage with an ack that carries the same action and meeting ID.
     */
    public static final String ACTION_INVITE = "Invite";
    public static final String ACTION_HOST_JOINED = "HostJoined";
    public static final String ACTION_CANCEL = "Cancel";
    public static final String ACTION_ACCEPT = "Accept";
    public static final String ACTION_REJECT = "Reject";
    public static final String ACTION_JOINED = "Joined";

    // Parameters of the special message
    private static final String JSON_PARAM_TO = "To";
    /**
     * Keys of the top-level message object; the meeting ID alone sits one level down, inside the
     * Payload object.
     */
    private static final String JSON_PARAM_FROM = "From";
    private static final String JSON_PARAM_ACTION = "Action";
    private static final String JSON_PARAM_ID = "ID";
    private static final String JSON_PARAM_PAYLOAD = "Payload";
    private static final String JSON_PARAM_ACK = "Ack";
    /**
     * These keys sit on the top-level message object, not inside Payload; AutoAccept and
     * CallUplift are read with optBoolean, so a missing key means false.
     */
    public static final String JSON_PARAM_AUTO_ACCEPT = "AutoAccept";
    public static final String JSON_PARAM_TIMEOUT = "Timeout";
    public static final String JSON_PARAM_IS_CALL_UPLIFT = "CallUplift";
    /**
     * Sent as a decimal string (for example "2") and parsed back with Integer.parseInt on receipt.
     */
    private static final String JSON_PARAM_VERSION = "Version";

    /**
     * Age limit in milliseconds for incoming messages of every action: a message stamped 10000 ms
     * before now is dropped, one stamped 8000 ms before now is handled.
     */
    private static final int MAX_INVITE_DELAY = 9000;

    // Message API version sent in outgoing messages.
    // Version 0 peers do not send JOINED, so their ACCEPT is treated as JOINED.
    public static final int ACCESSION_MEETING_MESSAGE_API_VERSION = 2;

    private final static Logger sLog = new Logger(AccessionMeetingProcessor.class);

    private final EngineContextInterface mContext;
    private final MeetingService mMeetingService;
    private final MailboxManager mMailboxManager;
    /**
     * Last status reported by onMeetingStatusChanged; it starts IDLE, so isInMeeting returns false
     * until the SDK reports CONNECTING or INMEETING.
     */
    private MeetingStatus mMeetingStatus = MeetingStatus.MEETING_STATUS_IDLE;
    /**
     * Static, so it is one map for every instance of this class. All access synchronizes on the
     * map itself, and loops that may call back into meeting objects iterate over a copy of the
     * values.
     */
    private static final Map<String, AccessionMeeting> mMeetings = new HashMap<String, AccessionMeeting>();
    private final AccountManagementInterface mAccountInterface;
    /**
     * Deferred invitations, first in first out: handleNextInQueue takes index 0. Every access
     * synchronizes on the list itself.
     */
    private final List<AccessionMeetingFromIm> mQueue = new LinkedList<AccessionMeetingFromIm>();
    /**
     * When set before construction, newTracker returns this instance instead of building a
     * CallJumpStatusTracker from the context.
     */
    @VisibleForTesting static CallJumpStatusTracker sOverrideTracker;

    /**
     * Seeded in the constructor from TelephonyManager, where any state other than CALL_STATE_IDLE
     * (ringing or off-hook) counts as in a call, then kept current by onCellCallStatusChanged.
     */
    private boolean inCellCallOnThisDevice;
    private final CellCallStatusChangeReceiver mCellCallStatusChangeReceiver;
    private final CallJumpStatusTracker callJumpStatusTracker;
    /**
     * Null until the tracker first delivers a snapshot through update;
     * shouldRejectInviteForNativeVoice then treats it as zero connected calls, and upliftCall
     * refuses a native uplift.
     */
    private CallJumpInfo callJumpInfo;

    /**
     * Everything needed to receive events is wired here: SDK meeting status, the local call-state
     * broadcasts that replay queued invites, call-jump snapshots and cell-call changes. The
     * cell-call flag is then seeded from the current telephony state.
     */
    public AccessionMeetingProcessor(EngineContextInterface context,
                                     MeetingService meetingService,
                                     MailboxManager mailboxManager) {
        sLog.i("Creating AccessionMeetingProcessor object");
        mContext = context;
        mMeetingService = meetingService;
        mMailboxManager = mailboxManager;
        mAccountInterface = mContext.getAccountManagementInterface();
        mMeetingService.addListener(this);
        CallStateBroadcastReceiver receiver = new CallStateBroadcastReceiver();
        receiver.register(mContext);

        callJumpStatusTracker = newTracker(context);
        callJumpStatusTracker.addObserver(this);

        mCellCallStatusChangeReceiver = new CellCallStatusChangeReceiver(this);
        mCellCallStatusChangeReceiver.register(mContext);
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        inCellCallOnThisDevice = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof CallJumpInfo) {
            callJumpInfo = (CallJumpInfo)o;
            sLog.i("Received updated CallJumpInfo with number of connected calls ", callJumpInfo.getNumConnectedCalls());
        } else {
            sLog.w("Unexpected update received");
        }
    }

    /**
     * The JSONObject contained in a special message takes, as a JSONObject value, another
     * JSONObject -- the payload.  This contains the following fields:
     *     ID -- (String) the ID of the conference
     */
    public void handleMessage(ChatHolder holder, String message, Date time) {
        // Returns before any parsing or acking, so a sender gets no ack while the SDK is
        // uninitialised.
        if (!isZoomInitialized()) {
            sLog.e("Zoom SDK not initialized. Not handling message.");
            return;
        }
        // A null send time skips the age check entirely, so such messages are always considered
        // timely.
        if (time != null && System.currentTimeMillis() - time.getTime() > MAX_INVITE_DELAY) {
            sLog.i("Ignoring message as it has arrived too late. Sent at ", time.getTime());
            return;
        }
        try {
            sLog.i("Handling message: ", message);
            // JSONObject.get throws JSONException when To, Payload or ID is missing; the catch at
            // the end logs it and the message is dropped without an ack.
            JSONObject jsonObj = new JSONObject(message);
            String to = (String) jsonObj.get(JSON_PARAM_TO);
            String ownAddress = getOwnAddress();
            // Compared case-insensitively, so a differently cased own address still matches.
            if (!ownAddress.equalsIgnoreCase(to)) {
                sLog.e("This message was not intended for us. Not handling message. This address: ", ownAddress, " Message sent to: ", to );
                return;
            }
            String action = jsonObj.optString(JSON_PARAM_ACTION, null);
            boolean ack = jsonObj.optBoolean(JSON_PARAM_ACK);
            String from = jsonObj.optString(JSON_PARAM_FROM);
            // No Version key gives 0, the oldest behaviour; an unparsable string such as "x" is
            // taken as the current version 2, while "1" parses to 1.
            String versionString = jsonObj.optString(JSON_PARAM_VERSION, null);
            int version = 0; // If we receive no version string then default to 0 (same effect as minimum number)
            if (versionString != null) {
                try {
                    version = Integer.parseInt(versionString);
                } catch (NumberFormatException e) {
                    sLog.e("Unable to parse version: ", versionString);
                    // If we're unable to parse the version then assume it is the most recent
                    version = ACCESSION_MEETING_MESSAGE_API_VERSION;
                }
            }

            JSONObject payload = (JSONObject) (jsonObj.get(JSON_PARAM_PAYLOAD));
            String id = (String) (payload.get(JSON_PARAM_ID));

            // A message without an action is only logged: no ack is sent and nothing is
            // dispatched.
            if (action != null) {
                // Immediately return an ack to the message we received; if we're being asked to handle the invite we do that
                // after the acknowledgement
                if (!ack) {
                    // Send Zoom ack to other party
                    sLog.d("Sending ack to ", action, " from ", from);
                    // The ack goes out before dispatch, so the sender is acknowledged even for an
                    // unrecognised action. Acks themselves are never acked, since this branch runs
                    // only when Ack is false, which keeps two peers from acking each other
                    // forever.
                    sendSpecialMessage(holder, id, action, true, from, null);
                }

                switch (action) {
                    case ACTION_INVITE:
                        // AutoAccept and CallUplift come from the top-level object; absent keys
                        // are false. The parsed version is passed on so the meeting knows whether
                        // to wait for HOST JOINED.
                        handleInviteAction(holder, id, from, ack, jsonObj.optBoolean(JSON_PARAM_AUTO_ACCEPT), jsonObj.optBoolean(JSON_PARAM_IS_CALL_UPLIFT), version);
                        break;
                    case ACTION_HOST_JOINED:
                        handleHostJoinedAction(id, from, ack);
                        break;
                    case ACTION_CANCEL:
                        handleCancelAction(id, from, ack);
                        break;
                    case ACTION_ACCEPT:
                        // The version is needed here because a version 0 peer's ACCEPT also stands
                        // in for JOINED.
                        handleAcceptAction(id, from, ack, version);
                        break;
                    case ACTION_JOINED:
                        handleJoinedAction(id, from, ack);
                        break;
                    case ACTION_REJECT:
                        handleRejectAction(id, from, ack);
                        break;
                    default:
                        sLog.e("JSON included unrecognised action: ", jsonObj);
                        break;
                }
            } else {
                sLog.e("JSON included no action: ", jsonObj);
            }
        } catch (JSONException e) {
            sLog.exception("Unable to parse JSON " + message, e);
        }
    }

    protected boolean isZoomInitialized() {
        // Delegates to the AccessionMeetingSdk singleton; handleMessage checks it before touching
        // any message.
        return AccessionMeetingSdk.getInstance().isInitialized();
    }

    /**
     * Returns the body of a special message representing an action for the conference with
     * the given ID, sent to the user with address 'to'.
     *
     * @param id the ID of the conference.
     * @param action the action being specified (one of the ACTION_ constants).
     * @param isAck true if this is an ack for the action.
     * @return the body of the special message.
     */
    JSONObject createSpecialMessage(String id,
                                    String action,
                                    boolean isAck,
                                    String to,
                                    Map<String, Object> otherJson) {
        // Builds an object of the form
        // {"Action":"Invite","Ack":false,"Payload":{"ID":"123"},"To":to,"From":own
        // address,"Version":"2"}.
        sLog.d("Creating ", action, " message JSON for ", to, " in conference ", id, ", isAck = ", isAck);
        JSONObject msg = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            payload.put(JSON_PARAM_ID, id);
            msg.put(JSON_PARAM_ACTION, action);
            msg.put(JSON_PARAM_ACK, isAck);
            msg.put(JSON_PARAM_PAYLOAD, payload);
            msg.put(JSON_PARAM_TO, to);
            msg.put(JSON_PARAM_FROM, getOwnAddress());
            msg.put(JSON_PARAM_VERSION, String.valueOf(ACCESSION_MEETING_MESSAGE_API_VERSION));
            // Extra entries are put after the standard keys, so an extra entry with the same name
            // as a standard key replaces it.
            if (otherJson!=null) {
                for (Map.Entry<String,Object> i : otherJson.entrySet()) {
                    msg.put(i.getKey(), i.getValue());
                }
            }
        } catch (JSONException ex) {
            // A JSONException is only logged, and the object built so far, possibly missing later
            // keys, is still returned.
            sLog.exception("Exception creating message", ex);
        }
        return msg;
    }

    /**
     * Wraps the JSON in a chat message and sends it on the given holder. Failures to create or
     * send the message are logged and not rethrown, so callers get no signal that delivery failed.
     */
    void sendSpecialMessage(ChatHolder holder,
                            String id,
                            String action,
                            boolean isAck,
                            String to,
                            Map<String, Object> otherJson) {
        // Fixed prefix written before the JSON text, joined to it with a colon.
        String chatId = "zoom.accession.cysadex.com";
        JSONObject content = createSpecialMessage(id, action, isAck, to, otherJson);
        String toSend = chatId+":"+content;
        Message message = holder.createMessage();
        if (message != null) {
            message.setBody(toSend);
            try {
                sLog.i("Sending hidden message ", toSend);
                holder.sendMessage(message);
            } catch (XMPPException | IllegalStateException e) {
                sLog.exception("Unable to send message " + message, e);
            }
        } else {
            sLog.e("Failed to create message for ChatHolder " + holder);
        }
    }

    /**
     * With ack set, the message answers an INVITE this device sent, and only the meeting's
     * invite-ack handler runs. Otherwise a new invitation replaces any pending one from the same
     * sender, the meeting object is created or reused, and a fixed chain of checks decides whether
     * to reject, queue, show or auto-uplift it.
     */
    private void handleInviteAction(ChatHolder holder, String id, String from, boolean ack, boolean autoAccept, boolean callUplift, int version) {
        if (ack) {
            sLog.d("Received ACK for INVITE to ", id, " from ", from);
            // Response to an INVITE message.
            AccessionMeeting meeting = getMeeting(id);
            if (meeting!=null) {
                meeting.handleInviteAck(from);
            }
        } else {
            sLog.i("Received INVITE with id ", id, " from ", from);
            // Check if there is already an existing meeting from this sender. If there is, then cancel
            // the old invitation, as the new invitation will replace the old one
            AccessionMeeting existingMeeting = null;
            // Finds the first IM meeting whose sender equals this sender, matched exactly and
            // case-sensitively. A null sender skips the search, so nothing is replaced.
            synchronized (mMeetings) {
                if (from != null) {
                    for (AccessionMeeting meeting : mMeetings.values()) {
                        if (meeting instanceof AccessionMeetingFromIm) {
                            if (from.equals(((AccessionMeetingFromIm) meeting).getFrom())) {
                                existingMeeting = meeting;
                                break;
                            }
                        }
                    }
                } else {
                    sLog.e("Received invitation with no from: ", holder);
                }
            }
            if (existingMeeting != null) {
                // Only a still-pending invitation is replaced; a meeting from the same sender in
                // any other state is left alone.
                if (existingMeeting.getMeetingState() == AccessionMeeting.MeetingState.INVITED) {
                    sLog.i("Clearing up meeting as have other invitation ", existingMeeting, ", from ", from);
                    synchronized (mQueue) {
                        // Removed from the queue before it is cancelled, so a later
                        // handleNextInQueue cannot replay the invitation that was just superseded.
                        mQueue.remove(existingMeeting);
                    }
                    existingMeeting.cancel();
                }
            }

            sLog.d("Creating meeting invitation handler for ID ", id, " from ", from);
            // Reuses the stored object when one already exists for this ID with the right type;
            // otherwise it creates and stores a new one.
            AccessionMeetingFromIm meeting = createMeetingFromIm(holder, id, from, autoAccept, callUplift, version);

            PJSUA pjsua = PJSUA.getInstanceOrNull();
            boolean nativeVoiceAllowed = mContext.getAccountManagementInterface().isNativeVoiceAllowed(MailboxId.getFromSharedPrefs(mContext));
            sLog.d("InCellCallOnThisDevice? ", inCellCallOnThisDevice);
            // The branches are tried in order and the first match wins: no native voice during a
            // cell call rejects; native voice plus shouldRejectInviteForNativeVoice rejects;
            // another pending invitation queues; an active meeting rejects; an incoming SIP call
            // queues; otherwise the invite is shown or auto-uplifted.
            if (!nativeVoiceAllowed && inCellCallOnThisDevice) {
                // If a cell call exists on this device, Meeting registers as busy on Accession and we are
                // not meant to respond to invites
                sLog.i("Reject meeting while in a cell call ", meeting);
                meeting.reject(false);
            } else if(nativeVoiceAllowed && shouldRejectInviteForNativeVoice(autoAccept, callUplift, from)) {
                sLog.i("Reject non-uplift meeting invite while in a cell call ", meeting);
                meeting.reject(false);
            } else if (handlingInvite()) {
                // We're handling a meeting invitation, so queue this invitation to handle
                // it later
                sLog.i("Handling another meeting invitation, queue this for later. ", meeting);
                synchronized (mQueue) {
                    mQueue.add(meeting);
                }
            } else if (isInMeeting()) {
                // If we're already in a meeting, presumably someone has pressed the uplift button just before we entered the
                // other meeting
                sLog.i("Reject meeting while another meeting exists ", meeting);
                meeting.reject(false);
            } else if (pjsua != null && pjsua.isIncomingCall()) {
                // If we're on the incoming call activity, then we must have just received a call from
                // outside Accession, and this invitation is from someone else. We should queue this
                // for later
                sLog.i("Showing incoming call activity, queue invitation for later. ", meeting);
                synchronized (mQueue) {
                    mQueue.add(meeting);
                }
            } else {
                // We're not in a call or a meeting, so pass it to the AccessionMeeting object to manage.
                boolean showInvite = nativeVoiceAllowed ? shouldShowInviteForNativeVoice(autoAccept, callUplift) : shouldShowInviteForVoIP(autoAccept, callUplift, from, meeting);

                // With native voice, the invite is shown unless AutoAccept or CallUplift is set.
                // With VoIP, it is hidden only when a matching, active, unmuted, connected call
                // exists and AutoAccept is set.
                if (showInvite) {
                    // Pass invitation to the AccessionMeeting
                    sLog.i("No call to uplift to, pass invitation to meeting object ", meeting);
                    meeting.handleInvite();
                    // Broadcast after handleInvite so listeners see the waiting state that
                    // includes this invitation.
                    updateMeetingWaitingState();
                } else {
                    // We have an active call that the Meeting should uplift, or we don't have an uplifted
                    // call and the UI explicitly asked to uplift, so uplift the call
                    sLog.i("Auto-uplifting call to meeting ", meeting);
                    meeting.handleUpliftInvite();

                    // Peers at version 2 or above send HOST JOINED, so joining waits for
                    // handleHostJoinedAction; for version 0 or 1 there is no such signal and the
                    // meeting logs in and joins at once.
                    if (version >= 2) {
                        // Wait for HOST JOINED before logging in and joining the meeting
                        meeting.setAwaitingHost(true);
                    } else {
                        // No HOST JOINED support in this version.  Log in and join immediately.
                        meeting.attemptLoginAndJoin(null);
                    }
                }
            }
        }
    }

    /**
     * Rejects when more than one call is connected, or when exactly one is connected and it cannot
     * be matched to the sender. Matching requires a cell call on this device, AutoAccept or
     * CallUplift, and a non-null call status. Zero connected calls, or no snapshot yet, never
     * rejects.
     */
    private boolean shouldRejectInviteForNativeVoice(boolean autoAccept, boolean callUplift, String from) {
        if (callJumpInfo == null) {
            // No CallJumpInfo delivered yet, so treat as zero connected calls.
            return false;
        }
        boolean tooManyCalls = callJumpInfo.getNumConnectedCalls() > 1;
        boolean inSingleCall = callJumpInfo.getNumConnectedCalls() == 1;
        boolean thisIsUplift = inCellCallOnThisDevice && (autoAccept || callUplift);

        // The call status may be null
        CallStatus callJumpStatus = callJumpInfo.getCallStatus();
        sLog.d("shouldRejectInviteForNativeVoice. TooManyCalls: ", tooManyCalls,
                ", InSingleCall: ", inSingleCall,
                ", ThisIsUplift: ", thisIsUplift,
                ", CallJumpStatus: [", callJumpStatus, "]",
                ", From: ", from);

        boolean existingCallIsFromFrom = false;
        // A single call with no usable status, or an invite that is not an uplift, leaves the flag
        // false, so the return below rejects it.
        if (from != null && thisIsUplift && inSingleCall && callJumpStatus != null) {
            sLog.d("Checking to see if native invite should be rejected. from: ", from, ", status: ", callJumpStatus);
            // Example: from "5550001234@host" gives fromUser "5550001234"; a remote number
            // "+15550001234" ends with it, so the call matches and the invite is not rejected. A
            // sender without '@' is compared whole.
            String fromUser = from;
            int atIndex = from.indexOf('@');
            if (atIndex != -1) {
                fromUser = from.substring(0, atIndex);
            }
            // The remote number may be a longer form of the number than the user part of 'from',
            // so only its ending is compared.
            existingCallIsFromFrom = callJumpStatus.remoteNumber.endsWith(fromUser);
        }

        return tooManyCalls || ((inSingleCall && !existingCallIsFromFrom));
    }

    /**
     * Returns whether the invitation should be shown to the user; false means it is auto-uplifted
     * into the matching call.
     */
    private boolean shouldShowInviteForVoIP(boolean autoAccept, boolean callUplift, String from, AccessionMeetingFromIm meeting) {
        boolean showInvite = true;

        if (PJSUA.isActiveCall() && (autoAccept || callUplift)) {
            TrackedCall call = findUpliftedCall(from);
            // The matching call is attached to the meeting whenever one is found, even when the
            // invite is still shown because the conditions below fail.
            if (call != null) {
                meeting.setUpliftedCall(call);
                // All four must hold. A held, muted or unconnected call, or CallUplift without
                // AutoAccept, still shows the invite.
                if (call.getHoldStatus() == HoldStatus.ACTIVE && !call.isMuted() && call.isConnected() && autoAccept) {
                    showInvite = false;
                }
            }
        }
        return showInvite;
    }

    /**
     * Only IM invitation meetings react to HOST JOINED; an ack, an unknown ID or any other meeting
     * type is only logged.
     */
    private void handleHostJoinedAction(String id, String from, boolean ack) {
        if (ack) {
            sLog.d("Received ACK for HOST JOINED ", id, " from ", from);
        } else {
            sLog.i("Received HOST JOINED with id ", id, " from ", from);
            AccessionMeeting meeting = getMeeting(id);
            if (meeting == null) {
                sLog.i("Ignoring host join message ", id, " as meeting object doesn't exist");
            } else if (meeting instanceof AccessionMeetingFromIm) {
                ((AccessionMeetingFromIm) meeting).handleHostJoined();
            } else {
                sLog.w("Ignoring host join message ", id, " as it isn't an IM meeting");
            }
        }
    }

    /**
     * Returns the first active SIP call whose remote number resolves to a set of chat addresses
     * containing the sender exactly, or null when none matches or no PJSUA instance exists.
     */
    private TrackedCall findUpliftedCall(String from) {
        PJSUA pjsua = mContext.getPJSUA();
        sLog.i("Find uplifted call from ", from, " PJSUA is ", pjsua);
        // If it is uplifted, it will be in the active calls
        TrackedCall uplifted = null;
        if (pjsua != null) {
            // Find the one that matches our sender
            for (TrackedCall call : pjsua.getActiveCalls()) {
                String remoteNumber = pjsua.getRemoteNumber(call.getCallId());
                ChatLookupUtils chatLookupUtils = KoinJavaComponent.get(ChatLookupUtils.class);
                Collection<String> chatAddresses = chatLookupUtils.chatAddressesFromNumber(remoteNumber);
                sLog.i("Looking at call with ", remoteNumber, " that has chat addresses ", chatAddresses);

                if (chatAddresses != null && chatAddresses.contains(from)) {
                    sLog.i("Found matching call ", call);
                    uplifted = call;
                    break;
                }
            }
        }

        sLog.i("Found uplifted call: ", uplifted);
        return uplifted;
    }

    /**
     * The queue holds only IM invitations, so only those are removed from it; a meeting of any
     * type is cancelled.
     */
    private void handleCancelAction(String id, String from, boolean ack) {
        if (ack) {
            sLog.d("Received ACK for CANCEL for ", id, " from ", from);
        } else {
            sLog.i("Received CANCEL with id ", id, " from ", from);
            AccessionMeeting meeting = getMeeting(id);
            if (meeting != null) {
                if (meeting instanceof AccessionMeetingFromIm) {
                    synchronized (mQueue) {
                        mQueue.remove(meeting);
                    }
                }
                meeting.cancel();
            } else {
                sLog.e("Received CANCEL for non-existent meeting with ID ", id);
            }
        }
    }

    /**
     * Runs when the peer acks this device's ACCEPT or REJECT. If the meeting is still INVITED, it
     * is cancelled so this side stops waiting; in any other state nothing happens.
     */
    private void handleMeetingAck(String id) {
        AccessionMeeting meeting = getMeeting(id);
        if (meeting != null) {
            if (meeting.getMeetingState() == AccessionMeeting.MeetingState.INVITED) {
                sLog.i("Received meeting response for meeting id: ", id, ", cancelling it.");
                meeting.cancel();
            }
        }
    }

    /**
     * With ack set, the peer acknowledged this device's ACCEPT; otherwise the peer accepted an
     * invitation sent from here.
     */
    private void handleAcceptAction(String id, String from, boolean ack, int version) {
        if (ack) {
            sLog.d("Received ACK for ACCEPT for ", id, " from ", from);
            // For an accept message both ends should be showing they're waiting to join.
            // When the ack is received then we don't need to be waiting any more.
            handleMeetingAck(id);
        } else {
            sLog.i("Received ACCEPT with id ", id, " from ", from);
            AccessionMeeting meeting = getMeeting(id);
            if (meeting != null) {
                meeting.handleAccept(from);

                // If the client doesn't support the JOINED message then treat this as if it was a JOINED
                if (version==0) {
                    sLog.i("Client does not support JOINED message, so treating ACCEPT as JOINED.");
                    meeting.handleJoined(from);
                }
            } else {
                sLog.e("Received ACCEPT for non-existent meeting id ", id, " from ", from);
            }
        }
    }

    private void handleJoinedAction(String id, String from, boolean ack) {
        if (ack) {
            sLog.d("Received ACK for JOINED for ", id, " from ", from);
        } else {
            sLog.i("Received JOINED with id ", id, " from ", from);
            AccessionMeeting meeting = getMeeting(id);
            if (meeting != null) {
                meeting.handleJoined(from);
            } else {
                sLog.e("Received JOINED for non-existent meeting id ", id, " from ", from);
            }
        }
    }

    /**
     * Same pattern as handleAcceptAction: the ack clears a still-pending local meeting, and a
     * fresh REJECT is passed to the meeting object.
     */
    private void handleRejectAction(String id, String from, boolean ack) {
        if (ack) {
            sLog.d("Received ACK for REJECT for ", id, " from ", from);
            // For a reject message both ends should be showing they're rejecting.
            // When the ack is received then we don't need to do anything any more.
            handleMeetingAck(id);
        } else {
            sLog.i("Received REJECT with id ", id, " from ", from);
            AccessionMeeting meeting = getMeeting(id);
            if (meeting != null) {
                meeting.handleReject(from);
            } else {
                sLog.e("Received REJECT for non-existent meeting id ", id, " from ", from);
            }
        }
    }

    /**
     * Rejects any meetings that have been queued up.
     */
    protected void rejectWaitingMeetings() {
        // Two passes: first every queued invitation, then any other meeting still INVITED, such as
        // an invitation that arrived while an ad hoc meeting was being set up.
        sLog.i("Rejecting queued meetings: ", mQueue);
        // Make a copy in order to avoid concurrent modification
        List<AccessionMeeting> waiting;
        synchronized (mQueue) {
            // The queue is emptied before any rejection runs, so a handleNextInQueue triggered
            // meanwhile finds nothing to replay.
            waiting = new ArrayList<AccessionMeeting>(mQueue);
            mQueue.clear();
        }
        // Reject all the meetings that we have queued up.
        for (AccessionMeeting meeting : waiting) {
            meeting.reject(false);
        }

        // Reject any inviting meetings that may not be queued, e.g. if we have started a new ad hoc
        // meeting while another person is trying to add us to a meeting.
        synchronized (mMeetings) {
            // Iterates a copy of the values because the map may change while the lock is held
            // (Java locks are reentrant), and changing a map during direct iteration would throw
            // ConcurrentModificationException.
            for (AccessionMeeting meeting : new ArrayList<>(mMeetings.values())) {
                if (meeting.getMeetingState() == AccessionMeeting.MeetingState.INVITED) {
                    sLog.i("Rejecting invite for meeting: ", meeting);
                    meeting.reject(false);
                }
            }
        }
    }

    // Meeting creation and retrieval
    /**
     * Creates a new scheduled conference, logging into the conference service if necessary.
     * @param callback the handler that is notified of the result of the operation.
     */
    @Override
    public void createMeeting(AccessionMeetingCallback callback) {
        // A user-started meeting, never an uplift, so success always builds a plain
        // AccessionMeetingAdHoc.
        createMeeting(callback, false);
    }

    /**
     * Asks the work request manager to schedule a meeting. On success it builds the meeting
     * object, stores it under the new ID, and only then notifies the caller, so getMeeting(id)
     * already works inside the caller's onSuccess.
     */
    private void createMeeting(AccessionMeetingCallback callback, boolean isUplift) {
        sLog.i("Creating new meeting for ", callback, " is uplift? ", isUplift);
        try {
            AccessionMeetingCallback internalHandler = new AccessionMeetingCallback() {
                @Override
                public void onSuccess(String id) {
                    sLog.i("Meeting successfully scheduled, ID: ", id);
                    // Native voice is checked when the scheduling result arrives, not when the
                    // request was made.
                    boolean nativeVoiceAllowed = mContext.getAccountManagementInterface().isNativeVoiceAllowed(MailboxId.getFromSharedPrefs(mContext));
                    AccessionMeetingAdHoc adhoc;
                    if (isUplift && nativeVoiceAllowed) {
                        adhoc = new AccessionMeetingNativeInitiator(mContext, mMeetingService, AccessionMeetingProcessor.this, id, getDisplayName(), true);
                    } else {
                        adhoc = new AccessionMeetingAdHoc(mContext, mMeetingService, AccessionMeetingProcessor.this, id, getDisplayName(), isUplift);
                    }
                    synchronized (mMeetings) {
                        mMeetings.put(id, adhoc);
                    }
                    if (callback != null) {
                        callback.onSuccess(id);
                    }
                }

                @Override
                public void onFailure(AccessionMeetingError error) {
                    sLog.e("failed to create meeting", error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            };
            // Throws when no account or password is available for the stored mailbox; the catch
            // reports NOT_AUTHENTICATED to the caller.
            mMailboxManager.findWorkRequestManager(MailboxId.getFromSharedPrefs(mContext)).scheduleMeeting(internalHandler);
        } catch (AccountDoesNotExistException | AccountNeedsPasswordException e) {
            sLog.e("Could not create meeting since work request manager could not be found", e);
            if (callback != null) {
                callback.onFailure(AccessionMeetingError.NOT_AUTHENTICATED);
            }
        }
    }

    /**
     * Delegates to the SDK singleton with this processor's account interface and mailbox manager;
     * forceCreateNewAccount is set only on ScheduledMeetingsOperation's single retry.
     */
    void ensureLoggedIn(long workRequestManagerId, AccessionMeetingSdk.LoginCallback loginCallback, boolean forceCreateNewAccount) {
        AccessionMeetingSdk.getInstance().ensureLoggedIn(mAccountInterface, mMailboxManager, workRequestManagerId, loginCallback, forceCreateNewAccount);
    }

    @NonNull
    private MeetingItem getMeetingItem(PreMeetingService preMeetingService, ScheduledMeetingInterface meeting, @Nullable MeetingItem itemToUpdate) {
        long startTime = meeting.getStartTime();
        ScheduledMeetingInterface.AudioOption audioOption = meeting.getAudioOption();
        MeetingItem meetingItem = itemToUpdate != null ? itemToUpdate : preMeetingService.createScheduleMeetingItem();
        MeetingItem.AudioType audioType = null;
        switch (audioOption) {
            case VOIP_ONLY:
                audioType = MeetingItem.AudioType.AUDIO_TYPE_VOIP;
                break;
            case TELEPHONE_ONLY:
                audioType = MeetingItem.AudioType.AUDIO_TYPE_TELEPHONY;
                break;
            case BOTH:
                audioType = MeetingItem.AudioType.AUDIO_TYPE_VOIP_AND_TELEPHONEY;
                break;
        }
        meetingItem.setMeetingTopic(meeting.getTopic());
        meetingItem.setStartTime(startTime);
        long endTime = meeting.getEndTime();
        // Whole minutes, truncated: a start at 10:00:00 and an end at 10:45:30 differ by 2730000
        // ms, which gives 45.
        int duration = (int) ((endTime - startTime) / (60 * 1000));
        meetingItem.setDurationInMinutes(duration);
        meetingItem.setCanJoinBeforeHost(meeting.joinBeforeHost());
        meetingItem.setPassword(meeting.getPassword());
        meetingItem.setHostVideoOff(meeting.isHostVideoOff());
        meetingItem.setAttendeeVideoOff(meeting.isParticipantVideoOff());
        meetingItem.setUsePmiAsMeetingID(false);
        meetingItem.setTimeZoneId(meeting.getTimeZoneId());
        meetingItem.setAudioType(audioType);
        // Recurring maps to repeat type 1, non-recurring to 0.
        meetingItem.setRepeatType(meeting.isRecurring() ? 1 : 0);
        meetingItem.setUsePmiAsMeetingID(meeting.usePersonalMeetingId());
        return meetingItem;
    }

    /**
     * Schedules a new conference.
     * @param workRequestManagerId the ID of the work request manager to use.
     * @param meeting the conference to schedule.
     * @param callback the callback to notify.
     */
    @Override
    public void scheduleMeeting(final long workRequestManagerId,
                                final ScheduledMeetingInterface meeting,
                                final AccessionMeetingInterface.ScheduleMeetingCallback callback) {
        // attempt only submits the request; true means the SDK accepted it and the result arrives
        // later in onScheduleMeeting.
        new ScheduledMeetingsOperation("scheduleMeeting", callback, workRequestManagerId) {
            @Override
            protected boolean attempt() {
                MeetingItem meetingItem = getMeetingItem(mPreMeetingService, meeting, null);
                PreMeetingService.ScheduleOrEditMeetingError result = mPreMeetingService.scheduleMeeting(meetingItem);
                if (result == PreMeetingService.ScheduleOrEditMeetingError.SUCCESS) {
                    return true;
                } else {
                    sLog.e("scheduleMeeting failed with error: ", result);
                    return false;
                }
            }

            @Override
            public void onScheduleMeeting(int error, long meetingId) {
                super.onScheduleMeeting(error, meetingId);
                // Unregistering here keeps this one-shot operation from reacting to later
                // PreMeetingService events.
                mPreMeetingService.removeListener(this);
                if (error == 0) {
                    sLog.i("Successfully scheduled meeting");
                    // The scheduled meeting is read back from the SDK by its unique ID, and a
                    // missing item is reported as ZOOM_SDK_ERROR.
                    ScheduledMeetingInterface newMeeting = getScheduledMeeting(Long.toString(meetingId));
                    if (newMeeting != null) {
                        callback.onSuccess(newMeeting);
                    } else {
                        callback.onFailure(AccessionMeetingError.ZOOM_SDK_ERROR);
                    }
                } else {
                    handleError(error);
                }
            }
        }.performOperation();
    }

    /**
     * Edits an existing scheduled conference.
     * @param workRequestManagerId the ID of the work request manager to use.
     * @param meeting the conference to edit.
     * @param callback the callback to notify.
     */
    @Override
    public void editScheduledMeeting(final long workRequestManagerId,
                                     final ScheduledMeetingInterface meeting,
                                     final AccessionMeetingInterface.ScheduleMeetingCallback callback) {
        new ScheduledMeetingsOperation("editScheduledMeeting", callback, workRequestManagerId) {
            // Personal-ID meetings are edited through their original meeting number, others
            // through their own ID. This is fixed when the operation object is created, before
            // login.
            private final String id = meeting.usePersonalMeetingId() ? meeting.getOriginalMeetingNumber() : meeting.getId();
            @Override
            protected boolean attempt() {
                // Long.parseLong throws NumberFormatException for a non-numeric ID; nothing here
                // catches it.
                MeetingItem originalMeetingItem = mPreMeetingService.getMeetingItemByUniqueId(Long.parseLong(id));
                MeetingItem meetingItem = getMeetingItem(mPreMeetingService, meeting, originalMeetingItem);
                PreMeetingService.ScheduleOrEditMeetingError result = mPreMeetingService.editMeeting(meetingItem);
                if (result == PreMeetingService.ScheduleOrEditMeetingError.SUCCESS) {
                    return true;
                } else {
                    sLog.e("editScheduledMeeting failed with error: ", result);
                    return false;
                }
            }

            @Override
            public void onUpdateMeeting(int error, long meetingId) {
                super.onUpdateMeeting(error, meetingId);
                // As in scheduleMeeting, the listener is removed before the result is handled, so
                // a retry through handleError starts clean.
                mPreMeetingService.removeListener(this);
                if (error == 0) {
                    sLog.i("Successfully edited meeting");
                    ScheduledMeetingInterface newMeeting = getScheduledMeeting(Long.toString(meetingId));
                    if (newMeeting != null) {
                        callback.onSuccess(newMeeting);
                    } else {
                        callback.onFailure(AccessionMeetingError.ZOOM_SDK_ERROR);
                    }
                } else {
                    handleError(error);
                }
            }
        }.performOperation();
    }

    /**
     * Cancels an existing scheduled conference.
     * @param workRequestManagerId the ID of the work request manager to use.
     * @param id the ID of the conference to cancel.
     * @param callback the callback to notify.
     */
    @Override
    public void cancelScheduledMeeting(final long workRequestManagerId,
                                       final String id,
                                       final AccessionMeetingInterface.CancelScheduledMeetingCallback callback) {
        new ScheduledMeetingsOperation("cancelScheduledMeeting", callback, workRequestManagerId) {
            @Override
            protected boolean attempt() {
                // The deletion result comes later through onDeleteMeeting; only SDKERR_SUCCESS
                // counts as a submitted request.
                MobileRTCSDKError result = mPreMeetingService.deleteMeeting(Long.parseLong(id));
                if (result == MobileRTCSDKError.SDKERR_SUCCESS) {
                    return true;
                } else {
                    sLog.e("cancelScheduledMeeting failed with error: ", result);
                    return false;
                }
            }

            @Override
            public void onDeleteMeeting(int error) {
                super.onDeleteMeeting(error);
                mPreMeetingService.removeListener(this);
                if (error == 0) {
                    sLog.i("Successfully deleted meeting");
                    callback.onSuccess();
                } else {
                    handleError(error);
                }
            }
        }.performOperation();
    }

    /**
     * Requests the list of scheduled conferences.
     * @param workRequestManagerId the ID of the work request manager to use.
     * @param callback the callback to notify with the result.
     */
    @Override
    public void getScheduledMeetings(final long workRequestManagerId,
                                     final AccessionMeetingInterface.ScheduledMeetingsCallback callback) {
        new ScheduledMeetingsOperation("getScheduledMeetings", callback, workRequestManagerId) {
            @Override
            protected boolean attempt() {
                // Requests the list; the IDs arrive in onListMeeting.
                MobileRTCSDKError result = mPreMeetingService.listMeeting();
                if (result == MobileRTCSDKError.SDKERR_SUCCESS) {
                    return true;
                } else {
                    sLog.e("getScheduledMeetings failed with error: ", result);
                    return false;
                }
            }

            @Override
            public void onListMeeting(int error, List<Long> meetingList) {
                super.onListMeeting(error, meetingList);
                // Removed before the items are looked up, since no further list callbacks are
                // needed.
                mPreMeetingService.removeListener(this);
                if (error == 0) {
                    sLog.i("Successfully retrieved scheduled meetings");
                    int n = meetingList.size();
                    ArrayList<ScheduledMeetingInterface> retVal = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        Long uniqueId = meetingList.get(i);
                        MeetingItem zoomItem = mPreMeetingService.getMeetingItemByUniqueId(uniqueId);
                        // Personal meetings are left out, so the list the callback receives can be
                        // shorter than meetingList.
                        if (!zoomItem.isPersonalMeeting()) {
                            ScheduledMeetingInterface meeting = new ScheduledMeetingImpl(zoomItem);
                            retVal.add(meeting);
                        }
                    }
                    callback.onSuccess(retVal);
                } else {
                    handleError(error);
                }
            }
        }.performOperation();
    }

    @Override
    @Nullable
    public ScheduledMeetingInterface getScheduledMeeting(String id) {
        // Returns null when the PreMeetingService is unavailable, for example before login, or
        // when the SDK has no item for the ID.
        ScheduledMeetingInterface result = null;
        PreMeetingService preMeetingService = AccessionMeetingSdk.getInstance().getPreMeetingService();
        if (preMeetingService != null) {
            MeetingItem meetingItem = preMeetingService.getMeetingItemByUniqueId(Long.parseLong(id));
            if (meetingItem != null) {
                result = new ScheduledMeetingImpl(meetingItem);
            }
        }
        return result;
    }

    /**
     * Invites a set of recipients to conference with the given 'id'
     * @param id the ID of the conference.
     * @param recipients the list of recipients to invite to the conference.
     */
    @Override
    public void inviteParticipants(String id, Set<IMRecipient> recipients) {
        // Invites first, then chooses a screen: back into the meeting if already joined there, the
        // waiting view for an ad hoc meeting, or a join (which accepts an IM invitation first)
        // otherwise. An unknown ID is only logged.
        sLog.i("Attempting to invite ", recipients, " to meeting with ID: ", id );
        AnalyticsAgent.logEvent("Inviting participants to Meeting", "From", "Contact");
        AccessionMeeting meeting = getMeeting(id);
        if (meeting != null) {
            meeting.invite(recipients);
            if (isInMeeting(meeting)) {
                sLog.i("Returning to meeting: ", id);
                returnToMeeting();
            } else if (meeting instanceof AccessionMeetingAdHoc) {
                sLog.i("Waiting for invitees to join meeting: ", id);
                ((AccessionMeetingAdHoc)meeting).waitForMeeting();
            } else {
                // If we've accepted an invitation to a meeting we may not
                // have registered that its state is JOINED
                sLog.i("Joining meeting: ", id);
                joinExistingMeeting(id);
            }
        } else {
            sLog.e("Attempting to invite participants to non-existent meeting: ", id);
        }
    }

    /**
     * Dial out to the specified recipient and invite them to the specified meeting.
     * @param meetingId the ID of the conference.
     * @param recipient the IMRecipient we will dial to and offer an invite to the meeting.
     */
    @Override
    public void dialOut(String meetingId, IMRecipient recipient) {
        sLog.i("Dial-out from meeting with ID: ", meetingId );
        // Unknown meeting IDs are ignored without logging.
        AccessionMeeting meeting = getMeeting(meetingId);
        if (meeting != null) {
            meeting.dialOut(recipient);
        }
    }

    /**
     * Cancels an ongoing dial out for the specified meeting.
     * @param meetingId the ID of the conference.
     */
    @Override
    public void cancelDialOut(String meetingId) {
        sLog.i("Cancel dial-out from meeting with ID: ", meetingId );
        AccessionMeeting meeting = getMeeting(meetingId);
        if (meeting != null) {
            meeting.cancelDialOut();
        }
    }

    @Override
    public DialOut getDialOut(String meetingId) {
        // Null both for an unknown meeting and for whatever the meeting's own getDialOut returns.
        AccessionMeeting meeting = getMeeting(meetingId);
        return meeting != null ? meeting.getDialOut() : null;
    }

    /**
     * Creates a new ad-hoc meeting, and provides an AccessionMeetingUpliftAttempt to allow UI to monitor
     * attempt to uplift call to meeting.  Starts by creating meeting. Once we know the meeting ID, adds
     * this ID to the Call Uplifter, which can then send out invites.
     * @param from uplift the call represented by this address.
     * @param callId the ID of the call to uplift (only relevant for non-native voice uplifts)
     * @param callback will be notified of result of attempt
     */
    @Override
    public AccessionMeetingUpliftAttempt upliftCall(String from, Integer callId, final AccessionMeetingCallback callback) {
        // Returns the CallUplifter, or null after reporting failure synchronously. Native voice
        // needs a snapshot with exactly one connected call and a cell call on this device;
        // otherwise the call must be resolvable through the call manager by callId.
        sLog.i("Uplift call from ", from );
        CallUplifter uplifter = null;
        boolean nativeVoiceAllowed = mContext.getAccountManagementInterface().isNativeVoiceAllowed(MailboxId.getFromSharedPrefs(mContext));
        if (nativeVoiceAllowed) {
            if(callJumpInfo != null && callJumpInfo.getNumConnectedCalls() == 1 && inCellCallOnThisDevice) {
                sLog.d("Native uplift allowed");
                // The in-call repository is put into STARTING_MEETING before the meeting is
                // requested, so that state is already set when createMeeting's callbacks run.
                mContext.getInCallRepository().setUpliftState(NativeUpliftState.STARTING_MEETING);
                uplifter = new CallUplifter(from, callback, null, this);
                // The uplifter doubles as the creation callback, so it learns the new meeting ID
                // and can send the invitations.
                createMeeting(uplifter, true);
            } else {
                callback.onFailure(AccessionMeetingError.NOT_PERMITTED);
            }
        } else {
            CallManagerInterface callManager = mContext.getCallManager();
            TrackedCall call = callManager != null && callId != null ? callManager.getCall(callId) : null;
            if (callManager != null && call != null) {
                uplifter = new CallUplifter(from, callback, call, this);
                createMeeting(uplifter, true);
            }
            else {
                callback.onFailure(AccessionMeetingError.UNKNOWN_CALL);
            }
        }
        return uplifter;
    }

    /**
     * Sends cancel notices to invitees and tears down the meeting.
     *
     * @param id ID of the meeting
     */
    @Override
    public void cancelMeeting(String id) {
        // Only ad hoc meetings can be cancelled here, and AccessionMeetingNativeInitiator counts
        // because it is stored as an AccessionMeetingAdHoc. A null or IM meeting is logged as
        // non-existent.
        sLog.i("Attempting to cancel meeting with ID: ", id);
        AccessionMeeting meeting = getMeeting(id);
        if (meeting instanceof AccessionMeetingAdHoc) {
            meeting.cancel();
        } else {
            sLog.e("Attempted to cancel non-existent meeting: ", id);
        }
    }

    public void joinMeetingFromUrl(String id, String displayName, AccessionMeetingHandler handler) {
        // Same path as a scheduled join, except the caller supplies the display name and result
        // handler.
        joinMeetingFromId(id, displayName, handler);
    }

    @Override
    public void joinScheduledMeeting(String id) {
        joinMeetingFromId(id, getDisplayName(), null);
    }

    /**
     * The meeting object is reused if one exists for this ID. After the join starts, every queued
     * or pending invitation is rejected, because the user has chosen this meeting.
     */
    private void joinMeetingFromId(String id, String displayName, AccessionMeetingHandler handler) {
        sLog.d("Joining new meeting with id ", id, " and name: ", displayName);
        AccessionMeeting meeting = createMeetingFromId(id, displayName);
        meeting.attemptLoginAndJoin(handler);
        rejectWaitingMeetings();
    }

    /**
     * For an IM invitation, accept runs before joining, so the inviter is told first. Waiting
     * invitations are rejected even when no meeting exists for the ID.
     */
    public void joinExistingMeeting(String id) {
        sLog.d("Joining existing meeting with id ", id);
        AccessionMeeting meeting = getMeeting(id);
        if (meeting == null) {
            sLog.w("Unable to join meeting ", id, " as meeting object doesn't exist");
        } else {
            if (meeting instanceof AccessionMeetingFromIm) {
                ((AccessionMeetingFromIm)meeting).accept();
            }
            meeting.attemptLoginAndJoin(null);
        }
        rejectWaitingMeetings();
    }

    public void rejectMeeting(String id) {
        sLog.d("Rejecting meeting with id ", id);
        AccessionMeeting meeting = getMeeting(id);
        if (meeting == null) {
            sLog.w("Unable to reject meeting for id ", id);
        } else {
            meeting.reject(false);
        }
    }

    /**
     * Hook for meeting objects: the waiting-state broadcast goes out first, then the next queued
     * invitation, if any, is replayed.
     */
    void didRejectOrCancelMeeting() {
        updateMeetingWaitingState();
        handleNextInQueue();
    }

    /**
     * Drops the map entry; the meeting object itself is not cancelled or destroyed here.
     */
    void removeMeeting(String meetingId) {
        sLog.i("Removing meeting with id ", meetingId);
        synchronized (mMeetings) {
            AccessionMeeting meeting = mMeetings.remove(meetingId);
            sLog.i("Removed meeting ", meeting);
        }
    }

    /**
     * Idempotent per ID: an existing entry is returned unchanged even if it is an IM or ad hoc
     * meeting, and only a missing ID creates a plain AccessionMeeting.
     */
    AccessionMeeting createMeetingFromId(String id, String displayName) {
        // Create the new meeting object
        synchronized (mMeetings) {
            AccessionMeeting meeting = mMeetings.get(id);
            if (meeting != null) {
                sLog.w("Meeting already exists: ", meeting);
            } else {
                sLog.d("Creating meeting object for ", id);
                meeting = new AccessionMeeting(mContext, mMeetingService, this, id, displayName, false);
                mMeetings.put(id, meeting);
            }

            return meeting;
        }
    }

    /**
     * Returns the stored object when it is already an IM meeting. An entry of another type is
     * replaced, because put overwrites the key, with a new AccessionMeetingNativeReceiver (native
     * voice plus CallUplift) or a new AccessionMeetingFromIm.
     */
    AccessionMeetingFromIm createMeetingFromIm(ChatHolder holder, String id, String from, boolean autoAccept, boolean callUplift, int version) {
        // Create the new meeting invitation object
        synchronized (mMeetings) {
            AccessionMeetingFromIm meeting = null;
            AccessionMeeting existingMeeting = mMeetings.get(id);
            if (existingMeeting != null) {
                if(existingMeeting instanceof  AccessionMeetingFromIm){
                    sLog.w("Meeting already exists: ", existingMeeting);
                    meeting = (AccessionMeetingFromIm)existingMeeting;
                }else{
                    sLog.w("Meeting already exists, but is of the wrong type: ", existingMeeting);
                }
            }

            if (meeting == null) {
                sLog.d("Creating meeting object for ", id);
                boolean nativeVoiceAllowed = mContext.getAccountManagementInterface().isNativeVoiceAllowed(MailboxId.getFromSharedPrefs(mContext));
                // A native meeting is only created if native voice is allowed AND the invite sets "CallUplift"
                if(callUplift && nativeVoiceAllowed){
                    meeting = new AccessionMeetingNativeReceiver(mContext, mMeetingService, this, holder, id, from, getDisplayName(), autoAccept, true, version);
                }else{
                    meeting = new AccessionMeetingFromIm(mContext, mMeetingService, this, holder, id, from, getDisplayName(), autoAccept, callUplift, version);
                }
                mMeetings.put(id, meeting);
            }
            return meeting;
        }
    }

    /**
     * Returns the meeting with this id, or null if it does not exist.
     */
    AccessionMeeting getMeeting(String id) {
        synchronized (mMeetings) {
            return mMeetings.get(id);
        }
    }

    protected String getOwnAddress() {
        // The own IM address from Constants; handleMessage compares the To field against it and
        // createSpecialMessage sends it as From.
        return Constants.getString(mContext, "im_address", "");
    }

    /**
     * Fallbacks in order: the account's display name, then the mailbox number formatted for
     * display, then a fixed string from Constants. Without an account interface, the first two
     * steps are skipped.
     */
    private String getDisplayName() {
        String displayName = null;
        long mailboxId = MailboxId.getFromSharedPrefs(mContext);
        if (mAccountInterface != null) {
            displayName = mAccountInterface.getDisplayName(mailboxId);
            if (displayName == null) {
                CommPortalPhoneNumberUtil commPortalPhoneNumberUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
                String userNumber = mAccountInterface.getMailboxNumber((mailboxId));
                displayName = commPortalPhoneNumberUtil.formatNumberToDisplay(userNumber);
            }
        }

        if (displayName == null) {
            displayName = Constants.getString(mContext, "accession meeting display name");
        }

        return displayName;
    }

    /**
     * Only pending IM invitations are rejected. Ad hoc meetings still inviting, and meetings in
     * any other state, are left in place.
     */
    public void onIMLogout() {
        sLog.d("onIMLogout called");
        Map<String, AccessionMeeting> copy;
        synchronized (mMeetings) {
            // Works on a copy so rejections that change the map cannot disturb the loop, and so no
            // meeting callbacks run under the map lock.
            copy = new HashMap<String, AccessionMeeting>(mMeetings);
        }

        // Reject any invitations received over IM that are still waiting for a response.
        for (AccessionMeeting meeting : copy.values()) {
            if (AccessionMeeting.MeetingState.INVITED.equals(meeting.getMeetingState())) {
                // Just reject the responses
                if (meeting instanceof AccessionMeetingFromIm) {
                    meeting.reject(false);
                }
            }
        }
    }

    /**
     * Meetings are cleared first, while the SDK session is still available for cancel and reject
     * messages, then the SDK logs out.
     */
    public void onAccountLogout() {
        sLog.d("onAccountLogout called");
        clearMeetingList();

        // We have logged out of the account, so we won't be able to send or receive any more invitations -- log
        // out of Accession and stop listening.
        AccessionMeetingSdk.getInstance().logout();
    }

    /**
     * Same teardown as an account logout.
     */
    public void onDestroy() {
        sLog.d("onDestroy called");
        onAccountLogout();
    }

    /**
     * Pending ad hoc meetings are cancelled, which notifies their invitees; other pending
     * invitations are rejected; every meeting in any other state is destroyed. Whether entries
     * leave the map depends on those methods.
     */
    public void clearMeetingList() {
        sLog.i("Clearing meeting list");
        Map<String, AccessionMeeting> copy;
        synchronized (mMeetings) {
            copy = new HashMap<>(mMeetings);
        }

        // Clear meeting list, cancelling any ad-hoc meetings that are inviting, and rejecting invitations.
        for (AccessionMeeting meeting : copy.values()) {
            if (AccessionMeeting.MeetingState.INVITED.equals(meeting.getMeetingState())) {
                if (meeting instanceof AccessionMeetingAdHoc) {
                    meeting.cancel();
                } else {
                    // Just reject the responses
                    meeting.reject(false);
                }
            } else {
                // No-one is waiting for a response at this time, so just tear down the meeting
                meeting.destroy();
            }
        }
    }


    @Override
    public void returnToMeeting() {
        if (isInMeeting()) {
            sLog.i("Returning to active meeting");
            mMeetingService.returnToMeeting(mContext);
        } else {
            AccessionMeeting meeting = null;
            // We may be waiting in a meeting
            synchronized (mMeetings) {
                for (AccessionMeeting m : mMeetings.values()) {
                    if (m.getMeetingState() == AccessionMeeting.MeetingState.INVITED) {
                        meeting = m;
                        break;
                    }
                }

                if (meeting == null) {
                    sLog.e("Asked to return to a meeting, but none exists ", mMeetings);
                }
            }

            if (meeting != null) {
                if (meeting instanceof AccessionMeetingFromIm) {
                    ((AccessionMeetingFromIm) meeting).launchMeetingInvitation(false);
                } else if (meeting instanceof AccessionMeetingAdHoc) {
                    ((AccessionMeetingAdHoc) meeting).waitForMeeting();
                } else {
                    // Something has gone wrong
                    sLog.w("Non-IM meeting in INVITED state: ", meeting);
                }
            }
        }
    }

    @Override
    public void onMeetingStatusChanged(MeetingStatus status, int errorCode, int internalErrorCode) {
        sLog.i("onMeetingStatusChanged ", status);
        mMeetingStatus = status;

        if (status == MeetingStatus.MEETING_STATUS_INMEETING) {
            AnalyticsAgent.logEvent("Meeting Started");
        } else if (status == MeetingStatus.MEETING_STATUS_IDLE) {
            AnalyticsAgent.logEvent("Meeting ended");
        }
        updateMeetingStatus();

        if (status == MeetingStatus.MEETING_STATUS_INMEETING || status == MeetingStatus.MEETING_STATUS_IDLE) {
            updateMeetingWaitingState();
        }
    }

    private void updateMeetingStatus() {
        // The extra holds the MeetingStatus enum itself, which Intent stores as a Serializable.
        Intent broadcast = new Intent("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE");
        broadcast.putExtra("meeting state", mMeetingStatus);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public boolean isInMeeting() {
        boolean result = false;
        if ((mMeetingStatus == MeetingStatus.MEETING_STATUS_CONNECTING) || (mMeetingStatus == MeetingStatus.MEETING_STATUS_INMEETING)) {
            result = true;
        }
        sLog.i("Meeting status: ", mMeetingStatus, ", is in meeting: ", result);
        return result;
    }

    @Override
    public boolean isInMeetingOrWaitingRoom() {
        boolean result = isInMeeting() || (mMeetingStatus == MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM);
        sLog.i("Meeting status: ", mMeetingStatus, ", is in meeting or waiting room: ", result);
        return result;
    }

    /**
     * Checks for the presence of a current meeting.  This is either an ad-hoc meeting in the INVITED state
     * or a meeting that we are already in (CONNECTING or INMEETING states)
     * @return boolean
     */
    @Override
    public boolean isCurrentMeeting() {
        // True when the SDK reports CONNECTING or INMEETING, or when any ad hoc meeting of ours is
        // still INVITED; an IM invitation to us does not count.
        boolean result = false;
        if (isInMeeting()) {
            result = true;
        } else {
            synchronized (mMeetings) {
                for (AccessionMeeting m : mMeetings.values()) {
                    if ((m instanceof AccessionMeetingAdHoc) && (m.getMeetingState().equals(AccessionMeeting.MeetingState.INVITED))) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks if the user is in the specified meeting.
     *
     * @param id ID of the meeting
     */
    @Override
    public boolean isInMeeting(String id) {
        return isInMeeting(getMeeting(id));
    }

    /**
     * Needs both the SDK to be in a meeting and this object to be JOINED, so a different active
     * meeting, or a null meeting, gives false.
     */
    protected boolean isInMeeting(AccessionMeeting meeting) {
        return isInMeeting() && (meeting != null) && (meeting.getMeetingState() == AccessionMeeting.MeetingState.JOINED);
    }

    /**
     * Returns the id of the current meeting, either one that we're in, or an ad-hoc one that is inviting
     * @return a String, the id of the meeting
     */
    @Override
    public String getCurrentMeetingId() {
        // String.valueOf never returns null, so the ad hoc search below runs only when the SDK is
        // not in a meeting.
        String id = null;
        if (isInMeeting()) {
            id = String.valueOf(mMeetingService.getCurrentRtcMeetingNumber());
        }
        if (id == null) {
            synchronized (mMeetings) {
                for (AccessionMeeting m : mMeetings.values()) {
                    if ((m instanceof AccessionMeetingAdHoc) && (m.getMeetingState().equals(AccessionMeeting.MeetingState.INVITED))) {
                        id = m.getId();
                        break;
                    }
                }
            }
        }
        return id;
    }

    /**
     * Returns whether the current meeting is locked
     * @return a boolean, true if the meeting is locked
     */
    @Override
    public boolean isCurrentMeetingLocked() {
        return mMeetingService.isCurrentMeetingLocked();
    }

    /**
     * Leaves the current meeting.
     */
    public void endCurrentMeeting(final AccessionMeetingHandler handler, boolean isEnd) {
        // A one-shot listener is added before leaving so the status change that follows is not
        // missed. The first status it sees decides the result, IDLE meaning success and anything
        // else SDK_FAILURE, and it then removes itself.
        if (handler != null) {
            mMeetingService.addListener(new MeetingServiceListener() {
                @Override
                public void onMeetingStatusChanged(MeetingStatus status, int errorCode, int internalErrorCode) {
                    if (status == MeetingStatus.MEETING_STATUS_IDLE) {
                        sLog.i("Left current meeting");
                        handler.call(AccessionMeetingHandler.Result.SUCCESS);
                    } else {
                        sLog.w("Unexpected meeting status response: ", status, " while trying to end the current meeting with error: ", Integer.valueOf(errorCode), " internal error: ", Integer.valueOf(internalErrorCode));
                        handler.call(AccessionMeetingHandler.Result.SDK_FAILURE);
                    }
                    mMeetingService.removeListener(this);
                }
            });
        }
        sLog.i("Leaving current meeting");
        // isEnd is passed unchanged to the SDK's leave call; the one-argument overload passes
        // false.
        mMeetingService.leaveCurrentMeeting(isEnd);
    }

    public void endCurrentMeeting(final AccessionMeetingHandler handler) {
        endCurrentMeeting(handler, false);
    }

    /**
     * True if any stored meeting is INVITED, including an ad hoc meeting this device started and
     * is still inviting to.
     */
    private boolean handlingInvite() {
        synchronized (mMeetings) {
            for (AccessionMeeting meeting : mMeetings.values()) {
                if (meeting.getMeetingState() == AccessionMeeting.MeetingState.INVITED) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updateMeetingWaitingState() {
        Intent broadcast = new Intent("com.cysadex.cp.Gamma.meeting.action.MEETING_WAITING");
        // Recomputed from the map on every call, not cached, so the broadcast reflects the current
        // state.
        boolean isMeetingWaiting = handlingInvite();
        sLog.i("Sending meeting waiting state.  Meeting waiting? ", isMeetingWaiting);
        broadcast.putExtra("com.cysadex.cp.Gammameeting is waiting", isMeetingWaiting);
        mContext.sendBroadcast(broadcast);
    }

    /**
     * Rebroadcasts status and waiting state. For a non-null ID that is unknown, CANCELLED or
     * ENDED, it also sends a cancelled-meeting broadcast carrying the ID, so a screen showing that
     * meeting can close.
     */
    public void broadcastMeetingValues(String id) {
        // Sending these broadcasts means that any interface will be updated with the latest values.

        // If the requested meeting doesn't exist, or has been cancelled or ended, also broadcast
        // that it was cancelled.
        updateMeetingStatus();
        updateMeetingWaitingState();

        if (id!=null) {
            AccessionMeeting meeting;
            synchronized (mMeetings) {
                meeting = mMeetings.get(id);
            }
            if ((meeting == null) || (meeting.getMeetingState() == AccessionMeeting.MeetingState.CANCELLED) || (meeting.getMeetingState() == AccessionMeeting.MeetingState.ENDED)) {
                sLog.i("Asked for info on a meeting with id ", id, ", that doesn't exist ", meeting);
                Intent broadcast = new Intent().setAction("com.cysadex.cp.Gamma.meetingaction.CANCELED_MEETING").putExtra("meeting_id", id);
                mContext.sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Cancels every other stored meeting once one is joined. Example: joined ID "5" cancels
     * meetings "7" and "9" but not "5"; a joined meeting with a null ID cancels nothing.
     */
    protected void onMeetingJoined(AccessionMeeting joined) {
        // We've now joined a meeting. Cancel/leave everything else.
        List<AccessionMeeting> meetings;
        synchronized (mMeetings) {
            meetings = new ArrayList<>(mMeetings.values());
        }

        for (AccessionMeeting meeting : meetings) {
            // The joined meeting may not have an ID yet, in which case nothing is cancelled
            if (joined.getId() != null && !joined.getId().equals(meeting.getId())) {
                sLog.i("Cancelling meeting ", meeting, " as we are joining ", joined);
                meeting.cancel();
            }
        }
    }

    // Checks the list of queued invitations, and handles the first one
    private void handleNextInQueue() {
        // The head is removed and sent through handleInviteAction again as a fresh, non-ack
        // invitation, so the whole decision chain reruns and it may be queued again. The lock is
        // held throughout, and because Java locks are reentrant the nested mQueue locks inside do
        // not deadlock.
        synchronized (mQueue) {
            if (!mQueue.isEmpty()) {
                AccessionMeetingFromIm nextMeeting = mQueue.remove(0);
                sLog.i("There are meetings in the queue. Handle meeting ", nextMeeting);
                handleInviteAction(nextMeeting.getChatHolder(), nextMeeting.getId(), nextMeeting.getFrom(), false, nextMeeting.shouldAutoAccept(), nextMeeting.isCallUplift(), nextMeeting.getVersion());
            }
        }
    }

    @Override
    public void onCellCallStatusChanged(boolean inCellCallOnThisDevice) {
        sLog.i("Cell call state changed to inCall: " , inCellCallOnThisDevice);
        this.inCellCallOnThisDevice = inCellCallOnThisDevice;
        if(inCellCallOnThisDevice){
            callJumpStatusTracker.onResume();
        } else {
            callJumpStatusTracker.onPause();
        }
    }

    private static CallJumpStatusTracker newTracker(final Context context) {
        // Static so the constructor can call it before the object is fully set up; a tracker
        // placed in sOverrideTracker takes precedence.
        return sOverrideTracker != null ? sOverrideTracker : new CallJumpStatusTracker(context);
    }


    /**
     * True only when neither AutoAccept nor CallUplift is set; either flag means the native call
     * should be uplifted without showing the invite.
     */
    private boolean shouldShowInviteForNativeVoice(boolean autoAccept, boolean callUplift) {
        boolean showInvite = true;
        if (autoAccept || callUplift) {
            showInvite = false;
        }
        return showInvite;
    }

    /**
     * Replays the next queued invitation whenever the SIP layer reports that calls started or
     * stopped, so invitations held back during an incoming call get another chance.
     */
    private class CallStateBroadcastReceiver extends AccessionMultiLocalBroadcastReceiver {
        @Override
        @NonNull
        protected IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress");
            filter.addAction("com.cysadex.cp.Gamma.pjsip.CallInProgress");

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // While any meeting is still INVITED, the broadcast is ignored; the queue then waits
            // for didRejectOrCancelMeeting.
            if (!handlingInvite()) {
                switch (intent.getAction()) {
                    case "com.cysadex.cp.Gamma.pjsip.NoCallsInProgress":
                    case "com.cysadex.cp.Gamma.pjsip.CallInProgress":
                        sLog.i("Call state changed. Check for queued meetings.");
                        handleNextInQueue();
                        break;
                    default:
                        // We have not registered for anything other than the
                        // actions above.
                        break;
                }
            }
        }
    }

    /**
     * Runs a single PreMeetingService request in order: log in, register this object as the
     * listener, call attempt, then wait for the matching callback. A false attempt triggers one
     * retry once a fresh meeting list arrives. Errors go through handleError, which can rerun the
     * whole operation once with a newly created account. Subclasses must remove the listener in
     * their result callback.
     */
    private abstract class ScheduledMeetingsOperation implements PreMeetingServiceListener {
        /**
         * Starts false and is set to true at most once, in handleError, which limits each
         * operation to a single forced-account rerun.
         */
        private boolean mForceCreateNewZoomAccount;
        private final AccessionMeetingInterface.MeetingErrorCallback mCallback;
        private final Logger mLog = new Logger(ScheduledMeetingsOperation.class);
        private final String mName;
        private final long mWorkRequestManagerId;

        /**
         * Null until login succeeds; attempt and the callbacks run only after performOperation has
         * set it.
         */
        protected PreMeetingService mPreMeetingService;

        ScheduledMeetingsOperation(String name, AccessionMeetingInterface.MeetingErrorCallback callback, final long workRequestManagerId) {
            mName = name;
            mCallback = callback;
            mWorkRequestManagerId = workRequestManagerId;
        }

        void performOperation() {
            mLog.i("Attempting to authenticate for operation ", mName);
            ensureLoggedIn(mWorkRequestManagerId, new AccessionMeetingSdk.LoginCallback() {
                @Override
                public void onSuccess() {
                    mLog.i("Attempting to perform operation ", mName);
                    mPreMeetingService = AccessionMeetingSdk.getInstance().getPreMeetingService();

                    // A missing service after a successful login is handled as NOT_AUTHENTICATED,
                    // which is in the retry set, so it also leads to one rerun with a new account.
                    if (mPreMeetingService != null) {
                        mPreMeetingService.addListener(ScheduledMeetingsOperation.this);

                        if (attempt()) {
                            mLog.i("Waiting for callback for operation ", mName, "...");
                        } else {
                            logError("PreMeetingService method returned false in first attempt");
                            tryReattempt();
                        }
                    } else {
                        logError("PreMeetingService null");
                        handleError(AccessionMeetingError.NOT_AUTHENTICATED);
                    }
                }

                @Override
                public void onFailure(AccessionMeetingError error) {
                    logError("Failed to authenticate");
                    handleError(error);
                }
            }, mForceCreateNewZoomAccount);
        }

        protected abstract boolean attempt();

        /**
         * Fetches the meeting list and makes the second attempt from that callback. The operation
         * stays registered, so a successful second attempt still reaches the subclass's result
         * callback.
         */
        private void tryReattempt() {
            sLog.i("Reattempting operation ", mName);
            mPreMeetingService.addListener(new PreMeetingServiceListener() {

                /**
                 * Makes the second attempt once the meeting list has been returned.
                 */
                @Override
                public void onListMeeting(int errorCode, List<Long> meetingList) {
                    // Removed first so later list results cannot trigger a third attempt.
                    mPreMeetingService.removeListener(this);

                    if (attempt()) {
                        mLog.i("Waiting for callback for operation ", mName, "...");
                    } else {
                        logError("PreMeetingService method returned false in second attempt");
                        // The operation stops listening before the error is reported, since no
                        // result for this attempt will arrive.
                        mPreMeetingService.removeListener(ScheduledMeetingsOperation.this);
                        handleError(AccessionMeetingError.ZOOM_SDK_ERROR);
                    }
                }

                @Override
                public void onScheduleMeeting(int errorCode, long meetingId) {
                    //noop
                }

                @Override
                public void onUpdateMeeting(int errorCode, long meetingId) {
                    //noop
                }

                @Override
                public void onDeleteMeeting(int errorCode) {
                    //noop
                }
            });

            // The return value is not checked; the second attempt runs only if onListMeeting is
            // called.
            mPreMeetingService.listMeeting();
        }

        @Override
        @CallSuper
        public void onListMeeting(int errorCode, List<Long> meetingList) {
            mLog.i("onListMeeting called for operation ", mName);
        }

        @Override
        @CallSuper
        public void onScheduleMeeting(int errorCode, long meetingId) {
            mLog.i("onScheduleMeeting called for operation ", mName);
        }

        @Override
        @CallSuper
        public void onUpdateMeeting(int errorCode, long meetingId) {
            mLog.i("onUpdateMeeting called for operation ", mName);
        }

        @Override
        @CallSuper
        public void onDeleteMeeting(int errorCode) {
            mLog.i("onDeleteMeeting called for operation ", mName);
        }

        /**
         * Maps the numeric SDK error to an AccessionMeetingError and then applies the retry rule.
         */
        protected void handleError(int errorCode) {
            logError("Zoom SDK error " + errorCode);
            handleError(AccessionMeetingError.fromZoomError(errorCode));
        }

        private void handleError(AccessionMeetingError error) {
            // Retry once with a new account for these errors.
            Set<AccessionMeetingError> retryErrors = EnumSet.of(
                    AccessionMeetingError.INVALID_TOKEN,
                    AccessionMeetingError.UNKNOWN,
                    AccessionMeetingError.UNKNOWN_CALL,
                    AccessionMeetingError.ACCESSION_LOGGED_OUT,
                    AccessionMeetingError.NOT_AUTHENTICATED,
                    AccessionMeetingError.ZOOM_SDK_ERROR,
                    AccessionMeetingError.UNEXPECTED_LOGOUT
            );
            if (!mForceCreateNewZoomAccount && retryErrors.contains(error)) {
                mLog.i("Forcing new account creation, retrying operation ", mName);
                mForceCreateNewZoomAccount = true;
                performOperation();
            } else {
                mCallback.onFailure(error);
            }
        }

        private void logError(String message) {
            mLog.e("Failed to perform operation ", mName, ": ", message);
        }
    }
}
