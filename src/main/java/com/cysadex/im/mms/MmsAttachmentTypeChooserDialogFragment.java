/*
 * Shows a dialog listing attachment sources, each with an icon, and reports the picked source to
 * the target fragment as one of the choice codes below, then closes. The rows are built in
 * onActivityCreated: pick photo, video and audio always appear, and the capture rows appear only
 * when the checks allow them, so row positions shift with hardware. mChoicesMap turns a clicked
 * position back into its code.
 */
package com.cysadex.im.mms;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;

import java.util.ArrayList;

public class MmsAttachmentTypeChooserDialogFragment extends AccessionDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Codes handed to MmsAttachmentTypeChooserDialogListener; each of the 20x values stands for
     * one row this dialog can list.
     */
    public static final int FILE_TRANSFER_PICKER = 250;
    public static final int MMS_CAPTURE_AUDIO_CHOICE = 203;
    public static final int MMS_CAPTURE_PHOTO_CHOICE = 201;
    public static final int MMS_CAPTURE_VIDEO_CHOICE = 205;
    public static final int MMS_PICK_AUDIO_CHOICE = 202;
    public static final int MMS_PICK_PHOTO_CHOICE = 200;
    public static final int MMS_PICK_VIDEO_CHOICE = 204;
    ListView mList;
    /**
     * Maps a row position to its choice code. With a camera the rows are 0 pick photo (200), 1
     * capture photo (201), 2 pick video (204), 3 capture video (205), 4 pick audio (202), 5
     * capture audio (203); without one, position 1 maps to 204 instead.
     */
    private final SparseIntArray mChoicesMap = new SparseIntArray();
    /**
     * Row labels, kept index-aligned with mImageIds, which holds the drawable for each row.
     */
    private final ArrayList<String> mStrings = new ArrayList<>();
    private final ArrayList<Integer> mImageIds = new ArrayList<>();

    public interface MmsAttachmentTypeChooserDialogListener {
        void onFinishMmsAttachmentTypeChooserDialog(Integer num);
    }

    /**
     * The target must implement MmsAttachmentTypeChooserDialogListener, since onItemClick casts it
     * to that type.
     */
    public static MmsAttachmentTypeChooserDialogFragment newInstance(Fragment target) {
        MmsAttachmentTypeChooserDialogFragment theFragment = new MmsAttachmentTypeChooserDialogFragment();
        theFragment.setTargetFragment(target, 0);
        return theFragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag is already in the manager, so repeated taps
        // don't stack two dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflator, container, savedInstanceState);
        // Inflated without a parent; the dialog supplies the window the view goes into.
        View v = inflator.inflate(R.layout.mms_attachment_type_chooser_dialog_fragment, null, false);
        this.mList = (ListView) v.findViewById(R.id.list);
        getDialog().setTitle(getString(R.string.mms_attachment_type_chooser_title));
        // Window features must be requested before the dialog's
        // content is set.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the drawable for the left-icon feature requested in onCreateView.
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.mms_attach);
        this.mStrings.add(getString(R.string.mms_pick_photo_attachment));
        this.mImageIds.add(Integer.valueOf(R.drawable.mms_attach_pick_pic));
        // size() - 1 is the index of the row just added, so each code is keyed by the position
        // that row takes in the list.
        this.mChoicesMap.put(this.mStrings.size() - 1, MMS_PICK_PHOTO_CHOICE);
        if (canCaptureImage()) {
            this.mStrings.add(getString(R.string.mms_capture_photo_attachment));
            this.mImageIds.add(Integer.valueOf(R.drawable.mms_attach_take_pic));
            this.mChoicesMap.put(this.mStrings.size() - 1, MMS_CAPTURE_PHOTO_CHOICE);
        }
        this.mStrings.add(getString(R.string.mms_pick_video_attachment));
        this.mImageIds.add(Integer.valueOf(R.drawable.mms_attach_pick_vid));
        this.mChoicesMap.put(this.mStrings.size() - 1, MMS_PICK_VIDEO_CHOICE);
        if (canCaptureVideo()) {
            this.mStrings.add(getString(R.string.mms_capture_video_attachment));
            this.mImageIds.add(Integer.valueOf(R.drawable.mms_attach_rec_vid));
            this.mChoicesMap.put(this.mStrings.size() - 1, MMS_CAPTURE_VIDEO_CHOICE);
        }
        this.mStrings.add(getString(R.string.mms_pick_audio_attachment));
        this.mImageIds.add(Integer.valueOf(R.drawable.mms_attach_pick_audio));
        this.mChoicesMap.put(this.mStrings.size() - 1, MMS_PICK_AUDIO_CHOICE);
        if (canCaptureAudio()) {
            this.mStrings.add(getString(R.string.mms_capture_audio_attachment));
            this.mImageIds.add(Integer.valueOf(R.drawable.mms_attach_rec_audio));
            this.mChoicesMap.put(this.mStrings.size() - 1, MMS_CAPTURE_AUDIO_CHOICE);
        }
        this.mList.setAdapter(new CustomList(getActivity(), this.mStrings, this.mImageIds));
        this.mList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        ((MmsAttachmentTypeChooserDialogListener) getTargetFragment()).onFinishMmsAttachmentTypeChooserDialog(Integer.valueOf(this.mChoicesMap.get(position)));
        dismiss();
    }

    /**
     * Checks the system camera feature; both the capture-photo and capture-video rows depend on
     * it.
     */
    public boolean hasCamera() {
        return getActivity().getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    public boolean canCaptureVideo() {
        return hasCamera();
    }

    public boolean canCaptureImage() {
        return hasCamera();
    }

    /**
     * Audio capture has no hardware check, so its row is always listed.
     */
    public boolean canCaptureAudio() {
        return true;
    }

    /**
     * Draws each row from the two index-aligned lists it shares with the dialog.
     */
    private static class CustomList extends ArrayAdapter<String> {
        private final Activity mContext;
        private final ArrayList<Integer> mImageIds;
        private final ArrayList<String> mStrings;

        public CustomList(Activity context, ArrayList<String> strings, ArrayList<Integer> imageIds) {
            super(context, R.layout.mms_attachment_chooser_list_item, strings);
            this.mContext = context;
            this.mStrings = strings;
            this.mImageIds = imageIds;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a fresh row with no parent on every call and does not reuse the recycled
            // view passed in.
            View rowView = this.mContext.getLayoutInflater().inflate(R.layout.mms_attachment_chooser_list_item, null, true);
            ((TextView) rowView.findViewById(R.id.txt)).setText(this.mStrings.get(position));
            ((ImageView) rowView.findViewById(R.id.img)).setImageResource(this.mImageIds.get(position).intValue());
            return rowView;
        }
    }
}
