/*
 * Exposes calls from the native SIP stack as CallsInterface objects. getCall wraps a call id in an
 * anonymous Call whose methods each forward to the PJSUA instance from the engine context. The
 * wrapper holds no call state of its own and reads live values on every call. The active call
 * count and MetaQR settings are forwarded the same way.
 */
package com.cysadex.call;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.pjsip.CallMediaStats;
import com.cysadex.pjsip.MetaQRStats;
import com.cysadex.pjsip.PJSUA;

public class CallsInterfaceImpl implements CallsInterface
{
  public CallsInterfaceImpl(EngineContext context)
  {
    mContext = context;
  }

  @Override
  public Call getCall(final int callId)
  {
    // Negative ids give null; any other id gets a wrapper without checking that such a call
    // exists.
    if (callId < 0) return null;

    return new Call()
    {
      @Override
      public int getCallState()
      {
        return mContext.getPJSUA().getCallState(callId);
      }

      @Override
      public int getCallId()
      {
        return callId;
      }

      @Override
      public boolean answer()
      {
        // answerCall returns PJLIB success (0) when the call is answered.
        return (mContext.getPJSUA().answerCall(callId, null) == 0);
      }

      @Override
      public void sendDtmf(String dtmf)
      {
        mContext.getPJSUA().sendDTMF(callId, dtmf);
      }

      @Override
      public boolean isMuted()
      {
        return mContext.getPJSUA().isMute(callId);
      }

      @Override
      public void setMuted(boolean muted)
      {
        mContext.getPJSUA().setMute(callId, muted);
      }

      @Override
      public void transferCall(String destination)
      {
        mContext.getPJSUA().transferCall(callId, destination);
      }

      @Override
      public void setVideoEnabled(boolean videoEnabled)
      {
        mContext.getPJSUA().setCallVideoEnabled(callId, videoEnabled);
      }

      @Override
      public long getConnectTime()
      {
        return mContext.getPJSUA().getCallConnectTime(callId);
      }

      @Override
      public boolean isUserHeld()
      {
        return mContext.getPJSUA().isUserHeld(callId);
      }

      @Override
      public CallStats getStats()
      {
        CallStats stats = null;
        // Unlike the other methods, this fetches PJSUA through getInstanceOrNull and returns null
        // when there is no instance. Otherwise both stats objects are new and filled by
        // getCallStats.
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        if (null != pjsua)
        {
          final CallMediaStats audio = new CallMediaStats();
          final CallMediaStats video = new CallMediaStats();
          pjsua.getCallStats(callId, audio, video);
          stats = new CallStats()
          {
            @Override
            public CallMediaStats getAudio()
            {
              return audio;
            }
            @Override
            public CallMediaStats getVideo()
            {
              return video;
            }
          };
        }
        return stats;
      }

      @Override
      public MetaQRStats getMetaQRStats()
      {
        MetaQRStats stats = new MetaQRStats();
        mContext.getPJSUA().getMetaQRStats(callId, stats);
        return stats;
      }

     @Override
     public CallsInterface.CallNameAndNumber getNameAndNumber()
     {
       // Name and number are parsed once, here, so the returned object does not follow later
       // changes to the remote URI.
       final String uri = mContext.getPJSUA().getRemoteUri(callId);
       SIPURIParser p = new SIPURIParser(mContext, uri);
       final String name   = p.getDisplayName();
       final String number = p.getNumber();
       return new CallsInterface.CallNameAndNumber() {
         @Override
         public String getDisplayName() {
           // Compares the whole raw URI, ignoring case, so the same address with different spacing
           // or extra parameters still returns the parsed name.
           final boolean isNotAvailable =
                  "\"Anonymous\" <sip:anonymous@anonymous.invalid>".equalsIgnoreCase(uri);
             return (isNotAvailable)
               ? mContext.getString(R.string.number_unavailable)
               : name;
         }
         @Override public String getNumber() { return number; }
       };
      }

      @Override
      public String toString()
      {
        return "<CallsInterface.Call: " + hashCode() + " id: " + callId + ">";
      }
    };
  }

  @Override
  public int getActiveCallCount()
  {
    return mContext.getPJSUA().activeCallCount();
  }

  @Override
  public void setMetaQRSettings(boolean enable, int interval, int highThreshold, boolean motionParams)
  {
    mContext.getPJSUA().setMetaQRSettings(enable, interval, highThreshold, motionParams);
  }

  private final EngineContext mContext;
}
