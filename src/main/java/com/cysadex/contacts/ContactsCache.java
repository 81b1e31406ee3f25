/*
 * Builds the contact list shown in the UI from the Android contacts provider. The list can be
 * narrowed to chat contacts, to contacts with phone numbers, or to accounts allowed for display,
 * and group contacts and large BG contacts can be merged in. getAllContactsArray first builds SQL
 * selection fragments and reads chat usernames through getAllIMContacts. getContacts then queries
 * contacts in display-name order, fills in phone numbers from a second query in the same order,
 * and splices in extra lists with an ordered merge. Presence is attached last, through the
 * contact-id map that comes back with the list.
 */
package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import androidx.annotation.NonNull;

import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.frontend.ContactListNumberEntry;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

public class ContactsCache
{
    private final ContentResolver mContentResolver;
    private final Context mContext;

    private static final Logger sLog = new Logger(ContactsCache.class);
    /**
     * Handed to ContactsListData.setNumbers for every contact that gets phone numbers attached.
     */
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    public ContactsCache(Context context)
    {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * In the chat branch numbersOnly is not passed on to getContacts; it only adds the
     * has-phone-number alternative to the id list. Large BG contacts are fetched only outside the
     * chat branch. Returns whatever list getContacts built, so the result is never null.
     */
    public ArrayList<ContactsListData> getAllContactsArray(boolean numbersOnly,
                                                           boolean justIM,
                                                           boolean onlyIMCapable,
                                                           boolean onlyMeetable,
                                                           boolean includeGroupContacts,
                                                           boolean includeLargeBGContacts,
                                                           boolean markMergedContacts,
                                                           String queryText)
    {
        sLog.d("getAllContactsArray",
               " onlyNumbers: ", numbersOnly,
               " onlyChat: ", justIM,
               " onlyChatable: ", onlyIMCapable,
               " onlyMeetable: ", onlyMeetable,
               " groupContacts: ", includeGroupContacts,
               " withLargeBGContacts: ", includeLargeBGContacts,
               " markMergedContacts: ", markMergedContacts,
               " searchString: ", queryText);

        ArrayList<ContactsListData> result = new ArrayList<>(0);

        // In some situations, we want to get more data for display that
        // requires several other queries to retrieve the information.
        // These queries are done here (getAllIMContacts, getPhoneNumbers).

        // Work out which contacts may be displayed
        ContactsAccountsHelper contactsAccountsHelper = new ContactsAccountsHelper(mContext);
        // Only read when needsFiltering is true, where it is placed inside an IN (...) clause.
        String displayableContacts = contactsAccountsHelper.getContactIdsToDisplay();
        String sipAndPhoneSelection;
        String jidSelection;
        String allAndPhoneSelection;

        if (contactsAccountsHelper.needsFiltering())
        {
            sLog.i("Some accounts are forbidden - filter to improve perf");
            // For example, ids "3,7" give " IN (3,7)", which is then used for the raw-contact,
            // contact and phone-number clauses.
            String allIds = " IN (" + displayableContacts + ")";
            // Raw contacts are restricted by CONTACT_ID, while the Contacts table is restricted by
            // its own _ID. Each fragment starts with AND or OR so it can be appended to an
            // existing selection.
            sipAndPhoneSelection = " AND " + RawContacts.CONTACT_ID + allIds;
            jidSelection = " AND " + Contacts._ID + allIds;

            if (numbersOnly)
            {
                // Starts with OR because, in the chat branch, it widens the id list to contacts
                // that also have a number. The non-chat branch never reads it.
                allAndPhoneSelection = " OR ((" + Contacts.HAS_PHONE_NUMBER + "=1) AND (" +
                                       Contacts._ID + allIds + "))";
            }
            else
            {
                allAndPhoneSelection = "";
            }
        }
        else
        {
            if (numbersOnly)
            {
                allAndPhoneSelection = " OR (" + Contacts.HAS_PHONE_NUMBER + "=1)";
            }
            else
            {
                allAndPhoneSelection = "";
            }
            sipAndPhoneSelection = "";
            jidSelection = "";
        }

        // Maps contact id to chat username. It is empty, never null, when there is no CommPortal
        // username.
        Map<Long, String> imMap = getAllIMContacts(sipAndPhoneSelection);

        if (justIM)
        {
            // A comma-separated list of contact ids that is dropped into the IN clause below.
            StringBuilder networkIds = new StringBuilder();

            Map<String, LocalizedPresence> presenceMap = IMUtils.getAllPresence(mContext);

            if (!imMap.isEmpty())
            {
                for (Map.Entry<Long, String> e : imMap.entrySet())
                {
                    LocalizedPresence localizedPresence = presenceMap.get(e.getValue());
                    // With onlyIMCapable set, a contact is skipped when it has no presence entry
                    // or its presence is not IM-capable.
                    if (!onlyIMCapable || (localizedPresence != null && localizedPresence.isImCapable()))
                    {
                        if (networkIds.length() != 0)
                        {
                            networkIds.append(',');
                        }

                        networkIds.append(e.getKey());
                    }
                }
            }

            // When only meetable contacts are wanted, drop the phone number condition
            if (onlyMeetable)
            {
                sLog.d("remove phone only filter");
                // Clearing the OR clause leaves only the chat contact ids, even when numbersOnly
                // asked for phone contacts.
                allAndPhoneSelection = "";
            }

            // With ids "4,9" and no account filtering, this appends " AND ((_id IN (4,9)) OR
            // (has_phone_number=1))" to the display-name filter.
            String extraPhoneSelection = " AND ((" + AllContactsQuery.SELECTION_ONLY_ID +
                                         " IN (" + networkIds.toString() + "))" +
                                         allAndPhoneSelection + ")";
            // numbersOnly is false here because the phone condition, if any, already sits inside
            // extraPhoneSelection, and BG contacts are never added in this branch.
            Result r = getContacts(false,
                                   extraPhoneSelection,
                                   includeGroupContacts,
                                   false,
                                   markMergedContacts,
                                   imMap,
                                   presenceMap,
                                   queryText);

            // Presence is looked up by contact id in the map, so only Android contacts get it
            // here; group contacts got theirs when they were built.
            if (r.map != null && !r.map.isEmpty())
            {
                for (Map.Entry<Long, String> e : imMap.entrySet())
                {
                    LocalizedPresence ps = null;
                    String username = e.getValue();
                    if (username != null)
                    {
                        ps = presenceMap.get(username);

                        ContactsListData cld = r.map.get(e.getKey());
                        if (cld != null)
                        {
                            cld.setPresence(ps);
                        }
                    }
                }
            }
            result = r.array;
        }
        else
        {
            // Fetched up front only when group contacts need it; otherwise it is fetched lazily
            // below, and only if some chat contact is in the list.
            Map<String, LocalizedPresence> presenceMap = null;

            // Only get the presence data if we're going to need it for group contacts
            if (includeGroupContacts)
            {
                presenceMap = IMUtils.getAllPresence(mContext);
            }

            boolean anyAccessionContactsDisplayed = contactsAccountsHelper.areAnyAccessionAccountContactsDisplayed();
            boolean getBGContacts = false;

            // Large BG contacts are included only when requested and some accession account's
            // contacts are displayed.
            if (includeLargeBGContacts)
            {
                if (anyAccessionContactsDisplayed)
                {
                    getBGContacts = true;
                }
            }

            Result r = getContacts(numbersOnly,
                                   jidSelection,
                                   includeGroupContacts,
                                   getBGContacts,
                                   markMergedContacts,
                                   imMap,
                                   presenceMap,
                                   queryText);
            // Re-keys the rows by chat username so that the presence map can be walked once with
            // direct lookups.
            Map<String, ContactsListData> cache = null;

            if (r.map != null && !r.map.isEmpty() && imMap != null)
            {
                cache = new HashMap<>();
                for (Map.Entry<Long, String> e : imMap.entrySet())
                {
                    String username = e.getValue();
                    ContactsListData cld = r.map.get(e.getKey());

                    if (cld != null)
                    {
                        cache.put(username, cld);
                    }
                }
            }

            // We now want to reduce the memory hit we're taking by holding onto
            // the map that we only use to cache the presence data.
            r.map = null;

            if (cache != null && !cache.isEmpty())
            {
                if (presenceMap == null)
                {
                    presenceMap = IMUtils.getAllPresence(mContext);
                }

                for (Map.Entry<String, LocalizedPresence> entry : presenceMap.entrySet())
                {
                    ContactsListData cld = cache.get(entry.getKey());

                    if (cld != null)
                    {
                        cld.setPresence(entry.getValue());
                    }
                }
            }

            result = r.array;
        }

        return result;
    }

    /**
     * Returns contact id to source id for raw contacts whose sync1 is "IMContact", under the app
     * account type and the account named by the CommPortal username. If several raw contacts share
     * a contact id, the last row read wins. Without a CommPortal username, no query is made and an
     * empty map is returned.
     */
    private Map<Long, String> getAllIMContacts(String sipAndPhoneSelection)
    {
        Map<Long, String> result = new HashMap<Long, String>();

        String cpUsername = SipStore.getInstance(mContext).getCPUsername();
        if (cpUsername != null)
        {
            Cursor cursor = null;

            try {
                // The three arguments fill the three placeholders of JidContactQuery.SELECTION in
                // order; the extra fragment is appended after them.
                cursor = ManagedCursor.query(mContentResolver,
                                             RawContacts.CONTENT_URI,
                                             JidContactQuery.PROJECTION,
                                             JidContactQuery.SELECTION + sipAndPhoneSelection,
                                             new String[]{"IMContact", Constants.ACCOUNT_TYPE, cpUsername},
                                             null);

                if (cursor != null)
                {
                    sLog.d("We've got some contact data");
                    while (cursor.moveToNext())
                    {
                        sLog.v("Process data for a list item");
                        result.put(cursor.getLong(JidContactQuery.COLUMN_CONTACT_ID),
                                   cursor.getString(JidContactQuery.COLUMN_USERNAME));
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * imUnclearableMap is only used for group contact presence. Group and BG rows are inserted
     * into the array but not into the map, so later presence passes cannot reach them.
     */
    private Result getContacts(boolean numbersOnly,
                               String allAndPhoneSelection,
                               boolean includeGroupContacts,
                               boolean includeLargeBGContacts,
                               boolean markMergedContacts,
                               Map<Long, String> imMap,
                               Map<String, LocalizedPresence> imUnclearableMap,
                               String queryText)
    {
        Result contacts = getAndroidContacts(numbersOnly, allAndPhoneSelection, markMergedContacts, imMap);
        // Group contacts need both the caller's flag and the feature being enabled.
        if (includeGroupContacts && IMHelper.isGroupContactsEnabled(mContext))
        {
            // Combine both lists and sort by the user locale
            ArrayList<ContactsListData> groupContacts = getGroupContacts(imUnclearableMap);
            combineSortedLists(contacts.array, groupContacts);
        }

        if (includeLargeBGContacts)
        {
            ArrayList<ContactsListData> largeBGContacts = LargeBGContactManager.getContactsData(mContext, queryText);
            combineSortedLists(contacts.array, largeBGContacts);
        }

        sLog.i("Returning " + contacts.array.size() + " contacts");
        return contacts;
    }

    /**
     * Builds the list and the id map from Contacts, ordered by display name and then id, which is
     * the order the phone-number walk and the list merge rely on. A null cursor gives empty
     * collections, so neither field is null on return.
     */
    @NonNull
    private Result getAndroidContacts(boolean numbersOnly,
                                      String allAndPhoneSelection,
                                      boolean markMergedContacts,
                                      Map<Long, String> imMap)
    {
        Result result = new Result();

        String filter;
        if (numbersOnly)
        {
            filter = AllContactsQuery.SELECTION_NUMBERS_ONLY;
        }
        else
        {
            filter = AllContactsQuery.SELECTION;
        }
        sLog.i("Selection: ", filter, allAndPhoneSelection);

        result.map = null;

        Cursor cursor = ManagedCursor.query(mContentResolver,
                                            Contacts.CONTENT_URI,
                                            AllContactsQuery.PROJECTION,
                                            filter + allAndPhoneSelection,
                                            null,
                                            AllContactsQuery.ORDER);

        if (cursor != null)
        {
            sLog.d("We've got some contact data");
            result.map = new HashMap<>(cursor.getCount());
            result.array = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext())
            {
                sLog.v("Process data for a list item");
                final long id = cursor.getLong(AllContactsQuery.COLUMN_ID);
                final String lookup = cursor.getString(AllContactsQuery.COLUMN_LOOKUP_KEY);
                final String name = cursor.getString(AllContactsQuery.COLUMN_DISPLAY_NAME);

                // Each marked contact costs one more query, so large lists with markMergedContacts
                // are slow.
                boolean isMerged = markMergedContacts ? isMergedContact(id) : false;
                // A contact that is not in the chat map gets null; the empty string is used only
                // when no map was given.
                String imContactUsername = imMap == null ? "" : imMap.get(id);
                ContactsListData cld = new ContactsListData(id, lookup, name, imContactUsername, isMerged);
                result.array.add(cld);
                result.map.put(id, cld);
            }

            cursor.close();
        }
        else
        {
            result.array = new ArrayList<>();
            result.map = new HashMap<>();
        }

        // Not all contacts have phone numbers, but if the list is not empty, get the numbers anyway.
        if (!result.array.isEmpty())
        {
            List<ContactListNumberEntry> phoneNumberEntries = getPhoneNumbers();
            addPhoneNumbersToContacts(result.array, phoneNumberEntries);
        }
        return result;
    }

    @NonNull
    private ArrayList<ContactsListData> getGroupContacts(Map<String, LocalizedPresence> imUnclearableMap)
    {
        ArrayList<ContactsListData> groupContacts = new ArrayList<>();
        List<GroupContact> gcs = GroupContactManager.getGroupContacts(mContext);

        for (GroupContact gc : gcs)
        {
            ContactsListData cld = new ContactsListData(gc.getId(), gc.getDisplayName());
            cld.setPresence(GroupContactManager.getPresenceForGroupContact(mContext, gc.getId(), imUnclearableMap));
            groupContacts.add(cld);
        }

        return groupContacts;
    }

    /**
     * Inserts the rows of mergingList into mainListResult in place, using an ordered merge that
     * assumes both lists are already sorted by the same name comparison. A positive comparison
     * puts the merging row before the current main row. For example, with main [ann, dan] and
     * merging [bob], ann gives no insert; if dan against bob is positive, bob goes in at index 1.
     * When names tie, the existing main row stays first.
     */
    private static void combineSortedLists(List<ContactsListData> mainListResult,
                                           List<ContactsListData> mergingList)
    {
        // Collation is expensive so we normalise capitalisation. For non-English names
        // this is not accurate, but it's not too far off.
        int mergingListIdx = 0;
        int mergedListIdx = 0;
        while (mergingListIdx < mergingList.size())
        {
            int compareResult;

            // If we get to the end of the merged list, it's always time to add more
            // Otherwise, Compare the next entry in the merged list agains the one we're potentially adding
            if (mergedListIdx == mainListResult.size())
            {
                // Once the main list is used up, every remaining merging row is appended in turn.
                compareResult = 1;
            }
            else
            {
                ContactsListData compareMerged = mainListResult.get(mergedListIdx);

                String mergingListDisplayName = mergingList.get(mergingListIdx).getDisplayName().toLowerCase(Locale.getDefault());
                String mergedListDisplayName = compareMerged.getDisplayName().toLowerCase(Locale.getDefault());

                compareResult = ContactUtils.compareNames(mergedListDisplayName,
                                                          mergingListDisplayName);
            }

            if (compareResult > 0)
            {
                mainListResult.add(mergedListIdx, mergingList.get(mergingListIdx));
                mergingListIdx = mergingListIdx + 1;
            }

            // Always advances: after an insert this steps past the new row, so the same main row
            // is then compared with the next merging row.
            mergedListIdx = mergedListIdx + 1;
        }
    }

    /**
     * Reads every phone row on the device, with no selection, in the same name-then-id order as
     * the contacts query. The empty SELECTION and SELECTION_ARGS are turned into nulls for the
     * query.
     */
    private List<ContactListNumberEntry> getPhoneNumbers()
    {
        Cursor cursor = ManagedCursor.query(mContentResolver,
                                            Phone.CONTENT_URI,
                                            PhoneNumbersQuery.PROJECTION,
                                            (PhoneNumbersQuery.SELECTION.equals("")) ? null : PhoneNumbersQuery.SELECTION,
                                            (PhoneNumbersQuery.SELECTION_ARGS.length == 0) ? null : PhoneNumbersQuery.SELECTION_ARGS,
                                            PhoneNumbersQuery.ORDER);

        ArrayList<ContactListNumberEntry> result;
        try
        {
            if (cursor != null)
            {
                sLog.d("We have ", cursor.getCount(), " contact phone numbers");
                result = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext())
                {
                    sLog.v("Process data for a list item");
                    final long contactId = cursor.getLong(PhoneNumbersQuery.COLUMN_CONTACT_ID);
                    final String number = cursor.getString(PhoneNumbersQuery.COLUMN_NUMBER);
                    final String displayName = cursor.getString(PhoneNumbersQuery.COLUMN_DISPLAY_NAME);

                    result.add(new ContactListNumberEntry(contactId, displayName, number));
                }
            }
            else
            {
                result = new ArrayList<>();
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Walks both name-ordered lists in step, and phoneIndex never moves backwards. For each
     * contact, a name or id that sorts before the phone entry means the contact has no numbers. A
     * phone entry that sorts first is skipped. On a match, the run of entries with that id is
     * collected. For example, contacts (Amy,2),(Bob,5) and phones
     * (Amy,2,111),(Amy,2,222),(Bob,5,333) give Amy two numbers and Bob one. This depends on
     * compareNames ranking names the same way as COLLATE LOCALIZED.
     */
    private void addPhoneNumbersToContacts(List<ContactsListData> cldList, List<ContactListNumberEntry> phoneNumberEntries)
    {
        int phoneSize = phoneNumberEntries.size();
        int phoneIndex = 0;
        for (ContactsListData cursorListData : cldList)
        {
            String cldName = cursorListData.getDisplayName();
            long cldId = cursorListData.getId();

            for (;  phoneIndex < phoneSize; phoneIndex++)
            {
                String clneName = phoneNumberEntries.get(phoneIndex).getDisplayName();
                long clneId = phoneNumberEntries.get(phoneIndex).getContactId();
                sLog.d("Comparing cld ", LogHasher.logHasher(cldName), "/", cldId,
                       " with clne ", LogHasher.logHasher(clneName), "/", clneId,
                       " for index ", phoneIndex, "/", phoneSize);

                // Both lists are in alphabetic order so compare names first. If the name matches (consider
                // both contacts matching), check the IDs match.
                int comparison = ContactUtils.compareNames(cldName, clneName);
                if (comparison < 0)
                {
                    sLog.d("No numbers for cld ", cldId, "/", cldId,
                           " continue with next contact");
                    break;
                }
                else if (comparison > 0)
                {
                    sLog.d("Found clne ", LogHasher.logHasher(clneName), "/", clneId, "with no matching clne");
                }
                else if (cldId < clneId)
                {
                    sLog.d("No numbers for cld ", cldId, "/", cldId,
                           " continue with next contact");
                    break;
                }
                else if (cldId > clneId)
                {
                    sLog.d("Found clne ", LogHasher.logHasher(clneName), "/", clneId,
                           " with no matching clne");
                }
                else
                {
                    // Collects consecutive entries with this id; this works because the phone
                    // query sorts by contact id within each name.
                    ArrayList<String> numbers = new ArrayList<>(1);

                    // Store all phone numbers for this contact for quick search
                    while (phoneIndex < phoneNumberEntries.size() &&
                           cldId == phoneNumberEntries.get(phoneIndex).getContactId())
                    {
                        numbers.add(phoneNumberEntries.get(phoneIndex).getNumber());
                        phoneIndex = phoneIndex + 1;
                    }

                    cursorListData.setNumbers(numbers, mFormatter);
                    break;
                }
            }

            // Once we've gone through all the phone numbers, stop.
            if (phoneIndex == phoneNumberEntries.size())
            {
                break;
            }
        }
    }

    // Check whether given contact id is a merged contact by checking if the given contact id
    // has more than 1 raw contact id
    private boolean isMergedContact(long contactId)
    {
        boolean isMergedContact = false;
        sLog.d("Querying number of raw contacts for: ", contactId);

        Cursor cursor = ManagedCursor.query(mContentResolver,
                                            RawContacts.CONTENT_URI,
                                            new String[] { RawContacts._ID },
                                            RawContacts.CONTACT_ID + " = ?",
                                            new String[] { String.valueOf(contactId) },
                                            null);

        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 1)
                {
                    isMergedContact = true;
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return isMergedContact;
    }

    /**
     * array keeps the display order; map finds the same row objects by contact id for presence
     * updates. In the non-chat branch of getAllContactsArray, map is set to null after use.
     */
    private static class Result
    {
        ArrayList<ContactsListData> array;
        Map<Long, ContactsListData> map;
    }

    private interface JidContactQuery
    {
        /**
         * The trailing space and the three placeholders match the arguments and the AND fragment
         * that getAllIMContacts appends.
         */
        String SELECTION = "sync1= ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? ";

        String[] PROJECTION = new String[]
        {
            RawContacts.CONTACT_ID,
            RawContacts.SOURCE_ID,
        };

        int COLUMN_CONTACT_ID = 0;
        /**
         * The username is read from the SOURCE_ID column. The indexes follow the PROJECTION order.
         */
        int COLUMN_USERNAME = 1;
    }

    private interface AllContactsQuery
    {
        /**
         * The column tested by the IN (...) clause in the chat branch.
         */
        String SELECTION_ONLY_ID = "_id";

        // This is to weed out the duplicate which has empty display name.
        String SELECTION = Contacts.DISPLAY_NAME + "<>''";

        // Extend this to:
        //   1. Filter out non-phone numbers appearing in the user's device contacts
        //      (at least for the CommPortal account).
        //   2. Not get a forbidden account's contact unless it has a number
        String SELECTION_NUMBERS_ONLY = SELECTION + " AND " + Contacts.HAS_PHONE_NUMBER + "=1";

        String[] PROJECTION = new String[]
        {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME
        };

        /**
         * Must stay in step with PhoneNumbersQuery.ORDER, or the phone-number walk will miss
         * matches.
         */
        String ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC , " + Contacts._ID + " ASC";

        int COLUMN_ID = 0;
        int COLUMN_LOOKUP_KEY = 1;
        int COLUMN_DISPLAY_NAME = 2;
    }

    private interface PhoneNumbersQuery
    {
        //Extend this to ...
        // 1. Filter out non-phone numbers appearing in the user's device contacts (at least for
        //    the CommPortal account).
        // 2. Not get a forbidden account's contact unless it has a number.
        String SELECTION = "";
        /**
         * Left empty, so getPhoneNumbers passes null selection and null arguments.
         */
        String[] SELECTION_ARGS = new String[] {};

        String[] PROJECTION = new String[]
        {
            Phone.CONTACT_ID,
            Phone.NUMBER,
            Phone.DISPLAY_NAME,
        };

        /**
         * Sorts by display name and then contact id, the same as AllContactsQuery.ORDER, so each
         * contact's numbers are adjacent and line up with the contact list.
         */
        String ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC , " + Phone.CONTACT_ID + " ASC";

        int COLUMN_CONTACT_ID = 0;
        int COLUMN_NUMBER = 1;
        int COLUMN_DISPLAY_NAME = 2;
    }

}
