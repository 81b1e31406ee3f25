/*
 * Drives the first start from the splash screen, through the terms page, to the number entry of
 * the SMS-code login. AccessionService is built locally and its binder is registered, so the
 * activities' binds reach this instance. The account manager is replaced by the shadow named in
 * @Config. Each screen is built from the intent the one before it started. waitForNextActivity
 * polls across the asynchronous steps; it is static and package-visible so that OtpLoginTest can
 * reuse it.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.SplashScreenActivity;

import loginstubs.ShadowAuthenticatorAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A first start from the launcher shows the EULA; accepting it goes on to the number entry of the
 * SMS-code login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatorAccountManager.class)
public class FirstStartTest
{
    @Test
    public void launcherShowsTermsThenAcceptOpensNumberEntry() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The same intent both creates the service and is handed to onBind, so the binder comes
        // from the intent a real bind would pass.
        Intent bind = new Intent(app, AccessionService.class);
        AccessionService service = Robolectric.buildService(AccessionService.class, bind).create().get();
        // Registering the binder under the service's component name makes the app's bindService
        // calls connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccessionService.class), service.onBind(bind));

        // MAIN with the LAUNCHER category makes the splash screen see what a tap on the app icon
        // would send.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashScreenActivity.class));
        // setup() runs create, start, postCreate, resume and makes the activity visible, as a real
        // launch would.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = waitForNextActivity(splash);
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());

        // Building the next screen from the recorded intent hands it the extras the splash screen
        // put in.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        WebView eula = terms.findViewById(R.id.eula_webview);
        // Only the end of the URL is compared, so the check holds whatever asset prefix the page
        // is loaded under.
        assertTrue(shadowOf(eula).getLastLoadedUrl().endsWith("html/terms.html"));
        // AssetManager.open throws IOException when the asset is absent, so this line fails the
        // test if the page is not packaged.
        app.getAssets().open("html/terms.html").close();

        // The second of the accept/decline buttons is Accept.
        ((ViewGroup) terms.findViewById(R.id.accept_decline_buttons)).getChildAt(1).performClick();
        next = waitForNextActivity(terms);
        assertEquals(OtpLoginActivity.class.getName(), next.getComponent().getClassName());
        OtpLoginActivity otp = Robolectric.buildActivity(OtpLoginActivity.class, next).setup().get();
        // Finding the number box shows that the number-entry layout was inflated.
        assertNotNull(otp.findViewById(R.id.number_entry_box));
    }

    /**
     * Runs the main looper until the activity starts another one; the splash screen waits two
     * seconds on a timer thread first, the login screens wait for the sign-in server.
     */
    static Intent waitForNextActivity(Activity activity) throws InterruptedException
    {
        // 100 rounds with a 50 ms sleep cap the wait at about five seconds of sleeping, plus the
        // time the looper runs take.
        for (int i = 0; i < 100; i++)
        {
            // Runs every task queued on the main looper, including ones that timer or network
            // threads posted since the last round.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
            {
                return next;
            }
            // The sleep gives the timer or network thread time to post its work before the next
            // round.
            Thread.sleep(50);
        }
        throw new AssertionError("No activity started by " + activity);
    }
}
