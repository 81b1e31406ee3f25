package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that contains methods for retrieving contact information from the
 * ContactsContract content provider.
 */
public class ContactUtils {
    private static final Logger sLog = new Logger(ContactUtils.class);

    private final ContentResolver mContentResolver;
    private final Context mContext;

    public ContactUtils(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Extracts the contact ID from a lookup URI by parsing the last path
     * segment as a long integer.
     *
     * Note: this can return a contact ID that is not in the contacts database.
     * If the caller actually wants to retrieve details from the lookup URI,
     * prefer using contactIdFromLookUpUriAndCheckExists so that contact
     * retrieval doesn't crash.
     *
     * @param lookUpUri The URI to parse.
     * @return The contact ID of the contact.
     */
    public Long contactIdFromLookUpUri(Uri lookUpUri) {
        // Throws NumberFormatException when the last path segment is missing or not a decimal
        // number. There is no database access here, so the ID may not match any existing contact.
        return Long.valueOf(lookUpUri.getLastPathSegment());
    }

    /**
     * As contactIdFromLookUpUri, but with an additional check that the contact
     * exists in the contacts database before parsing the contact's ID.
     *
     * @param lookUpUri The URI to parse.
     * @return The contact ID of the contact.
     * @throws ContactNotFoundException Thrown if the contact is missing.
     */
    public Long contactIdFromLookUpUriAndCheckExists(Uri lookUpUri)
            throws ContactNotFoundException {
        sLog.d("contactIdFromLookUpUriAndCheckExists");
        // Resolves the lookup URI to a current contact URI. Null means no contact matched, which
        // is reported the same way as an empty query below.
        Uri uri = ContactsContract.Contacts.lookupContact(mContentResolver,
                lookUpUri);
        if (uri == null) {
            throw new ContactNotFoundException();
        }

        Cursor c = null;
        try {
            // Querying only _ID both confirms that the row still exists and supplies the ID. The
            // value returned comes from the database, not from parsing the URI.
            c = ManagedCursor.query(mContentResolver, uri,
                    new String[] { ContactsContract.Contacts._ID });
            if ((c == null) ||
                !c.moveToFirst())
            {
                throw new ContactNotFoundException();
            }
            long contactId = c.getLong(0);
            sLog.v(lookUpUri, " has contact id ", contactId);
            return contactId;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns a phone type as a human-readable string (e.g. "Home" or "Work").
     * Note that a type of 'TYPE_CUSTOM' requires a custom label.
     *
     * @param type The phone type.
     * @param name The custom label.
     * @return The phone type as a human-readable string.
     */
    public String getPhoneTypeAsString(int type, String name) {
        // For TYPE_CUSTOM the returned label is the name passed in, so name should be set in that
        // case. For the built-in types the name is ignored.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                mContext.getResources(), type, name).toString();
    }

    /**
     * Returns an email type as a human-readable string (e.g. "Home" or "Work").
     * Note that a type of 'TYPE_CUSTOM' requires a custom label.
     *
     * @param type The email type.
     * @param name The custom label.
     * @return The email type as a human-readable string.
     */
    public String getEmailTypeAsString(int type, String name) {
        return ContactsContract.CommonDataKinds.Email.getTypeLabel(
                mContext.getResources(), type, name).toString();
    }

    /**
     * Creates a list of the lookup uris to search in the contacts database
     *
     * @param number The phone number to search for
     * @param regionCode The region code for this phone.
     * @return The lookup uris for the given phone number
     */
    @NonNull
    List<Uri> getLookupUrisForNumber(String number, String regionCode) {
        // We always include a search for the number as it came in.
        List<Uri> uris = new ArrayList<Uri>(2);

        // The number is URI-encoded so that characters such as '+', '#' or spaces stay inside one
        // path segment of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                             Uri.encode(number));
        uris.add(lookupUri);

        // For a US number in this phone's area code, also search the seven-digit local number.
        if ((regionCode != null) && (regionCode.length() >= 3)) {
            String localNumber = getLocalUSNumber(number, regionCode);
            if (localNumber != null) {
                uris.add(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                              Uri.encode(localNumber)));
            }
        }
        return uris;
    }

    /**
     * For a valid US number, returns the local part of that number,
     * without the three digit area code, e.g. 5551234
     *
     * @param number The phone number, either as an E.164, 1+(area code)(number)
     *               or (area code)(number)
     * @param regionNumber A number whose first three digits are the area code.
     * @return The phone number with '1(area code)' omitted, e.g. 5551234.
     *         If the number doesn't match any of the legal cases below,
     *         return null.
     */
    private String getLocalUSNumber(String number,
                                    @NonNull String regionNumber) {
        if (Constants.getString(mContext,
                                "com.cysadex.cp.Gamma.RegionCode",
                                "US").equals("US"))
        {
            sLog.d("US region with number: ", regionNumber);
            // Derive this user's US area code.
            String areaCode = regionNumber.substring(0, 3);
            if ((number.startsWith("+1" + areaCode)) &&
                (number.length() == 12))
            {
                sLog.d("Looking up E.164->7D ",
                       number.substring(5),
                       " in addition");
                return number.substring(5);
            } else if ((number.startsWith("1" + areaCode)) &&
                       (number.length() == 11))
            {
                sLog.d("Looking up 1+10D->7D ",
                       number.substring(4),
                       " in addition");
                return number.substring(4);
            } else if ((number.startsWith(areaCode)) &&
                       (number.length() == 10))
            {
                sLog.d("Looking up 10D->7D ",
                       number.substring(3),
                       " in addition");
                return number.substring(3);
            }
        }
        return null;
    }

    /**
     * Open a photo in an InputStream. A null contact ID gives no picture.
     *
     * @param contactId The contact ID as a Long object or null.
     * @return InputStream Opened picture or null on failure.
     */
    public InputStream openPhotoInputStream(Long contactId) {
        InputStream picture = null;

        if (contactId != null) {
            // This creates a Uri pointing to an entity representing a contact.
            Uri entityUri =
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

            // The final parameter is true, which prefers the display photo.
            picture = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
                    entityUri, true);
        }

        sLog.v("openPhotoInputStream contact ID is ", contactId, " photo Stream is ", picture);

        // The caller owns the returned stream and must close it. Null means either no contact ID
        // was given or the contact has no photo.
        return picture;
    }

    /**
     * Compares two strings based upon the current locale. The logic is
     * such that the comparison of non-null to null causes null to be lower than
     * non-null, and two nulls are equal.
     *
     * @param s1 The first string.
     * @param s2 The second string.
     */
    public static int compareNames(String s1, String s2) {
        // Nulls sort before any string, so a sorted list puts unnamed entries first. Two nulls
        // compare as equal.
        if ((s1 == null) && (s2 == null)) {
            return 0;
        }

        if (s1 == null) {
            return -1;
        }

        if (s2 == null) {
            return 1;
        }

        // Uses the default locale's collation, so the order can differ from String.compareTo, for
        // example for accented or mixed-case names.
        Collator collator = Collator.getInstance();
        return collator.compare(s1, s2);
    }
}
