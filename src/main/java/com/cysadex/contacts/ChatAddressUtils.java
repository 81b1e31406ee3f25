package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.VisibleForTesting;

import com.cysadex.call.SipStore;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.TimeUtils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.koin.java.KoinJavaComponent;

/**
 * ContentResolver/ContactsContract utility class to simplify and contain all access to chat address data.
 */
public class ChatAddressUtils
{
    /**
     * Static, so the one-minute throttle applies across every instance in the process. It starts
     * at 0, so the first call is never throttled by time.
     */
    private static final Logger sLog = new Logger(ChatAddressUtils.class);

    /**
     * Minimum gap between cache rebuilds: 1 * 60 * 1000 = 60000 ms, so clearCaches starts a
     * rebuild at most once a minute.
     */
    private static final long MIN_CACHE_LENGTH_MS = 1 * 60 * 1000;
    private static long sLastCacheClearTime;

    /**
     * Chat address to every contact name carrying that address, shared by all instances. Every
     * read and write is synchronized on this map itself.
     */
    private static final HashMap<String, List<ContactName>> sContactChatAddressNameMap = new HashMap<>();
    private final RawContactUtils mRawContactUtils = KoinJavaComponent.get(RawContactUtils.class);

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final ContactsCache mContactsCache;
    private final PermissionsHelper mPermissionsHelper;

    /**
     * Constructor - provides a context object.
     */
    public ChatAddressUtils(Context context)
    {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mContactsCache = new ContactsCache(mContext);
        mPermissionsHelper = new PermissionsHelper(mContext, null);

        // Subject to the same throttle and contacts-permission check as any other clearCaches
        // call.
        clearCaches();
    }

    /**
     * The rebuild reads every contact, so it runs on its own thread and the constructor and
     * clearCaches return without waiting for it.
     */
    private void refreshChatAddressToNameCacheInNewThread()
    {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(this::refreshChatAddressToNameCache);
        executorService.shutdown();
    }

    /**
     * Rebuilds the whole cache from the contacts cache. The new map is filled locally and swapped
     * in under the lock, so readers never see a half-built map.
     */
    @VisibleForTesting
    protected void refreshChatAddressToNameCache()
    {
        sLog.d("Refresh cached map of chat addresses to names");
        HashMap<String, List<ContactName>> chatAddressNameMap = new HashMap<>();

        List<ContactsListData> contacts = mContactsCache.getAllContactsArray(false, true, false, false, false, false, false, null);

        for (ContactsListData contact : contacts)
        {
            ContactName contactName = new ContactName(
                    contact.getDisplayName(),
                    contact.getId(),
                    mRawContactUtils.isCommPortalContact(contact.getId()));

            // Several contacts may share one chat address, so each key holds a list rather than a
            // single name.
            if (chatAddressNameMap.get(contact.getJid()) == null)
            {
                chatAddressNameMap.put(contact.getJid(), new ArrayList<>());
            }
            // Store all names associated with any given chat address.
            chatAddressNameMap.get(contact.getJid()).add(contactName);
        }

        // The lock covers only clear and putAll, so lookups are blocked just for the swap and not
        // for the contacts read.
        synchronized (sContactChatAddressNameMap)
        {
            sContactChatAddressNameMap.clear();
            sContactChatAddressNameMap.putAll(chatAddressNameMap);
        }
    }

    /**
     * Get the first contact name object with a given chat address. This can be null
     * if no match is found, or the name if a match is found.
     *
     * @param chatAddress - The chat address to lookup
     * @return - The contact name, or null if none found
     */
    public ContactName nameFromChatAddress(String chatAddress)
    {
        // Lists built by a database query here are sorted by ContactNameComparator. Lists from a
        // full refresh keep the contacts-cache order, so "first" depends on which path filled the
        // entry.
        List<ContactName> contactNames = namesFromChatAddress(chatAddress);
        return contactNames.isEmpty() ? null : contactNames.get(0);
    }

    /**
     * Get all the contact names with a given chat address (match may not be an exact contact match)
     * This is empty if no match is found.
     *
     * @param chatAddress - The chat address to lookup
     * @return - The contact names, or an empty list if none found
     */
    public List<ContactName> namesFromChatAddress(String chatAddress)
    {
        // Returned empty, and nothing is cached, when there is no CP username or the address is
        // null or empty.
        List<ContactName> contactNames = new ArrayList<>();
        boolean hasError = false;
        boolean isInMap = false;
        String cpUsername = SipStore.getInstance(mContext).getCPUsername();
        boolean valid = cpUsername != null && !Strings.isEmpty(chatAddress);
        if (valid)
        {
            sLog.d("non-empty chatAddress: ", chatAddress);

            synchronized (ChatAddressUtils.sContactChatAddressNameMap)
            {
                // containsKey rather than a null check, so a cached empty list counts as a hit and
                // is not queried again.
                if(ChatAddressUtils.sContactChatAddressNameMap.containsKey(chatAddress))
                {
                    sLog.d("cache contains name value(s)");
                    contactNames = ChatAddressUtils.sContactChatAddressNameMap.get(chatAddress);
                    isInMap = true;
                }
            }

            if (!isInMap)
            {
                sLog.d("query Contacts DB");
                List<Uri> lookupUris = null;
                // The selection arguments must follow the placeholder order in
                // JidLookupQuery.SELECTION: SYNC1, ACCOUNT_TYPE, ACCOUNT_NAME, SOURCE_ID.
                try (Cursor contactIdCursor = ManagedCursor.query(
                        mContentResolver,
                        ContactsContract.RawContacts.CONTENT_URI,
                        JidLookupQuery.PROJECTION,
                        JidLookupQuery.SELECTION,
                        new String[]{ "IMContact", Constants.ACCOUNT_TYPE, cpUsername, chatAddress },
                        null))
                {
                    // Convert the contact IDs from the query into URIs
                    if (contactIdCursor != null)
                    {
                        lookupUris = new ArrayList<>(contactIdCursor.getCount());
                        while (contactIdCursor.moveToNext())
                        {
                            Uri uri = ContactsContract.Contacts.CONTENT_URI;
                            // Column 0 is CONTACT_ID, the only column in
                            // JidLookupQuery.PROJECTION.
                            uri = ContentUris.withAppendedId(uri, contactIdCursor.getLong(0));
                            lookupUris.add(uri);
                        }
                    }
                }
                catch (Exception e)
                {
                    sLog.exception("Failed to lookup contact", e);
                    hasError = true;
                }

                // For each contact URI found above, query the contact data to find the lookup key.
                // The lookup key is the one that uniquely identifies the contact. We need to double
                // check for uniqueness (even though we are mostly certain there are no duplicates)
                String projection[] = new String[]
                        {
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.LOOKUP_KEY,
                                ContactsContract.Contacts.DISPLAY_NAME
                        };
                List<String> lookupKeys = new ArrayList<>();
                if (lookupUris != null)
                {
                    for (Uri uri : lookupUris)
                    {
                        try (Cursor contactDataCursor = ManagedCursor.query(mContentResolver, uri, projection))
                        {
                            if (contactDataCursor != null && contactDataCursor.moveToFirst())
                            {
                                do
                                {
                                    int lookupColumn = contactDataCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                                    String lookupKey = contactDataCursor.getString(lookupColumn);
                                    // Several raw contacts can map to one contact, so rows are
                                    // deduplicated by lookup key. Each contact is added once.
                                    if (!lookupKeys.contains(lookupKey))
                                    {
                                        lookupKeys.add(lookupKey);
                                        int nameColumn = contactDataCursor.getColumnIndex(projection[2]);
                                        String name = contactDataCursor.getString(nameColumn);
                                        int idColumn = contactDataCursor.getColumnIndex(projection[0]);
                                        Long id = contactDataCursor.getLong(idColumn);
                                        boolean isCommPortalContact = mRawContactUtils.isCommPortalContact(id);
                                        sLog.d("Name ", LogHasher.logHasher(name), " matched chatAddress ", LogHasher.logHasher(chatAddress));
                                        ContactName contactName = new ContactName(name, id, isCommPortalContact);
                                        contactNames.add(contactName);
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
                }

                // Sorted before caching, so cache hits and fresh queries return the same order.
                Collections.sort(contactNames, new ContactNameComparator());

                // Only cache the contact name if we haven't encountered any errors.
                if(!hasError)
                {
                    synchronized (ChatAddressUtils.sContactChatAddressNameMap)
                    {
                        sLog.d("add key: ", chatAddress, " with values", contactNames);
                        // An empty result is cached too. An address with no contact is not queried
                        // again until the next refresh replaces the map.
                        ChatAddressUtils.sContactChatAddressNameMap.put(chatAddress, contactNames);
                    }
                }
            }
        }

        return contactNames;
    }

    /**
     * Clear any caches that this utility class might use. This method auto throttles itself,
     * so it is quite acceptable to call regularly.
     */
    public void clearCaches()
    {
        sLog.d("clearCaches");
        long now = TimeUtils.currentTimeMillis();
        sLog.d("time now " + now + " sLastCacheClearTime " + sLastCacheClearTime);
        // Both the elapsed time and contacts permission are required. Without permission the
        // timestamp is left alone, so the next call tries again.
        if (now >= sLastCacheClearTime + MIN_CACHE_LENGTH_MS && mPermissionsHelper.haveContactPermissions(mContext))
        {
            // The timestamp is set before the background refresh runs, so further calls within the
            // minute are skipped even while that refresh is still in progress.
            sLastCacheClearTime = now;
            refreshChatAddressToNameCacheInNewThread();
        }
    }

    // Query parameters for the account and jid
    private interface JidLookupQuery
    {
        /**
         * SYNC1 is matched against "IMContact" and SOURCE_ID against the chat address, within the
         * CP user's account.
         */
        String SELECTION =
                ContactsContract.RawContacts.SYNC1 + "= ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.RawContacts.SOURCE_ID + " = ? ";
        String[] PROJECTION = new String[]{ ContactsContract.RawContacts.CONTACT_ID };
    }
}
