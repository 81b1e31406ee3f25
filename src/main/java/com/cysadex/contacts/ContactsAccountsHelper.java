package com.cysadex.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks whose contacts are shown. Hidden accounts are stored under the HideContactsAccounts
 * setting as a separated list of "name<TAB>type" values. Contacts without an account have their
 * own boolean setting.
 */
public class ContactsAccountsHelper {
    private static final Logger sLog = new Logger(ContactsAccountsHelper.class);

    // Using a tab as a separator for account names and types.  This is used
    // within a string separated by the string separator, so it must not
    // be that.
    private static final String ACCOUNT_NAME_AND_TYPE_SEPARATOR = "\t";

    private final Context mContext;
    private final AccountManager mAccountManager;

    public ContactsAccountsHelper(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
    }

    private boolean canHideAccount(Account account) {
        return canHideAccountWithType(account.type);
    }

    private boolean canHideAccountWithValue(String accountValue) {
        return canHideAccountWithType(getAccountTypeFromValue(accountValue));
    }


    /**
     * Every account type is currently hideable, so the canHide checks never filter anything out.
     * This is the single place to change if some types must always stay visible.
     */
    private boolean canHideAccountWithType(String accountType) {
        // All contacts accounts are hideable.
        return true;
    }

    public void storeAccountCanShowContacts(Account account,
                                             boolean accountEnabled) {
        String accountValue = getPreferenceValueFromAccount(account);
        String contactsAccountHiddenString = Constants.getString(
                mContext,
                "com.cysadex.cp.Gamma.HideContactsAccounts",
                "");
        String newContactsAccountHiddenString;
        // Enabling an account, or passing one that cannot be hidden, removes it from the list. The
        // stored list therefore only holds accounts that are both disabled and hideable.
        if (accountEnabled || !canHideAccount(account)) {
            sLog.i("Removing ",
                   accountValue,
                   " from list of accounts for which we do not display contacts");
            newContactsAccountHiddenString =
                    Strings.removeItemFromSeparatedString(
                            accountValue,
                            contactsAccountHiddenString);
        } else {
            sLog.i("Adding ",
                   accountValue,
                   " to list of accounts for which we do not display contacts");
            newContactsAccountHiddenString =
                    Strings.addItemToSeparatedString(
                            accountValue,
                            contactsAccountHiddenString);
        }
        Constants.putString(mContext,
                            "com.cysadex.cp.Gamma.HideContactsAccounts",
                            newContactsAccountHiddenString);
    }

    private String getPreferenceValueFromAccount(Account account) {
        return account.name +
               ACCOUNT_NAME_AND_TYPE_SEPARATOR +
               account.type;
    }

    /**
     * Both parsers expect a value in the form built by getPreferenceValueFromAccount. A value with
     * no tab makes the type lookup throw ArrayIndexOutOfBoundsException.
     */
    private String getAccountNameFromValue(String value) {
        return value.split(ACCOUNT_NAME_AND_TYPE_SEPARATOR)[0];
    }

    private String getAccountTypeFromValue(String value) {
        return value.split(ACCOUNT_NAME_AND_TYPE_SEPARATOR)[1];
    }

    /**
     * The result is the set of current device accounts that are not hidden. Each account check
     * rereads the stored hidden list.
     */
    private String[] getDisplayedContactsAccountsValues() {
        Account[] accounts = mAccountManager.getAccounts();

        String displayedAccountsValues = "";

        for (Account account : accounts) {
            if (!isHiddenAccount(account)) {
                displayedAccountsValues = Strings.addItemToSeparatedString(
                        getPreferenceValueFromAccount(account),
                        displayedAccountsValues);
            }
        }

        return Strings.convertSeparatedStringToArray(displayedAccountsValues);
    }

    /**
     * @return the accounts values for contacts accounts that the user does not
     *         wish to display contacts for.  Note that this does not mean that
     *         the account still exists.
     */
    private String[] getHiddenContactsAccountsValues() {
        // We don't check whether the device still has each account here,
        // since a hidden account that no longer exists has no contacts to
        // display anyway.
        String contactsAccountHiddenString =
            Constants.getString(mContext,
                                "com.cysadex.cp.Gamma.HideContactsAccounts",
                                "");

        String[] allAccountValues =
            Strings.convertSeparatedStringToArray(contactsAccountHiddenString);
        List<String> hideableAccountValues =
                new ArrayList<String>(allAccountValues.length);
        for (String accountValue : allAccountValues) {
            if (canHideAccountWithValue(accountValue)) {
                hideableAccountValues.add(accountValue);
            }
        }
        return hideableAccountValues.toArray(
                new String[hideableAccountValues.size()]);
    }

    /**
     * The comparison uses the full name-and-type value, so an account with the same name but a
     * different type is not hidden.
     */
    public boolean isHiddenAccount(Account account) {
        boolean accountHidden = false;
        if (canHideAccount(account)) {
            String[] accountsHiddenValues = getHiddenContactsAccountsValues();
            for (String accountHiddenValue : accountsHiddenValues) {
                if (accountHiddenValue.equals(
                        getPreferenceValueFromAccount(account))) {
                    accountHidden = true;
                    break;
                }
            }
        }

        return accountHidden;
    }

    /**
     * @return True if the app needs to filter out contacts for any accounts
     *         when displaying the contacts list, false otherwise.
     */
    public boolean needsFiltering() {
        // Stored hidden entries count here even if their account no longer exists, because this
        // method does not prune the list.
        return !displayContactsWithoutAccount() ||
               getHiddenContactsAccountsValues().length > 0;
    }

    /**
     * Remove from the hidden list any accounts that no longer exist on the
     * device.
     * This makes sure that the hidden account list doesn't fill up with deleted accounts.
     */
    private void removeNonExistentHiddenAccounts() {
        // Keeps only the hidden entries whose name and type match an account on the device, then
        // rewrites the setting. With no matches, the empty string is stored.
        String[] hiddenAccountValues = getHiddenContactsAccountsValues();
        String newHiddenAccountString = "";
        for (String hiddenAccountValue : hiddenAccountValues) {
            for (Account account : mAccountManager.getAccounts()) {

                // If an account with that name and type is found
                if(account.name.equals(getAccountNameFromValue(hiddenAccountValue))
                        && account.type.equals(getAccountTypeFromValue(hiddenAccountValue))){
                    newHiddenAccountString = Strings.addItemToSeparatedString(
                            hiddenAccountValue, newHiddenAccountString);
                    // Don't need to check further
                    break;
                }
            }
        }
        Constants.putString(mContext, "com.cysadex.cp.Gamma.HideContactsAccounts", newHiddenAccountString);
    }


    public boolean areAccessionContactsDisplayed(String accountName) {
        Account accessionAccount = getAccessionAccountForUser(accountName);
        return accessionAccount != null && !isHiddenAccount(accessionAccount);
    }

    private Account getAccessionAccountForUser(String accountName) {
        Account accessionAccount = null;
        for (Account account : mAccountManager.getAccounts()) {
            if (isAccessionAccount(account, accountName)) {
                accessionAccount = account;
                break;
            }
        }
        return accessionAccount;
    }

    public boolean areAnyAccessionAccountContactsDisplayed() {
        boolean anyDisplayed = false;
        for (Account account : mAccountManager.getAccounts()) {
            if (account.type.equals(Constants.ACCOUNT_TYPE) &&
                !isHiddenAccount(account)) {
                anyDisplayed = true;
                break;
            }
        }
        return anyDisplayed;
    }

    private boolean isAccessionAccount(Account account, String accountName) {
        return account.name.equals(accountName) &&
               account.type.equals(Constants.ACCOUNT_TYPE);
    }

    public boolean displayContactsWithoutAccount() {
        return Constants.getBoolean(mContext,"com.cysadex.cp.Gamma.DisplayContactsWithoutAccount", true);
    }

    public void storeDisplayContactsWithoutAccount(boolean displayContactsWithoutAccount) {
        Constants.putBoolean(mContext,
                           "com.cysadex.cp.Gamma.DisplayContactsWithoutAccount",
                           displayContactsWithoutAccount);
    }

    /**
     * @return A string containing the contact IDs of all contacts that we
     * should display, null if we have no permission to read contacts, or an
     * empty string if we shouldn't display any.
     */
    public String getContactIdsToDisplay() {
        PermissionsHelper permissionsHelper = new PermissionsHelper(mContext, null);
        if (!permissionsHelper.haveContactPermissions(mContext)) {
            return null;
        }

        StringBuilder contactIds = new StringBuilder();

        // Pruning first means the WHERE clause below only names accounts that still exist.
        removeNonExistentHiddenAccounts();
        boolean displayContactsWithoutAccount = displayContactsWithoutAccount();
        // If contacts without an account are not shown and no account is shown, there is nothing
        // to display. The query is then skipped and the empty string is returned.
        boolean gotSomeContactsToDisplay =
            displayContactsWithoutAccount ||
            (getDisplayedContactsAccountsValues().length != 0);

        // We'd like to say something like:
        //     SELECT GROUP_CONCAT(contact_id) FROM raw_contacts
        //            WHERE NOT account_name = x AND
        //                  NOT account_type = y OR
        //                  (NOT account_name = y AND
        //                   NOT account_type = x)
        //     GROUP_BY contact_id;
        //
        // But that's not supported by Raw Contacts so we can't use SQL.
        // So we need to build this in two steps.

        // First we build up the WHERE string by adding each hidden account
        // with a prefix whether it's between or at the start and having the
        // right joiner between them.
        // We also add to a list of strings for the results.
        // The empty string for the WHERE string is fine.
        StringBuilder whereString = new StringBuilder();
        String[] accountArray;
        // When contacts without an account are shown, each hidden account is excluded with NOT and
        // the clauses are joined by AND. Otherwise only the shown accounts are admitted, joined by
        // OR. Example with hidden accounts A and B: "NOT COALESCE(account_name=? AND
        // account_type=?, 0) AND NOT COALESCE(account_name=? AND account_type=?, 0)" with args
        // [nameA, typeA, nameB, typeB].
        if (displayContactsWithoutAccount) {
            accountArray = getHiddenContactsAccountsValues();
        } else {
            accountArray = getDisplayedContactsAccountsValues();
        }
        // Each account adds two selection args, name then type, matching the order of the
        // placeholders appended below.
        List<String> accountStringList =
                new ArrayList<String>(accountArray.length * 2);

        if (accountArray.length > 0) {
            String joiner = displayContactsWithoutAccount ? " AND " : " OR ";

            for (String accountValue : accountArray) {
                String accountName = getAccountNameFromValue(accountValue);
                String accountType = getAccountTypeFromValue(accountValue);
                // The joiner goes only between clauses, never before the first one.
                if (whereString.length() > 0) {
                    whereString.append(joiner);
                }
                whereString.append(displayContactsWithoutAccount ? "NOT " : "")
                           .append(displayContactsWithoutAccount ? "COALESCE(" : "(")
                           .append(ContactsContract.RawContacts.ACCOUNT_NAME)
                           .append("=? AND ")
                           .append(ContactsContract.RawContacts.ACCOUNT_TYPE)
                           .append(displayContactsWithoutAccount ? "=?, 0)" : "=?)");
                accountStringList.add(accountName);
                accountStringList.add(accountType);
            }
        }

        // WHERE string and where args built so do the ContactsContract query.
        if (gotSomeContactsToDisplay) {
            Cursor c = null;
            try {
                // When contacts without an account are shown and nothing is hidden, the selection
                // is empty, so every raw contact's contact ID is returned.
                c = ManagedCursor.query(mContext.getContentResolver(),
                                        ContactsContract.RawContacts.CONTENT_URI,
                                        new String[] {ContactsContract.RawContacts.CONTACT_ID},
                                        whereString.toString(),
                                        accountStringList.toArray(
                                                new String[accountStringList.size()]),
                                        ContactsContract.RawContacts.CONTACT_ID + " ASC");
                if ((c != null) && c.moveToFirst()) {
                    // Rather than use a GROUP BY, we just aggregate the list of
                    // contacts here.
                    sLog.i("Got some contacts that we should display");
                    // Builds a comma-separated list with no trailing comma, for example "3,7,12".
                    // isLast decides whether a comma follows.
                    do {
                        contactIds.append(c.getString(0));
                        if (!c.isLast()) {
                            contactIds.append(",");
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // The empty string means there is nothing to display. Null is only returned when contacts
        // permission is missing, so callers must tell the two apart.
        return contactIds.toString();
    }

    public ArrayList<Account> getAccountsWithContacts() {
        Account[] accounts = mAccountManager.getAccounts();
        ArrayList<Account> accountsWithContacts = new ArrayList<Account>();

        for (Account account : accounts) {
            if (isAccountProvidingContact(account)) {
                accountsWithContacts.add(account);
            }
        }

        // Check for the phone based contacts and add them to the list if any exist
        if (isNoAccountContacts(accounts)) {
            // Contacts without an account are represented by a synthetic Account, named with a
            // localized label and typed with this app's package name. It is not a real device
            // account.
            accountsWithContacts.add(new Account(
                    mContext.getString(R.string.contacts_without_an_account),
                    mContext.getPackageName()));
        }
        return accountsWithContacts;
    }

    /**
    * Check for the phone created contacts
    * Implemented a DB query that checks for contacts created in the raw db which
    * have and account type not in the selected ones
    * @param accounts list of accounts to discard
    * @return true if there at least one contact that is not associated with any of the accounts in the
    * list.
    */
    private boolean isNoAccountContacts(Account[] accounts){
        // Builds "(account_type IS NULL OR account_type not in (?,?,...))" with one placeholder
        // per device account, and the types in the same order as args. Only the type is matched,
        // so one account of a given type excludes all raw contacts of that type.
        String[] types = new String[accounts.length];
        StringBuilder where = new StringBuilder("(" + ContactsContract.RawContacts.ACCOUNT_TYPE
                + " IS NULL OR " + ContactsContract.RawContacts.ACCOUNT_TYPE);
        where.append(" not in (");
        for (int i = 0; i < accounts.length; i++) {
            if (i != 0){
                where.append(",");
            }
            where.append("?");
            types[i] = accounts[i].type;
        }
        where.append("))");
        Cursor c = null;
        try {
            c = ManagedCursor.query(mContext.getContentResolver(),
                                    NoAccountQuery.URI,
                                    NoAccountQuery.PROJECTION,
                                    where.toString(),
                                    types, null);
            // This is only an existence test, and the URI limits the result to one row.
            return ((c != null) && c.moveToFirst()); // if the cursor has some entries
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private Uri getAccountUri(){
        Uri baseUri = ContactsContract.RawContacts.CONTENT_URI;
        return baseUri.buildUpon().appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, "1").build();
    }

    // A cursor with only the first result being retrieved but limiting the columns to basic _id only
    private interface NoAccountQuery{
        /**
         * Adding the limit parameter means existence checks read at most one raw contact row.
         */
        Uri URI = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, "1").build();

        String[] PROJECTION = {ContactsContract.RawContacts._ID};
    }

    private boolean isAccountProvidingContact(Account account){
        // Ignore our own accounts, we don't want to offer those as options
        if (account.type.equals(Constants.ACCOUNT_TYPE)){
            // Accounts of this app's own type are never offered, whether or not they hold
            // contacts.
            return false;
        }

        // Look for @limit 1 contacts on the contact account in the raw contacts db
        boolean accountIsProvidingContact = false;
        Uri baseUri = getAccountUri();
        String[] projection = new String[] {ContactsContract.RawContacts._ID};
        String whereClause = ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " +
                       ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
        String[] whereArgs = {account.name, account.type};
        Cursor c = null;
        try {
            c = ManagedCursor.query(mContext.getContentResolver(),
                                    baseUri,
                                    projection,
                                    whereClause,
                                    whereArgs,
                                    null);
            // True when at least one raw contact belongs to this exact name and type.
            accountIsProvidingContact = c != null && c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return accountIsProvidingContact;
    }
}
