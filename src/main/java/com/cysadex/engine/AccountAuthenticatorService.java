package com.cysadex.engine;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.login.frontend.OtpLoginActivity;

import org.koin.java.KoinJavaComponent;

/**
 * Exposes the account authenticator to the system AccountManager through onBind.
 */
public class AccountAuthenticatorService extends Service
{
    /**
     * One authenticator is shared by every instance of this service. The lock guards its lazy
     * creation in onCreate.
     */
    private static AccountAuthenticator sAccountAuthenticator = null;

    private static final Object sAccountAuthenticatorLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sAccountAuthenticatorLock)
        {
            if (sAccountAuthenticator == null) {
                // The application context is used so that the shared instance holds no reference
                // to a service that may be destroyed.
                sAccountAuthenticator = AccountAuthenticator.getInstance(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having set sAccountAuthenticator, which the system always does
        // before binding.
        return sAccountAuthenticator.getIBinder();
    }

    /**
     * Accession's implementation of AccountAuthenticator.
     */
    static class AccountAuthenticator extends AbstractAccountAuthenticator {
        private static final Logger sLog = new Logger(AccountAuthenticator.class);

        private final Context mContext;
        private static AccountAuthenticator sInstance = null;

        private AccountAuthenticator(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * Only the context from the first call is kept; contexts passed on later calls are
         * ignored.
         */
        static synchronized AccountAuthenticator getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new AccountAuthenticator(context);
            }
            return sInstance;
        }

        /*
         * The user has requested to add a new account to the system. We return an intent that will launch the splash screen if an account already exists, otherwise our login screen.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
                throws NetworkErrorException {
            sLog.i("addAccount ", Process.myUid(), " type ", accountType, " authTokenType ", authTokenType);
            Constants.getString(mContext, "com.cysadex.cp.Gamma.AccessUrl.default");
            Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.HasLoggedIn", false);

            AccountManager am = AccountManager.get(mContext);
            // If an account of this type already exists, the user is sent to the splash screen
            // instead of a login, so a second account is never added from here.
            Account[] accounts = am.getAccountsByType(accountType);
            Intent lAccountIntent;
            if(accounts != null && accounts.length > 0)
            {
                sLog.w("User trying to add multiple accounts");
                lAccountIntent = new Intent(mContext, SplashScreenActivity.class);
            }
            else if (BrandingUtils.useOtpLogin()) {
                //Add Account - OTP Login initialises the OTP login process.
                sLog.i("Add account- OTP Login");
                lAccountIntent = new Intent(mContext, OtpLoginActivity.class);
            }
            else
            {
                sLog.d("Adding account where we know EAS details");
                lAccountIntent = LoginActivity.createIntent(mContext, options);
                lAccountIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            // The response lets the launched activity report its result to AccountManager.
            // Returning the intent under KEY_INTENT makes AccountManager start that activity.
            lAccountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            lAccountIntent.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);

            // The 1 is only a capacity hint; the bundle holds just the KEY_INTENT entry.
            Bundle lAccountBundle = new Bundle(1);
            lAccountBundle.putParcelable(AccountManager.KEY_INTENT, lAccountIntent);
            return lAccountBundle;
        }

        /*
         * The user has requested to confirm credentials for an account so have our login screen ask the user for them
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
        {
            sLog.i("Confirm credentials for account ", account);

            Intent lAccountIntent;

            // The activity chosen follows the same OTP branding switch as addAccount.
            if (BrandingUtils.useOtpLogin()) {
                //OTP Login
                lAccountIntent = new Intent(mContext, OtpLoginActivity.class);
            }
            else {
                //Standard username/password login
                lAccountIntent = LoginActivity.createIntent(mContext, options);
            }

            // Tell the login screen what account we're kicking off for
            lAccountIntent.putExtra("mailboxNumber", account.name);

            // The account name is passed as the mailbox number so the login screen can target that
            // mailbox.
            lAccountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            lAccountIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            Bundle lConfirmCredentialsBundle = new Bundle(1);
            lConfirmCredentialsBundle.putParcelable(AccountManager.KEY_INTENT, lAccountIntent);
            return lConfirmCredentialsBundle;
        }

        /*
         * Not implemented!
         */
        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
        {
            // Any editProperties call fails with this exception.
            throw new UnsupportedOperationException();
        }

        /*
         * Some app requested an auth token for our user, so ask the user to login.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            sLog.i("getAuthToken for account ", account);

            Constants.getString(mContext, "com.cysadex.cp.Gamma.ServiceProviderID");

            Intent lAccountIntent;
            if (BrandingUtils.useOtpLogin())
            {
                // If using OTP Login, launch the OTP login instead
                sLog.i("OTP Login launched from getAuthToken");
                // The OTP completion flag is cleared each time OTP login is launched from here.
                Constants.putBoolean(mContext, "otpAuthComplete", false);
                lAccountIntent = new Intent(mContext, OtpLoginActivity.class);
            }
            else {
                lAccountIntent = LoginActivity.createIntent(mContext, options);
            }

            // Tell the login screen what account we're kicking off for
            lAccountIntent.putExtra("mailboxNumber", account.name);
            lAccountIntent.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
            lAccountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            lAccountIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            Bundle lAuthTokenBundle = new Bundle(1);
            lAuthTokenBundle.putParcelable(AccountManager.KEY_INTENT, lAccountIntent);
            return lAuthTokenBundle;
        }

        /*
         * For a given authTokenType supported by this AccountAuthenticator return the text the user should see.
         * We support only one type of authToken so we just return that no matter what we're asked for.
         */
        @Override
        public String getAuthTokenLabel(String authTokenType)
        {
            sLog.i("getAuthTokenLabel for ", authTokenType);
            BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
            // The same label is returned whatever authTokenType is asked for.
            return brandingUtils.getAccountTypeLabel();
        }

        /*
         * Not implemented!
         */
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            // Always reports that no requested feature is supported.
            Bundle lHasFeaturesBundle = new Bundle();

            // Don't pretend we promise any extra features above generic Android ones
            lHasFeaturesBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);

            return lHasFeaturesBundle;
        }

        /*
         * The user would like to update credentials for an account so have our LoginActivity ask the user to update them
         */
        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
        {
            sLog.i("updateCredentials for ", account);

            // Always opens LoginActivity, even when OTP login is in use, and does not add the
            // reorder-to-front flag.
            Intent lAccountIntent = LoginActivity.createIntent(mContext, options);

            // Tell the LoginActivity what account we're kicking off for
            lAccountIntent.putExtra("mailboxNumber", account.name);
            lAccountIntent.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
            lAccountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle lUpdateCredentialsBundle = new Bundle(1);
            lUpdateCredentialsBundle.putParcelable(AccountManager.KEY_INTENT, lAccountIntent);
            return lUpdateCredentialsBundle;
        }
    }
}
