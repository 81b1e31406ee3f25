package com.cysadex.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import org.koin.java.KoinJavaComponent;

/**
 * Contact Priority class
 */
public class ContactPriorityUtils {

    private static final Logger sLog = new Logger(ContactPriorityUtils.class);

    private final ContactUtils mContactUtils;
    private final RawContactUtils mRawContactUtils;

    /**
     * Both helpers are resolved from Koin once, when this object is constructed.
     */
    public ContactPriorityUtils() {
        mContactUtils = KoinJavaComponent.get(ContactUtils.class);
        mRawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
    }

    /**
     * Takes an array of types and a cursor as input.
     * Iterates through the array and checks to see
     * if the cursor contains data that corresponds to
     * any of the contact types in the array, in the
     * array order.
     * @param cursor : contains cursor with contact details
     *               (columns: 1 raw contact id, 2 mimetype, 3 super primary,
     *               4 data, 5 type, 6 label)
     * @param mimeType : data type to look for an address of, which
     * is one of Email.CONTENT_ITEM_TYPE or Phone.CONTENT_ITEM_TYPE
     * @return String array of type and data for the first contact address
     * found, no address if no data of the specified type found.
     */
    public String[] getPriorityData(Cursor cursor,
                             String mimeType,
                             int[] priorityTypes) throws ContactNotFoundException {
        sLog.d("Getting priority data for mimetype ", mimeType);
        String type = null;
        String data = null;
        // A null or empty cursor returns {null, null}.
        if ((cursor != null) && cursor.moveToFirst()) {
            boolean searchFinished = false;

            // Search first for a super primary CommPortal rawcontact
            sLog.d("Searching for super-primary CommPortal data");
            // Search order, where the first match wins: super-primary CommPortal, super-primary
            // other, each priority type (CommPortal then other), then any type (CommPortal then
            // other). Each pass restarts with moveToFirst because a failed pass leaves the cursor
            // past the last row.
            do {
                searchFinished = isMatchDataBySuperPrimary(mimeType, cursor, true);

            } while ((searchFinished == false) && (cursor.moveToNext()));

            // Search next for a super primary non-CommPortal rawcontact.
            if (!searchFinished) {
                sLog.d("Searching for super-primary non-CommPortal data");
                cursor.moveToFirst();
                do {
                    searchFinished =  isMatchDataBySuperPrimary(mimeType, cursor, false);

                } while ((searchFinished == false) && (cursor.moveToNext()));
            }

            // Loop through the search types using the priority array
            if (!searchFinished) {
                // The array order sets precedence. For example, with {HOME, WORK}, a
                // non-CommPortal home number beats a CommPortal work number. An empty array goes
                // straight to the any-type passes.
                for (int type_id : priorityTypes) {
                    sLog.d("Searching for CommPortal data of type ", type_id);
                    cursor.moveToFirst();
                    do {
                        // Search first for a CommPortal rawcontact
                        searchFinished = isMatchDataByType(mimeType, type_id, cursor, true);
                        if (searchFinished) {
                            break;
                        }
                    } while (cursor.moveToNext());

                    if (searchFinished) {
                        break;
                    }

                    // Search next for a non-CommPortal rawcontact.
                    sLog.d("Searching for non-CommPortal data of type ", type_id);
                    cursor.moveToFirst();
                    do {
                        searchFinished = isMatchDataByType(mimeType, type_id, cursor, false);
                        if (searchFinished) {
                            break;
                        }
                    } while (cursor.moveToNext());

                    if (searchFinished) {
                        break;
                    }
                }
            }

            //If still not found try all types
            if (!searchFinished) {
                sLog.d("Searching for CommPortal data of other types");
                cursor.moveToFirst();
                do {
                    // Search first for a CommPortal rawcontact
                    searchFinished = isMatchDataAnyType(mimeType, cursor, true);

                } while ((searchFinished == false) && (cursor.moveToNext()));

                //If still not found search for non-CommPortal rawcontact of any type
                if (!searchFinished) {
                    sLog.d("Searching for non-CommPortal data of other types");
                    cursor.moveToFirst();
                    do {
                        searchFinished = isMatchDataAnyType(mimeType, cursor, false);
                    } while((searchFinished == false) && (cursor.moveToNext()));
                }

            }

            // Every pass stops without moving once a row matches, so the cursor still sits on the
            // winning row here. Column 4 is the data, 5 the type and 6 the label. For a mimeType
            // other than phone or email, a match still returns nulls.
            if (searchFinished) {
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Found phone number
                    type = mContactUtils.getPhoneTypeAsString(cursor.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE),
                            cursor.getString(ContactsDataQuery.COLUMN_CUSTOM_LABEL));
                    data = cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                    sLog.d("Priority number ", LogHasher.logHasher(data), " of type ", type);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Found email address
                    type = mContactUtils.getEmailTypeAsString(cursor.getInt(ContactsDataQuery.COLUMN_EMAIL_TYPE),
                            cursor.getString(ContactsDataQuery.COLUMN_CUSTOM_LABEL));
                    data = cursor.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);
                    sLog.d("Priority email ", LogHasher.logHasher(data), " of type ", type);
                }
            }
        }

        return new String[]{type, data};
    }


    /**
     * Is this data of the correct mime type that is
     * also super primary.
     *
     * @param mimeType : data type being searched for.
     * @param cursor: cursor representing a data row.
     * @param commPortalContact: whether this contact is
     *                           from the CommPortal application
     *                           or a third party interface
     * @return true if mimeType and super-primary are correct.
     */
    private boolean isMatchDataBySuperPrimary(String mimeType, Cursor cursor, boolean commPortalContact)
            throws ContactNotFoundException {

        // Per the column layout of getPriorityData, 2 is the mimetype and 3 is the super primary
        // flag.
        String mime_col = cursor.getString(ContactsDataQuery.COLUMN_MIMETYPE);

        boolean is_super_primary =
                (cursor.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY) == 1);

        // Column 1 must hold a numeric raw contact ID; a null or non-numeric value throws
        // NumberFormatException.
        Long rawContactId = Long.valueOf(
                cursor.getString(ContactsDataQuery.COLUMN_RAW_CONTACT_ID));

        // Called for every row visited in every pass. A ContactNotFoundException here ends the
        // whole search and propagates to the caller.
        boolean isCommPortalRawContact = mRawContactUtils.isCommPortalRawContact(rawContactId);

        boolean searchFinished = is_super_primary &&
                                mimeType.equals(mime_col) &&
                                commPortalContact == isCommPortalRawContact;

        sLog.d("contact is super primary: ", searchFinished);
        return searchFinished;
    }

    /**
     * Is this data of the correct mime type and sub type,
     * and of the correct CommPortal status.
     *
     * @param mimeType : data type being searched for.
     * @param containsType: data sub-type being searched for.
     * @param cursor: cursor representing a data row.
     * @param commPortalContact: whether this contact is
     *                           from the CommPortal application
     *                           or a third party interface
     * @return true if mimeType and sub-type are correct.
     */
    private boolean isMatchDataByType(String mimeType, int containsType, Cursor cursor,
                                    boolean commPortalContact) throws ContactNotFoundException
    {
        boolean mimeFound = false;
        // Phone and email both keep their sub-type in column 5. Any other mimeType never matches.
        if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            mimeFound = cursor.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE) == containsType;
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            mimeFound = cursor.getInt(ContactsDataQuery.COLUMN_EMAIL_TYPE) == containsType;
        }

        Long rawContactId = Long.valueOf(
                cursor.getString(ContactsDataQuery.COLUMN_RAW_CONTACT_ID));

        String mime_col = cursor.getString(ContactsDataQuery.COLUMN_MIMETYPE);

        boolean isCommPortalRawContact = mRawContactUtils.isCommPortalRawContact(rawContactId);

        boolean searchFinished = mimeFound &&
                                isCommPortalRawContact == commPortalContact &&
                                mimeType.equals(mime_col);

        sLog.d("contact mime type, sub type and CPness matches:", searchFinished);

        return searchFinished;
    }

    /**
     * Is this data of the correct mime type
     * and of the correct CommPortal status, regardless
     * of the sub-type.
     *
     * @param mimeType : data type being searched for.
     * @param cursor: cursor representing a data row.
     * @param commPortalContact: whether this contact is
     *                           from the CommPortal application
     *                           or a third party interface
     * @return true if mimeType is correct.
     */
    private boolean isMatchDataAnyType(String mimeType, Cursor cursor, boolean commPortalContact)
            throws ContactNotFoundException
    {
        // Unlike the other matchers, this looks the raw contact ID up by column name, so the
        // cursor must contain a column with that name.
        Long rawContactId = Long.valueOf(cursor.getString(
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));

        String mime_col = cursor.getString(ContactsDataQuery.COLUMN_MIMETYPE);

        boolean isCommPortalRawContact = mRawContactUtils.isCommPortalRawContact(rawContactId);

        boolean searchFinished = isCommPortalRawContact == commPortalContact &&
                                mimeType.equals(mime_col);

        sLog.d("contact mime type CPness matches:", searchFinished);

        return searchFinished;
    }

}
