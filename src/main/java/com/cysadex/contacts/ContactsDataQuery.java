package com.cysadex.contacts;

import android.provider.ContactsContract;

/**
 *
 * This holds the projections needed to query android contact details database.
 * The contact details schema is defined by ContactsContract.Data.
 * The projection could be any column in the database but having a base projection helps
 * to uniquely identify each projection. The base projection should extend
 * ContactsDataQuery interface.
 *
 */
public interface ContactsDataQuery
{
    /**
     * The COLUMN_ constants below are positions in this array. Inserting a column shifts every
     * index after it.
     */
    String[] PROJECTION = { ContactsContract.Data._ID,
                            ContactsContract.Data.RAW_CONTACT_ID,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.IS_SUPER_PRIMARY,
                            ContactsContract.Data.DATA1,
                            ContactsContract.Data.DATA2,
                            ContactsContract.Data.DATA3,
                            ContactsContract.Data.DATA4,
                            ContactsContract.Data.DATA7,
                            ContactsContract.Data.DATA8,
                            ContactsContract.Data.DATA9,
                            ContactsContract.Data.DATA10,
                            ContactsContract.Data.DATA15};

    int COLUMN_ID = 0;
    int COLUMN_RAW_CONTACT_ID = 1;
    int COLUMN_MIMETYPE = 2;
    int COLUMN_IS_SUPER_PRIMARY = 3;
    int COLUMN_DATA1 = 4;
    int COLUMN_DATA2 = 5;
    int COLUMN_DATA3 = 6;
    int COLUMN_DATA4 = 7;
    int COLUMN_DATA7 = 8;
    int COLUMN_DATA8 = 9;
    int COLUMN_DATA9 = 10;
    int COLUMN_DATA10 = 11;
    int COLUMN_DATA15 = 12;

    // Phone entry.
    int COLUMN_PHONE_NUMBER = COLUMN_DATA1;
    int COLUMN_PHONE_TYPE = COLUMN_DATA2;

    // Email entry.
    int COLUMN_EMAIL_ADDRESS = COLUMN_DATA1;
    int COLUMN_EMAIL_TYPE = COLUMN_DATA2;

    // Photo entry.
    int COLUMN_PHOTO_BLOB = COLUMN_DATA15;

    // Note entry.
    int COLUMN_NOTE_SMS = COLUMN_DATA1;

    // Name.
    int COLUMN_GIVEN_NAME = COLUMN_DATA2;
    int COLUMN_FAMILY_NAME = COLUMN_DATA3;
    /**
     * This uses DATA1 as well, so it only means something on rows of the matching MIME type.
     */
    int COLUMN_NICKNAME = COLUMN_DATA1;

    // Chat address
    int COLUMN_CHAT_ADDRESS = COLUMN_DATA1;

    //Address
    int COLUMN_ADDRESS_TYPE = COLUMN_DATA2;
    int COLUMN_CUSTOM_LABEL = COLUMN_DATA3;
    int COLUMN_ADDRESS_STREET = COLUMN_DATA4;
    int COLUMN_ADDRESS_CITY = COLUMN_DATA7;
    int COLUMN_ADDRESS_REGION = COLUMN_DATA8;
    int COLUMN_ADDRESS_POSTCODE = COLUMN_DATA9;
    int COLUMN_ADDRESS_COUNTRY = COLUMN_DATA10;

    //Company
    int COLUMN_COMPANY = COLUMN_DATA1;
    int COLUMN_JOB_TITLE = COLUMN_DATA4;
}
