package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.ManagedCursor;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.log.RollingLogFile;
import com.cysadex.util.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility to manage merged contacts
 */
public class ContactMergeManager {
  /**
   * Represents a unique key for a contact
   */
  private static class Key {
    // The name of the contact
    private String name;

    // The raw contact id of the contact
    private final long id;

    // The potential chat addresses of the contact
    private Set<String> chatAddresses;

    /**
     * Only the id is fixed at construction. The name and chat addresses stay null until updateName
     * and updateChat are called, and callers do this before indexing the key.
     */
    public Key(Contact contact) {
      id = contact.getRawContactID();
    }

    /**
     * Whether the contact passed in has the same name as the current key info
     */
    public boolean isNameValid(Contact contact) {
      // A null name and an empty name count as the same, so switching between them does not
      // trigger a re-merge.
      String contactName = contact.getFullName();
      return (Strings.isEmpty(name) && Strings.isEmpty(contactName)) ||
             (name != null && name.equals(contactName));
    }

    /**
     * Replace the name info with that from the contact
     */
    public void updateName(Contact contact) {
      this.name = contact.getFullName();
    }

    /**
     * Whether the contact passed in has the same potential chat addresses as
     * the key stores
     */
    public boolean isChatValid(Context context, Contact contact) {
      // Null and empty sets count as equal. Otherwise, equal size plus every new address being
      // present means the two sets hold the same addresses.
      Set<String> addresses = contact.getPotentialChatAddresses(context);
      if ((chatAddresses == null || chatAddresses.isEmpty()) &&
          (addresses == null || addresses.isEmpty())) {
        // Both are empty
        return true;
      } else if (chatAddresses == null || addresses == null) {
        // One of the two is null
        return false;
      } else if (chatAddresses.size() != addresses.size()) {
        // They are different sizes
        return false;
      } else {
        // Check the chat addresses are the same
        for (String address : addresses) {
          if (!chatAddresses.contains(address)) {
            return false;
          }
        }
        return true;
      }
    }

    /**
     * Replace the chat address info with that from the contact
     */
    public void updateChat(Context context, Contact contact) {
      this.chatAddresses = contact.getPotentialChatAddresses(context);
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("<MergeKey: ");
      // Name and addresses go through LogHasher and are not appended directly.
      builder.append(LogHasher.logHasher(name)).append(":");
      builder.append(id).append(":");
      builder.append(LogHasher.logHasher(chatAddresses)).append(">");
      return builder.toString();
    }
  }

  // Map of ID -> (ID -> State)
  private final Map<Long, Map<Long, Integer>> mExceptions = new HashMap<>();
  // Map of ID -> Key
  private final Map<Long, Key> mContacts = new HashMap<>();
  // Index of names
  private final Map<String, Set<Key>> mNameIndex = new HashMap<>();
  // Index of chat addresses
  private final Map<String, Set<Key>> mChatIndex = new HashMap<>();
  // Handler performing ops 
  private Handler mHandler = null;

  private static final Logger sLog = new Logger(ContactMergeManager.class);
  private final RollingLogFile mLog;
  private final ContentResolver mResolver;
  private final Context mContext;
  private final ContentObserver mObserver;

  // Projection to use when querying for aggregation exceptions
  private static final String[] AGGREGATION_PROJECTION = new String[] {
    AggregationExceptions.TYPE,
    AggregationExceptions.RAW_CONTACT_ID1,
    AggregationExceptions.RAW_CONTACT_ID2,
  };

  // Projection to use when querying for raw contacts
  private static final String[] RAW_CONTACTS_PROJECTION = new String[] {
    RawContacts._ID,
  };

  /**
   * Create a merge manager for the specified context
   *
   * @param context to use to manage merge state
   */
  public ContactMergeManager(Context context) {
    sLog.i("Creating merge manager");
    mContext = context;
    mLog = ContactManager.getRollingLogFile(context);

    final String name = "ContactMergeManager";

    // Start up a handler thread to process query requests
    new Thread(name) {
      @Override
      public void run() {
        Looper.prepare();

        // The Handler is created on this thread, so it binds to this thread's Looper. Every post
        // and every observer callback on mHandler therefore runs here, and all the maps below are
        // only touched from this thread.
        synchronized (ContactMergeManager.this) {
          mHandler = new Handler();
          ContactMergeManager.this.notifyAll();
        }

        Looper.loop();
      }
    }.start();

    // Wait until the handler has been created before continuing
    synchronized (this) {
      // mHandler is used right after this loop, so the constructor blocks until the thread has
      // published it. An interrupt only causes another wait.
      while (mHandler == null) {
        try {
          this.wait();
        } catch (InterruptedException e) {
          // Just try again
        }
      }
    }

    // Create a content observer to detect changes to the aggregation
    // exceptions
    mResolver = mContext.getContentResolver();
    mObserver = new ContentObserver(mHandler) {
      @Override
      public void onChange(boolean selfChange) {
        onChange(selfChange, null);
      }

      @Override
      public void onChange(boolean selfChange, Uri uri) {
        sLog.d("Notified of updated aggregations: ", uri);
        performAggregationsQuery();
      }
    };

    // The initial queries are posted rather than run inline so that they also run on the handler
    // thread, ordered before any later onContactsUpdated work.
    mHandler.post(() -> {
      // Register for changes to the Aggregations table on the handler thread
      mResolver.registerContentObserver(AggregationExceptions.CONTENT_URI, true, mObserver);

      // Perform an initial query to load up any current aggregations and raw contacts
      sLog.i("Updating aggregations on initial launch with uri: ",
             AggregationExceptions.CONTENT_URI);
      performAggregationsQuery();
      performRawContactsQuery();
    });
  }

  /**
   * Update the state based on the supplied change to the Aggregation Exception
   *
   * @param cursor to use to update the merge state
   */
  private void updateException(Cursor cursor) {
    // Column indexes follow AGGREGATION_PROJECTION: 0 is TYPE, 1 is RAW_CONTACT_ID1, 2 is
    // RAW_CONTACT_ID2.
    long id1 = cursor.getLong(1);
    long id2 = cursor.getLong(2);
    int type = cursor.getInt(0);

    // Ignore entries that refer to the same contact
    if (id1 == id2) {
      return;
    }

    Map<Long, Integer> m1 = mExceptions.get(id1);
    Map<Long, Integer> m2 = mExceptions.get(id2);
    // Exceptions are stored in both directions, so a lookup from either id finds the pair.
    // TYPE_AUTOMATIC means no exception, so the pair is dropped, and an inner map left empty is
    // removed. mExceptions therefore holds only ids that have at least one pair.
    if (type != AggregationExceptions.TYPE_AUTOMATIC) {
      if (m1 == null) {
        m1 = new HashMap<Long, Integer>();
        mExceptions.put(id1, m1);
      }
      if (m2 == null) {
        m2 = new HashMap<Long, Integer>();
        mExceptions.put(id2, m2);
      }
      m1.put(id2, type);
      m2.put(id1, type);
    } else {
      if (m1 != null) {
        m1.remove(id2);
        if (m1.isEmpty()) {
          mExceptions.remove(id1);
        }
      }
      if (m2 != null) {
        m2.remove(id1);
        if (m2.isEmpty()) {
          mExceptions.remove(id2);
        }
      }
    }
  }

  /**
   * Perform a query on the Aggregations table, and update the merge state
   * based on the results
   */
  private void performAggregationsQuery() {
    try (Cursor cursor = ManagedCursor.query(mResolver,
                                             AggregationExceptions.CONTENT_URI,
                                             AGGREGATION_PROJECTION)) {
      if (cursor != null) {
        int count = 0;
        while (cursor.moveToNext()) {
          updateException(cursor);
          count++;
        }
        mLog.log("Found: ", count, " aggregation exceptions");
      }
    }
  }

  /**
   * Perform a query on the RawContacts table, and update which contacts are
   * registered
   */
  private void performRawContactsQuery() {
    try (Cursor cursor = ManagedCursor.query(mResolver,
                                             RawContacts.CONTENT_URI,
                                             RAW_CONTACTS_PROJECTION)) {
      if (cursor != null) {
        Set<Long> raws = new HashSet<Long>(cursor.getCount());
        while (cursor.moveToNext()) {
          raws.add(cursor.getLong(0));
        }
        mLog.log("Found: ", raws.size(), " raw contacts");

        // Keys whose raw contact no longer exists are dropped.
        Set<Long> ids = new HashSet<Long>(mContacts.keySet());
        ids.removeAll(raws);

        // removeKeys passes a null batch, so only the in-memory indexes change and no provider
        // writes are made for contacts that are already gone.
        removeKeys(ids);
      }
    }
  }

  /**
   * Merge the contact with the same name. The BatchOperation will be updated
   * with whatever changes need to be made to the contact aggregation state.
   */
  private void mergeName(Key key, BatchOperation batch) {
    // If the name is empty, we can't do any merging
    if (Strings.isEmpty(key.name)) {
      return;
    }

    // The key merges with every key already in the set before it is added itself. With three
    // contacts named the same, the third gets KEEP_TOGETHER with the first two. The first contact
    // only creates the set.
    Set<Key> set = mNameIndex.get(key.name);
    if (set == null) {
      // Create a new set
      set = new HashSet<Key>();
      mNameIndex.put(key.name, set);
    } else {
      // Go through and merge with the same name
      merge(set, key.id, batch);
    }
    set.add(key);
  }

  /**
   * Remove the specified contact
   */
  private void removeName(Key key, BatchOperation batch) {
    // This must run with the old name still in key.name, otherwise the wrong set is searched.
    Set<Key> set = mNameIndex.get(key.name);
    if (set == null) {
      // Nothing to do
      return;
    }

    // Remove the contact from the set
    set.remove(key);
    // With a null batch, the key is removed from the index only and no un-merge operations are
    // queued.
    if (set.isEmpty()) {
      // Remove the set from the index
      mNameIndex.remove(key.name);
    } else if (batch != null) {
      // Do the aggregation un-merges
      unmerge(set, key.id, batch);
    }
  }

  /**
   * Merge the contact with those that have the same potential chat address(es).
   * The BatchOperation will be updated with whatever changes need to be made to
   * the contact aggregation state.
   */
  private void mergeChats(Key key, BatchOperation batch) {
    // For each chat address, search with it, and then store it within the index
    for (String address : key.chatAddresses) {
      // Ignore empty strings
      if (Strings.isEmpty(address)) {
        continue;
      }

      // If two contacts share several addresses, merge runs once per address. Later runs are
      // skipped as "already present" because mergeOp updates mExceptions straight away.
      Set<Key> set = mChatIndex.get(address);
      if (set == null) {
        // Create a new set
        set = new HashSet<Key>();
        mChatIndex.put(address, set);
      } else {
        // Go through and merge with the same chat addresses
        merge(set, key.id, batch);
      }
      set.add(key);
    }
  }

  /**
   * Remove the specified contact
   */
  private void removeChats(Key key, BatchOperation batch) {
    // Remove the whole thing from all the chat addresses
    for (String address : key.chatAddresses) {
      // Key has no equals or hashCode override, so remove only matches the exact instance held in
      // mContacts.
      Set<Key> set = mChatIndex.get(address);
      if (set == null) {
        // Nothing to do
        continue;
      }

      // Remove the contact from the set
      set.remove(key);
      if (set.isEmpty()) {
        // Remove the set from the index
        mChatIndex.remove(address);
      } else if (batch != null) {
        // Do the aggregation un-merges
        unmerge(set, key.id, batch);
      }
    }
  }

  /**
   * Merge the contact with ID 'id' with every contact in set
   */
  private void merge(Set<Key> set, long id, BatchOperation batch) {
    mergeOp(set, id, batch, AggregationExceptions.TYPE_KEEP_TOGETHER);
  }

  /**
   * Un-merge the contact with ID 'id' with every contact in set
   */
  private void unmerge(Set<Key> set, long id, BatchOperation batch) {
    mergeOp(set, id, batch, AggregationExceptions.TYPE_AUTOMATIC);
  }

  /**
   * Perform a merge / un-merge operation
   */
  private void mergeOp(Set<Key> set, long id, BatchOperation batch, int type) {
    // Get the current state for the first ID
    Map<Long, Integer> m = mExceptions.get(id);

    if (set.isEmpty()) {
      mLog.log("No matching contacts to merge with: ", id);
    }

    // Perform the change for each item within the set
    for (Key key : set) {
      // Load the current state for this contact
      Integer n = null;
      if (m != null) {
        n = m.get(key.id);
      }

      // Get the key information for the key we are merging with - this may
      // be different to the key information passed in, which is snapshot
      // information from when the contact was last changed. Only use this
      // in log statements, and not to check for validity, so it doesn't
      // really matter if it is stale.
      Key key_mergewith = mContacts.get(id);

      // Skip this item if it is marked as keep separate
      if (n != null && n == AggregationExceptions.TYPE_KEEP_SEPARATE) {
        // Nothing to do as we want to keep them separated here
        mLog.log("Ignoring merge of A: ", key, " and B: ", key_mergewith,
                 "(", id, ") - as marked separate");
        continue;
      }

      // Skip this item if it is already correctly set
      if (n != null && n == type) {
        // Nothing to do as we are in the correct state
        mLog.log("Ignoring merge of A: ", key, " and B: ", key_mergewith,
                 "(", id, ") - already present");
        continue;
      }

      // Don't try to merge / unmerge with yourself
      if (key.id == id) {
        mLog.log("Ignoring merge of A: ", key, " and B: ", key_mergewith,
                 "(", id, ") - identical");
        continue;
      }

      String text = (type == AggregationExceptions.TYPE_AUTOMATIC) ? "unmerged" : "merged";
      mLog.log("Set merge of A: ", key, " and B: ", key_mergewith, "(", id, ") to: ",
               type, " - ", text);

      // Set the exception between the two
      setException(key.id, id, type, batch);

      // The cached state is updated as soon as the operation is queued, before the batch executes,
      // so later keys in the same update see it. It uses the same two-way, empty-map-pruned layout
      // as updateException.
      Map<Long, Integer> m2 = mExceptions.get(key.id);
      if (type == AggregationExceptions.TYPE_AUTOMATIC) {
        if (m != null) {
          m.remove(key.id);
          if (m.isEmpty()) {
            mExceptions.remove(id);
          }
        }
        if (m2 != null) {
          m2.remove(id);
          if (m2.isEmpty()) {
            mExceptions.remove(key.id);
          }
        }
      } else {
        if (m == null) {
          m = new HashMap<Long, Integer>();
          mExceptions.put(id, m);
        }
        if (m2 == null) {
          m2 = new HashMap<Long, Integer>();
          mExceptions.put(key.id, m2);
        }
        m.put(key.id, type);
        m2.put(id, type);
      }
    }
  }

  /**
   * Add an operation to the batch that sets the aggregation exception type
   * between the two raw contacts specified.
   */
  public static void setException(long id1, long id2, int type, BatchOperation batch) {
    ContentProviderOperation.Builder b =
        ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
    ContentValues values = new ContentValues();
    values.put(AggregationExceptions.RAW_CONTACT_ID1, id1);
    values.put(AggregationExceptions.RAW_CONTACT_ID2, id2);
    values.put(AggregationExceptions.TYPE, type);
    b.withValues(values);
    // Applying the batch fails unless the update matches exactly one row.
    b.withExpectedCount(1);
    batch.add(b.build());
  }

  /**
   * Remove all the specified IDs from the various collections
   */
  private void removeKeys(Collection<Long> ids) {
    int cnt = 0;
    for (Long id : ids) {
      Key key = mContacts.get(id);
      if (key == null) {
        continue;
      }
      // A null batch cleans up the index only; see removeName.
      removeName(key, null);
      removeChats(key, null);
      cnt++;
      mContacts.remove(id);
    }
    sLog.i("Removed ", cnt, " contact merge entries");
  }

  /**
   * Invoked when the contacts are updated
   */
  public void onContactsUpdated(final List<Long> deleted, final Contact[] contacts) {
    // All work runs on the handler thread. Deleted contacts are removed before the modified ones
    // are merged, so a deleted contact is never chosen as a merge partner.
    mHandler.post(() -> {
        // SQLite problems are caught here.
        try {
          // Mark the contacts as deleted
          mLog.log("Updating merge state for: ", contacts.length, " modified contacts and ",
              deleted.size(), " deleted contacts");
          removeKeys(deleted);

          BatchOperation batch = new BatchOperation(mResolver, "merge contact");

          for (Contact contact : contacts) {
            // Don't claim to handle contacts without raw contact ID
            Long id = contact.getRawContactID();
            if (id == null) {
              // The batch is still given a chance to flush for contacts that are skipped.
              batch.maybeExecute();
              continue;
            }

            Key key = mContacts.get(id);
            if (key == null) {
              // New contact
              sLog.v("Initial merge update for: ", contact);
              key = new Key(contact);
              mContacts.put(key.id, key);

              key.updateName(contact);
              key.updateChat(mContext, contact);
              mergeName(key, batch);
              mergeChats(key, batch);
            } else if (key.isNameValid(contact) && key.isChatValid(mContext, contact)) {
              // No need to change anything
              sLog.v("No merge update for: ", contact);
            } else {
              // Need to unmerge the contact from the current
              // set, and merge it with the correct set.
              mLog.log("Invalidation merge update for: ", contact);
              // Removal must come before the update, because removeName and removeChats find the
              // sets using the key's old name and addresses.
              removeName(key, batch);
              removeChats(key, batch);

              key.updateName(contact);
              key.updateChat(mContext, contact);
              mergeName(key, batch);
              mergeChats(key, batch);
            }

            // Attempt to commit the changes if they're getting too big
            batch.maybeExecute();
          }

          // Perform any final op
          int size = batch.size();
          mLog.log("Executing: ", size, " merge batch operations");
          batch.execute();
          mLog.log("Executed: ", size, " merge batch operations");
        } catch (final SQLiteException se) {
          // Only SQLiteException is caught. Other exceptions propagate on the handler thread.
          sLog.exception("Hit exception applying contact changes: ", se);
          // Reload the cached exceptions so they match what the provider actually holds.
          mExceptions.clear();
          performAggregationsQuery();
        }
    });
  }
}
