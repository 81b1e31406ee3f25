package com.cysadex.im;

import android.content.Context;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.util.Strings;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * A wrapper object used to handle local roster entries referred to by phone numbers.
 */
public class SimpleContactEntry {

    // Set up static columns arrays for sql queries to display server roster / buddy list.
    public static class RosterQuery {
        /**
         * The COL_INDEX_* constants below are positions in this array. "_id" at position 0 has no
         * constant.
         */
        public static final String[] PROJECTION = new String[] {
            "_id",
            "name",
            "user"
        };

        public static final int COL_INDEX_NAME = 1;
        public static final int COL_INDEX_REMOTE_JID = 2;
    }

    private final String mName;
    private final long mContactId;

    /**
     * A contactId of 0 means the entry is not linked to an address-book contact.
     */
    public SimpleContactEntry(String name, long contactId) {
        mName = name;
        mContactId = contactId;
    }

    /**
     * This has the same three cases as JidRosterEntry.fromNumber, but there is no presence. A
     * number matching several contacts gets contact ID 0, so it cannot be told apart from a number
     * with no match.
     */
    public static SimpleContactEntry fromNumber(Context context, String number, CommPortalPhoneNumberUtil phoneNumberUtil) {
        ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
        List<ContactNameNumber> names = contactNumberUtils.namesFromNumber(number);
        if (names.size() == 1) {
            Long contactId = names.get(0).getContactId();
            // A null ID from the single match is stored as 0.
            return new SimpleContactEntry(names.get(0).getName(), (contactId != null) ? contactId : 0);

        } else if (names.size() > 1) {
            if (phoneNumberUtil != null) {
                number = phoneNumberUtil.formatNumberToDisplay(number); // Just marginally nicer
            }
            return new SimpleContactEntry(number, 0);

        } else  {
            if (!Strings.isEmpty(number) && phoneNumberUtil != null) {
                number = phoneNumberUtil.formatNumberToDisplay(number);
            }
            return new SimpleContactEntry(number, 0);
        }
    }

    /**
     * Create a SimpleContactEntry from the name and jid of a Roster entry
     *
     * @param context the context to lookup the name
     * @param user the jid
     * @param contactName the friendly name of the user
     * @return the contactEntry
     */
    public static SimpleContactEntry fromRosterEntry(Context context, String user, String contactName) {
        ChatAddressUtils helper = KoinJavaComponent.get(ChatAddressUtils.class);
        List<ContactName> names = helper.namesFromChatAddress(user);
        if (!names.isEmpty()) {
            ContactDisplayUtils displays = KoinJavaComponent.get(ContactDisplayUtils.class);
            // Look up the contact name
            return new SimpleContactEntry(displays.getContactNameDisplayString(names), names.get(0).getContactId());
        } else {
            // No contact name found, use the provided contactName instead
            return new SimpleContactEntry(contactName, 0);
        }
    }

    /**
     * @return the contact ID of the contact in the device's address book
     */
    public long getContactId() {
        // This returns 0 when no single contact was matched.
        return mContactId;
    }

    /**
     * @return the display name of the contact - typically, this is a name, a number or the JID
     */
    public String getDisplayName() {
        return mName;
    }
}
