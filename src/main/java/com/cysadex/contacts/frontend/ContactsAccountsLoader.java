package com.cysadex.contacts.frontend;

import android.accounts.Account;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.log.Logger;

import java.util.ArrayList;

/**
 * A ContactsAccountsLoader loads the list of accounts that have contacts,
 * caching the last result until the loader is reset.
 */
public class ContactsAccountsLoader extends AsyncTaskLoader<ArrayList<Account>> {

    private static final Logger sLog = new Logger(ContactsAccountsLoader.class);

    private final ContactsAccountsHelper mContactsAccountsHelper;

    private ArrayList<Account> mCachedResult;

    public ContactsAccountsLoader(Context context) {
        super(context);
        mContactsAccountsHelper = new ContactsAccountsHelper(context);
    }

    @Override
    public ArrayList<Account> loadInBackground() {
        return mContactsAccountsHelper.getAccountsWithContacts();
    }

    /**
     * A null result is cached as null, so the next start loads again rather than redelivering.
     */
    @Override
    public void deliverResult(ArrayList<Account> data) {
        // Cache the result so it can be delivered again on the next start
        mCachedResult = data;

        // Delegate the actual delivery to the LoaderManager
        super.deliverResult(data);
    }

    /**
     * With a cached list the accounts are not queried again; only a reset, which clears the cache,
     * makes the next start reload.
     */
    @Override
    protected void onStartLoading() {
        if (mCachedResult != null) {
            sLog.d("onStartLoading deliver cached result");
            deliverResult(mCachedResult);
        } else {
            sLog.d("onStartLoading forceLoad");
            forceLoad();
        }
    }

    /**
     * Stops any load first, then drops the cache so the following start queries the accounts
     * afresh.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped and clear the cached result
        onStopLoading();
        mCachedResult = null;
    }
}
