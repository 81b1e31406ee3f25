/*
 * Gathers a new meeting's settings and schedules it through the meeting interface of the bound
 * service. onCreate fills the form with a 60 minute duration and the device's time zone, and
 * leaves the schedule button disabled until onServiceConnected supplies the meeting interface and
 * the helper. scheduleMeeting refuses a past start, builds a ScheduledMeetingImpl without an id
 * and sends it. Its callback then either opens the invite chooser and closes the screen, or
 * re-enables the button and shows the error.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.common.frontend.TimeZoneDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingError;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.meeting.ScheduledMeetingImpl;
import com.cysadex.meeting.ScheduledMeetingInterface;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Lets the user schedule a meeting: topic, start, duration, password, join before host and time
 * zone. Once scheduled, the user is offered the ways to invite people.
 */
public class ScheduleMeetingActivity extends LoggedInActivity
        implements TimeZoneDialogFragment.TimeZoneDialogCallback
{
    private static final Logger sLog = new Logger(ScheduleMeetingActivity.class);
    private static final int DEFAULT_DURATION_MINUTES = 60;

    private EditText mTopic;
    private DatePicker mDate;
    private TimePicker mTime;
    private EditText mDuration;
    private EditText mPassword;
    private CheckBox mJoinBeforeHost;
    private Button mTimeZoneButton;
    private Button mScheduleButton;
    /**
     * The pickers' date and time are read in this zone, and its id is sent with the meeting.
     * onTimeZoneSelected replaces it.
     */
    private TimeZone mTimeZone = TimeZone.getDefault();
    private AccessionMeetingHelper mAccessionMeetingHelper;
    private AccessionMeetingInterface mMeetingInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_meeting);

        Toolbar toolbar = findViewById(R.id.schedule_meeting_toolbar);
        toolbar.setTitle(R.string.schedule_meeting_title);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        mTopic = findViewById(R.id.schedule_meeting_topic);
        mDate = findViewById(R.id.schedule_meeting_date);
        mTime = findViewById(R.id.schedule_meeting_time);
        mDuration = findViewById(R.id.schedule_meeting_duration);
        mPassword = findViewById(R.id.schedule_meeting_password);
        mJoinBeforeHost = findViewById(R.id.schedule_meeting_join_before_host);
        mTimeZoneButton = findViewById(R.id.schedule_meeting_time_zone);
        mScheduleButton = findViewById(R.id.schedule_meeting_button_schedule);

        mDuration.setText(String.valueOf(DEFAULT_DURATION_MINUTES));
        mTimeZoneButton.setText(mTimeZone.getID());
        mTimeZoneButton.setOnClickListener(v ->
            TimeZoneDialogFragment.newInstance(getString(R.string.schedule_meeting_time_zone), mTimeZone)
                                  .show(getSupportFragmentManager(), "timeZone"));
        // The button stays off until onServiceConnected sets the meeting interface.
        // scheduleMeeting still checks for a null interface and shows an error toast if it is
        // missing.
        mScheduleButton.setEnabled(false);
        mScheduleButton.setOnClickListener(v -> scheduleMeeting());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        super.onServiceConnected(name, service);
        LocalBinderInterface binder = (LocalBinderInterface) service;
        mMeetingInterface = binder.getMeetingInterface();
        mAccessionMeetingHelper = new AccessionMeetingHelper(this, binder, mailboxId);
        mScheduleButton.setEnabled(true);
    }

    @Override
    public void onTimeZoneSelected(DialogInterface dialog, TimeZone id)
    {
        mTimeZone = id;
        mTimeZoneButton.setText(id.getID());
    }

    /**
     * The start entered, in the chosen time zone, as milliseconds since the epoch.
     */
    long getStartTime()
    {
        // clear() drops the seconds and milliseconds that getInstance takes from the current time,
        // so the start falls on the whole minute. For example, 14:30 picked in the chosen zone
        // gives exactly that instant. DatePicker months are 0-based, as Calendar's are, so the
        // month passes through unchanged.
        Calendar start = Calendar.getInstance(mTimeZone);
        start.clear();
        start.set(mDate.getYear(), mDate.getMonth(), mDate.getDayOfMonth(),
                  mTime.getCurrentHour(), mTime.getCurrentMinute());
        return start.getTimeInMillis();
    }

    private void scheduleMeeting()
    {
        if (mMeetingInterface == null)
        {
            AccessionMeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(this);
            return;
        }

        long startTime = getStartTime();
        // A start earlier than now is refused, even one made past only by the time since the
        // pickers were set.
        if (startTime < System.currentTimeMillis())
        {
            AccessionMeetingError.START_DATE_IN_THE_PAST.displayToast(this);
            return;
        }

        int duration;
        try
        {
            // An empty or non-numeric entry falls back to 60 minutes. trim lets digits with
            // surrounding spaces parse.
            duration = Integer.parseInt(mDuration.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            duration = DEFAULT_DURATION_MINUTES;
        }

        String password = mPassword.getText().toString();
        // Id and meeting number are null because the server has not assigned them yet, and an
        // empty password goes as null. The meeting is never recurring and offers both audio
        // options. The end adds the duration in milliseconds, so 90 minutes adds 5,400,000.
        ScheduledMeetingInterface meeting =
            new ScheduledMeetingImpl(null, null, password.isEmpty() ? null : password, false, false,
                                     mJoinBeforeHost.isChecked(), startTime,
                                     startTime + duration * 60 * 1000L,
                                     mTopic.getText().toString(), mTimeZone.getID(), false, false,
                                     ScheduledMeetingInterface.AudioOption.BOTH);

        sLog.user("Schedule meeting");
        // Disabled while the request runs, so a second tap can't send a duplicate. onFailure
        // enables it again, and onSuccess closes the screen instead.
        mScheduleButton.setEnabled(false);
        mMeetingInterface.scheduleMeeting(mailboxId, meeting,
                                          new AccessionMeetingInterface.ScheduleMeetingCallback()
        {
            @Override
            public void onSuccess(@NonNull ScheduledMeetingInterface scheduledMeeting)
            {
                // The callback may arrive off the UI thread, so all UI work goes through
                // runOnUiThread. The screen finishes even when the helper is missing and no
                // chooser is shown.
                runOnUiThread(() -> {
                    if (mAccessionMeetingHelper != null)
                    {
                        mAccessionMeetingHelper.showChooser(scheduledMeeting, true);
                    }
                    finish();
                });
            }

            @Override
            public void onFailure(AccessionMeetingError error)
            {
                sLog.e("Failed to schedule meeting: ", error);
                runOnUiThread(() -> {
                    mScheduleButton.setEnabled(true);
                    error.displayToast(ScheduleMeetingActivity.this);
                });
            }
        });
    }
}
