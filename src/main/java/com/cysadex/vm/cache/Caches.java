package com.cysadex.vm.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * This class is a factory for Cache objects. There should only be one of these in the process.
 */
public class Caches {
    private static final Logger sLog = new Logger(Caches.class);

    final private MailboxDBAdapter mDb;
    private final Context mContext;
    private final CacheUtils mUtils;
    private final Executor mExecutor;
    private final StorageBroadcastReceiver mStorageBroadcastReceiver;

    /**
     * Guarded by this object's lock; all access goes through the synchronized methods.
     */
    private final HashMap<Long, Cache> mCaches =
            new HashMap<Long, Cache>();


    public Caches(Context context,
                  MailboxDBAdapter db,
                  CacheUtils utils,
                  Executor executor) {
        mDb = db;
        mContext = context;
        mUtils = utils;
        mExecutor = executor;

        // Register to receive notifications that external storage has become
        // available
        IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // The receiver stays registered until shutdown, which finalize also calls.
        mStorageBroadcastReceiver = new StorageBroadcastReceiver(this);
        context.registerReceiver(mStorageBroadcastReceiver, storageFilter);
    }

    /**
     * Finds a cache for the required mailbox in the cache map.
     *
     * @param mailboxId The ID of the mailbox to get a cache for
     * @return The cache object from the map, or null if there is none
     */
    public synchronized Cache findCache(long mailboxId) {
        return mCaches.get(mailboxId);
    }

    /**
     * Finds a cache for the required mailbox in the cache map. If a cache can not be found,
     * this method will create a new one and store it in the map.
     *
     * @param mailboxId The ID of the mailbox to get a cache for
     * @return The cache object just created or obtained from the map
     */
    public synchronized Cache findOrCreateCache(long mailboxId) {
        // Already holding the lock, and Java locks are reentrant, so lookup and insert happen
        // atomically and each mailbox id gets at most one Cache.
        Cache cache = findCache(mailboxId);
        if (cache == null) {
            sLog.i( "Creating a new cache for mailbox ", mailboxId);
            // CachePolicy throws IllegalArgumentException for a mailbox with no database row, in
            // which case nothing is put in the map.
            cache = new Cache(mailboxId,
                              new CacheData(mDb, mailboxId),
                              new CachePolicy(mDb, mailboxId, mContext, mUtils),
                              mUtils);
            mCaches.put(mailboxId, cache);
        }
        return cache;
    }

    /**
     * Return a list of all the caches
     * @return a list of caches
     */
    public synchronized List<Cache> getAllCaches() {
        sLog.d("getAllCaches");
        ArrayList<Cache> result = new ArrayList<Cache>();
        // try-with-resources closes the cursor even if creating a cache throws.
        try (final Cursor mailboxes = mDb.getAllMailboxes()) {
            final int idColumn = mailboxes.getColumnIndex("_id");

            while (mailboxes.moveToNext()) {
                sLog.d("next item");
                // Every listed mailbox gets a cache, so after this call the map has an entry for
                // each; entries for mailboxes no longer listed are not removed here.
                result.add(findOrCreateCache(mailboxes.getLong(idColumn)));
            }
        }

        return result;
    }

    /**
     * Deletes the cache directories of any mailboxes which are no longer known
     * about.
     * This allows for deletion of any old, unwanted cache data which is no longer
     * referenced by the current database.
     */
    public void deleteOldCaches() {
        // Not synchronized; this touches only the database and the disk, never the cache map.
        sLog.i("Removing any out of date cache directories");

        // Collect the numbers of all mailboxes still in the database
        Cursor mbxCursor = mDb.getAllMailboxes();
        HashSet<String> mboxList = new HashSet<String>();

        if (mbxCursor != null) {
             final int numberColumn = mbxCursor.getColumnIndex("number");

            while (mbxCursor.moveToNext()) {
                String number = mbxCursor.getString(numberColumn);
                sLog.v("Found mailbox ", number);
                mboxList.add(number);
            }
            mbxCursor.close();
        }

        // Now check the cache directories
        File[] dirs = {
                mUtils.getExternalCacheDir(mContext),
                mContext.getCacheDir()
        };

        for (File dir : dirs) {
            if (dir != null) {

                sLog.d("Looking for missing mailboxes in ", dir);
                String[] children = dir.list();
                if (children != null) {
                    for (String child : children) {
                        // A child whose name matches a current mailbox number is kept; any other
                        // directory under either cache root is deleted, while plain files are left
                        // alone.
                        if (!mboxList.contains(child)) {
                            File mboxDir = new File(dir, child);

                            if (mboxDir.isDirectory()) {
                                sLog.d("Deleting unknown mailbox ", child);
                                File toDelete = new File(dir, child);
                                try {
                                    // The rm process is not waited for, so deletion may continue
                                    // in the background while the loop moves on.
                                    mUtils.deleteDirAndContents(toDelete);
                                } catch (IOException e) {
                                    sLog.exception("Exception while trying to delete " + toDelete, e);
                                }
                            }
                        }
                    }
                }
            } else {
                sLog.d("Cache root not present, skipping");
            }
        }
    }

    /**
     * Cause the cache to take some action that is intended to reconcile any differences in the actual
     * state of the cache with what is expected, for example when files have been deleted from disk.
     *
     * The work is run on the executor.
     */
    public void reconcileAllCaches() {
        // Runs on the executor so the caller returns at once; stale directories are removed before
        // each remaining cache reconciles its files.
        mExecutor.execute(() -> {
            sLog.i("Reconciling caches");
            deleteOldCaches();

            for (Cache cache : getAllCaches()) {
                sLog.d("Reconciling cache: ", cache);
                cache.reconcileDeletedFiles();
            }
        });
    }

    /**
     * Tidies up any existing cache data and mailboxes with status different
     * from the actual caching status and cleans up any cache data that's no longer
     * needed.
     *
     * @param readOnly True if the media is read only, false if it supports writing
     */
    public void onMediaMounted(boolean readOnly) {
        // Handle the broadcast received when the media is mounted
        sLog.i("Media was mounted");
        // Read-only media can't be written, and reconciliation deletes files, so it is skipped.
        if (!readOnly) {
            sLog.d("Media is writable");

            reconcileAllCaches();
        }
    }

    public void shutdown() {
        sLog.i("Shutting down Caches ", this);
        // After this, media-mounted broadcasts no longer trigger reconciliation.
        mContext.unregisterReceiver(mStorageBroadcastReceiver);
    }

    /**
     * Unregister the broadcast receiver when the factory is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }
}
