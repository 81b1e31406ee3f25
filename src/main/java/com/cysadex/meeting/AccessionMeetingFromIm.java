package com.cysadex.meeting;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.WorkerThread;

import com.cysadex.common.InteractivityUtils;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.ChatHolder;
import com.cysadex.im.IMContactLookup;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.AccessionMeetingInvitationActivity;

import java.util.HashMap;
import java.util.Map;

import us.zoom.sdk.MeetingService;

/**
 * Represents an external meeting that the user has been invited to.
 * Messages are sent to the sender (mFrom) to manage the synchronisation of the Zoom meeting.
 */
public class AccessionMeetingFromIm extends AccessionMeeting
{
  private static final Logger sLog = new Logger(AccessionMeetingFromIm.class);

  /**
   * The number of milliseconds for which we should wait to be invited to a meeting.
   */
  private final static int INVITATION_TIMEOUT_DURATION = 5 * 60 * 1000;
  /**
   * The InteractivityUtils of this meeting.
   */
  private final InteractivityUtils mInteractivityUtils;
  /**
   * The IM recipient who sent the invitation.
   */
  protected final String mFrom;
  /**
   * The IMChatHolder.
   */
  protected final ChatHolder mChatHolder;
  /**
   * Whether we should automatically accept the invitation.
   */
  private final boolean mAutoAccept;
  /**
   * The version of the original invitation.
   */
  private final int mVersion;
  /**
   * Created in handleInvite on the calling thread's Looper; it stays null until then, hence the
   * null checks.
   */
  private Handler mHandler;
  /**
   * Whether we are awaiting the joining of the host.
   */
  private boolean mAwaitingHost;
  /**
   * Rejects the invitation when it times out.
   */
  private final Runnable mInvitationTimeout = () ->
  {
    sLog.i("Invitation has timed out. Rejecting invitation.");
    // Cancels first and then sends the rejection, marked as a timeout.
    cancel();
    reject(true);
  };

  /**
   * Creates a meeting which was initiated from the IM.
   * @param engineContext The EngineContext for the meeting.
   * @param zoomMeetingService The MeetingService
   * @param meetingProcessor The AccessionMeetingProcessor
   * @param chatHandler The ChatHolder for sending messages.
   * @param id The meeting id.
   * @param from The from field, the recipient who started the conversation.
   * @param displayName The display name.
   * @param autoAccept Whether the app should automatically accept an invitation.
   * @param callUplift Whether this is a call uplift meeting.
   * @param version The version of the meeting protocol being used.
   */
  AccessionMeetingFromIm(EngineContextInterface engineContext, MeetingService zoomMeetingService,
                         AccessionMeetingProcessor meetingProcessor, ChatHolder chatHandler,
                         String id, String from, String displayName, boolean autoAccept,
                         boolean callUplift, int version)
  {
    super(engineContext, zoomMeetingService, meetingProcessor, id, displayName, callUplift);
    // These checks run only after the superclass constructor, which Java requires to come first.
    if (chatHandler == null)
    {
      throw new IllegalArgumentException("Unable to start meeting " + id + ": chatHandler cannot be null.");
    }
    if (from == null)
    {
      throw new IllegalArgumentException("Unable to start meeting " + id + ": from cannot be null.");
    }
    mFrom = from;
    mChatHolder = chatHandler;
    mAutoAccept = autoAccept;
    mVersion = version;
    mInteractivityUtils = new InteractivityUtils(mContext);
  }

  /**
   * Called when an IM from the host indicates that they have joined the meeting.
   */
  @WorkerThread
  void handleHostJoined()
  {
    // Ignored unless setAwaitingHost(true) was called. Other waiting meetings are rejected after
    // the join attempt starts.
    if (isAwaitingHost())
    {
      attemptLoginAndJoin(null);
      mMeetingProcessor.rejectWaitingMeetings();
    }
    else
    {
      sLog.i("Ignoring host join message ", mId, " as we aren't waiting for the host");
    }
  }

  @WorkerThread
  @Override
  void onJoinMeeting()
  {
    // Ensure that an invitation is no longer expected.
    if (mHandler != null)
    {
      mHandler.removeCallbacks(mInvitationTimeout);
    }
    if (mUpliftedCall != null)
    {
      mUpliftedCall.setUpliftingToMeeting(true);
    }
  }

  /**
   * Accepts the invitation, telling the sender.
   */
  @WorkerThread
  void accept()
  {
    cancelNotification();
    mMeetingProcessor.sendSpecialMessage(mChatHolder, mId, "Accept", false, mFrom, null);
  }

  @WorkerThread
  @Override
  void onJoinMeetingComplete()
  {
    // Joined is sent only for protocol version 1 or later; version 0 senders never receive it.
    if (mVersion >= 1)
    {
      mMeetingProcessor.sendSpecialMessage(mChatHolder, mId, "Joined", false, mFrom, null);
    }

    cancelNotification();
  }

  @Override
  @WorkerThread
  void reject(boolean fromTimeout)
  {
    // The base rejection runs first. The sender then gets Reject, with Timeout saying whether the
    // invitation expired.
    super.reject(fromTimeout);
    cancelNotification();
    Map<String, Object> extras = new HashMap<>();
    extras.put("Timeout", fromTimeout);
    mMeetingProcessor.sendSpecialMessage(mChatHolder, mId, "Reject", false, mFrom, extras);
  }

  @WorkerThread
  void handleInvite()
  {
    sLog.i("Starting invitation activity for meeting ", this);
    mMeetingState = MeetingState.INVITED;
    // When a full-screen notification cannot be shown, a heads-up notification is used and the
    // activity is not started.
    final boolean useHeadsUpNotification = !mInteractivityUtils.okToDisplayFullScreenNotification();
    final Intent intent = launchMeetingInvitation(useHeadsUpNotification);
    // Clears any earlier invite notification before the lookup posts a new one.
    cancelNotification();
    AbstractContactDetails notifyDetails = new AbstractContactDetails()
    {
      @SuppressWarnings("all")
      @Override
      public void updateContactDetails(Context context)
      {
        // Updates the notification with the display name.
        sLog.i("Building meeting invite notification for name ", mName);
        AccessionMeetingUtils.showNotification(AccessionMeetingFromIm.this.mContext,
                                               AccessionMeetingUtils.NOTIFICATION_INCOMING_INVITATION,
                                               AccessionMeetingFromIm.this.mContext.getString(R.string.meeting_notify_title),
                                               AccessionMeetingFromIm.this.mContext.getString(R.string.meeting_notify_body, mName),
                                               intent, useHeadsUpNotification, AccessionMeetingFromIm.this.mId);
      }
    };
    // Fetch information about the participant.
    IMContactLookup imContactLookup = new IMContactLookup(mContext, notifyDetails);
    // The notification is posted from the lookup callback, once the sender's name is known.
    imContactLookup.execute(mFrom);

    // Handler() binds to this thread's Looper, so this must run on a thread that has one.
    mHandler = new Handler();
    mHandler.postDelayed(mInvitationTimeout, INVITATION_TIMEOUT_DURATION);
  }

  /**
   * Cancels the notification.
   */
  private void cancelNotification()
  {
    // Uses the same id that handleInvite posts with.
    AccessionMeetingUtils.cancelNotification(mContext, AccessionMeetingUtils.NOTIFICATION_INCOMING_INVITATION);
  }

  /**
   * Builds the intent for the meeting invitation activity, and starts it unless a heads up notification is used.
   * @param useHeadsUpNotification If true, displays heads up notification instead of full screen.
   * @return the Intent for the invitation activity.
   */
  Intent launchMeetingInvitation(boolean useHeadsUpNotification)
  {
    sLog.d("Launch Meeting activity. useHeadsUpNotification ",
           useHeadsUpNotification, "this ", this);

    Intent intent =
        new Intent(mContext, AccessionMeetingInvitationActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                      | Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            .putExtra("meeting_id", mId)
            .putExtra("from", mFrom);

    if (!useHeadsUpNotification)
    {
      mContext.startActivity(intent);
    }
    // Returned even when the activity is not started, so the notification can launch it.
    return intent;
  }

  boolean shouldAutoAccept()
  {
    return mAutoAccept;
  }

  String getFrom()
  {
    return mFrom;
  }

  ChatHolder getChatHolder()
  {
    return mChatHolder;
  }

  int getVersion()
  {
    return mVersion;
  }

  void setAwaitingHost(boolean awaitingHost)
  {
    mAwaitingHost = awaitingHost;
  }

  boolean isAwaitingHost()
  {
    return mAwaitingHost;
  }

  protected void handleUpliftInvite()
  {
    accept();
  }

  @Override
  void destroy()
  {
    // Also stops the invitation timeout and removes the notification, so neither fires after
    // destruction.
    super.destroy();

    if (mHandler != null)
    {
       mHandler.removeCallbacks(mInvitationTimeout);
    }

    cancelNotification();
  }

  @Override
  public String toString()
  {
    return "<AccessionMeetingFromIm: " +
           hashCode() + " " +
           "ID: " + mId +
           " State: " + mMeetingState +
           " Display Name: " + LogHasher.logHasher(mDisplayName) +
           " From: " + mFrom +
           " Auto-Accept: " + mAutoAccept +
           " Call Uplift: " + mCallUplift +
           " Uplifted Call: " + mUpliftedCall +
           ">";
  }
}
