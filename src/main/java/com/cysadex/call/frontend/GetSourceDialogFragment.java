/*
 * Builds the dialog that lets the user choose which of their phones the callback service should
 * ring. The target, mailbox and phones string travel in the fragment arguments; onCreateDialog
 * turns the phones string into a list, adds an add-new-phone entry while fewer than five phones
 * exist, and shows the list in an AlertDialog. Choosing a real phone asks the host
 * MakeCallActivity to place the call. Choosing the add entry opens the callback numbers screen,
 * and both choices then close the host activity. Cancel or back goes through the activity's
 * cancelGetSourceDialog, and the first time the dialog appears a settings hint toast may be shown.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cysadex.common.Constants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.ctd.MyPhones;
import com.cysadex.ctd.frontend.CallbackNumbersActivity;
import com.cysadex.ctd.frontend.SelectSourceListAdapter;
import com.cysadex.log.Logger;

import java.util.ArrayList;

/**
 * The Fragment that holds the dialog for choosing from the list of possible
 * source phone numbers for a call back service call
 */
public class GetSourceDialogFragment extends AccessionDialogFragment
{
  /**
   * Arguments go into the Bundle so they can be restored when the fragment is recreated;
   * onCreateDialog reads them back with the same keys.
   */
  static GetSourceDialogFragment newInstance(String targetNumber, String targetName, long mailboxId,
                                             String mailboxNumber, String myPhonesString)
  {
    GetSourceDialogFragment gsdf = new GetSourceDialogFragment();
    Bundle args = new Bundle();
    args.putString(TARGET_NUMBER, targetNumber);
    args.putString(TARGET_NAME, targetName);
    args.putLong(MAILBOX_ID, mailboxId);
    args.putString(MAILBOX_NUMBER, mailboxNumber);
    args.putString(MY_PHONES_STRING, myPhonesString);
    gsdf.setArguments(args);
    return gsdf;
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);

    Bundle arguments = getArguments();
    final String targetNumber = arguments.getString(TARGET_NUMBER);
    final String targetName = arguments.getString(TARGET_NAME);
    final long mailboxId = arguments.getLong(MAILBOX_ID);
    final String mailboxNumber = arguments.getString(MAILBOX_NUMBER);
    final String myPhonesString = arguments.getString(MY_PHONES_STRING);

    // The host must be a MakeCallActivity; any other activity makes this cast throw.
    final MakeCallActivity mca = (MakeCallActivity) getActivity();

    final ArrayList<MyPhone> phonesArray = MyPhones.getPhonesArray(mca, myPhonesString, mailboxNumber);

    // Example: with four configured phones the list gets a fifth row for adding a phone; with five
    // or more no add row is offered.
    if (phonesArray.size() < 5)
    {
      // Offer an entry for adding a new phone at the end of the list
      sLog.d("less than 5 phones configured");
      String addNewString = getString(R.string.ctd_add_new_phone);
      // Built with an empty number and false as the third argument; the click handler sends any
      // entry whose isPhoneReal() is false to the add-phone screen.
      phonesArray.add(new MyPhone(addNewString, "", false));
    }

    // The adapter shows phonesArray in order, so the click index w maps straight back into the
    // same list.
    SelectSourceListAdapter adapter = new SelectSourceListAdapter(mca, phonesArray);

    AlertDialog dialog = new AlertDialog.Builder(mca)
    .setTitle(R.string.call_me_on_title)
    .setNegativeButton(getString(R.string.global_Cancel),
                        (d, w) -> {
                          sLog.user("Pressed cancel to cancel select CTD source");
                          mca.cancelGetSourceDialog(d);
                        })
    .setAdapter(adapter,
                   (d, w) -> {
                     sLog.d("clicked on My Phone entry ", w);
                     MyPhone myPhone = phonesArray.get(w);
                     if (myPhone.isPhoneReal())
                     {
                       sLog.user("Chose a CTD source number: ", myPhone);
                       Intent intent = mca.getIntent();
                       // The contact URI comes from the activity's launching intent; if the extra
                       // is absent it is null.
                       Uri contactUri = intent.getParcelableExtra("lookup_uri");
                       mca.makeFullySpecifiedCTDCall(myPhone.getNumber(), myPhone.getName(),
                                                     targetNumber, targetName, contactUri);
                     }
                     else
                     {
                       sLog.user("Chose to add a new phone");
                       // Open the callback numbers screen in the mode to add a phone.
                       mca.setResult(Activity.RESULT_FIRST_USER);
                       Intent setIntent = new Intent(mca, CallbackNumbersActivity.class);
                       setIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
                       setIntent.putExtra("com.cysadex.cp.Gamma.AddMyPhone", true);
                       startActivity(setIntent);
                     }
                     // ensure that dialog is disposed
                     d.dismiss();
                     // Both branches end here, so after any list choice the dialog is dismissed
                     // and the host activity closes.
                     mca.finish();
                   }).create();

    // The hint check runs each time the dialog is shown, not when it is built.
    dialog.setOnShowListener((d) -> showSettingsHint(myPhonesString));

    return dialog;
  }
  @Override
  public void onCancel(DialogInterface dialog)
  {
    sLog.user("Pressed back to cancel select CTD source");
    MakeCallActivity activity = (MakeCallActivity) getActivity();
    // Back press goes through the same activity call as the Cancel button.
    activity.cancelGetSourceDialog(dialog);
  }

  private void showSettingsHint(String my_phones)
  {
    FragmentActivity context = getActivity();
    // The preference defaults to true, so the first dialog checks for the hint.
    boolean emitDialerSettingsFragmentHint = Constants.getBoolean(context, SHOW_MY_PHONES_HINT, true);

    if(emitDialerSettingsFragmentHint && MyPhones.isSourceUnedited(my_phones))
    {
      sLog.d("show my phones setting hint");
      ToastDisplayer toastDisplayer = new ToastDisplayer(context);
      toastDisplayer.showToast(R.string.my_phones_settings_hint, 0, 250, Toast.LENGTH_LONG);
    }
    // Cleared whether or not the toast appeared, so later dialogs skip the hint until the
    // preference is set true again.
    Constants.putBoolean(context, SHOW_MY_PHONES_HINT, false);
  }

  /**
   * Preference key for the one-time hint; the remaining keys name the fragment argument entries.
   */
  private static final String SHOW_MY_PHONES_HINT = "com.cysadex.cp.Gamma.ShowMyPhonesHint";

  private static final String TARGET_NUMBER = "target_number";
  private static final String TARGET_NAME = "target_name";
  private static final String MAILBOX_ID = "mailbox_id";
  private static final String MAILBOX_NUMBER = "mailbox_number";
  private static final String MY_PHONES_STRING = "my_phones_string";

  public static final String TAG = "GetSourceDialogFragment";
  private static final Logger sLog = new Logger(GetSourceDialogFragment.class);
}
