package com.cysadex.call.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * The in-call actions that no longer fit in the button rows. ButtonsHelper shows the More button
 * only when all nine buttons are allowed, keeping the first seven in the rows, so the actions left
 * over are always the last two in its order: video and switch.
 */
public class InCallMoreDialogFragment extends AccessionDialogFragment
{
  private static final Logger sLog = new Logger(InCallMoreDialogFragment.class);

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);

    final InAudioCallActivity activity = (InAudioCallActivity) getActivity();
    String[] options = {getString(R.string.in_call_more_video),
                        getString(R.string.switch_dialog_title)};

    return new AlertDialog.Builder(activity)
        .setItems(options, (dialog, which) -> {
          sLog.user("Chose more option ", options[which]);
          if (which == 0)
          {
            activity.onVideoClicked();
          }
          else
          {
            activity.onSwitchClicked();
          }
        })
        .setNegativeButton(R.string.global_Cancel, (dialog, which) -> dialog.dismiss())
        .create();
  }
}
