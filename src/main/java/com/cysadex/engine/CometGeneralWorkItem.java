/*
 * Handles COMET poll events for the general data sources: voicemail counts, the call-manager
 * lists, contacts and current calls. buildEventString makes a comma-separated list of
 * subscriptions for each enabled auto-sync source; isThereWorkToDo rebuilds it before reporting
 * whether any exist. For each event, processEventData records the latest timestamp per
 * subscription and decides whether the event is newer than the last one seen. It then ORs together
 * kick flags for the inbox, the call manager and contacts, and issues one kick. CurrentCalls
 * events update the current call status, and any error while polling clears that status.
 */
package com.cysadex.engine;

import androidx.annotation.NonNull;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.calljump.CallStatus;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CometGeneralWorkItem extends CometWorkItem {

    // Keys used in the JSON
    private static final String CALLS = "calls";
    /**
     * JSON keys read from each entry of the "calls" array.
     */
    private static final String CALL_ID = "callID";
    private static final String CALL_STATE = "callState";
    private static final String CALL_TYPE = "callType";
    private static final String CALLER_NAME = "callerName";
    private static final String CALLER_NUMBER = "callerNumber";

    /**
     * Maps each subscription name to the last timestamp seen for it. Entries are added on a
     * positive or other non-zero timestamp and removed on a zero one.
     */
    private final Map<String, Long> mSubscriptions = new HashMap<String, Long>();
    /**
     * Rebuilt from scratch on every buildEventString; guarded by synchronizing on the set itself.
     */
    private final Set<String> mEvents = new HashSet<String>();
    /**
     * Null until buildEventString has run, so getEventString returns null before the first
     * isThereWorkToDo.
     */
    private String mEventString;

    CometGeneralWorkItem(MailboxSyncThread mailboxSyncThread, EngineContext context,
            long mailboxId, String logTag) {
        super(mailboxSyncThread, context, mailboxId, logTag, "cometPoll",
                MailboxSyncThread.FLAG_COMET);

        // Replaces the inherited logger with one for this class and the mailbox number.
        mLog = new Logger(CometGeneralWorkItem.class, mMailboxSyncThread.mMailboxNumber);
    }

    @Override
    long doWork() throws VVMException, IOException {
        try {
            return super.doWork();
        } catch (VVMException|IOException e) {

            // On error, clear out any calls we thought were ongoing.
            mMailboxSyncThread.mWorkRequestManager.updateCurrentCallStatus(new CallStatus[0]);
            // Rethrown so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    void processEventData(JSONObject jo, int firstEvent, int count) {
        sLog.d("processEventData");

        String subscription = jo.optString("subscription");

        if ("CurrentCalls".equals(subscription)) {
            mLog.d("CurrentCalls event");

            // Find out what calls are currently running.  If the session needs a login, ignore
            // whatever the server sent back and report no calls.
            CallStatus[] activeCalls;
            // A session that needs a login is treated as having no calls, whatever data came back.
            if (mMailboxSyncThread.mSession.needsLogin()) {
                sLog.w("Received CurrentCalls response after session expired, ignoring");
                activeCalls = new CallStatus[0]; // No active calls
            } else {
                JSONObject data = jo.optJSONObject("data");
                if (data != null) {
                    mLog.d("current calls data: ", data.toString());
                    activeCalls = extractCurrentCallStatus(data);
                } else {
                    sLog.w("Unexpectedly got no data in current calls event");
                    activeCalls = new CallStatus[0]; // No active calls
                }
            }

            // Every CurrentCalls event updates the status, even when the result is an empty array.
            mMailboxSyncThread.mWorkRequestManager.updateCurrentCallStatus(activeCalls);

        }

        // -1 marks an event without a timestamp.
        long newEventTime = jo.optLong("timestamp", -1);

        long previousEventTime = -1;
        if (subscription != null) {
            Long previousEventTimeObject = mSubscriptions.get(subscription);
            if (previousEventTimeObject != null) {
                previousEventTime = previousEventTimeObject;
            }

            // 0 unsubscribes and drops the entry. -1 leaves the map unchanged. Any other value
            // becomes the new latest time.
            if (newEventTime == 0) {
                // We're unsubscribing, so remove the entry
                mSubscriptions.remove(subscription);
            } else if (newEventTime != -1) {
                // We're subscribing, so put in the entry
                mSubscriptions.put(subscription, newEventTime);
            }
        }

        // True only before subscribing, and when the event carries no timestamp.
        boolean ourFirstRequest = !mSubscribed && (newEventTime == -1);
        // Example: with 100 seen before, a new 150 is an update and a new 100 is not. A 0 or -1
        // always counts as an update. With nothing seen, previous is -1, so any positive time is
        // newer.
        boolean updatedDetails = newEventTime > previousEventTime || newEventTime <= 0;

        mLog.d("Received COMET poll for ", subscription, " latest: ", newEventTime, " seen: ",
                previousEventTime);

        // Sync voicemail if there's a newer voicemail event, or on our first request.
        int workFlags = 0;
        // Data source 1 covers voicemail: sync when auto-sync is on, voicemail is allowed, and
        // this is a newer count event or the first request.
        if (mMailboxSyncThread.isAutoSyncEnabled(1) &&
                mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isVoicemailAllowed() &&
                (("SubscriberVMMessageCounts".equals(subscription) && updatedDetails) ||
                 ourFirstRequest)) {
            mLog.i("Syncing VM when ", mSubscribed ? "subscribed" : "not subscribed",
                    " latest: ", newEventTime, " seen: ", previousEventTime);
            AnalyticsAgent.logServiceEvent("SYS COMET voicemail");
            // Flags collected here for voicemail, the ICM/BCM list and contacts are ORed
            // together so one kick covers them all.
            workFlags |= WorkRequestManager.KICK_GET_INBOX;
        }
        // Data source 2 follows ECM/ICM when either is allowed. The else-if covers BCM only when
        // neither is allowed, and it reacts to any of the three BCM subscription strings.
        if (mMailboxSyncThread.isAutoSyncEnabled(2) &&
                (mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isECMAllowed()
                || mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isICMAllowed())) {
            if (("ICMDeviceConfig".equals(subscription) && updatedDetails) ||
                    (ourFirstRequest)) {
                mLog.i("Syncing ICM list when ", mSubscribed ? "subscribed" : "not subscribed",
                        " latest: ", newEventTime, " seen: ", previousEventTime);
                // The analytics label says ECM whenever ECM is allowed, even if ICM is too.
                AnalyticsAgent.logServiceEvent(mMailboxSyncThread.mWorkRequestManager.
                        getStoredCosOptions().isECMAllowed() ? "SYS COMET ECM"
                        : "SYS COMET ICM");
                workFlags |= WorkRequestManager.KICK_GET_CALL_MANAGER;
            }
        } else if (mMailboxSyncThread.isAutoSyncEnabled(2) &&
                mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isBCMAllowed() &&
                (((mMailboxSyncThread.mSISubscriberDoNotDisturb.getRequestString().equals(subscription) ||
                        mMailboxSyncThread.mSISubscriberFMFM.getRequestString().equals(subscription) ||
                        mMailboxSyncThread.mSISubscriberUncondCallForw.getRequestString().equals(subscription)) && updatedDetails) ||
                        (ourFirstRequest))) {
            mLog.i("Syncing BCM list when ", mSubscribed ? "subscribed" : "not subscribed",
                    " latest: ", newEventTime, " seen: ", previousEventTime);
            AnalyticsAgent.logServiceEvent("SYS COMET BCM");
            workFlags |= WorkRequestManager.KICK_GET_CALL_MANAGER;
        }

        // If we've seen contacts ones before, and there's a new contacts one, or we've never
        // seen contacts ones before, but have just now.
        if (mMailboxSyncThread.isAutoSyncEnabled(4) &&
                mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isContactsIntegrationAllowed()
                && (("Contacts".equals(subscription) && updatedDetails) ||
                        (ourFirstRequest))) {
            mLog.i("Adding get contacts flag when ", mSubscribed ? "subscribed" : "not subscribed",
                    " latest: ", newEventTime, " seen: ", previousEventTime);
            AnalyticsAgent.logServiceEvent("SYS COMET contacts");
            workFlags |= WorkRequestManager.KICK_GET_CP_CONTACTS;
        }

        // A single kick carries every flag gathered above. For example, a first request with all
        // sources enabled and allowed kicks KICK_GET_INBOX, KICK_GET_CALL_MANAGER and
        // KICK_GET_CP_CONTACTS together.
        if (workFlags != 0) {
            mLog.d("We have some work to request");
            mMailboxSyncThread.mWorkRequestManager.kick(workFlags);
        }
    }

    /**
     * @return An array of CallStatus objects representing the calls that are currently ongoing.
     *         If the processing of the ongoing calls data fails for any reason, an empty array
     *         is returned.
     */
    private CallStatus[] extractCurrentCallStatus(@NonNull JSONObject jo) {
        mLog.d("extractCurrentCallStatus");
        CallStatus activeCalls[] = null;
        try {
            // getJSONArray throws JSONException when "calls" is missing, which yields the empty
            // array below.
            JSONArray calls = jo.getJSONArray(CALLS);
            if (calls != null) {
                mLog.d("Calls array: " + calls);
                // Sized to the JSON array, so each slot is filled in order by index.
                activeCalls = new CallStatus[calls.length()];
                for (int idx = 0; idx < activeCalls.length; idx++) {
                    mLog.d("process call " + idx);
                    JSONObject call = calls.getJSONObject(idx);

                    // A missing or unknown state or type throws. That discards the whole array,
                    // not just this one call.
                    String stateString = call.getString(CALL_STATE);
                    CallStatus.CallState state;
                    if ("connected".equals(stateString)) {
                        mLog.d("connected call");
                        state = CallStatus.CallState.CONNECTED;
                    } else if ("disconnected".equals(stateString)) {
                        mLog.d("disconnected call");
                        state = CallStatus.CallState.DISCONNECTED;
                    } else if ("not-ringing".equals(stateString)) {
                        mLog.d("not-ringing call");
                        state = CallStatus.CallState.NOT_RINGING;
                    } else if ("ringing".equals(stateString)) {
                        mLog.d("ringing call");
                        state = CallStatus.CallState.RINGING;
                    } else {
                        throw new JSONException("Unknown call state: " + stateString);
                    }

                    String typeString = call.getString(CALL_TYPE);
                    CallStatus.CallType type;
                    if ("live-message-screening".equals(typeString)) {
                        mLog.d("LMS call");
                        type = CallStatus.CallType.LIVE_MESSAGE_SCREENING;
                    } else if ("normal".equals(typeString)) {
                        mLog.d("normal call");
                        type = CallStatus.CallType.NORMAL;
                    } else {
                        throw new JSONException("Unknown call type: " + typeString);
                    }

                    String callId = call.getString(CALL_ID);
                    // Caller number and name are optional and never cause the batch to be
                    // rejected.
                    String callerNumber = call.optString(CALLER_NUMBER);
                    String callerName = call.optString(CALLER_NAME);

                    activeCalls[idx] = new CallStatus(callId, type, state, callerNumber, callerName);
                }

                // Finally sort the calls
                Arrays.sort(activeCalls);
            }
        } catch (JSONException e) {
            mLog.w("JSON error when processing event ", jo.toString(), ": ",
                    e.getLocalizedMessage());
            // Any malformed entry makes the result report no active calls.
            activeCalls = new CallStatus[0]; // No active calls
        }

        return activeCalls;
    }

    @Override
    String getEventString() {
        return mEventString;
    }

    protected void buildEventString() {
        mLog.d("buildEventString");
        // Now build the string of events that we want to register for
        synchronized (mEvents) {
            // Clearing first lets sources whose auto-sync has since been turned off drop out of
            // the list.
            mEvents.clear();
            addEvent(1, "SubscriberVMMessageCounts");
            addEvent(4, "Contacts");
            // Data source 8 is current calls; unlike the other sources, it triggers no kick in
            // processEventData.
            addEvent(8, "CurrentCalls");
            // Source 2 subscribes to the BCM events when BCM is allowed and neither ECM nor ICM
            // is, and to the ICM events otherwise, matching processEventData.
            addEvent(2,
                    mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isBCMAllowed()
                    && !mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isECMAllowed()
                    && !mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isICMAllowed()
                    ? mMailboxSyncThread.mBCMSubscriptionEvents : mMailboxSyncThread.mICMSubscriptionEvents);

            // The HashSet has no fixed order. With sources 1 and 4 enabled, the string is
            // "SubscriberVMMessageCounts" and "Contacts" joined by a comma, in either order.
            mEventString = implode(mEvents);
        }
    }

    private void addEvent(int datasource, String object) {
        // Skips the subscription when auto-sync for its data source is off.
        if (mMailboxSyncThread.isAutoSyncEnabled(datasource)) {
            mEvents.add(object);
        }
    }

    private String implode(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        for (String thisEvent : set) {
            // If we've added anything before, then add a comma first
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(thisEvent);
        }

        return sb.toString();
    }

    @Override
    boolean isThereWorkToDo() {
        mLog.d("isThereWorkToDo");
        // There's work to do if there are any events to register for
        buildEventString();
        // An empty string means no general data source is enabled, so there is nothing to
        // subscribe to.
        return mEventString.length() > 0;
    }

    @Override
    long fetchNextWorkFlags() {
        mLog.d("fetchNextWorkFlags");
        // While any of the general comet data sources is auto-synced, return the flag
        // representing this general comet work item
        if (mMailboxSyncThread.isAutoSyncEnabled(15)) {
            mLog.d("more work to do");
            return mFlag;
        }
        return 0;
    }
}
