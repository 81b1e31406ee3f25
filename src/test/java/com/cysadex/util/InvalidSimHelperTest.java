/*
 * Checks InvalidSimHelper.isSimSupported against the operator code that Robolectric's
 * TelephonyManager shadow reports, changing that code between calls on one context and one allow
 * list.
 */
package com.cysadex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SimCheck of the class of service: a SIM is allowed by its market (MCC) or network (MCC+MNC).
 */
@RunWith(RobolectricTestRunner.class)
public class InvalidSimHelperTest {

  @Test
  public void simIsSupportedOnlyInTheListedMarketsAndNetworks() {
    Context context = RuntimeEnvironment.getApplication();
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // '310 260' names one network, its two parts split by a space; '234' names a whole market.
    List<String> allowed = Arrays.asList("310 260", "234");

    shadowOf(telephonyManager).setSimOperator("");
    assertFalse(InvalidSimHelper.isSimSupported(context, allowed));

    shadowOf(telephonyManager).setSimOperator("310260");
    assertTrue(InvalidSimHelper.isSimSupported(context, allowed));

    // 23415 is not listed itself but passes through its market 234.
    shadowOf(telephonyManager).setSimOperator("23415");
    assertTrue(InvalidSimHelper.isSimSupported(context, allowed));

    // 310410 shares the market of the listed 310 260 yet is refused, so a network entry does not
    // admit its market.
    shadowOf(telephonyManager).setSimOperator("310410");
    assertFalse(InvalidSimHelper.isSimSupported(context, allowed));
  }
}
