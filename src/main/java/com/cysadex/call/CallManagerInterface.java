package com.cysadex.call;

import java.util.List;

/**
 * The VoIP calls in progress, as the SIP layer, the calls themselves and meetings see them.
 * Implemented by CallManager.
 */
public interface CallManagerInterface
{
    TrackedCall getCall(int callId);

    List<TrackedCall> getCallList();

    boolean isActiveCall();

    boolean isIncomingCall();

    int getActiveCallCount();

    void hangupAllCalls();

    void updateCurrentCall();

    void updateCallNotifications(boolean useHeadsUpNotification, int currentCallId, boolean clearOld);

    void onCallConnected();

    void onCallDisconnected();

    void onActiveCellCall();

    void onInactiveCellCall();

    void cancelAllCallsEvent(CallEvent cancelEvent);

    void markCallEventHit(int callId, CallEvent callEvent);

    void markAllCallsEventHit(CallEvent callEvent, String eventName);
}
