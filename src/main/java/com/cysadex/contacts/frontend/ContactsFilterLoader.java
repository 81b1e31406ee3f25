package com.cysadex.contacts.frontend;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.cysadex.common.AccentUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base class for a loader displaying filtered views of the user's contacts.
 */
public abstract class ContactsFilterLoader extends AsyncTaskLoader<List<ContactsListData>> {

    // Search text made only of latin characters, spaces and hyphens is matched word by word
    private static final String LATIN_REGEX = "[\\p{sc=Latin} \\-]+";

    private static final Logger sLog = new Logger(ContactsFilterLoader.class);

    protected final String mPrefix;

    /**
     * Create a ContactsFilterLoader.
     * 
     * @param context Data context.
     * @param searchText Search text.
     */
    public ContactsFilterLoader(Context context, String searchText) {
        super(context);
        mPrefix = searchText;
    }

    /**
     * Filter out from the contactsList only the ones that matches the search words.
     *
     * The logic is:
     * 1. If the contact is from the native contact list then make sure it isn't
     *    the contact with the excludeContactId passed in.
     * 2. If the prefix matches any of the phone numbers then add it to the matching list.
     * 3. Iterate thru the search words and compare them against each word in the display name.
     *
     * @param unfilteredList The contacts to filter
     * @param excludeContactId The ID of an Android contact to leave out of the results
     * @return The list of the search results
     */
    public List<ContactsListData> filterContacts(List<ContactsListData> unfilteredList,
                                                 long excludeContactId) {

        sLog.i("Filter contacts, prefix: ", mPrefix, ", exclude contact ID: ", excludeContactId);

        // The script test runs on the raw search text, before accents are removed. Empty text
        // fails the "+" pattern and takes the substring branch, where contains("") is true, so
        // every contact except the excluded one is kept.
        boolean latinSearchString = mPrefix.matches(LATIN_REGEX);

        List<ContactsListData> filteredList = new ArrayList<ContactsListData>();

        // The prefix and the name from the contactData can sometimes contain accents.
        // Which for the purpose of searching should be ignored.
        String prefix = AccentUtils.removeAccents(mPrefix).toLowerCase(Locale.getDefault());

        // Split the prefix into words (separated by spaces).
        String[] prefixWords = prefix.split(" ");
        // Create a second set of words, where "word" is now considered to begin with
        // a space. This helps to differentiate between "john smith" and "johnsmith" while still
        // allowing "smi" to match "john smith".
        String[] prefixWordsContainsSearch = new String[prefixWords.length];
        for (int i = 0; i < prefixWords.length; i++) {
            // Example: "jo sm" gives "jo" and " sm". "john smith" passes (it starts with "jo" and
            // contains " sm"), but "johnsmith" fails. Double spaces give an empty word, and an
            // empty word always matches through startsWith.
            prefixWordsContainsSearch[i] = " " + prefixWords[i];
        }

        // Built from the untouched search text, not the accent-stripped lower-case form used for
        // names.
        String strippedPrefix = CommPortalPhoneNumberUtil.getNumberSearchString(mPrefix);

        for (ContactsListData contact : unfilteredList) {

            // We always want to exclude the contact being edited from the results
            if (contact.getType() == ContactsListData.Type.ANDROID_CONTACT &&
                    excludeContactId == contact.getId()) {
                continue;
            }

            String displayName = contact.getDisplayName();

            // A number match adds the contact and skips the name test, so no contact is added
            // twice.
            if (strippedPrefix.length() > 0 &&
                contact.matchStrippedNumberSearchString(strippedPrefix)) {
                    sLog.v("search text matched a number for display name: ",
                            LogHasher.logHasher(displayName));
                    filteredList.add(contact);
                    continue;
            }

            String searchName = AccentUtils.removeAccents(displayName).toLowerCase(Locale.getDefault());

            if (latinSearchString) {
                boolean wordFound = true;
                for (int i = 0; i < prefixWords.length; i++) {
                    // Every search word must start some word of the name, in any order, so "sm jo"
                    // also matches "john smith".
                    if (!(searchName.startsWith(prefixWords[i]) ||
                            searchName.contains(prefixWordsContainsSearch[i]))) {
                        wordFound = false;
                        break;
                    }
                }

                if (wordFound) {
                    sLog.v("search text matched display name: ", LogHasher.logHasher(displayName));
                    filteredList.add(contact);
                }
            } else {
                // Other scripts may not separate words with spaces, so the whole search text is
                // matched as one substring.
                if (searchName.contains(prefix)) {
                    sLog.v("search text matched display name: ", LogHasher.logHasher(displayName));
                    filteredList.add(contact);
                }
            }

        }

        return filteredList;
    }

}
