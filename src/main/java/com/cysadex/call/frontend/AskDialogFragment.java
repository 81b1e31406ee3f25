package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cysadex.call.OutgoingType;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.List;

/**
 * The ask dialog which is shown when the user places an outgoing call.
 */
public class AskDialogFragment extends AccessionDialogFragment
{
  private static final Logger sLog = new Logger(AskDialogFragment.class);

  private static final String IS_VOIP_ALLOWED = "is_voip_allowed";
  private static final String IS_CTD_ALLOWED = "is_ctd_allowed";

  public static final String TAG = "AskDialogFragment";

  /**
   * Creates an ask dialog, with the flags for the allowed call types
   * evaluated from the given account and stored in its arguments.
   *
   * @param accountId
   *          The account to use for making the call
   * @param acctMgr
   *          The account management interface used to determine the account
   *          information
   * @return An instance of the AskDialogFragment
   */
  public static AskDialogFragment newInstance(long accountId, AccountManagementInterface acctMgr)
  {
    AskDialogFragment fragment = new AskDialogFragment();
    Bundle args = new Bundle();

    boolean isVoipAllowed = false;
    boolean isCtdAllowed = false;
    // The remote check runs first, so if the VoIP check throws, the remote flag keeps its
    // looked-up value and VoIP stays false.
    try
    {
      // A null manager leaves both flags false.
      isCtdAllowed = acctMgr != null && acctMgr.isPhoneRemoteAllowed(accountId);
      isVoipAllowed = acctMgr != null && acctMgr.isVoipAllowed(accountId);
    }
    catch (AccountException e)
    {
      sLog.w("Unable to get account information for ask dialog");
    }

    // Stored in arguments so a recreated dialog gets the same flags without the account manager.
    args.putBoolean(IS_VOIP_ALLOWED, isVoipAllowed);
    args.putBoolean(IS_CTD_ALLOWED, isCtdAllowed);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);

    Bundle arguments = getArguments();
    boolean isVoipAllowed = arguments.getBoolean(IS_VOIP_ALLOWED);
    boolean isCtdAllowed = arguments.getBoolean(IS_CTD_ALLOWED);

    // Cast to MakeCallActivity because we logically require to be attached to that activity
    final MakeCallActivity activity = (MakeCallActivity) getActivity();

    final List<String> options = new ArrayList<>(4);
    // The call types, at the same indices as their options
    final List<OutgoingType> callTypes = new ArrayList<>(4);

    // Options appear in IMPORTANCE_ORDER and only if allowed; options and callTypes share indices,
    // so a click on the second entry (which = 1) picks callTypes.get(1).
    for (OutgoingType type : OutgoingType.IMPORTANCE_ORDER)
    {
      if (type.isAllowed(isVoipAllowed, isCtdAllowed))
      {
        options.add(type.getFriendlyName(activity));
        callTypes.add(type);
      }
    }

    String[] optsArray = new String[options.size()];
    options.toArray(optsArray);
    // The -1 preselects nothing, so a call is placed only after an explicit choice.
    AlertDialog dialog = new AlertDialog.Builder(activity, R.style.dialogRadioButtons)
       .setTitle(R.string.make_call_dialog_title)
       .setSingleChoiceItems(optsArray, -1, (dialog1, which) -> {
         // which is the index of the clicked item
         activity.mOutgoingCallType = callTypes.get(which);
         activity.makeCall(true);
       })
       .setNegativeButton(getString(R.string.global_Cancel),
                          (dialog2, which) -> {
                            sLog.user("Cancelled select call method with cancel button");
                            dialog2.dismiss();
                            // RESULT_FIRST_USER lets the caller tell a cancelled choice from a
                            // placed call.
                            activity.setResult(Activity.RESULT_FIRST_USER);
                            activity.finish();
       }).create();
    return dialog;
  }

  /**
   * Treat the back button as the user changing their mind (rather than
   * as them selecting a call type)
   */
 @Override
 public void onCancel(DialogInterface dialog)
 {
   sLog.user("Cancelled select call method with back button");
   Activity activity = getActivity();
   // Back ends the same way as the Cancel button.
   dialog.dismiss();
   activity.setResult(Activity.RESULT_FIRST_USER);
   activity.finish();
 }

}
