package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * A DialogFragment that prompts the user to choose a phone number for a Contact.
 */
public class ChooseNumberDialog extends AccessionDialogFragment
{
    public static final String TAG = "ChooseNumberDialogFragment";
    private static final Logger sLog = new Logger(ChooseNumberDialog.class);
    private static final String NUMBERS_MAP_KEY = "numbersMap";
    private static final String DISPLAY_NAME_KEY = "displayName";
    /**
     * Set only by create() and kept as a plain field; it is not written into the arguments Bundle.
     */
    private ChooseNumberCallback mCallback;

    /**
     * Show a dialog containing the numbers for the contact with the given URI.
     * The dialog is shown if the contact has more than one number, or exactly one
     * number and invokeForSingleNumberContact is true.  If the contact has exactly
     * one number and invokeForSingleNumberContact is false, move straight through
     * to the callback.  If the contact has no numbers, nothing is done.
     */
    public static void maybeShowDialog(FragmentActivity context, Uri uri, ChooseNumberCallback cb, boolean invokeForSingleNumberContact)
    {
        ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);

        try
        {
            String name = contactDisplayUtils.getDisplayName(uri);
            Map<String,String> numbers = contactDisplayUtils.getPhoneNumbersToDisplay(uri);

            // A null or empty map ends here with no dialog and no callback.
            if (numbers == null || numbers.isEmpty())
            {
                // Don't crash, just log and do nothing.
                sLog.e("User unexpectedly selected contact with no phone numbers");
            }
            else if (numbers.size() == 1 && !invokeForSingleNumberContact)
            {
                // Only one number to choose from, so invoke the action right away.
                sLog.e("User selected contact with one number, do not show dialog.");
                // Map values are what callers receive, as on the dialog path. With exactly one
                // entry, the array has length 1 and [0] is that entry's value.
                cb.handleResult(numbers.values().toArray(new String[1])[0], name);
            }
            else
            {
                // Display a dialog showing the list of phone numbers the user may choose from.
                sLog.user("Picked contact with one or more numbers, show dialog.");
                FragmentManager manager = context.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Pressing Back pops this transaction, which dismisses the dialog. show() commits
                // the transaction under TAG.
                transaction.addToBackStack(null);
                ChooseNumberDialog newFragment = ChooseNumberDialog.create(name,
                                                                           numbers,
                                                                           cb);
                newFragment.show(transaction, TAG);
            }
        }
        catch (ContactNotFoundException ex)
        {
            // A failed lookup also ends with neither a dialog nor a callback.
            sLog.e("Contact not found in lookup URI.");
            // Do nothing
        }
    }

    private static ChooseNumberDialog create(String name,
                                             Map<String,String> numbers,
                                             ChooseNumberCallback cb)
    {
        Bundle args = new Bundle();
        args.putString(DISPLAY_NAME_KEY, name);
        // Copied into a HashMap because putSerializable needs a Serializable and the Map interface
        // is not one. List order therefore follows HashMap key order, not the order of the source
        // map.
        args.putSerializable(NUMBERS_MAP_KEY, new HashMap<>(numbers));
        ChooseNumberDialog frag = new ChooseNumberDialog();
        frag.mCallback = cb;

        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        @SuppressWarnings("unchecked")
        final String displayName = args.getString(DISPLAY_NAME_KEY);
        final Map<String, String> phoneNumbersMap = (Map<String, String>)args.getSerializable(NUMBERS_MAP_KEY);
        // Keys are the rows shown. The click index "which" points back into this same array, so
        // the displayed order and the lookup order cannot drift apart.
        final String[] phoneNumbers = phoneNumbersMap.keySet().toArray(new String[0]);
        sLog.i("Created ChooseNumberDialog for: name=" + displayName + ", numbers=" + Arrays.toString(phoneNumbers));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                                                                                  // Custom layout, rather than one of Android's stock ones.
                                                                                  R.layout.choose_number_item,
                                                                                  phoneNumbers);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                sLog.user("Selected number: " + phoneNumbers[which]);
                // The callback gets the map value for the tapped key, not the displayed key text.
                if (mCallback == null)
                {
                    // Not restored after the fragment was recreated, so there is no one to tell.
                    sLog.e("No callback for chosen number, ignoring selection.");
                    return;
                }
                mCallback.handleResult(phoneNumbersMap.get(phoneNumbers[which]), displayName);
            }
        });

        builder.setTitle(displayName);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Callback interface for providing the chosen number back to the caller.
     */
    public interface ChooseNumberCallback
    {
        /**
         * Called when a phone number has been chosen.
         */
        public void handleResult(String phoneNumber, String displayName);
    }

}
