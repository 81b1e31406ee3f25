/*
 * Turns each meeting-state-change broadcast into the next value of the Rx emitter created by
 * MainActivity.meetingsStateObservable, passing on the MeetingStatus carried in the intent. The
 * observable registers one receiver per subscription and unregisters it on dispose. Other actions
 * are ignored.
 */
package com.cysadex.main.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.ObservableEmitter;

import us.zoom.sdk.MeetingStatus;

final class MeetingStateReceiver extends BroadcastReceiver
{
    final MainActivity mainActivity;
    final ObservableEmitter emitter;

    MeetingStateReceiver(final MainActivity mainActivity, final ObservableEmitter emitter)
    {
        this.mainActivity = mainActivity;
        this.emitter = emitter;
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if ("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE".equals(action))
        {
            MeetingStatus status = (MeetingStatus) intent.getSerializableExtra("meeting state");
            MainActivity.sLog.i("Meeting state changed, new status ", status);
            emitter.onNext(status);
        }
    }
}
