/*
 * Manages a meeting this user hosts and the invitees it has asked to join. Cancelling reports an
 * idle status, sends a "Cancel" message to each invitee not yet marked cancelled, then tears the
 * meeting down. Waiting reports the waiting-room status and either joins at once or shows a screen
 * listing invitees who have not accepted. Once the host has joined, accepted invitees are told
 * with a "HostJoined" message unless this is a call uplift.
 */
package com.cysadex.meeting;

import android.content.Intent;

import androidx.annotation.WorkerThread;

import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.WaitingForParticipantsActivity;

import java.util.ArrayList;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;

/**
 * Represents an internal meeting created by this user.
 */
public class AccessionMeetingAdHoc extends AccessionMeeting
{
  private static final Logger sLog = new Logger(AccessionMeetingAdHoc.class);

  AccessionMeetingAdHoc(EngineContextInterface engineContext, MeetingService zoomMeetingService, AccessionMeetingProcessor meetingProcessor, String id, String displayName, boolean callUplift)
  {
    super(engineContext, zoomMeetingService, meetingProcessor, id, displayName, callUplift);
  }

  @WorkerThread
  @Override
  void cancel()
  {
    sLog.i("Cancelling meeting ", this);
    mMeetingState = MeetingState.CANCELLED;
    mMeetingProcessor.onMeetingStatusChanged(MeetingStatus.MEETING_STATUS_IDLE, 0, 0);
    // The lock on mInviteeStates is held while the messages are sent, so state changes made
    // elsewhere cannot interleave with this loop.
    synchronized (mInviteeStates)
    {
      // Check that the recipient hasn't already responded
      for (IMRecipient recipient : mInviteeStates.keySet())
      {
        if (!InviteeState.CANCELLED.equals(mInviteeStates.get(recipient)))
        {
          mMeetingProcessor.sendSpecialMessage(mInviteeChatHolders.get(recipient), mId, "Cancel", false, recipient.getAddress(), null);
          // Marking each invitee cancelled after messaging means a second cancel sends nothing to
          // them again.
          mInviteeStates.put(recipient, InviteeState.CANCELLED);
        }
      }
    }

    // Tell the meeting processor that we have rejected/cancelled a meeting
    mMeetingProcessor.didRejectOrCancelMeeting();

    // destroy runs last, after every message and the processor callback have gone out.
    destroy();
  }

  @WorkerThread
  void waitForMeeting()
  {
    sLog.i("Starting WaitingForParticipantsActivity for meeting with ID: ", mId);
    mMeetingState = MeetingState.INVITED;
    mMeetingProcessor.onMeetingStatusChanged(MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM, 0, 0);
    boolean anyAccepted = false;
    // Invitees are sorted under the lock, so the join-or-wait choice below works from one
    // consistent snapshot.
    ArrayList<IMRecipient> notAcceptedRecipients = new ArrayList<>();
    synchronized (mInviteeStates)
    {
      for (IMRecipient recipient : mInviteeStates.keySet())
      {
        if (InviteeState.ACCEPTED.equals(mInviteeStates.get(recipient)))
        {
          anyAccepted = true;
        }
        else
        {
          notAcceptedRecipients.add(recipient);
        }
      }
    }
    // With A accepted and B pending, this joins at once; with no invitees it also joins; with only
    // A and B pending, the activity lists both.
    if (anyAccepted || notAcceptedRecipients.isEmpty())
    {
      attemptLoginAndJoin(null);
    }
    else
    {
      Intent intent =
          new Intent(mContext, WaitingForParticipantsActivity.class)
              .putExtra("meeting id", mId)
              .putParcelableArrayListExtra("meeting invitees", notAcceptedRecipients)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      mContext.startActivity(intent);
    }
  }

  /**
   * A hosted meeting needs no extra step here when the join starts.
   */
  @Override
  @WorkerThread
  void onJoinMeeting()
  {
  }

  @WorkerThread
  @Override
  void onJoinMeetingComplete()
  {
    // Only meetings that are not call uplifts send "HostJoined", and only to invitees marked
    // ACCEPTED.
    if (!mCallUplift)
    {
      synchronized (mInviteeStates)
      {
        for (IMRecipient recipient : mInviteeStates.keySet())
        {
          if (InviteeState.ACCEPTED.equals(mInviteeStates.get(recipient)))
          {
            mMeetingProcessor.sendSpecialMessage(mInviteeChatHolders.get(recipient), mId, "HostJoined", false, recipient.getAddress(), null);
          }
        }
      }
    }
  }
}
