/*
 * Wraps the Android AccountManager for one context and passes account listing, account removal,
 * cached auth-token reads and account-update listener calls straight through to it.
 */
package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.os.Handler;

import com.cysadex.log.Logger;

public class AccountManagerWrapper {
    private static final Logger sLog = new Logger(AccountManagerWrapper.class);

    private final AccountManager mAccountManager;

    AccountManagerWrapper(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener,
                                      Handler handler, boolean updateImmediately) {
        mAccountManager.addOnAccountsUpdatedListener(listener, handler, updateImmediately);
    }

    void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        mAccountManager.removeOnAccountsUpdatedListener(listener);
    }

    /**
     * If the platform throws a RuntimeException, this logs it and returns null, which is also what
     * peekAuthToken returns when no token is cached, so callers handle both cases the same way.
     */
    String peekAuthToken(Account account, String authTokenType) {
        try {
            return mAccountManager.peekAuthToken(account, authTokenType);
        } catch (RuntimeException e) {
            sLog.exception("Hit exception retrieving auth token", e);
            return null;
        }
    }

    Account[] getAccountsByType(String type) {
        return mAccountManager.getAccountsByType(type);
    }

    void removeAccount(Account account, AccountManagerCallback<Boolean> callback,
                          Handler handler) {
        mAccountManager.removeAccount(account, callback, handler);
    }
}
