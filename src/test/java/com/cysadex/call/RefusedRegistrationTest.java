/*
 * Signs the app in, then empties the stored SIP password and asks AccessionService to register
 * again. The test then polls the posted notifications until one carries the app's error title,
 * formatted with the brand name, or the wait gives up.
 */
package com.cysadex.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.cysadex.Phone;
import com.cysadex.common.PasswordStore;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;

import loginstubs.ShadowAuthenticatorAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SIP server refuses the signed-in app's registration: the app tells the user through its
 * problem notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatorAccountManager.class)
public class RefusedRegistrationTest
{
    @Test
    public void refusedRegistrationRaisesTheProblemNotification() throws Exception
    {
        Phone phone = new Phone();
        phone.signIn();

        // The server no longer takes the stored password.
        PasswordStore.storeSipPassword("");
        // Started directly with the REGISTER action, so the refusal comes from a registration
        // using the emptied password rather than from sign-in.
        phone.app.startService(new Intent(phone.app, AccessionService.class)
                                   .setAction("com.cysadex.cp.Gamma.call.action.REGISTER"));

        // Built from the app's own resources, so a changed error string or brand name does not
        // break the comparison.
        String problem = phone.app.getString(R.string.notification_title_error,
                                             phone.app.getString(R.string.BRAND_NAME));
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        assertTrue(problem, phone.waitFor(() -> {
            for (Notification notification : shadowOf(notifications).getAllNotifications())
            {
                // String.valueOf turns a missing title into the text null, so notifications
                // without a title are skipped instead of throwing.
                if (problem.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE))))
                {
                    return true;
                }
            }
            return false;
        }));
    }
}
