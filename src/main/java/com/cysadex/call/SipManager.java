/*
 * Contract that the SIP intent handler relies on: one method for each intent action it routes,
 * plus call-control, audio-routing and messaging hooks, on top of the registration methods of
 * SipRegistrationInterface.
 */
package com.cysadex.call;

import android.content.Intent;

public interface SipManager extends SipRegistrationInterface
{
	void makeCall(Intent intent);
	void onCommPortalLogin(Intent intent);
	void onGetPPSConfig();
	/**
	 * The SIP intent handler always passes 0 here, both for REGISTER and after an SMS capability
	 * change.
	 */
	void onRegisterRequest(int delay);
	/**
	 * The handler passes true only for UNREGISTER_AND_CLEAR_PPS_DATA and false for plain
	 * UNREGISTER.
	 */
	void onUnregisterRequest(boolean clearData);
	void onIncomingCall(Intent intent);
	void onRegState(Intent intent);
	void onCallState(Intent intent);
	void onMediaState(Intent intent);
	void onTransportFailed();
	void onTransportConnected(Intent intent);
	void onConnectivityChange(Intent intent);
	void onAccountRemoved(Intent intent);
	void onAnswerCall(Intent intent);
	void onReturnToCall(Intent intent);
	void onMergeCalls(Intent intent);
	void onAttendedCallTransfer(Intent intent);
	void onMute(Intent intent);
	void onCallHold(Intent intent);
	void onHangup(Intent intent);
	void onHangupAllCalls();
	void onSwitchToCall(Intent intent);
	void onUserPresent();
	void onUserNotPresent();
	void onMediaButton(Intent intent);
	void onContinuePostDial(Intent intent);
	void onReject(Intent intent);
	void onResolveCalls(Intent intent);
	void onBackgroundCall(Intent intent);
	void onForegroundCall(Intent intent);
	boolean isVideoAllowed();
	boolean isPrimary();
	int sendIM(byte[] content,
	           String contentType,
	           String origin,
	           String destination,
	           String mDialledNumber);
	AudioRouteManager getAudioRouteManager();
	void markCallEventHit(int callid, CallEvent event);
	void markAllCallsEventHit(CallEvent event, String reason);
	void enterCall();
	void exitCall();
	void markHasAudio(int callid, boolean hasAudio);
	void cancelAllCallsEvent(CallEvent event);
	void onDestroy();
	/**
	 * The handler calls this just before onRegisterRequest(0) when the SMS capability changes.
	 */
	void configure();
	CallManager getCallManager();
}
