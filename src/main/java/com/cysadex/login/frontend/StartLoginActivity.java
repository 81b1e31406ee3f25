package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.SipStore;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.cdap.CDAPThread;
import com.cysadex.cdap.frontend.ServiceProviderSelectionActivity;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginFlow;
import com.cysadex.meeting.AccessionMeetingSdk;
import com.cysadex.meeting.AccessionMeetingUtils;
import com.cysadex.qrscanner.frontend.ScannerActivity;
import com.cysadex.settings.frontend.AboutActivity;
import com.cysadex.tutorial.frontend.MobileNumberEntryActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;

import java.io.IOException;

import org.koin.java.KoinJavaComponent;

public abstract class StartLoginActivity extends EnhancedAccountAuthenticatorActivity implements
        AccountManagerCallback<Bundle> {

    private static final Logger sLog = new Logger(StartLoginActivity.class);

    // BrandingUtils is injected through Koin.
    protected final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    final AccessionLocalBroadcastReceiver mConnReceiver =
            new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.LOGGED_IN") {
        @Override
        public void onReceive(Context context, Intent intent) {
                sLog.i("Successful log in");
                onLoginSuccess();
            }
        };

    protected LocalBinderInterface mBinder;
    protected CDAPRetrieval mCDAPRetrieval;
    protected String dynamicCdapId;
    protected String dynamicSubscriber;
    protected String dynamicPassword;
    protected AccountManagementInterface mAccountInterface;
    protected boolean mServiceBound;
    protected TabEnum mTabToOpen;
    protected final Type mActivityType;
    private boolean providerSelectedByDynamicLink;
    private LoginFlow loginFlow;

    /**
     * The type of this activity.
     */
    public enum Type {
        SPLASHSCREEN,
        LANDING_PAGE,
        CHOOSE_PROVIDER,
        POST_CDAP,
        FIND_LOGIN_DETAILS,
        QR_SCANNER
    }

    public static final BinderFactory sBinderFactory = new BinderFactory();
    public static final String DYNAMIC_LINK_ANDROID_ID_KEY =
            "DYNAMIC_LINK_ANDROID_ID_KEY";
    public static final String DYNAMIC_LINK_SUBSCRIBER_KEY =
            "DYNAMIC_LINK_SUBSCRIBER_KEY";
    public static final String DYNAMIC_LINK_PASSWORD_KEY =
            "DYNAMIC_LINK_PASSWORD_KEY";
    private final AccessionLocalBroadcastReceiver mCdapResultReceiver =
            new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.CdapRequestComplete") {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The result travels as an ordinal of CDAPResults, so the sender and this
                    // receiver must share the same enum order. A missing extra is read as
                    // CDAP_UNEXPECTED_ERROR and goes to the default branch.
                    CDAPThread.CDAPResults result = CDAPThread.CDAPResults.values()[intent.getIntExtra("com.cysadex.cp.Gamma.CdapResult", CDAPThread.CDAPResults.CDAP_UNEXPECTED_ERROR.ordinal())];
                    sLog.i("Received CDAP result: ", result);
                    // Dismisses the progress dialog with id 20 built in onCreateDialog, whatever
                    // the result.
                    removeDialog(20);

                    // Only FindLoginDetailsActivity picks up the dynamic link values from stored
                    // settings. It removes them straight after reading, so each stored set is used
                    // once.
                    if (StartLoginActivity.this instanceof FindLoginDetailsActivity) {
                        dynamicCdapId = Constants.getString(StartLoginActivity.this, "com.cysadex.cp.Gamma.dynamicCdapId");
                        dynamicSubscriber = Constants.getString(StartLoginActivity.this, "com.cysadex.cp.Gamma.dynamicSubscriber");
                        dynamicPassword = Constants.getString(StartLoginActivity.this, "com.cysadex.cp.Gamma.dynamicPassword");
                        Constants.remove(StartLoginActivity.this, "com.cysadex.cp.Gamma.dynamicCdapId");
                        Constants.remove(StartLoginActivity.this, "com.cysadex.cp.Gamma.dynamicSubscriber");
                        Constants.remove(StartLoginActivity.this, "com.cysadex.cp.Gamma.dynamicPassword");
                    }

                    // Only branding success moves the login on. List success just logs, an unknown
                    // host is handled only by the QR scanner, and every other result sends the
                    // user to manual provider selection.
                    switch (result) {
                        case CDAP_BRANDING_SUCCESS:
                            onCDAPBrandingSuccess();
                            sLog.i("CDAP retrieval successful");
                            break;
                        case CDAP_LIST_SUCCESS:
                            sLog.i("CDAP retrieval successful");
                            break;
                        case CDAP_UNKNOWN_HOST:
                            sLog.i("Cannot resolve host");
                            if (StartLoginActivity.this instanceof ScannerActivity) {
                                ((ScannerActivity) StartLoginActivity.this).handleNoNetworkAfterQRScan();
                            }
                            break;
                        default:
                            // Reports that the provider from the dynamic link could not be used.
                            logDynamicLinkProvider("False");
                            sLog.i("CDAP retrieval was not successful, reason: " + result.name() + " CDAP ID = " + dynamicCdapId
                                    + ", taking user to CDAP selection screen");
                            launchServiceProviderActivity();
                            break;
                    }
                }
            };
    private final ServiceConnection mAccessionServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sLog.i("onServiceConnected: ", name, ", ", binder);
            // The binder is only cast here, so the service must hand back a LocalBinderInterface.
            mBinder = sBinderFactory.get(binder);
            mAccountInterface = mBinder.getAccountInterface();
            onServicesConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sLog.i("onServiceDisconnected: ", name);
            // Only the account interface is cleared; mBinder and mServiceBound keep their values.
            // onServicesConnected then does nothing until the service connects again.
            mAccountInterface = null;
        }
    };

    public StartLoginActivity(Type mActivityType) {
        this.mActivityType = mActivityType;
    }

    /**
     * Launch an activity, telling it whether it's the first activity or not.
     *
     * @param intent The intent to launch
     */
    public void launchActivity(Intent intent) {
        sLog.i("Launch activity: ", intent);
        // Marks the next activity as the first one only when this activity is the splash screen.
        startActivity(intent.putExtra("com.cysadex.cp.Gamma.IsFirstActivity", (mActivityType == Type.SPLASHSCREEN)));
    }

    protected void fetchUrlParams(Uri dynamicUrl) {
        // Parameter names are matched ignoring case. Parameters that are absent leave their fields
        // as they were.
        for (String param : dynamicUrl.getQueryParameterNames()) {
            if ("android_id".equalsIgnoreCase(param)) {
                dynamicCdapId = dynamicUrl.getQueryParameter(param);
                sLog.i("Deep link CDAP ID = " + dynamicCdapId);
            } else if ("subscriber".equalsIgnoreCase(param)) {
                dynamicSubscriber = dynamicUrl.getQueryParameter(param);
                sLog.i("Deep link subscriber number = " + dynamicSubscriber);
            } else if ("password".equalsIgnoreCase(param)) {
                dynamicPassword = dynamicUrl.getQueryParameter(param);
            }
        }

        if (!Strings.isEmpty(dynamicCdapId)) {
            // Strips the dev prefix and records that the dev CDAP is used. For example,
            // "cdapdev_abc" becomes "abc" with UseDevCdap true, while "abc" stays "abc" with
            // UseDevCdap false.
            if (dynamicCdapId.startsWith(CDAP_ID_DEV_PREFIX)) {
                dynamicCdapId = dynamicCdapId.substring(dynamicCdapId.indexOf(CDAP_ID_DEV_PREFIX) + CDAP_ID_DEV_PREFIX.length());
                Constants.putBoolean(this, "com.cysadex.cp.Gamma.UseDevCdap", true);
            } else {
                Constants.putBoolean(this, "com.cysadex.cp.Gamma.UseDevCdap", false);
            }

            // A provider ID is already stored, so reports that the link's provider was not needed.
            if (Constants.contains(this, "com.cysadex.cp.Gamma.ServiceProviderID")) {
                logDynamicLinkProvider("Not required");
            }
        }
    }

    public static void logDynamicLinkProvider(String userPickedProvider) {
        AnalyticsParams params = new AnalyticsParams();
        // The parameter name ends with a U+2019 character; changing it changes the reported key.
        params.add("service provider identified\u2019", userPickedProvider);
        AnalyticsAgent.logEvent("App launched using CDAP login link", params);
    }

    /**
     * Continue to the next step in the login process. This either binds the Accession service,
     * or, if the service is already bound, continues the login process. The onServicesConnected
     * function will launch the next activity.
     */
    public void launchNextActivity() {
        bindServices();
    }

    /**
     * Bind to the Accession service.
     */
    private void bindServices() {
        // While bound but not yet connected, onServicesConnected returns early because
        // mAccountInterface is still null. The connection callback then calls it again.
        if (mServiceBound) {
            // If we're already bound, just proceed to the next step in the login process.
            onServicesConnected();
        } else {
            // If binding fails, mServiceBound stays false and nothing more happens until the next
            // call.
            mServiceBound = bindService(new Intent(this, AccessionService.class),
                                        mAccessionServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbind from the Accession service.
     */
    public void unbindServices() {
        if (mServiceBound) {
            super.unbindService(mAccessionServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * Returns true if the user needs to login again to the mailbox specified by mailboxId. This
     * happens if VoIP or native voice is allowed but there is no PPS data, and also if a sticky
     * password intent has been triggered for this mailbox.
     */
    private boolean requiresLogin(long mailboxId) {
        MailboxSticky.Entry passwordIntent = PasswordIntent.get().triggered(this, mailboxId);

        // Login is needed when VoIP or native voice is allowed but no PPS data is stored, or when
        // a password intent has been triggered for this mailbox.
        return ((Utils.isAccountVoipAllowed(this) || Utils.isNativeVoiceAllowed(this)) &&
                (SipStore.getInstance(this).getPPSData() == null)) ||
                passwordIntent != null;
    }

    /**
     * Launch the mailbox specified by mailboxId.
     */
    private void launchMailbox(long mailboxId) {
        if (requiresLogin(mailboxId)) {
            // The mailbox data supplies the account number used to confirm credentials.
            ContentValues mailbox = mAccountInterface.getMailboxData(mailboxId);
            if (mailbox == null) {
                // There is no mailbox data for this mailbox, so recover by adding an account.
                sLog.w("No mailbox data found for mailbox ", mailboxId);
                addAccount();
            } else {
                sLog.i("Force user to login again to mailbox ", mailboxId);
                mAccountInterface.setCurrentMailbox(mailboxId);
                confirmCredentials(mailbox, this, this);
            }
        } else {
            launchMailboxOrTutorials(this,
                                     mailboxId,
                                     mAccountInterface,
                                     mTabToOpen,
                                     getIntent().getExtras(),
                                     getIntent().getData());
        }
    }

    /**
     * Make the AccountManager add a new account for the user.
     */
    protected void addAccount() {
        sLog.i("Adding a new account");
        // The bundle is empty unless a dynamic link CDAP ID is set, and only then is it passed on.
        Bundle args = getBundleWithLoginData();
        // args should be set to bundle only when dynamic link is used for login
        AccountManager.get(this).addAccount(Constants.ACCOUNT_TYPE,
                                            Constants.ACCOUNT_TYPE,
                                            null,
                                            dynamicCdapId == null ? null : args,
                                            this,
                                            this,
                                            null);
    }

    @NonNull
    private Bundle getBundleWithLoginData() {
        Bundle args = new Bundle();
        if (dynamicCdapId != null) {
            args.putString(DYNAMIC_LINK_ANDROID_ID_KEY, dynamicCdapId);
            // Subscriber and password are copied even when null, whenever a CDAP ID is present.
            args.putString(DYNAMIC_LINK_SUBSCRIBER_KEY, dynamicSubscriber);
            args.putString(DYNAMIC_LINK_PASSWORD_KEY, dynamicPassword);
        }
        return args;
    }

    /**
     * Makes the user login again to the mailbox specified by mailbox.
     */
    private void confirmCredentials(ContentValues mailbox, Activity activity,
                AccountManagerCallback<Bundle> callback) {
        String number = mailbox.getAsString("number");
        sLog.i("Make user login again for account ", number);
        // The account name is the mailbox number; android.accounts.Account rejects an empty name.
        Account account = new Account(number, Constants.ACCOUNT_TYPE);
        Bundle args = getBundleWithLoginData();
        // args should be set to bundle only when dynamic link is used for login
        AccountManager.get(activity).confirmCredentials(account,
                                                        dynamicCdapId == null ? null : args,
                                                        activity,
                                                        callback,
                                                        null);
    }

    private void retrieveBranding(String serviceProviderId) {
        sLog.user("Service provider id from dynamic link: ", serviceProviderId);
        Constants.putString(this, "com.cysadex.cp.Gamma.ServiceProviderID", serviceProviderId);
        Constants.remove(this, "com.cysadex.cp.Gamma.BrandingRevision");
        showDialog(20);
        mCDAPRetrieval.retrieveServiceProviderBranding(null);
    }

    private void onCDAPBrandingSuccess() {
        sLog.d("Successfully retrieved service provider branding");
        AccessionMeetingSdk.getInstance().initialize(this);
        logDynamicLinkProvider("True");
        providerSelectedByDynamicLink = true;
        // Starts the next login step before the scanner screen closes itself.
        launchNextActivity();
        if (this instanceof ScannerActivity) {
            // The QR scanning screen is done once the branding has been retrieved.
            finish();
        }
    }

    private void launchServiceProviderActivity() {
        sLog.i("Failed fetching branding for service provider id received from dynamic link");
        launchActivity(ServiceProviderSelectionActivity.createIntent(this));
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the activity is torn down; the service is unbound
        // after.
        mConnReceiver.unregister(this);
        super.onDestroy();
        unbindServices();
    }

    @Override
    protected void onStart() {
        // The CDAP result receiver is registered only for FindLoginDetailsActivity, but
        // unregistered in onStop for every subclass.
        if (this instanceof FindLoginDetailsActivity) {
            mCdapResultReceiver.register(this);
        }
        // Records which login screen is showing; onServicesConnected reads this to tell if the
        // user is already logging in. The splash screen never overwrites it.
        if (!(this instanceof SplashScreenActivity)) {
            loginFlow.setLoginActivityShown(this.getClass().getSimpleName());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        mCdapResultReceiver.unregister(this);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mCDAPRetrieval = CDAPRetrieval.getInstance(this);
        // loginFlow must be set here because onStart uses it.
        loginFlow = LoginFlow.getInstance();
        mConnReceiver.register(this);
        // if an intent from a dynamic link sent us here, keep reference to dynamic link parameters
        if (getIntent().hasExtra(DYNAMIC_LINK_ANDROID_ID_KEY)) {
            dynamicCdapId = getIntent().getStringExtra(DYNAMIC_LINK_ANDROID_ID_KEY);
            dynamicSubscriber = getIntent().getStringExtra(DYNAMIC_LINK_SUBSCRIBER_KEY);
            dynamicPassword = getIntent().getStringExtra(DYNAMIC_LINK_PASSWORD_KEY);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 20:
                return createProgressDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user waits for the CDAP result that dismisses it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Once we're successfully connected to the Accession service, launch the next screen in the
     * login process.
     */
    private void onServicesConnected() {
        if (mAccountInterface == null) {
            // mAccountInterface is only set while the service is connected, so there is nothing
            // to do yet.
            return;
        }

        ContentValues currentMailbox = mAccountInterface.getCurrentMailbox();
        boolean hasMailbox = currentMailbox != null;

        // -1 stands for no mailbox in the checks below.
        long mailboxId = hasMailbox ? currentMailbox.getAsLong("_id") : -1;
        sLog.i(hasMailbox ? "Has " : "Doesn't have ", "current mailbox ",
               hasMailbox ? mailboxId : "");

        // A VoWiFi-only client that has not completed OTP authentication must log in again, so
        // the mailbox is deleted here.
        if (BrandingUtils.isVoWiFiOnlyClient() &&
                hasMailbox &&
                !Constants.getBoolean(this, "otpAuthComplete", false)) {
            sLog.i("VoWifi client no longer authenticated, deleting mailbox, id = " + mailboxId);
            mAccountInterface.deleteMailbox(mailboxId);

            // End up in the case for when there is no mailbox configured.
            hasMailbox = false;
            mailboxId = -1;
        }
        // HasLoggedIn defaults to whether a mailbox exists; the result is only logged.
        boolean hasStoredProvider = Constants.getBoolean(this, "com.cysadex.cp.Gamma.HasLoggedIn", hasMailbox) &&
                                    Constants.contains(this, "com.cysadex.cp.Gamma.ServiceProviderID");
        sLog.i(hasStoredProvider ? "Found" : "No", " stored service provider");

        sLog.i("Not", " using CDAP");

        boolean accessionMeetingAllowed = mBrandingUtils.isAccessionMeetingAllowed();
        Intent intent = getIntent();
        boolean mailboxIdIsInIntent = intent.hasExtra("com.cysadex.cp.Gamma.MailboxId");
        boolean meetingIdIsInIntent = AccessionMeetingUtils.hasValidMeetingIdFromIntent(this, intent);
        // True only when a mailbox exists and no new login is required.
        boolean launchMailbox = hasMailbox && !requiresLogin(mailboxId);
        // Check if user already in a state of login (i.e. has selected Log In in NUX)
        boolean alreadyBeingLoggedIn = loginFlow.getLoginActivityShown() != null &&
                loginFlow.getLoginActivityShown().equals(FindLoginDetailsActivity.class.getSimpleName());
        boolean meetingHandled = false;

        // The branches run in priority order, and only the first match acts. The order is meeting
        // link, action choice, signup, terms, mailbox from the intent, then the current mailbox or
        // a new account.
        if (accessionMeetingAllowed && mBinder.getMeetingInterface() != null && meetingIdIsInIntent) {
            // We're using the URL to make a launch decision; use the info from the URL
            AccessionMeetingUtils.handleMeetingUrl(this, intent, mBinder.getMeetingInterface(), launchMailbox, mailboxId, mAccountInterface, (mActivityType == Type.SPLASHSCREEN));
            meetingHandled = true;
        } else if (accessionMeetingAllowed && (!hasMailbox || requiresLogin(mailboxId)) &&
                   (mActivityType == Type.SPLASHSCREEN) && !alreadyBeingLoggedIn) {
            // We are not logged in or need to re-enter credentials, so make the user pick an
            // action (log in / join meeting)
            sLog.i("Need to select action - login or join meeting");
            launchActivity(LandingPageActivity.createIntent(this, dynamicCdapId, dynamicSubscriber, dynamicPassword));
        } else if (IncomingOutgoingSignupActivity.isSignupActivityRequired(this)) {
            sLog.i("Need incoming/outgoing signup");
            Intent intentSignup = IncomingOutgoingSignupActivity.createIntent(this, dynamicCdapId, dynamicSubscriber, dynamicPassword);
            intentSignup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchActivity(intentSignup);
        } else if (TermsActivity.isAppTermsActivityRequired(this) ||
                   TermsActivity.isCarrierTermsActivityRequired(this)) {
            sLog.i("Need to agree to terms");
            Intent termsIntent = new Intent(this, TermsActivity.class);
            // The carrier EULA alone is shown only when app terms are already accepted.
            termsIntent.putExtra("ShowCarrierEula", !TermsActivity.isAppTermsActivityRequired(this));
            termsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchActivity(termsIntent);
        } else if (mailboxIdIsInIntent && intent.getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1) != -1) {
            long mailboxIdFromIntent = intent.getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1);
            sLog.i("Mailbox ID on Intent: ", mailboxIdFromIntent);
            launchMailbox(mailboxIdFromIntent);
        } else if (!hasMailbox) {
            sLog.i("No mailbox, need to add account");
            addAccount();
        } else if (intent.getBooleanExtra("com.cysadex.cp.Gamma.ForceAddAccount", false)) {
            sLog.i("Add account as CoS has changed");
            addAccount();
        } else if (mailboxId != -1) {
            sLog.i("Already have mailbox - launch it");
            launchMailbox(mailboxId);
        } else {
            addAccount();
        }

        // The splash screen finishes after any branch except a handled meeting link.
        if (mActivityType == Type.SPLASHSCREEN && !meetingHandled) {
            // If we're the first activity, finish now that all our checks are complete, unless
            // a meeting URL is being handled.
            finish();
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            sLog.d("Waiting for result from AccountManager for", this, "...");
            // The callback runs once the operation has finished, so getResult returns at once or
            // throws the failure.
            Bundle bnd = future.getResult();

            sLog.i("AccountManager has returned for ", this, "!");
            // Bundle.getLong gives 0 when the key is missing.
            final long mailboxId = bnd.getLong("com.cysadex.cp.Gamma.MailboxId");
            launchMailboxOrTutorials(this, mailboxId, mAccountInterface, mTabToOpen, null, null);
            onLoginSuccess();

        } catch (OperationCanceledException e) {
            sLog.i("User cancelled login, exiting");
            // true marks a cancel by the user; authenticator and IO failures pass false.
            onLoginFailed(true);
        } catch (AuthenticatorException e) {
            sLog.i("Failed to login, exiting: ", e);
            onLoginFailed(false);
        } catch (IOException e) {
            sLog.i("IOException, exiting: ", e);
            onLoginFailed(false);
        }
    }

    protected void onLoginSuccess() {
        sLog.i("Login success");
        IMHelper.maybeStartIMService(this);
        finish();
    }

    /**
     * Called when login failed or was cancelled.
     * Subclasses may override this to react to the failure.
     *
     * @param wasCanceled - whether or not it was canceled by the user
     */
    protected void onLoginFailed(boolean wasCanceled) {
        sLog.i("Login ", wasCanceled ? "cancelled" : "failed");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        sLog.d("Creating menu bar");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.prelogin_menu, pMenu);
        FrontendUtils.tintMenuItems(this, pMenu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        if (pItem.getItemId() == R.id.prelogin_menu_about) {
            sLog.user("Menu option for about menu pressed");
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(pItem);
        }
    }

    static class BinderFactory {
        LocalBinderInterface get(IBinder binderIn) {
            return ((LocalBinderInterface) binderIn);
        }
    }

    /**
     * Launch a mailbox, either to the main UI or to the tutorials.
     *
     * @param context          A context.
     * @param mailboxId        The ID of the mailbox to launch.
     * @param accountInterface The account interface for this mailbox.
     * @param tab              The tab to open.
     * @param intentExtras     Extras to add to the intent.
     * @param intentData       The intent's data.
     */
    public static void launchMailboxOrTutorials(Context context, long mailboxId,
                                          AccountManagementInterface accountInterface, TabEnum tab,
                                          Bundle intentExtras, Uri intentData) {
        sLog.i("launchMailboxOrTutorials");
        // The current mailbox is set first, so later account calls for this ID can find it.
        accountInterface.setCurrentMailbox(mailboxId);
        boolean tutorialsDisplayed;

        try {
            tutorialsDisplayed = Constants.getBoolean(context, "com.cysadex.cp.Gamma.TutorialsDisplayed", false);
        } catch (ClassCastException e) {
            // If this install of the app is upgrading from a previous version, the tutorial displayed
            // setting may not be stored as a boolean. In this case we show the tutorials again.
            sLog.w("Tutorials displayed in older version - displaying again");
            tutorialsDisplayed = false;
        }

        // With no stored value, cell entry counts as shown exactly when tutorials have been shown.
        boolean cellEntryDisplayed =
                Constants.getBoolean(
                        context,
                        "com.cysadex.cp.Gamma.CellEntryDisplayed",
                        tutorialsDisplayed);

        Intent launchIntent;
        // Tutorials are shown only when TutorialActivity wants them and they have not been shown
        // before.
        boolean showTutorials =
                TutorialActivity.displayTutorials(context, accountInterface, mailboxId) &&
                                !tutorialsDisplayed;

        if (showTutorials) {
            sLog.i("Launch tutorials");
            launchIntent = new Intent(context, TutorialActivity.class)
                    .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId)
                    .putExtra("com.cysadex.cp.Gamma.IsAppInitialization", true);
        } else {
            sLog.i("Launch MainTabActivity");
            launchIntent = new Intent(context, PrimaryUIManager.getMainUIClass(context));
            if (tab != null) {
                launchIntent.putExtra("com.cysadex.cp.Gamma.TabId", tab);
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
            if (intentExtras != null) {
                // Caller extras are added last, so they override TabId or MailboxId when the keys
                // match.
                launchIntent.putExtras(intentExtras);
            }
            if (intentData != null) {
                launchIntent.setData(intentData);
            }
        }

        // Show the launchIntent activity either with or without showing the
        // mobile number entry screen first
        boolean pushToCellNotSet = true;
        try {
            pushToCellNotSet = !(accountInterface.isPushToCellAllowed(mailboxId)
                    && !cellEntryDisplayed && NativeTelephonyUtils.supportsTelephony(context));
        }
        catch (AccountException e) {
            // Some errors could occur if the account is not found but that shouldn't happen since
            // we are setting the current mailbox to an existing one as the first step in this method
            sLog.exception("Unexpected Account Exception: ", e);
        }
        // Mobile number entry is shown only when push to cell is allowed, entry has not been
        // shown, and the device supports telephony.
        boolean showCellEntry = !pushToCellNotSet;
        if (showCellEntry) {
            sLog.i("Launch mobile number entry");
            // The tutorial or main UI intent is carried as nextIntent, to open after number entry.
            launchIntent = new Intent(context, MobileNumberEntryActivity.class)
                    .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId)
                    .putExtra("com.cysadex.cp.Gamma.IsAppInitialization", true)
                    .putExtra("com.cysadex.cp.Gamma.IsFirstActivity", true)
                    .putExtra("nextIntent", launchIntent);
        }

        // NEW_TASK goes on whichever intent is finally started, including the number entry
        // wrapper.
        if (BrandingUtils.useOtpLogin()) {
            sLog.i("Adding FLAG_ACTIVITY_NEW_TASK to intent");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(launchIntent);

        // Send a local broadcast to confirm the user just logged in to the given mailbox.
        Intent intent = new Intent("com.cysadex.cp.Gamma.LOGGED_IN")
                .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Prefix of 8 characters that marks a CDAP ID for the dev CDAP.
     */
    private static final String CDAP_ID_DEV_PREFIX = "cdapdev_";
}
