/*
 * Contract for whatever supplies the contact list, a ContactsHelper and a cursor over account
 * contacts, matching the method ContactsCache exposes.
 */
package com.cysadex.contacts;

import android.database.Cursor;

import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.contacts.frontend.ContactsListData;

import java.util.ArrayList;

public interface ContactsInterface
{
    /**
     * The seventh flag is passed as markMergedContacts in ContactsCache, which only marks contacts
     * that have more than one raw contact.
     */
    public ArrayList<ContactsListData> getAllContactsArray(boolean numbersOnly,
                                                           boolean justIM,
                                                           boolean onlyIMCapable,
                                                           boolean onlyMeetable,
                                                           boolean includeGroupContacts,
                                                           boolean includeLargeBGContacts,
                                                           boolean mergeContacts,
                                                           String queryText);

    public ContactsHelper getHelper();

    public Cursor getAllDirtyAccountContacts(String cpUsername);
}
