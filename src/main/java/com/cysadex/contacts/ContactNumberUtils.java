package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Caches results of queries to resolve names based on numbers. This is done
 * with the expectation that there will be repeated lookups of the same number
 * during a short period of time, for example when showing several call logs
 * items in quick succession. The map reduces delays caused by content provider
 * lookups.
 * <p/>
 * This is thread safe.
 */
public class ContactNumberUtils
{
    /**
     * Synchronized map from phone number to name. Contains all numbers passed
     * to namesFromNumber since the application start, or since the cache was
     * last cleared.
     * <p/>
     * If there is no name for a number, the value will be the empty list.
     */
    private final static HashMap<String, List<ContactNameNumber>> sContactNumberNameMap = new HashMap<>();

    private final static Logger sLog = new Logger(ContactNumberUtils.class);

    private final ContactUtils mContactUtils;

    private final Context mContext;

    private final ContentResolver mContentResolver;

    private final CommPortalPhoneNumberUtil mFormatter;

    public ContactNumberUtils(Context context) {
        // The collaborators are taken from Koin once, when the object is built, and reused for
        // every lookup.
        mContactUtils = KoinJavaComponent.<ContactUtils>get(ContactUtils.class);
        mFormatter = KoinJavaComponent.<CommPortalPhoneNumberUtil>get(CommPortalPhoneNumberUtil.class);
        this.mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Perform a normal name lookup based on the provided number. If this lookup
     * is unsuccessful and the caller passes formatIfEmpty, the number is
     * formatted as national digits only before performing a second lookup.
     * <p/>
     * This method will fetch the contact list from Android if the number
     * is not cached and update the cache accordingly.
     * <p/>
     * This method will never return null.
     *
     * @param dialNumber
     * @param formatIfEmpty
     * @return A list of matching contact names for the number.
     */
    public List<ContactNameNumber> namesFromNumber(String dialNumber, boolean formatIfEmpty) {

        List<ContactNameNumber> nameList = namesFromNumber(dialNumber);
        if (nameList.isEmpty() && formatIfEmpty) {
            String formattedNumber = mFormatter.formatNumberAsNationalDigitsOnly(dialNumber);
            sLog.d("Formatting number ", dialNumber, " to ", formattedNumber);
            // The formatted number is cached under its own key, separately from the unformatted
            // one.
            nameList = namesFromNumber(formattedNumber);
        }

        return nameList;
    }

    /**
     * Perform a normal name lookup based on the provided number.
     * This may fetch the contact list from Android if the number
     * is not cached and update the cache accordingly.
     * <p/>
     * This method will never return null.
     *
     * @param dialNumber
     * @return A list of matching contact names for the number.
     */
    public List<ContactNameNumber> namesFromNumber(String dialNumber) {
        List<ContactNameNumber> names = new ArrayList<>();

        // If the number is empty, don't check the caches, and instead
        // return an empty list
        if (dialNumber != null && !"".equals(dialNumber)) {
            sLog.d("non-empty dialNumber: ", dialNumber);
            boolean cachedNumber = false;
            synchronized (sContactNumberNameMap) {
                if (sContactNumberNameMap.containsKey(dialNumber)) {
                    sLog.d("cache contains name value(s)");
                    cachedNumber = true;
                    // The cached list instance itself is handed back, so every caller for this
                    // number shares one list with the cache; callers must not modify it or later
                    // lookups will see the change.
                    names = sContactNumberNameMap.get(dialNumber);
                }
            }

            // The provider queries run outside the lock, so two threads may look up the same
            // uncached number at once; each puts its own list and the later put replaces the
            // earlier one.
            if (!cachedNumber) {
                // See if there is an Android contact matching the number, and add it to the
                // list if so.
                boolean cached = findAndroidContactMatches(dialNumber, names);

                // See if there is a large BG contact vCard matching the number, and add it to
                // the list if so.
                findLargeBGContactMatch(dialNumber, names);

                // If we have more than one result, sort them into name/number order
                Collections.sort(names, new ContactNameComparator());

                // If every Android contact lookup succeeded, add the result to the cache
                if (cached) {
                    synchronized (sContactNumberNameMap) {
                        sLog.d("add key: ", dialNumber, " with values", names);
                        // A number with no matches is cached as an empty list. A number whose
                        // query failed is not cached at all, so the next call queries again.
                        sContactNumberNameMap.put(dialNumber, names);
                    }
                }
            }
        }

        return names;
    }


    /**
     * Return a lookup uri for the contact matching the passed number
     * if there is one; otherwise, return null.
     *
     * @param number The number to match.
     * @return The lookup uri, or null.
     */
    public Uri uriFromNumber(String number) {
        sLog.d("uriFromNumber for number ", number);
        Uri uri = null;
        if (!Strings.isEmpty(number)) {
            sLog.d("try to find a lookup key for the number: ", number);
            List<ContactNameNumber> nameNumbers = namesFromNumber(number);
            if (nameNumbers != null && !nameNumbers.isEmpty()) {
                sLog.d("found contact matching number ", number);

                // We're allowed to be somewhat arbitrary in the choice of contact to return, so
                // pick the first one we get given
                ContactNameNumber nameNumber = nameNumbers.get(0);
                String lookupKey = nameNumber.getContactLookupKey();
                Long contactId = nameNumber.getContactId();
                // A URI is built only when both the lookup key and the ID are present; otherwise
                // null is returned as if no contact matched.
                if (lookupKey != null && contactId != null) {
                    uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                }
            } else {
                sLog.d("did not find contact matching number ", number);
            }
        }
        return uri;

    }



    /**
     * Simple wrapper around contactIdFromNumber allowing the caller to specify if an E164 number
     * should be formatted before performing a second lookup. For when an E164 number is
     * extracted from a caller ID or name in a call log for example.
     *
     * @param number
     * @param formatIfEmpty
     * @return the contact ID
     * @throws ContactNotFoundException
     */
    public Long contactIdFromNumber(String number, boolean formatIfEmpty) throws ContactNotFoundException {
        Long id = null;
        try {
            id = contactIdFromNumber(number);
        } catch (ContactNotFoundException e) {
            if (formatIfEmpty) {
                sLog.d("Contact not found on first pass. Format from E164");
                String formattedNumber = mFormatter.formatNumberAsNationalDigitsOnly(number);
                // If the formatted number also has no contact, that second
                // ContactNotFoundException goes to the caller in place of the first one.
                id = contactIdFromNumber(formattedNumber);
            } else {
                throw e;
            }
        }
        return id;
    }

    /**
     * Performs a contact lookup, and returns the associated ID or an exception
     * if nothing is found
     *
     * @param number - The number to search for in the contacts DB
     * @return the contact ID
     * @throws ContactNotFoundException if no contact exists
     */
    public Long contactIdFromNumber(String number) throws ContactNotFoundException {
        Uri uri = uriFromNumber(number);
        Long id = null;

        if (uri != null) {
            id = contactIdFromLookUpUri(uri);
        } else {
            throw new ContactNotFoundException();
        }

        return id;
    }

    /**
     * Returns a String that contains the contact name associated to a number
     * following a query, or a formatted number if no name matches.
     *
     * @param number The number to look up or format.
     */
    public String formatNumberAsPossibleName(String number) {
        List<ContactNameNumber> nameList = namesFromNumber(number);
        ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.<ContactDisplayUtils>get(ContactDisplayUtils.class);
        String display = contactDisplayUtils.getContactNameDisplayString(nameList);
        // If exactly one contact was found and its number has a type, we'll also
        // display the type of the number along with the name
        if (nameList.size() == 1) {
            String type = nameList.get(0).getType();
            if (!Strings.isEmpty(type)) {
                sLog.d("One matching contact with type - concatenate type string");
                display = mContext.getString(R.string.contacts_type, display, type);
            }
        }

        // No contact name was found, then we'll format the number and return
        // that instead for easier readability
        if (display == null) {
            display = mFormatter.formatNumberToDisplay(number);
        }
        return display;
    }

    /**
     * Check whether this number has a lookup uri for a matching contact.
     *
     * @param number The number to check
     * @return true if a matching contact lookup uri was found, false otherwise
     */
    public boolean doesNumberMatchAndroidContact(String number) {
        return (uriFromNumber(number) != null);
    }

    /**
     * The cache is static, so clearing it affects every instance; after this call, each number is
     * queried from the providers again on its next lookup.
     */
    public static void clearCaches() {
        sLog.d("clearCaches");
        synchronized (sContactNumberNameMap) {
            sContactNumberNameMap.clear();
        }
    }

    /**
     * Search for a large BG contact matching a possibly-null-or-blank number. If a matching contact
     * was found, a ContactNameNumber is built from the name and added to the passed-in
     * list. If no contact was found, the list is not modified.
     *
     * @param number
     * @param names
     */
    private void findLargeBGContactMatch(String number, List<ContactNameNumber> names) {
        sLog.d("Searching for matching large BG contacts for ", number);
        // Only numbers in the EAS region are looked up, and always in national-digits form; the
        // reassignment affects only this method's copy of the number.
        if (mFormatter.isNumberInEasRegion(number)) {
            number = mFormatter.formatNumberAsNationalDigitsOnly(number);
        } else {
            return;
        }

        String largeBGContactName =
                LargeBGContactManager.findNameFromNationalNumber(mContext, number);

        if (largeBGContactName != null) {
            ContactNameNumber bgContact = new ContactNameNumber(
                    largeBGContactName, null, null, null, false);
            names.add(bgContact);
        } else {
            sLog.d("No BG contacts matched");
        }
    }

    /**
     * Search for any Android contacts matching a possibly-null-or-blank number. If a matching
     * contact was found, this method builds a {@link ContactNameNumber} and adds it to
     * the passed-in list of matches.
     *
     * @param numberToMatch
     * @param names
     * @return true if every contact lookup succeeded, false if any lookup failed
     */
    private boolean findAndroidContactMatches(String numberToMatch, List<ContactNameNumber> names) {
        sLog.d("Searching for matching Android contacts for ", LogHasher.logHasher(numberToMatch));

        // Get CP username to use when formatting numbers.
        SipStore sipStore = SipStore.getInstance(mContext);
        String cpUsername = sipStore.getCPUsername();

        // There may be several lookup URIs for one number; each is queried in turn, and all
        // matches go into the same list.
        List<Uri> queryUris = mContactUtils.getLookupUrisForNumber(numberToMatch, cpUsername);
        String[] contactQueryProjection = new String[] {
                "_id", "lookup", "type", "label", "display_name", "number"
        };
        List<String> lookupKeysSeen = new ArrayList<>();
        boolean success = true;

        // For each returned Android contact (there may be multiple, so options can be shown in the
        // UI), determine a name to show, and add it to the list. We only include a contact if we
        // determine that its number is in some way a match for the number we are using to query.

        // Query once per Lookup URI, closing each cursor when done with it
        for (Uri queryUri : queryUris) {
            // The cursor is closed when this block exits, including when reading a row throws.
            try (Cursor cursor = ManagedCursor.query(mContentResolver, queryUri, contactQueryProjection)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));

                        // Avoid duplicate entries occurring due to the wildcards in the phone
                        // number.
                        if (lookupKeysSeen.contains(lookupKey)) {
                            // In a do-while, continue jumps to the moveToNext() condition, so the
                            // cursor still advances past the skipped row.
                            continue;
                        }

                        // Android's wildcard matching may give false positives for multiple
                        // numbers associated with a single contact, so reject all matches where
                        // the number doesn't actually equal the number that was passed into the
                        // function. This is necessary for a contact that has individual numbers
                        // 2222, 22222 and 888888, so we don't return it many times for the query
                        // 888888
                        String numberInContact = cursor.getString(cursor.getColumnIndex("number"));
                        // Both sides are stripped to digits and formatted as E164 with the same
                        // CommPortal username, so differently punctuated forms of one number
                        // compare equal; for example "(555) 123-4567" and "555.123.4567" both
                        // become "5551234567" before formatting.
                        String numberToMatchE164 =
                                mFormatter.formatNumberAsE164(numberToMatch.replaceAll("\\D+", ""),
                                        cpUsername);
                        String numberInContactE164 =
                                mFormatter.formatNumberAsE164(numberInContact.replaceAll("\\D+", ""),
                                        cpUsername);
                        sLog.v("Found contact: ", lookupKey, " storedNumber: ", LogHasher.logHasher(numberInContact), " dialNumber: ", LogHasher.logHasher(numberToMatch));
                        if (!numberToMatchE164.equals(numberInContactE164)) {
                            continue;
                        } else {
                            // The lookup key is recorded only once a row's number really matches,
                            // so a contact whose first returned row fails the comparison can still
                            // be added from a later matching row.
                            lookupKeysSeen.add(lookupKey);
                        }

                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        int phoneType = cursor.getInt(cursor.getColumnIndex("type"));
                        String label = cursor.getString(cursor.getColumnIndex("label"));
                        String type = mContactUtils.getPhoneTypeAsString(phoneType, label);
                        Long contactID = cursor.getLong(cursor.getColumnIndex("_id"));
                        RawContactUtils rawContactUtils = KoinJavaComponent.<RawContactUtils>get(RawContactUtils.class);
                        boolean isCPContact = rawContactUtils.isCommPortalContact(contactID);

                        sLog.d("Name ", LogHasher.logHasher(name), " matched number ", LogHasher.logHasher(numberToMatch));
                        ContactNameNumber contact = new ContactNameNumber(name, type, contactID, lookupKey, isCPContact);
                        names.add(contact);

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {

                // Not fatal: log the failure and carry on with the remaining URIs, but don't
                // treat the result as complete.
                sLog.exception("Failed to lookup contact", e);
                // Rows already added from a cursor that failed partway stay in the list; only the
                // cache decision changes.
                success = false;
            }
        }

        return success;
    }

    /**
     * Extract the contact ID from a contact lookup Uri
     *
     * @param lookUpUri
     * @return The contact ID
     */
    private Long contactIdFromLookUpUri(Uri lookUpUri) {
        // getLookupUri builds the URI with the contact ID as its final path segment. A URI whose
        // last segment is not numeric makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(lookUpUri.getLastPathSegment());
    }

}
