/*
 * Holds one stream's call statistics as public fields and moves them through a Parcel. The
 * top-level fields are written one by one, followed by the rx and then the tx RTCP block. Each
 * RTCP block writes its plain ints as one int array, then its loss_period and jitter MathStat
 * blocks. Every read mirrors its write in the same order, so a new field must be added at the same
 * place in both the write and the read.
 */
package com.cysadex.pjsip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The media statistics of one stream (audio or video) of a call, filled by the native side
 * (nativeGetCallStats). A plain holder of public fields, like MetaQRStats; parcelable so that it
 * can travel in the CALL_STATS intent extra.
 */
public class CallMediaStats implements Parcelable
{
  /** Minimum, maximum, mean and last value of a measure, and the number of samples. */
  public static class MathStat
  {
    public int n;
    public int mean;
    public int min;
    public int max;
    public int last;

    /**
     * Five ints in the order n, mean, min, max, last. readFrom takes them back in the same order.
     */
    void writeTo(Parcel out)
    {
      out.writeInt(n);
      out.writeInt(mean);
      out.writeInt(min);
      out.writeInt(max);
      out.writeInt(last);
    }

    void readFrom(Parcel in)
    {
      n = in.readInt();
      mean = in.readInt();
      min = in.readInt();
      max = in.readInt();
      last = in.readInt();
    }
  }

  /** The RTCP and RTCP XR report of one direction of the stream. */
  public static class RTCP
  {
    public int update_cnt;
    public int pkt;
    public int bytes;
    public int discard;
    public int loss;
    public int reorder;
    public int dup;
    /**
     * These are final and created with their RTCP object, so they are never null, and readFrom
     * fills them in place.
     */
    public final MathStat loss_period = new MathStat();
    public final MathStat jitter = new MathStat();
    public int loss_rate;
    public int discard_rate;
    public int rnd_trip_delay;
    public int end_sys_delay;
    public int mos_lq;
    public int mos_cq;
    public int jb_nom;
    public int jb_max;
    public int jb_abs_max;
    public int burst_den;
    public int burst_dur;
    public int gap_den;
    public int gap_dur;
    public int burst_count;
    public int gap_count;
    public int fec_corrected;
    public int ssrc;
    public int updateRtcp;
    public int updateRtcpXr;

    void writeTo(Parcel out)
    {
      // The 26 plain ints go as one array, which the Parcel prefixes with its length. The two
      // MathStat blocks, which are not ints, follow the array.
      int[] values = {update_cnt, pkt, bytes, discard, loss, reorder, dup, loss_rate,
                      discard_rate, rnd_trip_delay, end_sys_delay, mos_lq, mos_cq, jb_nom, jb_max,
                      jb_abs_max, burst_den, burst_dur, gap_den, gap_dur, burst_count, gap_count,
                      fec_corrected, ssrc, updateRtcp, updateRtcpXr};
      out.writeIntArray(values);
      loss_period.writeTo(out);
      jitter.writeTo(out);
    }

    void readFrom(Parcel in)
    {
      // The array is indexed in the order writeTo built it, not the order the fields are declared.
      // For example, v[7] is loss_rate, and the last index is read without incrementing because
      // nothing follows it.
      int[] v = in.createIntArray();
      int i = 0;
      update_cnt = v[i++];
      pkt = v[i++];
      bytes = v[i++];
      discard = v[i++];
      loss = v[i++];
      reorder = v[i++];
      dup = v[i++];
      loss_rate = v[i++];
      discard_rate = v[i++];
      rnd_trip_delay = v[i++];
      end_sys_delay = v[i++];
      mos_lq = v[i++];
      mos_cq = v[i++];
      jb_nom = v[i++];
      jb_max = v[i++];
      jb_abs_max = v[i++];
      burst_den = v[i++];
      burst_dur = v[i++];
      gap_den = v[i++];
      gap_dur = v[i++];
      burst_count = v[i++];
      gap_count = v[i++];
      fec_corrected = v[i++];
      ssrc = v[i++];
      updateRtcp = v[i++];
      updateRtcpXr = v[i];
      loss_period.readFrom(in);
      jitter.readFrom(in);
    }
  }

  public String mCodecName;
  public int mClockRate;
  /** The SIP Call-ID of the call. */
  public String mCallId;
  public int jb_discard;
  public int ec_farendBufSizeMs;
  public int ec_supGainCount;
  public int ec_supGainTotal;
  public int rtt_calculated_via_RR_lastseqno;
  /**
   * Final and filled in place by readFrom. rx is always read before tx, matching the write.
   */
  public final RTCP rx = new RTCP();
  public final RTCP tx = new RTCP();

  public CallMediaStats()
  {
  }

  /**
   * Reads each field in exactly writeToParcel's order. CREATOR builds instances from a Parcel
   * through this constructor.
   */
  protected CallMediaStats(Parcel in)
  {
    mCodecName = in.readString();
    mClockRate = in.readInt();
    mCallId = in.readString();
    jb_discard = in.readInt();
    ec_farendBufSizeMs = in.readInt();
    ec_supGainCount = in.readInt();
    ec_supGainTotal = in.readInt();
    rtt_calculated_via_RR_lastseqno = in.readInt();
    rx.readFrom(in);
    tx.readFrom(in);
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(mCodecName);
    out.writeInt(mClockRate);
    out.writeString(mCallId);
    out.writeInt(jb_discard);
    out.writeInt(ec_farendBufSizeMs);
    out.writeInt(ec_supGainCount);
    out.writeInt(ec_supGainTotal);
    out.writeInt(rtt_calculated_via_RR_lastseqno);
    rx.writeTo(out);
    tx.writeTo(out);
  }

  @Override
  public int describeContents()
  {
    // Nothing special such as a file descriptor is written, so there are no content flags to
    // report.
    return 0;
  }

  public static final Creator<CallMediaStats> CREATOR = new Creator<CallMediaStats>()
  {
    @Override
    public CallMediaStats createFromParcel(Parcel in)
    {
      return new CallMediaStats(in);
    }

    @Override
    public CallMediaStats[] newArray(int size)
    {
      return new CallMediaStats[size];
    }
  };
}
