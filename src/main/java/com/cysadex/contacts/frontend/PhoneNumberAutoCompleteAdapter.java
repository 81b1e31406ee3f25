package com.cysadex.contacts.frontend;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.ContactsProvider;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Defines how a cursor for contacts is converted to a view
 * in the drop down list which is displayed as the user 
 * types during the dialling process
 */
public class PhoneNumberAutoCompleteAdapter extends CursorAdapter
{
	private static final Logger sLog = new Logger(PhoneNumberAutoCompleteAdapter.class);

	/**
	 * Both projections put the number at index 1 and the name at index 2, so one set of indexes
	 * reads rows from either source, including the merged cursor. Reordering either projection
	 * breaks bindView and the position getters.
	 */
	private static final int COL_NUMBER = 1;
	private static final int COL_NAME = 2;

	/**
	 * A fixed literal fills the fourth column, so both projections have four columns, matching
	 * data2 on the Android contacts side.
	 */
	private static final String TYPE_LARGE_BG_CONTACT = "LARGE_BG_CONTACT";

	// Projection used for querying the Android Contacts provider 
	private static final String[] ANDROID_CONTACTS_PROJECTION =
	{
		"_id",
		"data1",
		"display_name",
		"data2"
	};

	// Projection used for querying the large BG contacts
	private static final String[] LARGE_BG_CONTACTS_PROJECTION =
	{
		"_id",
		"directory_number",
		"name",
		"'" + TYPE_LARGE_BG_CONTACT + "' AS type"
	};

	private final ContentResolver mContentResolver;
	private final ContactsAccountsHelper mContactsAccountsHelper;

	/*
	 * Constructor. 
	 */
	public PhoneNumberAutoCompleteAdapter(Context context) 
	{
		// No cursor and no flags at first; rows come later from the filter query.
		super(context, null, 0);
		mContentResolver = context.getContentResolver();
		mContactsAccountsHelper = new ContactsAccountsHelper(context);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.two_line_dropdown_list_item, parent, false);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		TextView initials = (TextView) view.findViewById(R.id.dropdown_list_contact_initials);
		initials.setText(Utils.initialsFromName(cursor.getString(COL_NAME)));
		
		// Set the name in the first line
		TextView name = (TextView) view.findViewById(android.R.id.text1);
		name.setText(cursor.getString(COL_NAME));

		// Set the number in the second line
		TextView number = (TextView) view.findViewById(android.R.id.text2);
		number.setText(cursor.getString(COL_NUMBER));
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ResourceCursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Both sources are queried for every constraint, and Android contacts always come before
		// large BG contacts.
		Cursor result = queryAndroidContacts(constraint);

		Cursor largeBg = queryLargeBGContacts(constraint);

		// An empty cursor is treated like null. If only the Android contacts have rows, result is
		// returned unchanged.
		if ((result != null) && (result.getCount() > 0) &&
			(largeBg != null) && (largeBg.getCount() > 0)) {
			// Merge Android Contacts matches and LargeBG contacts into one cursor,
			// with the Android contacts first
			result = new MergeCursor(new Cursor[] {result, largeBg});
		} else if ((result == null) || (result.getCount() <= 0)) {
			// No Android contacts matched, so return the LargeBG contacts if there are any,
			// otherwise null
			if ((largeBg == null) || (largeBg.getCount() <= 0)) {
				result = null;
			} else {
				result = largeBg;
			}
		}

		return result;
	}

	/**
	 * Query the {@link ContactsProvider} for matches based on constraint, a string of text which
	 * is required to match at least part of either a Large BG Contact name or number
	 * @param constraint the string of text which is required to be matched by the Large BG contacts
	 * @return the cursor returned by the query, null if no matches found (or another error
	 * occurred)
	 */
	@Nullable
	private Cursor queryLargeBGContacts(CharSequence constraint)
	{
		String where = null;
		String[] whereArgs = null;

		// A null constraint leaves where and whereArgs null, so every large BG contact is
		// returned.
		if (constraint != null) {
			where = "";
			ArrayList<String> whereArgsList = new ArrayList<String>();
			// Splits on each single whitespace character and ANDs the words. "jo sm" gives two
			// clauses and four arguments. Two spaces in a row give an empty word, whose "%%"
			// pattern matches any row.
			String[] patterns = constraint.toString().split("\\s");

			for (String pattern : patterns) {
				if (!where.isEmpty()) {
					where += " AND ";
				}

				// Each word must match either the name or the number
				where += "((name LIKE ? ) " +
						 "OR (directory_number LIKE ? ))";
				// Added twice because each clause has two placeholders, one for the name and one
				// for the number.
				whereArgsList.add("%" + pattern + "%");
				whereArgsList.add("%" + pattern + "%");
			}

			whereArgs = whereArgsList.toArray(new String[whereArgsList.size()]);
		}

		sLog.d("Querying large BG contacts for ", Arrays.toString(LARGE_BG_CONTACTS_PROJECTION),
			   " from ", ContactsProvider.BG_CONTACTS_URI,
			   " with ", where, " and arguments ", Arrays.toString(whereArgs));

		// Timing is used only for the log line below.
		long before = SystemClock.elapsedRealtime();
		Cursor c = ManagedCursor.query(mContentResolver,
				ContactsProvider.BG_CONTACTS_URI,
				LARGE_BG_CONTACTS_PROJECTION,
				where,
				whereArgs,
				"name ASC");
		long after = SystemClock.elapsedRealtime();

		sLog.i("Returning ", (c != null ? c.getCount() : 0), " large BG lines found in ",
			   (after - before));
		return c;
	}

	/**
	 * Query the Android contacts provider for matches based on constraint, a string of text
	 * which is required to match at least part of either a contact name or number
	 * @param constraint the text which is required to be matched by Android contacts
	 * @return the cursor returned by the query, null if no matches found (or another error
	 * occurred)
	 */
	@Nullable
	private Cursor queryAndroidContacts(CharSequence constraint)
	{
		Uri contentUri;
		// Exclude numbers starting with '#'
		String selection = " (data1 NOT LIKE '#%') ";
		String[] selectionArgs = null;

		if (constraint != null) {
			// User specifies string to filter contacts by
			contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

			// The whole constraint is one pattern here, not split into words as in the large BG
			// query. The three placeholders take the same value.
			String pattern = "%" + constraint.toString() + "%";
			selection += " AND ((data1 LIKE ? ) " +
					 "OR (data4 LIKE ? ) " +
					 "OR (display_name LIKE ? ) )";

			if (mContactsAccountsHelper.needsFiltering()) {
				// only query contacts from allowed accounts
				sLog.i("Some accounts are forbidden");
				// Account filtering is added only when a constraint is given.
				selection += " AND contact_id" +
							 " IN (" + mContactsAccountsHelper.getContactIdsToDisplay() + ")";
			}

			selectionArgs = new String[] {pattern, pattern, pattern};

			sLog.d("Querying Android contacts for ", Arrays.toString(ANDROID_CONTACTS_PROJECTION),
			   " from ", contentUri, " with ", selection, " and arguments ",
			   Arrays.toString(selectionArgs));
		} else {
			// With no constraint, the selection keeps only the '#' exclusion and has no arguments.
			contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;
		}

		long before = SystemClock.elapsedRealtime();
		Cursor c = ManagedCursor.query(mContentResolver,
				contentUri,
				ANDROID_CONTACTS_PROJECTION,
				selection,
				selectionArgs,
				"UPPER(display_name) ASC");
		long after = SystemClock.elapsedRealtime();

		sLog.i("Returning ", (c != null ? c.getCount() : 0), " contacts found in ",
			   (after - before));
		return c;
	}

	/**
	 * Returns null when getItem gives no cursor.
	 */
	public String getNameAtPosition(int position)
	{
		String result = null;
		Cursor cursor = (Cursor) getItem(position);
		if (cursor != null)
		{
			result = cursor.getString(COL_NAME);
		}
		return result;
	}

	public String getNumberAtPosition(int position)
	{
		String result = null;
		Cursor cursor = (Cursor) getItem(position);
		if (cursor != null)
		{
			result = cursor.getString(COL_NUMBER);
		}
		return result;
	}


	@Override
	public CharSequence convertToString(Cursor cursor)
	{
		// Picking an item fills the text field with its number, not its name.
		return cursor.getString(COL_NUMBER);
	}
}
