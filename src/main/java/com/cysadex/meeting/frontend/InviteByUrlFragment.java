/*
 * Runs the share-by-URL page of the invite screen, offering email, copy-URL and dial-out actions
 * for one meeting ID. The ID arrives through onMeetingCreated, which may run before or after the
 * view is inflated. When the view already exists the buttons are enabled at once; otherwise the
 * isMeetingCreated flag makes onCreateView enable them later. The email and copy actions go
 * through an AccessionMeetingHelper that is built only once the service connects.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

/**
 * Fragment implementation dealing with URL meeting invites
 */
public class InviteByUrlFragment extends LoggedInFragment
{
    private static final Logger sLog = new Logger(InviteByUrlFragment.class);
    /**
     * Delay before the copy button's label reverts: 5000 ms, that is 5 seconds.
     */
    private static final int COPY_TO_CLIPBOARD_BUTTON_TIMEOUT = 5000; // ms
    private String mMeetingID;

    private Context mContext;

    /**
     * Blocks repeat copies while the button shows its "copied" label; it is cleared when the label
     * resets.
     */
    private boolean mCopiedToClipboard;
    private boolean mInMeeting;

    private InviteMeetingParticipantsActivity mParentActivity;
    private AccessionMeetingHelper mMeetingHelper;

    // If the meeting is being created when the fragment is being
    // created, enable the buttons.
    private boolean isMeetingCreated;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_invite_by_url, container, false);
        // Each new view starts with the button able to copy again.
        mCopiedToClipboard = false;

        // Show dial-out options only if enabled.
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        View dialOutContentView = mView.findViewById(R.id.dial_out_content);
        // The dial-out section is removed from the layout (GONE) rather than just hidden when
        // branding does not allow dial-out.
        dialOutContentView.setVisibility(
                brandingUtils.isDialOutAllowed() ? View.VISIBLE : View.GONE);

        mView.findViewById(R.id.send_email_button).setOnClickListener(view -> {
            onSendEmailClicked();
        });
        mView.findViewById(R.id.copy_url_button).setOnClickListener(view -> {
            onCopyUrlClicked();
        });
        mView.findViewById(R.id.dial_out_button).setOnClickListener(view -> {
            onDialOutClicked();
        });

        // Applies a meeting ID that arrived while there was no view, then clears the flag so the
        // enable step runs only once per notification.
        if (isMeetingCreated)
        {
            enableButtons(mInMeeting);
            isMeetingCreated = false;
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mParentActivity = (InviteMeetingParticipantsActivity)getActivity();
        mContext = getActivity();

        // Called only after mParentActivity and mContext have been assigned above.
        mParentActivity.maybeNotifyInviteByUrlFragment();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        super.onServiceConnected(name, service);
        // The helper needs the binder from the service connection, so the email and copy actions
        // depend on this having run.
        mMeetingHelper = new AccessionMeetingHelper(getActivity(), (LocalBinderInterface) service, mMailboxId);
    }


    private void onSendEmailClicked()
    {
        sLog.user("Send Invite via Email clicked");
        mMeetingHelper.sendInviteEmail(mMeetingID);
    }

    private void onCopyUrlClicked()
    {
        // If clicked multiple times, ignore it.
        if (!mCopiedToClipboard)
        {
            sLog.user("Copy Meeting URL clicked");
            mMeetingHelper.copyToClipboard(mMeetingID);
            mCopiedToClipboard = true;
            Button copyUrlButton = (Button) mView.findViewById(R.id.copy_url_button);
            copyUrlButton.setText(getString(R.string.meeting_copy_url_button_clicked));

            // Reset the button text after 5 seconds
            Handler handler = new Handler();
            // Reverts the label 5 seconds later on a Handler created on the thread that handled
            // the click.
            handler.postDelayed(() -> {
                // Check that the fragment hasn't been deleted, in which case
                // getString() can cause a crash
                if (isAdded())
                {
                    copyUrlButton.setText(getString(R.string.meeting_copy_url_button));
                    // The flag is cleared only when the fragment is still added; otherwise it
                    // stays true.
                    mCopiedToClipboard = false;
                }
            }, COPY_TO_CLIPBOARD_BUTTON_TIMEOUT);
        }
    }

    private void onDialOutClicked()
    {
        sLog.user("Dial-out clicked");
        // Starts DialOutActivity with request code 0, carrying the meeting ID as an extra.
        startActivityForResult(new Intent(mContext, DialOutActivity.class)
                                       .putExtra("meeting id", mMeetingID),
                               0);
    }

    // Called when the meeting has been created
    public void onMeetingCreated(String meetingID, boolean inMeeting)
    {
        sLog.i("Meeting is created with ID ", meetingID, ", enabling buttons");
        mMeetingID = meetingID;
        mInMeeting = inMeeting;
        // Set even when the view exists, so a view inflated later re-applies the enabled state.
        isMeetingCreated = true;

        // A null view means inflation has not happened yet, and onCreateView enables the buttons
        // instead.
        if (mView != null)
        {
            enableButtons(inMeeting);
        }
    }

    private void enableButtons(boolean inMeeting)
    {
        mView.findViewById(R.id.send_email_button).setEnabled(true);
        mView.findViewById(R.id.copy_url_button).setEnabled(true);
        // Email and copy are always enabled once a meeting exists, but dial-out is enabled only in
        // a meeting, and the info text explains which case applies.
        mView.findViewById(R.id.dial_out_button).setEnabled(inMeeting);
        ((TextView)mView.findViewById(R.id.dial_out_info_text))
                .setText(inMeeting ? R.string.meeting_dial_out_info
                                   : R.string.meeting_dial_out_disabled_text);
    }
}
