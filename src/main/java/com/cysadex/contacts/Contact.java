/*
 * Abstract contact model that turns fields supplied by subclasses into a display name, equality
 * checks and matching decisions. Subclasses provide every field through the abstract getters,
 * while the given name, family name and raw contact ID live in protected fields here. getFullName
 * walks a fixed fallback chain. equals checks UID and preferences before handing off to
 * equalsIgnoreUIDAndPrefs, and isEquivalentToServerContact applies the server's default
 * preferences before the same field comparison. equalsIgnoreUIDAndPrefs can compare phones exactly
 * or by suffix, so a caller can match numbers written with and without a prefix.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class Contact {
    /**
     * Type labels. TYPE_HOME and TYPE_EMAIL1 also act as the server's default preferred phone and
     * email when isEquivalentToServerContact finds an empty preference on this contact.
     */
    public static final String TYPE_HOME = "Home";
    public static final String TYPE_WORK = "Work";
    public static final String TYPE_FAX = "Fax";
    public static final String TYPE_MOBILE = "Cell";
    public static final String TYPE_OTHER = "Other";
    public static final String TYPE_EMAIL1 = "Email1";
    public static final String TYPE_EMAIL2 = "Email2";

    protected String mGivenName;
    protected String mFamilyName;
    protected Long mRawContactId; // Can be null if Contact isn't tied to a particular raw contact

    // Static logger
    private static final Logger sLog = new Logger(Contact.class);

    public final String getFamilyName() { return mFamilyName; }
    public final String getGivenName()  { return mGivenName; }

    // Whether the contact has a given or family name to display.
    public boolean isNamePreferred() {
        // True when either part is non-empty per Strings.isEmpty, so a contact with only a family
        // name still counts as having a name.
        return ((!Strings.isEmpty(mGivenName)) || (!Strings.isEmpty(mFamilyName)));
    }

    // Writes out a name of the form "Given_Name Family_Name".
    public String getFullName() {
        // If there is no name, fall back to the nickname, then the email addresses, then the phone numbers.
        String fullName = getGivenName();
        String familyName = getFamilyName();

        // The parts are joined with one space only when both are present. Given "Ann" with no
        // family name yields "Ann", and an empty given name with family "Lee" yields "Lee".
        if (Strings.isEmpty(fullName)) {
            fullName = familyName;
        } else if (!Strings.isEmpty(familyName)) {
            fullName = fullName + " " + familyName;
        }

        // Each fallback is tried only if everything before it was empty. For example, no name, no
        // nickname and Email1 "a@b" returns "a@b" without looking at any phone. If every field is
        // empty, the value returned by getOtherPhone is returned as it is.
        if (Strings.isEmpty(fullName))
        {
            fullName = getNickname();
            if (Strings.isEmpty(fullName))
            {
                fullName = getEmail1();
                if (Strings.isEmpty(fullName))
                {
                    fullName = getEmail2();
                    if (Strings.isEmpty(fullName))
                    {
                        fullName = getHomePhone();
                        if (Strings.isEmpty(fullName))
                        {
                            fullName = getWorkPhone();
                            if (Strings.isEmpty(fullName))
                            {
                                fullName = getCellPhone();
                                if (Strings.isEmpty(fullName))
                                {
                                    fullName = getOtherPhone();
                                }
                            }
                        }
                    }
                }
            }
        }

        return fullName;
    }

    @Override
    public String toString() {
        // The name goes through LogHasher rather than being printed, and the raw contact ID may
        // print as null.
        return "<" + this.getClass().getName() +
                "(" + mRawContactId + ") " +
                "'" + LogHasher.logHasher(mGivenName + " " + mFamilyName) + ": " +
                getUID() + ">";
    }

    // Two contacts are equal if their preferred fields, UID and all other registered fields match.
    @Override
    public boolean equals(final Object o) {
        boolean returnVal = false;
        try {
            // A non-Contact argument throws ClassCastException here, which is caught below and
            // leaves the result false. A null argument casts without error and fails the null
            // check instead.
            Contact theOther = (Contact) o;

            // First check preferred phone number, preferred email address,  and UID are the same (if not, there's no point performing the expensive check below)
            if (null != o &&
                    (this == o ||
                    (Strings.areEmptyOrEqual(this.getPreferredPhone(), theOther.getPreferredPhone()) &&
                            Strings.areEmptyOrEqual(this.getPreferredEmail(), theOther.getPreferredEmail()) &&
                            Strings.areEmptyOrEqual(this.getUID(), theOther.getUID()))
                    )) {
                returnVal = true;
            }

            if (returnVal) {
                // The full field comparison, with exact phone matching, runs only after the cheap
                // checks have passed.
                returnVal = equalsIgnoreUIDAndPrefs(theOther, false);
            }
        } catch (ClassCastException e) {
            // It isn't even a contact
        }

        sLog.d("contacts are equal?: ", returnVal);
        return returnVal;
    }

    /**
     * Compares names, nickname, job title, organization, both emails, SMS, all five phones and
     * both addresses. Each stage runs only if the earlier ones matched. With sloppyPhoneComparison
     * true, phones match by suffix; otherwise each pair must satisfy Strings.areEmptyOrEqual.
     * Returns false for a null argument and true for the same instance.
     */
    public boolean equalsIgnoreUIDAndPrefs(final Contact theOther, final boolean sloppyPhoneComparison) {
        // Like equals, but does not check the UID or the preferred fields

        boolean returnVal = false;
        // Bail out if the other contact is null
        if (null != theOther) {
            if (this == theOther) {
                return true;
            }
            try {
                // First try and match on our basic name fields.
                if (
                        Strings.areEmptyOrEqual(mGivenName, theOther.getGivenName()) &&
                                Strings.areEmptyOrEqual(mFamilyName, theOther.getFamilyName()) &&
                                Strings.areEmptyOrEqual(this.getNickname(), theOther.getNickname()) &&
                                Strings.areEmptyOrEqual(this.getJobTitle(), theOther.getJobTitle()) &&
                                Strings.areEmptyOrEqual(this.getOrganization(), theOther.getOrganization()) &&
                                Strings.areEmptyOrEqual(this.getEmail1(), theOther.getEmail1()) &&
                                Strings.areEmptyOrEqual(this.getEmail2(), theOther.getEmail2()) &&
                                Strings.areEmptyOrEqual(this.getSms(), theOther.getSms())) {
                    returnVal = true;
                }

                // Now try and match on the contacts phone number fields
                if (returnVal) {

                    if (sloppyPhoneComparison)
                    {
                        returnVal =
                                arePhonesNumbersConsideredEqual(this.getHomePhone(), theOther.getHomePhone()) &&
                                        arePhonesNumbersConsideredEqual(this.getWorkPhone(), theOther.getWorkPhone()) &&
                                        arePhonesNumbersConsideredEqual(this.getCellPhone(), theOther.getCellPhone()) &&
                                        arePhonesNumbersConsideredEqual(this.getFax(), theOther.getFax()) &&
                                        arePhonesNumbersConsideredEqual(this.getOtherPhone(), theOther.getOtherPhone());
                    }
                    else
                    {
                        returnVal =
                                Strings.areEmptyOrEqual(this.getHomePhone(), theOther.getHomePhone()) &&
                                        Strings.areEmptyOrEqual(this.getWorkPhone(), theOther.getWorkPhone()) &&
                                        Strings.areEmptyOrEqual(this.getCellPhone(), theOther.getCellPhone()) &&
                                        Strings.areEmptyOrEqual(this.getFax(), theOther.getFax()) &&
                                        Strings.areEmptyOrEqual(this.getOtherPhone(), theOther.getOtherPhone());
                    }
                }

                // Now if we get this far, try and match on the contacts address fields
                if (returnVal) {
                    // When this contact has an address, the two are compared with
                    // CPContactAddress.equals. When this contact has none, they match only if the
                    // other contact has none either.
                    CPContactAddress theirHome = theOther.getHomeAddress();
                    if (getHomeAddress() != null) {
                        returnVal = getHomeAddress().equals(theirHome);
                    } else if (theirHome != null) {
                        returnVal = false;
                    }
                }

                if (returnVal) {
                    CPContactAddress theirWork = theOther.getWorkAddress();
                    if (getWorkAddress() != null) {
                        returnVal = getWorkAddress().equals(theirWork);
                    } else if (theirWork != null) {
                        returnVal = false;
                    }
                }

            } catch (ClassCastException e) {
                // It isn't even a contact
            }
        }
        return returnVal;
    }

    // Checks for matches on phone numbers by checking if one is the suffix of the other.
    // This is not perfect - two different entries with the same suffix will be considered the same.
    private boolean arePhonesNumbersConsideredEqual(final String myPhoneNumber, final String theirPhoneNumber) {
        // Suffix matching is tried only when the plain comparison fails and both numbers are
        // non-null.
        boolean returnVal = Strings.areEmptyOrEqual(myPhoneNumber, theirPhoneNumber);

        if (!returnVal) {
            if ((myPhoneNumber != null) && (theirPhoneNumber != null)) {
                // A zero-length number is excluded because every string ends with the empty
                // string. So "5551234" and "+15551234" match, since the second ends with the
                // first, but "" and "123" do not match here.
                boolean newMethodReturnVal = (myPhoneNumber.endsWith(theirPhoneNumber) && (theirPhoneNumber.length() != 0))
                        || (theirPhoneNumber.endsWith(myPhoneNumber) && (myPhoneNumber.length() != 0));

                returnVal = newMethodReturnVal;

                if (newMethodReturnVal) {
                    sLog.i("Assumed equal since one is prefixed version of other ", myPhoneNumber, " vs ", theirPhoneNumber);
                }
            }
        }

        return returnVal;
    }

    // Returns the ID of the raw contact we were imported from, or null if not imported from a raw contact.
    public Long getRawContactID() {
        return mRawContactId;
    }

    // Compares with a contact from the server. An empty preference here matches the server's default
    // preference (home phone / first email).
    public boolean isEquivalentToServerContact(final Contact theirServerContact) {
        sLog.d("isEquivalentToServerContact");

        boolean returnVal = false;

        // A null server contact leaves the result false, which also keeps the later blocks that
        // dereference it from running.
        if (null != theirServerContact) {
            if (this == theirServerContact) {
                sLog.d("Refer to the same object, must be equivalent");
                returnVal = true;
            } else {
                sLog.d("check preferred phone mappings");
                // A phone preference set on this contact must equal the server's exactly. An empty
                // one matches an empty server preference or "Home".
                if (!Strings.isEmpty(this.getPreferredPhone())) {
                    sLog.d("this phone preference is not empty");
                    returnVal = this.getPreferredPhone().equals(theirServerContact.getPreferredPhone());
                } else {
                    sLog.d("this phone preference is empty");
                    returnVal = (Strings.isEmpty(theirServerContact.getPreferredPhone()) ||
                            TextUtils.equals(theirServerContact.getPreferredPhone(), Contact.TYPE_HOME));
                }
            }
        } else {
            sLog.d("only server is null");
            returnVal = false;
        }

        if (returnVal) {
            sLog.d("check preferred email mappings");
            // Email follows the same rule: an empty preference here matches an empty server
            // preference or TYPE_EMAIL1.
            if (Strings.isEmpty(this.getPreferredEmail())) {
                sLog.d("this email preference is empty");
                returnVal = (Strings.isEmpty(theirServerContact.getPreferredEmail()) ||
                        TextUtils.equals(theirServerContact.getPreferredEmail(), Contact.TYPE_EMAIL1));
            } else {
                sLog.d("this email preference is not empty");
                returnVal = this.getPreferredEmail().equals(theirServerContact.getPreferredEmail());
            }
        }

        if (returnVal) {
            sLog.d("check all the other fields");

            // The UID is not compared on this path.
            returnVal = equalsIgnoreUIDAndPrefs(theirServerContact, false);
        }

        sLog.d("contacts are equal?: ", returnVal);
        return returnVal;
    }

    public Set<String> getPotentialChatAddresses(Context context) {
        Set<String> result = new HashSet<>();

        if (!Strings.isEmpty(this.getChatAddress())) {
            result.add(this.getChatAddress().toLowerCase(Locale.US));
        }
        if (!Strings.isEmpty(this.getEmail1())) {
            result.add(this.getEmail1().toLowerCase(Locale.US));
        }
        if (!Strings.isEmpty(this.getEmail2())) {
            result.add(this.getEmail2().toLowerCase(Locale.US));
        }
        return result;
    }

    public abstract String getNickname();

    public abstract String getJobTitle();

    public abstract String getOrganization();

    public abstract String getUID();

    public abstract CPContactAddress getHomeAddress();

    public abstract CPContactAddress getWorkAddress();

    public abstract byte[] getPhoto();

    public abstract String getEmail1();

    public abstract String getEmail2();

    public abstract String getHomePhone();

    public abstract String getWorkPhone();

    public abstract String getCellPhone();

    public abstract String getOtherPhone();

    public abstract String getPreferredPhone();

    public abstract String getChatAddress();

    public abstract String getFax();

    public abstract String getSms();

    public abstract String getPreferredEmail();

    public abstract boolean isDeleted();

    public abstract boolean isPhotoResolved();

    public abstract String getSync1();

    public abstract String toFullString();
}
