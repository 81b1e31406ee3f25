/*
 * Holds a flat set of public int counters with no behaviour of its own: whatever code fills an
 * instance writes the fields directly, and readers take them as they stand, with nothing here
 * keeping one field consistent with another.
 */
package com.cysadex.pjsip;

public class MetaQRStats
{
  /**
   * Every field starts at zero, so a counter that is never written reads as zero rather than as
   * missing; being an int, each one wraps to a negative value past 2147483647.
   */
  public int activeSessions;
  public int session_peerNetworkLossPer10k;
  public int session_networkLossPer10k;
  public int session_segmentsSent;
  public int session_segmentsLost;
  public int session_correctedLossPer10k;
  public int session_segmentsReceived;
  public int session_packetsEncoded;
  public int session_packetsDecoded;
  public int session_lastRTT;
  public int session_packetsLost;
  public int session_averageRTT;
  public int activeMQRSessions;
  public int mqrSessionsCreated;
  public int sessionsCreated;
  public int bytesDecoded;
  public int packetsDecoded;
  public int bytesEncoded;
  public int packetsEncoded;
  public int segmentsSent;
  public int packetsLost;
  public int segmentsLost;
  public int fullFramesLost;
  public int encodedBytesTransmitted;
  public int segmentsReceived;
  public int encodedBytesReceived;
  public int txCongestionPer10k;
  public int transparentBytesTransmitted;
  public int transparentPacketsTransmitted;
  public int transparentBytesReceived;
  public int transparentPacketsReceived;
  public int outOfSyncEvents;
  public int highBurstLossEvent;
  public int mqrRequestsUnfulfilled;
  public int rxCongestionPer10k;
}
