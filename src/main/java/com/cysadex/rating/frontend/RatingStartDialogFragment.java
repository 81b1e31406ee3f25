/*
 * Shows an alert dialog asking whether the user will give rating feedback. newInstance builds its
 * title and message and stores them in the fragment arguments. Yes opens RatingActivity directly.
 * No and "Don't ask again" are logged and then broadcast to RatingBroadcastReceiver, each under
 * its own action with its button constant.
 */
package com.cysadex.rating.frontend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.rating.RatingBroadcastReceiver;

/**
 * In-app version of the rating notification: asks the user whether they want to leave feedback,
 * offering the same Yes, No and "Don't ask again" choices.
 */
public class RatingStartDialogFragment extends AccessionDialogFragment
{
    private static final Logger sLog = new Logger(RatingStartDialogFragment.class);

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    public static RatingStartDialogFragment newInstance(Context context)
    {
        // Both strings take the brand name as their format argument, so it is read once here.
        String brandName = context.getString(R.string.BRAND_NAME);
        Bundle args = new Bundle();
        // The text goes into the arguments, which are kept when the fragment is recreated, so
        // onCreateDialog reads it back by key.
        args.putString(KEY_TITLE, context.getString(R.string.notification_title_rating, brandName));
        args.putString(KEY_MESSAGE, context.getString(R.string.notification_body_rating, brandName));

        RatingStartDialogFragment fragment = new RatingStartDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        // requireActivity throws if the fragment is not attached. The activity is captured for the
        // click handlers and the broadcast.
        final Context context = requireActivity();

        return new AlertDialog.Builder(context)
            .setTitle(getArguments().getString(KEY_TITLE))
            .setMessage(getArguments().getString(KEY_MESSAGE))
            .setPositiveButton(R.string.notification_action_rating_yes, (dialog, which) ->
            {
                sLog.user("Yes to rating");
                // Yes starts the rating screen in the app directly rather than sending a
                // broadcast.
                startActivity(new Intent(context, RatingActivity.class));
            })
            .setNegativeButton(R.string.notification_action_rating_no, (dialog, which) ->
            {
                sLog.user("No to rating");
                // Each refusal is a separate intent action and also carries the receiver's button
                // constant as an extra.
                sendResponse(context, "com.cysadex.cp.Gamma.rating.action.RESPOND_WITH_NO",
                             RatingBroadcastReceiver.NO_BUTTON);
            })
            .setNeutralButton(R.string.notification_action_rating_dont_ask_again, (dialog, which) ->
            {
                sLog.user("Never ask for rating again");
                sendResponse(context, "com.cysadex.cp.Gamma.rating.action.RESPOND_WITH_NEVER_AGAIN",
                             RatingBroadcastReceiver.NEVER_AGAIN_BUTTON);
            })
            .create();
    }

    /**
     * The answer goes to the receiver that handles the notification's buttons.
     */
    private static void sendResponse(Context context, String action, String notificationAction)
    {
        Intent intent = new Intent(context, RatingBroadcastReceiver.class);
        intent.setAction(action);
        // The extra key contains a space, and any reader of this extra has to use the same literal
        // key.
        intent.putExtra("notification action", notificationAction);
        // The intent names the receiver class, so it is delivered to that component.
        context.sendBroadcast(intent);
    }
}
