package com.cysadex.ctd.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInListActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.ctd.MyPhones;
import com.cysadex.log.Logger;

import java.util.ArrayList;

/**
 * Screen for editing the list of callback numbers. Position 0 is always the account phone: its
 * number is locked to the mailbox number and it can be renamed but never deleted.
 */
public class CallbackNumbersActivity extends LoggedInListActivity
{
    /**
     * State of the add, edit or context dialog. It is handed across configuration changes through
     * onRetainCustomNonConfigurationInstance. A position of ADD_POSITION means an add, and 0 means
     * the account phone.
     */
    static class MyPhonesConfig
    {
        public int mDialogNumberPosition;
        public String mDialogName;
        public String mDialogNumber;
        public boolean mShowingDialog;

        // Constructors

        private MyPhonesConfig(int pos, String name, String number, boolean showing)
        {
            mDialogNumberPosition = pos;
            mDialogName = name;
            mDialogNumber = number;
            mShowingDialog = showing;
        }

        public void setConfig(String name, String number, int numberpos, boolean showing)
        {
            mDialogName = name;
            mDialogNumber = number;
            mDialogNumberPosition = numberpos;
            mShowingDialog = showing;
        }
    }

    @BindView(R.id.my_phones_toolbar)
    Toolbar myPhonesToolbar;

    private CallbackNumbersAdapter mAdapter;
    private AlertDialog mMyPhoneEditDialog;
    private ArrayList<MyPhone> mMyPhonesArray;
    private boolean mIsAddPhone;
    private EditText mNumberEntryBox;
    private EditText mNameEntryBox;
    protected MyPhonesConfig mMyPhonesConfig;
    private String mMailboxNumber;

    // Constants

    private static final Logger sLog = new Logger(CallbackNumbersActivity.class);

    // Used as a position in updateMyPhones when an item must be added rather than edited.
    private static final int ADD_POSITION = -1;

    // onCreate

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_phones_activity);
        ButterKnife.bind(this);
        setupToolbar();

        // A non-null return from getLastCustomNonConfigurationInstance means that the activity has
        // been restarted after a configuration change.
        Object nonConfigurationInstance = getLastCustomNonConfigurationInstance();

        // The add-phone extra is read only on a fresh start. After a restart mIsAddPhone stays
        // false, so onServiceConnected will not open a second add dialog on top of the one Android
        // restores.
        if (nonConfigurationInstance == null)
        {
            sLog.d("My phones activity is starting up");
            mMyPhonesConfig = new MyPhonesConfig(0, null, null, false);
            mIsAddPhone = getIntent().getBooleanExtra("com.cysadex.cp.Gamma.AddMyPhone", false);
        }
        else
        {
            sLog.d("My phones activity is restarting after orientation change");
            mMyPhonesConfig = (MyPhonesConfig) nonConfigurationInstance;
        }

        TextView introduction = (TextView) findViewById(R.id.my_phones_intro);
        String introdutionString =
                getString(R.string.my_phones_activity_intro,
                          getString(R.string.BRAND_NAME));
        introduction.setText(introdutionString);

        registerForContextMenu(this.getListView());
    }

    private void setupToolbar()
    {
        setSupportActionBar(myPhonesToolbar);
        myPhonesToolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        myPhonesToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myPhonesToolbar.setTitle(R.string.callback_numbers_activity_title);
        myPhonesToolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    // Event Dispatch Methods (ie methods triggered by external events)

    private String getValuesFromDB()
    {
        sLog.d("getValuesFromDB");
        String sourceNumbers = "";
        ContentValues values = accountInterface.getMailboxData(mailboxId);

        if (values != null)
        {
            sourceNumbers = values.getAsString("ctd_source_numbers");
            sLog.i("got source numbers: ", sourceNumbers);
        }

        return sourceNumbers;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);
        ContentValues mailboxData = accountInterface.getMailboxData(mailboxId);
        mMailboxNumber = mailboxData.getAsString("number");

        // The list can only be built once the service is bound, because the data comes from
        // accountInterface. Until then mMyPhonesArray and mAdapter stay null, and the menu and
        // update code allow for that.
        mMyPhonesArray = MyPhones.getPhonesArray(this, getValuesFromDB(), mMailboxNumber);
        mAdapter = new CallbackNumbersAdapter(this, R.layout.my_phones_row, mMyPhonesArray);
        setListAdapter(mAdapter);

        // The context menu is a plain AlertDialog rather than a managed dialog, so Android does
        // not restore it after rotation. It is re-shown here because it needs the adapter.
        if (mMyPhonesConfig.mShowingDialog)
        {
            sLog.d("Re-display long-press menu");
            mAdapter.showContextMenu(mMyPhonesConfig);
        }
        else if (mIsAddPhone)
        {
            // This activity was started in order to add a phone, so emulate a user clicking
            // "Add" on the menu
            sLog.d("Activity started with the purpose of adding a phone");
            mMyPhonesConfig.setConfig(null, null, ADD_POSITION, false);
            // 12 is the add dialog id handled in onCreateDialog.
            showDialog(12);
        }
    }

    /**
     * Builds the state to carry across a restart. For an edit it stores the saved name and number
     * of the item at the dialog position, not the current text in the boxes. For an add it stores
     * empty strings. When no dialog is open the position is 0, so item 0 is read.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        sLog.d("Configuration retained: dialog position: ", mMyPhonesConfig.mDialogNumberPosition);
        String dialogName = "";
        String dialogNumber = "";

        if (mMyPhonesConfig.mDialogNumberPosition != ADD_POSITION)
        {
            if (mAdapter != null)
            {
                sLog.d("retrieving and storing edited name number of myphone");
                dialogName = mAdapter.getItem(mMyPhonesConfig.mDialogNumberPosition).getName();
                dialogNumber = mAdapter.getItem(mMyPhonesConfig.mDialogNumberPosition).getNumber();
            }
            else
            {
                sLog.d("No adapter available");
            }
        }
        else
        {
            sLog.d("storing name and number of myphone as empty");
        }

        return new MyPhonesConfig(mMyPhonesConfig.mDialogNumberPosition,
                                  dialogName,
                                  dialogNumber,
                                  mMyPhonesConfig.mShowingDialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        sLog.d("Creating menu bar");
        getMenuInflater().inflate(R.menu.my_phones_menu, menu);
        FrontendUtils.tintMenuItems(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Call superclass implementation
        super.onPrepareOptionsMenu(menu);

        // Hide MyPhones button if they've reached the maximum number of MyPhones
        MenuItem item = menu.findItem(R.id.my_phones_add);

        // Five or more entries hide Add. A null list, before the service connects, leaves Add
        // visible.
        if ((mMyPhonesArray != null) && (mMyPhonesArray.size() >= 5))
        {
            sLog.d("Max my phones configured, hiding add menu option");
            item.setVisible(false);
        }
        else
        {
            sLog.d("Showing add menu option");
            item.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.my_phones_add)
        {
            sLog.user("Selected add from menu");
            mMyPhonesConfig.setConfig(null, null, ADD_POSITION, false);
            showDialog(12);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs each time a managed dialog is shown, not just when it is created. Without it a reused
     * dialog would keep the text from its last use.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        sLog.d("onPrepareDialog");

        // Update edit/add dialog each time it's displayed in case it contains old text
        super.onPrepareDialog(id, dialog);

        EditText nameEntryBox = (EditText) dialog.findViewById(R.id.my_phones_name_entry_box);
        EditText numberEntryBox = (EditText) dialog.findViewById(R.id.my_phones_number_entry_box);

        // Setting the text fires the text watchers, which re-evaluate whether OK is enabled.
        nameEntryBox.setText(mMyPhonesConfig.mDialogName);
        numberEntryBox.setText(mMyPhonesConfig.mDialogNumber);

        // ADD_POSITION (-1) and every position above 0 fall into the enabled branch.
        // updateMyPhones also forces the mailbox number back onto position 0.
        if (mMyPhonesConfig.mDialogNumberPosition == 0)
        {
            // Editing account number, don't allow it to be edited.
            sLog.d("disable number edit for account phone");
            numberEntryBox.setEnabled(false);
            numberEntryBox.setFocusable(false);
            numberEntryBox.setFocusableInTouchMode(false);
        }
        else
        {
            sLog.d("enable number edit");
            numberEntryBox.setEnabled(true);
            numberEntryBox.setFocusable(true);
            numberEntryBox.setFocusableInTouchMode(true);
        }

        nameEntryBox.requestFocus();
    }

    /**
     * Both ids use the same layout and differ only in title and analytics event name. Android
     * creates each one once and reuses it, which is why onPrepareDialog refreshes the contents.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        sLog.d("onCreateDialog");

        Dialog dialog;

        // 12 is the add dialog, 13 the edit dialog
        switch (id)
        {
            case 12:
                dialog = buildMyPhonesDialog(true);
                break;

            case 13:
                dialog = buildMyPhonesDialog(false);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Function to build the MyPhones edit/add dialog.  If isAdd is true the dialog is built as an
     * "Add" dialog, otherwise it is built as an "Edit" dialog.
     */
    private Dialog buildMyPhonesDialog(boolean isAdd)
    {
        sLog.d("buildMyPhonesDialog");
        Dialog dialog;
        String user_event;

        LayoutInflater inflater =
            (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.my_phones_number_dialog, null);

        // Build message and bind click listeners for clicking OK and Cancel
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (isAdd)
        {
            sLog.d("set add title");
            builder.setTitle(getString(R.string.my_phones_dialog_add_title));
            user_event = "MyPhones add";
        }
        else
        {
            sLog.d("set edit title");
            builder.setTitle(getString(R.string.my_phones_dialog_edit_title));
            user_event = "MyPhones edit";
        }

        builder.setView(layout);
        mNameEntryBox = (EditText) layout.findViewById(R.id.my_phones_name_entry_box);
        mNumberEntryBox = (EditText) layout.findViewById(R.id.my_phones_number_entry_box);
        mNameEntryBox.setTypeface(Typeface.DEFAULT);
        mNumberEntryBox.setTypeface(Typeface.DEFAULT);

        // Bind listener to OK button press
        final String event = user_event;
        builder.setPositiveButton(R.string.global_OK,
                                  (di, i) -> {
                                      sLog.user("OK'd edited number");
                                      // The boxes are looked up from the dialog that was clicked,
                                      // not from the mNameEntryBox and mNumberEntryBox fields.
                                      // Those fields point at whichever dialog was built last.
                                      AlertDialog alertDialog = (AlertDialog) di;
                                      EditText name = (EditText) alertDialog
                                              .findViewById(R.id.my_phones_name_entry_box);
                                      EditText number = (EditText) alertDialog
                                              .findViewById(R.id.my_phones_number_entry_box);
                                      String name_text = name.getText().toString();
                                      String number_text = number.getText().toString();
                                      mMyPhonesConfig.mShowingDialog = false;

                                      MyPhone phone = new MyPhone(name_text, number_text);
                                      // Read before updateMyPhones resets mMyPhonesConfig to
                                      // position 0.
                                      int position = mMyPhonesConfig.mDialogNumberPosition;

                                      // Update the myphones list unless an add or an edit of
                                      // the account phone was confirmed with an empty name
                                      if ((position > 0) || (!"".equals(name_text)))
                                      {
                                          sLog.d("update phone at position ", position);
                                          updateMyPhones(phone, position);
                                      }

                                      AnalyticsAgent.logEvent(event,
                                                              "Action completed",
                                                              "Completed");
                                  });

        // Bind listener to Cancel button press
        builder.setNegativeButton(R.string.global_Cancel,
                                  (di, i) -> {
                                      sLog.user("Cancelled my phone number edit");
                                      mMyPhonesConfig.mShowingDialog = false;
                                      AnalyticsAgent.logEvent(event,
                                                              "Action completed",
                                                              "Cancelled");
                                  });

        // Bind listener to dialog cancellation event
        builder.setOnCancelListener(di -> {
            sLog.user("Cancelled add/edit MyPhone");
            mMyPhonesConfig.mShowingDialog = false;
            AnalyticsAgent.logEvent(event, "Action completed", "Cancelled");
        });

        // Create dialog
        mMyPhoneEditDialog = builder.create();
        dialog = mMyPhoneEditDialog;

        // Listen for text changes in both boxes - handle by disabling OK button while
        // either entry box is empty
        final AlertDialog thisDialog = mMyPhoneEditDialog;
        final EditText thisNameBox = mNameEntryBox;
        final EditText thisNumberBox = mNumberEntryBox;
        TextWatcher listener = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Do Nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
                // Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                sLog.v("text is now: ", s);
                mMyPhoneEditDialog = thisDialog;
                mNameEntryBox = thisNameBox;
                mNumberEntryBox = thisNumberBox;
                setOKButtonEnabledness();
            }
        };

        mNameEntryBox.addTextChangedListener(listener);
        mNumberEntryBox.addTextChangedListener(listener);
        return dialog;
    }

    // Text Modification Methods (eg putting text in text boxes)

    /**
     * Check if the Name and Number fields are both filled in.  If so enable the OK button in the
     * dialog, otherwise disable it.
     */
    private void setOKButtonEnabledness()
    {
        sLog.d("setOKButtonEnabledness");
        Button ok_button = mMyPhoneEditDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if ((!"".equals(mNameEntryBox.getText().toString())) &&
            (!"".equals(mNumberEntryBox.getText().toString())))
        {
            sLog.d("enable OK button");
            ok_button.setEnabled(true);
        }
        else
        {
            sLog.d("disable OK button");
            ok_button.setEnabled(false);
        }
    }

    // Utility methods

    /**
     * Update the MyPhones database entry.  pos is the position in the array of the phone that was
     * edited, or ADD_POSITION if a new phone was added to the array
     */
    protected void updateMyPhones(MyPhone phone, int pos)
    {
        sLog.d("updateMyPhones at position ", pos);

        boolean deleteing = false;

        // if phone is null we are deleting the phone not creating/adding/editing it
        if (phone == null)
        {
            sLog.d("delete or don't create phone");
            if ((pos > 0) && (pos < mMyPhonesArray.size()))
            {
                sLog.d("delete phone at position ", pos);
                mMyPhonesArray.remove(pos);
            }

            deleteing = true;
        }
        else
        {
            // Checking whether a new phone is being added rather than an existing one edited
            if (pos == ADD_POSITION)
            {
                sLog.d("add phone at end");
                mMyPhonesArray.add(phone);
            }
            else
            {
                sLog.d("edit phone at position ", pos);
                // Removing and then re-inserting at the same index keeps the order. An index
                // outside the list throws here.
                mMyPhonesArray.remove(pos);

                // If it is the account phone keep number setting to account number,
                // though use name from text box
                if (pos == 0)
                {
                    sLog.d("ensure account phone number unchanged");
                    phone = new MyPhone(phone.getName(), mMailboxNumber);
                }

                // set the phone at its original position in the array
                mMyPhonesArray.add(pos, phone);
            }
        }

        // The whole list is written back each time, not just the changed entry.
        String string_numbers = MyPhones.extractToString(mMyPhonesArray);

        // Store the number string in the mailbox DB
        ContentValues cv = new ContentValues(1);
        sLog.d("source numbers string: ", string_numbers);
        cv.put("ctd_source_numbers", string_numbers);

        // Update the mailbox using the information in the ContentValues: cv
        accountInterface.updateMailbox(mailboxId, cv);
        // Now check if we have deleted selected MyPhones Number
        Integer ctdCallFrom =
            accountInterface.getMailboxData(mailboxId)
                            .getAsInteger("ctd_call_from");

        // ctd_call_from stores a 1-based list position, with 0 meaning always ask. For example,
        // deleting position 2 while ctd_call_from is 3 resets it to 0.
        if (deleteing && (ctdCallFrom != null) && (ctdCallFrom == (pos + 1)))
        {
            sLog.d("change call from to always ask");

            ContentValues configValues = new ContentValues(1);
            configValues.put("ctd_call_from", MyPhones.ALWAYS_ASK);
            accountInterface.updateMailbox(mailboxId, configValues);
        }
        else if (deleteing && (pos > 0) && (ctdCallFrom != null) && (ctdCallFrom > (pos + 1)))
        {
            sLog.d("shift call from down by one");

            ContentValues configValues = new ContentValues(1);
            configValues.put("ctd_call_from", ctdCallFrom - 1);
            accountInterface.updateMailbox(mailboxId, configValues);
        }

        accountInterface.reconcileCaches();

        // Update the users view in the list
        if (mAdapter != null)
        {
            // We should always have an adapter as long as our service is bound, but this is
            // checked for safety
            mAdapter.notifyDataSetChanged();
        }

        // Returns the state to "no dialog, position 0" so a later retain or prepare does not use
        // the old position.
        mMyPhonesConfig = new MyPhonesConfig(0, null, null, false);

        // Make sure the add button reflects the number of phones we have. Android will ask us to
        // redraw the menu at some point in future, but we need to do this immediately.
        invalidateOptionsMenu();
    }
}
