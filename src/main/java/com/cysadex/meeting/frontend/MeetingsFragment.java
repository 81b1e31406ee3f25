/*
 * Shows buttons to create, schedule, list, join or return to meetings, with their visibility set
 * by the service's state, by meeting-status broadcasts and by whether the account may host. The
 * broadcast receiver lives from onCreate to onDestroy; it stores the latest status and refreshes
 * the screen. updateUI is called on service connection, on resume and on each broadcast, but does
 * nothing until both the binder and the views exist. The root view stays invisible until the first
 * update that passes that check. Clicks closer together than the required interval are ignored.
 */
package com.cysadex.meeting.frontend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;
import androidx.cardview.widget.CardView;

import com.cysadex.common.OrientationUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.vm.exceptions.AccountException;

import us.zoom.sdk.MeetingStatus;

/**
 * The "Meetings" fragment.
 * Displays buttons to create, schedule, and join meetings.
 */
public class MeetingsFragment extends LoggedInFragment implements View.OnClickListener
{

    private static final Logger sLog = new Logger(MeetingsFragment.class);
    private CardView mCreateButton;
    private CardView mScheduleButton;
    private Button mViewScheduledMeetingsButton;
    private Button mJoinButton;
    private Button mReturnButton;
    private TextView mCreateButtonText;
    private View mView;
    private LocalBinderInterface mBinderInterface;
    /**
     * Holds the return value of maybeForcePortrait. When true, onDestroyView skips resetting the
     * orientation.
     */
    private boolean mPendingOrientationChange;
    private AccessionMeetingHelper mAccessionMeetingHelper;
    /**
     * Stays IDLE until the first state-change broadcast arrives.
     */
    private MeetingStatus mMeetingStatus = MeetingStatus.MEETING_STATUS_IDLE;
    /**
     * Starts at 0, so the first click is accepted once more than 500 ms have passed since boot.
     */
    private long mLastClickTime;

    private final BroadcastReceiver mMeetingStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the extra yields null, which falls through to the default
            // "create" layout in updateUI.
            mMeetingStatus = (MeetingStatus) intent.getSerializableExtra("meeting state");
            updateUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered on the parent for the fragment's whole lifetime, so broadcasts can arrive
        // while no view exists. updateUI's null checks cover that case.
        mParent.registerReceiver(mMeetingStateReceiver,
                                 new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mParent.unregisterReceiver(mMeetingStateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_meetings,
                                 container,
                                 false);
        mPendingOrientationChange = OrientationUtils.maybeForcePortrait(getActivity());

        mCreateButton = (CardView) mView.findViewById(R.id.create_meeting_button);
        mScheduleButton = (CardView) mView.findViewById(R.id.schedule_meeting_button);
        mViewScheduledMeetingsButton = (Button) mView.findViewById(R.id.scheduled_meetings_button);
        mJoinButton = (Button) mView.findViewById(R.id.join_meeting_button);
        mReturnButton = (Button) mView.findViewById(R.id.return_to_meeting_button);
        mCreateButtonText = (TextView) mView.findViewById(R.id.create_meeting_button_text);

        mCreateButton.setOnClickListener(this);
        mScheduleButton.setOnClickListener(this);
        mViewScheduledMeetingsButton.setOnClickListener(this);
        mJoinButton.setOnClickListener(this);
        mReturnButton.setOnClickListener(this);

        // The view stays hidden until updateUI runs with a bound service.
        mView.setVisibility(View.INVISIBLE);
        return mView;
    }

    @Override
    public void onDestroyView()
    {
        // When forcing portrait was pending, resetting here would undo it, so the reset is skipped
        // once and the flag is cleared.
        if (!mPendingOrientationChange)
        {
            OrientationUtils.resetToDefault(getActivity());
        }
        mPendingOrientationChange = false;
        super.onDestroyView();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        super.onServiceConnected(name, binder);
        // The cast assumes the bound service returns a LocalBinderInterface.
        mBinderInterface = (LocalBinderInterface) binder;
        mAccessionMeetingHelper = new AccessionMeetingHelper(getActivity(),
                                                             mBinderInterface,
                                                             mMailboxId);
        updateUI();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        mAccessionMeetingHelper = null;
        super.onServiceDisconnected(name);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateUI();
    }

    private void updateUI()
    {
        sLog.d("Updating UI");
        // Don't make any UI changes until we are bound to the service
        if (mBinderInterface != null &&
            mCreateButton != null &&
            mJoinButton != null &&
            mReturnButton != null)
        {
            // If the check throws, hosting is treated as not allowed, which hides the create,
            // schedule and list buttons below.
            boolean isMeetingAllowed = true;
            try
            {
                isMeetingAllowed = mBinderInterface.getAccountInterface()
                        .isAccessionMeetingAllowed(mMailboxId);
            }
            catch (AccountException e)
            {
                sLog.e("Could not check whether Accession Meeting is allowed.");
                isMeetingAllowed = false;
            }

            // If there is a current meeting, or we are currently joining a meeting
            // don't ask the user to join or create meetings, just show buttons
            // to return or invite people
            AccessionMeetingInterface meetingInterface = mBinderInterface.getMeetingInterface();
            // Precedence: a current meeting comes first, then a connecting status, then the
            // default create-and-join layout.
            if (meetingInterface != null &&
                meetingInterface.isCurrentMeeting())
            {
                sLog.d("We're already in a meeting");
                mCreateButtonText.setText(R.string.invite_to_current_meeting);
                mCreateButton.setVisibility(View.VISIBLE);
                mJoinButton.setVisibility(View.GONE);
                mReturnButton.setVisibility(View.VISIBLE);
            }
            else if (MeetingStatus.MEETING_STATUS_CONNECTING == mMeetingStatus)
            {
                sLog.d("Meeting is connecting or we are waiting for invitees to join our meeting");
                mCreateButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.GONE);
                mReturnButton.setVisibility(View.VISIBLE);
            }
            else
            {
                sLog.d("Create a new meeting");
                mCreateButtonText.setText(R.string.create_a_meeting);
                mCreateButton.setVisibility(View.VISIBLE);
                mJoinButton.setVisibility(View.VISIBLE);
                mReturnButton.setVisibility(View.GONE);
            }

            // The schedule and list buttons show in every state unless hosting is disallowed
            // below.
            mScheduleButton.setVisibility(View.VISIBLE);
            mViewScheduledMeetingsButton.setVisibility(View.VISIBLE);

            // This overrides the status branches for the hosting buttons only; join and return
            // keep the visibility chosen above.
            if (!isMeetingAllowed)
            {
                sLog.d("User cannot host meetings, making create button gone");
                mCreateButton.setVisibility(View.GONE);
                mScheduleButton.setVisibility(View.GONE);
                mViewScheduledMeetingsButton.setVisibility(View.GONE);
            }
            mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // For example, clicks at 10000 ms and 10300 ms: the gap of 300 is under 500, so the second
        // is ignored. mLastClickTime is updated even for ignored clicks, so a steady stream 300 ms
        // apart keeps being ignored.
        if (SystemClock.elapsedRealtime() - mLastClickTime > getRequiredClickIntervalDelay())
        {
            switch (view.getId())
            {
                case R.id.create_meeting_button:
                    createMeeting();
                    break;
                case R.id.schedule_meeting_button:
                    scheduleMeeting();
                    break;
                case R.id.scheduled_meetings_button:
                    viewScheduledMeetings();
                    break;
                case R.id.join_meeting_button:
                    joinMeeting();
                    break;
                case R.id.return_to_meeting_button:
                    // Asks the service to bring the current meeting back, without going through
                    // JoinMeetingActivity.
                    Intent intent = new Intent(getActivity(), AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.meetingaction.RETURN_TO_MEETING");
                    getActivity().startService(intent);
                    break;
                default:
                    break;
            }
        }
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    public void createMeeting()
    {
        sLog.user("Create clicked.");
        // Before the service connects there is no helper, so the click does nothing.
        if (mAccessionMeetingHelper != null)
        {
            mAccessionMeetingHelper.createMeetingInvite();
        }
    }

    public void scheduleMeeting()
    {
        sLog.user("Schedule clicked.");
        startActivity(new Intent(getActivity(), ScheduleMeetingActivity.class));
    }

    public void viewScheduledMeetings()
    {
        sLog.user("View Scheduled Meetings clicked.");
        if (mAccessionMeetingHelper != null)
        {
            mAccessionMeetingHelper.startScheduledMeetingsListActivity();
        }
    }

    public void joinMeeting()
    {
        sLog.user("Join clicked.");
        // Without a helper the join screen opens with no in-call check; with one, it opens only
        // when no in-call toast was shown.
        if (mAccessionMeetingHelper == null ||
            !mAccessionMeetingHelper.maybeShowInCallToast())
        {
            startActivity(new Intent(getActivity(), JoinMeetingActivity.class));
        }
    }

    @VisibleForTesting
    int getRequiredClickIntervalDelay()
    {
        return 500;
    }
}
