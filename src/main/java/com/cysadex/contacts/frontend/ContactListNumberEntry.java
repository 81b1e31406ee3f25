/*
 * Immutable value pairing a contact id with a display name and one number, all set once by the
 * constructor.
 */
package com.cysadex.contacts.frontend;

public class ContactListNumberEntry {
    private final long mContactId;
    private final String mDisplayName;
    private final String mNumber;

    /**
     * Arguments are stored without checks, so null names or numbers pass straight through.
     */
    public ContactListNumberEntry(long contactId, String displayName, String number) {
        mContactId = contactId;
        mNumber = number;
        mDisplayName = displayName;
    }

    public long getContactId() {
        return mContactId;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

}
