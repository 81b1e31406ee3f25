/*
 * Shows a confirm/cancel dialog with a "don't ask again" checkbox, and stores the checkbox state
 * under a preference name the caller supplies. Callers build it with a newInstance overload and
 * then call show(). Both rely on the target fragment set by the factory, for its activity and its
 * fragment manager. The positive button writes the preference before it runs the caller's
 * listener. Once that preference is true, show() skips the dialog and calls the listener directly.
 * The factory sets the fields directly rather than through an arguments Bundle.
 */
package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.common.Constants;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

public class ConfirmDialogFragment extends AccessionDialogFragment {
  private static final Logger sLog = new Logger(ConfirmDialogFragment.class);

  private String mTitle;
  private String mMessage;
  private String mPositiveButtonText;
  private DialogInterface.OnClickListener mListener;
  private String mPreferenceName;
  private CheckBox mDontAskAgainCheckbox;

  /**
   * Resolves the three resource ids through the target fragment and delegates to the String
   * overload, so every id must be a real string resource; the null-button fallback only helps
   * callers of the String overload.
   */
  public static ConfirmDialogFragment newInstance(Fragment targetFragment,
                                                  int title,
                                                  int message,
                                                  int confirmButton,
                                                  DialogInterface.OnClickListener listener,
                                                  String preferenceName)
  {
    return newInstance(targetFragment,
                       targetFragment.getString(title),
                       targetFragment.getString(message),
                       targetFragment.getString(confirmButton),
                       listener,
                       preferenceName);

  }

  public static ConfirmDialogFragment newInstance(Fragment targetFragment,
                                                  String title,
                                                  String message,
                                                  String confirmButton,
                                                  DialogInterface.OnClickListener listener,
                                                  String preferenceName)
  {
    ConfirmDialogFragment fragment = new ConfirmDialogFragment();

    fragment.setTargetFragment(targetFragment, 0);

    fragment.mTitle = title;
    fragment.mMessage = message;
    // A null button label falls back to the global_Confirm string resolved through the target
    // fragment.
    fragment.mPositiveButtonText = (confirmButton != null) ? confirmButton : targetFragment.getString(R.string.global_Confirm);
    fragment.mListener = listener;
    fragment.mPreferenceName = preferenceName;

    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View dialogView = inflater.inflate(R.layout.confirm_dialog_fragment, null);

    mDontAskAgainCheckbox = (CheckBox) dialogView.findViewById(R.id.dontAskAgainCheckBox);
    // Starts unchecked every time the dialog is built, so a stored true value is only ever written
    // by an explicit tick.
    mDontAskAgainCheckbox.setChecked(false);

    TextView textView = (TextView) dialogView.findViewById(R.id.text);
    textView.setText(mMessage);

    //This lambda represents the Positive Button listener.
    DialogInterface.OnClickListener positiveButtonListener = (DialogInterface dialog, int id) -> {
      // Writes the preference on every confirm, true or false, before running the listener; a
      // ticked box makes later show() calls bypass the dialog.
      Constants.putBoolean(getActivity(), mPreferenceName, mDontAskAgainCheckbox.isChecked());
      mListener.onClick(dialog, id);
    };

    //This lambda represents the Negative Button listener.
    DialogInterface.OnClickListener negativeButtonListener = (DialogInterface dialog, int id) -> {
      sLog.user("Dialog dismissed");
      // Cancel leaves both the preference and the caller's listener untouched.
      dialog.dismiss();
    };
    builder.setTitle(mTitle)
           .setView(dialogView)
           .setPositiveButton(mPositiveButtonText, positiveButtonListener)
           .setNegativeButton(R.string.global_Cancel, negativeButtonListener)
           .setInverseBackgroundForced(true);

    return builder.create();
  }

  public void show()
  {
    // Defaults to false when the preference was never written. When it is true, the listener gets
    // whatever getDialog() returns, because no dialog is shown, and 0 as the button id rather than
    // a real button constant.
    if (Constants.getBoolean(getTargetFragment().getActivity(), mPreferenceName, false)){
      mListener.onClick(getDialog(), 0);
    } else {
      show(getTargetFragment().getFragmentManager(), "confirm_dialog_fragment");
    }
  }
}
