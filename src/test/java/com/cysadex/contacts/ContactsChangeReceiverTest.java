/*
 * Drives ContactsChangeReceiver with local broadcasts while RxJava's computation scheduler is
 * replaced by a TestScheduler. The five-second batching window then moves only when the test
 * advances virtual time. Three broadcasts sent before the first advance should reach the listener
 * as one call, and mUpdates counts those calls.
 */
package com.cysadex.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.cysadex.contacts.frontend.ContactsChangeReceiver;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Contacts-changed broadcasts reach the registered ContactsChangeListener at most once per
 * five-second batch.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsChangeReceiverTest
{
    /**
     * Counts listener calls; JUnit makes a new test instance for each test, so it starts at zero.
     */
    private int mUpdates;

    @After
    public void tearDown()
    {
        // Resetting both plugin hooks keeps the TestScheduler and trampoline from carrying over
        // into later tests in the same JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void broadcastsInOneBatchGiveOneUpdate()
    {
        TestScheduler scheduler = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        // Work sent to the main-thread scheduler runs at once on the calling thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        Context context = RuntimeEnvironment.getApplication();

        ContactsChangeReceiver receiver = new ContactsChangeReceiver(() -> mUpdates++);
        receiver.register(context);
        for (int i = 0; i < 3; i++)
        {
            LocalBroadcastManager.getInstance(context)
                                 .sendBroadcast(new Intent("com.cysadex.cp.Gamma.CONTACTS_CHANGED"));
        }
        // LocalBroadcastManager hands broadcasts over through the main looper, so the looper is
        // idled to deliver all three before virtual time moves.
        shadowOf(Looper.getMainLooper()).idle();

        // One five-second advance closes the window that holds all three broadcasts, so the
        // expected count is 1, not 3.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(1, mUpdates);

        // A window with no broadcasts tells the listener nothing.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals(1, mUpdates);
        receiver.unregister(context);
    }
}
