/*
 * Tests RatingActivity's question count, its response to the overall star rating, and its restore
 * after the process is killed. setUp makes binding to AccessionService fail and fixes the feature
 * list to chat and phone through RatingFragmentManager's static setter. rateOverall opens the
 * screen, checks the count of four, sets the overall rating and submits. Five stars must bring a
 * dialog whose positive button opens the Play Store listing; three stars must close the screen
 * with no dialog.
 */
package com.cysadex.rating.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.main.ui.MainScreenItemsGenerator.MainScreenItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The feedback screen: one star question per feature plus an overall one, and a high overall
 * rating sends the user on to the Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest
{
    /**
     * The feature list is static, and the restore test empties it. Setting it again before each
     * test keeps the tests independent of their order.
     */
    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The screen only tells the service that feedback was given; no service runs here.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AccessionService.class));
        RatingFragmentManager.setAvailableFeatures(Arrays.asList(
            MainScreenItem.create("chat", R.string.rating_chat_question, R.drawable.icon_rating, TabEnum.CHAT, new ArrayList<>()),
            MainScreenItem.create("phone", R.string.rating_call_question, R.drawable.icon_rating, TabEnum.PHONE, new ArrayList<>())));
    }

    private RatingActivity rateOverall(float stars)
    {
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        // Overall, chat and call questions, then the comment: four in all.
        TextView total = activity.findViewById(R.id.ratingCommentNumberTotalText);
        // Overall, plus the two features set in setUp, plus the comment gives four. A list with
        // one feature would give "/3".
        assertEquals("/4", total.getText().toString());

        RatingBar overall = activity.findViewById(R.id.ratingStarsBar);
        // The listener is called directly with fromUser true, which plays a user's touch on the
        // bar.
        overall.getOnRatingBarChangeListener().onRatingChanged(overall, stars, true);
        activity.findViewById(R.id.rating_submit_button).performClick();
        return activity;
    }

    @Test
    public void highOverallRatingOpensPlayStore()
    {
        RatingActivity activity = rateOverall(5f);

        // The latest dialog must be an AlertDialog, or the cast throws ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the button click posted before the started activities are read.
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(activity).getNextStartedActivity();
        // The market scheme with the app's own package names this app's listing.
        assertEquals("market://details?id=com.cysadex.cp.Gamma", store.getDataString());
        // Setting the package makes the intent go to the Play Store app only.
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void middlingRatingJustCloses()
    {
        RatingActivity activity = rateOverall(3f);

        // Robolectric resets its dialog record between tests, so null here means this rating
        // showed no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenComesBackAfterTheProcessWasKilled()
    {
        ActivityController<RatingActivity> before = Robolectric.buildActivity(RatingActivity.class).setup();
        Bundle saved = new Bundle();
        // Saving the state of a screen built with two features plays the moment before the process
        // dies.
        before.saveInstanceState(saved);
        // A new process has not filled the feature list yet.
        RatingFragmentManager.setAvailableFeatures(new ArrayList<>());

        // setup(saved) hands the bundle to onCreate, as happens when Android restores the screen
        // in a new process.
        RatingActivity after = Robolectric.buildActivity(RatingActivity.class).setup(saved).get();

        TextView total = after.findViewById(R.id.ratingCommentNumberTotalText);
        // With the list now empty, the restored screen must still open and count a single question
        // instead of four.
        assertEquals("/1", total.getText().toString());
    }
}
