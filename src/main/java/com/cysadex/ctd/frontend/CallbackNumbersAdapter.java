package com.cysadex.ctd.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.cp.Gamma.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * List adapter for the callback numbers. Tapping a row opens an Edit/Delete menu for that entry.
 */
public class CallbackNumbersAdapter extends ArrayAdapter<MyPhone>
{
    private final LayoutInflater mInflater;
    private final CallbackNumbersActivity mCallbackNumbersActivity;
    private final CommPortalPhoneNumberUtil mFormatter =
        KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    // Constants

    private static final Logger sLog = new Logger(CallbackNumbersAdapter.class);

    // OPTION_NAME is used for each item in a drop down that appears on the MyPhones screen when the
    // user clicks an item
    private static final String OPTION_NAME = "optionname";

    // constructors

    /**
     * Create an Adapter for the MyPhones number list.
     */
    public CallbackNumbersAdapter(CallbackNumbersActivity callbackNumbersActivity,
                                  int ldr,
                                  List<MyPhone> items)
    {
        super(callbackNumbersActivity, ldr, items);
        mInflater =
            (LayoutInflater) callbackNumbersActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCallbackNumbersActivity = callbackNumbersActivity;
    }

    // public methods from ArrayAdapter

    /**
     * Creates a view for a phone number the MyPhones list - either a new view or re-using an
     * existing view if one existed and was passed in as convert_view.
     */
    @Override
    public View getView(int position, View convert_view, ViewGroup parent)
    {
        sLog.d("getView");

        MyPhone phone = getItem(position);
        View result;
        // If convert_view is null we are not re-using a view so we must inflate it from scratch
        // If convert_view is not null we are re-using an element so just need to edit the string
        if (convert_view == null)
        {
            sLog.d("inflate a new view");
            result = mInflater.inflate(R.layout.my_phones_row, null);
        }
        else
        {
            sLog.d("convert an existing view");
            result = convert_view;
        }

        // The row is re-bound on every call, including recycled rows. This replaces the click
        // listener so it captures this row's current position, name and number.
        setupView(position, result, phone.getName(), phone.getNumber());
        return result;
    }

    // private methods

    /**
     * Sets the menu option to display the number's name & number and sets up the click
     * listener for the list entry.
     * position is the position from the from the adapter start that the dialog was invoked for
     * view is the view in which the name & number are placed
     * myPhoneName is the name of the myPhone to be displayed in the menu
     * myPhoneNumber is the number of the myPhone to be displayed in the menu
     */
    private void setupView(int position, View view, String myPhoneName, String myPhoneNumber)
    {
        TextView name_view = (TextView) getCachedView(view, R.id.phone_name);
        TextView number_view = (TextView) getCachedView(view, R.id.phone_number);

        name_view.setText(myPhoneName);
        number_view.setText(mFormatter.formatNumberToDisplay(myPhoneNumber));

        View container = getCachedView(view, R.id.my_phone_container);

        container.setOnClickListener(v -> {
            sLog.user("Clicked on my phone ", myPhoneName, ":", myPhoneNumber);
            // Marks the menu as showing so that, after a rotation, onServiceConnected re-opens it
            // from this shared state. The edit dialog later reads the same state in
            // onPrepareDialog.
            mCallbackNumbersActivity.mMyPhonesConfig.setConfig(myPhoneName, myPhoneNumber, position,
                                                               true);
            showContextMenu(mCallbackNumbersActivity.mMyPhonesConfig);
        });
    }

    /**
    * Shows a context menu on a click of a MyPhone item to allow the user to
    * delete or edit the number.
    *
    * mpc holds the position, name and number of the MyPhone being pressed
    *
    **/
    protected void showContextMenu(CallbackNumbersActivity.MyPhonesConfig mpc)
    {
        sLog.d("showContextMenu");
        // Prepare menu for display from list of Edit/Delete elements
        AlertDialog.Builder builder = new AlertDialog.Builder(mCallbackNumbersActivity);
        builder.setTitle(mpc.mDialogName);

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> editMap = new HashMap<String, String>();
        editMap.put(OPTION_NAME,
                    mCallbackNumbersActivity.getString(R.string.my_phones_edit));
        list.add(editMap);

        // Only the account phone at position 0 gets no Delete option. The menu then has only index
        // 0.
        if(mpc.mDialogNumberPosition > 0)
        {
            sLog.d("allow user to delete non-account phone");
            HashMap<String, String> deleteMap = new HashMap<String, String>();
            deleteMap.put(OPTION_NAME,
                                   mCallbackNumbersActivity.getString(R.string.my_phones_delete));
            list.add(deleteMap);
        }

        // Create adapter
        SimpleAdapter adapter =
            new SimpleAdapter(mCallbackNumbersActivity,
                              list,
                              R.layout.my_phones_context_row,
                              new String []
                              {
                                  OPTION_NAME
                              },
                              new int []
                              {
                                  R.id.option_name
                              });

        builder.setAdapter(adapter,
                           (di, i) -> {
                               sLog.user("Clicked on My Phones context item: ", i);
                               // The flag is cleared before acting so a restart does not re-open
                               // the menu.
                               mCallbackNumbersActivity.mMyPhonesConfig.mShowingDialog = false;

                               // Index 0 is always Edit. Index 1 exists only when Delete was added
                               // above.
                               if (i == 0)
                               {
                                   sLog.user("Editing My Phones context item: ", i, " for ",
                                             mpc.mDialogName, ":", mpc.mDialogNumber);
                                   // 13 is the edit dialog
                                   mCallbackNumbersActivity.showDialog(13);
                                   // "1" is deleting the phone record
                               }
                               else
                               {
                                   sLog.user("Deleting My Phones context item: ",
                                             mpc.mDialogName, ":", mpc.mDialogNumber);
                                   // A null phone tells updateMyPhones to delete. updateMyPhones
                                   // ignores position 0 and positions outside the list.
                                   mCallbackNumbersActivity
                                   .updateMyPhones(null,
                                                   mpc.mDialogNumberPosition); // null number
                                                                               // removes record
                                   AnalyticsAgent.logEvent("MyPhones delete");
                               }
                           });
        builder.setOnCancelListener(di -> {
            sLog.user("Removing Context Menu");
            mCallbackNumbersActivity.mMyPhonesConfig.mShowingDialog = false;
        });

        builder.show();
    }

    /**
     * Caches child lookups in the row's tags keyed by view id, so recycled rows avoid repeated
     * findViewById calls. The id must be a resource id because View.setTag(int, Object) rejects
     * other keys. A null lookup result is cached as null and so is looked up again next time.
     */
    private View getCachedView(View row, int id)
    {
        View cachedView = (View) row.getTag(id);

        if (cachedView == null)
        {
            cachedView = row.findViewById(id);
            row.setTag(id, cachedView);
        }

        return cachedView;
    }
}
