package com.cysadex.contacts.frontend;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cysadex.contacts.ContactUtils;
import com.cysadex.log.LogHasher;

/**
 * Data object for the contact data editor views.
 *
 */
public class ContactData implements Parcelable
{
    private String mMimetype;
    private final Long mRawContactId;
    private boolean mIsDefault; // Is the number the default for this Contact
    private int mSubType; // Designate mobile, home etc from a list
    private final String mCustomLabel; // Non-standard label.
    private final boolean mIsCommPortal; // Entry came from CommPortal
    /**
     * What each index means depends on mMimetype; see the *_INDEX constants below. The array is
     * used as given, not copied.
     */
    private final String[] mValues;

    public static final Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>()
    {
        @Override
        public ContactData createFromParcel(Parcel in)
        {
            return new ContactData(in);
        }

        @Override
        public ContactData[] newArray(int size)
        {
            return new ContactData[size];
        }
    };

    // Given / family name is conventionally in value[0] / value[1] for
    // StructuredName and StructuredPostal.
    public static final int GIVEN_NAME_INDEX = 0;

    public static final int FAMILY_NAME_INDEX = 1;

    // Likewise, for names of StructuredPostal
    public static final int STREET_INDEX = 0;

    public static final int REGION_INDEX = 1;

    public static final int CITY_INDEX = 2;

    public static final int COUNTRY_INDEX = 3;

    public static final int POSTCODE_INDEX = 4;

    // Likewise, for names of Organization
    public static final int JOB_TITLE_INDEX = 0;

    public static final int ORGANIZATION_INDEX = 1;

    // Likewise, for names of IM data
    public static final int CHAT_ADDRESS_INDEX = 0;

    /**
     * Create data object for editing a telephone number
     *
     * @param mimetype The mimetype of data carried by the object
     * @param subType Subtype indicating whether this is a mobile number etc.
     * @param rawContactId Related data source
     */
    public ContactData(String mimetype,
                       Long rawContactId,
                       boolean isDefault,
                       int subType,
                       boolean isCommPortal,
                       String value) {
        // Padded to five slots so that getValue(index) works for every index up to POSTCODE_INDEX
        // (4). For example, a phone number becomes {number, null, null, null, null}.
        this(mimetype, rawContactId, isDefault, subType, isCommPortal,
                new String[] { value, null, null, null, null});
    }

    public ContactData(String mimetype,
                       Long rawContactId,
                       boolean isDefault,
                       int subType,
                       boolean isCommPortal,
                       String[] values) {
        // There is no custom label on this path, so the type text comes from mSubType alone.
        this(mimetype, rawContactId, isDefault, subType, null, isCommPortal, values);
    }

    public ContactData(String mimetype,
                       Long rawContactId,
                       boolean isDefault,
                       int subType,
                       String label,
                       boolean isCommPortal,
                       String[] values)
    {
        super();
        mMimetype = mimetype;
        mRawContactId = rawContactId;
        mIsDefault = isDefault;
        mSubType = subType;
        mCustomLabel = label;
        mIsCommPortal = isCommPortal;
        // The caller's array is stored directly, so setValue and the name setters write into that
        // same array.
        mValues = values;
    }

    /**
     * Returns the raw contact row ID of the of the raw contact this data
     * originates from.
     *
     * @return Long the original data source raw contact row ID
     */
    public Long getRawContactId()
    {
        return mRawContactId;
    }

    public String getMimetype()
    {
        return mMimetype;
    }

    public void setMimetype(String mimetype)
    {
        mMimetype = mimetype;
    }

    /**
     * Returns whether this is the default for this Contact
     *
     * @return boolean, true if the telephone number is the default.
     */
    public boolean isDefault()
    {
        return mIsDefault;
    }

    public void setDefault(boolean isDefault)
    {
        mIsDefault = isDefault;
    }

    /**
     * Returns a subtype representing this data object's type, such
     * as mobile/home/work.  getTypeAsString() will return the custom
     * label, if any, as the description.
     */
    public int getType()
    {
        return mSubType;
    }

    /**
     * Convert the sub type to a human-readable string.
     */
    public String getTypeAsString(ContactUtils contactUtils)
    {
        String typeString;

        // Any mimetype other than Phone gets an email-style label, including name, postal and IM
        // data.
        if (Phone.CONTENT_ITEM_TYPE.equals(mMimetype))
        {
            typeString = contactUtils.getPhoneTypeAsString(mSubType, mCustomLabel);
        }
        else
        {
            typeString = contactUtils.getEmailTypeAsString(mSubType, mCustomLabel);
        }

        return typeString;
    }

    /**
     * @return boolean, true if the provided data came from CommPortal.
     */
    public boolean isCommPortal()
    {
        return mIsCommPortal;
    }

    /**
     * Returns the value of the provided data object, such as the telephone
     * number, e-mail address or real name.
     *
     * For GIVEN_NAME and FAMILY_NAME of name objects, use
     * the accessors below instead.
     *
     * @return The data value.
     */
    public String getValue()
    {
        return mValues[0];
    }

    /**
     * For organisation or StructuredPostal objects, return the relevant element
     * of the data array.
     */
    public String getValue(int index)
    {
        // The index must be below mValues.length, or ArrayIndexOutOfBoundsException is thrown.
        // Arrays built by the single-value constructor have length 5.
        return mValues[index];
    }

    /**
     * Convenience method to retrieve the value of the GIVEN_NAME element,
     * when applied to a name subtype data object.
     */
    public String getGivenName()
    {
        return mValues[GIVEN_NAME_INDEX];
    }

    /**
     * Convenience method to retrieve the value of the FAMILY_NAME element,
     * when applied to a name subtype data object.
     */
    public String getFamilyName()
    {
        return mValues[FAMILY_NAME_INDEX];
    }

    /**
     * Convenience method to retrieve the value of the CHAT_ADDRESS element,
     * when applied to an IM subtype data object.
     */
    public String getChatAddress()
    {
        return mValues[CHAT_ADDRESS_INDEX];
    }

    public void setValue(String value)
    {
        mValues[0] = value;
    }

    public void setType(int subType)
    {
        mSubType = subType;
    }

    public void setGivenName(String value)
    {
        mValues[GIVEN_NAME_INDEX] = value;
    }

    public void setFamilyName(String value)
    {
        mValues[FAMILY_NAME_INDEX] = value;
    }

    @Override
    public String toString()
    {
        // Only mValues[0] is logged, and only after passing through LogHasher.
        return "<ContactData: " + mMimetype + ", " + mSubType + ", " + LogHasher.logHasher(mValues[0]) +
               " (" + mIsDefault + ")>";
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Fields are written in a fixed order. ContactData(Parcel) must read them back in exactly
        // the same order and with the same types, or every later field is misread.
        dest.writeString(mCustomLabel);
        dest.writeByte((byte)(mIsCommPortal ? 1 : 0));
        dest.writeByte((byte)(mIsDefault ? 1 : 0));
        dest.writeString(mMimetype);
        // This unboxes mRawContactId, so a null raw contact ID throws NullPointerException while
        // parcelling.
        dest.writeLong(mRawContactId);
        dest.writeInt(mSubType);
        dest.writeStringArray(mValues);
    }

    public ContactData(Parcel in)
    {
        mCustomLabel = in.readString();
        // A byte of 1 reads as true and any other value as false, matching the 1/0 written above.
        mIsCommPortal = (in.readByte() == 1);
        mIsDefault = (in.readByte() == 1);
        mMimetype = in.readString();
        // Autoboxed from a primitive long, so after unparcelling this is never null.
        mRawContactId = in.readLong();
        mSubType = in.readInt();
        // The array keeps the length that was written, so five-slot arrays stay five slots.
        mValues = in.createStringArray();
    }
}
