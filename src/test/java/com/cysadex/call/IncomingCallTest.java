/*
 * Drives one incoming call from ring to answer on a signed-in app. A receiver for call-state
 * broadcasts is registered first. ShadowPJSUA then rings from a number with a display name, and
 * the activity the app asks for next must be the answer lock screen. That screen is started and
 * must show the display name. It must ignore a drag that strays above its track, and it must
 * answer on a full slide, which the test sees as a confirmed state broadcast.
 */
package com.cysadex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.Phone;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.cp.Gamma.R;
import com.cysadex.pjsip.PJSUA;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import loginstubs.ShadowAuthenticatorAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pjsip.ShadowPJSUA;

/**
 * A call from the far end rings the signed-in app: the answer screen shows the caller, and the
 * user answers it by sliding the answer handle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatorAccountManager.class)
public class IncomingCallTest
{
    @Test
    public void incomingCallShowsTheCallerAndIsAnswered() throws Exception
    {
        Phone phone = new Phone();
        Activity main = phone.signIn();
        List<Integer> states = new ArrayList<>();
        // Registered before the ring so that no state broadcast of this call is missed; an intent
        // without the state extra is recorded as -1.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                states.add(intent.getIntExtra(PJSUA.EXTRA_CALL_STATE, -1));
            }
        }, new IntentFilter(PJSUA.ACTION_CALL_STATE));

        ShadowPJSUA.ringFrom("01632960111", "Alice Example");
        Intent ringing = phone.nextActivity(main);
        assertNotNull("the app rings", ringing);
        assertEquals(SingleCallAnswerLockScreen.class.getName(), ringing.getComponent().getClassName());
        Activity answer = Phone.start(ringing);
        TextView caller = answer.findViewById(R.id.incoming_call_contact_name);
        // Checked through phone.waitFor rather than at once, so the name may be filled in after
        // the screen has started.
        assertTrue(phone.waitFor(() -> caller.getText().toString().equals("Alice Example")));

        View answerTrack = answer.findViewById(R.id.answerTrack);
        View handle = answerTrack.findViewById(R.id.drag_handle);
        // A drag that leaves the track upwards is cancelled, even if lifted far along.
        long now = SystemClock.uptimeMillis();
        // All three events share one down time. The move and the lift sit 500 pixels above the
        // handle's top edge, while the lift's x equals the whole track width, which on the track
        // would be a full slide.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, -500, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, answerTrack.getWidth(), -500, 0));
        // Idles for a second so that any slide animation or finish the drag set off has run before
        // the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("not answered", !answer.isFinishing());
        assertEquals(View.VISIBLE, answer.findViewById(R.id.declineTrack).getVisibility());

        // A full-length slide along the track's middle, which this time must answer the call.
        slide(handle, answerTrack.getWidth());
        assertTrue("confirmed", phone.waitFor(() -> states.contains(ShadowPJSUA.STATE_CONFIRMED)));
    }

    /** The user slides handle by distance pixels along its track. */
    private static void slide(View handle, float distance)
    {
        // The down time is shared by the down, move and lift events, which are spaced 10 ms apart.
        long now = SystemClock.uptimeMillis();
        // Half the handle's height keeps the finger inside the track vertically; with a 300 pixel
        // track the handle is pressed at x 0, moved to 150 and lifted at 300.
        float y = handle.getHeight() / 2f;
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, distance / 2, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, distance, y, 0));
        // The handle's animation runs to the end of the track.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
