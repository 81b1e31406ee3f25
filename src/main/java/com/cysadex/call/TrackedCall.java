package com.cysadex.call;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsTrail;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.frontend.CallQualityActivity;
import com.cysadex.call.frontend.PostDialDialogActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.InteractivityUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.TimeUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MailboxDBDefinition;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingProcessor;
import com.cysadex.pjsip.CallMediaStats;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.rating.NotificationChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Represents an ongoing call, in or out. A tracked call is active from the moment
 * it is initiated to the moment the call completes. Thus it represents ringing
 * calls, outgoing dial states, connected, and held calls.
 */
public class TrackedCall
{
  private final Logger mLog;
  private final EngineContextInterface mContext;

  /**
   * The delay in milliseconds per DTMF digit sent, used to space the post-dial steps.
   */
  private static final int DTMF_PER_DIGIT_DELAY = 200;

  /** Pause after a pause in the tone string. */
  private static final int DTMF_PAUSE_DELAY = 3000;

  private final Handler mHandler;
  private final ToneGenerator mToneGenerator;
  private final CallManagerInterface mCallManager;
  private final AccessionMeetingProcessor accessionMeetingProcessor;
  private final InteractivityUtils mInteractivityUtils;

  private final PJSUA mPJSUA;

  private boolean mMissedCall;
  /** Local PJSUA ID for the call */
  private final int mCallId;

  /** CallID used by the SIP protocol to identify the call */
  private final String mSipCallId;

  /** Object to parse SIP URIs */
  private final SIPURIParser mSipUriParser;

  /** Remote number for the call, parsed from the remote SIP URI */
  private final String mRemoteNumber;

  /**
   * When set, the partner's mMergedCall points back at this call. merge and unmerge keep the two
   * links in step.
   */
  private TrackedCall mMergedCall;

  /** Whether this call is incoming or outgoing */
  private final boolean mIncoming;

  /** Time the call was created */
  private final long mStartTime;

  /** Time the call entered the confirmed state. */
  private long mConnectTime = -1;

  /** Current call state */
  private int mCallState;

  /** Current remote video state */
  private int mRemoteVideo;

  private final Object mContactDetailsLock = new Object();

  /** Contact for this call */
  private long mContactId;

  /** Textual name for call */
  private String mRemoteName;

  /** Whether the call has ever connected */
  private boolean mHasConnected;

  /**
   * A set, so each kind of event is recorded at most once per call.
   */
  private final HashSet<CallEvent> mCallEvents = new HashSet<CallEvent>();

  private boolean mHasAudio = true;

  /** Has an error tone been played for this call? */
  boolean mHavePlayedErrorTone;

  /** Have we been UpliftedToMeeting? */
  private boolean mUpliftedToMeeting;

  /** Whether the call was rejected locally */
  private boolean mLocalReject;

  /** Outgoing call is ringing (last status 18x) and has not been answered */
  private boolean mOutgoingUnanswered;

  /**
   * Indicates whether a call is an Emergency Call.
   */
  private boolean mIsEmergencyCall;

  /**
   * Indicates whether a call is a Geolocation Call.
   */
  private boolean mIsGeolocationCall;

  /** Indicates whether a call has been put on hold because another call has been answered. */
  private boolean mIsWaiting;

  /** Extra identity URI of a GAN call */
  private String mExtraIdentityUri;

  /** Call has been hung up by the ringing backstop */
  private boolean mHitNetworkTimeout;

  /** Type of call */
  private int mType;

  /** Last known hold state */
  private boolean mIsHeld;
  private boolean mMediaIncoming;
  private boolean mIsLocalVideo;

  private PostDial mPostDial;

  /** Contains any inband DTMFs that we haven't yet sent */
  private final List<DtmfTone> mPendingInbandDtmf = new ArrayList<DtmfTone>();

  private HoldStatus mHoldStatus = HoldStatus.ACTIVE;

  private boolean mErrorNoted;

  private Runnable mRingingBackstop;

  private StatsTimer mStatsTimer;

  private final long mMailboxId;

  private final String mMailboxNumber;

  /** Time of the most recent network outage affecting this call. */
  private long mLastNetworkOutage;

  /* When this call was last unheld
   */
  private long mLastUnheldTime;

  private final AudioRouteManager mAudioRouteManager;

  /* The audio route before holding due to cell. If null, either we have not held the call due to
   * cell, or we have restored the audio route successfully since. */
  private AudioRouteManager.AudioRoute mLastAudioRoute;

  private final AnalyticsTrail mAnalyticsTrail = new AnalyticsTrail();

  private final Runnable mDigitsRunnable = this::processPostDial;

  /**
   * Creates a tracked call
   *
   * @param mContext engine context
   * @param handler Handler for running on the call thread after a delay
   * @param toneGenerator Tone generator for playing disconnect tones
   * @param callId Call ID as assigned by PJSUA
   * @param sipUri the SIP URI
   * @param incoming Whether the call is incoming or outgoing
   * @param sipCallId the call ID assigned by SIP
   */
  public TrackedCall(EngineContextInterface mContext,
                     Handler handler,
                     ToneGenerator toneGenerator,
                     int callId,
                     String sipUri,
                     boolean incoming,
                     String sipCallId)
  {
    mLog = new Logger(TrackedCall.class, String.valueOf(callId));
    mLog.d("new TrackedCall for ", callId);
    this.mContext = mContext;
    mHandler = handler;
    mToneGenerator = toneGenerator;
    mCallManager = this.mContext.getCallManager();
    accessionMeetingProcessor = this.mContext.getAccessionMeetingProcessor();
    mInteractivityUtils = new InteractivityUtils(this.mContext);
    mPJSUA = this.mContext.getPJSUA();
    mCallId = callId;
    mSipCallId = sipCallId;
    mSipUriParser = new SIPURIParser(this.mContext, sipUri);
    mRemoteNumber = mSipUriParser.getNumber();
    mIncoming = incoming;
    mStartTime = System.currentTimeMillis();
    mMailboxNumber = mContext.getSipStore().getCPUsername();
    mMailboxId = MailboxId.getFromSharedPrefs(mContext);
    mAudioRouteManager = AudioRouteManager.getInstance(mContext);
    // This is called last because it reads the parser, the remote number, the handler and the call
    // manager set above.
    lookupContactInfo();
  }

  /**
   * Creates a tracked call for an emergency or a geolocation call.
   *
   * @param mContext engine context
   * @param handler Handler for running on the call thread after a delay
   * @param toneGenerator Tone generator for playing disconnect tones
   * @param callId Call ID as assigned by PJSUA
   * @param sipUri the SIP URI
   * @param incoming Whether the call is incoming or outgoing
   * @param sipCallId the call ID assigned by SIP
   * @param isEmergencyCall Whether the call is an emergency call
   * @param isGeolocationCall Whether the call is a geolocation call
   */
  public TrackedCall(EngineContextInterface mContext,
                     Handler handler,
                     ToneGenerator toneGenerator,
                     int callId,
                     String sipUri,
                     boolean incoming,
                     String sipCallId,
                     boolean isEmergencyCall,
                     boolean isGeolocationCall)
  {
    this(mContext,
         handler,
         toneGenerator,
         callId,
         sipUri,
         incoming,
         sipCallId);
    this.mIsEmergencyCall = isEmergencyCall;
    this.mIsGeolocationCall = isGeolocationCall;
  }

  /**
   * Creates a tracked GAN call
   *
   * @param mContext engine context
   * @param handler Handler for running on the call thread after a delay
   * @param toneGenerator Tone generator for playing disconnect tones
   * @param callId Call ID as assigned by PJSUA
   * @param sipUri the SIP URI
   * @param incoming Whether the call is incoming or outgoing
   * @param sipCallId the call ID assigned by SIP
   * @param extraIdentityUri Extra identity URI of a GAN call
   */
  public TrackedCall(EngineContextInterface mContext,
                     Handler handler,
                     ToneGenerator toneGenerator,
                     int callId,
                     String sipUri,
                     boolean incoming,
                     String sipCallId,
                     String extraIdentityUri)
  {
    this(mContext, handler, toneGenerator, callId, sipUri, incoming, sipCallId);
    this.mExtraIdentityUri = extraIdentityUri;
  }

  public void setDelayedDigits(String digits)
  {
    // A null or empty string leaves any existing post-dial sequence unchanged.
    if (digits != null && digits.length() != 0)
    {
      mPostDial = new PostDial(digits);
    }
  }

  /**
   * Set contact info for call and refresh the call notifications.
   */
  private void updateContactDetails(long contactId, String displayName)
  {
    synchronized (mContactDetailsLock)
    {
      mContactId = contactId;
      mRemoteName = displayName;

      // A missed call has already been notified by the time a slow contact lookup lands here, so
      // the notification is resent with the new name.
      if (mMissedCall)
      {
        MissedCallIntent.get().send(mContext, mMailboxId, mMailboxNumber, mSipCallId,
                                    getRemoteName(), mStartTime, true);
      }
    }

    // This is computed outside the lock. The notification refresh is posted so it runs on the
    // handler thread, not on the contact lookup thread.
    boolean isSilentNotification = isIncoming() && !mInteractivityUtils.okToDisplayFullScreenNotification();
    mHandler.post(() -> mCallManager.updateCallNotifications(isSilentNotification, mCallId, false));
  }

  /** Get the best remote display information available from the device contacts */
  private void lookupContactInfo()
  {
    mLog.d("lookupContactInfo");

    // The SIP display name is shown at once with contact ID -1. The device contact, if any,
    // replaces it later from the lookup thread.
    updateContactDetails(-1, mSipUriParser.getDisplayName());

    if ((mRemoteNumber == null) || (mRemoteNumber.length() == 0))
    {
      mLog.d("No remote number ", mRemoteNumber);
    }
    else
    {
      // The lookup runs off the calling thread. Its result can arrive after the call has ended.
      new Thread("TrackedCall-" + mCallId + " ContactLookup")
      {
        public void run()
        {
          Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode
                                               (mRemoteNumber));

          try (Cursor c = ManagedCursor.query(mContext.getContentResolver(),
                                              personUri,
                                              new String[]{ ContactsContract.CommonDataKinds.Phone._ID,
                                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }))
          {
            if (c != null)
            {
              // Only the first matching contact is used. No match leaves the SIP display name in
              // place.
              if (c.moveToFirst())
              {
                mLog.d("Found matching contact");
                updateContactDetails(c.getLong(0), c.getString(1));
              }
            }
          }
        }
      }.start();
    }
  }

  /**
   * Converts a TrackedCall to an equivalent ContentValues instance, for database storage.
   */
  private ContentValues toContentValues()
  {
    ContentValues values;

    mLog.d("toContentValues");

    // The capacity of 7 matches the seven columns put below. The duration is measured at the
    // moment of writing.
    values = new ContentValues(7);
    values.put("mailbox_id", mMailboxId);
    values.put("dn_dial", mRemoteNumber);
    values.put("cp_name", mRemoteName);
    values.put("datetime", mStartTime);
    values.put("duration", getDurationMs());
    values.put("type", mType);
    values.put("is_server", 0);

    return values;
  }

  @Override
  public String toString()
  {
    return toString(true);
  }

  @NonNull
  private String toString(boolean traverseDown)
  {
    String mergedCallStr;
    if (mMergedCall == null)
    {
      mergedCallStr = null;
    }
    else
    {
      // Merged calls point at each other, so only one level is traversed. The merged call prints
      // its own partner as a SIP call ID, which stops endless recursion.
      mergedCallStr = traverseDown
                      ? mMergedCall.toString(false)
                      : mMergedCall.mSipCallId;
    }

    StringBuilder builder = new StringBuilder();
    builder.append("<TrackedCall@").append(this.hashCode())
        .append("[HoldStatus:")      .append(mHoldStatus)           .append(",")
        .append("SipCallId:")        .append(mSipCallId)            .append(",")
        .append("MergedCall:")       .append(mergedCallStr)         .append(",")
        .append("UpliftedToMeeting:").append(mUpliftedToMeeting)    .append(",")
        .append("Incoming:")         .append(mIncoming)             .append(",")
        .append("HasConnected:")     .append(mHasConnected)         .append(",")
        .append("ConnectTime:")      .append(mConnectTime)          .append(",")
        .append("HitNetworkTimeout:").append(mHitNetworkTimeout)    .append(",")
        .append("Type:")             .append(mType)                 .append(",")
        .append("LocalReject:")      .append(mLocalReject)          .append(",")
        .append("Id:")               .append(mCallId)               .append(",")
        .append("Waiting:")          .append(mIsWaiting)            .append(",")
        .append("EmergencyCall:")   .append(mIsEmergencyCall)      .append(",")
        .append("GeolocationCall:") .append(mIsGeolocationCall)
        .append("]>;");
    return builder.toString();
  }

  /**
   * @return the time since the call connected, or 0 if it never connected
   */
  public long getDurationMs()
  {
    long durationMs = 0;
    // -1 means the call never reached the confirmed state. The elapsed-realtime clock is not
    // affected by changes to the wall clock.
    if (mConnectTime != -1)
    {
      durationMs = SystemClock.elapsedRealtime() - mConnectTime;
    }
    mLog.d("Call duration (ms): " + durationMs);
    return durationMs;
  }

  /**
    * @return the time the call was created
    */
  public long getStartTime()
  {
    return mStartTime;
  }

  /**
   * @return whether or not this call is stalled behind another call on our SIP leg (ie waiting to ring)
   */
  public boolean isWaiting()
  {
    return mIsWaiting;
  }

  /**
   * Answer an incoming call.
   */
  public void answer()
  {
    mPJSUA.answerCall(mCallId, null);
  }

  /**
   * @param redirectCall Transfer 'this' to the specified call.
   */
  public void attendedCallTransfer(TrackedCall redirectCall)
  {
    mPJSUA.attendedCallTransfer(mCallId, redirectCall.getCallId());
  }

  /**
   * Merge this call with another call.
   *
   * @param friend the tracked call to merge with
   */
  public void merge(TrackedCall friend)
  {
    mLog.i("Merging call: ", this, " with ", friend);
    // The calls are linked and set to three-way only when PJSUA returns 0. On any other result,
    // neither call is changed.
    if (mPJSUA.mergeCalls(mCallId, friend.getCallId()) == 0)
    {
      setHeld(HoldStatus.ACTIVE_THREE_WAY);
      friend.setHeld(HoldStatus.ACTIVE_THREE_WAY);
      mMergedCall = friend;
      friend.mMergedCall = this;
    }
  }

  /**
   * Unmerge another call from this one.
   */
  public void unmerge()
  {
    mLog.i("Unmerging call: ", this);
    if (mMergedCall != null)
    {
      setHeld(HoldStatus.ACTIVE);
      mMergedCall.setHeld(HoldStatus.ACTIVE);
      // The back-reference on the partner is cleared so that neither call still points at the
      // other.
      mMergedCall.mMergedCall = null;
    }
    mMergedCall = null;
    // PJSUA is asked to unmerge even when no partner is recorded.
    mPJSUA.unmergeCall(mCallId);
  }

  /**
   * Sets the muted state for the call, and any call merged to this call. Doesn't change the muted
   * state for any other call.
   *
   * @param isMuted whether to mute the call
   */
  public void setMute(boolean isMuted)
  {
    if (mMergedCall != null)
    {
      mPJSUA.setMute(mMergedCall.getCallId(), isMuted);
    }
    mPJSUA.setMute(mCallId, isMuted);
  }

  /**
   * Hang up this call, and any call merged to it.
   */
  public void hangup()
  {
    mLog.i("hangup: ", this);
    // Unmerging clears mMergedCall, so keep hold of it first
    TrackedCall mergedCall = mMergedCall;
    if (mergedCall != null)
    {
      // Unmerging first returns both calls to ACTIVE and clears the links before either leg is
      // hung up.
      unmerge();
    }
    mPJSUA.hangupCall(mCallId);
    if (mergedCall != null)
    {
      mPJSUA.hangupCall(mergedCall.getCallId());
    }
  }

  /**
   * Reject this call locally without a busy response.
   */
  public void reject()
  {
    mLocalReject = true;
    mPJSUA.rejectCallNotBusy(mCallId);
  }

  /**
   * Determines whether a call is in the process of being transferred.
   *
   */
  boolean isTransferring()
  {
    return mPJSUA.isTransferringCall(mCallId);
  }

  /**
   * Register the fact that this call is currently waiting as another call is being handled. Only an
   * incoming call that is still unanswered can be waiting.
   *
   * @param isWaiting - whether this call is waiting for another one to disconnect before ringing
   */
  public void setWaiting(boolean isWaiting)
  {
    // This is forced to false unless the call is incoming and still unanswered, whatever the
    // caller passes in.
    mIsWaiting = isWaiting && mIncoming && isUnanswered();
  }

  /**
   * Returns true iff this call is an outgoing call that is ringing and not yet answered
   */
  public boolean isOutgoingUnanswered()
  {
    return mOutgoingUnanswered;
  }

  /**
   * Returns true iff this call is an emergency call
   */
  public boolean isEmergencyCall()
  {
    return mIsEmergencyCall;
  }

  /**
   * Returns true iff this call is a geolocation call
   */
  public boolean isGeolocationCall()
  {
    return mIsGeolocationCall;
  }

  /**
   * Call back when the state changes.
   */
  public boolean setCallState(int callState,
                              int lastStatus,
                              int remoteVideo,
                              Bundle stats,
                              boolean isOnlyCall)
  {
    // Set the remote video state
    mRemoteVideo = remoteVideo;

    // Is this the first time we've been into the confirmed state (5)?
    if ((callState == Constants.CALL_STATE_CONFIRMED) && (mCallState != Constants.CALL_STATE_CONFIRMED))
    {
      // This runs only on the first entry into state 5. Repeated confirmed states do not restart
      // the connect timer.
      mLog.d("Call state confirmed - start connect timer");
      mConnectTime = SystemClock.elapsedRealtime();

      mHasConnected = true;

      // Briefly bind to the engine service so that the notification checker records this use
      mContext.bindService(new Intent(mContext, AccessionService.class),
                           mServiceConnection,
                           Context.BIND_AUTO_CREATE);

      // The stats timer has to exist before connectedCallAnalytics below, which reads its audio
      // stats.
      mStatsTimer = new StatsTimer(mContext, mHandler, this);

      connectedCallAnalytics();

      mCallManager.onCallConnected();
    }

    mCallState = callState;
    mLog.i("LastStatus ", lastStatus);

    // This is true only for outgoing calls whose last status is 180 to 189. While it holds, the
    // ringing backstop is kept; any other status clears it.
    mOutgoingUnanswered =
      ((lastStatus >= 180) && (lastStatus <= 189) &&
        (!isIncoming()));

    // 6 is disconnected, 100 is dialling failed
    if ((callState == Constants.CALL_STATE_DISCONNECTED) || (callState == Constants.CALL_STATE_LOCAL_HANGUP))
    {
      onDisconnect(lastStatus, stats, isOnlyCall);
      // Returns true if this is now a dead call that can be removed from reference lists
      return true;
    }
    else
    {
      if (!mOutgoingUnanswered)
      {
        clearBackstopTimer();
      }
      return false;
    }
  }

  private void onRingingBackstop()
  {
    mLog.i("Ringing backstop fired");
    // This flag stops onDisconnect from logging a second, SIP-based failure event for the same
    // call.
    mHitNetworkTimeout = true;
    mContext.getPJSUA().hangupCall(getCallId());

    mLog.i("Logging call failed due to network timeout");
    AnalyticsParams params = AnalyticsUtils.getNetworkAndGeoParams(mContext);
    params.put("cid", mSipCallId);
    params.put("err", "NW timeout");
    params.put("dir", "out");
    AnalyticsAgent.logEvent("Call failed", params);
  }

  public void processPostDial()
  {
    if (mPostDial == null)
      return;

    switch (mPostDial.getNextAction())
    {
      case WAIT:
        mLog.d("processPostDial Wait");
        // WAIT hands the remaining string to a dialog and schedules nothing further, so processing
        // stops here until something else resumes it.
        mContext.startActivity(
          new Intent(mContext, PostDialDialogActivity.class)
            .putExtra("dial string",
                      mPostDial.getRemaining())
            .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
            .putExtra("mailbox_id", mMailboxId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        break;

      case PAUSE:
        mLog.d("processPostDial Pause");
        // The same runnable instance is always posted, so onDisconnect can cancel any pending step
        // with a single removeCallbacks.
        mHandler.postDelayed(mDigitsRunnable, DTMF_PAUSE_DELAY);
        break;

      case DIAL:
        final String digits = mPostDial.getAndResetNextDtmf();
        mLog.d("processPostDial Dial ", digits);
        mPJSUA.sendDTMF(mCallId, digits);
        // We are sending these as RTP events, therefore send them at some normal human digit rate
        mHandler.postDelayed(mDigitsRunnable, digits.length() * DTMF_PER_DIGIT_DELAY);
        break;

      default:
        mLog.d("processPostDial end");
        break;
    }
  }

  /**
   * @param pjsipMediaStatus - Bitmask of PJSIP status including whether audio is active or not, connecting.
   */
  public void onMediaState(int pjsipMediaStatus)
  {
    // Both low bits must be set. For example, 3 or 7 counts as active, while 1 or 2 does not.
    boolean callActive = (pjsipMediaStatus & 3) == 3;

    // Refresh the cached hold state
    isHeld();

    // Post-dial is started only once here. Later steps are driven by mDigitsRunnable on the
    // handler.
    if (callActive && mPostDial != null && !mPostDial.isStarted())
    {
      processPostDial();
    }
  }

  /**
   * Writes to analytics when a call connects
   */
  private void connectedCallAnalytics()
  {
    // Log connected call
    AnalyticsParams params = AnalyticsUtils.getNetworkAndGeoParams(mContext);

    // This must run after mStatsTimer is created in setCallState, because it reads the audio stats
    // from it.
    AnalyticsUtils.addCodecInfo(params, mStatsTimer.getCallAudioStats());

    // The remote number and the mailbox number swap between the calling and called roles depending
    // on direction. The remote number is left out when it is null.
    if (mIncoming)
    {
      if (mRemoteNumber != null)
      {
        params.put("Calling DN", mRemoteNumber);
      }
      params.put("Called DN", mMailboxNumber);
    }
    else
    {
      if (mRemoteNumber != null)
      {
        params.put("Called DN", mRemoteNumber);
      }
      params.put("Calling DN", mMailboxNumber);
    }

    params.put("cid", mSipCallId);
    AnalyticsAgent.logServiceUserEvent("Call connected", params, mAnalyticsTrail);
  }

  /**
   * Writes to analytics at the end of a call
   */
  private void endOfCallAnalytics(Bundle stats)
  {
    int duration = (int) getDurationMs();

    // Nothing is logged without stats, a non-zero duration and a connection. Duration is the
    // connected time narrowed to int.
    if ((stats != null) && (duration != 0) && (mHasConnected))
    {
      AnalyticsParams params = AnalyticsUtils.getNetworkAndGeoParams(mContext);
      // 1 is received, 2 is dialled
      String dir = mType == MailboxDBDefinition.CallList.TYPE_INCOMING ? "in" :
                     (mType == MailboxDBDefinition.CallList.TYPE_OUTGOING ? "out" : "missed");
      params = params.add("dir", dir);
      if (!mHasAudio)
      {
        params.add("ml", 1);
      }

      CallMediaStats callStats = stats.getParcelable("com.cysadex.cp.Gamma.pjsip.CALL_STATS");

      AnalyticsUtils.addCallStatsParams(params, callStats, duration);

      mLog.i("Make the end of call analytic");

      AnalyticsAgent.logServiceUserEvent("Call ended", params, mAnalyticsTrail);
    }
    else
    {
      mLog.i("Not logging any end of call analytics");
    }
  }

  /**
   * Handle the call disconnecting.
   *
   * @param lastStatus The SIP status that caused the diconnection
   * @param stats Counters relating to the call
   * @param isOnlyCall if this is the only remaining call
   */
  private void onDisconnect(int lastStatus, Bundle stats, boolean isOnlyCall)
  {
    mLog.i("Call state disconnected - last status: ", lastStatus, " is only call ", isOnlyCall, " for tracked call ", this);

    if (mMergedCall != null)
    {
      // The partner's unmerge clears the links on both sides and sets both calls back to ACTIVE.
      mMergedCall.unmerge();
      mMergedCall = null;
    }

    // Only calls that reached the confirmed state report a disconnect to the call manager.
    if (mConnectTime != -1)
    {
      mCallManager.onCallDisconnected();
    }

    // No tone is played for a waiting call, a call uplifted to a meeting, or when there is no tone
    // generator.
    if (!isWaiting() && mToneGenerator != null && !mUpliftedToMeeting)
    {
      mToneGenerator.startTone(pickATone(lastStatus));
    }

    if (isFailed(lastStatus) && mSipCallId != null)
    {
      String callId = RecentUsage.shortenCallId(mSipCallId);

      // This is stored as the shortened call ID plus the status, for example "<id> 486".
      String callIdWithStatus = callId + " " + lastStatus;
      RecentUsage.FAILED_CALLS.add(mContext, callIdWithStatus);

      if (!mIncoming)
      {
        // mHasConnected is true if the call successfully connected
        if(!mHasConnected && !mHitNetworkTimeout)
        {
          // log call failed analytic for outgoing call.
          mLog.i("Making call failed analytic");
          AnalyticsParams params = AnalyticsUtils.getNetworkAndGeoParams(mContext);
          params.put("cid", mSipCallId);
          params.put("err", "SIP");
          params.put("sip", lastStatus);
          params.put("dir", "out");
          AnalyticsAgent.logEvent("Call failed", params);
        }
      }
    }

    if (mStatsTimer != null)
    {
      mHandler.removeCallbacks(mStatsTimer);
      mStatsTimer = null;
    }

    clearBackstopTimer();

    if (mDigitsRunnable != null)
    {
      mHandler.removeCallbacks(mDigitsRunnable);
    }

    // The type must be settled here, before the missed-call check below, before writeToCallList
    // stores it and before endOfCallAnalytics picks the direction from it.
    updateType(stats != null && stats.getBoolean("com.cysadex.cp.Gamma.EXTRA_CALL_COMPLETED_ELSEWHERE", false));

    boolean isInMeeting = accessionMeetingProcessor != null
                          ? accessionMeetingProcessor.isInMeeting()
                          : false;

    // Notify of a missed call (type 3), or offer call quality feedback
    if (mType == MailboxDBDefinition.CallList.TYPE_MISSED)
    {
      mLog.i("Missed call - send notification localReject=",
             mLocalReject);
      if (!mLocalReject)
      {
        synchronized (mContactDetailsLock)
        {
          // Set under the same lock as updateContactDetails. If the contact lookup finishes after
          // this point, the missed-call notification is sent again with the better name.
          mMissedCall = true;

          MissedCallIntent.get().send(mContext, mMailboxId, mMailboxNumber, mSipCallId,
                                      getRemoteName(), mStartTime, false);
        }
      }
    }
    else if (!isTransferring() && isOnlyCall && !mUpliftedToMeeting && !isInMeeting
             // Don't offer post-call problem case for VoWiFi only clients
             && !BrandingUtils.isVoWiFiOnlyClient())
    {
      CallQualityActivity.QualityProblem problem;
      problem = CallQualityActivity.getQualityProblem(mCallEvents);
      if (problem != null)
      {
        mLog.i("Call being ended reported bad quality");
        Intent intent = new Intent(mContext, CallQualityActivity.class)
          .putExtra("QualityProblem", problem)
          .putExtra("HadAudio", mHasAudio)
          .putExtra("RemoteNumber", mRemoteNumber)
          .putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
        mLog.i("Starting end of call activity with intent ", intent);
        mContext.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    }

    // This runs after isTransferring() has been read above, which depends on the transferring
    // state.
    mPJSUA.clearTransferringState(mCallId);
    writeToCallList();

    endOfCallAnalytics(stats);
  }

  /** Clear ringing backstop timer. */
  private void clearBackstopTimer()
  {
    if (mRingingBackstop != null)
    {
      mLog.i("Clear backstop timer");
      mHandler.removeCallbacks(mRingingBackstop);
      mRingingBackstop = null;
    }
  }

  /** Update the mType field based on whether the call was answered or missed. */
  private void updateType(boolean answeredElsewhere)
  {
    if (mIncoming)
    {
      boolean isMissed =
        // Unanswered?
        mConnectTime == -1 &&
        // Answered elsewhere and only notified on multiline device
        !answeredElsewhere;

      // 3 is missed, 1 is received
      mType = isMissed ? MailboxDBDefinition.CallList.TYPE_MISSED :
                         MailboxDBDefinition.CallList.TYPE_INCOMING;
    }
    else
    {
      // Dialled
      mType = MailboxDBDefinition.CallList.TYPE_OUTGOING;
    }

    mLog.d("Type: " + mType);
  }

  /**
   * Study the result code of an outgoing call to determine if it good or bad.
   */
  private boolean isFailed(int callResult)
  {
    // A status counts as success when status / 200 is 1, meaning 200 to 399. For example, 200 and
    // 302 pass, while 180 (0) and 486 (2) fail. -1 is never a failure.
    return ((((callResult / 200) != 1) && (callResult != -1)));
  }

  /**
   * Pick a tone to play depending on the status.
   */
  private int pickATone(int callResult)
  {
    int result = ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE;

    // Statuses 200 to 399 give 95, and every other status, including -1, gives 94.
    if ((callResult / 200) == 1)
    {
      result = ToneGenerator.TONE_CDMA_CALLDROP_LITE;
    }

    return result;
  }

  /**
   * Get best remote name information available for this call.
   *
   */
  public String getRemoteName()
  {
    String result;

    synchronized (mContactDetailsLock)
    {
      mLog.d("getRemoteName");
      result = mRemoteName;
      // Fallback order: the contact or SIP display name, then the formatted remote number, then
      // the localized unknown-contact string.
      if ((result == null) && (mRemoteNumber != null))
      {
        CommPortalPhoneNumberUtil commPortalPhoneNumberUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
        result = commPortalPhoneNumberUtil.formatNumberToDisplay(mRemoteNumber);
      }
      if (result == null)
      {
        result = mContext.getString(R.string.unknown_contact);
      }
    }

    return result;
  }

  /**
   * Get remote number.
   */
  public String getRemoteNumber()
  {
    mLog.d("getRemoteNumber");
    return mRemoteNumber;
  }

  /**
   * Set the extra identity URI of a GAN Call
   */
  public void setExtaIdentityUri(String uri)
  {
    mExtraIdentityUri = uri;
  }

  /**
   * Get the extra identity URI of a GAN Call
   */
  public String getExtraIdentityUri()
  {
    return mExtraIdentityUri;
  }

  /**
   * Get photograph for remote person.
   */
  public Bitmap getPhotoBitmap()
  {
    synchronized (mContactDetailsLock)
    {
      Bitmap result = null;

      mLog.d("getPhotoBitmap");

      // -1 means no device contact was found, so null is returned. A contact with no photo also
      // gives null.
      if (mContactId != -1)
      {
        mLog.d("Got contact ID");
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
        try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactUri,
                                                                           false))
        {
          if (stream != null)
          {
            mLog.d("Got photo stream");
            result = BitmapFactory.decodeStream(stream);
          }
        }
        catch (IOException e)
        {
          mLog.d("Failed to close photo stream");
        }
      }

      return result;
    }
  }

  /**
   * Get the local PJSIP call ID.
   */
  public int getCallId()
  {
    return mCallId;
  }

  /**
   * Get whether the call is ringing.
   */
  public boolean isRinging()
  {
    return isIncoming() && isUnanswered() && !isWaiting();
  }

  /**
   * Get whether the call is an incoming call.
   */
  public boolean isIncoming()
  {
    return mIncoming;
  }

  /**
   * Get whether an incoming call is still unanswered.
   */
  public boolean isUnanswered()
  {
    boolean result = false;

    if (mIncoming)
    {
      // Only incoming calls in states 0 to 3 count as unanswered. Outgoing calls are always false.
      if ((mCallState == Constants.CALL_STATE_NULL) ||
          (mCallState == Constants.CALL_STATE_INCOMING) ||
          (mCallState == Constants.CALL_STATE_CALLING) ||
          (mCallState == Constants.CALL_STATE_EARLY))
      {
        result = true;
      }
    }

    return result;
  }

  /**
   * Get whether the call is active.
   */
  public boolean isActive()
  {
    // States 1 to 5 inclusive count as active. States 0 and 6 do not.
    return ((mCallState > Constants.CALL_STATE_NULL) && (mCallState < Constants.CALL_STATE_DISCONNECTED));
  }

  /**
   * Get the current PJSIP call state
   */
  public int getCallState()
  {
    return mCallState;
  }

  /**
   * Get whether the call has been connected
   */
  public boolean isConnected()
  {
    return mCallState == Constants.CALL_STATE_CONFIRMED;
  }

  /**
   * Check whether user has notified of an error during the call
   */
  public boolean isErrorNoted()
  {
    return mErrorNoted;
  }

  /**
   * Set to indicate that an error has been notified for the call
   */
  public void setErrorNoted()
  {
    mErrorNoted = true;
  }

  /**
   * @return whether the call is on hold, either according to PJSUA or as
   * requested by us.
   */
  public boolean isHeld()
  {
    boolean pjsipHold = mPJSUA.isHeld(mCallId);

    // The unheld time is recorded only on the transition from a cached held state to neither PJSUA
    // nor the requested status being held. Callers rely on calling isHeld() to refresh it.
    if (!pjsipHold && !mHoldStatus.isHeld() && mIsHeld)
    {
      mLastUnheldTime = TimeUtils.currentTimeMillis();
    }

    boolean requestedMode = mHoldStatus.isHeld();

    boolean result = pjsipHold || requestedMode;

    // Log this transition in call hold state. Easier to diagnose call hold problems
    // from logs if they can simply see when transitions occured
    mLog.d("isHeld was: ", mIsHeld, " pjsip gives: ", pjsipHold, " requested: ",
           mHoldStatus, " now : ", result, " for call: ", mCallId);

    mIsHeld = result;

    return mIsHeld;
  }

  /**
   * Set the hold status of the call.
   */
  public void setHeld(HoldStatus hold)
  {
    mLog.d("setHeld ", hold, " ", mCallId);

    // The route is saved only for a cell hold. Any later status restores it once, after 1000 ms,
    // and clears it so it is not restored twice.
    if (hold == HoldStatus.HELD_CELL)
    {
      mLastAudioRoute = mAudioRouteManager.getAudioRoute();
      mLog.i("Call held due to cell, record last audio route as ", mLastAudioRoute);
    }
    else if (mLastAudioRoute != null)
    {
      mLog.i("Restoring audio route ", mLastAudioRoute, " after cell hold");
      final AudioRouteManager.AudioRoute lastRoute = mLastAudioRoute;
      mLastAudioRoute = null;

      // Restore the previous audio route after a short delay
      mHandler.postDelayed(
        () -> mAudioRouteManager.requestAudioRoute(lastRoute),
        1000);
    }

    // The stored status changes only when PJSUA accepts the hold request. The current call is
    // updated either way.
    if (mPJSUA.setHold(mCallId, hold.isHeld()))
    {
      mHoldStatus = hold;
      isHeld();
    }

    mCallManager.updateCurrentCall();
  }

  public boolean hasHoldStatus(HoldStatus status)
  {
    return mHoldStatus == status;
  }

  public long getLastUnheldTime()
  {
    return mLastUnheldTime;
  }

  /**
   * Returns true iff there is an active video stream coming from the other party
   */
  boolean isRemoteVideo()
  {
    return mRemoteVideo == 1;
  }

  /**
   * Returns true iff there is an active video stream coming from the device to the other party
   */
  private boolean isLocalVideo()
  {
    return mIsLocalVideo;
  }

  void setIsLocalVideo(boolean isLocalVideo)
  {
    mIsLocalVideo = isLocalVideo;
  }

  /**
   * Returns true iff there is an active video stream either in our out.
   */
  boolean isVideo()
  {
    return isLocalVideo() || isRemoteVideo();
  }

  /** Indicate something is wrong with the call
   *
   * @param event Some indication of what went wrong
   */
  public void setCallEvent(CallEvent event)
  {
    // The event is copied to the merged partner so either leg can report the quality problem.
    if (mMergedCall != null)
    {
      mMergedCall.mCallEvents.add(event);
    }
    mCallEvents.add(event);
  }

  /**
   * Marks the call as either having media such that we can hear them or not.
   *
   * @param hasAudio True if media is flowing, false if not
   */
  void markHasAudio(boolean hasAudio)
  {
    if (hasAudio != mHasAudio)
    {
      mLog.i("Marking call ", this, " as having ", hasAudio ? "" : "no ", "audio ");
    }

    mHasAudio = hasAudio;
    // Each report of no audio adds the event. The set keeps duplicates from piling up.
    if (!mHasAudio)
    {
      mLog.i("Setting call event: ", CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM);
      setCallEvent(CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM);
    }
  }

  /**
   * Sets the time at which a call has been impacted by the most recent
   * network outage.
   * @param timeNow the time of the outage
   */
  public void setLastNetworkOutage(long timeNow)
  {
    mLastNetworkOutage = timeNow;
  }

  /**
   * Gets the time at which a call has been impacted by the most recent
   * network outage.
   * @return the time of the outage
   */
  public long getLastNetworkOutage()
  {
    return mLastNetworkOutage;
  }

  public void setIncomingMedia(boolean receiving)
  {
    mMediaIncoming = receiving;
  }

  public boolean isMediaIncoming()
  {
    return mMediaIncoming;
  }

  /**
   *  Rejects the call, notifies of it as missed and writes it to the call list.
   */
  public void rejectForCellCall()
  {
    // The type is computed first, so an incoming call that never connected is stored as missed
    // (3). reject() then marks it as locally rejected.
    updateType(false);
    reject();
    // The notification is sent directly here because onDisconnect skips it for locally rejected
    // calls.
    MissedCallIntent.get().send(mContext, mMailboxId, mMailboxNumber, mSipCallId,
                                getRemoteName(), mStartTime, false);
    writeToCallList();
  }

  /**
   * Adds a pending DTMF tone to the queue.
   */
  public void addPendingDtmfTone(DtmfTone tone)
  {
    synchronized (mPendingInbandDtmf)
    {
      // Null tones are dropped, so getPendingDtmfTone returns null only when the queue is empty.
      if (tone != null)
      {
        mPendingInbandDtmf.add(tone);
      }
    }
  }

  /**
   * Gets a pending DTMF tone, if there is one.
   *
   * @return A DtmfTone if one is waiting, or null if there are no pending tones.
   */
  public DtmfTone getPendingDtmfTone()
  {
    DtmfTone tone = null;

    synchronized (mPendingInbandDtmf)
    {
      mLog.i(mPendingInbandDtmf.size(), " pending DTMF tones");

      if (!mPendingInbandDtmf.isEmpty())
      {
        // Tones come out in the order they were added.
        tone = mPendingInbandDtmf.get(0);
        mPendingInbandDtmf.remove(0);
      }
    }

    return tone;
  }

  void writeToCallList()
  {
    mContext.getCallListInterface().addEntryToCallList(toContentValues());
  }

  public HoldStatus getHoldStatus()
  {
    return mHoldStatus;
  }

  private final ServiceConnection mServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Tell the notification checker that a call has been tracked
      ((LocalBinderInterface)service)
        .getNotificationChecker()
        .notifyOfUse(NotificationChecker.UseLocation.TRACKED_CALL);
      mContext.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
    }
  };

  public boolean isMuted()
  {
    return mContext.getPJSUA().isMute(mCallId);
  }

  public void setUpliftingToMeeting(boolean upliftedToMeeting)
  {
    mUpliftedToMeeting = upliftedToMeeting;
  }
}
