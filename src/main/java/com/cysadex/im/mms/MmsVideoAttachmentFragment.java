/*
 * Shows a video attachment. The superclass builds the shared attachment view, and this class then
 * relabels the view button for playing. It uses a frame of the video as the thumbnail, or the
 * video icon when no frame can be read, and shows the file name when the content resolver can give
 * one. Both factories run initialise before returning the fragment, so that setup is done before
 * any onCreateView call.
 */
package com.cysadex.im.mms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMProvider;

public class MmsVideoAttachmentFragment extends AttachmentFragment {
    public static MmsVideoAttachmentFragment newInstance(Context context, Uri attachmentUri) {
        MmsVideoAttachmentFragment f = new MmsVideoAttachmentFragment();
        f.initialise(context, attachmentUri);
        return f;
    }

    /**
     * This factory takes the mime type before the file name but passes the file name before the
     * mime type to initialise, so callers must keep to this parameter order.
     */
    public static MmsVideoAttachmentFragment newInstance(Uri attachmentUri, String mimeType, String fileName) {
        MmsVideoAttachmentFragment f = new MmsVideoAttachmentFragment();
        f.initialise(attachmentUri, fileName, mimeType);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.mViewButton.setText(getActivity().getString(R.string.mms_attachment_play_button));
        // A frame of the video is the thumbnail; the video icon stands in when none can be read.
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getActivity(), this.mAttachmentUri);
            // Called with no time, the retriever picks a representative frame itself. It may also
            // return null, which leads to the video icon just as a thrown exception does.
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            sLog.w("No frame for video thumbnail of ", this.mAttachmentUri);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                sLog.w("Failed to release the video reader");
            }
        }
        if (frame != null) {
            // getDimension gives pixels as a float, and the cast truncates it (95.6 becomes 95)
            // before it is passed to MmsUtils.fitToMaxEdge as the edge limit.
            int maxEdge = (int) getActivity().getResources().getDimension(R.dimen.mmsAttachmentThumbnailSize);
            this.mThumbnail.setBackgroundDrawable(
                new BitmapDrawable(getActivity().getResources(), MmsUtils.fitToMaxEdge(frame, maxEdge)));
        } else {
            this.mThumbnail.setBackgroundResource(R.drawable.mms_video_normal);
        }
        this.mThumbnail.setVisibility(View.VISIBLE);
        String filename = IMProvider.filenameFromUri(getActivity().getContentResolver(), this.mAttachmentUri);
        if (filename != null) {
            this.mFilename.setText(filename);
            this.mFilename.setVisibility(View.VISIBLE);
        } else {
            // With no name from the resolver the view is set to GONE, not hidden, so it takes no
            // space in the layout.
            this.mFilename.setVisibility(View.GONE);
        }
        return v;
    }
}
