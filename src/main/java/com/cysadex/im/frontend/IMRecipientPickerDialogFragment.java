/*
 * Dialog that lists candidate recipients passed in its arguments, showing each row's labelled
 * address with an SMS or IM icon. Tapping a row reports that recipient to the target fragment,
 * which must implement IMRecipientPickerSelectionListener, and then closes the dialog. Any other
 * dismissal, such as the cancel button, back or a tap outside, reports onAddressNotSelected
 * instead. mUserChoseRecipient is the shared flag that tells these two paths apart in onDismiss.
 */
package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class IMRecipientPickerDialogFragment extends AccessionDialogFragment {

    private static final String POTENTIAL_RECIPIENTS = "potential_recipients";
    private static final Logger sLog = new Logger(IMRecipientPickerDialogFragment.class);

    private IMRecipientPickerSelectionListener mListener;
    private List<IMRecipient> mPotentialRecipients;
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    private Context mContext;
    private Dialog mDialog;
    /**
     * Set by a row tap before the dismiss so that onDismiss does not also report no selection.
     */
    private boolean mUserChoseRecipient;

    public static IMRecipientPickerDialogFragment newInstance(ArrayList<IMRecipient> potentialRecipients) {
        IMRecipientPickerDialogFragment fragment = new IMRecipientPickerDialogFragment();

        Bundle args = new Bundle(1);
        // Recipients travel as parcelables and are re-read in onCreateDialog. IMRecipient's parcel
        // form does not carry the number type, so the labels built from these copies show no type
        // prefix.
        args.putParcelableArrayList(POTENTIAL_RECIPIENTS, potentialRecipients);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss also runs after a row tap, which is why it checks the flag.
        if (!mUserChoseRecipient) {
            sLog.user("Clicked to cancel/dismiss");
            mListener.onAddressNotSelected();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Throws ClassCastException if the target fragment does not implement the listener.
        mListener = (IMRecipientPickerSelectionListener) getTargetFragment();

        mPotentialRecipients = getArguments().getParcelableArrayList(POTENTIAL_RECIPIENTS);

        mContext = this.getActivity();

        final View layout = getActivity().getLayoutInflater()
                .inflate(R.layout.im_recipient_picker_dialog_fragment, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.integrated_chat_picker_dialog_title);
        builder.setView(layout);

        ListView list = (ListView) layout.findViewById(R.id.list);
        // Index i here equals the list position, which lets getView map a row back to its
        // recipient.
        final CharSequence[] contactNames = new CharSequence[mPotentialRecipients.size()];

        for(int i = 0; i < mPotentialRecipients.size(); i++) {
            // SMS recipients show a formatted number, and IM recipients show their identifier
            // through the IM prefix string.
            contactNames[i] = mPotentialRecipients.get(i).getAddressWithLabelForDisplay(mContext, mFormatter);
        }

        builder.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> {
            dialog.dismiss();
        });

        list.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), R.layout.im_recipient_picker_dialog_list_item,
                R.id.recipientPickerText, contactNames) {

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                // The base adapter fills the text view with contactNames[position].
                View v = super.getView(position, convertView, parent);
                ImageView imageView = (ImageView) v.findViewById(R.id.recipientPickerImage);
                boolean isSms = mPotentialRecipients.get(position).isSms();
                imageView.setImageResource(isSms ? R.drawable.sms : R.drawable.im);

                // The listener is replaced on each bind, so a recycled row always captures its
                // current position.
                v.setOnClickListener((View view) -> {
                    IMRecipient recipient = mPotentialRecipients.get(position);
                    sLog.user("Choose recipient: ", recipient.getAddressWithLabelForDisplay(mContext, mFormatter));

                    // Must be set before the dismiss, because the dismiss triggers onDismiss,
                    // which reads it.
                    mUserChoseRecipient = true;
                    mListener.onAddressSelected(recipient);
                    mDialog.dismiss();
                });

                return v;
            }
        });

        list.setDivider(null);
        mDialog = builder.create();
        return mDialog;
    }

}
