/*
 * Lets the user dial a phone number out into a running meeting, with the number and display name
 * typed in, taken from auto-complete or chosen with a contact picker. Requests go through the
 * AccessionMeetingInterface obtained when the service connects. Dial-out state and meeting status
 * arrive as broadcasts, and each dial-out state is passed to refreshUI, which locks the fields and
 * swaps the Dial Out and Cancel buttons while a dial-out is in progress. If the meeting has ended
 * when the service connects, or later turns idle, the activity returns RESULT_MEETING_HAS_ENDED
 * and finishes. A text watcher enables Dial Out only when a name is present and the number uses
 * allowed characters.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.frontend.ChooseContactNumberActivity;
import com.cysadex.contacts.frontend.PhoneNumberAutoCompleteAdapter;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.meeting.DialOut;
import com.cysadex.meeting.DialOutState;

import java.util.regex.Pattern;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingStatus;

/**
 * Activity for dialling out to external numbers during a meeting.
 * 
 * Allows the user to invite other callers to join the active meeting.
 */
public class DialOutActivity extends LoggedInActivity {
    private static final Logger sLog = new Logger(DialOutActivity.class);

    /**
     * Taken from the "meeting id" extra and used both to select dial-out broadcasts and for every
     * interface call.
     */
    private String mMeetingId;

    private Toolbar mToolbar;
    private TextView mStatusText;
    private AutoCompleteTextView mNumberField;
    private ImageButton mContactPicker;
    private EditText mDisplayNameField;
    private Button mDialOutButton;
    private Button mCancelButton;

    /**
     * Set in onServiceConnected; the dial-out and cancel handlers call through it.
     */
    private AccessionMeetingInterface mMeetingInterface;

    protected static final int REQUEST_CODE_PICK_IM_CONTACTS= 1;
    /**
     * Digits, hyphens, plus signs, parentheses and spaces only, and Pattern.matches needs the
     * whole string to match: "+44 (20) 123-4567" passes, "123x" fails.
     */
    private static final String REGEX_VALID_DIAL_OUT_NUMBER = "[\\d\\-+() ]+";
    private final CommPortalPhoneNumberUtil mFormatter =
            KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Registered in onCreate and unregistered in onDestroy, so broadcasts are handled even
        // while the activity is in the background.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cysadex.cp.Gamma.meeting.action.DIAL_OUT_STATE_CHANGE");
        filter.addAction("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE");
        registerReceiver(mBroadcastReceiver, filter);

        mMeetingId = getIntent().getStringExtra("meeting id");

        setContentView(R.layout.dial_out_activity);

        mToolbar = findViewById(R.id.dial_out_toolbar);
        mStatusText = findViewById(R.id.status_text);
        mNumberField = findViewById(R.id.number_field);
        mContactPicker = findViewById(R.id.contact_picker);
        mDisplayNameField = findViewById(R.id.display_name_field);
        // Both fields share one watcher, so an edit to either one recomputes whether Dial Out is
        // enabled.
        mNumberField.addTextChangedListener(mTextWatcher);
        mDisplayNameField.addTextChangedListener(mTextWatcher);
        mDialOutButton = findViewById(R.id.dial_out_button);
        mCancelButton = findViewById(R.id.cancel_button);

        setUpAutoComplete();

        // Pressing Done on the name field dials out only when the button is both enabled and
        // visible, matching what a tap could do; returning false otherwise lets the default Done
        // handling run.
        mDisplayNameField.setOnEditorActionListener((view, id, evt) -> {
            if (id == EditorInfo.IME_ACTION_DONE &&
                    mDialOutButton.isEnabled() &&
                    mDialOutButton.getVisibility() == View.VISIBLE) {
                onDialOutClicked(view);
                return true;
            }
            else {
                return false;
            }
        });
        setupToolbar();
    }

    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener((view) -> onBackPressed());
        // Under this branding the back arrow is removed; the listener stays set but has no icon to
        // tap.
        if (BrandingUtils.showVoWiFiSwitch()) {
            mToolbar.setNavigationIcon(null);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        sLog.d("onServiceConnected");
        super.onServiceConnected(className, service);
        mMeetingInterface = ((LocalBinderInterface) service).getMeetingInterface();

        // The check runs on each service connection, so an activity reopened after the meeting
        // ended closes at once.
        if (!mMeetingInterface.isInMeeting(mMeetingId)) {
            sLog.i("Finishing activity since meeting has ended onServiceConnected");
            // This result code tells the caller the meeting has ended. The receiver uses the same
            // code.
            setResult(InviteMeetingParticipantsActivity.RESULT_MEETING_HAS_ENDED);
            finish();
        } else {
            // getDialOut may return null when there is no dial-out yet; refreshUI then leaves the
            // screen as laid out.
            DialOut dialOut = mMeetingInterface.getDialOut(mMeetingId);
            refreshUI(dialOut);
        }
    }

    private void refreshUI(DialOut dialOut) {
        if (dialOut != null) {
            // Focus is dropped while the number is set and restored afterwards
            mNumberField.setFocusable(false);
            mNumberField.setText(dialOut.getNumber());
            mNumberField.setFocusable(true);

            mDisplayNameField.setText(dialOut.getDisplayName());
            refreshUI(dialOut.getState());
        }
    }

    private void refreshUI (DialOutState dialOutState) {
        // A null status text leaves the previous status shown, but the buttons and fields are
        // still updated below.
        String statusText = dialOutState.getStatusText(this);
        int statusColor = dialOutState.getStatusTextColor(this);
        if (statusText != null) {
            mStatusText.setText(statusText);
            mStatusText.setTextColor(statusColor);
            mStatusText.setTypeface(mStatusText.getTypeface(), Typeface.BOLD);
        }

        // Clearing both fields on SUCCESS fires the text watcher, which disables Dial Out until
        // new input is entered.
        if (DialOutState.IN_PROGRESS.equals(dialOutState)) {
            mCancelButton.setEnabled(true);
        } else if (DialOutState.CANCELLING.equals(dialOutState)) {
            mCancelButton.setEnabled(false);
        } else if (DialOutState.SUCCESS.equals(dialOutState)) {
            mNumberField.setText(null);
            mDisplayNameField.setText(null);
        }

        // For a state whose isInProgress is true, enable is false: both fields and the picker are
        // locked, Dial Out is hidden and Cancel is shown. CANCELLING also disables Cancel, so it
        // stays visible but cannot be pressed twice.
        boolean enable = !dialOutState.isInProgress();
        mNumberField.setFocusable(enable);
        mNumberField.setFocusableInTouchMode(enable);
        mNumberField.setEnabled(enable);
        mDisplayNameField.setFocusable(enable);
        mDisplayNameField.setFocusableInTouchMode(enable);
        mDisplayNameField.setEnabled(enable);
        mContactPicker.setEnabled(enable);

        // Toggle displayed buttons between Dial Out / Cancel
        mDialOutButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        mCancelButton.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void setUpAutoComplete() {
        sLog.d("setUpAutoComplete");
        PhoneNumberAutoCompleteAdapter adapter = new PhoneNumberAutoCompleteAdapter(this);

        mNumberField.setAdapter(adapter);
        // A suggestion chosen from the drop-down is turned into an SMS-style recipient from the
        // adapter's name and number at that position, then filled in like a picker result.
        mNumberField.setOnItemClickListener((parent, view, position, id) -> {
            IMRecipient chosenContact =
                    IMRecipient.fromSms(
                            adapter.getNameAtPosition(position),adapter.getNumberAtPosition(position), mFormatter);
            onRecipientSelected(chosenContact);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a picker result with RESULT_OK is used; a cancelled picker leaves both fields
        // unchanged.
        if(requestCode == REQUEST_CODE_PICK_IM_CONTACTS && resultCode == RESULT_OK) {
            sLog.user("Changed IM contact choices: ", intent);
            String number = intent.getStringExtra("com.cysadex.cp.Gamma.ContactNumber");
            IMRecipient selectedRecipient =
                    IMRecipient.fromSms(
                            intent.getStringExtra("com.cysadex.cp.Gamma.ContactNameKey"), number, mFormatter);
            onRecipientSelected(selectedRecipient);
        }
    }

    private void onRecipientSelected(IMRecipient imRecipient) {
        sLog.user("Selected participant from list: ", imRecipient);
        // Both values are formatted for display before they go into the fields, and setting them
        // fires the text watcher.
        String address = imRecipient.getAddressForDisplay(mFormatter);
        String name = imRecipient.getNameForDisplay(mFormatter);
        mNumberField.setText(address);
        mDisplayNameField.setText(name);
        // Focus moves to the name field so the user can adjust the name and press Done to dial.
        mDisplayNameField.requestFocus();
    }

    /**
     * Called when the user clicks the contact picker. Opens
     * ChooseContactNumberActivity to choose a contact number to dial out to.
     */
    public void onContactPickerClicked(View view) {
        sLog.user("Contact picker clicked");
        Intent i = new Intent(this, ChooseContactNumberActivity.class);
        startActivityForResult(i, REQUEST_CODE_PICK_IM_CONTACTS);
    }

    /**
     * The UI is not changed here; the fields and buttons change only through refreshUI, which runs
     * on service connection or on a DIAL_OUT_STATE_CHANGE broadcast for this meeting.
     */
    public void onDialOutClicked(View view) {
        sLog.user("Dial-out clicked");
        AnalyticsAgent.logEvent("Inviting participants to Meeting","From", "Dial out");
        mMeetingInterface.dialOut(
                mMeetingId,
                IMRecipient.forDialout(mDisplayNameField.getText().toString(),
                        mNumberField.getText().toString(), mFormatter));
    }

    /**
     * Only asks the interface to cancel; the Cancel button is disabled later, when a CANCELLING
     * state is passed to refreshUI.
     */
    public void onCancelClicked(View view){
        sLog.user("Cancel clicked");
        mMeetingInterface.cancelDialOut(mMeetingId);
    }

    /**
     * Enable the "Dial Out" button if both fields contain text and the number
     * matches REGEX_VALID_DIAL_OUT_NUMBER.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                int count) {
            // Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Both fields are read directly instead of using s, because this watcher is shared and
            // s is only the field that changed.
            boolean enable = 
                    (mNumberField.getText().length() > 0) 
                    && (mDisplayNameField.getText().length() > 0)
                    && Pattern.matches(REGEX_VALID_DIAL_OUT_NUMBER,
                            mNumberField.getText().toString());
            mDialOutButton.setEnabled(enable);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Nothing to do
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dial-out changes are filtered by meeting id, but meeting state changes below are
            // handled for any meeting.
            if ("com.cysadex.cp.Gamma.meeting.action.DIAL_OUT_STATE_CHANGE".equals(intent.getAction()) &&
                    mMeetingId.equals(intent.getStringExtra("meeting id"))) {

                DialOutState state = (DialOutState) intent.getSerializableExtra("dial-out state");
                sLog.i("Received dial-out state change broadcast, state: ", state);
                refreshUI(state);
                // Sets the broadcast's result code, which matters only to the sender of an ordered
                // broadcast.
                setResultCode(Activity.RESULT_CANCELED);
            }
            else if ("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE".equals(intent.getAction())) {
                MeetingStatus state = (MeetingStatus) intent.getSerializableExtra("meeting state");
                // Only IDLE counts as the meeting having ended; every other status is ignored.
                if (MeetingStatus.MEETING_STATUS_IDLE == state) {
                    sLog.i("Finishing activity since meeting has ended onReceive");
                    // Returns the same code that onServiceConnected uses, so the caller handles
                    // both ways of ending alike.
                    DialOutActivity.this.setResult(InviteMeetingParticipantsActivity.RESULT_MEETING_HAS_ENDED);
                    finish();
                }
            }
        }
    };
}
