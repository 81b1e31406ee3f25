/*
 * Shows a non-cancelable dialog listing recipients that are offline and, on OK, hands the online
 * recipients back to the target fragment. newInstance stores both lists and a meeting flag in the
 * arguments bundle. onCreateDialog reads them back to choose the title and body strings, fills the
 * list with display names through CustomList, and wires the OK button. The target fragment must
 * implement IMCannotAddContactsDialogFragmentListener, because the OK handler casts it without a
 * check. Taps on list rows are received but ignored.
 */
package com.cysadex.im.frontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class IMCannotAddContactsDialogFragment extends AccessionDialogFragment implements AdapterView.OnItemClickListener {

    private static final Logger sLog = new Logger(IMCannotAddContactsDialogFragment.class);

    /**
     * Implemented by the target fragment and called when OK is pressed, receiving the online list
     * that was passed to newInstance.
     */
    public interface IMCannotAddContactsDialogFragmentListener {
        public void onFinishIMCannotAddContactsChooserDialog(IMCannotAddContactsDialogFragment doneFragment,
                                                             List<IMRecipient> onlineBuddies);
    }

    /**
     * Keys of the arguments bundle, written by newInstance and read back in onCreateDialog.
     */
    private static final String OFFLINE_BUDDIES = "offlineBuddies";
    private static final String ONLINE_BUDDIES = "onlineBuddies";
    private static final String FOR_MEETING = "forMeeting";

    /**
     * The framework recreates fragments through a no-argument constructor, which is why all inputs
     * travel in the arguments bundle.
     */
    public IMCannotAddContactsDialogFragment() {}

    public static IMCannotAddContactsDialogFragment newInstance(Fragment target,
                                                                ArrayList<IMRecipient> offlineBuddies,
                                                                ArrayList<IMRecipient> onlineBuddies,
                                                                boolean forMeeting) {
        IMCannotAddContactsDialogFragment frag = new IMCannotAddContactsDialogFragment();
        // The request code is not read anywhere here; the target is only fetched again in the OK
        // handler.
        frag.setTargetFragment(target, 0);

        // Back and outside taps do not dismiss the dialog, so OK, its only button, is the way out.
        frag.setCancelable(false);
        Bundle args = new Bundle(2);
        args.putParcelableArrayList(OFFLINE_BUDDIES, offlineBuddies);
        args.putParcelableArrayList(ONLINE_BUDDIES, onlineBuddies);
        args.putBoolean(FOR_MEETING, forMeeting);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing is skipped when a fragment with this tag is already attached, so repeated calls
        // do not stack duplicate dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        List<IMRecipient> offlineBuddies = getArguments().getParcelableArrayList(OFFLINE_BUDDIES);
        // Declared final so the OK lambda can capture it and pass it to the listener.
        final List<IMRecipient> onlineBuddies = getArguments().getParcelableArrayList(ONLINE_BUDDIES);
        final boolean forMeeting = getArguments().getBoolean(FOR_MEETING);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.im_cannot_add_contacts_dialog_fragment, null);

        TextView firstPara = dialogView.findViewById(R.id.firstPara);
        // The meeting flag switches both paragraphs and the title to meeting wording.
        firstPara.setText(forMeeting ? R.string.meeting_offline_contacts_dialog_body1
                : R.string.cannot_add_offline_contacts_dialog_first_para_text);
        TextView secondPara = dialogView.findViewById(R.id.secondPara);
        secondPara.setText(forMeeting ? R.string.meeting_offline_contacts_dialog_body2
                : R.string.cannot_add_offline_contacts_dialog_second_para_text);

        ListView list = dialogView.findViewById(R.id.list);
        // The offline suffix is shown only outside the meeting case, because showPresence is the
        // inverse of forMeeting.
        list.setAdapter(new CustomList(getActivity(), getDisplayNamesForRecipients(offlineBuddies),
                                       !forMeeting));
        list.setOnItemClickListener(this);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setInverseBackgroundForced(true);
        alert.setView(dialogView);
        // The target is cast to the listener on each click; a target that does not implement it
        // throws ClassCastException here.
        alert.setPositiveButton(R.string.global_OK, (dialog, which) -> {
            sLog.user("Clicked OK");
            IMCannotAddContactsDialogFragmentListener listener =
                    (IMCannotAddContactsDialogFragmentListener) getTargetFragment();

            listener.onFinishIMCannotAddContactsChooserDialog(this, onlineBuddies);
        });
        final AlertDialog dialog = alert.create();
        dialog.setTitle(forMeeting ? R.string.meeting_offline_contacts_dialog_title
                : R.string.im_cannot_add_offline_contact_dialog_title);

        return dialog;
    }

    /**
     * Maps each recipient to its display name in the same order using the injected phone
     * formatter; an empty list gives an empty result.
     */
    private List<String> getDisplayNamesForRecipients(List<IMRecipient> offlineBuddies) {
        List<String> result = new ArrayList<>(offlineBuddies.size());
        CommPortalPhoneNumberUtil formatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
        for (IMRecipient recipient : offlineBuddies) {
            result.add(recipient.getNameForDisplay(formatter));
        }
        return result;
    }

    /**
     * Required by OnItemClickListener; tapping a row has no effect.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing to do...
        return;
    }

    /**
     * Row adapter over the display names that appends a localized offline marker to each one when
     * mShowPresence is set.
     */
    private class CustomList extends ArrayAdapter<String> {
        private final Activity mContext;
        private final List<String> mOfflineBuddies;
        private final boolean mShowPresence;

        public CustomList(Activity context,
                          List<String> offlineBuddies,
                          boolean showPresence) {
            super(context, R.layout.im_cannot_add_contacts_dialog_list_item, offlineBuddies);
            mOfflineBuddies = offlineBuddies;
            mShowPresence = showPresence;
            mContext = context;

        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.im_cannot_add_contacts_dialog_list_item, null, true);
            TextView txtTitle = rowView.findViewById(R.id.txt);

            // With presence shown, each row reads as the name, a space, then the offline string in
            // parentheses; otherwise it shows the bare name.
            txtTitle.setText(mOfflineBuddies.get(position) + (
                    mShowPresence ? " (" + getString(R.string.im_presence_offline) + ")" : ""));
            return rowView;
        }
    }
}
