/*
 * Collects a meeting ID and a participant name, then asks the background meeting service to join
 * that meeting. The activity binds to the service in onResume and unbinds in onPause. The
 * connection callback builds a helper from the binder and fills the name field. Until that
 * callback runs, the join button stays disabled, because canJoinMeeting requires a bound service.
 * Text edits, binding and each join step all re-evaluate the button through updateJoinButton. A
 * join either returns to a meeting already in progress, or sends a join action whose
 * ResultReceiver closes the screen on success and re-enables the button otherwise.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.EnhancedActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingHandler;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.meeting.AccessionMeetingUtils;

/**
 * Allows the user to join a meeting given a meeting ID, which may be
 * pre-filled from the launching intent.
 */
public class JoinMeetingActivity extends EnhancedActivity implements TextWatcher {
    static final Logger sLog = new Logger(JoinMeetingActivity.class);

    final ToastDisplayer mToaster = new ToastDisplayer(this);

    private EditText mParticipantEntry;
    EditText mMeetingIdEntry;
    private Button mJoinButton;
    private AccessionMeetingHelper mAccessionMeetingHelper;
    /**
     * Set true only in onServiceConnected and false only in onServiceDisconnected. canJoinMeeting
     * refuses while it is false.
     */
    private boolean mServiceBound;
    /**
     * Computed once in onCreate. When true, the name field is editable and its text is the name
     * used; otherwise getName uses the helper's display name.
     */
    private boolean mUserLoggedOut;
    private Toolbar toolbar;

    /**
     * Null until the service connects. It is set together with mAccessionMeetingHelper, so a
     * non-null interface means the helper exists too.
     */
    private AccessionMeetingInterface mMeetingInterface;
    /**
     * True from the moment a join request is sent until its result arrives. While it is set,
     * canJoinMeeting returns false, so the button and the keyboard Done action cannot send a
     * second request.
     */
    boolean mJoiningMeeting;

    private final ServiceConnection mAccessionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the service's binder implements LocalBinderInterface; any other binder would
            // throw ClassCastException here.
            LocalBinderInterface lbi = (LocalBinderInterface) binder;
            mMeetingInterface = lbi.getMeetingInterface();
            mAccessionMeetingHelper = new AccessionMeetingHelper(JoinMeetingActivity.this,
                                                                 lbi,
                                                                 MailboxId.get(JoinMeetingActivity.this, getIntent().getExtras()));
            sLog.i("onServiceConnected: ", name, ", ", binder, ", got interface ", mMeetingInterface);
            mServiceBound = true;
            // Runs on every connection, and onResume rebinds each time, so the name field is
            // refilled from the helper after each pause and resume.
            mParticipantEntry.setText(mAccessionMeetingHelper.getDisplayName());
            // This is the first point at which the button can become enabled, since mServiceBound
            // has just turned true.
            updateJoinButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sLog.i("onServiceDisconnected: ", name);
            // With these cleared, getName falls back to the typed text and canJoinMeeting returns
            // false.
            mMeetingInterface = null;
            mServiceBound = false;
            mAccessionMeetingHelper = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sLog.i("onCreate: ", getIntent());
        super.onCreate(savedInstanceState);
        OrientationUtils.maybeForcePortrait(this);

        // The keyboard is kept hidden on entry only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        setContentView(R.layout.join_meeting);

        // See if there is already a meeting ID provided in the intent
        String meetingId = AccessionMeetingUtils.getMeetingIdFromIntent(this, getIntent());
        // A null or empty ID means the user has to type one. For example, an intent carrying "123"
        // hides the entry field and shows "123" read-only instead.
        boolean isMeetingIdProvided = meetingId != null && meetingId.length() > 0;

        mMeetingIdEntry = findViewById(R.id.meeting_id_entry);
        mParticipantEntry = findViewById(R.id.participant_name_entry);
        mJoinButton = findViewById(R.id.join_meeting_button);
        toolbar = findViewById(R.id.join_meeting_toolbar);

        setupToolbar();

        // The entry field holds the ID even when hidden, because joinMeeting and canJoinMeeting
        // read the ID from it and not from the display view.
        mMeetingIdEntry.setText(meetingId);
        mMeetingIdEntry.setVisibility(isMeetingIdProvided ? View.GONE : View.VISIBLE);
        TextView meetingIdDisplayer = findViewById(R.id.meeting_id_display);
        meetingIdDisplayer.setVisibility(isMeetingIdProvided ? View.VISIBLE : View.GONE);
        meetingIdDisplayer.setText(meetingId);

        // Both fields share this activity as their watcher, so any edit in either one re-evaluates
        // the button.
        mParticipantEntry.addTextChangedListener(this);
        mMeetingIdEntry.addTextChangedListener(this);
        // The service is not bound yet at this point, so this call leaves the button disabled.
        updateJoinButton();

        // The keyboard's Done key on the name field joins only under the same conditions that
        // enable the button. Returning false otherwise leaves the event to the default handling.
        mParticipantEntry.setOnEditorActionListener((v, actionId, event) -> {
            sLog.user("Editor action pressed on participant entry: ", actionId);
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (canJoinMeeting()) {
                    joinMeeting("Done pressed on keyboard");
                    handled = true;
                }
            }

            return handled;
        });

        // Logged-in users take their name from the helper, so the field is shown but cannot be
        // clicked or focused.
        mUserLoggedOut = !MailboxId.loggedIn(this);
        mParticipantEntry.setVisibility(View.VISIBLE);
        mParticipantEntry.setClickable(mUserLoggedOut);
        mParticipantEntry.setFocusable(mUserLoggedOut);

        // The title and the URL hint swap places depending on whether the intent already supplied
        // an ID.
        findViewById(R.id.meeting_id_title).setVisibility(isMeetingIdProvided ? View.VISIBLE : View.GONE);
        findViewById(R.id.meeting_url_hint).setVisibility(isMeetingIdProvided ? View.GONE : View.VISIBLE);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.join_meeting_activity_title);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        // The back arrow is wrapped so its tint can be set, and navigation simply goes through
        // onBackPressed.
        Drawable icBack = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        DrawableCompat.setTint(icBack, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        toolbar.setNavigationIcon(icBack);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.bringToFront();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The typed name is saved before unbinding. The unbind pairs with the bindService call in
        // onResume.
        storeDisplayName();
        unbindService(mAccessionServiceConnection);
    }

    /**
     * Only logs. setIntent is not called, so getIntent and the fields keep the values from the
     * launch that created the activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sLog.i("onNewIntent: ", intent, " getIntent: ", getIntent());
    }

    @Override
    public void onResume() {
        sLog.i("onResume: ", getIntent());
        super.onResume();
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, AccessionService.class),
                    mAccessionServiceConnection, BIND_AUTO_CREATE);
    }

    private void storeDisplayName() {
        // Saves whatever text the field holds under a fixed key, whether or not the field is
        // editable.
        Constants.putString(this,
                            "accession meeting display name",
                            mParticipantEntry.getText().toString());
    }

    public void onJoinClicked(View v) {
        joinMeeting("Join clicked");
    }

    public void joinMeeting(String clickSrc) {
        // If the helper shows a toast for a call in progress, the join stops here. Before the
        // service connects there is no helper, so this check is skipped.
        if (mAccessionMeetingHelper != null && mAccessionMeetingHelper.maybeShowInCallToast()) {
            return;
        }

        storeDisplayName();

        // Read from the entry field even when it is hidden, which works because onCreate copied
        // the intent's ID into it.
        final String meetingId = mMeetingIdEntry.getText().toString();
        final String name = getName();

        sLog.user(clickSrc,
                  " - starting Meeting: ", meetingId,
                  " Name: ", name);

        // Asking again for the meeting already in progress brings that meeting back instead of
        // joining a second time.
        if (mMeetingInterface != null &&
            mMeetingInterface.isInMeeting(meetingId)) {
            sLog.i("Asked to join a meeting we are already in. Return to it.");
            startService(new Intent(this, AccessionService.class)
                             .setAction("com.cysadex.cp.Gamma.meetingaction.RETURN_TO_MEETING"));
            // Already in this meeting, so close this screen.
            performFinish();
        } else {
            // Setting the flag and refreshing the button disables it before any asynchronous work
            // starts.
            mJoiningMeeting = true;
            updateJoinButton();
            // Leave any current meeting first if required, then ask the service
            // to join the new one and report the result back here.
            AccessionMeetingUtils.leaveMeetingToJoinNewIfRequired(
                    this,
                    mMeetingInterface,
                    () -> startService(new Intent(this, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.meetingaction.JOIN_NEW_MEETING")
                            .putExtra("meeting id", meetingId)
                            .putExtra("participant name", name)
                            .putExtra("receiver", new ResultReceiver(new Handler())
                            {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData)
                                {
                                    // The result code is used as an ordinal into Result, so code 0
                                    // maps to its first constant. A code outside the enum's range
                                    // would throw.
                                    AccessionMeetingHandler.Result r = AccessionMeetingHandler.Result.values()[resultCode];
                                    sLog.i("Got join result ", r);
                                    // Success closes the screen and FAILURE_NO_PROCESSOR shows a
                                    // network error. Every other failure only re-enables the form
                                    // below.
                                    if (r.isSuccess())
                                    {
                                        performFinish();
                                    }
                                    else if (AccessionMeetingHandler.Result.FAILURE_NO_PROCESSOR == r)
                                    {
                                        mToaster.showToast(R.string.ERROR_NETWORK_ERROR, Toast.LENGTH_LONG);
                                    }

                                    // When the join meeting request is finished, bring up the keyboard again
                                    // after a short delay.
                                    final int KEYBOARD_DELAY = 150;
                                    // Posting on the entry view runs the call on the UI thread 150
                                    // ms later.
                                    mMeetingIdEntry.postDelayed(() ->
                                                                {
                                                                    showKeyboardOnCurrentFocus();
                                                                },
                                                                KEYBOARD_DELAY);
                                    // The flag is cleared on every result, success included, so
                                    // the button's state follows the remaining conditions again.
                                    mJoiningMeeting = false;
                                    updateJoinButton();
                                }
                            })));
        }
        // In the return-to-meeting branch this refreshes the button; in the join branch the button
        // was already disabled above.
        updateJoinButton();
    }

    @VisibleForTesting
    final void showKeyboardOnCurrentFocus() {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null if no view in the window has focus.
        inputManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    private String getName() {
        // For example, a logged-out user who typed "Ann" joins as "Ann". A logged-in user with the
        // service connected joins under the helper's name, whatever the field shows.
        return mUserLoggedOut || mMeetingInterface == null ?
                mParticipantEntry.getText().toString() : mAccessionMeetingHelper.getDisplayName();
    }

    @VisibleForTesting
    final void performFinish() {
        // Finish the whole task if this was the first activity, otherwise just this activity.
        if (getIntent().getBooleanExtra("com.cysadex.cp.Gamma.IsFirstActivity", false)) {
            AccessionMeetingUtils.finishTask(this);
        } else {
            finish();
        }
    }

    private boolean canJoinMeeting() {
        String name = getName();
        // All five conditions must hold. For example, with the service bound and the name "Ann"
        // but an empty ID field, this returns false.
        return mServiceBound &&
               name != null &&
               name.length() > 0 &&
               mMeetingIdEntry.getText().length() > 0 &&
               !mJoiningMeeting;
    }

    @VisibleForTesting
    final void updateJoinButton() {
        mJoinButton.setEnabled(canJoinMeeting());
    }

    @Override
    public void onTextChanged(CharSequence s,
                              int start,
                              int before,
                              int count) {
        // Fires on any edit in either field.
        updateJoinButton();
    }

    /**
     * The empty bodies are required by TextWatcher; only onTextChanged is used.
     */
    @Override
    public void beforeTextChanged(CharSequence s,
                                  int start,
                                  int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
