package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.EmergencyCallUtils;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.OutgoingType;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.common.AgedLocation;
import com.cysadex.common.Banana;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.CommonPreferences;
import com.cysadex.common.Constants;
import com.cysadex.common.LocationUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.ctd.MyPhones;
import com.cysadex.ctd.frontend.CTDCallStatusActivity;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.Logger;
import com.cysadex.permissions.AppPermission;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.vm.exceptions.AccountException;

import java.util.Arrays;

import org.koin.java.KoinJavaComponent;

/**
 * Handles making Native, VOIP and CTD calls.
 * 
 * The target number is normally supplied in the android.intent.extra.PHONE_NUMBER
 * intent field. A native dialler may instead launch the call by sending an
 * android.intent.action.CALL_PRIVILEGED intent with the target number as the
 * scheme-specific part of a URI - i.e. dialling 5103535 triggers an intent to
 * "tel:5103535".
 */
public class MakeCallActivity extends LoggedInActivity
{
    private static final Logger sLog = new Logger(MakeCallActivity.class);

    // Use this result code to help inform calling applications of the result of the call
    public static final int RESULT_DID_NOT_MAKE_CALL = RESULT_FIRST_USER + 0;
    public static final String EXTRA_OUTGOING_CALL_TYPE = "outgoing_call_type";
    public static final String EXTRA_CALL_FROM = "calling_from";
    public static final String EXTRA_NUMBER = "android.intent.extra.PHONE_NUMBER";
    public static final String EXTRA_DISPLAY_STRING = "display_string";
    public static final String EXTRA_LOOKUP_URI = "lookup_uri";
    public static final String EXTRA_FORMAT_BEFORE_DIAL = "format_before_dial";
    /**
     * Preference key under which makeCall stores the last number it dialled, after any E.164
     * formatting and with post-dial digits kept.
     */
    public static final String PREF_LAST_TARGET_NUMBER = "last target number";

    /**
     * Set in onServiceConnected, where an intent extra overrides the account setting. makeCall may
     * switch it to MOBILE for a native-only number.
     */
    OutgoingType mOutgoingCallType;
    protected MessageListInterface mMessageListInterface;

    private CallHelper mCallHelper;
    private final ContactNumberUtils mContactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    private final PermissionsHelper mPermissionsHelper = new PermissionsHelper(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Before we call super.onCreate, we need to add a MailboxId extra to the intent if
        // we don't have one.
        Intent i = getIntent();
        if (!getIntent().hasExtra("com.cysadex.cp.Gamma.MailboxId"))
        {
            // Uses the stored mailbox id, with 1 as the default when none is stored.
            long mailboxId = Constants.getLong(this, "com.cysadex.cp.Gamma.MailboxId", 1);
            i.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
        }
        super.onCreate(savedInstanceState);
        mCallHelper = new CallHelper(this, mailboxId);
    }

    /**
     * The call is only attempted once the service is bound, because choosing the call type needs
     * accountInterface. If neither source gives a call type, the activity finishes without placing
     * a call.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);

        ContentValues mailboxData = accountInterface.getMailboxData(mailboxId);

        mMessageListInterface = ((LocalBinderInterface) service).getMessageListInterface();

        // An explicit call type on the intent takes precedence over the account's configured type.
        if (getIntent().hasExtra(EXTRA_OUTGOING_CALL_TYPE))
        {
            OutgoingType callType =
                    (OutgoingType) getIntent().getSerializableExtra(EXTRA_OUTGOING_CALL_TYPE);
            sLog.i("Got outgoing calling type ", callType, " override on intent extra");
            mOutgoingCallType = callType;
        }
        else if (mailboxData != null)
        {
            // If the lookup throws, the exception handles itself and mOutgoingCallType may stay
            // null, so the check below finishes the activity.
            try
            {
                mOutgoingCallType = accountInterface.getOutgoingType(mailboxId);
            }
            catch (AccountException e)
            {
                e.handle(this);
            }

            sLog.d("Outgoing call type: ", mOutgoingCallType);
        }

        if (mOutgoingCallType == null)
        {
            finish();
            return;
        }

        makeCall(true);
    }

    /**
     * Builds the Bundle that the VoIP ResultReceiver in makeCall reads, with the error code under
     * the key "err".
     */
    public static Bundle createMakeCallResultBundle(String errorCode)
    {
        Bundle result = new Bundle();
        result.putString("err", errorCode);
        return result;
    }

    /**
     * Returns a fix only when location permission is held and the fix passes isRecent(120) and
     * isAccurate(500). Otherwise it returns null.
     */
    private Location getLocation()
    {
        sLog.i("Retrieving location");
        if (mPermissionsHelper.haveRequiredPermissions(Arrays.asList(AppPermission.ACCESS_COARSE_LOCATION,
                AppPermission.ACCESS_FINE_LOCATION)))
        {
            AgedLocation location = LocationUtils.getLocation(this);
            if (location != null &&
                location.isRecent(120) &&
                location.isAccurate(500))
            {
                return location.getLocation();
            }
            sLog.e("User attempting to make an emergency call with location data, but we don't "
                   + "have location permissions. Ommiting location data");
        }
        return null;
    }

    /**
     * Attempt to make call over the specified outgoing call type.
     */
    void makeCall(final boolean tryOtherNetwork)
    {
        sLog.i("Making call of type: ", mOutgoingCallType);
        Intent intent = getIntent();
        String number = null;

        // When calls are blocked, finish without calling setResult, so the caller gets the default
        // RESULT_CANCELED.
        if (Banana.blocked(this, Banana.Peel.CALLS))
        {
            finish();
            return;
        }

        sLog.d("Intent is ", intent);
        if (intent.getExtras() != null)
        {
            for (String key : intent.getExtras().keySet())
            {
                sLog.d(key, ": ", intent.getExtras().get(key));
            }
        }

        // get the target number
        if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))
        {
            sLog.d("number uri is ", intent.getDataString());
            // The number is the scheme-specific part of the data URI, e.g. "tel:5103535" gives
            // "5103535".
            number = intent.getData().getSchemeSpecificPart();
            sLog.d("number is ", number);
            // Tags the source so the "Make call" analytics event reports the native dialer.
            intent.putExtra(EXTRA_CALL_FROM, "NATIVEDIALER");
        }
        else
        {
            // This is null when the extra is absent.
            number = intent.getStringExtra(EXTRA_NUMBER);
        }

        String displayString = intent.getStringExtra(EXTRA_DISPLAY_STRING);
        Uri lookupURI = (Uri) intent.getParcelableExtra(EXTRA_LOOKUP_URI);

        // Format the number before we dial it, if we have been asked to or if native voice
        // is allowed.
        if (intent.getBooleanExtra(EXTRA_FORMAT_BEFORE_DIAL, false) ||
                accountInterface.isNativeVoiceAllowed(mailboxId))
        {
            // Post-dial characters are split off so that only the network portion is formatted,
            // then reattached unchanged. For example, "5103535,123" splits into "5103535" and
            // ",123".
            String postDialStr = PhoneNumberUtils.extractPostDialPortion(number);
            String networkPortion = PhoneNumberUtils.extractNetworkPortion(number);
            number = mFormatter.formatNumberAsE164(networkPortion) + postDialStr;
            sLog.i("Formatted number before dialling ", number);
        }

        // Store the most recently-called number.
        CommonPreferences.putString(this, PREF_LAST_TARGET_NUMBER, number);

        // If it is a native-only number then switch to making a native call.
        if (mCallHelper.isNativeOnlyNumber(number))
        {
            sLog.i("Native only number: ", number);
            SoftphoneStatusIntent.SoftphoneStatusMailbox status =
                    (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().
                    triggered(this);
            RegistrationStateListener.RegistrationState registrationState = status.getState();
            sLog.i("Registration state is ", registrationState);
            RegistrationStateListener.RegistrationState activeState =
                    RegistrationStateListener.RegistrationState.ACTIVE;

            if (NativeTelephonyUtils.supportsTelephony(this) &&
                EmergencyCallUtils.hasSIM())
            {
                sLog.i("Using SIM in native dialer to make emergency call");
            }
            else
            {
                sLog.i("Using native dialer to make emergency call");
            }
            sLog.i("Using native dialer");
            // A native-only number never goes over VoIP or CTD, whatever type was configured; a
            // toast tells the user.
            mOutgoingCallType = OutgoingType.MOBILE;
            new ToastDisplayer(this).showToast(R.string.native_number_toast, Toast.LENGTH_SHORT);
        }

        // Every call branch is gated here. If the call cannot complete, nothing is dialled and the
        // result is RESULT_DID_NOT_MAKE_CALL.
        if (mOutgoingCallType.canCallCurrentlyComplete(loggedInHelper))
        {
            if (mOutgoingCallType == OutgoingType.VOIP)
            {
                sLog.i("Starting VOIP call to ", number);
                // The handler is null, so onReceiveResult runs on the thread that calls send.
                // Result code 0 means the attempt was made and any other code is a failure. Both
                // paths set a result and then finish.
                ResultReceiver receiver = new ResultReceiver(null)
                {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data)
                    {
                        sLog.i("onReceiveResult");
                        if (resultCode == Constants.MAKE_CALL_SUCCESS)
                        {
                            sLog.i("Successfully attempted to make VoIP call");
                            setResult(RESULT_OK);
                        }
                        else
                        {
                            // Bundle may or may not contain an error string
                            String errString = "Unknown";
                            // Falls back to "Unknown" when data is null or has no "err" key, so
                            // the analytics event always carries a value.
                            if (data != null)
                            {
                                errString = data.getString("err");
                                if (errString == null) { errString = "Unknown"; }
                            }

                            sLog.i("Unable to make VoIP call");
                            setResult(RESULT_DID_NOT_MAKE_CALL);

                            // Report error.
                            AnalyticsParams params = new AnalyticsParams(2);
                            AnalyticsUtils.maybeAddGeoParams(MakeCallActivity.this, params);
                            params.put("err", errString);
                            params.put("dir", "out");
                            AnalyticsAgent.logEvent("Call failed", params);
                        }
                        finish();
                    }
                };
                // The service reports back through the receiver. Retry on native is off and no
                // location is attached. The Parcelable cast picks that putExtra overload, which a
                // bare null would leave ambiguous.
                startService(new Intent(this, AccessionService.class)
                        .setAction("com.cysadex.cp.Gamma.call.action.CALL")
                        .putExtra("result_receiver", receiver)
                        .putExtra(Intent.EXTRA_PHONE_NUMBER, number)
                        .putExtra("com.cysadex.cp.Gamma.RetryCallOnNative", false)
                        .putExtra("com.cysadex.cp.Gamma.Location", (Parcelable) null));
            }
            else if (mOutgoingCallType == OutgoingType.CTD)
            {
                // Find out the appropriate CTD source, and use it
                if (lookupURI == null)
                {
                    // We didn't get the particular lookupURI as param, deduce it from the number
                    sLog.d("fetching target lookup uri from number");
                    // If this is still null, makeFullySpecifiedCTDCall leaves the lookup extra off
                    // the intent.
                    lookupURI = mContactNumberUtils.uriFromNumber(number);
                }
                sLog.d("Making call with CTD");
                makeCTDCall(number, displayString, lookupURI);
            }
            else if (mOutgoingCallType == OutgoingType.MOBILE)
            {
                // With native voice allowed, the native dialer is used directly. Otherwise the
                // user confirms in a dialog whose two callbacks set OK or RESULT_DID_NOT_MAKE_CALL
                // before finishing.
                if (accountInterface.isNativeVoiceAllowed(mailboxId))
                {
                    NativeTelephonyUtils.makeNativeCall(this, number, null, null);
                    finish();
                }
                else
                {
                    sLog.d("Making call with native dialer");
                    NativeTelephonyUtils.emergencyCallDialog(this,
                                                             number,
                                                             () -> 
                                                             {
                                                                 setResult(RESULT_OK);
                                                                 finish();
                                                             },
                                                             () -> 
                                                             {
                                                                 setResult(RESULT_DID_NOT_MAKE_CALL);
                                                                 finish();
                                                             });
                }
            }
            else
            {
                // Start the AskDialogFragment to interact with the user
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                ft.addToBackStack(null);
                // Any call type other than VOIP, CTD or MOBILE is resolved by asking the user. The
                // activity stays open while the dialog is up.
                AskDialogFragment askFragment = AskDialogFragment.newInstance(mailboxId,
                                                                              accountInterface);
                askFragment.show(ft, "AskDialogFragment");
            }
            // Logged for every branch, including when only the ask dialog is shown. The "App
            // location" value is null unless EXTRA_CALL_FROM was supplied or set for
            // CALL_PRIVILEGED.
            AnalyticsAgent.logEvent("Make call",
                                    "Calling with", mOutgoingCallType.getCallWithAnalytic(),
                                    "App location", intent.getStringExtra(EXTRA_CALL_FROM));
        }
        else
        {
            setResult(RESULT_DID_NOT_MAKE_CALL);
            // Only VoIP failures are reported as "Call failed" here.
            if (mOutgoingCallType == OutgoingType.VOIP)
            {
                AnalyticsParams params = new AnalyticsParams().add("err", "No network");
                AnalyticsUtils.maybeAddGeoParams(this, params);
                AnalyticsAgent.logEvent("Call failed", params);
            }

            finish();
        }
    }

    /**
     * Start order in obtaining from user the information needed to place a CTD call
     * @param number - target number - either from Contacts or dialed
     * @param displayString - string containing display name and number (if any), or a specific
     *                        string in the case of emergency numbers
     * @param lookupUri - Uri in contacts cp
     */
    private void makeCTDCall(String number, String displayString, Uri lookupUri)
    {
        sLog.d("makeCTDCall");
        ContentValues myMailbox = accountInterface.getMailboxData(mailboxId);

        // Before we do anything crazy and get a dialog up, see if there is a suitable saved
        // CTD number to use within the mailbox
        String myNumber =
            accountInterface.
                getCurrentMailbox().
                    getAsString("number");
        MyPhone ctdSource =
            MyPhones.getCTDSource(myMailbox,
                                  myNumber,
                                  this);

        // A stored source counts only if it has a non-empty number. Otherwise the user picks one
        // from the mailbox's ctd_source_numbers.
        if ((ctdSource == null) || (ctdSource.getNumber() == null) || (ctdSource.getNumber().length() <= 0))
        {
            sLog.d("no stored source to use");
            String sourceNumbers =
                myMailbox.getAsString("ctd_source_numbers");

            // Fire off the GetSourceDialogFragment
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.addToBackStack(null);
            GetSourceDialogFragment dialog =
                GetSourceDialogFragment.newInstance(number,
                                                    displayString,
                                                    mailboxId,
                                                    myNumber,
                                                    sourceNumbers);
            // Show
            dialog.show(ft, "GetSourceDialogFragment");
        }
        else
        {
            sLog.d("got a sourcenumber");
            // We have a perfectly good stored source number, so just go for it
            makeFullySpecifiedCTDCall(ctdSource.getNumber(),
                                      ctdSource.getName(),
                                      number,
                                      displayString,
                                      lookupUri);
        }
    }

    /**
     * Finish obtaining the information needed to place a CTD call and go for it
     * @param sourceNumber - number to use as CTD source/originator
     * @param sourceString - string corresponding to sourceNumber
     * @param targetNumber - target number - either from Contacts or dialed
     * @param displayString - string containing display name and number (if any), or a specific
     *                        string in the case of emergency numbers
     * @param lookupUri - Uri in contacts cp
     */
    void makeFullySpecifiedCTDCall(String sourceNumber, String sourceString,
                                   String targetNumber, String displayString,
                                   Uri lookupUri)
    {
        sLog.i("Firing Intent to launch CTDCallStatusActivity");
        Intent intent = new Intent(this, CTDCallStatusActivity.class);
        intent.putExtra("com.cysadex.cp.Gamma.CTDTargetNumber", targetNumber);
        intent.putExtra("com.cysadex.cp.Gamma.CTDTargetString", displayString);
        intent.putExtra("com.cysadex.cp.Gamma.CTDSourceNumber", sourceNumber);
        intent.putExtra("com.cysadex.cp.Gamma.CTDSourceName", sourceString);
        intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);

        if (lookupUri != null)
        {
            sLog.d("Put target lookup Uri on Intent");
            // The lookup URI is passed as a String, not as a Uri.
            intent.putExtra("com.cysadex.cp.Gamma.ContactLookupUri", lookupUri.toString());
        }

        startActivity(intent);

        // Now that the user has pushed a call through successfully, remove the hint.
        Constants.putBoolean(this, "com.cysadex.cp.Gamma.ShowMyPhonesHint", false);

        // Set after the status activity is started, so the caller sees success once the hand-off
        // is made.
        setResult(RESULT_OK);

        finish();
    }

    /**
     * Called when the source picker is cancelled. In ASK mode only the picker is cancelled,
     * returning to the ask dialog with the activity left open. Any other mode dismisses the picker
     * and finishes with RESULT_DID_NOT_MAKE_CALL. A null dialog is logged and ignored.
     */
    public void cancelGetSourceDialog(DialogInterface dialog)
    {
        sLog.d("cancelGetSourceDialog");
        if (dialog == null)
        {
            sLog.w("Trying to cancel a null dialog");
            return;
        }

        if (mOutgoingCallType == OutgoingType.ASK)
        {
            // Cancel back to the ask dialog.
            sLog.d("Cancelling my phones selector - back to ask dialog");
            dialog.cancel();
        }
        else
        {
            // Dismiss the dialog and finish the invisible activity
            sLog.d("Cancelling my phones selector - dismiss and finish");
            dialog.dismiss();
            setResult(RESULT_DID_NOT_MAKE_CALL);
            finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        super.onServiceDisconnected(name);
        // Cleared so the interface is not used after the service unbinds.
        mMessageListInterface = null;
    }
}
