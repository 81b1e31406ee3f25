/*
 * Runs the feedback screen. onCreate fills the title and body with the brand name, builds the
 * fragment manager and response handler, lays out the rating fragments and cancels the rating
 * notification. If the activity is restarted, the fragments saved in onSaveInstanceState are
 * removed first, because establishFragments adds new ones that share their ids. Two one-shot
 * service connections bind to AccessionService, tell its notification checker either that the
 * notification was opened or that feedback was sent, and then unbind. Submitting saves the comment
 * and sends the ratings, then either finishes or offers the store page.
 */
package com.cysadex.rating.frontend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.cysadex.common.OrientationUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.rating.RatingNotificationGenerator;

/** Screen allowing the user to leave feedback */
public class RatingActivity extends AppCompatActivity
{
    /**
     * Key under which the fragment manager's bundle of fragment references is saved, and read back
     * on recreation.
     */
    private static final String FRAGMENTS_BUNDLE = "fragments bundle";

    private RatingFragmentManager mFragmentManager;
    private RatingResponseHandler mResponseHandler;

    /**
     * This connection is bound through the application context in onSubmitButtonPressed, so it can
     * outlive this activity, which finishes straight after. It must unbind on that same
     * application context, because a binding is released on the context that made it.
     */
    private final ServiceConnection mFeedbackSentConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast relies on the service returning a binder that implements
            // LocalBinderInterface; any other binder throws ClassCastException.
            LocalBinderInterface binder = (LocalBinderInterface) service;
            binder.getNotificationChecker().setFeedbackSent();
            getApplicationContext().unbindService(mFeedbackSentConnection);
        }

        // called when the binding will be lost
        @Override public void onServiceDisconnected(ComponentName name) {}
    };

    /**
     * This connection is bound on the activity's own context in onCreate, so it unbinds through
     * the activity rather than the application context.
     */
    private final ServiceConnection mNotifInteractedWithConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinderInterface binder = (LocalBinderInterface) service;
            binder.getNotificationChecker().setNotifInteractedWith();

            unbindService(mNotifInteractedWithConnection);
        }

        // called when the binding will be lost
        @Override public void onServiceDisconnected(ComponentName name) {}
    };

    public RatingFragmentManager getRatingFragmentManager()
    {
        return mFragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        OrientationUtils.maybeForcePortrait(this);
        setContentView(R.layout.activity_rating);

        TextView ratingTitle = (TextView) findViewById(R.id.rating_activity_title_text);
        TextView ratingText = (TextView) findViewById(R.id.rating_activity_body_3);
        // The brand name is passed as a format argument into both strings.
        String ratingTitleString = getString(R.string.rating_activity_title, getString(R.string.BRAND_NAME));
        String ratingTextString = getString(R.string.rating_activity_body_3, getString(R.string.BRAND_NAME));
        ratingTitle.setText(ratingTitleString);
        ratingText.setText(ratingTextString);

        mFragmentManager = new RatingFragmentManager(this);
        mResponseHandler = new RatingResponseHandler(mFragmentManager);

        if (savedInstanceState != null)
        {
            // If we are restarting the activity, we need to remove the old fragments
            mFragmentManager.clearFragments(savedInstanceState.getBundle(FRAGMENTS_BUNDLE));
        }

        mFragmentManager.establishFragments();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Opening the screen dismisses the rating notification that leads here.
        notificationManager.cancel(RatingNotificationGenerator.NOTIFICATION_RATING_ID);

        // Bind to the Accession Service to notify that the notification to show this
        // has been interacted with
        bindService(new Intent(this, AccessionService.class), mNotifInteractedWithConnection,
                    Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState (Bundle savedInstanceState)
    {
        // when the orientation changes, the bundle of fragments is saved
        // passing it when we re-create the activity allows us remove the old fragments
        // so that they don't override the new fragments, which have the same ids
        savedInstanceState.putBundle(FRAGMENTS_BUNDLE,
                mFragmentManager.getFragmentsBundle());
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onCloseButtonPressed(View view)
    {
        finish();
    }

    /**
     * Order is comment, send, mark feedback as sent, then finish either now or from a dialog
     * button.
     */
    public void onSubmitButtonPressed(View view)
    {
        EditText commentBox = (EditText) findViewById(R.id.ratingCommentTextBox);
        mResponseHandler.saveComment(commentBox.getText().toString());
        mResponseHandler.sendResponse(this);

        getApplicationContext().bindService(new Intent(this, AccessionService.class), mFeedbackSentConnection, Context.BIND_AUTO_CREATE);

        // This is true only when an overall rating was given and is above 3. For example, 4 stars
        // shows the dialog, while 3 stars or no overall rating finishes at once. No overall rating
        // includes the case where only one feature exists and no overall question is shown.
        if(mResponseHandler.promptForPlayStore())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.play_store_feedback_request)
                .setTitle(R.string.play_store_feedback_request_title)
                .setPositiveButton(R.string.global_OK, (dialog, id) ->
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    intent.setPackage("com.android.vending");
                    // The store page opens in a fresh task of its own, separate from this app's
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton(R.string.global_Cancel, (dialog, id) -> finish());

            // Back cannot dismiss the dialog, so it closes only through OK or Cancel, and both
            // finish the activity.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            finish();
        }
    }
}
