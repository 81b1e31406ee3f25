/*
 * Checks that a CONNECTIVITY_ACTION broadcast is recorded in RecentUsage.NETWORKS. A SIM operator
 * is set, the list must start empty, the broadcast is sent and the main looper idled, and the
 * logged text must then name a mobile network with that operator.
 */
package com.cysadex.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cysadex.common.RecentUsage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app listens for network changes from its start and keeps each new network for the error
 * report.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastReceiverTest {

  @Test
  @SuppressWarnings("deprecation")
  public void networkChangeIsRecordedInRecentUsage() {
    Context context = RuntimeEnvironment.getApplication();
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephonyManager).setSimOperator("23415");
    assertTrue(RecentUsage.NETWORKS.empty(context));

    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Broadcasts are delivered on the main looper, so the receiver has not run until the looper is
    // idled.
    shadowOf(Looper.getMainLooper()).idle();

    String networks = RecentUsage.NETWORKS.log(context);
    assertTrue(networks, networks.contains("Mobile: ") && networks.contains("23415"));
  }
}
