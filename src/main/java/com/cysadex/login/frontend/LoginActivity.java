/*
 * Runs the account login screen. It binds to AccessionService and, once the binder arrives, fills
 * in stored credentials. It then checks the typed number or email and passes the login to the
 * service's LoginInterface, with a LoginAttempt as the callback. The LoginAttempt survives
 * configuration changes: it is returned from onRetainCustomNonConfigurationInstance, recovered in
 * onCreate and reattached through setCallBack, which replays any finished result to the new
 * activity. On success the activity waits three seconds, returns the account as the authenticator
 * result and finishes. On failure it shows dialog id 1, and dismissing that dialog resets the
 * attempt.
 */
package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.SipStore;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.EmailAddressUtils;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.PasswordStore;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.LoginInterface;
import com.cysadex.engine.Mailbox;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.favourites.interactor.DeleteAllFavouritesUseCase;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoadingDialogListener;
import com.cysadex.login.LoginCallback;
import com.cysadex.login.LoginUtils;
import com.cysadex.login.SelfProvConfigCallback;
import com.cysadex.login.SelfProvConfigCallbackImpl;
import com.cysadex.login.SelfProvisioningInterface;
import com.cysadex.login.expiration.PasswordExpirationWorker;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.settings.frontend.AboutActivity;
import com.cysadex.settings.frontend.SendLogActivity;
import com.cysadex.util.InvalidSimHelper;
import com.cysadex.util.PasswordBox;
import com.cysadex.util.Strings;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.koin.java.KoinJavaComponent;

/**
 * Serves as the screen and also as the LoginCallback that LoginAttempt reports to. It is the
 * LoadingDialogListener too, so showing and hiding the progress dialog also locks and unlocks the
 * form.
 */
public class LoginActivity extends EnhancedAccountAuthenticatorActivity implements LoginCallback, LoadingDialogListener {

    /**
     * Shown instead of mMainScreenRoot while a login started from dynamic-link data is running.
     * showDynamicLogin always makes exactly one of the two roots visible.
     */
    @BindView(R.id.dynamic_login_screen_root)
    RelativeLayout mDynamicScreenRoot;

    @BindView(R.id.main_screen_root)
    RelativeLayout mMainScreenRoot;

    /**
     * Its indeterminate drawable is tinted white in onCreate.
     */
    @BindView(R.id.dynamicProgressBar)
    ProgressBar mDynamicProgressBar;

    @BindView(R.id.login_toolbar_back)
    ImageView buttonBack;

    @BindView(R.id.login_toolbar)
    Toolbar toolbar;

    /**
     * Resolved from the Koin container when the instance is constructed, so it is already usable
     * in onCreate. It supplies every brand-dependent choice on this screen: email login, password
     * keyboard, links, status and upgrade URLs.
     */
    protected final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    /**
     * Created in onCreate, before the service connects. setupLinks and LoginUtils only receive it
     * after onServiceConnected, so it is always set by then.
     */
    private SelfProvConfigCallback mSelfProvisioningCallback;

    private static final Logger sLog = new Logger(LoginActivity.class);
    /**
     * Preference keys written by savePassword and cleared by clearSavedPassword. fillLoginPassword
     * compares the saved mailbox number with the account's stored number, so a saved password is
     * only filled in for the account it was saved with.
     */
    public static final String PREF_REMEMBER_PASSWORD = "remember password";
    public static final String PREF_MAILBOX_FOR_SAVED_PASSWORD = "saved mailbox";
    public static final String PREF_URI_FOR_SAVED_PASSWORD = "saved uri";
    /**
     * Brand values compared with numericPassword() in onCreate. "numeric" always gives a digit
     * keyboard, and "initial-numeric" applies only when no SyncPINAndPassword setting is stored.
     * Any other value gives an alphanumeric box unless that setting says otherwise.
     */
    public static final String BRANDVAL_PASSWORD_NUMERIC = "numeric";
    public static final String BRANDVAL_PASSWORD_INITIAL_ALPHA = "initial-alpha";
    public static final String BRANDVAL_PASSWORD_INITIAL_NUMERIC = "initial-numeric";
    /**
     * Intent extra read in onCreate into mMailboxNumber, the account the screen was opened for.
     */
    public static final String PARAM_MAILBOX_NUMBER = "mailboxNumber";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

    /**
     * Marks a failure whose text is a server string held in LoginAttempt.mErrorString rather than
     * a string resource. buildLoginFailed branches on it, and as a negative number it cannot equal
     * a resource ID.
     */
    private static final int MESSAGE_RESOURCE_UNKNOWN = -1;

    /**
     * Bundle key used to carry mFailed through onSaveInstanceState and back into onCreate.
     */
    private static final String KEY_FAILED = "key failed";

    /**
     * Starts as the number or email from the launch intent, and is replaced by the raw typed value
     * on each from-scratch login. login() compares the typed value with it to detect an account
     * switch. While it is null no switch cleanup happens, and getContentValues returns null.
     */
    private String mMailboxNumber;

    protected PasswordBox mPassword;
    protected EditText mUserId;
    private EditText mURI;
    private TextView mResetAccountLink;
    private boolean mPasswordResetEnabled;
    private Button mLoginButton;
    private CheckBox mRememberPassword;
    private DeleteAllFavouritesUseCase mDeleteAllFavouritesUseCase;
    protected AccountManagementInterface mAccountInterface;
    /**
     * -1 means no known mailbox: login() then calls loginNew, and onLoginSuccess registers the
     * mailbox and stores the returned id. Any other value makes login() call loginExisting. The
     * value is refreshed from account data by fillLoginID and fillLoginPassword, and forced back
     * to -1 when the account changes.
     */
    private long mMailboxId = -1L;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. login() reports
     * ERROR_SERVER_UNAVAILABLE_ERROR if it is still null when a login starts.
     */
    public LoginInterface mLoginInterface;

    // Helper to check and request the permissions needed before logging in.
    private final PermissionsHelper mPermissionsHelper = new PermissionsHelper(this, this);

    /**
     * Outlives the activity across configuration changes, so a login still in flight can report to
     * whichever instance is attached at the time.
     */
    protected LoginAttempt mLoginAttempt;
    private boolean mFailed;
    /**
     * The result of bindService. onDestroy unbinds only when this is true.
     */
    private boolean mBound;
    private AccountManager mAccountManager;

    private SelfProvisioningInterface mSelfProvisioningInterface;

    /**
     * With null extras this returns a plain intent, and onCreate then reads a null mailbox number.
     */
    public static Intent createIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (extras != null) intent.putExtras(extras);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sLog.i("Create login activity, task ID ", getTaskId());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        // Must run before the first use of any @BindView field; the toolbar is used on the very
        // next lines.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        buttonBack.setOnClickListener(v -> {
            onBackPressed();
        });

        OrientationUtils.maybeForcePortrait(this);
        AnalyticsAgent.logEvent("Login screen opened");

        // Built here even though setupLinks, which passes it to self-provisioning requests, only
        // runs after the service connects.
        mSelfProvisioningCallback = new SelfProvConfigCallbackImpl(this, this);

        mPasswordResetEnabled = mBrandingUtils.isPasswordResetEnabled();

        mLoginButton = findViewById(R.id.loginButton);
        mResetAccountLink = findViewById(R.id.resetAccountLink);
        mURI = findViewById(R.id.uri_entry_box);
        mUserId = findViewById(R.id.number_entry_box);
        mPassword = findViewById(R.id.password_entry_box);
        mRememberPassword = findViewById(R.id.rememberPassword);

        mDynamicProgressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

        // Unchecking wipes the stored credentials only when the box still holds exactly the stored
        // password, so a password the user typed themselves is kept. Checking the box stores
        // nothing yet; maybeRememberPassword saves the credentials after a successful login.
        mRememberPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sLog.user("Remember password checkbox ", isChecked ? "checked" : "not checked");
            String currentPassword = mPassword.getPassword().getText().toString();
            String savedPassword = PasswordStore.retrieveCommPortalPassword();

            if (!isChecked && currentPassword.equals(savedPassword)) {
                clearSavedPassword();
                mPassword.getPassword().getText().clear();
            }
        });

        // The URI box is never shown. login() takes the URI from branding through getUri, not from
        // this field.
        mURI.setVisibility(View.GONE);

        // Applied only on first creation. After a recreation the window's input mode is left as it
        // was.
        if (savedInstanceState == null) {
            sLog.d("Ensuring keyboard is hidden");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        TextView numberHint = findViewById(R.id.number_entry_hint);
        numberHint.setText(getString(R.string.login_phone_number_hint, mBrandingUtils.getServiceProviderName()));

        ImageView serviceProviderLogo = findViewById(R.id.service_provider_logo);
        mBrandingUtils.drawServiceProviderLogo(serviceProviderLogo, getWindowManager());

        // Recovers the attempt handed back by onRetainCustomNonConfigurationInstance. A login
        // still running in the service then reports to this instance once onServiceConnected calls
        // setCallBack. A fresh start gets a new attempt in the INIT state.
        mLoginAttempt = (LoginAttempt) getLastCustomNonConfigurationInstance();
        if (mLoginAttempt == null) {
            sLog.d("no stored login attempt");
            mLoginAttempt = new LoginAttempt();
        }

        if (savedInstanceState != null) {
            mFailed = savedInstanceState.getBoolean(KEY_FAILED, false);
        }

        // Sets the focus order URI, then number, then password for keyboard navigation.
        mURI.setNextFocusDownId(R.id.number_entry_box);
        mUserId.setNextFocusDownId(R.id.password_entry_box);

        // When email login is allowed, the number box gets an email keyboard and a hint that
        // accepts either a number or an email.
        if (mBrandingUtils.isEmailLoginAllowed()) {
            mUserId.setHint(R.string.login_phone_number_or_email_placeholder);
            mUserId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        mPassword.getPassword().setTypeface(Typeface.DEFAULT);
        // Pressing Done logs in only when something is typed in the number box and every
        // permission is already held. In any other case it returns false, so the default Done
        // handling runs and no permission request is made.
        mPassword.getPassword().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && mUserId.getText().length() != 0) {
                    sLog.user("Pressed the Done button - logging in");
                    if (haveAllPermissions(mPermissionsHelper)) {
                        login(true);
                        return true;
                    }
                }
                return false;
            }
        });

        // Order of precedence: a brand value of "numeric" always wins. Otherwise a stored
        // SyncPINAndPassword setting decides, and only if none is stored does "initial-numeric"
        // count. For example, brand "initial-numeric" with the setting stored as false gives an
        // alphanumeric box.
        String brandNumeric = mBrandingUtils.numericPassword();
        sLog.d("brandNumeric: ", brandNumeric);
        boolean numeric = false;
        if (BRANDVAL_PASSWORD_NUMERIC.equals(brandNumeric)) {
            numeric = true;
            sLog.d("always numeric keyboard");
        } else if (Constants.contains(this, "com.cysadex.cp.Gamma.SyncPINAndPassword")) {
            numeric = Constants.getBoolean(this, "com.cysadex.cp.Gamma.SyncPINAndPassword", false);
            sLog.d("SI syncPINAndPassword numeric keyboard: ", numeric);
        } else {
            // No SI, use branding
            numeric = BRANDVAL_PASSWORD_INITIAL_NUMERIC.equals(brandNumeric);
            sLog.d("no SI, branding numeric keyboard: ", numeric);
        }

        if (numeric) {
            sLog.d("numeric password");
            // Accepts only digits and asks for a 12-key layout; the hint and checkbox text change
            // to speak of a PIN.
            mPassword.getPassword().setKeyListener(new DigitsKeyListener());
            mPassword.getPassword().setRawInputType(Configuration.KEYBOARD_12KEY);
            mPassword.getPassword().setHint(R.string.login_pin_placeholder);
            mRememberPassword.setText(R.string.login_remember_pin);
        }

        mAccountManager = AccountManager.get(this);

        final Intent i = getIntent();

        mMailboxNumber = i.getStringExtra(PARAM_MAILBOX_NUMBER);
        sLog.i("Creating login activity with mailbox number ", mMailboxNumber);

        mLoginButton.setOnClickListener(mLoginClickListener);
        // Without password reset the link gets no click handler, and lockUI leaves its enabled
        // state alone.
        if (mPasswordResetEnabled) {
            mResetAccountLink.setOnClickListener(mResetAccountListener);
        }

        // Binding is asynchronous. Filling credentials, setting up links, attaching the callback
        // and handling dynamic-link data all wait for onServiceConnected.
        mBound = bindService(new Intent(this, AccessionService.class), mConnection,
                Context.BIND_AUTO_CREATE);

        // Shown on each creation until the user taps OK. Only that button stores the "seen" flag,
        // so dismissing the dialog any other way shows it again next time.
        if (mBrandingUtils.showAirtimeCharges()) {
            sLog.d("Brand requires airtime charges");
            if (!Constants.getBoolean(this, "com.cysadex.cp.Gamma.AirtimeCharges", false)) {
                sLog.d("Show airtime charges");
                showAirtimeCharges();
            }
        }

        findViewById(R.id.submitDiagsLink);
        // Run before every from-scratch login in login(), to clear favourites left by an earlier
        // account.
        mDeleteAllFavouritesUseCase = new DeleteAllFavouritesUseCase();
        // Handles the launch intent. Later intents delivered to this same instance are handled by
        // onNewIntent.
        showInvalidSimIfClicked(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The invalid-SIM extra may also arrive on an intent delivered to an already running
        // instance.
        showInvalidSimIfClicked(intent);
    }

    /**
     * Shows the dialog only when the EXTRA_INVALID_SIM_NOTIFICATION flag is true. Missing extras
     * or a missing flag leave the screen unchanged.
     */
    private void showInvalidSimIfClicked(Intent i) {
        Bundle extras = i.getExtras();
        // Login screen called from invalid sim notification
        if (extras != null && extras.getBoolean("EXTRA_INVALID_SIM_NOTIFICATION", false)) {
            showInvalidSimDialog();
        }
    }

    /**
     * Pressing OK also dismisses the invalid-SIM notification, so the user is not shown the same
     * warning again from it.
     */
    private void showInvalidSimDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.unsupported_sim_notify_title)
                .setMessage(getString(R.string.unsupported_sim_notify_body, mBrandingUtils.getServiceProviderName()))
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    InvalidSimHelper.dismissInvalidSimNotification(LoginActivity.this);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Subscriber and password are read only when the android-ID extra is present; otherwise both
     * stay null and the normal form is shown. A subscriber alone just prefills the number. A
     * password fills the box, switches to the progress-only view and starts a login without the
     * loading dialog. If permissions are missing, they are requested instead.
     */
    private void showDynamicLoginIfDataProvided() {
        String subscriber = null;
        String password = null;
        if (getIntent().hasExtra("DYNAMIC_LINK_ANDROID_ID_KEY")) {
            subscriber = getIntent().getStringExtra("DYNAMIC_LINK_SUBSCRIBER_KEY");
            password = getIntent().getStringExtra("DYNAMIC_LINK_PASSWORD_KEY");
        }

        boolean setSubscriber = !Strings.isEmpty(subscriber);
        boolean setPassword = !Strings.isEmpty(password);

        if (setSubscriber) {
            mUserId.setText(subscriber);
            sLog.i("Phone number received from dynamic link, pre filling phone number input, phone number = " + subscriber);
        }

        if (setPassword) {
            sLog.i("Password received from dynamic link, starting login immediately");
            mPassword.getPassword().setText(password);
            showDynamicLogin(true);
            onLoginClicked(false);
        } else {
            showDynamicLogin(false);
        }
    }

    private void showDynamicLogin(boolean show) {
        mMainScreenRoot.setVisibility(show ? View.GONE : View.VISIBLE);
        mDynamicScreenRoot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        sLog.d("onRetainCustomNonConfigurationInstance");
        return mLoginAttempt;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before calling super so that it is part of the saved state.
        outState.putBoolean(KEY_FAILED, mFailed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        sLog.d("Creating menu bar");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);

        MenuItem about = menu.findItem(R.id.login_menu_about);
        about.setIntent(new Intent(this, AboutActivity.class));

        FrontendUtils.tintMenuItems(this, menu);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks PasswordIntent whether a request is pending for the current mailbox, which is -1
        // before any login. A blocked account sets the blocked message on the attempt and shows
        // the failure dialog.
        PasswordIntent.PasswordMailbox request =
                (PasswordIntent.PasswordMailbox) PasswordIntent.get().triggered(this, mMailboxId);
        if (request != null && request.isBlocked()) {
            sLog.i("Account is blocked, show error popup");
            mLoginAttempt.mErrorMsgResource = R.string.ERROR_ACCOUNT_BLOCKED;
            createAndShowLoginFailedDialog();
        }
        // A one-shot flag: it is removed after the invalid-SIM dialog is shown, so the dialog
        // appears on a single resume only.
        if (Constants.getBoolean(this, "logged_out_invalid_sim_foreground", false)) {
            showInvalidSimDialog();
            Constants.remove(this, "logged_out_invalid_sim_foreground");
        }
        // Before the service connects, getStoredUserID returns an empty string. With a mailbox
        // number saved in preferences that does not match, the password box is blanked here, and
        // the call in onServiceConnected fills it again once account data is available.
        fillLoginPassword();
    }

    /**
     * The login button always shows the loading dialog.
     */
    private final View.OnClickListener mLoginClickListener = v -> {
        onLoginClicked(true);
    };

    /**
     * When permissions are missing they are requested instead. Once all are granted,
     * allPermissionsGranted calls login(true), so the choice to hide the loading dialog is not
     * carried over.
     */
    private void onLoginClicked(boolean showLoadingDialog) {
        sLog.user("Clicked Login");
        if (haveAllPermissions(mPermissionsHelper)) {
            login(showLoadingDialog);
        } else {
            requestAllPermissions(mPermissionsHelper);
        }
    }

    private final View.OnClickListener mResetAccountListener = v -> {
        sLog.i("Password reset click.");
        startActivity(new Intent(getApplicationContext(), PasswordResetActivity.class));
    };

    /**
     * Receives the service's interfaces and does all the setup that needs them.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sLog.i("onServiceConnected: ", className, ", ", service);
            // Assumes a local binder in the same process that implements LocalBinderInterface; all
            // three interfaces come from it.
            mLoginInterface = ((LocalBinderInterface) service).getLoginInterface();
            mAccountInterface = ((LocalBinderInterface) service).getAccountInterface();
            mSelfProvisioningInterface = ((LocalBinderInterface) service).getSelfProvisioningInterface();

            // With OTP login the create-account, helpdesk and diagnostics links are not wired.
            if (!BrandingUtils.useOtpLogin())
                setupLinks();

            fillLoginID();
            fillLoginPassword();

            // Defaults to checked when the preference was never written.
            mRememberPassword.setChecked(Constants.getBoolean(LoginActivity.this, PREF_REMEMBER_PASSWORD, true));

            // From now on, dismissing the failure dialog can reset the attempt.
            mLoginAttempt.noteCreate();
            // If the attempt already finished, for example while this activity was being
            // recreated, setCallBack replays the result straight away.
            mLoginAttempt.setCallBack(LoginActivity.this);

            if (!mLoginAttempt.isStarted()
                    && !mUserId.isEnabled()
                    && mPassword.isEnabled()) {
                // If relevant, set focus on the password box as that
                // is where the focus will be if we're prefilling data
                boolean success = mPassword.requestFocus();
                sLog.d("Phone number box disabled, focus on password box ",
                        "instead (succeeded=", success, ")");
            }
            // Runs after fillLoginID, so a subscriber from a dynamic link replaces the stored
            // number.
            showDynamicLoginIfDataProvided();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            sLog.i("onServiceDisconnected: ", className);
            mLoginInterface = null;
            mAccountInterface = null;
            mLoginAttempt.clearCallback();
        }
    };

    @Override
    protected void onDestroy() {
        if (mBound) {
            sLog.d("unbinding service");
            unbindService(mConnection);
        }
        // Dialog 20 is the progress dialog, removed so it does not outlive this instance.
        removeDialog(20);
        // Called by hand because unbinding does not trigger onServiceDisconnected. This clears the
        // interfaces and detaches this activity from the retained attempt.
        mConnection.onServiceDisconnected(null);
        // While no activity is marked as created, dismissing dialogs torn down with this instance
        // does not reset the attempt.
        mLoginAttempt.noteDestroy();
        super.onDestroy();
    }

    /**
     * Turns the remember flag off and removes the saved mailbox, the saved URI and the stored
     * password.
     */
    private void clearSavedPassword() {
        Constants.putBoolean(this, PREF_REMEMBER_PASSWORD, false);
        Constants.remove(this, PREF_MAILBOX_FOR_SAVED_PASSWORD);
        Constants.remove(this, PREF_URI_FOR_SAVED_PASSWORD);
        PasswordStore.clearCommPortalPassword();
    }

    /**
     * The saved number is what fillLoginPassword later compares with the account's stored number
     * before filling the password in.
     */
    private void savePassword(String number, String password, String uri) {
        Constants.putBoolean(this, PREF_REMEMBER_PASSWORD, true);
        Constants.putString(this, PREF_MAILBOX_FOR_SAVED_PASSWORD, number);
        Constants.putString(this, PREF_URI_FOR_SAVED_PASSWORD, uri);
        PasswordStore.storeCommPortalPassword(password);
    }

    // This calls the other login method. It is needed because we need a way
    // to 'postpone' the login until all permissions have been checked.
    protected void login(boolean withLoadingDialog) {
        // The number is trimmed of surrounding whitespace; the password is taken exactly as typed.
        login(mUserId.getText().toString().trim(), mPassword.getPassword().getText().toString(),
                withLoadingDialog);
    }

    // Sets the username used for authentication, then logs in.
    protected void login(String number, String password, String authUsername) {
        // Sets the auth username on the service before logging in, and always shows the loading
        // dialog.
        mLoginInterface.setAuthUsername(authUsername);
        login(number, password, true);
    }

    /**
     * Log into the service, using any login details currently entered on the
     * login screen
     */
    protected void
            login(String number, String password, boolean shouldShowLoadingDialog) {
        // Shown before validation. Every failure below goes through mLoginAttempt, which passes it
        // to the attached callback, and that hides the dialog and shows the error.
        if (shouldShowLoadingDialog)
            showLoadingDialog();
        String uri = getUri();
        sLog.d("Got URI entry:", uri);

        // Check that the number/email address has been entered
        if (number.isEmpty()) {
            if (mBrandingUtils.isEmailLoginAllowed()) {
                mLoginAttempt.onLoginFailure(R.string.login_missing_phone_number_or_email);
            } else {
                mLoginAttempt.onLoginFailure(R.string.login_missing_phone_number);
            }
            return;
        }

        // Email only counts when the brand allows it; an email-shaped value is otherwise judged as
        // a number.
        boolean isEmail = mBrandingUtils.isEmailLoginAllowed()
                && EmailAddressUtils.isValidEmailAddress(number);
        // Either the number is a valid number (or validation is switched
        // off), or it's a valid email address (and we allow email
        // addresses in the app).
        if (LoginUtils.isValidNumber(this, number) || isEmail) {
            sLog.d("Got valid number (or don't need to check) or valid email " +
                    "(and email login is allowed)", number);
            // start() moves the attempt to STARTED, and setCallBack then replays nothing, because
            // process only acts on COMPLETE or FAILED.
            mLoginAttempt.start(); // we're starting the login process
            mLoginAttempt.setCallBack(this);
            if (mLoginInterface == null) {
                mLoginAttempt.onLoginFailure(R.string.ERROR_SERVER_UNAVAILABLE_ERROR);
                return;
            }
            if (!number.equals(mMailboxNumber) && mMailboxNumber != null) {
                sLog.user("Changed number/email address to ", number
                        , ", was ", mMailboxNumber);
                mMailboxId = -1L;

                AnalyticsAgent.logEvent("Login different account");

                if (!"".equals(mMailboxNumber)) {
                    final Account account = new Account(mMailboxNumber,
                            Constants.ACCOUNT_TYPE);
                    mAccountManager.removeAccount(account, null, null);
                }

                IMUtils.deleteAccount(this);

                // clear all call information (e.g. call history, contacts)
                SipStore.getInstance(this).clear();
            }

            // -1, either never set or reset by an account switch above, means the server must
            // create or find the mailbox from the number.
            if (mMailboxId == -1L) {
                sLog.i("No existing mailbox - log in from scratch");
                // Records the value as typed, dashes included, before the number is normalised
                // below.
                mMailboxNumber = number;

                // If it's a number, remove the '-' from the number
                if (!isEmail) {
                    // For example, 555-123-4567 becomes 5551234567; email addresses keep their
                    // dashes.
                    number = removeDashFromNumber(number);
                    sLog.d("User logging in with number: ", number);
                } else {
                    sLog.d("User logging in with email address: ", number);
                }

                mDeleteAllFavouritesUseCase.execute();
                mLoginInterface.loginNew(uri, number, password, mLoginAttempt);
            } else {
                sLog.d("Login existing mailbox");
                // An existing mailbox is identified by its id, so the typed number is not sent.
                mLoginInterface.loginExisting(uri, mMailboxId, password, mLoginAttempt);
            }
        } else {
            // The input is neither a number that passes LoginUtils nor an allowed email address.
            mLoginAttempt.onLoginFailure(R.string.login_invalid_phone_number_or_email);
        }
    }

    /**
     * Fills the number box from the account's stored mailbox data, or with an empty string when
     * none exists, and fills the URI box from preferences.
     */
    private void fillLoginID() {
        mMailboxId = getStoredMailboxId();
        String loginId = getStoredUserID();
        String uri = getStoredUri();

        mUserId.setText(loginId);
        mURI.setText(uri);
    }

    /**
     * Fills the password only when the account's stored number equals the number saved with the
     * password. It leaves the box alone when no number was saved and nothing matches.
     */
    private void fillLoginPassword() {
        mMailboxId = getStoredMailboxId();
        String storedId = getStoredUserID();
        String storedNumber = getStoredMailboxNumber();
        if (storedId.equals(storedNumber)) {
            // We only want to use values for the same account, otherwise we'd be
            // confusing users
            String password = PasswordStore.retrieveCommPortalPassword();
            mPassword.getPassword().setText(password);
            LoginUtils.adjustPasswordBox(mPassword, password);
        } else if (storedNumber != null) {
            // If the number has changed since previous login, blank the
            // password box,
            // as it's quite likely we won't have the password for the new
            // number
            sLog.i("New mailbox number - set password text blank");
            mPassword.getPassword().setText("");
        }
    }

    /**
     * Null until the service connects and while mMailboxNumber is null. Callers then fall back to
     * empty or -1 defaults.
     */
    private ContentValues getContentValues() {
        ContentValues values = null;
        if (mAccountInterface != null && mMailboxNumber != null) {
            values = mAccountInterface.getMailboxData(mMailboxNumber);
        }
        return values;
    }

    private String getStoredUserID() {
        ContentValues values = getContentValues();
        return values != null ? values.getAsString("number") : "";
    }

    private long getStoredMailboxId() {
        ContentValues values = getContentValues();
        // Falls back to -1 when there is no account data, which sends the next login down the
        // from-scratch path.
        return values != null ? values.getAsLong(android.provider.BaseColumns._ID)
                : -1L;
    }

    private String getStoredUri() {
        return Constants.getString(this, PREF_URI_FOR_SAVED_PASSWORD);
    }

    private String getStoredMailboxNumber() {
        return Constants.getString(this, PREF_MAILBOX_FOR_SAVED_PASSWORD);
    }

    /**
     * Gets the outbound proxy URI if it exists. If not, returns null.
     *
     * @return the outbound proxy of the brand if it exists. If not, returns null.
     */
    private String getUri() {
        String uri = mBrandingUtils.getOutboundProxy();
        if (uri.isEmpty()) {
            uri = null;
        }
        return uri;
    }

    /**
     * Called when onLoginSuccess runs, not after its delay. It reads the number and password boxes
     * as they are at that moment.
     */
    private void maybeRememberPassword() {
        if (BrandingUtils.useOtpLogin()) {
            // The app instead uses OTPs to log in, so it's essentially stateless
            // Rather than saving credentials to disk, we'll have to request
            // a new one-time password anyway for future attempts to log in
            sLog.i("Using OTP for login - ignore remember password checkbox");
        } else if (mRememberPassword.isChecked()) {
            sLog.i("Remember password checkbox is checked, store credentials");
            savePassword(
                    mUserId.getText().toString().trim(),
                    mPassword.getPassword().getText().toString(),
                    getUri());
        } else {
            sLog.i("Remember password checkbox is not checked, clear stored credentials");
            clearSavedPassword();
        }
    }

    @Override
    public void onLoginFailure(String errorString, int failureType) {
        // Failure type 1 means the SIM is not supported
        if (failureType == FAILURE_INVALID_SIM) {
            handleFailureDueToInvalidSim();
        } else {
            onLoginFailure(MESSAGE_RESOURCE_UNKNOWN);
        }
    }

    @Override
    public void onLoginFailure(final int errMsgResource) {
        // Dialog and view work is posted to the main thread so that callers on other threads can
        // use this method. The failure dialog takes its message from mLoginAttempt, not from the
        // argument.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sLog.d("onLoginFailure");
                sLog.i("Login failed");
                hideLoadingDialog();
                showDynamicLogin(false);
                createAndShowLoginFailedDialog();
            }
        });
    }

    private void handleFailureDueToInvalidSim() {
        // Unlike other failures, this shows the invalid-SIM dialog instead of the login-failed
        // dialog, after logging the forced logout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sLog.i("Invalid SIM, doesn't match any of the MCC/MNC values provided by their service provider, force logout");
                InvalidSimHelper.logLogoutDueToInvalidSim();
                hideLoadingDialog();
                showDynamicLogin(false);
                showInvalidSimDialog();
            }
        });
    }

    private String removeDashFromNumber(String num) {
        sLog.d("Removing dashes from number");
        // Only literal hyphens are removed; spaces, brackets and plus signs are kept.
        return num.replaceAll("-", "");
    }

    protected void createAndShowLoginFailedDialog() {
        // Id 1 makes onCreateDialog build the dialog with buildLoginFailed. It is built again only
        // after removeDialog(1), so each showing reads the attempt's current error.
        showDialog(1);
    }

    @Override
    public void onLoginSuccess(final Mailbox mailbox, final String authToken) {

        // Any exception during success handling is logged and reported as a login failure, and
        // the activity stays open.
        try {
            final Account account = new Account(mailbox.getNumber(),
                    Constants.ACCOUNT_TYPE);

            // A new mailbox gets automatic sync for both the app's authority and contacts. The
            // service then registers it and returns the id used from here on.
            if (mMailboxId == -1L) {
                ContentResolver.setSyncAutomatically(account, "com.cysadex.cp.Gamma", true);
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                mMailboxId = mLoginInterface.onLoggedInNew(mailbox);
            } else {
                // update mailbox data in db for existing mailbox on login
                mailbox.update(mAccountInterface);
            }

            // Must come after the id is known, because for a new mailbox it was -1 until the line
            // above.
            mAccountInterface.setCurrentMailbox(mMailboxId);

            // Now we know what mailbox we're in, check whether
            // push to cell is enabled
            mAccountInterface.isPushToCellAllowed(mMailboxId);

            // Waits three seconds on the io scheduler and then delivers on the main thread. The
            // result intent, the broadcast and finish() all happen only after this delay, while
            // maybeRememberPassword below runs at once.
            Single.just("DELAY")
                    .delay(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<String>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull String string) {
                            final Intent intent = new Intent();
                            // Name and type of the account are returned to AccountManager;
                            // together with the auth token they form the authenticator result.
                            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                            intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);

                            // Clears any pending password request for this mailbox, so onResume no
                            // longer reports it.
                            PasswordIntent.get().clear(LoginActivity.this, mMailboxId);

                            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);

                            // notify any interested receivers that we've changed mailboxes
                            // (so that the active mailboxes view can update themselves)
                            Intent broadcastIntent = new Intent("com.cysadex.cp.Gamma.MAILBOXES_CHANGED",
                                    Constants.CONTENT_URI);
                            LocalBroadcastManager.getInstance(LoginActivity.this)
                                    .sendBroadcast(broadcastIntent);

                            // Set before finish(), so the authenticator result is in place when
                            // the activity closes.
                            setAccountAuthenticatorResult(intent.getExtras());
                            setResult(RESULT_OK, intent);
                            AnalyticsAgent.logEvent("Login success");
                            sLog.i("Logged in");
                            // The first successful login sets HasLoggedIn, which onBackPressed
                            // later checks.
                            storeSharedPreferencesLogin();
                            IMHelper.maybeStartIMService(LoginActivity.this);
                            InvalidSimHelper.dismissInvalidSimNotification(LoginActivity.this);
                            PasswordExpirationWorker.schedule();
                            showDynamicLogin(false);
                            finish();
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                        }
                    });

            maybeRememberPassword();

        } catch (Throwable th) {
            sLog.exception("Exception on login", th);
            // Goes through the attempt, so the failure comes back to this activity's
            // onLoginFailure and shows the dialog.
            mLoginAttempt.onLoginFailure(R.string.ERROR_SERVER_ERROR);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        sLog.i("create dialog ", id);

        switch (id) {
            case 1:
                return buildLoginFailed();
            case 20:
                return createProgressDialog();
        }
        return super.onCreateDialog(id);
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the back key cannot remove it while the form is locked.
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Toggles every input together. The reset link is touched only when password reset is enabled,
     * since it has no handler otherwise.
     */
    private void lockUI(boolean locked) {
        sLog.d("lockUI ", locked);
        mPassword.setEnabled(!locked);
        mUserId.setEnabled(!locked);
        mURI.setEnabled(!locked);
        mLoginButton.setEnabled(!locked);
        mRememberPassword.setEnabled(!locked);

        if (mPasswordResetEnabled) {
            mResetAccountLink.setEnabled(!locked);
        }
    }

    @Override
    public void showLoadingDialog() {
        // The form is locked before the progress dialog appears, and hideLoadingDialog reverses
        // both steps.
        lockUI(true);
        showDialog(20);
    }

    @Override
    public void hideLoadingDialog() {
        lockUI(false);
        removeDialog(20);
    }

    private void storeAirtimeChargesSeen() {
        Constants.putBoolean(this, "com.cysadex.cp.Gamma.AirtimeCharges", true);
    }

    private void showAirtimeCharges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.airtime_charges_title);
        builder.setMessage(getString(R.string.airtime_charges_text));
        // Only this button stores the AirtimeCharges flag that onCreate checks before showing the
        // dialog again.
        builder.setNeutralButton(R.string.global_OK, (dlg, which) -> storeAirtimeChargesSeen());
        builder.show();
    }

    private Dialog buildLoginFailed() {
        final String upgradeUrl;
        final String statusUrl;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_failed_title);
        builder.setIcon(R.drawable.alert_dialog_icon);

        // Reading the resource also counts one more open dialog, which the dismiss listener set at
        // the end of this method balances.
        int resId = mLoginAttempt.getErrorMsgResource();
        String message = mBrandingUtils.getAppNotAllowedText();
        // The not-configured path needs both the server's ERROR_NOT_CONFIGURED and a brand text.
        // The brand text becomes the message, and an Upgrade button opens the brand's upgrade URL
        // if one is set.
        if ((resId == R.string.ERROR_NOT_CONFIGURED) && (message != null)) {
            // Hit the server, which told us that this account is not
            // configured to log in on this app
            sLog.i("Attempt to login to account that does not allow use of app");
            upgradeUrl = mBrandingUtils.getUpgradeUrl();
            statusUrl = null;
            if (upgradeUrl != null) {
                sLog.d("Upgrade URL present - display upgrade button");
                builder.setNeutralButton(R.string.login_upgrade, (dlg, which) -> {
                    sLog.user("Clicked upgrade button");
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(upgradeUrl));
                    startActivity(i);
                    sLog.user("Dismissing login failed dialog");
                    removeDialog(1);
                    AnalyticsAgent.logEvent("Login upgrade clicked");
                });
            }
        } else {
            String errorMsg;
            // MESSAGE_RESOURCE_UNKNOWN means the server supplied the text as a string.
            if (resId == MESSAGE_RESOURCE_UNKNOWN) {
                sLog.d("Use error string");
                errorMsg = mLoginAttempt.mErrorString;
            } else if (resId == R.string.login_invalid_phone_number_or_email) {
                sLog.d("Error message - number wrong length or wrong email");
                errorMsg = getString(resId);
            } else if (resId == R.string.ERROR_ACCOUNT_BLOCKED) {
                sLog.d("Error message - account blocked");
                builder.setTitle(R.string.account_blocked_title);
                if (mPasswordResetEnabled) {
                    errorMsg = getString(R.string.account_blocked_reset_text);
                } else {
                    errorMsg = getString(resId);
                }
            } else {
                sLog.d("Use error resource");
                errorMsg = getString(resId);
            }
            message = errorMsg;
            upgradeUrl = null;
            statusUrl = mBrandingUtils.getStatusUrl();

            // If we have a status URL and the server couldn't be reached,
            // enable the user to display "Details" about the issue
            if ((statusUrl != null) &&
                    ((resId == R.string.ERROR_SERVER_UNAVAILABLE_ERROR) ||
                            (resId == R.string.ERROR_SERVER_ERROR) ||
                            (resId == R.string.ERROR_SERVER_BUSY))) {
                sLog.d("Error connecting to server - show details button");
                builder.setNeutralButton(R.string.details, (dlg, which) -> {
                    sLog.user("Clicked on Details button");
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(statusUrl));
                    startActivity(i);
                    sLog.user("Dismissing login failed dialog via details button");
                    removeDialog(1);
                });
            }
        }

        String noNumberText = getString(R.string.login_missing_phone_number);
        String noNumberOrEmailText = getString(R.string.login_missing_phone_number_or_email);
        // A missing-number message also becomes the title; the same text stays as the message
        // body.
        if (noNumberText.equals(message) || noNumberOrEmailText.equals(message)) {
            // If the message is that there's no phone number or email, display
            // this in the title instead
            builder.setTitle(R.string.login_no_phone_number);
        }

        builder.setMessage(message);
        AnalyticsAgent.logEvent("Login failed", "Reason", message);

        builder.setPositiveButton(R.string.global_OK,
                (dialog, which) -> {
                    sLog.user("Dismissing login failed dialog via OK button");
                    removeDialog(1);
                });

        // Leaving with the back key removes the dialog just as OK does, so the next failure builds
        // a fresh one.
        builder.setOnCancelListener(dlg -> {
            sLog.user("Dismissing login failed dialog via back button");
            removeDialog(1);
        });

        Dialog dialog = builder.create();
        // Each dismissal lowers the attempt's dialog count. At zero, with an activity created, the
        // attempt returns to INIT so that the next login starts clean.
        dialog.setOnDismissListener(mLoginAttempt);

        return dialog;
    }

    private void storeSharedPreferencesLogin() {
        // Sets HasLoggedIn and logs the provider event only on the first successful login.
        if (!Constants.getBoolean(this, "com.cysadex.cp.Gamma.HasLoggedIn", false)) {
            Constants.putBoolean(this, "com.cysadex.cp.Gamma.HasLoggedIn", true);
            AnalyticsAgent.logEvent("CDAP provider confirmed",
                    "Using CDAP", false,
                    "Provider", mBrandingUtils.getServiceProviderName());
        }
    }

    /**
     * Wires the optional links from branding. Each link is either given a click handler or hidden,
     * except the forgotten-details link, which LoginUtils handles.
     */
    private void setupLinks() {
        View createAccountLinkV = findViewById(R.id.createAccountLink);
        final String createAccountUrl = mBrandingUtils.getCreateAccountUrl();

        if (!Strings.isEmpty(createAccountUrl)) {
            sLog.d("Show activate link");
            createAccountLinkV.setOnClickListener(v -> {
                sLog.d("Clicked on create account link");
                // "SELF_PROV" is a sentinel value rather than a URL. It asks the self-provisioning
                // interface for URL parameters and shows the loading dialog; any other value is
                // opened as a web page.
                boolean usingSelfProv = "SELF_PROV".equals(createAccountUrl);
                if (usingSelfProv) {
                    sLog.user("Clicked to create account using self prov");
                    mSelfProvisioningInterface.requestUrlParameters(mSelfProvisioningCallback);
                    showLoadingDialog();
                } else {
                    sLog.user("Clicked to create account using bespoke URL");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl)));
                }
                AnalyticsAgent.logEvent("Login create account",
                        "Create with", usingSelfProv ? "Self-prov" : "Bespoke URL");
            });
        } else {
            sLog.d("Hide create account link");
            createAccountLinkV.setVisibility(View.GONE);
        }

        View forgottenDetails = findViewById(R.id.forgottenDetailsLink);
        TextView forgottenDetailsText = findViewById(R.id.forgottenDetailsText);
        LoginUtils.handleForgotPasswordUI(this, forgottenDetails, forgottenDetailsText, mResetAccountLink, mSelfProvisioningInterface, mSelfProvisioningCallback, this);

        String phoneNumber = mBrandingUtils.getHelpdeskNumber();
        View phoneHelpdeskLink = findViewById(R.id.phoneHelpdeskLink);
        TextView phoneHelpdeskNoTelephonyText = findViewById(R.id.phoneHelpdeskNoTelephonyText);
        boolean provideHelpDeskNumber = !Strings.isEmpty(phoneNumber);

        // Three cases: a branded number on a phone-capable device becomes a call link; without
        // telephony the number is shown as text; without a number both views are hidden.
        if (provideHelpDeskNumber && (NativeTelephonyUtils.supportsTelephony(this))) {
            sLog.i("Device supports telephony and helpdesk number branded - ", "give option to call helpdesk");
            phoneHelpdeskLink.setOnClickListener(v -> {
                sLog.user("Clicked on link to call helpdesk");
                AnalyticsAgent.logEvent("Called helpdesk", "Using", LoginActivity.this.getClass().getName());
                NativeTelephonyUtils.
                        makeNativeCall(LoginActivity.this, mBrandingUtils.getHelpdeskNumber(), null, null);
            });
            phoneHelpdeskNoTelephonyText.setVisibility(View.GONE);
        } else if (provideHelpDeskNumber) {
            sLog.i("Helpdesk number but no telephony");
            phoneHelpdeskLink.setVisibility(View.GONE);
            phoneHelpdeskNoTelephonyText.setText(getString(R.string
                    .login_phone_helpdesk_no_telephony_text, phoneNumber));
        } else {
            sLog.i("Phone helpdesk link not supported - hiding");
            phoneHelpdeskLink.setVisibility(View.GONE);
            phoneHelpdeskNoTelephonyText.setVisibility(View.GONE);
        }

        // Made visible and clickable only if the layout contains this link.
        View submit_diags = findViewById(R.id.submitDiagsLink);
        if (submit_diags != null) {
            submit_diags.setVisibility(View.VISIBLE);
            submit_diags.setOnClickListener(v -> {
                sLog.user("Clicked forgotten submit diags from login screen");
                startActivity(new Intent(getApplicationContext(), SendLogActivity.class));
            });
        }
    }

    @Override
    public void onBackPressed() {
        sLog.user("Pressed back on Login");
        // When meetings are allowed and the user has logged in before, back goes to a fresh
        // landing page on top of the task instead of the default back behaviour.
        if (KoinJavaComponent.get(BrandingUtils.class).isAccessionMeetingAllowed()) {
            if (Constants.getBoolean(this, "com.cysadex.cp.Gamma.HasLoggedIn", false)) {
                Intent landingPage = new Intent(this, LandingPageActivity.class)
                        .putExtra("com.cysadex.cp.Gamma.IsFirstActivity", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(landingPage);
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Whatever the result, the helper continues with any permissions that can still be
        // granted.
        mPermissionsHelper.requestPermissionIfGrantable();
    }

    @Override
    protected void updateButtonsClickableStatus(Boolean isAllowedToBeClickable) {
        sLog.i("Login button now clickable: " + isAllowedToBeClickable);
        mLoginButton.setClickable(isAllowedToBeClickable);
    }

    @Override
    protected void allPermissionsGranted() {
        // Reached once the permission flow finishes, and always logs in with the loading dialog.
        sLog.i("All permissions have been granted. Allowing user to log in");
        login(true);
    }


    /**
     * Tracks the state of a login attempt across activity recreation and
     * reports the result to the currently attached callback.
     */
    static class LoginAttempt implements LoginCallback, DialogInterface.OnDismissListener {

        private static final Logger sLog = new Logger(LoginAttempt.class);
        /**
         * Lifecycle: start() moves INIT to STARTED, a service callback moves it to COMPLETE or
         * FAILED, and reset() returns to INIT once every failure dialog is dismissed while an
         * activity is created.
         */
        public static final int INIT = 0;
        public static final int STARTED = 1;
        public static final int COMPLETE = 2;
        public static final int FAILED = 3;

        private int mState = INIT;
        private LoginCallback mLoginCallback;

        /**
         * Token passed to onLoginSuccess, kept until process hands it on.
         */
        private String mPat; // used between onSuccess/process
        private Mailbox mMailbox; // used between onSuccess/process
        /**
         * Non-null only after the string overload of onLoginFailure; process uses it to choose
         * which failure overload to call.
         */
        private String mErrorString;

        private int mErrorMsgResource = MESSAGE_RESOURCE_UNKNOWN;
        /**
         * Failure dialogs built minus failure dialogs dismissed. Only the drop to zero triggers a
         * reset.
         */
        private int mDialogCount;
        /**
         * Set by noteCreate and cleared by noteDestroy, so a dismissal while no activity exists
         * does not reset the result.
         */
        private boolean mActivityCreated;

        /**
         * Does nothing with no callback attached, or in INIT or STARTED. The result stays stored,
         * so setCallBack can deliver it again later, and each delivery through setCallBack passes
         * -1 as the failure type.
         */
        private void process(int failureType) {
            if (mLoginCallback != null) {
                switch (mState) {
                    case COMPLETE:
                        sLog.d("complete");
                        mLoginCallback.onLoginSuccess(mMailbox, mPat);
                        break;
                    case FAILED:
                        if (mErrorString == null) {
                            sLog.d("failed, no string to display");
                            mLoginCallback.onLoginFailure(mErrorMsgResource);
                        } else {
                            sLog.d("failed, message ", mErrorString);
                            mLoginCallback.onLoginFailure(mErrorString, failureType);
                        }
                        break;
                }
            }
        }

        /**
         * Clears the state and the success data. The error fields stay as they are until the next
         * failure overwrites them.
         */
        void reset() {
            sLog.d("reset");
            mState = INIT;
            mPat = null;
            mMailbox = null;
        }

        @Override
        public synchronized void onLoginSuccess(Mailbox mailbox, String pat) {
            // This method also needs to be synchronized, as we'd
            // hate to have got half way through the method
            // (twice) by the time we're told that the activity we should
            // be bound to has changed.
            sLog.d("onLoginSuccess");
            mState = COMPLETE;
            mMailbox = mailbox;
            mPat = pat;
            // process runs while the lock is held, so the callback receives the mailbox and token
            // set just above.
            process(-1);
        }

        @Override
        public synchronized void onLoginFailure(int errorMsgResource) {
            sLog.d("onLoginFailure");
            // A non-positive resource is treated as missing. For example, 0 or -1 becomes
            // ERROR_SERVER_UNAVAILABLE_ERROR, so the dialog always has text.
            if (errorMsgResource <= 0) {
                sLog.e("Told login failed but no reason given", new Exception());
                errorMsgResource = R.string.ERROR_SERVER_UNAVAILABLE_ERROR;
            }
            mState = FAILED;
            mErrorMsgResource = errorMsgResource;
            // Clearing the string makes process use the resource overload.
            mErrorString = null;
            // We don't need to track the specific reason of failure here, so no
            // failure type is passed on
            process(-1);
        }

        @Override
        public synchronized void onLoginFailure(String errorString, int failureType) {
            sLog.d("onLoginFailure ", errorString);
            mState = FAILED;
            mErrorString = errorString;
            // Setting the resource to unknown makes buildLoginFailed show mErrorString.
            mErrorMsgResource = MESSAGE_RESOURCE_UNKNOWN;
            process(failureType);
        }

        synchronized boolean isStarted() {
            sLog.d("isStarted ", mState);
            // True in STARTED, COMPLETE and FAILED alike, so a finished result also counts as
            // started.
            return mState != INIT;
        }

        synchronized boolean isFailed() {
            sLog.d("isFailed ", mState);
            return mState == FAILED;
        }

        synchronized void start() {
            sLog.d("start");
            mState = STARTED;
        }

        /**
         * Attaches the callback and replays any finished result right away; in INIT or STARTED
         * nothing is sent.
         */
        synchronized void setCallBack(LoginCallback lc) {
            sLog.d("setCallback");
            mLoginCallback = lc;
            process(-1);
        }

        synchronized void clearCallback() {
            sLog.d("clearCallback");
            // Results that arrive from now on are only stored until a callback is attached again.
            mLoginCallback = null;
        }

        @Override
        public synchronized void onDismiss(DialogInterface dialog) {
            sLog.d("onDismiss (count ", mDialogCount, ")");
            mDialogCount--;

            if (mDialogCount == 0 && mActivityCreated) {
                sLog.d("return to initialize state");
                reset();
            }
        }

        void noteCreate() {
            mActivityCreated = true;
        }

        void noteDestroy() {
            mActivityCreated = false;
        }

        /**
         * Has a side effect: each call counts one more open failure dialog. It must be called
         * exactly once per dialog built, or the reset on dismissal never happens or happens early.
         */
        synchronized int getErrorMsgResource() {
            mDialogCount++;
            return mErrorMsgResource;
        }
    }
}
