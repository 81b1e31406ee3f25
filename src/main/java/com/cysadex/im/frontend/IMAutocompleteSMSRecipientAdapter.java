/*
 * Supplies autocomplete rows for SMS recipients by querying the contacts provider's phone data and
 * binding each row into the shared Holder views. runQueryOnBackgroundThread builds a filter from
 * the typed fragment, optionally limited to allowed contact IDs, and returns a managed cursor.
 * bindView reads the projected columns through the COL_ indexes. getRecipientForPosition turns the
 * selected row into an IMRecipient, swapping in the national-form recipient when the number is
 * local. The formatter and accounts helper are created once in the constructor and shared by these
 * methods.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.Arrays;

import org.koin.java.KoinJavaComponent;

/**
 * Adapter that provides a list of IMRecipients to use as the source of the dropdown list for MultiAutoCompleteTextView
 * e.g. the selection list for when the user types an address in the "To" field of the composing widget.
 */
public class IMAutocompleteSMSRecipientAdapter extends IMAutocompleteBaseRecipientAdapter {
    private static final Logger sLog = new Logger(IMAutocompleteSMSRecipientAdapter.class);
    /**
     * The COL_ constants below index into this array by position, so reordering or inserting
     * columns here requires updating them too.
     */
    private static final String[] PROJECTION = new String[] {
        Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE, Phone.LABEL};

    static final int COL_ID = 0;
    static final int COL_NUMBER = 1;
    static final int COL_NAME = 2;
    static final int COL_TYPE = 3;
    static final int COL_LABEL = 4;

    /**
     * Formats numbers for display in bindView and is handed to IMRecipient.fromSms when a row is
     * selected.
     */
    private final CommPortalPhoneNumberUtil mFormatter;
    private final ContactsAccountsHelper mContactsAccountsHelper;

    public IMAutocompleteSMSRecipientAdapter(Context context) {
        super(context, R.color.text_integrated_chat_sms_number);
        mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
        mContactsAccountsHelper = new ContactsAccountsHelper(mContext);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = cursor.getString(COL_NAME);
        String number = cursor.getString(COL_NUMBER);
        String label = cursor.getString(COL_LABEL);

        // Resolves the numeric phone type to a localized category name; for a custom type the
        // LABEL column supplies the text instead.
        String category = Phone.getTypeLabel(context.getResources(), cursor.getInt(COL_TYPE), label).toString();

        CharSequence address = context.getString(R.string.call_number_format, category, mFormatter.formatNumberToDisplay(number));
        Holder holder = (Holder)view.getTag();
        TextView name1View = holder.mBig;
        TextView name2View = holder.mSmall;
        TextView initials = holder.mInitials;
        // The type view stays visible here, whereas the IM adapter hides it.
        holder.mType.setVisibility(View.VISIBLE);

        // A contact with no display name puts the category and formatted number on the main line
        // and uses '#' as the initials placeholder.
        if (Strings.isEmpty(name))
        {
            name1View.setText(address);
            name2View.setText("");
            initials.setText("#");
        }
        else
        {
            name1View.setText(name);
            initials.setText(Utils.initialsFromName(name));
            name2View.setText(address);
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence query) {
        // data1 is the Phone.NUMBER column, so rows whose number begins with '#' are always
        // excluded.
        String where = " (data1 NOT LIKE '#%') ";
        String[] selectionArgs = null;
        Uri uri;

        // With a fragment, the full phone table is searched by number, by data4 (the normalized
        // number) and by display name.
        if (query != null) {
            uri = Phone.CONTENT_URI;

            where += " AND ((data1 LIKE ? ) OR (data4 LIKE ? ) OR (display_name LIKE ? ) )";

            // When some accounts are hidden, results are limited to the helper's contact IDs,
            // which are spliced into the SQL as an IN list rather than bound as arguments.
            if (mContactsAccountsHelper.needsFiltering()) {
                sLog.i("Some accounts are forbidden");
                String containedIds = mContactsAccountsHelper.getContactIdsToDisplay();
                String contactIds = " IN (" + containedIds + ")";

                where += " AND " + Phone.CONTACT_ID + contactIds;
            }

            // Wrapping in % matches the fragment anywhere: typing 07 yields %07%, bound to all
            // three placeholders.
            String str = '%' + query.toString() + '%';
            selectionArgs = new String[] {str, str, str};

            sLog.d("Querying for ", Arrays.toString(PROJECTION), " from ", uri, " with ", where,
                   " and arguments ", Arrays.toString(selectionArgs));

        } else {
            // Without a fragment, the filter URI is used with only the '#' exclusion and no
            // selection arguments.
            uri = Phone.CONTENT_FILTER_URI;
        }

        long start = SystemClock.elapsedRealtime();

        Cursor cursor = ManagedCursor.query(mContext.getContentResolver(), uri,
                                      PROJECTION, // Return all table columns
                                      where, selectionArgs, "UPPER(display_name) ASC");

        // A null cursor counts as zero results for the timing log and is still returned to the
        // caller.
        int count = cursor != null ? cursor.getCount() : 0;

        long duration = SystemClock.elapsedRealtime() - start;
        sLog.i("Returning ", count, " results found in ", duration);

        return cursor;
    }

    @Override
    public IMRecipient getRecipientForPosition(int position) {
        Cursor cursor = (Cursor)getItem(position);
        IMRecipient recipient = IMRecipient.fromSms(cursor.getString(COL_NAME), cursor.getString(COL_NUMBER), mFormatter);
        sLog.i("User selected: ", recipient);
        // A number recognized as local is replaced by its national-form recipient before being
        // returned.
        return recipient.isLocalSmsNumber(mContext) ? recipient.getNationalSmsRecipient(mContext) : recipient;
    }
}
