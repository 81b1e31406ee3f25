/*
 * Builds immutable display entries for chat peers identified by JID. Each entry prefers a name
 * from the device's contacts and otherwise falls back to the server-supplied name, a formatted
 * number or the JID itself. Three static factories cover roster rows, phone numbers and group-chat
 * participant rows, and every path ends in the six-argument private constructor, which sets each
 * field once. The cursor factories read columns by the fixed indexes in the nested query classes,
 * so the cursor must come from a query using the matching PROJECTION and be positioned on a row.
 * Contact and presence lookups go through helpers fetched from Koin on each call.
 */
package com.cysadex.im;

import android.content.Context;
import android.database.Cursor;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.util.Strings;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * A wrapper object used to handle local roster entries referred to by JIDs rather than phone numbers.
 */
public class JidRosterEntry implements ContactDisplayResult {

    // Set up static columns arrays for sql queries to display server roster / buddy list.
    public static class RosterQuery {
        /**
         * Column order here fixes the COL_INDEX constants below, so reordering or inserting a
         * column means updating them, or fromRosterEntry reads the wrong fields.
         */
        public static final String[] PROJECTION = new String[] {
            "_id",
            "name",
            "presence_mode",
            "presence_status",
            "presence_type",
            "status",
            "type",
            "user",
            "entry_type"
        };

        public static final int COL_INDEX_ID = 0;
        public static final int COL_INDEX_NAME = 1;
        public static final int COL_INDEX_PRESENCE_MODE = 2;
        public static final int COL_INDEX_PRESENCE_STATUS = 3;
        public static final int COL_INDEX_PRESENCE_TYPE = 4;
        public static final int COL_INDEX_STATUS = 5;
        public static final int COL_INDEX_TYPE = 6;
        /**
         * Index 7 is the "user" column, which holds the peer's JID.
         */
        public static final int COL_INDEX_REMOTE_JID = 7;
        /**
         * Passed to LocalizedPresence as the user type, which selects the per-type text, icon and
         * drawable level.
         */
        public static final int COL_INDEX_ENTRY_TYPE = 8;
    }

    // Set up static columns arrays for sql queries to look up chat participants and their presence.
    public static class ParticipantQuery {
        /**
         * The row carries two JID columns. fromParticipantEntry takes the entry's JID from
         * remote_bare_jid_id and only tests "user" for null to decide buddy status.
         */
        public static final String[] PROJECTION = new String[] {
            "_id",
            "group_chat_id",
            "remote_bare_jid_id",
            "user",
            "name",
            "presence_type",
            "presence_mode",
            "presence_status",
        };

        static final int COL_INDEX_ID = 0;
        static final int COL_INDEX_GROUP_CHAT_ID = 1;
        static final int COL_INDEX_REMOTE_BARE_JID_ID = 2;
        static final int COL_INDEX_REMOTE_JID = 3;
        static final int COL_INDEX_DISPLAY_NAME = 4;
        static final int COL_INDEX_PRESENCE_TYPE = 5;
        static final int COL_INDEX_PRESENCE_MODE = 6;
        static final int COL_INDEX_PRESENCE_STATUS = 7;
    }

    public final String displayName;
    public final String jid;
    private final Long contactId;
    public final LocalizedPresence presence;
    public final boolean isABuddy;

    /**
     * True only for entries built from a number that matched more than one contact; such entries
     * have no contact ID and no presence.
     */
    public final boolean multipleContacts;

    /**
     * The shorter constructors default isABuddy to true, and where no ID is passed they leave
     * contactId null, so those entries report isContact() false.
     */
    private JidRosterEntry(String displayName, String jid, Long contactId, LocalizedPresence presence) {
        this(displayName, jid, contactId, presence, true);
    }

    private JidRosterEntry(String displayName, String jid, LocalizedPresence presence) {
        this(displayName, jid, null, presence, true);
    }

    private JidRosterEntry(String displayName, String jid, LocalizedPresence presence, boolean isABuddy) {
        this(displayName, jid, null, presence, isABuddy);
    }

    private JidRosterEntry(String displayName, String jid,
            Long contactId, LocalizedPresence presence, boolean isABuddy) {
        // multipleContacts is false here
        this(displayName, jid, contactId, presence, isABuddy, false);
    }

    private JidRosterEntry(String displayName, String jid, Long contactId,
            LocalizedPresence presence, boolean isABuddy, boolean multipleContacts) {
        this.displayName = displayName;
        this.jid = jid;
        this.contactId = contactId;
        this.presence = presence;
        this.isABuddy = isABuddy;
        this.multipleContacts = multipleContacts;
    }

    /**
     * Used only by fromNumber for entries without a single matched contact. Presence is left null
     * and isABuddy is false.
     */
    private JidRosterEntry(String displayName, String jid, boolean multipleContacts) {
        this(displayName, jid, null, null, false /* cannot be a buddy */, multipleContacts);
    }

    public static JidRosterEntry fromRosterEntry(Context context, Cursor cursor) {
        String jid = cursor.getString(RosterQuery.COL_INDEX_REMOTE_JID);
        ChatAddressUtils helper = KoinJavaComponent.get(ChatAddressUtils.class);
        // Several contacts can share one JID. All matches feed the display string below, while
        // only the first supplies the contact ID.
        List<ContactName> names = helper.namesFromChatAddress(jid);
        // derivePresence indexes the Presence.Type and Presence.Mode value arrays with these
        // integers, so the stored values must be enum ordinals; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        LocalizedPresence presence = LocalizedPresence.derivePresence(
                context,
                cursor.getInt(RosterQuery.COL_INDEX_PRESENCE_TYPE),
                cursor.getInt(RosterQuery.COL_INDEX_PRESENCE_MODE),
                cursor.getString(RosterQuery.COL_INDEX_PRESENCE_STATUS),
                cursor.getInt(RosterQuery.COL_INDEX_ENTRY_TYPE));

        if (!names.isEmpty()) {
            ContactDisplayUtils displays = KoinJavaComponent.get(ContactDisplayUtils.class);
            return new JidRosterEntry(
                    displays.getContactNameDisplayString(names),
                    jid,
                    names.get(0).getContactId(),
                    presence);
        } else {
            // With no matching contact, the roster's own name column is used, and the entry still
            // counts as a buddy because this constructor defaults isABuddy to true.
            return new JidRosterEntry(
             cursor.getString(RosterQuery.COL_INDEX_NAME),
             jid,
             presence);
        }
    }

    public static JidRosterEntry fromNumber(
            Context context, String number, String jid, CommPortalPhoneNumberUtil phoneNumberUtil) {
        ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
        List<ContactNameNumber> names = contactNumberUtils.namesFromNumber(number);
        // A single match gives a real contact, and isABuddy is true only when a presence is found
        // for that contact ID.
        if (names.size() == 1) {
            Long contactId = names.get(0).getContactId();
            LocalizedPresence presence = KoinJavaComponent.get(ChatLookupUtils.class).presenceFromContactId(contactId);
            return new JidRosterEntry(
                    names.get(0).getName(),
                    jid,
                    contactId,
                    presence,
                    presence != null /* isABuddy */);
        } else if (names.size() > 1) {
            // Several contacts share the number, so no single name is shown; the display name is
            // the number and multipleContacts is set.
            if (phoneNumberUtil != null) {
                number = phoneNumberUtil.formatNumberToDisplay(number); // Just marginally nicer
            }
            return new JidRosterEntry(number, jid, true);
        } else {
            // With no match, an empty number skips formatting, so the display name can be empty.
            if (!Strings.isEmpty(number) && phoneNumberUtil != null) {
                number = phoneNumberUtil.formatNumberToDisplay(number);
            }
            return new JidRosterEntry(number, jid, false);
        }
    }

    public static JidRosterEntry fromParticipantEntry(Context context, Cursor cursor) {
        // The entry's JID comes from the bare-JID column, not from "user"; a non-null "user" value
        // is what marks the participant as a buddy.
        String jid = cursor.getString(ParticipantQuery.COL_INDEX_REMOTE_BARE_JID_ID);
        String displayName = cursor.getString(ParticipantQuery.COL_INDEX_DISPLAY_NAME);
        boolean isABuddy = cursor.getString(ParticipantQuery.COL_INDEX_REMOTE_JID) != null;

        // If the display name isn't set, use the JID instead.
        if (Strings.isEmpty(displayName)) {
            displayName = jid;
        }

        // If the user is in our contacts database, then use their name
        ChatAddressUtils helper = KoinJavaComponent.get(ChatAddressUtils.class);
        // A device contact's name overrides both the participant's display name and the JID
        // fallback.
        ContactName name = helper.nameFromChatAddress(jid);
        // User type 0 is passed because the participant projection has no entry-type column.
        LocalizedPresence presence = LocalizedPresence.derivePresence(
                context,
                cursor.getInt(ParticipantQuery.COL_INDEX_PRESENCE_TYPE),
                cursor.getInt(ParticipantQuery.COL_INDEX_PRESENCE_MODE),
                cursor.getString(ParticipantQuery.COL_INDEX_PRESENCE_STATUS),
                0);

        if (name != null) {
            return new JidRosterEntry(name.getName(), jid, name.getContactId(), presence, isABuddy);

        } else {
            return new JidRosterEntry(displayName, jid, presence, isABuddy);
        }
    }

    /**
     * @return whether this entry shows a contact saved on the device
     */
    @Override
    public boolean isContact() {
        // Both a null and a zero ID mean no device contact. fromNumber's several-match and
        // no-match branches leave the ID null, so those entries return false.
        return contactId != null && contactId != 0;
    }

    /**
     * @return the display name of the contact - typically, this is a name, a number or the JID
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getJid() {
        return jid;
    }

    /**
     * @return the contact ID of the contact in the device's address book
     * <p>
     * This function should only be called if isContact() has returned true.
     */
    @Override
    public Long getContactId() {
        // Can be null, since entries without a matched contact are built with a null ID.
        return contactId;
    }
}
