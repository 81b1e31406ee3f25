package com.cysadex.call;

import android.os.Handler;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.TimeUtils;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.CallMediaStats;

import java.util.Date;

import org.koin.java.KoinJavaComponent;

/**
 * Performs media quality testing of an individual call at a periodic rate and reports it to
 * Analytics.
 */

public class StatsTimer implements Runnable {

    /** Interval after the last audio packet received for the audio stream timeout event */
    private static final int AUDIO_STREAM_TIMEOUT_IN_MS = 19000;

    /**
     * How often we check the quality of the call.
     */
    public static final long QUALITY_CHECK_PERIOD = 5000;

    /**
     * This controls how often we log periodic detailed call stats to analytics.  A value of 1 logs
     * call stats every QUALITY_CHECK_PERIOD, 2 every 2 * QUALITY_CHECK_PERIOD, etc.
     */
    public static final int DETAILED_CALL_STATS_ANALYTIC_PERIOD_MULTIPLE = 2;

    private final EngineContextInterface mContext;
    private final int mCallId;
    private final Logger mLog;

    private final CallMediaStats mCallAudioStats = new CallMediaStats();
    private final CallMediaStats mCallVideoStats = new CallMediaStats();

    private final TrackedCall mCall;

    private final DirTracker mRx = new DirTracker("RX");
    private final DirTracker mTx = new DirTracker("TX");
    private final Handler mHandler;

    private int mDetailedCallStatsCounter;

    /**
     * Keeps the previous cumulative RTCP counters for one direction, so each check can work out
     * what changed in the last window.
     */
    class DirTracker {
        private int mPackets;
        private int mLost;
        private int mDiscard;
        private int mFecCorrected;
        private int mJBDiscard;
        private int mLossPercent;
        private Date mLastAudioPacketTime;
        private final boolean mRx;
        private final String mDirection;

        public DirTracker(String direction) {
            mDirection = direction;
            mRx = "RX".equals(direction);
        }

        public void update(CallMediaStats.RTCP stats, int jb_discard) {
            // The counters are cumulative, so each delta covers only the packets since the
            // previous sample.
            int diff = stats.pkt - mPackets;
            int lost = stats.loss - mLost;
            int fec = stats.fec_corrected - mFecCorrected;
            int discard = stats.discard - mDiscard;
            int jb_diff = jb_discard - mJBDiscard;
            // Loss that still counts after error correction. For example, 3 lost + 1 discarded + 2
            // jitter-buffer discards - 1 FEC-corrected = 5.
            int effectiveLost = (lost + discard + jb_diff) - fec;

            if(mLog.isLoggingVerbose()) {
                mLog.v("Packets in last ", QUALITY_CHECK_PERIOD, " milliseconds: ",
                        diff, " = ", stats.pkt, " - ", mPackets);
                mLog.v("Loss in last ", QUALITY_CHECK_PERIOD, " milliseconds: ",
                        effectiveLost, " = ", lost, " + ",
                        discard, " + ", jb_diff, " - ", fec);
            }

            // A negative delta means a counter went backwards. That window is skipped, but the
            // baseline is still replaced below.
            if (diff >= 0 && lost >= 0 && fec >= 0 && discard >= 0 && jb_diff >=0) {
                int total = diff + lost;
                // Integer percentage, truncated. For example, 95 received + 5 lost = 100 total,
                // and 5 effective lost gives 5%.
                mLossPercent = (total == 0) ? 0 : effectiveLost * 100 / total;
                mLog.i("Packet stats for last ", QUALITY_CHECK_PERIOD, "ms (",
                        mDirection, "): ", lost, " lost ", diff,
                        " send/received ", fec, " feced ", discard,
                        " discarded ", jb_diff, " discarded in jitter buffer (",
                        mLossPercent, "% effective loss)");

                long timeNow = TimeUtils.currentTimeMillis();

                if (diff > 0) {
                    // There were audio packets present in this window, so note the time that event
                    // occurred, in order to know the correct time to report an audio timeout,
                    // if applicable.
                    mLog.d("Resetting last audio packet time");
                    mLastAudioPacketTime = new Date(); // use the current time.
                } else if (mLastAudioPacketTime == null) {
                    // This can happen when we've just connected a call, and we know there must
                    // have been audio packets recently as we're actually in a call.  So here we
                    // simulate the correct time before we received an audio packet by subtracting
                    // the length of the window.
                    mLastAudioPacketTime = new Date(
                            timeNow - QUALITY_CHECK_PERIOD - 1 /* to ensure > and not >= */);
                } else {
                    // No audio packets received for this past window - flag an issue.
                    mLog.w("No audio packets ", (mRx ? "received" : "sent"), " since ",
                            mLastAudioPacketTime);
                }

                CallQualityInterface cq = mContext.getCallQualityInterface();

                long timeSinceLastCallPacket = timeNow - mLastAudioPacketTime.getTime();

                // Fires only when 19000 < gap < 24000 ms. With 5000 ms checks, this reports once
                // per silence. For example, a check at a 20000 ms gap reports no audio, and the
                // next check at 25000 ms falls through to markHasAudio(false).
                if (AUDIO_STREAM_TIMEOUT_IN_MS + QUALITY_CHECK_PERIOD >
                    timeSinceLastCallPacket &&
                    timeSinceLastCallPacket > AUDIO_STREAM_TIMEOUT_IN_MS) {
                    // The audio stream timeout has just been exceeded (by less than one time
                    // period), so this is an explicit identification of an audio stream timeout.
                    mLog.i("No audio packets for ", timeSinceLastCallPacket,
                            "ms exceeds AUDIO_STREAM_TIMEOUT_IN_MS ", AUDIO_STREAM_TIMEOUT_IN_MS);
                    if (mRx) {
                        // Only inform Call Quality of audio issues from an Rx perspective
                        cq.reportNoAudio(mCallId, mCallAudioStats);
                    }
                } else if (timeSinceLastCallPacket > QUALITY_CHECK_PERIOD) {
                    // It's been longer than the time period since the last audio packet
                    mLog.i("No audio packets for ", timeSinceLastCallPacket,
                            "ms exceeds QUALITY_CHECK_PERIOD ", QUALITY_CHECK_PERIOD);
                    if (mRx) {
                        // This call has no audio, thus provide the Call Quality service with this
                        // information. Only care about this from an Rx perspective
                        cq.markHasAudio(mCallId, false);
                    }
                } else if (mRx) {
                    // The call contains audio packets for this window, provide this to Call Quality
                    // Only care from an Rx perspective
                    cq.markHasAudio(mCallId, true);
                }
            } else {
                mLog.w("Ignoring invalid stats: ",
                        "Packets: (", stats.pkt, ",", mPackets, ") ",
                        "Loss: (", stats.loss, ",", mLost, ")",
                        "FEC: (", stats.fec_corrected, ",", mFecCorrected, ") ",
                        "Discard: (", stats.discard, ",", mDiscard, ")",
                        "JB Discard: (", jb_discard, ",", mJBDiscard, ")");
            }

            // Stored even for invalid stats, so the next delta is measured from these values.
            storeLastStats(stats, jb_discard);
        }

        /**
         * Moves the baselines without evaluating quality. This keeps the held or just-unheld
         * period out of the next update() deltas.
         */
        public void note(CallMediaStats.RTCP stats, int jb_discard) {
            int diff = stats.pkt - mPackets;
            if (diff>0) {
                mLog.d("Resetting last audio packet time");
                mLastAudioPacketTime = new Date();
            }
            storeLastStats(stats, jb_discard);
        }

        private void storeLastStats(CallMediaStats.RTCP stats, int jb_discard) {
            mPackets = stats.pkt;
            mLost = stats.loss;
            mDiscard = stats.discard;
            mFecCorrected = stats.fec_corrected;
            mJBDiscard = jb_discard;
        }
    }

    public StatsTimer(EngineContextInterface context, Handler handler, TrackedCall call) {
        mContext = context;
        mCall = call;
        mCallId = call.getCallId();
        mLog = new Logger(StatsTimer.class, String.valueOf(mCallId));
        mHandler = handler;

        // The first run is posted 5000 ms later, so the initial stats below are taken before it.
        startTimer();

        // Do it once so we have some initial stats to save/compare to.
        mContext.getPJSUA().getCallStats(mCallId, mCallAudioStats, mCallVideoStats);
    }

    private void startTimer() {
        mHandler.postDelayed(this, QUALITY_CHECK_PERIOD);
    }

    public CallMediaStats getCallAudioStats() {
        return mCallAudioStats;
    }

    @Override
    public void run() {
        long timeSinceUnheld = TimeUtils.currentTimeMillis() - mCall.getLastUnheldTime();

        mContext.getPJSUA().getCallStats(mCallId, mCallAudioStats, mCallVideoStats);

        // Incremented on every run, held or not. After a long hold, the detailed event can
        // therefore be logged on the first active run.
        mDetailedCallStatsCounter += 1;
        // Quality is judged only once the call has been unheld for longer than the audio timeout
        // (19000 ms).
        if (!mCall.isHeld() && timeSinceUnheld > AUDIO_STREAM_TIMEOUT_IN_MS) {
            // if the call is active AND it has been unheld for greater than 19s

            mLog.d("Time since last unheld ", timeSinceUnheld);

            BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
            if ((brandingUtils.emitMidcallDetailedStats())
                    && (mDetailedCallStatsCounter
                        >= DETAILED_CALL_STATS_ANALYTIC_PERIOD_MULTIPLE)) {
                // Log the current call stats to analytics if required
                AnalyticsParams params = new AnalyticsParams(6);
                AnalyticsUtils.addCallStatsParams(params, mCallAudioStats,
                                                  (int) mCall.getDurationMs());
                AnalyticsAgent.logEvent("Call progress", params);
                mDetailedCallStatsCounter = 0;
            }

            // TX has no jitter buffer, so its discard count is always 0.
            mTx.update(mCallAudioStats.tx, 0);
            mRx.update(mCallAudioStats.rx, mCallAudioStats.jb_discard);
        } else {
            if (mCall.isHeld()) {
                mLog.i("Call is held: ", mCall);
            } else {
                mLog.i("Time since last unheld ", timeSinceUnheld);
            }

            mTx.note(mCallAudioStats.tx, 0);
            mRx.note(mCallAudioStats.rx, mCallAudioStats.jb_discard);
        }

        // Reschedules unconditionally. The check repeats every 5000 ms until this runnable is
        // removed from the handler.
        startTimer();
    }
}
