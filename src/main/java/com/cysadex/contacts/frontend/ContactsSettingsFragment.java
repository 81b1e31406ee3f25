/*
 * Builds the contacts settings screen: a row with a checkbox for each device account that controls
 * whether that account's contacts are shown, and an option to show only contacts with numbers,
 * stored in the mailbox data. onCreate creates the helper and the AccountManager and starts loader
 * 0. The loader hands its list to onLoadFinished, which copies it and calls onAccountsLoaded to
 * sort it and rebuild the rows inside the view inflated by onCreateView. The numbers option is set
 * up from onServiceConnected. Every checkbox change is saved first and then announced through a
 * local CONTACTS_DISPLAY_OPTIONS_CHANGED broadcast.
 */
package com.cysadex.contacts.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.EmailAddressUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.common.frontend.TextAndCheckboxView;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.common.DBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements the loader callbacks itself, so the account list arrives in onLoadFinished. It relies
 * on mParent, mAccountInterface and mMailboxId from LoggedInFragment.
 */
public class ContactsSettingsFragment extends LoggedInFragment
                                      implements LoaderManager.LoaderCallbacks<ArrayList<Account>>
{
    // Size in dp of the account icons
    private static final int IMPORT_APP_CONTACTS_IMAGE_DIMEN = 40;
    private static final Logger sLog = new Logger(ContactsSettingsFragment.class);

    /**
     * Starts as an empty list rather than null, and is replaced with a fresh copy on every load.
     */
    private ArrayList<Account> mAccountsList = new ArrayList<Account>();
    /**
     * Set in onCreate and used by the comparator and by the label and icon lookups, so none of
     * those may run before onCreate.
     */
    private AccountManager mAccountManager;
    /**
     * Reads and stores which accounts are hidden and whether contacts without an account are
     * displayed.
     */
    private ContactsAccountsHelper mContactsAccountsHelper;
    /**
     * Null until onCreateView runs; every findViewById on the screen goes through it.
     */
    private View mContentView;

    /**
     * Ordering follows the code: an account whose resolved label equals our app's label sorts
     * first, the "other" pseudo-account sorts after everything else, and the rest go
     * case-insensitively by label. Each comparison queries the authenticator types twice, so
     * sorting cost grows with the number of comparisons.
     */
    private class AccountComparator implements Comparator<Account>
    {
        @Override
        public int compare(Account a1, Account a2)
        {
            // Labels come from the authenticator registered for each account type; an unmatched
            // type gets the other_contacts string.
            String app1name = getAppLabelForAccount(a1, mAccountManager);
            String app2name = getAppLabelForAccount(a2, mAccountManager);

            // Our app's label is loaded again on every comparison.
            String ourAppName = mParent.getApplicationInfo()
                                       .loadLabel(mParent.getPackageManager())
                                       .toString();

            // Ensure our application comes first in the list, then Other Contacts
            // then everything else in alphabetical order.
            //
            if ((!ourAppName.equals(app1name)) && (ourAppName.equals(app2name)))
            {
                // Example: a1 labelled "Mail" and a2 labelled with our app's name gives 1, so a2
                // sorts before a1.
                return 1;
            }
            else if (ourAppName.equals(app1name))
            {
                // a1 carries our app's label, so it goes first.
                return -1;
            }
            else if (isOtherAccount(a1))
            {
                // The pseudo-account is checked before the alphabetical case, so it sorts after
                // every other label.
                return 1;
            }
            else if (isOtherAccount(a2))
            {
                return -1;
            }
            else
            {
                // Example: "mail" against "Exchange" gives a positive value, so Exchange comes
                // first whatever the case.
                return app1name.compareToIgnoreCase(app2name);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Instantiate the Helper class to hide and show accounts when
        // account box is clicked.
        //
        mContactsAccountsHelper = new ContactsAccountsHelper(mParent);

        mAccountManager = AccountManager.get(mParent);
        // Loader id 0 with this fragment as its callbacks; if the loader already exists, it is
        // reused and its data is delivered again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the view; it is kept for
        // later lookups.
        mContentView = inflater.inflate(R.layout.contacts_settings,
                                        container,
                                        false);
        return mContentView;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);

        // The numbers option reads and writes mailbox data, so it can only be set up once the
        // account interface is bound.
        initializeOnlyShowContactsWithNumbers();
    }

    private void initializeOnlyShowContactsWithNumbers()
    {
        // Both are needed. If the service connects before the view exists, the option stays hidden
        // and gets no listener.
        if ((mAccountInterface != null) && (mContentView != null))
        {
            sLog.i("Initialize the only show contacts with numbers setting");

            TextView additionalOptions =
                (TextView)mContentView.findViewById(R.id.contacts_settings_additional_options);
            additionalOptions.setVisibility(View.VISIBLE);

            TextAndCheckboxView onlyShowContactsWithNumbers =
                (TextAndCheckboxView)mContentView.findViewById(R.id.only_show_contacts_with_numbers);
            // The current flag is read from this mailbox's row; a missing key counts as false.
            ContentValues mailboxData = mAccountInterface.getMailboxData(mMailboxId);
            boolean checkBoxState = DBUtils.getValBool(mailboxData,
                                                       "only_show_contacts_with_numbers",
                                                       false);
            onlyShowContactsWithNumbers.setChecked(checkBoxState);

            mContentView.findViewById(R.id.contacts_settings_additional_options).setVisibility(View.VISIBLE);
            onlyShowContactsWithNumbers.setVisibility(View.VISIBLE);

            // The listener is on the clickable area, not the checkbox, so the checkbox is toggled
            // by hand here.
            onlyShowContactsWithNumbers.findViewById(R.id.checkbox_clickable_area).setOnClickListener(v ->
            {
                CheckBox cb = v.findViewById(androidx.appcompat.R.id.checkbox);
                cb.toggle();
                // Read after toggle(), so this is the new state.
                boolean onlyShowWithNumbers = cb.isChecked();

                sLog.user("Changed only show contacts with numbers (via checkbox) to ", cb.isChecked());
                // Saved before the broadcast so that receivers see the new value.
                setOnlyShowContactsWithNumbers(onlyShowWithNumbers);

                // Notify the contacts activity (but not this fragment) that the
                // contacts display options have changed so that it can hide/show
                // contacts accordingly.
                Intent intent = new Intent("com.cysadex.cp.Gamma.CONTACTS_DISPLAY_OPTIONS_CHANGED");
                // Local broadcasts reach only receivers registered in this app process.
                LocalBroadcastManager.getInstance(mParent).sendBroadcast(intent);
                AnalyticsAgent.logEvent("Setting changed",
                                        "Setting changed",
                                        "Contacts display with numbers");
            });
        }
    }

    private void setOnlyShowContactsWithNumbers(boolean active)
    {
        // The boolean is stored as 1 or 0 under the same key that getValBool reads.
        ContentValues mailboxData = new ContentValues(1);
        mailboxData.put("only_show_contacts_with_numbers",
                        active ? 1 : 0);
        mAccountInterface.updateMailbox(mMailboxId, mailboxData);
    }

    private String getOtherAccountName()
    {
        return getString(R.string.contacts_without_an_account);
    }

    private String getOtherAccountType()
    {
        return mParent.getPackageName();
    }

    private boolean isOtherAccount(Account account)
    {
        // A pseudo-account for contacts without an account is recognised only when both the
        // localized name and our package name as the type match.
        return getOtherAccountName().equals(account.name) &&
               getOtherAccountType().equals(account.type);
    }

    private Drawable getIconForAccount(Account account, AccountManager ac)
    {
        Drawable data = null;

        // Accounts of our own type use the bundled contacts icon.
        if (account.type.equals(Constants.ACCOUNT_TYPE))
        {
            data = getResources().getDrawable(R.drawable.icon_contacts);
        }

        // If no data yet, look for the icon in a remote activity
        if (data == null)
        {
            // Otherwise the icon comes from the package of the first authenticator whose type
            // matches.
            AuthenticatorDescription[] types = ac.getAuthenticatorTypes();
            for (AuthenticatorDescription t : types)
            {
                if (t.type.equals(account.type))
                {
                    data = mParent.getPackageManager().getDrawable(t.packageName,
                                                                   t.iconId,
                                                                   null);
                    break;
                }
            }
        }

        // No matching authenticator, or no drawable from it, falls back to the generic account
        // icon.
        if (data == null)
        {
            // Give up and use a general icon
            data = getResources().getDrawable(R.drawable.account_other);
        }

        // Resize the icon to the required dimension
        int imgSize = ViewUtils.dpToPx(getActivity(), IMPORT_APP_CONTACTS_IMAGE_DIMEN);
        Bitmap bitmap = ViewUtils.getBitmapFromDrawable(data);
        // Scaled to a 40dp square with filtering; for example, at density 2.0 this gives 80x80
        // pixels.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, imgSize, imgSize, true);
        data = new BitmapDrawable(this.getResources(), resizedBitmap);

        return data;
    }

    private String getAppLabelForAccount(Account account, AccountManager ac)
    {
        // Default label when no authenticator matches or its label text is null.
        String str = getString(R.string.other_contacts);
        AuthenticatorDescription[] types = ac.getAuthenticatorTypes();
        for (AuthenticatorDescription t : types)
        {
            if (t.type.equals(account.type))
            {
                CharSequence text = mParent.getPackageManager().getText(t.packageName, t.labelId, null);
                if (text != null)
                {
                    str = text.toString();
                }
                // Stops at the first matching type even when its label was null, keeping the
                // default.
                break;
            }
        }

        return str;
    }

    /**
     * Show the loaded accounts, each with a checkbox controlling whether its
     * contacts are displayed, or the loading spinner if there are none yet.
     */
    private void onAccountsLoaded()
    {
        // The spinner and the content are switched in opposite directions, so only one of them
        // shows.
        View spinner = mContentView.findViewById(R.id.contacts_settings_spinner);
        View content = mContentView.findViewById(R.id.contacts_settings_content);

        if (mAccountsList == null)
        {
            sLog.i("No accounts loaded - show loading spinner");

            spinner.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            return;
        }

        sLog.i("Account loaded - show content");
        // Sorting before the rows are built makes the screen order follow AccountComparator.
        Collections.sort(mAccountsList, new AccountComparator());

        LinearLayout layout = (LinearLayout)mContentView.findViewById(R.id.accounts_list);

        // Delete all boxes for accounts and add them again
        layout.removeAllViews();

        // Every row is created from scratch on each load, so a reload never leaves stale rows.
        for (int i = 0; i < mAccountsList.size(); ++i)
        {
            Account account = mAccountsList.get(i);
            String appLabel = getAppLabelForAccount(account, mAccountManager);

            String numberLabel = getNumberLabelForAccount(account);

            Drawable icon = getIconForAccount(account, mAccountManager);

            TextAndCheckboxView cb = new TextAndCheckboxView(mParent,
                                                             appLabel,
                                                             numberLabel,
                                                             icon);

            // Only the last row loses its divider.
            if (i == (mAccountsList.size() - 1))
            {
                sLog.d("Hide the divider on the last account");
                cb.findViewById(R.id.checkbox_divider).setVisibility(View.GONE);
            }

            // Captured by the click lambda below, which is why it is final.
            final boolean isConfiguredOtherAccount = isOtherAccount(account);

            // Set the initial state, either if the contacts for other accounts are displayed or
            // not, or if the retrieved list of hidden accounts contains this account.
            //
            boolean checked = isConfiguredOtherAccount ?
                mContactsAccountsHelper.displayContactsWithoutAccount() :
                !mContactsAccountsHelper.isHiddenAccount(account);

            // For the pseudo-account the state comes from the no-account setting; for the others
            // it is checked unless the account is hidden.
            cb.setChecked(checked);

            // The whole row is clickable, and the inner checkbox is toggled manually.
            cb.setOnClickListener(view ->
            {
                CheckBox v = view.findViewById(androidx.appcompat.R.id.checkbox);
                v.toggle();

                boolean checked1 = v.isChecked();

                if (isConfiguredOtherAccount)
                {
                    sLog.user("Selected to ", checked1 ? "" : "not ", "display contacts that aren't associated with any account");
                    // Store the new state of the checkbox.
                    //
                    mContactsAccountsHelper.storeDisplayContactsWithoutAccount(checked1);
                }
                else
                {
                    sLog.user("Selected to ", checked1 ? "" : "not ", "display contacts for account type ", account.type, ",",
                              " name ", account.name);
                    // Store the new state of the checkbox.
                    //
                    mContactsAccountsHelper.storeAccountCanShowContacts(account, checked1);
                }

                // Notify the contacts activity (but not this fragment) that the
                // contacts display options have changed so that it can hide/show
                // contacts accordingly.
                Intent intent = new Intent("com.cysadex.cp.Gamma.CONTACTS_DISPLAY_OPTIONS_CHANGED");
                // Sent after the new state has been stored.
                LocalBroadcastManager.getInstance(mParent).sendBroadcast(intent);
            });

            // Add the view
            //
            layout.addView(cb);
        }

        // Reached only after every row has been added.
        spinner.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    private String getNumberLabelForAccount(Account account)
    {
        String name = account.name;
        // The no-phone-service capability flag defaults to false when unset.
        boolean isNoPhoneServiceCap = Constants.getBoolean(this.getContext(), "com.cysadex.cp.Gamma.NoPhoneService", false);
        // The name is blanked only when the flag is set, the account is our own type and the name
        // is not a valid email address; any other account keeps its name.
        if (isNoPhoneServiceCap &&
            account.type.equals(Constants.ACCOUNT_TYPE) &&
            (!EmailAddressUtils.isValidEmailAddress(name)))
        {
            // Do not show any account name - for no phone customers we do not
            // show phone numbers and instead the email address will be in
            // the personal section
            name = "";
        }
        return name;
    }

    @Override
    public Loader<ArrayList<Account>> onCreateLoader(int id, Bundle args)
    {
        sLog.i("onCreateLoader ", id);
        // Ignores id and args, so every id gets the same account loader.
        return new ContactsAccountsLoader(mParent);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Account>> loader,
                               ArrayList<Account> data)
    {
        sLog.i("onLoadFinished ", loader.getId(), " size ", data.size());

        // Copied so that sorting never reorders the loader's own list.
        mAccountsList = new ArrayList<>(data);
        onAccountsLoaded();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Account>> loader)
    {
        sLog.i("onLoaderReset ", loader.getId());
        // Nothing to release; the rows already built stay on screen.
        return;
    }
}
