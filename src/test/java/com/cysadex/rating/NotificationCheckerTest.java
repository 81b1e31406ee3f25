package com.cysadex.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The rating prompt: raised on the fifth day of use, and never again once the user says so.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCheckerTest
{
    @Test
    public void fifthDayOfUseRaisesThePromptUntilDontAskAgain()
    {
        Application app = RuntimeEnvironment.getApplication();
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        NotificationChecker checker = ((LocalBinderInterface) service.onBind(
            new Intent(app, AccessionService.class))).getNotificationChecker();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Uses are counted per day, so the clock is moved off the epoch's first day.
        ShadowSystemClock.advanceBy(Duration.ofDays(30));

        // Four earlier days of use are counted; a use from another place only counts.
        checker.getPrefs().edit().putInt("useCount", 4).apply();
        checker.notifyOfUse(NotificationChecker.UseLocation.TRACKED_CALL);
        assertNull(shadowOf(notifications).getNotification(RatingNotificationGenerator.NOTIFICATION_RATING_ID));

        // A second use on the same day adds nothing, but the main screen raises the prompt.
        checker.notifyOfUse(NotificationChecker.UseLocation.MAIN_ACTIVITY);
        assertEquals(5, checker.getPrefs().getInt("useCount", 0));
        Notification prompt = shadowOf(notifications).getNotification(RatingNotificationGenerator.NOTIFICATION_RATING_ID);
        assertNotNull(prompt);
        // A tap opens this brand's main screen.
        assertEquals(StandaloneSettingsActivity.class.getName(),
                     shadowOf(prompt.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(checker.showRatingIcon());

        checker.setStopRequest();
        assertFalse(checker.showRatingIcon());
        checker.notifyOfUse(NotificationChecker.UseLocation.MAIN_ACTIVITY);
        assertEquals(0, checker.getPrefs().getInt("useCount", 0));
    }
}
