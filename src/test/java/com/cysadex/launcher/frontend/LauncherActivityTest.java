/*
 * Checks that ContactsLauncherActivity, once created, forwards straight to SplashScreenActivity on
 * the contacts tab with the mailbox id kept in preferences, and then finishes. The test stores
 * mailbox id 5, runs the activity through onCreate only, and reads the intent Robolectric recorded
 * as started.
 */
package com.cysadex.launcher.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.Constants;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A launcher entry opens the splash screen on its tab for the logged-in mailbox.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

  @Test
  public void contactsLauncherOpensTheContactsTab() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Declared in the manifest, so launchers can start it.
    context.getPackageManager().getActivityInfo(
        new ComponentName(context, ContactsLauncherActivity.class), 0);
    // The launcher must copy this stored id into the intent it starts. The -1 default in the check
    // below tells a missing extra apart from 5.
    Constants.putLong(context, "com.cysadex.cp.Gamma.MailboxId", 5L);

    // Only create() is driven, so the forward and the finish must both happen in onCreate for the
    // checks below to pass.
    ContactsLauncherActivity activity =
        Robolectric.buildActivity(ContactsLauncherActivity.class).create().get();

    // getNextStartedActivity takes the first recorded intent off the queue. If nothing was started
    // it returns null, and the next line fails.
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(TabEnum.CONTACTS, next.getSerializableExtra("com.cysadex.cp.Gamma.TabId"));
    assertEquals(5L, next.getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1L));
    assertTrue(activity.isFinishing());
  }
}
