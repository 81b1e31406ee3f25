/*
 * Asks the user in a dialog whether to send the post-dial tones passed in the launching intent,
 * and on confirmation hands those extras to AccessionService with a continue-post-dial action.
 * onCreate opens dialog 1, onCreateDialog builds it, and dismissing it by either button ends the
 * activity.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;

/**
 * Shows a dialog asking the user whether to send post-dial tones.
 */
public class PostDialDialogActivity extends Activity
{
    private static final Logger sLog = new Logger(PostDialDialogActivity.class);

    public static final String EXTRA_DIAL_STRING = "dial string";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sLog.d("Dial string: ", getIntent().getStringExtra(EXTRA_DIAL_STRING));
        // Id 1 is the only id onCreateDialog builds itself; any other id falls through to the
        // Activity default.
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        if (id == 1)
        {
            final String dialString = getIntent().getStringExtra(EXTRA_DIAL_STRING);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Send these tones?")
                    .setMessage(dialString)
                    .setNegativeButton(android.R.string.cancel, (di, which) -> di.dismiss())
                    .setPositiveButton(android.R.string.ok,
                                       (di, which) ->
                                       {
                                           // putExtras(getIntent()) copies every extra from the
                                           // launching intent, including the dial string, so the
                                           // service receives the same data this activity was
                                           // started with.
                                           Intent intent =
                                                   new Intent(PostDialDialogActivity.this,
                                                              AccessionService.class)
                                                           .setAction("com.cysadex.cp.Gamma.call.action.CONTINUE_POSTDIAL")
                                                           .putExtras(getIntent());
                                           startService(intent);
                                           di.dismiss();
                                       }).create();
            // Both buttons dismiss the dialog, so this listener is the single point where the
            // activity finishes, whichever choice was made.
            dialog.setOnDismissListener(di -> finish());
            return dialog;
        }
        else
        {
            return super.onCreateDialog(id, args);
        }
    }
}
