package com.cysadex.call;

import com.cysadex.engine.EngineContext;
import com.cysadex.network.Network;
import com.cysadex.network.NetworkType;
import com.cysadex.pjsip.CallMediaStats;

/**
 * An implementation of the call quality interface class that delegates most functionality to the
 * SipManager class.
 */
public class CallQualityInterfaceImpl implements CallQualityInterface
{
  public CallQualityInterfaceImpl(EngineContext context)
  {
    mContext = context;
  }

  @Override
  public void reportPoorQuality(int callId, CallMediaStats audioMediaStats, boolean local,
                                NetworkCallQuality quality)
  {
    // Only Wi-Fi and cellular networks raise an event. On any other network type, only the
    // notification is refreshed.
    NetworkType networkType = Network.getInstance(mContext).getNetworkType();

    // Both Wi-Fi types map to the same pair of events.
    if (networkType.equals(NetworkType.WIFI) || networkType.equals(NetworkType.CYSADEX_WIFI))
    {
      mContext.getSipManager().markCallEventHit(callId,
                                                local ?
                                                  CallEvent.POOR_QUALITY_ON_WIFI :
                                                  CallEvent.POOR_QUALITY_ON_WIFI_REMOTE);
    }
    else if (networkType.equals(NetworkType.CELL))
    {
      mContext.getSipManager().markCallEventHit(callId,
                                                local ?
                                                  CallEvent.POOR_QUALITY_ON_3G  :
                                                  CallEvent.POOR_QUALITY_ON_3G_REMOTE);
    }
    updateCallQualityLevel(quality);
  }

  @Override
  public void clearPoorQuality(int mCallId, boolean local)
  {
    // Cancels these events on every call, not only the call with the given ID.
    if (local)
    {
      // mark that the call quality is now ok, but not the other direction
      mContext.getSipManager().cancelAllCallsEvent(CallEvent.POOR_QUALITY_ON_3G);
      mContext.getSipManager().cancelAllCallsEvent(CallEvent.POOR_QUALITY_ON_WIFI);
    }
    else
    {
      mContext.getSipManager().cancelAllCallsEvent(CallEvent.POOR_QUALITY_ON_3G_REMOTE);
      mContext.getSipManager().cancelAllCallsEvent(CallEvent.POOR_QUALITY_ON_WIFI_REMOTE);
    }
    updateCallQualityLevel(NetworkCallQuality.OK);
  }

  @Override
  public void reportNoAudio(int callId, CallMediaStats audioMediaStats)
  {
    // Report the event, mark the call as having no audio and make a
    // register request.
    mContext.getSipManager().markCallEventHit(callId, CallEvent.NO_PACKETS_RECEIVED_LONG_TERM);
    // This also refreshes the notification as VERY_POOR.
    markHasAudio(callId, false);
    mContext.getSipManager().onRegisterRequest(0);
  }

  @Override
  public void markHasAudio(int callId, boolean hasAudio)
  {
    mContext.getSipManager().markHasAudio(callId, hasAudio);
    // Having audio maps to OK and missing audio maps to VERY_POOR.
    updateCallQualityLevel(hasAudio ? NetworkCallQuality.OK : NetworkCallQuality.VERY_POOR);
  }

  /**
   * Update the status notification to reflect the new call quality.
   * @param callQuality The call quality indicator.
   */
  private void updateCallQualityLevel(NetworkCallQuality callQuality)
  {
    mContext.getSipStatusNotify().updateNotification();
  }

  private final EngineContext mContext;
}
