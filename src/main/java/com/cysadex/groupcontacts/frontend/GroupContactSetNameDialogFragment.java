/*
 * Shows a non-cancelable dialog with a text field for naming a group contact and reports the
 * result to a listener. newInstance sets the listener; after the system recreates the fragment,
 * onCreateDialog finds one from the parent fragment or the hosting activity instead. onStart
 * replaces the positive button's click handling, so an empty name leaves the dialog open and only
 * a non-empty name reaches the listener and dismisses it.
 */
package com.cysadex.groupcontacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

public class GroupContactSetNameDialogFragment extends AccessionDialogFragment {

    private static final Logger sLog = new Logger(GroupContactSetNameDialogFragment.class);

    /** The initial group contact name to show in the text field */
    private String mName;
    /**
     * Not saved in the fragment's state, so it is null after recreation. If neither the parent
     * fragment nor the activity implements the interface, it stays null and both callbacks are
     * skipped.
     */
    private GroupContactSetNameDialogFragmentListener mListener;
    /**
     * Assigned in onCreateDialog and read by the click handler set in onStart, which the dialog
     * fragment lifecycle calls afterwards.
     */
    private EditText mEditText;

    public static GroupContactSetNameDialogFragment newInstance(GroupContactSetNameDialogFragmentListener dialogFragmentListener, String groupChatName) {
        GroupContactSetNameDialogFragment dialogFragment = new GroupContactSetNameDialogFragment();
        dialogFragment.mListener = dialogFragmentListener;
        // Like mListener, this is held only in a field, so after recreation it is null and the
        // text field is not filled from it.
        dialogFragment.mName = groupChatName;
        // Back and touches outside the dialog do not close it; only the two buttons do.
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (mListener == null) {
            // After the system recreates the fragment, the listener given to newInstance is gone.
            if (getParentFragment() instanceof GroupContactSetNameDialogFragmentListener) {
                mListener = (GroupContactSetNameDialogFragmentListener) getParentFragment();
            } else if (getActivity() instanceof GroupContactSetNameDialogFragmentListener) {
                mListener = (GroupContactSetNameDialogFragmentListener) getActivity();
            }
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.group_contact_set_name_dialog_fragment, null);

        mEditText = (EditText) dialogView.findViewById(R.id.group_contact_name);
        if (mName != null) {
            mEditText.setText(mName);
            // Puts the cursor at the start of the prefilled name.
            mEditText.setSelection(0);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(dialogView)
            .setPositiveButton(R.string.group_contact_set_name_dialog_confirm_button_text, (dialog1, which) -> { })
            .setNegativeButton(R.string.group_contact_set_name_dialog_cancel_button_text, (dialogInterface, i) -> {
                sLog.user("Clicked Cancel on Set Name");
                if (mListener != null) {
                    mListener.onSetGroupContactNameNegativeClick();
                }
            })
            .setTitle(R.string.group_contact_set_name_dialog_title)
            .create();

        // Asks for the soft keyboard to be visible as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        final AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            // Get the positive button and override the default listener
            // which will dismiss the dialog (see setPositiveButton above)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String name = mEditText.getText().toString();

                // The name is logged only as a LogHasher hash.
                sLog.user("Set Group Contact name to: ", LogHasher.logHasher(name));

                // An empty name does nothing and the dialog stays open. A non-empty name is passed
                // to the listener and then the dialog is dismissed.
                if (name.length() > 0) {
                    if (mListener != null) {
                        mListener.onSetGroupContactNamePositiveClick(name);
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Must be implemented by the parent fragment or the activity for callbacks to survive
     * recreation of the fragment.
     */
    public interface GroupContactSetNameDialogFragmentListener {
        void onSetGroupContactNamePositiveClick(String name);
        void onSetGroupContactNameNegativeClick();
    }
}
