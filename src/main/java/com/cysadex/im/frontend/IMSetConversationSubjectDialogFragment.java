/*
 * Non-cancelable dialog for editing a conversation's subject. The id and subject are kept both in
 * fields and in the arguments, and onCreateDialog reloads them from the arguments. The listener is
 * re-read from the target fragment, so both survive the fragment being recreated. In onStart the
 * positive button's click handler is replaced: empty text keeps the dialog open, and non-empty
 * text is passed with the id to the listener before the dialog closes. Cancel notifies the
 * listener and closes the dialog.
 */
package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

public class IMSetConversationSubjectDialogFragment extends AccessionDialogFragment {
    private static final Logger sLog = new Logger("IM-SetConversationSubjectDialogFragment", null);

    private SetConversationSubjectDialogFragmentListener mListener;
    private EditText mEditText;
    private String mConversationId;
    private String mSubject;


    public interface SetConversationSubjectDialogFragmentListener {
        public void onSetConversationSubjectPositiveClick(String conversationId, String subject);
        public void onSetConversationSubjectNegativeClick();
    }

    public static IMSetConversationSubjectDialogFragment newInstance(Fragment targetFragment,
                                                                     String conversationId, String subject) {
        IMSetConversationSubjectDialogFragment dialog = new IMSetConversationSubjectDialogFragment();
        dialog.setTargetFragment(targetFragment, 0);
        // Throws ClassCastException unless the target fragment implements the listener.
        dialog.mListener = (SetConversationSubjectDialogFragmentListener)targetFragment;
        dialog.mConversationId = conversationId;
        dialog.mSubject = subject;
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);
        args.putString("subject", subject);
        dialog.setArguments(args);

        // Back presses and outside taps do not close the dialog, so only its buttons end it.
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Fields set in newInstance are lost when the framework recreates the fragment, so the
        // listener and values are restored from the target fragment and arguments.
        mListener = (SetConversationSubjectDialogFragmentListener) getTargetFragment();
        Bundle args = getArguments();
        if (args != null) {
            mConversationId = args.getString("conversationId");
            mSubject = args.getString("subject");
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.im_set_conversation_subject_dialog_fragment, null);

        mEditText = (EditText) dialogView.findViewById(R.id.conversation_subject);

        if (mSubject != null) {
            mEditText.setText(mSubject);
            // Puts the cursor at the end of the text. For example, "Team" gives selection index 4.
            mEditText.setSelection(mSubject.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setPositiveButton(R.string.im_group_chat_set_subject_dialog_confirm_button_text, (DialogInterface dialog, int which) -> {
                    // Replaced in onStart so that the dialog only closes for a non-empty subject
                })
                .setNegativeButton(R.string.im_group_chat_set_subject_dialog_cancel_button_text, (DialogInterface dialog, int which) -> {
                    sLog.user("Clicked Cancel on Set Subject");
                    mListener.onSetConversationSubjectNegativeClick();
                })
                .setTitle(R.string.set_subject_dialog_title);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // super.onStart has shown the dialog, so the positive button exists and its default
        // close-on-click can be overridden here.
        if (dialog != null) {
            Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            okButton.setOnClickListener((View view) -> {
                String subjectString = mEditText.getText().toString();
                sLog.user("Set Subject to: ", subjectString);
                // Only "" keeps the dialog open. A single space has length 1 and is accepted.
                if (subjectString.length() > 0) {
                    mListener.onSetConversationSubjectPositiveClick(mConversationId, subjectString);
                    dismiss();
                }
            });
        }
    }
}
