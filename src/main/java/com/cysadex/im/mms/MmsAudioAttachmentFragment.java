/*
 * Shows an audio attachment in the composer: it builds the shared attachment view, relabels the
 * view button to play, shows a fixed audio image and shows the file name when the content resolver
 * reports one. Instances come from the two factories, which set the arguments before onCreateView
 * reads them.
 */
package com.cysadex.im.mms;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMProvider;

public class MmsAudioAttachmentFragment extends AttachmentFragment {
    public static MmsAudioAttachmentFragment newInstance(Context context, Uri attachmentUri) {
        MmsAudioAttachmentFragment f = new MmsAudioAttachmentFragment();
        f.initialise(context, attachmentUri);
        return f;
    }

    public static MmsAudioAttachmentFragment newInstance(Uri attachmentUri, String mimeType, String fileName) {
        MmsAudioAttachmentFragment f = new MmsAudioAttachmentFragment();
        f.initialise(attachmentUri, fileName, mimeType);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super must run first, because it reads the arguments into mAttachmentUri and finds the
        // buttons and views used below.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.mViewButton.setText(getActivity().getString(R.string.mms_attachment_play_button));
        this.mThumbnail.setBackgroundResource(R.drawable.mms_audio_clipped);
        this.mThumbnail.setVisibility(View.VISIBLE);
        String filename = IMProvider.filenameFromUri(getActivity().getContentResolver(), this.mAttachmentUri);
        if (filename != null) {
            this.mFilename.setText(filename);
            this.mFilename.setVisibility(View.VISIBLE);
        } else {
            this.mFilename.setVisibility(View.GONE);
        }
        return v;
    }
}
