package com.cysadex.contacts;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.cysadex.log.LogHasher;
import com.cysadex.util.Strings;

/**
 * A Contact based on a chat roster entry - a name, a chat address and maybe an avatar. The chat
 * address is the UID, so it is stored as the raw contact's source ID.
 */
public class IMContact extends Contact {
    /**
     * Stored in the sync1 column to tag chat contact rows. IMContactSyncOperation selects rows by
     * this value.
     */
    static final String SYNC1 = "IMContact";
    private String mChatAddress;
    private byte[] mPhoto;
    private boolean mPhotoResolved;

    /**
     * Constructs a Contact from a roster entry.
     *
     * @param name The roster entry's name, which may be empty.
     * @param jid  The roster entry's chat address.
     */
    public IMContact(String name, String jid) {
        mChatAddress = jid;

        // Splits at the first space only, as for BG lines. Without a name the chat address is
        // shown instead.
        if (Strings.isEmpty(name)) {
            mGivenName = jid;
        } else {
            String[] nameParts = name.split(" ", 2);
            mGivenName = nameParts[0];
            if (nameParts.length > 1) {
                mFamilyName = nameParts[1];
            }
        }
    }

    /**
     * Constructs out of a Cursor over the contact's data rows, which must follow
     * ContactsDataQuery.PROJECTION. Rows are read from the cursor's current position onward.
     *
     * @param rawContactId The Android provider's raw contact ID.
     * @param chatAddress  The chat address (the raw contact's source ID).
     * @param data         The cursor with the contact's data rows.
     */
    public IMContact(Long rawContactId, String chatAddress, Cursor data) {
        mRawContactId = rawContactId;
        mChatAddress = chatAddress;

        while (data != null && data.moveToNext()) {
            String mimetype = data.getString(ContactsDataQuery.COLUMN_MIMETYPE);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                mGivenName = data.getString(ContactsDataQuery.COLUMN_GIVEN_NAME);
                mFamilyName = data.getString(ContactsDataQuery.COLUMN_FAMILY_NAME);
            } else if ("vnd.com.cysadex.accession.android/im".equals(mimetype)) {
                mChatAddress = data.getString(ContactsDataQuery.COLUMN_CHAT_ADDRESS);
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                mPhoto = data.getBlob(ContactsDataQuery.COLUMN_PHOTO_BLOB);
            }
        }
    }

    /**
     * Sets the avatar received from the chat server. The photo then counts as resolved, so it is
     * written to the address book.
     */
    public void setAvatar(byte[] avatar) {
        mPhoto = avatar;
        mPhotoResolved = true;
    }

    /**
     * A chat contact carries only a name, a chat address and an avatar, so every other field
     * returns null.
     */
    @Override
    public String getCellPhone() {
        return null;
    }

    @Override
    public String getChatAddress() {
        return mChatAddress;
    }

    @Override
    public String getEmail1() {
        return null;
    }

    @Override
    public String getEmail2() {
        return null;
    }

    @Override
    public String getFax() {
        return null;
    }

    @Override
    public CPContactAddress getHomeAddress() {
        return null;
    }

    @Override
    public String getHomePhone() {
        return null;
    }

    @Override
    public String getJobTitle() {
        return null;
    }

    @Override
    public String getNickname() {
        return null;
    }

    @Override
    public String getOrganization() {
        return null;
    }

    @Override
    public String getOtherPhone() {
        return null;
    }

    @Override
    public byte[] getPhoto() {
        return mPhoto;
    }

    @Override
    public String getPreferredEmail() {
        return null;
    }

    @Override
    public String getPreferredPhone() {
        return null;
    }

    @Override
    public String getSms() {
        return null;
    }

    @Override
    public String getSync1() {
        return SYNC1;
    }

    @Override
    public CPContactAddress getWorkAddress() {
        return null;
    }

    @Override
    public String getWorkPhone() {
        return null;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public boolean isPhotoResolved() {
        return mPhotoResolved;
    }

    /**
     * The UID is the chat address.
     */
    @Override
    public String getUID() {
        return mChatAddress;
    }

    @Override
    public String toFullString() {
        return "IM contact: " + LogHasher.logHasher(mGivenName + " " + mFamilyName) + "|"
                + LogHasher.logHasher(mChatAddress) + "|" + mRawContactId + "|photo:" + (mPhoto != null);
    }
}
