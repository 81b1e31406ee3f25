/*
 * Each test gets a reset ShadowPJSUA, Wi-Fi as the active network, two local broadcast receivers
 * and a created AccessionService whose binder is handed to components that bind to it. Tests feed
 * the service action intents through the controller's startCommand and play the far end with
 * ShadowPJSUA. They then poll with waitFor, which pumps the main and SIP loopers and relays the
 * intents the app starts the service with. The receivers fill three lists that the assertions
 * read. After each test the receivers are removed and the SIP looper is told to quit.
 */
package com.cysadex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.pjsip.PJSUA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pjsip.ShadowPJSUA;

/**
 * Registration and calls through the app's own SIP code (AccessionService, PJSipManager,
 * CallManager, PJSUA) against the native SIP stand-in, whose far end the tests play.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Codes from otp_reg_state_change broadcasts; the tests read 200 as registered and 401 as
     * refused, and -1 stands for a broadcast without a code.
     */
    private final List<Integer> mRegCodes = new ArrayList<>();
    /**
     * mCallStates and mLastStatuses are filled together by one receiver, so the same index in both
     * belongs to the same broadcast, which lets a state's position pick out its last status.
     */
    private final List<Integer> mCallStates = new ArrayList<>();
    private final List<Integer> mLastStatuses = new ArrayList<>();
    /**
     * Created in startService but never started, so each action reaches the service only through
     * an explicit startCommand.
     */
    private ServiceController<AccessionService> mService;

    private final BroadcastReceiver mRegReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mRegCodes.add(intent.getIntExtra("code", -1));
        }
    };

    private final BroadcastReceiver mCallReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mCallStates.add(intent.getIntExtra(PJSUA.EXTRA_CALL_STATE, -1));
            mLastStatuses.add(intent.getIntExtra(PJSUA.EXTRA_LAST_STATUS, -1));
        }
    };
    /**
     * Taken from the service's binder; it supplies the SIP looper that waitFor pumps and
     * stopService quits, and the CallManager.
     */
    private EngineContextInterface mEngine;

    @Before
    public void startService()
    {
        // A fresh native stack and PJSUA for each test, as after an app start.
        ShadowPJSUA.reset();

        // This client calls over Wi-Fi only.
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        // Connected and available Wi-Fi, set both as the active network and as the TYPE_WIFI
        // entry, so a lookup either way finds it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mContext);
        broadcasts.registerReceiver(mRegReceiver, new IntentFilter("otp_reg_state_change"));
        broadcasts.registerReceiver(mCallReceiver, new IntentFilter(PJSUA.ACTION_CALL_STATE));

        mService = Robolectric.buildService(AccessionService.class).create();
        // onBind is called directly on the created service, and the binder it returns is what the
        // shadow hands to later bindService calls for AccessionService.
        IBinder binder = mService.get().onBind(new Intent(mContext, AccessionService.class));
        // The app's components bind to the service, as on a device.
        shadowOf((Application) mContext).setComponentNameAndServiceForBindService(
            new ComponentName(mContext, AccessionService.class), binder);
        // Needs the binder to implement LocalBinderInterface; otherwise setup fails with a
        // ClassCastException.
        mEngine = ((LocalBinderInterface) binder).getEngineContextInterface();
    }

    @After
    public void stopService()
    {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRegReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCallReceiver);
        // The SIP thread outlives the test otherwise, and would go on registering.
        mEngine.getSipLooper().quitSafely();
    }

    @Test
    public void nativeStackLoads()
    {
        // Needs no login: creating the service alone must leave PJSUA initialised.
        assertTrue(PJSUA.isSuccessfullyInitialized());
    }

    @Test
    public void loginRegistersWithTheSipServer()
    {
        logIn("secret");

        assertTrue("registered", waitFor(() -> mRegCodes.contains(200)));
    }

    @Test
    public void loginWithoutPasswordIsRefused()
    {
        logIn("");

        assertTrue("refused", waitFor(() -> mRegCodes.contains(401)));
        // Checked after the 401 has arrived, so a success reported for the empty password would
        // already be in the list.
        assertTrue(!mRegCodes.contains(200));
    }

    @Test
    public void callConfirmsWhenAnsweredAndEndsWhenFarEndHangsUp()
    {
        logIn("secret");
        assertTrue(waitFor(() -> mRegCodes.contains(200)));

        placeCall("01632960123");
        // STATE_EARLY is the sign that the far end is ringing; the far end answers, rejects or
        // hangs up only after it has been seen.
        assertTrue("ringing", waitFor(() -> mCallStates.contains(ShadowPJSUA.STATE_EARLY)));

        assertTrue(ShadowPJSUA.answer(0));
        assertTrue("confirmed", waitFor(() -> mCallStates.contains(ShadowPJSUA.STATE_CONFIRMED)));
        // Besides the broadcast, the CallManager must itself count the call as active.
        assertTrue(mEngine.getCallManager().isActiveCall());

        assertTrue(ShadowPJSUA.hangUp(0));
        assertTrue("ended", waitFor(() -> mCallStates.contains(ShadowPJSUA.STATE_DISCONNECTED)));
        // The last status at the disconnect's position must be 200, the status of a call the far
        // end ended after answering.
        assertEquals(200, (int) mLastStatuses.get(mCallStates.indexOf(ShadowPJSUA.STATE_DISCONNECTED)));
    }

    @Test
    public void busyFarEndEndsTheCall()
    {
        logIn("secret");
        assertTrue(waitFor(() -> mRegCodes.contains(200)));

        placeCall("01632960123");
        assertTrue(waitFor(() -> mCallStates.contains(ShadowPJSUA.STATE_EARLY)));
        // 486 is the SIP Busy Here response; the call must end with that status and never reach
        // confirmed.
        assertTrue(ShadowPJSUA.reject(0, 486));

        assertTrue(waitFor(() -> mCallStates.contains(ShadowPJSUA.STATE_DISCONNECTED)));
        assertEquals(486, (int) mLastStatuses.get(mCallStates.indexOf(ShadowPJSUA.STATE_DISCONNECTED)));
        assertTrue(!mCallStates.contains(ShadowPJSUA.STATE_CONFIRMED));
    }

    @Test
    public void secondCallIsRefusedWhileTheOnlyAllowedCallIsInProgress()
    {
        logIn("secret");
        assertTrue(waitFor(() -> mRegCodes.contains(200)));
        placeCall("01632960123");
        assertTrue(waitFor(() -> mCallStates.contains(ShadowPJSUA.STATE_EARLY)));

        List<Integer> results = new ArrayList<>();
        // A ResultReceiver with a null handler calls onReceiveResult on the thread that sends the
        // result, with no looper involved.
        placeCall("01632960124", new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                results.add(resultCode);
            }
        });
        // The second call counts as refused once its receiver gets result code 1 while the first
        // call is still ringing.
        assertTrue("refused", waitFor(() -> results.contains(1)));
    }

    @Test
    public void answerForACallThatIsNoLongerTrackedLeavesTheServiceWorking()
    {
        logIn("secret");
        assertTrue(waitFor(() -> mRegCodes.contains(200)));

        // The notification's Answer, tapped after the caller has gone.
        mService.withIntent(new Intent(mContext, AccessionService.class)
                                .setAction("com.cysadex.cp.Gamma.call.action.ANSWER_CALL")
                                .putExtra("EXTRA_ANSWER_CALL_ID", 0))
                .startCommand(0, 2);
        // The answer for call 0, sent before any call exists, must leave the service able to place
        // a call that reaches STATE_EARLY.
        placeCall("01632960123");
        assertTrue("calls still go out", waitFor(() -> mCallStates.contains(ShadowPJSUA.STATE_EARLY)));
    }

    /** The login hands the CommPortal credentials to the SIP layer, as LoginInterfaceImpl does. */
    private void logIn(String password)
    {
        // LOGGED_IN carries the server URI, user name and SIP password as extras; this only hands
        // the intent over, and registration shows up as broadcasts during a later waitFor.
        mService.withIntent(new Intent(mContext, AccessionService.class)
                                .setAction("com.cysadex.cp.Gamma.call.action.LOGGED_IN")
                                .putExtra("uri", "http://127.0.0.1/")
                                .putExtra("user_name", "01632960000")
                                .putExtra("password", password))
                .startCommand(0, 1);
    }

    private void placeCall(String number)
    {
        // Uses a receiver with no handler and ignores whatever it is sent.
        placeCall(number, new ResultReceiver(null));
    }

    private void placeCall(String number, ResultReceiver result)
    {
        // The number goes in EXTRA_PHONE_NUMBER and the receiver under result_receiver; as with
        // logIn, the outcome appears only while waitFor runs.
        mService.withIntent(new Intent(mContext, AccessionService.class)
                                .setAction("com.cysadex.cp.Gamma.call.action.CALL")
                                .putExtra(Intent.EXTRA_PHONE_NUMBER, number)
                                .putExtra("result_receiver", result))
                .startCommand(0, 2);
    }

    /**
     * Runs the main and SIP loopers, and hands the service the intents the app starts it with
     * (as the system would), until condition holds, for up to five seconds.
     */
    private boolean waitFor(BooleanSupplier condition)
    {
        // Up to 100 rounds of at least 50 ms each, about five seconds. The condition is checked
        // before each round, so one that already holds returns at once without pumping.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Intent started;
            // Robolectric queues the app's startService intents instead of running them. Each
            // round drains the queue, delivers those for AccessionService to the service and drops
            // any others.
            while ((started = shadowOf((Application) mContext).getNextStartedService()) != null)
            {
                if (started.getComponent() != null &&
                    AccessionService.class.getName().equals(started.getComponent().getClassName()))
                {
                    mService.withIntent(started).startCommand(0, 3);
                }
            }
            // Main, then SIP, then main again, so work the SIP looper posts back to the main
            // thread runs in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(mEngine.getSipLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                // Gives threads outside the loopers time to run between rounds.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the loop carries on, and each later sleep throws at
                // once, so the remaining rounds run without waiting.
                Thread.currentThread().interrupt();
            }
        }
        // Checked once more after the last round, so a condition met by the final pumping still
        // counts.
        return condition.getAsBoolean();
    }
}
