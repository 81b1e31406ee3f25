/*
 * Shows one attachment in a message composer with view, remove and replace buttons, and keeps its
 * URI, file name and MIME type in the fragment arguments under the keys uri, fileName and
 * mimeType. Callers fill the arguments through initialise or setArgsAndTarget before the view is
 * built; onCreateView then copies them into fields and wires the buttons. Remove and replace go to
 * the target fragment as a TextSender, while saveToDraft copies outside attachments into draft
 * storage and records the three values in shared preferences.
 */
package com.cysadex.im.mms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.IMProvider;
import com.cysadex.im.frontend.TextSender;
import com.cysadex.log.Logger;

public class AttachmentFragment extends LoggedInFragment {
    protected static final Logger sLog = new Logger(AttachmentFragment.class);
    /**
     * While true, all three buttons are disabled; it changes only through
     * setCurrentlyAddingAttachment.
     */
    private boolean mCurrentlyAddingAttachment;
    protected String mAttachmentFileName;
    protected String mAttachmentMimeType;
    protected Uri mAttachmentUri;
    protected Button mRemoveButton;
    protected Button mReplaceButton;
    protected Button mViewButton;
    protected ImageView mThumbnail;
    protected ImageView mIcon;
    protected TextView mFilename;

    /**
     * Derives the MIME type and file name from the URI through the content resolver, then stores
     * them as arguments through the three-value overload.
     */
    public void initialise(Context context, Uri attachmentUri) {
        String mimeType = AttachmentType.mimeTypeFromUri(context, attachmentUri);
        initialise(attachmentUri, IMProvider.filenameFromUri(context.getContentResolver(), attachmentUri), mimeType);
    }

    /**
     * Only sets arguments; the fields stay unset until refreshAttachmentDetails runs from
     * onCreateView or setCurrentlyAddingAttachment.
     */
    public void initialise(Uri attachmentUri, String fileName, String mimeType) {
        Bundle args = new Bundle();
        args.putString("uri", attachmentUri.toString());
        args.putString("mimeType", mimeType);
        args.putString("fileName", fileName);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reads the arguments before any view exists, so they must already be set; subclasses use
        // mAttachmentUri right after this method returns.
        refreshAttachmentDetails();
        View view = inflater.inflate(R.layout.mms_attachment_fragment, container, false);
        this.mViewButton = (Button) view.findViewById(R.id.attachment_view_button);
        this.mRemoveButton = (Button) view.findViewById(R.id.attachment_remove_button);
        this.mReplaceButton = (Button) view.findViewById(R.id.attachment_replace_button);
        this.mThumbnail = (ImageView) view.findViewById(R.id.mms_composer_attachment_image);
        this.mIcon = (ImageView) view.findViewById(R.id.mms_composer_attachment_icon);
        this.mFilename = (TextView) view.findViewById(R.id.mms_composer_attachment_file);
        // Applies the current adding state now that the buttons have been looked up.
        checkButtonsEnabled();
        // Each button is wired only when findViewById found it in the inflated layout.
        if (this.mViewButton != null) {
            this.mViewButton.setOnClickListener(v -> {
                sLog.user("Clicked attachment view button");
                viewButtonClicked();
            });
        }
        if (this.mRemoveButton != null) {
            this.mRemoveButton.setOnClickListener(v -> {
                sLog.user("Clicked attachment remove button");
                removeButtonClicked();
            });
        }
        if (this.mReplaceButton != null) {
            this.mReplaceButton.setOnClickListener(v -> {
                sLog.user("Clicked attachment replace button");
                replaceButtonClicked();
            });
        }
        return view;
    }

    public Uri getAttachmentUri() {
        return this.mAttachmentUri;
    }

    public String getAttachmentFileName() {
        return this.mAttachmentFileName;
    }

    public String getAttachmentMimeType() {
        return this.mAttachmentMimeType;
    }

    public void viewButtonClicked() {
        viewAttachment(getActivity(), this.mAttachmentUri);
    }

    public void replaceButtonClicked() {
        getTextSender().replaceAttachment();
    }

    public void removeButtonClicked() {
        getTextSender().removeAttachment();
    }

    public void beenRemoved() {
    }

    /**
     * The target fragment set by setArgsAndTarget must be a TextSender, or this cast throws
     * ClassCastException.
     */
    private TextSender getTextSender() {
        return (TextSender) getTargetFragment();
    }

    public static void viewAttachment(Activity activity, Uri uri) {
        viewUri(activity, uri, R.string.mms_attachment_cannot_be_viewed);
    }

    /**
     * Hides the keyboard, then asks the system to open the URI with read permission granted; when
     * no app can handle it, the given string resource is shown as a long toast.
     */
    public static void viewUri(Activity activity, Uri uri, int errorMessageRsrc) {
        FrontendUtils.hideSoftKeyboard(activity);
        Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
        // This lets the viewing app read the content URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            new ToastDisplayer(activity).showToast(errorMessageRsrc, Toast.LENGTH_LONG);
        }
    }

    /**
     * Same arguments as initialise, plus the target that receives replace and remove requests;
     * request code 0 is not read in this class.
     */
    public void setArgsAndTarget(Uri attachmentUri, String attachmentFileName, String mimeType, Fragment target) {
        setTargetFragment(target, 0);
        Bundle args = new Bundle();
        args.putString("uri", attachmentUri.toString());
        args.putString("mimeType", mimeType);
        args.putString("fileName", attachmentFileName);
        setArguments(args);
    }

    /**
     * Copies the attachment into draft storage unless its URI already starts with one of the
     * provider's three attachment URIs, then writes uri, mimeType and fileName to the editor under
     * draft keys. The caller is left to commit or apply the editor.
     */
    public void saveToDraft(Context context, SharedPreferences.Editor editor, String draftId) {
        String attachmentUriString = getArguments().getString("uri");
        if (!(attachmentUriString == null || attachmentUriString.startsWith(String.valueOf(IMProvider.ATTACHMENT_FOR_DRAFT_CONTENT_URI)) || attachmentUriString.startsWith(String.valueOf(IMProvider.ATTACHMENT_FOR_IM_CONTENT_URI)) || attachmentUriString.startsWith(String.valueOf(IMProvider.ATTACHMENT_CONTENT_URI)))) {
            // When storage is full nothing is copied and the original URI is saved; context must
            // be an Activity for the UI-thread toast cast.
            if (IMProvider.attachmentStorageIsFull(context)) {
                sLog.w("Attachment storage is full!");
                ((Activity) context).runOnUiThread(() -> new ToastDisplayer(context).showToastTop(R.string.attachment_storage_full_for_send, Toast.LENGTH_LONG));
            } else {
                Uri draftUri = IMProvider.addAttachmentForDraft(context, Uri.parse(attachmentUriString), getArguments().getString("fileName"), getArguments().getString("mimeType"), draftId);
                // A failed copy also keeps the original URI.
                if (draftUri != null) {
                    attachmentUriString = draftUri.toString();
                }
                sLog.i("Saved draft: ", draftId, " with attachment:", attachmentUriString);
            }
        }
        // Writing the URI back means a later save sees the draft URI and skips the copy.
        getArguments().putString("uri", attachmentUriString);
        editor.putString("draftAttachmentUri", getArguments().getString("uri"));
        editor.putString("draftAttachmentMimeType", getArguments().getString("mimeType"));
        editor.putString("draftAttachmentFileName", getArguments().getString("fileName"));
    }

    /**
     * Re-reads the arguments first so the fields follow any argument change made after the view
     * was built.
     */
    public void setCurrentlyAddingAttachment(boolean currentlyAddingAttachment) {
        this.mCurrentlyAddingAttachment = currentlyAddingAttachment;
        refreshAttachmentDetails();
        checkButtonsEnabled();
    }

    private void refreshAttachmentDetails() {
        this.mAttachmentUri = Uri.parse(getArguments().getString("uri"));
        this.mAttachmentFileName = getArguments().getString("fileName");
        this.mAttachmentMimeType = getArguments().getString("mimeType");
    }

    /**
     * Posts to the UI thread so it can be called from any thread; does nothing when the fragment
     * has no activity, and skips buttons that were not found.
     */
    private void checkButtonsEnabled() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                for (Button button : new Button[]{this.mViewButton, this.mRemoveButton, this.mReplaceButton}) {
                    if (button != null) {
                        button.setEnabled(!this.mCurrentlyAddingAttachment);
                    }
                }
            });
        }
    }
}
