package com.cysadex.contacts.frontend;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact with all its information needed for display in User list in CommPortal: IDs, name,
 * presence.
 */
public class ContactsListData {

    // Private logger instance
    private static final Logger sLog = new Logger(ContactsListData.class);

    private final Type mContactType;
    private final long mId;
    private final String mLookupKey;
    private final String mDisplayName;
    private final String mJid;
    private final boolean mMarkMerged;

    private List<String> mNumbers;
    private List<String> mDisplayNumbers;

    private LocalizedPresence mPresence; // Optional field - null for most contacts

    /**
     * The type decides which getters are valid: getId() throws for LARGE_BG_CONTACT, and
     * getAndroidLookupKey() throws for anything but ANDROID_CONTACT.
     */
    public enum Type {
        ANDROID_CONTACT, GROUP_CONTACT, LARGE_BG_CONTACT, FAVOURITES
    }

    private ContactsListData(Type type,
                             long id,
                             String key,
                             String name,
                             String jid,
                             boolean markMerged) {
        mContactType = type;
        mId = id;
        mLookupKey = key;
        mDisplayName = name;
        mJid = jid;
        mMarkMerged = markMerged;
        // Both lists start empty, so number matching on a contact that was never given numbers
        // simply finds nothing.
        mNumbers = new ArrayList<String>();
        mDisplayNumbers = new ArrayList<String>();
    }

    /**
     * Constructs a contact without a presence from the core fields we need to populate the UI.
     *
     * @param id The id of the contact
     * @param name The contact's name
     * @param jid The JID entry for the contact
     */
    public ContactsListData(long id, String key, String name, String jid, boolean markMerged) {
        this(Type.ANDROID_CONTACT, id, key, name, jid, markMerged);
    }

    /**
     * Constructs a group contact from the group ID and name.
     *
     * @param id The id of the group
     * @param name The group's name
     */
    public ContactsListData(long id, String name) {
        this(Type.GROUP_CONTACT, id, null, name, null, false);
    }

    /**
     * Construct the special case large B&G contact.
     *
     * @param displayString The text to display for this entry
     */
    public ContactsListData(String displayString) {
        // The -1 ID is never returned, since getId() throws for this type.
        this(Type.LARGE_BG_CONTACT, -1, null, displayString, null, false);
    }

    /**
     * Construct a special case contact of the given type (for use with favourites).
     *
     * @param type The contact special case type.
     */
    public ContactsListData(Type type) {
        // Special entries get ID -1 and an empty name. getId() does return the -1 for FAVOURITES.
        this(type, -1, null, "", null, false);
    }

    /**
     * Returns the ID of the underlying contact or group.
     */
    public long getId() {
        if (mContactType == Type.LARGE_BG_CONTACT) {
            throw new IllegalStateException();
        }
        return mId;
    }

    /**
     * Returns the Android lookup key of the underlying contact.
     */
    public String getAndroidLookupKey() {
        if (mContactType != Type.ANDROID_CONTACT) {
            throw new IllegalStateException();
        }
        return mLookupKey;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setPresence(LocalizedPresence presence) {
        mPresence = presence;
    }

    public LocalizedPresence getPresence() {
        return mPresence;
    }

    public boolean isMarkedMerged() {
        return mMarkMerged;
    }

    public String getJid() {
        return mJid;
    }

    public List<String> getNumbers() {
        return mNumbers;
    }

    public void setNumbers(List<String> numbers, CommPortalPhoneNumberUtil numberUtils) {

        // Store the raw numbers
        mNumbers = numbers;

        // Calculate the display versions of the numbers as well. These ones we format to user-visible
        // numbers. This is a relatively expensive operation, so we do it now, rather than when
        // filtering or displaying the contacts.
        mDisplayNumbers = new ArrayList<String>(numbers.size());
        for (String number : mNumbers) {
            if (number != null) {
                String numberStr = CommPortalPhoneNumberUtil.formatDigitsOnly
                        (numberUtils.formatNumberToDisplay(number));
                // Numbers that format to nothing are dropped, so display numbers do not line up by
                // index with raw numbers.
                if (!Strings.isEmpty(numberStr)) {
                    mDisplayNumbers.add(numberStr);
                }
            } else {
                sLog.e("Unexpected null number, array size ", numbers.size());
            }
        }
    }

    /**
     * Display numbers are not recalculated here, so they keep whatever setNumbers last produced,
     * or stay empty.
     */
    public void setRawNumbers(List<String> numbers) {
        mNumbers = numbers;
    }

    /**
     * Compares searchText to the contact's numbers
     *
     * @param cleanedNumberSearchString It is assumed that this function is called with a cleaned
     * up, stripped number text string.
     *
     * @return True if the contact has any number that matches prefix, false otherwise
     */
    public boolean matchStrippedNumberSearchString(String cleanedNumberSearchString) {
        boolean toMatch = false;
        // Empty search text never matches a number, even though contains("") would be true for
        // every number.
        if (cleanedNumberSearchString.length() > 0) {
            // Match with original contact number
            for (String number : mNumbers) {
            String numberDigitsAndPlusOnly = CommPortalPhoneNumberUtil.formatDigitsAndPlusOnly(number);
                // The match is a substring anywhere in the number, not just at its start. "555"
                // matches "+15551234".
                if (numberDigitsAndPlusOnly.contains(cleanedNumberSearchString)) {
                    toMatch = true;
                    break;
                }
            }

            // No match with original number so try the display contact number.
            if (!toMatch) {
                // Second pass for searches that match the digits of the formatted number but not
                // the raw digits and plus sign.
                for (String displayNumber : mDisplayNumbers) {
                    if (displayNumber.contains(cleanedNumberSearchString)) {
                        toMatch = true;
                        break;
                    }
                }
            }
        }

        return toMatch;
    }

    public boolean isGroupContact() {
        return mContactType == Type.GROUP_CONTACT;
    }

    public Type getType() {
        return mContactType;
    }

    @Override
    public String toString() {

        String contactString;

        // Name and numbers go through LogHasher, while ID, presence and lookup key appear as they
        // are.
        contactString = (isGroupContact() ? "Group " : "") +
                "Contact ID:" + mId + " name:" + LogHasher.logHasher(mDisplayName) +
                " numbers:" + LogHasher.logHasher(mNumbers) +
                " merged:" + mMarkMerged +
                " presence:" + mPresence +
                " key:" + mLookupKey;
        return contactString;
    }

}
