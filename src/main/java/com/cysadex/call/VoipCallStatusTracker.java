package com.cysadex.call;

/**
 * Told by VoipCallStatusChangeReceiver when the state of a VoIP call changes.
 */
public interface VoipCallStatusTracker
{
    void onVoipCallStatusChanged(int state, int duration, int callId);
}
