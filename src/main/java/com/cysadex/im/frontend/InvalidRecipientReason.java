/*
 * Lists the reasons a recipient can't be added to a chat, each with string resource ids and a
 * priority. A reason with a message id is shown as a dialog built by
 * InvalidRecipientDialogFragment, with an optional recipient address passed as a format argument;
 * a reason without one is shown as a short toast of its title. When several reasons apply, the
 * static showWarning sorts them by priority and shows only the first.
 */
package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A reason why a recipient can't be added to a chat, with the toast or dialog that
 * explains it to the user.
 */
public enum InvalidRecipientReason {
    NO_PHONE_NUMBER(R.string.integrated_chat_add_participant_no_phone_number_title,
                    R.string.integrated_chat_add_participant_no_phone_number_message, 0),
    RECIPIENT_ALREADY_SELECTED(
            R.string.integrated_chat_add_participant_one_chat_address_only_title,
            R.string.integrated_chat_add_participant_one_chat_address_only_message, 0),
    NO_CHAT_ADDRESS(R.string.integrated_chat_add_participant_no_chat_address_title,
                    R.string.integrated_chat_add_participant_no_chat_address_message, 0),
    NO_CHAT_ADDRESS_OR_NUMBER(
            R.string.integrated_chat_add_participant_no_chat_address_or_phone_title,
            R.string.integrated_chat_add_participant_no_chat_address_or_phone_message, 0),
    /**
     * Uses the two-argument constructor, so mMessageId stays 0 and this reason is shown as a
     * toast.
     */
    MEETING_CONTACT_OFFLINE(R.string.meeting_invite_offline_contact, Priority.MEETING),
    /**
     * BULK is 1, so this sorts after every priority-0 reason and before MEETING_CONTACT_OFFLINE.
     */
    GROUP_CONTACT_EMPTY(R.string.group_contact_empty_dialog_title,
                        R.string.group_contact_empty_dialog_message, Priority.BULK),
    INVALID_PHONE_NUMBER(R.string.invalid_integrated_chat_second_sms_recipient_title,
                         R.string.invalid_integrated_chat_second_sms_recipient_message, 0),
    INVALID_FIRST_IM_RECIPIENT(R.string.invalid_integrated_chat_first_recipient_title,
                               R.string.invalid_integrated_chat_first_recipient_message, 0),
    INVALID_SECOND_IM_RECIPIENT(R.string.invalid_integrated_chat_second_im_recipient_title,
                                R.string.invalid_integrated_chat_second_im_recipient_message, 0),
    INVALID_ADDRESS(R.string.invalid_im_address_title, R.string.invalid_im_address_message, 0),
    INVALID_NUMBER(R.string.invalid_im_number_title, R.string.invalid_im_number_message, 0),
    MEETING_NO_MATCHING_CONTACT(R.string.meeting_invalid_address_title,
                                R.string.meeting_invalid_address_body, 0);

    private final int mTitleId;
    /**
     * Zero means there is no message, and showWarning then uses a toast instead of a dialog.
     */
    private int mMessageId;
    /**
     * Lower values are shown first; most reasons use 0.
     */
    private final int mPriority;

    private static final Logger sLog = new Logger(InvalidRecipientReason.class);

    private static final Comparator<InvalidRecipientReason> sComparator =
            new Comparator<InvalidRecipientReason>() {
                @Override
                public int compare(InvalidRecipientReason r1, InvalidRecipientReason r2) {
                    // Ascending order, so the reason with the lowest priority value ends up first.
                    return r1.getPriority() - r2.getPriority();
                }
            };

    private InvalidRecipientReason(int titleId, int messageId, int priority) {
        mTitleId = titleId;
        mMessageId = messageId;
        mPriority = priority;
    }

    /**
     * Leaves mMessageId at its default 0, which selects the toast path.
     */
    private InvalidRecipientReason(int titleId, int priority) {
        mTitleId = titleId;
        mPriority = priority;
    }

    private int getTitleId() {
        return mTitleId;
    }

    private int getMessageId() {
        return mMessageId;
    }

    private int getPriority() {
        return mPriority;
    }

    /**
     * Values for the non-zero priorities; every other reason passes 0 directly.
     */
    private static class Priority {
        public static final int MEETING = 2;
        public static final int BULK = 1;
    }

    /**
     * Display the warning for the reason with the lowest priority value.
     *
     * @param activity The activity used for displaying the dialog or toast.
     * @param reasons The reasons the recipient is invalid.
     */
    public static void showWarning(FragmentActivity activity, List<InvalidRecipientReason> reasons) {
        sLog.user("Checked incompatible contact, reasons: ", reasons);
        // Sorts the caller's list in place, and the sort is stable, so among equal priorities the
        // first one listed wins. Example: [GROUP_CONTACT_EMPTY (1), MEETING_CONTACT_OFFLINE (2),
        // INVALID_ADDRESS (0)] sorts to INVALID_ADDRESS, GROUP_CONTACT_EMPTY,
        // MEETING_CONTACT_OFFLINE, and the INVALID_ADDRESS dialog is shown. The list must hold at
        // least one reason, since get(0) throws on an empty list.
        Collections.sort(reasons, sComparator);
        reasons.get(0).showWarning(activity);
    }

    /**
     * Display this warning to the user without custom text.
     *
     * @param activity The activity used for displaying the dialog or toast.
     */
    public void showWarning(FragmentActivity activity) {
        // With no sender, the dialog gets no recipient address argument.
        showWarning(activity, null, null);
    }

    /**
     * Display this warning to the user with custom text.
     *
     * @param activity The activity used for displaying the dialog or toast.
     * @param sender The particular recipient to generate a custom address line.
     * @param numberUtil The number util used to generate the address.
     */
    public void showWarning(FragmentActivity activity, IMRecipient sender,
            CommPortalPhoneNumberUtil numberUtil) {
        // Display is skipped when the activity is missing, destroyed or finishing, since there is
        // no live screen to show it on.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            sLog.i("Showing toast/dialog for " + toString() + " in activity " +
                    activity.getLocalClassName());
            if (getMessageId() == 0) {
                ToastDisplayer toastDisplayer = new ToastDisplayer(activity);
                toastDisplayer.showToast(getTitleId(), Toast.LENGTH_SHORT);
            } else {
                InvalidRecipientDialogFragment dialog = InvalidRecipientDialogFragment.newInstance(
                        this, sender, numberUtil);
                // Shown through the fragment manager, so the dialog can be recreated from its
                // arguments after a configuration change.
                dialog.show(activity.getSupportFragmentManager(), "dialog");
            }
        } else {
            sLog.w("Unable to show toast/dialog for " +
                    toString() + " since activity is null.");
        }
    }

    /**
     * A fragment to display a dialog to the user warning them about incompatible IM recipients.
     */
    public static class InvalidRecipientDialogFragment extends AccessionDialogFragment {

        private static final String ARG_TITLE = "title";
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_RECIPIENT = "recipient";

        public static InvalidRecipientDialogFragment newInstance(
                InvalidRecipientReason reason, IMRecipient sender,
                CommPortalPhoneNumberUtil numberUtil) {
            sLog.d("newInstance");
            Bundle args = new Bundle();
            // Only resource ids and the formatted address go into the bundle, so the dialog can be
            // rebuilt from its arguments alone.
            args.putInt(ARG_TITLE, reason.getTitleId());
            args.putInt(ARG_MESSAGE, reason.getMessageId());
            // When sender is null the recipient key is absent, and onCreateDialog reads null for
            // it.
            if (sender != null) {
                String address = sender.getAddressForDisplay(numberUtil);
                args.putString(ARG_RECIPIENT, address);
            }
            InvalidRecipientDialogFragment dialog = new InvalidRecipientDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            // The message resource is formatted with the stored recipient address as its argument,
            // which is null when no sender was given.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(getArguments().getInt(ARG_TITLE)))
                    .setMessage(getString(getArguments().getInt(ARG_MESSAGE),
                            getArguments().getString(ARG_RECIPIENT)))
                    .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                        sLog.user("Clicked OK after invalid chat address popup");
                        dialog.dismiss();
                    })
                    .create();
        }
    }
}
