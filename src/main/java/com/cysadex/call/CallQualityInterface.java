/*
 * Declares the callbacks through which call quality monitoring reports poor quality, clears it for
 * the local or remote direction, reports missing audio and marks whether a call has audio.
 */
package com.cysadex.call;

import com.cysadex.pjsip.CallMediaStats;

/**
 * Callbacks that report call quality problems during a call.
 */
public interface CallQualityInterface
{
  public abstract void reportPoorQuality(int callId, CallMediaStats audioMediaStats,
                                         boolean local, NetworkCallQuality quality);

  public abstract void clearPoorQuality(int mCallId, boolean bLocal);

  public abstract void reportNoAudio(int callId, CallMediaStats audioMediaStats);

  public abstract void markHasAudio (int callId, boolean markHasAudio);
}
