package com.cysadex.callmanager.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.frontend.ChooseContactNumberActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.CallManagerInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import org.koin.java.KoinJavaComponent;

/**
 * Base class for call manager (XCM) fragments.
 */
public abstract class XCMFragment extends LoggedInFragment
{
    private static final Logger sLog = new Logger(XCMFragment.class);

    /**
     * Set when a fetch is asked for while unbound; onServiceConnected then runs the deferred fetch
     * and clears it.
     */
    private boolean mFetchRequired;
    // Interface to the call manager; null while not bound to the service.
    protected CallManagerInterface mCallManagerInterface;
    // The mailbox number of the current mailbox.
    protected String mMailboxNumber;
    // View for call manager forwarding number.
    protected CallManagerForwardingNumberView mForwardingNumberView;
    // The call manager page banner.
    protected TextView mIntroBanner;
    // Whether or not we have unacknowledged changes, which should suppress any refetch triggers
    // around the app lifecycle.
    protected boolean mChangeOutstanding;
    protected final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The instance is retained across configuration changes, so fields such as mFetchRequired
        // and mChangeOutstanding survive them.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);
        mCallManagerInterface =
            ((LocalBinderInterface)service).getCallManagerInterface();
        ContentValues mailboxData = mAccountInterface.getMailboxData(mMailboxId);

        if (mailboxData != null)
        {
            mMailboxNumber = mailboxData.getAsString("number");
        }
        else
        {
            sLog.w("Unable to get mailbox data");
        }

        // Replays a fetch that was asked for before the service was bound, so an early onResume or
        // refresh is not lost.
        if (mFetchRequired)
        {
            fetchCallManager();
        }
    }

    @Override
    public void onResume()
    {
        // Only fetch here if there isn't a change in progress.
        if (!mChangeOutstanding)
        {
            fetchCallManager();
        }

        super.onResume();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // Cleared before the superclass call so that any fetchCallManager from here on defers
        // through mFetchRequired instead of using the old interface.
        mCallManagerInterface = null;
        super.onServiceDisconnected(className);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        sLog.d("Creating menu bar");
        // Clears items left from an earlier inflation so they are not duplicated when the menu is
        // rebuilt.
        menu.clear();

        // Inflate the menu from XML
        inflater.inflate(R.menu.call_manager_menu, menu);

        // Configuring call manager online is not offered.
        sLog.d("Edit online menu option not allowed");
        // After this removal, the configure online case in onOptionsItemSelected cannot be reached
        // from this menu.
        menu.removeItem(R.id.call_manager_configure_online);

        FrontendUtils.tintMenuItems(getActivity(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;
        // Even when unbound, the selection is reported as handled, so the event is consumed and
        // nothing else acts on it.
        if (mAccountInterface == null)
        {
            sLog.d("User action before bound to service");
        }
        else
        {
            switch (item.getItemId())
            {
                case R.id.call_manager_refresh:
                    sLog.user("Refresh from menu");

                    if (mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update))
                    {
                        mAccountInterface.refreshSettings(mMailboxId, true);
                        fetchCallManager();
                        AnalyticsAgent.logEvent("Tab refreshed", "Tab", getAnalyticsTabName());
                    }
                    break;

                case R.id.call_manager_configure_online:
                    // Get the URL for configuring XCM online from CallManagerInterface.
                    sLog.user("Picked configure online from menu");
                    String url = mCallManagerInterface.getCommPortalCallManagerURL(mMailboxId);

                    // Launch the intent only if the URL is set.
                    if (!"".equals(url))
                    {
                        Intent intentLaunchBrowser = new Intent(Intent.ACTION_VIEW);
                        intentLaunchBrowser.setData(Uri.parse(url));
                        startActivity(intentLaunchBrowser);
                    }
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Launches a dialog asking the user for the forwarding number.
     */
    protected void launchForwardingNumberDialog()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // On the back stack, so pressing back pops the dialog transaction.
        ft.addToBackStack(null);
        ContactNumberChooserDialogFragment df =
            ContactNumberChooserDialogFragment.newInstance(mMailboxId, getCurrentForwardingNumber());
        df.setTargetFragment(this, 0);
        df.show(ft, ContactNumberChooserDialogFragment.TAG);
    }

    /***********************
     * Protected Methods   *
     ***********************/

    /**
     * Sets the intro banner text, once the banner and mailbox number are available.
     **/
    protected void setIntroBannerText()
    {
        // Does nothing until the banner view and mailbox number are both present, so it must be
        // called again once they are.
        if (mIntroBanner != null && mFormatter != null && mMailboxNumber != null)
        {
            mIntroBanner.setText(getString(R.string.call_manager_intro_banner_text,
                                           mFormatter.formatNumberToDisplay(mMailboxNumber)));
        }
    }

    /**
     * Displays the provided forwarding number, if it has changed.
     */
    protected void displayForwardingNumber(String number)
    {
        // An empty number always redisplays; any other number redisplays only when it differs from
        // the cached one. mForwardingNumberView must be non-null here, though findViews can leave
        // it null.
        if (Strings.isEmpty(number) || !number.equals(mForwardingNumberView.mForwardingNumber))
        {
            sLog.i("Forwarding number has changed - redisplay");

            // First display the number.
            mForwardingNumberView.setSummary(mFormatter.formatNumberToDisplay(number));

            // Then, if we can, look up the number in contacts in the background.
            AsyncTask<String, Void, String> nameFormatterTask = new AsyncTask<String, Void, String>()
            {
                protected String doInBackground(String ... args)
                {
                    return KoinJavaComponent.get(ContactNumberUtils.class)
                      .formatNumberAsPossibleName(args[0]);
                }

                protected void onPostExecute(String result)
                {
                    // The lookup result is dropped if the parent is finishing, so a closing screen
                    // is not updated.
                    if (!mParent.isFinishing())
                    {
                        mForwardingNumberView.setSummary(result);
                    }
                }
            };

            nameFormatterTask.execute(number);
            // The cached number is updated now, not when the lookup finishes, so another call with
            // the same number does not start a second lookup.
            mForwardingNumberView.mForwardingNumber = number;
        }
    }

    /**
     * Finds the banner and forwarding number views, and makes the forwarding number view
     * launch the forwarding number dialog when clicked.
     */
    protected void findViews(View view)
    {
        mIntroBanner = (TextView)view.findViewById(R.id.call_manager_intro);
        mForwardingNumberView =
            (CallManagerForwardingNumberView)view.findViewById(R.id.call_manager_forwarding_number);

        if (mForwardingNumberView != null)
        {
            mForwardingNumberView.setOnClickListener(clickedView -> launchForwardingNumberDialog());
        }
    }

    /**
     * This returns the current forwarding number.
     */
    protected String getCurrentForwardingNumber()
    {
        // Subclasses override this to prefill the forwarding dialog; null means there is nothing
        // to show.
        return null;
    }

    /**
     * Override in children to return the analytics tab name associated with the fragment.
     */
    abstract protected String getAnalyticsTabName();

    /**
     * Fetch settings from CallManager.
     * We fetch if we're currently bound to the service, and delay if not.
     */
    protected void fetchCallManager()
    {
        if (mCallManagerInterface != null)
        {
            mCallManagerInterface.fetchCallManager(mMailboxId);
            // Cleared only after the fetch has been issued; if unbound, the flag stays set for
            // onServiceConnected.
            mFetchRequired = false;
        }
        else
        {
            mFetchRequired = true;
        }
    }

    /**
     * Standard dialog to set the forwarding number.
     */
    public static class ContactNumberChooserDialogFragment extends AccessionDialogFragment
    {
        private EditText mNumberEntryBox;
        private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);


        // Static constructor that creates a new fragment with the mailbox ID and forwarding
        // number as arguments.
        public static ContactNumberChooserDialogFragment newInstance(long mailboxId, String forwardingNumber)
        {
            ContactNumberChooserDialogFragment fragment = new ContactNumberChooserDialogFragment();

            Bundle args = new Bundle();
            args.putLong(MAILBOX_ID, mailboxId);
            // The forwarding number may be null; onShow then handles it as empty.
            args.putString(FORWARDING_NUMBER, forwardingNumber);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            // The dialog from the superclass is discarded and a new AlertDialog is built below.
            super.onCreateDialog(savedInstanceState);
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from xml file
            View layout =
                    inflater.inflate(R.layout.call_manager_forward_dialog, null);

            mNumberEntryBox = layout.findViewById(R.id.call_manager_forward_edit_text);

            ImageButton numberChooserButton =
                    layout.findViewById(R.id.call_manager_forward_button);

            // Set the onclick listener on the button to the dialog box to trigger a launch
            // of the contact number picker activity.
            View.OnClickListener numberChooserListener = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    sLog.user("Clicked contact button");

                    // Pass the mailbox id from the args on to the contact picker
                    Bundle args = getArguments();
                    long mailboxId = args.getLong(MAILBOX_ID);

                    // The fragment's own startActivityForResult is used so that its
                    // onActivityResult receives the picker result under REQUEST_FORWARD_NUMBER.
                    startActivityForResult(new Intent(getActivity(),
                                                      ChooseContactNumberActivity.class)
                                           .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId),
                                           REQUEST_FORWARD_NUMBER);
                }
            };
            numberChooserButton.setOnClickListener(numberChooserListener);

            // Add a text changed listener to the box for entering the forwarding number
            // The listener updates the OK button based on whether text is empty
            mNumberEntryBox.addTextChangedListener(new TextWatcher()
            {
                // Set the enabled status of the OK button based on if there is data
                public void afterTextChanged(Editable s)
                {
                    sLog.d("Text has changed: ", s);
                    // Assumes text only changes after the dialog is shown: the OK button does not
                    // exist before that. The setText calls in onShow and onActivityResult keep to
                    // this.
                    AlertDialog d = (AlertDialog)getDialog();
                    d.getButton(AlertDialog.BUTTON_POSITIVE)
                     .setEnabled(!Strings.isEmpty(s));
                }

                // Nothing to do pre-edit
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { return; }

                // Nothing to do with the text during the edit
                public void onTextChanged(CharSequence s, int start, int before, int count) { return; }
            });

            // Build the alert dialog box
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setView(layout)
                   .setTitle(R.string.call_manager_forward_dialog_title)
                   .setPositiveButton(R.string.global_OK,
                                      new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           String number = mNumberEntryBox.getText().toString();
                           sLog.user("Clicked OK on forwarding dialog with forwarding number ", number);

                           // OK broadcasts UserChangedForward true with the number exactly as
                           // typed. Cancel broadcasts false with no number.
                           Intent updateAction =
                               new Intent("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER")
                                        .putExtra("com.cysadex.cp.Gamma.CallManagerForwardingNumber",
                                                  number)
                                        .putExtra("com.cysadex.cp.Gamma.UserChangedForward",
                                                  true);

                           LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateAction);

                           AnalyticsAgent.logEvent("Call Manager change forwarding number",
                                                   "Action completed",
                                                   "Completed");
                           dialog.dismiss();
                       }
                   })
                   .setNegativeButton(R.string.global_Cancel,
                                      new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           sLog.user("Clicked to cancel forward dialog");

                           Intent updateAction =
                               new Intent("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER")
                                        .putExtra("com.cysadex.cp.Gamma.UserChangedForward",
                                                  false);

                           LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateAction);

                           AnalyticsAgent.logEvent("Call Manager change forwarding number",
                                                   "Action completed",
                                                   "Cancelled");

                           dialog.dismiss();
                       }
                   });

            AlertDialog dialog = builder.create();

            // Outside taps do not close the dialog, so it ends through its buttons or the back
            // key.
            dialog.setCanceledOnTouchOutside(false);

            // Set the on show listener so we can disable the dialog until there is data
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                public void onShow(DialogInterface dialogInt)
                {
                    // onShow can run once the fragment is detached; without an activity,
                    // getArguments and the dialog should not be used.
                    if (getActivity() == null)
                    {
                        sLog.w("no activity to show contact number chooser dialog");
                        return;
                    }

                    String forwardingNumber;

                    // If bundle is present then a number is stored there and should be put back
                    // into the number entry box
                    if (savedInstanceState != null)
                    {
                        sLog.d("Forwarding number saved");
                        forwardingNumber =
                                savedInstanceState.getString(FORWARDING_NUMBER);
                    }
                    else
                    {
                        sLog.d("No saved forwarding number");
                        Bundle args = getArguments();

                        forwardingNumber = args.getString(FORWARDING_NUMBER);

                        // Format the number for editing.
                        forwardingNumber = mFormatter.formatNumberToEdit(forwardingNumber);
                    }

                    // With an empty number setText is not called, so the watcher never runs and OK
                    // must be disabled here directly. A non-empty setText fires the watcher, which
                    // enables OK.
                    if (Strings.isEmpty(forwardingNumber))
                    {
                        sLog.d("No forwarding number - disabling OK button");
                        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else
                    {
                        sLog.d("Prepopulate forwarding number box with ", forwardingNumber);
                        mNumberEntryBox.setText(forwardingNumber);
                    }
                }
            });

            // Return the finished dialog
            return dialog;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            switch (requestCode)
            {
                case REQUEST_FORWARD_NUMBER:
                {
                    // The user selected a number from the contact picker
                    if (resultCode == Activity.RESULT_OK)
                    {
                        sLog.i("User picked a contact");
                        String number =
                            data.getStringExtra("com.cysadex.cp.Gamma.ContactNumber");
                        // setText fires the text watcher, which enables OK only if the picked
                        // number is non-empty.
                        mNumberEntryBox.setText(number);
                    }
                    // The user did not pick a number from the contact picker
                    else
                    {
                        sLog.i("User did not choose a contact");
                    }
                    break;
                }
                default:
                {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }

        // If the activity is destroyed mid-edit, instance state saves what is in the box so it can be repopulated
        // on rebuild
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState)
        {
            // mNumberEntryBox is only set in onCreateDialog. Its text is stored under
            // FORWARDING_NUMBER so onShow can restore it after the dialog is rebuilt.
            String enteredText = mNumberEntryBox.getText().toString();
            savedInstanceState.putString(FORWARDING_NUMBER, enteredText);
            super.onSaveInstanceState(savedInstanceState);
        }

        /***********************
         * Private Constants   *
         ***********************/

        private static final String TAG = "ContactNumberChooserDialogFragment";

        // Argument keys and request codes
        private static final String MAILBOX_ID = "mailbox_id";
        private static final String FORWARDING_NUMBER = "forwarding_number";
        static final int REQUEST_FORWARD_NUMBER = 0;
    }
}
