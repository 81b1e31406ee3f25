/*
 * Exposes the BG contacts table through one content URI. Every URI maps to that same table and
 * reports a directory MIME type.
 */
package com.cysadex.contacts;

import android.content.ContentResolver;
import android.net.Uri;

import com.cysadex.common.LockableDBHelper;
import com.cysadex.common.SimpleContentProvider;

public class ContactsProvider extends SimpleContentProvider
{
    // Authority string for provider.
    public static final String AUTHORITY = "com.cysadex.cp.Gamma.contacts";

    // Contact Table URI.
    public static final Uri BG_CONTACTS_URI =
            new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                             .authority(AUTHORITY).path("/bgcontacts")
                             .build();

    @Override
    public String getType(Uri uri)
    {
        // The same directory type is returned whatever URI is passed.
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/bgcontacts";
    }

    @Override
    protected LockableDBHelper createHelper()
    {
        return new ContactsDBHelper(getContext());
    }

    @Override
    protected String getTableName(Uri uri, boolean useBestReference)
    {
        // The URI is ignored, so every provider operation runs against the BG contacts table.
        return ContactsDBDefinition.BGContactsTable.NAME;
    }
}
