package com.cysadex.meeting;

import com.cysadex.call.TrackedCall;
import com.cysadex.log.Logger;

/**
 * Helper class to handle uplift of a call to a meeting.
 *
 * Once the ID of the meeting is known, the call is uplifted in that meeting
 * unless the attempt has been cancelled.  Failures are reported to the
 * callback of the uplift initiator.
 */
class CallUplifter
    implements AccessionMeetingInterface.AccessionMeetingUpliftAttempt,
               AccessionMeetingCallback
{
    private static final Logger sLog = new Logger(CallUplifter.class);
    final private String mImAddress;
    final private AccessionMeetingCallback mUpliftInitiatorCallback;
    private final TrackedCall mCall;
    private AccessionMeeting mMeeting;
    /**
     * Guarded by mCancelLock, together with mMeeting.
     */
    private boolean mIsCancelled;
    private final Object mCancelLock = new Object();
    private final AccessionMeetingProcessor mProcessor;

    /**
     * Create a call uplifter
     *
     * @param imAddress The address of the IM client to uplift.
     * @param callBack The callback of the uplift initiator.
     * @param call The call that we are using to uplift.
     * @param processor Processor to use to find the meeting we will be reporting our results on.
     */
    CallUplifter(String imAddress,
                 AccessionMeetingCallback callBack,
                 TrackedCall call,
                 AccessionMeetingProcessor processor)
    {
        mImAddress = imAddress;
        mUpliftInitiatorCallback = callBack;
        mCall = call;
        mProcessor = processor;
    }

    @Override
    public void cancel()
    {
        sLog.i("Cancelled call uplift attempt to ", mImAddress);

        AccessionMeeting localMeeting;
        // The flag and the meeting are handled under one lock. Either this call sees the meeting
        // and cancels it, or onSuccess sees the flag and skips the uplift. The meeting's cancel
        // runs outside the lock.
        synchronized(mCancelLock)
        {
            mIsCancelled = true;
            localMeeting = mMeeting;
        }

        if (localMeeting != null)
        {
            localMeeting.cancel();
        }
    }

    @Override
    public boolean isCancelled()
    {
        synchronized (mCancelLock)
        {
            return mIsCancelled;
        }
    }

    @Override
    public void onSuccess(String meetingId)
    {
        // If the meeting lookup returns null, no uplift happens and the initiator gets no
        // callback.
        AccessionMeeting meeting = mProcessor.getMeeting(meetingId);

        AccessionMeeting localMeeting = null;
        synchronized (mCancelLock)
        {
            // isCancelled takes the same monitor again, which Java allows because monitors are
            // reentrant.
            sLog.i("Got meeting ID to uplift call from ", mImAddress, " to ", meetingId, " is cancelled? ", isCancelled());
            if (isCancelled())
            {
                mMeeting = null;
            }
            else
            {
                mMeeting = meeting;
                localMeeting = meeting;
            }
        }

        if (localMeeting != null)
        {
            localMeeting.upliftCall(mImAddress, mUpliftInitiatorCallback, mCall);
        }
    }

    @Override
    public void onFailure(AccessionMeetingError error)
    {
        // Failures are forwarded even after a cancel.
        mUpliftInitiatorCallback.onFailure(error);
    }
}
