/*
 * Shows an image attachment as a thumbnail in the composer, reusing the shared attachment view and
 * buttons. The factories set the arguments; onCreateView reads the image's rotation and asks
 * MmsUtils for a thumbnail sized by mmsAttachmentThumbnailSize, and the file name is always
 * hidden.
 */
package com.cysadex.im.mms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMProvider;

public class MmsImageAttachmentFragment extends AttachmentFragment {
    public static MmsImageAttachmentFragment newInstance(Context context, Uri attachmentUri) {
        MmsImageAttachmentFragment f = new MmsImageAttachmentFragment();
        f.initialise(context, attachmentUri);
        return f;
    }

    public static MmsImageAttachmentFragment newInstance(Uri attachmentUri, String mimeType, String fileName) {
        MmsImageAttachmentFragment f = new MmsImageAttachmentFragment();
        f.initialise(attachmentUri, fileName, mimeType);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // mAttachmentUri is only set once super.onCreateView has returned; the rotation read here
        // is passed on so the thumbnail is built with it.
        long rotation = IMProvider.getImageRotation(getActivity(), this.mAttachmentUri);
        // getDimension gives pixels as a float; the cast drops the fraction, so 96.5 becomes 96.
        Bitmap bitmap = MmsUtils.getImageThumbnail(getActivity(), this.mAttachmentUri, (int) getActivity().getResources().getDimension(R.dimen.mmsAttachmentThumbnailSize), rotation);
        // When no thumbnail can be made (null), the image area is hidden instead
        // of left empty.
        if (bitmap != null) {
            this.mThumbnail.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), bitmap));
            this.mThumbnail.setVisibility(View.VISIBLE);
        } else {
            this.mThumbnail.setVisibility(View.GONE);
        }
        this.mFilename.setVisibility(View.GONE);
        return v;
    }
}
