/*
 * Shows a dialog with one text field whose title, starting text, input type, length limit and
 * optional per-character pattern are carried in the fragment arguments built by newInstance.
 * onCreateDialog reads those arguments back into the field. The OK button passes the entered text
 * to the host activity, which onAttach takes as the EditTextDialogCallback. An optional dismiss
 * listener set through setDismissListener is told of dismissal before the base fragment handles
 * it.
 */
package com.cysadex.common.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.regex.Pattern;

public class EditTextDialogFragment extends AccessionDialogFragment {
    /**
     * Implemented by the host activity to receive the text when OK is pressed, together with the
     * dialog it came from.
     */
    public interface EditTextDialogCallback {
        void onTextSelected(DialogInterface dialog, String text);
    }

    private static final Logger sLog = new Logger(EditTextDialogFragment.class);
    /**
     * Argument keys; newInstance writes each one and onCreateDialog reads them back, so both must
     * keep using these same constants.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_DEFAULT_TEXT = "default_text";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_MAX_CHARS = "max_chars";
    private static final String KEY_ALLOWED_CHARACTERS = "allowed_chars";

    private EditTextDialogCallback mCallback;
    private DialogInterface.OnDismissListener mDismiss;

    /**
     * Every setting goes into the arguments bundle rather than into fields, so it is still
     * available when the platform recreates the fragment and onCreateDialog runs again.
     */
    public static EditTextDialogFragment newInstance(String title, String defaultText,
                                                     int inputType, int maxChars,
                                                     String allowedCharacters) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_DEFAULT_TEXT, defaultText);
        bundle.putInt(KEY_INPUT_TYPE, inputType);
        bundle.putInt(KEY_MAX_CHARS, maxChars);
        bundle.putString(KEY_ALLOWED_CHARACTERS, allowedCharacters);
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is cast instead of a callback being passed in; if it does not
            // implement the interface, the cast failure is only logged and mCallback is left
            // unset.
            mCallback = (EditTextDialogCallback) getActivity();
        } catch (ClassCastException e) {
            sLog.exception("Activity must implement EditTextDialogCallback", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Bundle arguments = getArguments();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(arguments.getString(KEY_TITLE));

        // Use a custom layout containing the edit text
        final View promptView = getActivity().getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        alertDialogBuilder.setView(promptView);
        
        // Find and configure the EditText.
        final EditText input = (EditText) promptView.findViewById(butterknife.R.id.text);
        input.setInputType(arguments.getInt(KEY_INPUT_TYPE));
        input.setText(arguments.getString(KEY_DEFAULT_TEXT), TextView.BufferType.EDITABLE);

        // Set Text Filters
        final int maxChars = arguments.getInt(KEY_MAX_CHARS);
        final String allowedCharactersString = arguments.getString(KEY_ALLOWED_CHARACTERS);
        // Without an allowed-characters pattern only the length limit applies; with one, a second
        // filter also checks each typed character on its own.
        if (allowedCharactersString == null) {
            input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxChars) });
        } else {
            input.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxChars),
                    new CharacterValidationFilter(new CharacterValidationFilter.CharacterValidationRule() {
                        @Override
                        public boolean isCharacterValid(char character) {
                            // The pattern must match the whole one-character string, so for
                            // example a pattern of [a-z] accepts b but rejects B.
                            return Pattern.matches(allowedCharactersString, String.valueOf(character));
                        }
                    })
            });
        }

        // Selecting all on focus lets the user replace the default text simply by typing.
        input.setSelectAllOnFocus(true);
        input.requestFocus();
        input.setSelection(0);
        
        // The text is read when OK is pressed, not when the dialog is built, so it reflects the
        // user's edits.
        alertDialogBuilder.setPositiveButton(R.string.global_OK,
                (dialog, which) -> mCallback.onTextSelected(dialog, input.getText().toString()));

        return alertDialogBuilder.create();
    }

    @Override public void onDismiss(DialogInterface dialog) {
        // The optional listener runs before the base class handles the dismissal.
        if (mDismiss != null) {
            mDismiss.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The dialog exists by this point because onCreateDialog has already run, so its window
        // can be told to open the soft keyboard as soon as it appears.
        super.onActivityCreated(savedInstanceState);
        // Ensure the keyboard shows up immediately.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public DialogInterface.OnDismissListener getDismiss() {
        return mDismiss;
    }

    /**
     * Replaces any earlier listener; passing null stops dismissals from being forwarded.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismiss = dismissListener;
    }
}
