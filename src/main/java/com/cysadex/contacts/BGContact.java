package com.cysadex.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.Strings;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * A Contact based on a BG line - really just a phone number.
 */
public class BGContact extends Contact {
    /**
     * Stored in the sync1 column to tag BG line rows. BGContactSyncOperation selects rows by this
     * value.
     */
    static final String SYNC1 = "BGLine";
    private String mPhoneNumber;
    private String mIntercomNumber;
    private String mDirectoryNumber;

    /**
     * Constructs a Contact from a BG line assignment. Uses the formatter
     * to clean the supplied phone numbers.
     *
     * @param bglObject The JSONObject describing the assignment.
     * @param formatter Reference to the PhoneNumberUtil used to clean the phone numbers.
     */
    public BGContact(JSONObject bglObject, CommPortalPhoneNumberUtil formatter) {
        // A missing "Name" gives an empty string, so the given name becomes "" and the family name
        // stays unset.
        String fullName = bglObject.optString("Name");

        if (fullName != null) {
            // Splits at the first space only. For example, "Ann Marie Smith" gives the given name
            // "Ann" and the family name "Marie Smith".
            String[] nameParts = fullName.split(" ", 2);
            mGivenName = nameParts[0];
            if (nameParts.length > 1) {
                mFamilyName = nameParts[1];
            }
        }

        // The directory number is kept unformatted for building IM addresses.
        mDirectoryNumber = bglObject.optString("DirectoryNumber");

        // Always use the phone number for dial-out on the work line.
        mPhoneNumber = formatter.formatNumberToStore(mDirectoryNumber);

        // Include intercom code if present (as a pseudo 'Other' number).
        String intercom = bglObject.optString("IntercomDialingCode");
        // The intercom code is formatted even when absent, in which case it is an empty string.
        mIntercomNumber = formatter.formatNumberToStore(intercom);
    }

    /**
     * Constructs out of a Cursor over the contact's data rows.
     * The Cursor is iterated to get the name and phone number entries from the contact.
     *
     * @param rawContactId The Android provider's raw contact ID.
     * @param data         The cursor with the phone numbers from the contact details query.
     */
    public BGContact(long rawContactId, Cursor data) {
        this.mRawContactId = rawContactId;
        // Column indexes depend on the mimetype: 2 is the mimetype, 4 the number, 5 the phone type
        // or given name, and 6 the family name. The query projection must keep this order. A null
        // cursor leaves every field unset, and mDirectoryNumber is never set on this path.
        while (data != null && data.moveToNext()) {
            String mimetype = data.getString(ContactsDataQuery.COLUMN_MIMETYPE);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                mGivenName = data.getString(ContactsDataQuery.COLUMN_GIVEN_NAME);
                mFamilyName = data.getString(ContactsDataQuery.COLUMN_FAMILY_NAME);
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                int type = data.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE);
                // Work and Other map back to the work number and the intercom code, matching
                // getWorkPhone and getOtherPhone. All other phone types are ignored.
                if (type == Phone.TYPE_WORK) {
                    mPhoneNumber = data.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                } else if (type == Phone.TYPE_OTHER) {
                    mIntercomNumber = data.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);
                }
            }
        }
    }

    /**
     * A BG line carries only a work number and an intercom code, so every other field returns
     * null.
     */
    @Override
    public String getCellPhone() {
        return null;
    }

    @Override
    public String getChatAddress() {
        return null;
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
    public com.cysadex.contacts.CPContactAddress getHomeAddress() {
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
        return mIntercomNumber;
    }

    @Override
    public byte[] getPhoto() {
        return null;
    }

    @Override
    public String getPreferredEmail() {
        return null;
    }

    /**
     * This returns the label "Work", not the number itself.
     */
    @Override
    public String getPreferredPhone() {
        // The work number is always the preferred number for a BG contact.
        return "Work";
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
        return mPhoneNumber;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public boolean isPhotoResolved() {
        return false;
    }

    /**
     * The UID is the stored work number, so two lines with the same number share a UID. The UID is
     * null if the cursor had no work row.
     */
    @Override
    public String getUID() {
        return mPhoneNumber;
    }

    @Override
    public String toFullString() {
        // The name is hashed before logging. An unset part shows as "null".
        return "BG contact: " + LogHasher.logHasher(mGivenName + " " + mFamilyName) + "|" + getUID() + "|"
                + mRawContactId + "|prefP:" + getPreferredPhone();
    }

    /**
     * Adds the directory number at the IM domain as a possible chat address.
     * @param context Android context for getting resources...
     */
    @Override
    public Set<String> getPotentialChatAddresses(Context context) {
        Set<String> chatAddresses = super.getPotentialChatAddresses(context);

        SipStore sipStore = SipStore.getInstance(context);
        if (sipStore != null) {
            PPSData ppsData = sipStore.getPPSData();
          // If PPS data is available, and IM provisioning method is CommPortal,
          // add the directory number as a possible CHAT address.
            if (ppsData != null &&
                IMHelper.isCommPortalProvisioningMethod(context) &&
                !Strings.isEmpty(ppsData.mImDomain) &&
                !Strings.isEmpty(mDirectoryNumber)) {
                // Uses the unformatted directory number, for example "5550100@" plus the IM
                // domain. It is lowercased with Locale.US so that matching does not depend on the
                // device locale.
                String chatAddress = mDirectoryNumber + "@" + ppsData.mImDomain;
                chatAddresses.add(chatAddress.toLowerCase(Locale.US));
            }
        }
        return chatAddresses;
    }
}
