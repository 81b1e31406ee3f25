/*
 * Covers two first-run screens. TutorialActivity is built from a saved state listing two slides,
 * with the app-initialization extra set. Paging to the last slide turns its button from Skip to
 * Close, and closing records that tutorials were shown and opens StandaloneSettingsActivity.
 * MobileNumberEntryActivity stores the typed number and starts the intent it was given in its
 * nextIntent extra; both screens must finish.
 */
package com.cysadex.tutorial.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The first-run screens: the tutorial slides, then the main screen, and the mobile number entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest
{
    private Application app;

    @Before
    public void setUp()
    {
        // Runs before each test, so both tests get the application with binding to
        // AccessionService made to fail.
        app = RuntimeEnvironment.getApplication();
        // The slides come from the saved state here, so the account service is not needed.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AccessionService.class));
    }

    @Test
    public void slidesThenMainScreenOnFirstRun()
    {
        // With the first-run flag set, closing the slides must lead on to the main screen.
        Intent intent = new Intent(app, TutorialActivity.class)
            .putExtra("com.cysadex.cp.Gamma.IsAppInitialization", true);
        Bundle saved = new Bundle();
        // Two slide names under the "tutorial list" key give the pager two pages.
        saved.putStringArray("tutorial list", new String[] {"WELCOME", "VOWIFI"});
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup(saved).get();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        TextView close = activity.findViewById(R.id.tutorial_close_button);
        assertEquals(2, pager.getAdapter().getCount());
        // On the first of two slides, the button offers to skip the rest.
        assertEquals("Skip", close.getText().toString());

        pager.setCurrentItem(1);
        // Idling runs the page-change callback that relabels the button once the last slide is
        // shown.
        ShadowLooper.idleMainLooper();
        assertEquals("Close", close.getText().toString());

        close.performClick();
        // The default of false means only a stored true passes this check.
        assertTrue(Constants.getBoolean(app, "com.cysadex.cp.Gamma.TutorialsDisplayed", false));
        assertEquals(StandaloneSettingsActivity.class.getName(),
                     shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mobileNumberIsStoredBeforeTheNextScreen()
    {
        Intent next = new Intent(app, TutorialActivity.class);
        // The screen to open after the number is carried inside the intent, and the check below
        // expects it to be started.
        Intent intent = new Intent(app, MobileNumberEntryActivity.class).putExtra("nextIntent", next);
        MobileNumberEntryActivity activity =
            Robolectric.buildActivity(MobileNumberEntryActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.mobile_number_entry_box)).setText("07700900123");
        activity.findViewById(R.id.continueButton).performClick();

        // The number is stored exactly as typed, with no reformatting.
        assertEquals("07700900123", Constants.getString(app, "mobilenumber", ""));
        assertEquals(TutorialActivity.class.getName(),
                     shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Finishing keeps the number screen out of the back stack once the next screen is open.
        assertTrue(activity.isFinishing());
    }
}
