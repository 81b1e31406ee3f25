package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.JidDisplayResult;
import com.cysadex.im.frontend.IMChooserParent;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.IMViewParticipantsActivity;
import com.cysadex.im.frontend.SelectByIMFragment;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingCallback;
import com.cysadex.meeting.AccessionMeetingError;
import com.cysadex.meeting.AccessionMeetingInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingStatus;

/**
 * Activity to invite participants to a new meeting or
 * current meeting. Options to invite participants are
 * on this activity via a swipeable tab menu.
 */
public class InviteMeetingParticipantsActivity extends LoggedInActivity
                                               implements IMChooserParent,
                                                          AccessionMeetingCallback {
    private static final Logger sLog = new Logger(InviteMeetingParticipantsActivity.class);

    private static final String SAVED_MEETING_ID = "meetingId";
    private static final String SAVED_IN_MEETING = "inMeeting";
    private static final String SAVED_RECIPIENTS = "meetingInvitees";
    private static final String SAVED_TAB_INDEX = "tabIndex";

    private static final String PREF_RECIPIENTS = "meetingInvitees";

    private InviteByIMFragment mInviteByIMFragment;
    private InviteByUrlFragment mInviteByUrlFragment;
    private boolean mInMeeting;

    @BindView(R.id.meetings_screen_tabs)
    TabLayout tabLayout;
    @BindView(R.id.meetings_screen_view_pager)
    MeetingInviteViewPager viewPager;

    private InviteMeetingPagerAdapter pagerAdapter;

    private Button mInviteButton;
    private Toolbar toolbar;

    private String mMeetingID;
    private AccessionMeetingInterface mMeetingInterface;
    private AccessionMeetingHelper mAccessionMeetingHelper;

    // Saved meeting state restored from when we were shut down.
    private String mSavedMeetingId;
    private boolean mSavedInMeeting;
    private Bundle mSavedInstanceState;

    private IMLogoutReceiver mIMLogoutReceiver;

    private ArrayList<IMRecipient> mRecipientsFromContactPicker;

    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    static final int RESULT_MEETING_HAS_ENDED = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Kept for createTabs, which runs later from onServiceConnected, so it can restore the
        // recipient list and the selected tab.
        mSavedInstanceState = savedInstanceState;

        if ("com.cysadex.cp.Gamma.intent.action.MeetingInvite".equals(getIntent().getAction())) {
            AnalyticsAgent.logEvent("Adding Participant to Meeting", "From", "Accession Meeting Client");
        }

        // The saved ID and in-meeting flag are held aside rather than applied. onServiceConnected
        // uses them only when the engine reports no current meeting.
        if (savedInstanceState != null) {
            mSavedMeetingId = savedInstanceState.getString(SAVED_MEETING_ID);
            mSavedInMeeting = savedInstanceState.getBoolean(SAVED_IN_MEETING);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_meeting_participants);
        ButterKnife.bind(this);
        toolbar = findViewById(R.id.activity_create_meeting_toolbar);

        setupToolbar();
        OrientationUtils.maybeForcePortrait(this);
        mInviteButton = (Button) findViewById(R.id.invite_button);
        mInviteButton.setOnClickListener((view) -> onInviteToMeetingClicked());

        updateUI();

        mIMLogoutReceiver = new IMLogoutReceiver(this);
        // Both receivers registered here are unregistered in onDestroy.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mIMLogoutReceiver, new IntentFilter("com.cysadex.cp.Gamma.im.action.LOGOUT"));
        registerReceiver(mMeetingStateReceiver,
                new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE"));
    }

    /**
     * Once we have a meeting ID, notify the URL fragment as we have some data to display.
     */
    public void maybeNotifyInviteByUrlFragment() {
        sLog.d("maybeNotifyInviteByUrlFragment");
        // Called both from onServiceConnected and from onSuccess. It does nothing until the
        // fragment and the ID both exist.
        if (mInviteByUrlFragment != null && mMeetingID != null) {
            mInviteByUrlFragment.onMeetingCreated(mMeetingID, mInMeeting);
        }
    }

    /**
     * Check the user really wants to back out of creating this meeting,
     * then do a "super" call to take them back to the
     * previous activity.
     */
    @Override
    public void onBackPressed() {
        sLog.user("Back pressed");

        // Outside an ongoing meeting, backing out cancels the meeting created for this screen, so
        // the user confirms first. Inside one, leaving does not touch the meeting.
        if (!mInMeeting) {
            AlertDialog confirmBackDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.meeting_warn_user_destroy_meeting_title)
                    .setMessage(R.string.meeting_warn_user_destroy_meeting_body)
                    .setPositiveButton(R.string.meeting_warn_user_destroy_meeting_positive_button, (dialog, which) -> {
                        sLog.user("Cancelling meeting ", mMeetingID, " with processor ", mMeetingInterface);
                        if (mMeetingInterface != null) {
                            // The ID may still be null here if onSuccess has not arrived yet.
                            mMeetingInterface.cancelMeeting(mMeetingID);
                        }
                        if (mInviteByIMFragment != null) {
                            mInviteByIMFragment.clearAddressesWrapper();
                        }
                        super.onBackPressed();
                    }).create();
            confirmBackDialog.show();
        } else {
            FrontendUtils.hideSoftKeyboard(this);
            super.onBackPressed();
        }
    }

    @Override
    public void onViewContactPressed(IMRecipient recipient) {
        sLog.user("view contact pressed: ", recipient);

        // There are three cases: a group contact, a group chat room address, or a single contact.
        if (recipient.isGroupContact()) {
            new GroupContactHelper(this).startViewGroupContactActivity(recipient.getContactId(this), true);
        } else {
            String address = recipient.getAddress();
            if (GroupChatManager.isGroupChatRoomId(address)) {
                Intent viewGroupChatActivity =
                        new Intent(this, IMViewParticipantsActivity.class)
                                .putExtra("conversation id", address)
                                .putExtra("read only", true);
                this.startActivity(viewGroupChatActivity);
            } else { // Not a group chat
                IMHelper.viewContact(this,
                        new JidDisplayResult(
                                recipient.getNameForDisplay(mFormatter),
                                address,
                                recipient.getContactId(this)),
                        true, false, false);
            }
        }
    }

    @Override
    public void onAddContactPressed(String address) {
        // Required by IMChooserParent; it only logs an error.
        sLog.e("onAddContactPressed should never get called");
    }

    /**
     * Handle a click on the "Invite to Meeting" button.
     * This function gets attached to a click listener in onCreate.
     */
    private void onInviteToMeetingClicked() {
        sLog.user("Invite to meeting pressed");

        // Prevent the user from attempting to start or join a meeting in process
        if (mAccessionMeetingHelper != null && !mAccessionMeetingHelper.maybeShowInCallToast()) {
            if (mInviteByIMFragment != null && mAccessionMeetingHelper.areMeetingAndIMAllowed()) {
                if (mInviteByIMFragment.useCurrentContactTextWrapper()) {
                    // Until onSuccess supplies an ID, or the service connects, the user is only
                    // asked to wait.
                    if (mMeetingID != null && mMeetingInterface != null) {
                        // Group contacts are expanded into their members before inviting.
                        Set<IMRecipient> invitees = new GroupContactHelper(this).unpackRecipients(mInviteByIMFragment.getRecipients());
                        // Starting is blocked only when no invitees remain and
                        // checkForOfflineRecipients returns true. With at least one invitee, or
                        // with none and a false result, the meeting starts.
                        if (!(invitees.isEmpty() && mInviteByIMFragment.checkForOfflineRecipients())) {
                            startMeeting(invitees);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    }
                } else { // Move to the IM contacts tab.
                    // Index 0 is the IM tab when both tabs exist.
                    viewPager.setCurrentItem(0);
                }
            } else { // Invite via URL
                // This path is reached when no IM fragment exists or meeting with IM is not allowed.
                startMeeting();
            }
        }
    }

    /**
     * Setup the toolbar for the activity
     * and its close button.
     */
    private void setupToolbar() {
        // Attach the toolbar to the activity
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Set the toolbar title
        toolbar.setTitle(R.string.create_meeting);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);

        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        // Set the close icon used for the up button
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener((view) -> {
            onBackPressed();
        });
    }


    /**
     * Start the meeting with no explicitly invited
     * participants.
     */
    void startMeeting() {
        // The empty set still goes through inviteParticipants, so the meeting starts with nobody
        // invited.
        startMeeting(Collections.emptySet());
    }

    /**
     * Invite the given recipients to the meeting and
     * finish the activity.
     *
     * @param recipients Set of explicitly invited contacts.
     */
    void startMeeting(Set<IMRecipient> recipients) {
        // When the locked popup is shown, nothing is started and the activity stays open.
        if (mAccessionMeetingHelper!= null && !mAccessionMeetingHelper.maybeShowMeetingLockedPopup()) {
            sLog.d("Got meeting ID: " + mMeetingID + ", recipients: " + recipients + ", in meeting: " + mInMeeting);

            // For an ongoing meeting the button is left as it is, since the activity finishes
            // straight after.
            if (!mInMeeting) {
                // Disable the button while the meeting starts
                mInviteButton.setText(getString(R.string.starting_meeting));
                mInviteButton.setEnabled(false);
            }

            // Add any new recipients
            mMeetingInterface.inviteParticipants(mMeetingID, recipients);
            if (mInviteByIMFragment != null) {
                mInviteByIMFragment.clearAddressesWrapper();
            }
            // Clears the persisted list, which createTabs reads as a fallback, so later visits do
            // not pre-fill invitees already sent.
            Constants.remove(this, PREF_RECIPIENTS);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVED_MEETING_ID, mMeetingID);
        outState.putBoolean(SAVED_IN_MEETING, mInMeeting);
        // The tab index is restored only when IM capabilities are possible.
        outState.putInt(SAVED_TAB_INDEX, viewPager.getCurrentItem());

        if (mInviteByIMFragment != null) {
            // Copied into an ArrayList because putParcelableArrayList requires that type.
            ArrayList<IMRecipient> addresses = new ArrayList<IMRecipient>(mInviteByIMFragment.getRecipients());
            outState.putParcelableArrayList(SAVED_RECIPIENTS, addresses);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (mIMLogoutReceiver != null) {
            sLog.d("unregister logout receiver");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mIMLogoutReceiver);
        }

        unregisterReceiver(mMeetingStateReceiver);

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cleared so maybeNotifyInviteByUrlFragment no longer passes an ID after finishing.
        mMeetingID = null;
        super.finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        LocalBinderInterface engineBinder = (LocalBinderInterface) service;
        mMeetingInterface = engineBinder.getMeetingInterface();
        mAccessionMeetingHelper = new AccessionMeetingHelper(InviteMeetingParticipantsActivity.this,
                engineBinder,
                mailboxId);

        // Tabs are built before the meeting state is resolved, so the fragments exist when
        // updateUI and maybeNotifyInviteByUrlFragment run below.
        createTabs();

        if (mMeetingInterface == null) {
            sLog.e("No meeting interface on ", service);

            // Treat this as a failed meeting
            onFailure(AccessionMeetingError.UNKNOWN);
        } else if (mMeetingInterface.isCurrentMeeting()) {
            // In a current meeting
            sLog.i("User has chosen to invite contacts to ongoing meeting.");
            mInMeeting = true;
            mMeetingID = mMeetingInterface.getCurrentMeetingId();
            if (mMeetingID == null) {
                sLog.i("Finishing activity since meeting interface has returned null meeting ID");
                // Execution continues after finish(). updateUI and the URL fragment notification
                // below still run, and the button stays disabled because the ID is null.
                finish();
            }
        } else if (mSavedMeetingId != null) {
            // The activity was previously ended unexpectedly; restore the
            // state saved before that happened

            sLog.i("Restoring activity after previously being unexpectedly ended.");
            mInMeeting = mSavedInMeeting;
            mMeetingID = mSavedMeetingId;

            // Only a restored in-meeting session is checked for having ended. A restored new
            // meeting keeps its saved ID, and createMeeting is not called again.
            if (mInMeeting && !mMeetingInterface.isInMeeting(mMeetingID)) {
                sLog.i("Finishing activity since meeting has ended onServiceConnected");
                finish();
            }
        } else {
            sLog.i("Scheduling a new meeting.");
            // The result arrives later through onSuccess or onFailure on this activity.
            mMeetingInterface.createMeeting(this);
        }

        updateUI();
        if (mMeetingID != null) {
            // We already have a meeting ID, so enable the button now.
            // Otherwise onSuccess will enable it later.
            mInviteButton.setEnabled(true);
        }

        sLog.i("Got meeting ID:", mMeetingID);
        maybeNotifyInviteByUrlFragment();
    }

    /**
     * Fetch fragments into the tabs for the ViewPager.
     */
    private void createTabs() {
        if (mAccessionMeetingHelper != null && mAccessionMeetingHelper.areMeetingAndIMAllowed()) {
            boolean areImCapabilitiesPossible = IMHelper.shouldBeSignedIn(this);

            // Recipients are taken in this order: the contact picker result, then saved state or
            // the launch intent extra, then shared preferences if IM is possible.
            ArrayList<IMRecipient> recipients = mRecipientsFromContactPicker;

            if (recipients == null) {
                if (mSavedInstanceState != null) {
                    recipients = mSavedInstanceState.getParcelableArrayList(SAVED_RECIPIENTS);
                } else {
                    recipients = getIntent().getParcelableArrayListExtra("meeting invitees");
                }
            }

            if ((recipients == null) && areImCapabilitiesPossible) {
                recipients = IMHelper.getRecipientsFromSharedPrefs(this, PREF_RECIPIENTS);
            }

            // Fragments are created only once. A later service connection only reselects the tab.
            if (pagerAdapter == null) {
                pagerAdapter = new InviteMeetingPagerAdapter(getSupportFragmentManager(), this);

                // Create the fragments
                InviteByIMFragment imFragment = new InviteByIMFragment();
                imFragment.useTheseRecipients(recipients);
                pagerAdapter.addItem(imFragment);
                pagerAdapter.addItem(new InviteByUrlFragment());

                // Connect the viewPager to the PagerAdapter
                viewPager.setAdapter(pagerAdapter);

                // Stitch the ViewPager and the TabLayout
                tabLayout.setupWithViewPager(viewPager);

                // Indexes 0 and 1 are the IM and URL fragments, in the order they were added
                // above.
                mInviteByIMFragment = (InviteByIMFragment) pagerAdapter.getItem(0);
                mInviteByUrlFragment = (InviteByUrlFragment) pagerAdapter.getItem(1);

                setTabLayoutListener();
            }

            sLog.i("Checking which tab to display");

            // Without IM capability the URL tab at index 1 is always shown, whatever the saved
            // state or intent asks for.
            if (!areImCapabilitiesPossible) {
                viewPager.setCurrentItem(1);
            } else if (mSavedInstanceState != null) {
                viewPager.setCurrentItem(mSavedInstanceState.getInt(SAVED_TAB_INDEX));
            } else {
                // The extra's numbering is inverted against the pager. A value of 1, which is also
                // the default, selects index 0, the IM tab. Any other value selects index 1, the
                // URL tab.
                int tabNumber = getIntent().getIntExtra("meeting invite tab", Constants.MEETING_INVITE_IM_TAB);
                viewPager.setCurrentItem(tabNumber == Constants.MEETING_INVITE_IM_TAB ? 0 : 1);
            }
        } else {
            // In this branch the order is reversed: index 0 is the URL fragment and index 1 the IM
            // fragment. The adapter and both fragments are rebuilt on every call, unlike the
            // branch above.
            pagerAdapter = new InviteMeetingPagerAdapter(getSupportFragmentManager(), this);

            // Create the fragments
            mInviteByUrlFragment = new InviteByUrlFragment();
            mInviteByIMFragment = new InviteByIMFragment();

            pagerAdapter.addItem(mInviteByUrlFragment);
            pagerAdapter.addItem(mInviteByIMFragment);

            // Connect the viewPager to the PagerAdapter
            viewPager.setAdapter(pagerAdapter);

            // Stitch the ViewPager and the TabLayout
            tabLayout.setupWithViewPager(viewPager);

            FrontendUtils.hideSoftKeyboard(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Disable swiping on viewPager. Remove the first tab from the tab layout
            viewPager.setPagingEnabled(false);
            // With paging disabled the pager stays on index 0, and the first tab header is
            // removed.
            tabLayout.removeTabAt(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is checked before the request code, so any child activity returning it closes this
        // screen.
        if (RESULT_MEETING_HAS_ENDED == resultCode) {
            sLog.i("Finishing activity since meeting has ended onActivityResult");

            finish();
        } else if ((SelectByIMFragment.REQUEST_CODE_PICK_IM_CONTACTS == requestCode) && (Activity.RESULT_OK == resultCode)) {
            // Kept as well as applied, so createTabs prefers the picker result if the tabs are
            // built afterwards.
            mRecipientsFromContactPicker = data.getParcelableArrayListExtra("recipients");
            if (mInviteByIMFragment != null) {
                mInviteByIMFragment.useTheseRecipients(mRecipientsFromContactPicker);
            }
        }
    }

    /**
     * Update the invite button text and the toolbar title
     * based on the meeting state e.g. if this meeting has
     * been created explicitly by itself or as part of
     * joining the current meeting.
     */
    private void updateUI() {
        sLog.d("updateUI");
        if (mMeetingInterface != null) {
            if (mInviteByIMFragment != null) {
                int numRecipients = mInviteByIMFragment.getRecipients().size();
                setActionButtonText(numRecipients);
            } else {
                setActionButtonText(0);
            }

            if (mInMeeting) {
                toolbar.setTitle(R.string.invite_to_current_meeting);
            } else { // Not invited to a current meeting
                toolbar.setTitle(R.string.create_meeting_activity_title);
            }
        }
    }

    /**
     * Set the text shown on the action button based on
     * the meeting state and the number of recipients.
     *
     * @param numRecipients the number of participating recipients.
     */
    void setActionButtonText(int numRecipients) {
        if (mMeetingInterface != null && mInviteButton != null) {
            int topId;
            if (mInMeeting) {
                if (numRecipients > 0) {
                    topId = R.string.invite_to_meeting;
                } else {
                    topId = R.string.return_to_meeting;
                }
            } else {
                if (numRecipients > 0) {
                    topId = R.string.invite_and_start_meeting;
                } else {
                    topId = R.string.start_meeting;
                }
            }

            // numRecipients is passed as a format argument. Strings without a placeholder ignore
            // it.
            String buttonText = getString(topId, numRecipients);
            mInviteButton.setText(buttonText);
            sLog.d("button text: ", buttonText);
        }
    }

    @Override
    public void onSuccess(String meetingId) {
        sLog.i("Meeting ID is: ", meetingId);
        // The ID is stored before posting, so the posted block reads it. View work is posted to
        // the UI thread because this callback may arrive on another thread.
        mMeetingID = meetingId;
        runOnUiThread(() -> {
            mInviteButton.setEnabled(true);
            maybeNotifyInviteByUrlFragment();
        });
    }

    @Override
    public void onFailure(AccessionMeetingError error) {
        sLog.e("Failed to get Meeting ID ", error);
        Toast.makeText(this, getString(R.string.unable_to_create_meeting), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // All three are cleared, so clicks and button text stop using the engine until it
        // reconnects.
        mMeetingInterface = null;
        mMeetingID = null;
        mAccessionMeetingHelper = null;
        super.onServiceDisconnected(name);
    }

    /**
     * Add a listener to the tab elements for their selection state.
     */
    private void setTabLayoutListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Set the code depending on which tab element has been selected
                String tabName = String.valueOf(tab.getText());

                // This matches on the displayed tab title. Only titles exactly equal to these
                // literals change the soft input mode; any other title leaves it as it was.
                switch (tabName) {
                // If invite by Invite IM Contacts tab is selected, make the
                // keyboard visible and the IM recipient list to be shown
                case "Invite IM Contacts":
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;

                // If invite by Invite Others tab is selected, make the keyboard
                // hidden and the remaining urls to be shown
                case "Invite Others":
                    FrontendUtils.hideSoftKeyboard(InviteMeetingParticipantsActivity.this);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private final BroadcastReceiver mMeetingStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MeetingStatus meetingStatus = (MeetingStatus) intent.getSerializableExtra("meeting state");
            // Only an invite to an ongoing meeting closes on an idle status. A missing extra gives
            // null, which never equals IDLE, so it is ignored.
            if (mInMeeting && meetingStatus == MeetingStatus.MEETING_STATUS_IDLE) {
                sLog.i("Finishing activity since meeting has ended onReceive");
                finish();
            }
        }
    };

}
