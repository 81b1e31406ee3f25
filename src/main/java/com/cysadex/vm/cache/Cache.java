package com.cysadex.vm.cache;

import android.database.Cursor;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Caches the message bodies for Voicemails, Faxes, Videomails and Reminders
 *
 * Holds weak references to the message bodies of the messages for which
 * the user may need to access the message body.
 *
 * Manages eviction of the file cache when the cache limit is reached.
 */
public class Cache
{
    private static final Logger sLog = new Logger(Cache.class);
    
    /**
     * This is the core cache of bodies, which is only kept up to date
     * when messageBody's are created.
     *
     * This means it may be out of date, in which case downstream processes
     * will correct this
     */
    private final HashMap<Long, WeakReference<MessageBody>> mCache = new HashMap<Long, WeakReference<MessageBody>>();

    private final long mMailboxId;
    private final CacheData mCacheData;
    private final CachePolicy mCachePolicy;
    private final CacheUtils mUtils;
    
    /**
     * The id of the message which must be preserved from deletion
     */
    private volatile long mMsgToPreserve = -1;

    Cache(long mailboxId, CacheData cacheData, CachePolicy cachePolicy, CacheUtils utils)
    {
        mMailboxId = mailboxId;
        mCacheData = cacheData;
        mCachePolicy = cachePolicy;
        mUtils = utils;
    }

    /**
     * Looks in the weak-reference map first, then falls back to the DB cache state. Throws
     * VVMMessageNotFoundException when the DB has no row for msgID. The returned body is only
     * weakly held here, so the caller's reference is what keeps it in the map.
     */
    public synchronized MessageBody getCacheEntry(long msgID, boolean isVideo) throws VVMMessageNotFoundException
    {
        sLog.d("getCacheEntry for: ", msgID);

        // try to get cached message from wherever it is.
        // if we have a cache entry it will be stored in the file system or memory

        MessageBody mb = null;
        // A present reference does not mean a live body. The referent may already have been
        // collected, which leaves mb null below.
        WeakReference<MessageBody> cachedRef = mCache.get(msgID);

        if (cachedRef != null)
        {
            sLog.d("have cachedRef");

            mb = cachedRef.get();

            if (mb == null)
            {
                sLog.d("Weak reference has expired - clear up the reference");

                // We still have an entry in the cache, but the object to which we had
                // a reference has been GC'd (because it isn't in active use).  Remove
                // the reference from the cache now it's invalid.
                mCache.remove(msgID);
            }
        }


        if (mb == null)
        {
            sLog.d("Didn't find body for msg ", msgID, " in the memory cache");

            // The file isn't already in memory.

            int cacheType = mCacheData.getCacheState(msgID);
            boolean isExternal = (cacheType == CacheData.STATE_CACHED_EXTERNAL);
            // Internal and external both count as cached. isExternal then chooses which path the
            // file is checked at.
            boolean isCached = (cacheType == CacheData.STATE_CACHED_INTERNAL || isExternal);

            if (isCached)
            {
                sLog.d("DB says file is cached");

                // The DB says that this file is cached. Check the file does exist.

                if (!isFileAccessible(msgID, isExternal, isVideo))
                {
                    sLog.i("Database says the file is cached but it's missing");

                    // The DB didn't know that this file was missing. Inform the DB.
                    mCacheData.onFileRemoved(msgID);
                    // Clearing isCached makes createMessageBody treat this as a fresh download. It
                    // removes any leftover files and picks a new path instead of reusing the stale
                    // one.
                    isCached = false;
                }
            }
            else if (cacheType == CacheData.STATE_NOT_CACHED)
            {
                sLog.d("The file isn't cached");

                // File isn't cached. make room for it

                makeRoomForNewFile();
            }

            // Create the entry

            mb = createMessageBody(msgID, isCached, isExternal, isVideo);
        }
        else
        {
            sLog.d("File is already in our in-memory cache");

            // The file *is* already in memory.  It looks like it's in the file system (the
            // existence of the in-memory-cache entry tells us this) but check the file system too.

            if (!mUtils.isFileAccessible(mb.getFile()))
            {
                // The in-memory entry can outlive its file. Here the DB is marked and the existing
                // body is pointed at a new path, so callers that hold this body keep working with
                // it.
                sLog.d("File not accessible - get new path");

                // The file isn't in the file system. Make sure the DB knows this.

                mCacheData.onFileRemoved(msgID);

                CachePolicy.FileInfo info = mCachePolicy.getPathForNewMessage(msgID, isVideo);

                mb.setFileInfo(info);
            }

            // else the file is where the db says it is.
        }
        return mb;
    }

    /**
     * Reads message data from the database and creates a message body object
     * based on the contents. The body is added to the cache.
     *
     * @param msgID
     * @return
     * @throws VVMMessageNotFoundException
     */
    private synchronized MessageBody createMessageBody(long msgID, boolean isCached, boolean isExternal, boolean isVideo)
            throws VVMMessageNotFoundException
    {
        // Runs inside the synchronized getCacheEntry. It is always reached with the DB row already
        // confirmed by getCacheState, so getMessageType should find the same row.
        sLog.d("createMessageBody for ID: ", msgID);

        File realFile;
        if (isCached)
        {
            sLog.d("File is cached, creating a MessageBody around the existing file");

            realFile = getFileForMessage(msgID, isExternal, isVideo);
        }
        else
        {
            sLog.d("File not cached, cleaning up any partial downloads");

            // Removes only the files for this media type, in both locations. For a videomail
            // fetched as audio, the video file is left alone.
            deleteCachedFiles(msgID, isVideo);

            // Get a new path to write the file to.

            CachePolicy.FileInfo fileInfo = mCachePolicy.getPathForNewMessage(msgID, isVideo);
            realFile = fileInfo.getPath();
            // The policy may pick the other storage than the caller passed. The body must be
            // created with the location actually chosen.
            isExternal = fileInfo.isExternal();
        }

        MessageBody newBody;
        // Type codes: 0 voicemail, 4 videomail, 2 fax, 3 reminder. A videomail requested without
        // video gets a Voicemail body for its audio part. An unknown type throws before anything
        // is put in the map.
        int type = mCacheData.getMessageType(msgID);

        // Message types: 0 = voicemail, 4 = videomail, 2 = fax, 3 = reminder
        if (type == MessagesColumns.TYPE_VM)
        {
            sLog.d("Message is a Voicemail");
            newBody = new Voicemail(mMailboxId, msgID, isExternal, realFile, isCached, mCacheData);
        }
        else if (type == MessagesColumns.TYPE_VIDEO)
        {
            sLog.d("Message is a Videomail");

            if (isVideo) {
                sLog.d("get the video");
                newBody = new Videomail(mMailboxId, msgID, isExternal, realFile, isCached, mCacheData);
            }
            else {
                sLog.d("just get audio");
                newBody = new Voicemail(mMailboxId, msgID, isExternal, realFile, isCached, mCacheData);
            }
        }
        else if (type == MessagesColumns.TYPE_FAX)
        {
            sLog.d("Message is a Fax");
            newBody = new Fax(mMailboxId, msgID, isExternal, realFile, isCached, mCacheData);
        }
        else if (type == MessagesColumns.TYPE_REMINDER)
        {
            sLog.d("Message is a Reminder");
            newBody = new Reminder(mMailboxId, msgID, isExternal, realFile, isCached, mCacheData);
        }
        else
        {
            sLog.e("Message is of unknown type " + type);
            throw new IllegalArgumentException("Unknown message type " + type);
        }

        // Add new MessageBody to cache

        mCache.put(msgID, new WeakReference<MessageBody>(newBody));

        return newBody;
    }

    public void markMessageInUse(long msgId) {
        sLog.d("markMessageInUse: ", msgId);
        // Only one message is preserved at a time, and a later call replaces the earlier id. -1
        // means none, which is also the "no candidate" value in getBestFileToDelete.
        mMsgToPreserve = msgId;
    }

    /**
     * Returns whether the file exists, and can be read from, at the location determined
     * by the info given.
     */
    private boolean isFileAccessible(long msgID, boolean isExternal, boolean isVideo)
    {
        File f = getFileForMessage(msgID, isExternal, isVideo);

        return mUtils.isFileAccessible(f);
    }

    private File getFileForMessage(long msgID, boolean isExternal, boolean isVideo)
    {
        return (isExternal ?
        		mCachePolicy.getExternalPath(msgID, isVideo) : mCachePolicy.getInternalPath(msgID, isVideo));
    }

    /**
     * Creates room to download a new file.
     *
     * Target is to reduce the cache size to (N - 1)
     */
    void makeRoomForNewFile()
    {
        // Decide how many files to keep before evicting some

        int numFilesToKeep = mCachePolicy.getNumberOfMessagesToCache() - 1;

        // Keeps one slot free for the file about to be downloaded. For example, a limit of 10
        // keeps 9. A limit of 0 gives -1, so eviction runs until nothing deletable is left.
        sLog.d("makeRoomForNewFile(), numberOfMessagesToKeep=", numFilesToKeep);

        deleteSurplusFiles(numFilesToKeep);
    }

    private void deleteSurplusFiles(int numFilesToKeep) {
        sLog.d("deleteSurplusFiles: ", numFilesToKeep);

        // Loop while we've still got too many cached files or we've run out of space.

        int num;
        // Stops only when both the count is within the limit and the disk has room, or when no
        // candidate is left. The disk check can force deletions even below the count limit.
        while ((num = mCacheData.getNumberOfCachedFiles()) > numFilesToKeep || !mCachePolicy.diskHasRoom())
        {
            sLog.d("We're over or at the cache limit, delete a file");

            long msgToDelete = mCacheData.getBestFileToDelete(mMsgToPreserve);
            // -1 covers an empty cache and also a cache whose only candidates are the preserved or
            // priority message. Without this break the loop would never end.
            if (msgToDelete == -1)
            {
                // Either noone is over the limit, or the thing which is over the limit is currently in use.
                sLog.d("Cache is empty, not deleting any more files");
                break;
            }

            sLog.i("Making room for a new message; num cached: ", num, " of ", numFilesToKeep);

            // Both media types are deleted because a videomail can have a video file and an audio
            // file for the same id. Each call also marks the message removed in the DB, which is
            // how the loop moves on.
            deleteCachedFiles(msgToDelete, true);
            deleteCachedFiles(msgToDelete, false);
        }
    }

    /**
     * Deletes the cached files for the message with the given mailbox and message ID.
     * Both the internal and the external file for the given media type are deleted.
     */
    public synchronized void deleteCachedFiles(long msgID, boolean isVideo)
    {
        sLog.i("Deleting message bodies of message ", msgID);

        boolean internalSuccess = false;
        boolean externalSuccess = false;

        try
        {
            // Delete the corresponding cached files.  Deletes the internal and 
            // external files for video and voicemail/fax.

            File f = mCachePolicy.getExternalPath(msgID, isVideo);
            // File.delete returns false when the file is absent. Since a body normally exists in
            // only one location, the warning below is expected in the ordinary case.
            externalSuccess = f.delete();
            sLog.d("Delete of external file was successful? ", externalSuccess);

            f = mCachePolicy.getInternalPath(msgID, isVideo);
            internalSuccess = f.delete();
            sLog.d("Delete of internal file was successful? ", internalSuccess);

            if (!internalSuccess || !externalSuccess)
            {
                sLog.w("Failed to delete cached file (", internalSuccess, ", ", externalSuccess, ")");
            }
        }
        finally
        {
            // Runs even if path lookup or delete throws. That way the DB and the memory map never
            // keep claiming a body that may be gone.
            mCacheData.onFileRemoved(msgID); // mark message in DB

            mCache.remove(msgID);  //Remove entry from internal cache
        }
    }

    /**
     * Deletes all the cached files for the message with the given message ID,
     * in both the internal and the external mailbox folders.
     *
     * @param msgID
     */
    public synchronized void deleteAllCachedFiles(long msgID)
    {
        // Unlike deleteCachedFiles, this matches by filename prefix. It therefore removes every
        // file for the id, whatever its media type or extension.
        sLog.i("Deleting all message bodies of message ", msgID);
        try
        {
            File intFolder = mCachePolicy.getInternalMailboxDir();
            deleteAllMessageFiles(intFolder, msgID);

            File extFolder = mCachePolicy.getExternalMailboxDir();
            deleteAllMessageFiles(extFolder, msgID);
        }
        finally
        {
            mCacheData.onFileRemoved(msgID); // mark message in DB

            mCache.remove(msgID);  //Remove entry from internal cache
        }
    }

    /**
     * Returns whether visual voicemail should auto-download more (new) messages.
     */
    public boolean shouldAutoDownloadMoreMessages()
    {
        boolean remotelyConnectedDeviceOwnsStorageVolume = mUtils.isStorageOwnedByPc();
        // For example, a limit of 5 with 5 new-or-priority bodies cached gives false. Read,
        // non-priority bodies do not block auto-download.
        boolean mDesiredMsgsBelowCacheSize = mCachePolicy.getNumberOfMessagesToCache() > mCacheData.getNumNewOrPriorityFilesCached();
        boolean spaceOnDevice = mCachePolicy.diskHasRoom();

        return !(remotelyConnectedDeviceOwnsStorageVolume) &&
        		mDesiredMsgsBelowCacheSize &&
               spaceOnDevice;
    }

    /**
     * Reconciles the files on disk to the files the database has a record of
     * - deletes files the database has no record of
     * - prunes the cache to the target size
     */
    public void reconcileDeletedFiles()
    {
        sLog.i("Reconciling the database and cache");
        
        HashSet<Long> internalIDs = new HashSet<Long>();
        HashSet<Long> externalIDs = new HashSet<Long>();

        // Gather which files the DB thinks are in which location
        Cursor c = mCacheData.getCachedFiles();
        // The cursor must expose _id and body_location. A body_location of nonzero is treated as
        // external, matching onFileDownloaded, which writes 1.
        int idIndex = c.getColumnIndex("_id");
        int locIndex = c.getColumnIndex("body_location");
        
        while (c.moveToNext())
        {
            long id = c.getLong(idIndex);

            // Workout whether this thinks this file is more likely to be in internal
            // or external storage.  Note that this indication might be wrong.
            boolean dbThinksExt = (c.getInt(locIndex) != MessagesColumns.BODY_LOCATION_INTERNAL);
            
            if (!dbThinksExt)
            {
                internalIDs.add(id);
            }
            else
            {
                externalIDs.add(id);
            }
        }
        // Closed before any files are deleted. Deletion only needs the gathered id sets.
        CloseableUtils.safeClose(c);
        
        // Delete any files which aren't in the DB
        deleteUnknownFiles(mCachePolicy.getInternalMailboxDir(), internalIDs);
        // An id listed only under the other location is deleted from this one. Such a body is
        // downloaded again when next needed.
        deleteUnknownFiles(mCachePolicy.getExternalMailboxDir(), externalIDs);
        
        // The number of cached messages might have changed.  Ensure the cache
        // is pruned to an appropriate size.
        
        deleteSurplusFiles(mCachePolicy.getNumberOfMessagesToCache());  
    }

    /**
     * Deletes files in the given folder which don't correspond to the IDs in the given HashSet.
     *
     * If a file is in the wrong location (internal instead of external or vice-versa), it will be
     * deleted, but will be redownloaded from the server when it's required.
     */
    void deleteUnknownFiles(File directoryToClean, HashSet<Long> idsOfAudioFilesToKeep)
    {
        // Filenames are taken as "<id>.<ext>". Any file whose id is in the set is kept, whatever
        // its extension, so audio and video files for a kept id both stay.
        sLog.d("Reconciling folder ", directoryToClean);

        // Loop over the folder, and compare the files we find to the IDs we're expecting to find.  If
        // we find a file that doesn't fit, delete it.

        String[] fileNames = directoryToClean.list();

        if (fileNames != null)
        {
            for (int i = 0; i < fileNames.length; i++)
            {
                String filename = fileNames[i];

                sLog.v("Examining file ", filename);

                int sep = filename.indexOf('.');

                try
                {
                    // "123.amr" gives 123. A name with no dot gives sep -1 and substring throws,
                    // while "abc.amr" fails to parse. Either way the file is logged and left on
                    // disk.
                    long idOnDisk = Long.parseLong(filename.substring(0, sep));

                    if (!idsOfAudioFilesToKeep.contains(idOnDisk))
                    {
                        File toDelete = new File(directoryToClean, filename);
                        sLog.d("Deleting file ", toDelete);
                        // The result of delete is ignored. A file that cannot be removed is simply
                        // met again on the next reconcile.
                        toDelete.delete();
                    }
                }
                catch (NumberFormatException | IndexOutOfBoundsException e)
                {
                    sLog.exception("Failed to parse name of file: " + filename + ", added by user??", e);
                }
            }
        }
    }

    /**
     * Deletes all the files in a folder, which correspond to the given message
     * and video message.
     *
     * @param directoryToClean
     * @param msgId
     */
    void deleteAllMessageFiles(File directoryToClean, long msgId)
    {
        // File.list returns bare names, so lastDirIndex is normally -1 and parsing starts at index
        // 0. "42.mp4" gives 42. Names without a dot or without a numeric id are logged and
        // skipped.
        sLog.d("Deleting ", msgId, ".*");

        // Loop over the folder and delete all files which have the corresponding msgId

        String[] fileNames = directoryToClean.list();

        if (fileNames != null)
        {
            for (int i = 0; i < fileNames.length; i++)
            {
                String filename = fileNames[i];

                sLog.v("Examining file ", filename);

                // Filename with directory prefix removed
                int lastDirIndex = filename.lastIndexOf(File.separator);
                
                int sep = filename.indexOf('.');

                try
                {
                    long idOnDisk = Long.parseLong(filename.substring(lastDirIndex + 1, sep));

                    if (idOnDisk == msgId)
                    {
                        File toDelete = new File(directoryToClean, filename);
                        sLog.d("Deleting file ", toDelete);
                        toDelete.delete();
                    }
                }
                catch (NumberFormatException | IndexOutOfBoundsException e)
                {
                    sLog.e("Failed to parse file: " + filename);
                }
            }
        }
    }
    /**
     * Clears the priority message, so it can be chosen for eviction again.
     */
    public void onUnsetPriorityMessage() {
    	mCacheData.onUnsetPriorityMessage();
    }

    /**
     * Marks taskId as the priority message, which eviction skips while any other candidate exists.
     */
    public void onSetPriorityMessage(long taskId) {
    	mCacheData.onSetPriorityMessageForDownload(taskId);
    }
}
