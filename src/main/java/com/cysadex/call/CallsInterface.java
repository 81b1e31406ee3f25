package com.cysadex.call;

import com.cysadex.pjsip.CallMediaStats;
import com.cysadex.pjsip.MetaQRStats;

/**
 * Access to SIP calls by integer call ID.
 */
public interface CallsInterface
{
  interface CallNameAndNumber
  {
    /**
     * Returns a display name. NOTE: If the remote URI is
     * <code>\"Anonymous\" &lt;sip:anonymous@anonymous.invalid&gt;</code>,
     * this will return the "number unavailable" string instead.
     */
    String getDisplayName();
    /**
     * Returns a number stripped from a SIP URI.
     */
    String getNumber();
  }

  interface CallStats
  {
    CallMediaStats getAudio();
    CallMediaStats getVideo();
  }
  interface Call
  {
    int getCallId();
    int getCallState();
    CallNameAndNumber getNameAndNumber();
    boolean answer();
    void sendDtmf(String dtmf);
    boolean isMuted();
    void setMuted(boolean muted);
    void transferCall(String destination);
    void setVideoEnabled(boolean videoEnabled);
    long getConnectTime();
    boolean isUserHeld();
    /**
     * May return null when no SIP stack instance exists.
     */
    CallStats getStats();
    MetaQRStats getMetaQRStats();
  }
  
  Call getCall(int callId);
  int getActiveCallCount();

  void setMetaQRSettings(boolean enable, int interval, int highThreshold, boolean motionParams);
}
