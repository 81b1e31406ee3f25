/*
 * Shows a dialog where the user types a chat address, which may be pre-filled from the string
 * passed to newInstance. On confirm, the text is normalized and checked as an IM recipient. An
 * invalid address closes this dialog and opens InvalidChatAddressDialog with the raw text. A valid
 * address is handed to the hosting activity through
 * ChatAddressSelectionListener.onChatAddressSelected.
 */
package com.cysadex.contacts.frontend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.cysadex.call.SipStore;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

/**
 * Dialog to allow the user to add a new chat address for the purpose of linking.
 */
public class AddNewChatAddressDialog extends AccessionDialogFragment
{
  private static final Logger sLog = new Logger(AddNewChatAddressDialog.class);
  /**
   * Used as the Bundle key for the pre-filled address: newInstance writes it and onCreateDialog
   * reads it back.
   */
  private static final String TAG = "chatAddress";

  /**
   * Create and return a new instance of the dialog.
   */
  public static AddNewChatAddressDialog newInstance(String prePopulateNewChatAddress)
  {
    // The capacity is 1 because the bundle only ever holds the pre-filled address.
    Bundle args = new Bundle(1);
    args.putString(TAG, prePopulateNewChatAddress);

    AddNewChatAddressDialog dialog = new AddNewChatAddressDialog();
    // Arguments are kept by the fragment manager, so the pre-filled value is still there when the
    // dialog is recreated.
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle)
  {
    super.onCreateDialog(bundle);

    String title = getString(R.string.contacts_add_new_chat_address_confirm);
    String cancel = getString(R.string.global_Cancel);

    LayoutInflater inflater = getActivity().getLayoutInflater();
    @SuppressLint("InflateParams") View addNewAddressPickerView =
        inflater.inflate(R.layout.contact_add_chat_address, null);
    // Declared final because the positive-button lambda reads it when the button is clicked.
    final EditText editText = addNewAddressPickerView.findViewById(R.id.contact_add_chat_address_text);

    // The email-address variation makes the keyboard offer an email-style layout, which suits
    // addresses of the form user@host.
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    // If we were supplied a pre-populated URI when we were created, then fill in the EditText view
    // with that URI, otherwise take the default behaviour.
    String preFilledChatAddress = getArguments().getString(TAG);
    // When Strings.isEmpty reports the argument as empty, the field is left blank. Otherwise the
    // trimmed value is shown, so " user@host " appears as "user@host".
    if (!Strings.isEmpty(preFilledChatAddress))
    {
      editText.setText(preFilledChatAddress.trim());
    }

    // Precondition: the hosting activity must implement ChatAddressSelectionListener, or the cast
    // in the valid branch throws ClassCastException.
    Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(
        R.string.contacts_add_new_chat_address_title)
                                                          .setView(addNewAddressPickerView)
                                                          .setPositiveButton(title, (dInterface, integer) -> {
                                                            // The text is read at click time, so it reflects
                                                            // whatever the user edited, not the pre-filled
                                                            // value.
                                                            String chatAddress = editText.getText()
                                                                                         .toString();
                                                            sLog.user("Entered: ", chatAddress);
                                                            // The normalized form is what gets validated and
                                                            // what reaches the listener; the raw text is kept
                                                            // only for the invalid-address dialog.
                                                            chatAddress = IMUtils.normalizeAddress(
                                                                getActivity(),
                                                                SipStore.getInstance(getActivity()),
                                                                chatAddress);
                                                            // The recipient is built from the normalized address
                                                            // alone, with a null first argument to fromJid.
                                                            if (!IMUtils.isValidImRecipient(
                                                                getActivity(),
                                                                IMRecipient.fromJid(null, chatAddress)))
                                                            {
                                                              sLog.w(
                                                                  "Entered address was invalid: ",
                                                                  chatAddress);
                                                              // This dialog is dismissed before the error dialog
                                                              // is shown, so the two are never on screen together.
                                                              dInterface.dismiss();
                                                              // The text is re-read from the field rather than
                                                              // taking the normalized value, so the user sees
                                                              // exactly what they typed.
                                                              InvalidChatAddressDialog invalidNumberDialog = InvalidChatAddressDialog.newInstance(
                                                                  editText.getText().toString());
                                                              invalidNumberDialog.show(getActivity()
                                                                                           .getSupportFragmentManager(),
                                                                                       "InvalidChatAddressDialog");
                                                            }
                                                            else
                                                            {
                                                              ((ChatAddressSelectionListener) getActivity()).onChatAddressSelected(
                                                                  chatAddress);
                                                              dInterface.dismiss();
                                                            }
                                                          })
                                                          .setNegativeButton(cancel, (dInterface, integer) -> {
                                                            sLog.user("Cancelled add new chat address");
                                                            // cancel() rather than dismiss() makes the dialog
                                                            // run its cancel handling before it closes.
                                                            dInterface.cancel();
                                                          })
                                                          .create();

    // Show the software keyboard when the dialog is first created.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    return dialog;
  }
}
