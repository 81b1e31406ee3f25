/*
 * Runs the SMS-code login against a local OtpLoginServer that is started before each test and
 * stopped after it. The number is typed and sent, and any permission prompts are answered as
 * granted. FirstStartTest.waitForNextActivity then waits for the code-entry screen. The code the
 * server issued for the number is read back. A different code must bring an error dialog, found by
 * waitForDialog, and leave the screen open. The right code must lead to ValidationSuccessActivity
 * carrying a user name and password.
 */
package com.cysadex.login.frontend;

import static com.cysadex.login.frontend.FirstStartTest.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.cysadex.cp.Gamma.R;

import java.util.Arrays;

import loginstubs.OtpLoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SMS-code login against the sign-in server's stand-in: the number asks for a code, the right
 * code gives the SIP credentials, a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpLoginTest
{
    private OtpLoginServer server;

    @Before
    public void setUp() throws Exception
    {
        // A fresh server is started for each test on the fixed DEFAULT_PORT. tearDown frees the
        // port so the next test can start its own.
        server = OtpLoginServer.start(OtpLoginServer.DEFAULT_PORT);
    }

    @After
    public void tearDown()
    {
        // JUnit runs @After even when the test fails, so the port is not left held by a failed
        // run.
        server.stop();
    }

    @Test
    public void codeBySmsGivesCredentialsAndWrongCodeIsRefused() throws Exception
    {
        OtpLoginActivity numberEntry = Robolectric.buildActivity(OtpLoginActivity.class).setup().get();
        ((EditText) numberEntry.findViewById(R.id.number_entry_box)).setText("07700900123");
        numberEntry.findViewById(R.id.sendValidationSmsButton).performClick();
        // The click may first ask for permissions. Answering them all as granted lets the flow go
        // on to the server before the wait starts.
        grantRequestedPermissions(numberEntry);
        Intent next = waitForNextActivity(numberEntry);
        assertEquals(EnterValidationCodeActivity.class.getName(), next.getComponent().getClassName());

        // The number arrives in E.164 form from the number-entry screen. The server keys its
        // issued codes by this form, so the lookup below uses it unchanged.
        String e164 = next.getStringExtra("e164_number");
        String code = OtpLoginServer.getCode(e164);
        // A null code means no SMS request for this number reached the server.
        assertNotNull(code);
        EnterValidationCodeActivity codeEntry =
                Robolectric.buildActivity(EnterValidationCodeActivity.class, next).setup().get();
        EditText codeBox = codeEntry.findViewById(R.id.code_entry_box);

        // Whichever value the server issued, the typed code differs from it: 111111 when the real
        // code is 000000, and 000000 otherwise.
        codeBox.setText(code.equals("000000") ? "111111" : "000000");
        codeEntry.findViewById(R.id.continueButton).performClick();
        AlertDialog refused = waitForDialog();
        assertEquals(codeEntry.getString(R.string.otp_incorrect_code),
                     shadowOf(refused).getMessage().toString());
        // A refused code must leave the code-entry screen open, so the user can try again on it.
        assertFalse(codeEntry.isFinishing());

        // The same screen and box are reused for the retry.
        codeBox.setText(code);
        codeEntry.findViewById(R.id.continueButton).performClick();
        next = waitForNextActivity(codeEntry);
        assertEquals(ValidationSuccessActivity.class.getName(), next.getComponent().getClassName());
        // The SIP user name starts with the verified number, and the password must not be empty.
        assertTrue(next.getStringExtra("auth_user_name").startsWith(e164));
        assertFalse(next.getStringExtra("password").isEmpty());
    }

    /**
     * Plays the user granting each group of permissions that the activity asks for in turn.
     */
    private static void grantRequestedPermissions(Activity activity)
    {
        Intent request;
        // peek leaves a non-permission intent, such as the next screen, on the queue for
        // waitForNextActivity to take.
        while ((request = shadowOf(activity).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()))
        {
            // The request is taken off the queue so the next loop round sees whatever follows it.
            shadowOf(activity).getNextStartedActivity();
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // Granting in the shadow application makes later permission checks report these
            // permissions as held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            // One result per requested name, each set to PERMISSION_GRANTED, mirrors a reply in
            // which the user allowed the whole group.
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // Delivers the reply to the activity as the system would after the prompt closes.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            // Idling lets the activity act on the grant and perhaps ask for the next group, which
            // the while condition then picks up.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the main looper until the request's reply shows a dialog.
     */
    private static AlertDialog waitForDialog() throws InterruptedException
    {
        // Bounded like waitForNextActivity: 100 rounds with a 50 ms sleep, about five seconds.
        for (int i = 0; i < 100; i++)
        {
            ShadowLooper.idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The progress dialog, itself an AlertDialog, shows while the request runs.
            if (latest != null && !(latest instanceof ProgressDialog))
            {
                return latest;
            }
            Thread.sleep(50);
        }
        // Reached only if every round found no dialog, or found only the progress dialog.
        throw new AssertionError("No dialog shown");
    }
}
