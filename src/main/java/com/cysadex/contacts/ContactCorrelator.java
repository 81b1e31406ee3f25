/*
 * Keeps a list of contacts that have no UID and refuses to add one that already matches a listed
 * contact by fields, using suffix phone matching. tryAddNewContact relies on the scan in
 * findMatchingContact to make that decision, and removeContact takes entries back out.
 */
package com.cysadex.contacts;

import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;

public class ContactCorrelator {

    private final ArrayList<Contact> mContactsToCorrelate;

    // Static logger
    private static final Logger sLog = new Logger(ContactCorrelator.class);

    // Constructor
    public ContactCorrelator() {
        sLog.d("ContactCorrelator constructor");
        mContactsToCorrelate = new ArrayList<>();
    }

    /**
     * Returns true only when the contact was added. Null contacts, contacts with a UID and
     * contacts matching an existing entry are all rejected.
     */
    public boolean tryAddNewContact(final Contact theNewContact)
    {
        sLog.d("tryAddNewContact");

        boolean returnVal = false;

        // Add contacts that have an empty UID, and the match check returned null
        if ( (null != theNewContact) && (Strings.isEmpty(theNewContact.getUID())) )
        {
            sLog.d("not null and is new");
            if (null == findMatchingContact(theNewContact))
            {
                returnVal = true;

                sLog.i("add contact ", theNewContact.getRawContactID());
                mContactsToCorrelate.add(theNewContact);
            }
        }

        return returnVal;
    }

    public Contact findMatchingContact(final Contact theNewContact)
    {
        sLog.d("findMatchingContact");

        Contact matchingContact = null;
        for (Contact candidateContact : mContactsToCorrelate)
        {
            sLog.d("check against contact ", candidateContact.getRawContactID());
            // The first match in insertion order wins; later candidates are not checked.
            if (theNewContact.equalsIgnoreUIDAndPrefs(candidateContact, true)) {
                sLog.i("found match: ", candidateContact.getRawContactID());
                matchingContact = candidateContact;
                break;
            }
        }

        return matchingContact;
    }

    public void removeContact(final Contact theContact)
    {
        sLog.d("removeContact ", theContact.getRawContactID());
        // ArrayList.remove uses Contact.equals, so it removes the first entry equal by fields, UID
        // and preferences, which may not be the same instance. theContact must be non-null, or the
        // log call above throws.
        mContactsToCorrelate.remove(theContact);
    }
}
