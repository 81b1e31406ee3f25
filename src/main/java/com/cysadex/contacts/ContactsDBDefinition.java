/*
 * Declares the schema of the local "CONTACTS" database: one BG contacts table holding name,
 * directory number and intercom dialing code, plus two lookup indexes. ContactsDBHelper turns
 * these objects into create and drop SQL, so a change here changes the tables it builds.
 */
package com.cysadex.contacts;

import android.provider.BaseColumns;

import com.cysadex.util.db.DBIndex;
import com.cysadex.util.db.DBTable;
import com.cysadex.util.db.IndexColumn;
import com.cysadex.util.db.PrimaryKey;
import com.cysadex.util.db.TextDBColumn;

public final class ContactsDBDefinition
{
    /**
     * Passed to the helper, whose onUpgrade only logs, so raising this value does not migrate an
     * existing table.
     */
    public static final int VERSION = 1;
    public static final String NAME = "CONTACTS";

    public final static class BGContactsTable implements BaseColumns
    {
        // BackGround Contacts Table Name
        public static final String NAME = "BGContactsTable";

        // Column names
        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_NAME = "name";
        /**
         * Unique and not null, so inserting a second row with the same directory number fails the
         * constraint.
         */
        public static final String COL_DIRECTORY_NUMBER = "directory_number";
        public static final String COL_INTERCOM_DIALING_CODE = "intercom_dialing_code";

        // Table definition
        public static final DBTable TABLE = new DBTable(NAME).addColumn(new PrimaryKey(COL_ID))
                                                             .addColumn(new TextDBColumn(COL_NAME))
                                                             .addColumn(new TextDBColumn(COL_DIRECTORY_NUMBER).unique().notNull())
                                                             .addColumn(new TextDBColumn(COL_INTERCOM_DIALING_CODE).notNull());

        // Contact by E.164 number index definition
        public static final DBIndex CONTACT_BY_E164_NUMBER_INDEX = new DBIndex("ContactByE164NumberIndex", NAME)
                                                               .addColumn(new IndexColumn(COL_DIRECTORY_NUMBER));

        // Contact by display name index definition
        public static final DBIndex CONTACT_BY_DISPLAY_NAME_INDEX = new DBIndex("ContactByDisplayNameIndex", NAME)
                                                               .addColumn(new IndexColumn(COL_NAME));
    }
}
