/*
 * Turns a dialled number into the chat addresses of the contacts that own it, and from there into
 * presence. The chat address is the SOURCE_ID of a raw contact marked "IMContact" in SYNC1, under
 * this app's account type and the current CP username. chatAddressesFromNumber gets phone lookup
 * URIs from ContactUtils, collapses them to distinct contact ids by lookup key, then calls
 * chatAddressFromContactId for each id. Results go in a static map that every instance shares, and
 * entries stay there until clearCaches is called. presenceFromNumber and presenceFromContactId
 * build on these lookups and ask IMUtils for presence.
 */
package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidPresence;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

/**
 * ContentResolver/ContactsContract utility class to simplify and contain all access to chat address data.
 */
public class ChatLookupUtils
{
    private static final Logger sLog = new Logger(ChatLookupUtils.class);

    private final Context mContext;
    private final ContentResolver mContentResolver;

    private final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);

    // Cache of contact number input strings to chat addresses
    private static final HashMap<String, List<String>> sContactNumberChatAddressMap = new HashMap<>();

    /**
     * Constructor - provides a context object.
     */
    public ChatLookupUtils(Context context)
    {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * A second lookup happens only when the first returns nothing and the flag is set. The second
     * lookup uses the national digits-only form of the number.
     */
    public List<String> chatAddressesFromNumber(String dialNumber, boolean tryLookupWithNormalizedDialNumber)
    {
        List<String> chatAddresses = chatAddressesFromNumber(dialNumber);

        if (chatAddresses.isEmpty() && tryLookupWithNormalizedDialNumber)
        {
            sLog.d("Chat addresses for number ", dialNumber, " was empty. Try normalized number.");
            CommPortalPhoneNumberUtil formatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
            String normalizedNumber = formatter.formatNumberAsNationalDigitsOnly(dialNumber);
            sLog.d("Normalized to ", normalizedNumber);
            // When normalizing leaves the string unchanged, a second query would give the same
            // empty result, so it is skipped.
            if(!dialNumber.equals(normalizedNumber))
            {
                chatAddresses = chatAddressesFromNumber(normalizedNumber);
            }
        }

        return chatAddresses;
    }

    /**
     * Null or empty input returns a new empty list and is never cached. On a cache hit, the list
     * stored in the map is itself returned, so a caller that changes it also changes the cache.
     */
    public List<String> chatAddressesFromNumber(String dialNumber)
    {
        List<String> chatAddresses = new ArrayList<>();
        boolean hasError = false;
        boolean isInMap = false;
        String cpUsername = SipStore.getInstance(mContext).getCPUsername();
        boolean valid = dialNumber != null && !"".equals(dialNumber);
        if (valid)
        {
            sLog.d("non-empty dialNumber: ", dialNumber);

            // The map is static and shared across threads, so every read and write locks on the
            // map itself.
            synchronized (ChatLookupUtils.sContactNumberChatAddressMap)
            {
                if(ChatLookupUtils.sContactNumberChatAddressMap.containsKey(dialNumber))
                {
                    sLog.d("cache contains chat address value(s)");
                    chatAddresses = ChatLookupUtils.sContactNumberChatAddressMap.get(dialNumber);
                    isInMap = true;
                }
            }

            if (!isInMap)
            {
                sLog.d("query Contacts DB");
                // Fetch the lookup Uris for the number
                List<Uri> phoneLookupUris = mContactUtils.getLookupUrisForNumber(dialNumber, cpUsername);

                // For each phone contact URI found above, query the contact data to find the lookup key.
                // The lookup key is the one that uniquely identifies the contact. We need to double
                // check for uniqueness (even though we are mostly certain there are no duplicates)
                String projection[] = new String[]
                        {
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.LOOKUP_KEY
                        };
                // One contact can be reached through several phone lookup URIs. Checking its
                // lookup key makes it count once, and the set keeps its id once.
                List<String> lookupKeys = new ArrayList<>();
                // Set for storing unique contact ids.
                Set<Long> contactIdSet = new HashSet<>(4);

                for (Uri uri : phoneLookupUris)
                {
                    // A failed query for one URI is logged and the loop goes on with the next URI.
                    // hasError then stops the partial result from being cached.
                    try (Cursor contactDataCursor = ManagedCursor.query(mContentResolver, uri, projection))
                    {
                        if (contactDataCursor != null && contactDataCursor.moveToFirst())
                        {
                            do
                            {
                                int lookupColumn = contactDataCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                                String lookupKey = contactDataCursor.getString(lookupColumn);
                                if (!lookupKeys.contains(lookupKey))
                                {
                                    int idColumn = contactDataCursor.getColumnIndex(projection[0]);
                                    Long id = contactDataCursor.getLong(idColumn);

                                    lookupKeys.add(lookupKey);
                                    contactIdSet.add(id);
                                }
                            }
                            while (contactDataCursor.moveToNext());
                        }
                    }
                    catch (Exception e)
                    {
                        sLog.exception("Failed to lookup contact", e);
                        hasError = true;
                    }
                }
                // Look up the chat address of each contact found above.
                for (Long contactUri : contactIdSet)
                {
                    try
                    {
                        // A contact with no matching IM raw contact gives null and adds no
                        // address. An exception marks the result as not cacheable.
                        String chatAddress = chatAddressFromContactId(contactUri);
                        if(chatAddress != null)
                        {
                            chatAddresses.add(chatAddress);
                        }
                    }
                    catch (Exception e)
                    {
                        sLog.exception("Failed to lookup contact", e);
                        hasError = true;
                    }
                }

                // Only cache the chat address if we haven't encountered any errors.
                if(!hasError)
                {
                    // A result with no errors is cached even when it is empty. A number without
                    // chat addresses is therefore not queried again until clearCaches runs. A
                    // result that hit an error is queried again on the next call.
                    synchronized (ChatLookupUtils.sContactNumberChatAddressMap)
                    {
                        // The number and addresses are logged only in hashed form.
                        sLog.d("add key: ", LogHasher.logHasher(dialNumber), " with values", LogHasher.logHasher(chatAddresses));
                        ChatLookupUtils.sContactNumberChatAddressMap.put(dialNumber, chatAddresses);
                    }
                }
            }
        }

        return chatAddresses;
    }

    /**
     * chatAddressToPresenceMap serves as a memo the caller can reuse across calls, and null turns
     * memoizing off. A null presence is stored too, so that address is not queried again with the
     * same map. The result keeps the order of the chat addresses and leaves out entries with null
     * presence.
     */
    public List<JidPresence> presenceFromNumber(String dialNumber, HashMap<String, LocalizedPresence> chatAddressToPresenceMap)
    {
        List<String> chatAddresses = chatAddressesFromNumber(dialNumber);
        List<JidPresence> presences = new ArrayList<>(chatAddresses.size());

        LocalizedPresence presence = null;
        for(String chatAddress : chatAddresses)
        {
            boolean presenceWasRetrievedForChatAddress = chatAddressToPresenceMap != null && chatAddressToPresenceMap.containsKey(chatAddress);

            if(presenceWasRetrievedForChatAddress)
            {
                // A key that maps to null gives null here, and that address is left out below.
                presence = chatAddressToPresenceMap.get(chatAddress);
            }
            else
            {
                presence = IMUtils.getPresence(mContext, chatAddress);
                if(chatAddressToPresenceMap != null)
                {
                    chatAddressToPresenceMap.put(chatAddress, presence);
                }
            }

            if (presence != null)
            {
                presences.add(new JidPresence(chatAddress, presence));
            }
        }
        return presences;
    }

    /**
     * Exceptions from the query are not caught here and reach the caller. With no matching row the
     * result is null.
     */
    public String chatAddressFromContactId(long contactId)
    {
        String chatAddress = null;

        String cpUsername = SipStore.getInstance(mContext).getCPUsername();

        try (Cursor userAddressCursor = ManagedCursor.query(
                mContentResolver,
                ContactsContract.RawContacts.CONTENT_URI,
                SingleJidContactQuery.PROJECTION,
                SingleJidContactQuery.SELECTION,
                new String[]{ "IMContact", Constants.ACCOUNT_TYPE, cpUsername, String.valueOf(contactId) },
                null))
        {
            if (userAddressCursor != null)
            {
                sLog.v("We've got some contact data");

                // There should be only one row in this cursor, if not, then just return the last chat address
                while (userAddressCursor.moveToNext())
                {
                    sLog.v("Process data for a list item");
                    // Column 0 is SOURCE_ID, the only projected column.
                    chatAddress = userAddressCursor.getString(0);
                }
            }
        }

        return chatAddress;
    }

    /**
     * Any failure in the lookup is logged, and the result is null, the same as for a contact
     * without a chat address.
     */
    public LocalizedPresence presenceFromContactId(long contactId)
    {
        LocalizedPresence presence = null;
        try
        {
            String jid = this.chatAddressFromContactId(contactId);
            if (jid != null)
            {
                presence = IMUtils.getPresence(mContext, jid);
            }
        }
        catch (Exception e)
        {
            sLog.exception("Failed to lookup chat address for contact: ", e);
        }

        return presence;
    }

    /**
     * Being static and clearing the shared map, this drops cached results for every instance.
     */
    public static void clearCaches()
    {
        sLog.d("clearCaches");
        synchronized (ChatLookupUtils.sContactNumberChatAddressMap)
        {
            ChatLookupUtils.sContactNumberChatAddressMap.clear();
        }
    }

    // Query parameters for the account and jid
    private interface SingleJidContactQuery
    {
        /**
         * The four placeholders are filled in order with "IMContact", the app account type, the CP
         * username and the contact id.
         */
        String SELECTION =
                ContactsContract.RawContacts.SYNC1 + "= ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.RawContacts.CONTACT_ID + " = ? ";
        String[] PROJECTION = new String[]{ ContactsContract.RawContacts.SOURCE_ID };
    }
}
