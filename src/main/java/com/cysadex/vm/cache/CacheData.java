package com.cysadex.vm.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.interfaces.MessagesColumns;

/**
 * Implementation of the methods used to get data about messages currently in the cache from the DB
 */
public class CacheData
{
    private static final Logger sLog = new Logger(CacheData.class);

    private final MailboxDBAdapter mDb;
    private final long mMailboxId;
    
    /**
     * Values returned by getCacheState. They are derived from body_downloaded and body_location,
     * not stored in the DB.
     */
    public static final int STATE_NOT_CACHED = 1;
    public static final int STATE_CACHED_INTERNAL = 2;
    public static final int STATE_CACHED_EXTERNAL = 3;
    
    /**
     * The current priority message: this is a message which should never be purged until all other
     * messages have been purged.
     */
    private volatile long mPriorityMessage = -1;

    public CacheData(MailboxDBAdapter db, long mailboxId) {
        mDb = db;
        mMailboxId = mailboxId;
    }

    /**
     * Update the DB with the knowledge that a message body has been removed from disk.
     *
     * This in turn will cause the database to mark the message as missing
     *
     * @param msgID
     */
    public void onFileRemoved(long msgID)
    {
        // Only body_downloaded is cleared. body_location keeps its old value, which getCacheState
        // ignores while body_downloaded is not 1.
        sLog.d("Mark message ", msgID, " as missing");
         
        ContentValues msg = new ContentValues();
        msg.put("body_downloaded", Integer.valueOf(0));
        mDb.updateMessage(msgID, msg);
    }

    /**
     * Update the DB with the knowledge that a message has been downloaded
     *
     * @param msgID
     */
    public void onFileDownloaded(long msgID, boolean isExternal)
    {
        // Sets both columns together, so getCacheState sees a location that matches the download.
        // Body location: 1 = external, 0 = internal.
        sLog.d("Mark message ", msgID, " as cached");
        
    	// Update the database as it now contains a full message info
    	ContentValues msg = new ContentValues();

        msg.put("body_downloaded", 1);
        // Body location: 1 = external, 0 = internal
        msg.put("body_location", isExternal ? MessagesColumns.BODY_LOCATION_EXTERNAL : MessagesColumns.BODY_LOCATION_INTERNAL);
        
    	mDb.updateMessage(msgID, msg);
    }

    /**
     * Read the database to get the number of messages for which an audio or video file has been downloaded.
     *
     * @return the number of messages with an audio or video file
     */
    public int getNumberOfCachedFiles()
    {
        Cursor c = mDb.getAllMsgsWithFile(mMailboxId);
        
        int count;
        
        // A null cursor is counted as an empty cache, so eviction loops see 0 and stop on the
        // count condition.
        if (c == null)
        {
            count = 0;
        }
        else
        {
            count = c.getCount();
        }
        
        CloseableUtils.safeClose(c);
        
        sLog.d("Database records there are ", count, " cached files");
        
        return count;
    }
    
    /**
     * Read the database to find out which files are new, or are priority files, and add the
     * result to the count of new messages, to work out whether we ought to download another message.
     */
    public int getNumNewOrPriorityFilesCached() {
        // Adds exactly one when a priority message is set and its body is present in the DB. A
        // priority id with no DB row counts as not cached.
        int result =  mDb.getNewMsgsWithFileCount(mMailboxId);
        
        // If there's an extra priority file that doesn't count as new, add that to the count.
        if (mPriorityMessage != -1 &&
            isFileCached(mPriorityMessage))
        {
            result++;
        }
        
        return result;
    }
    
    /**
     * Find the best message file to delete.  This is based on the following criteria, in
     * order of importance:
     * - messages in folder 1 are deleted last
     * - read messages are deleted before unread ones
     * - older messages are deleted before newer ones
     *
     * @param msgToPreserve If set, this message won't be deleted
     * 
     * @returns the best message to delete, or -1 if there is none.
     */
    public long getBestFileToDelete(long msgToPreserve)
    {
        // Prioritise unread messages for deletion last.
        String sortOrder = "(folder=1)," +
        					"(read=0)," +
							"date";
        
        // Ascending sort on the boolean terms puts false first. So the order is: not in folder 1,
        // then read before unread, then oldest date first. For example, an old read message
        // outside folder 1 heads the list.
        Cursor c = mDb.getAllMsgsWithFile(mMailboxId, sortOrder);

        long messageToDelete = -1;

        if (msgToPreserve != -1) {
        	sLog.d("Message marked as in use: ", msgToPreserve);
        }
        
        // Are there any files?
        if (c != null && c.moveToFirst())
        {
            sLog.d("There are ", c.getCount(), " cached files");

            int idIndex = c.getColumnIndex("_id");

            // on the ordering above, the head is the best candidate for deletion
            messageToDelete = c.getLong(idIndex);  

            sLog.d("Comparing ", messageToDelete, " to ", msgToPreserve);

            // If this matches with the message currently playing or being requested, skip it...
            if (messageToDelete == msgToPreserve)
            {
                // Switch to the next message, if there are any messages left.  
                
                if (c.moveToNext())
                {
                    sLog.d("Skip message marked as in use: ", msgToPreserve);
                    
                    messageToDelete = c.getLong(idIndex);
                }
                else
                {
                    sLog.d("In use file was only one to delete, skipping ", msgToPreserve);
                    
                    messageToDelete = -1;
                }
            }
            
            sLog.d("Comparing ", messageToDelete, " to ", mPriorityMessage);
            
            // If this is the priority message, skip it as long as there are other messages available.
            if (messageToDelete == mPriorityMessage) {
                // Switch to the next message, if there are any messages left.  
                
                if (c.moveToNext())
                {
                    sLog.d("Found second best message to delete");
                    
                    messageToDelete = c.getLong(idIndex);

                    // The in-use message may sort directly after the priority message.
                    if (messageToDelete == msgToPreserve)
                    {
                        messageToDelete = c.moveToNext() ? c.getLong(idIndex) : -1;
                    }
                }
                else
                {
                    sLog.d("Skipping priority message, no files found to delete");
                    
                    // The only message is priority. We'd better not delete it.
                    messageToDelete = -1;
                }
            }
            
            sLog.d("The best file to delete is ", messageToDelete);
        }
        else
        {
            sLog.d("There are no files in the cache");
            
            // No files in the cache
            messageToDelete = -1;
        }
        
        CloseableUtils.safeClose(c);
        
        return messageToDelete;
    }

    /**
     * The current state of the cache for a specified message.  There are either no files
     * present, or there is an internal or an external file.
     */
    public int getCacheState(long msgID) throws VVMMessageNotFoundException
    {
        sLog.d("Working out the state of the cache for message ", msgID);
        
        int toReturn = STATE_CACHED_INTERNAL;
        
        Cursor c = mDb.getMessageFileData(msgID);

        if (c == null || !c.moveToFirst())
        {
            CloseableUtils.safeClose(c);
            throw new VVMMessageNotFoundException();
        }
        else
        {
            sLog.d("DB entry found");

            // Only body_downloaded == 1 counts as cached. Any other value, including 0 from
            // onFileRemoved, means not cached.
            int bodyDownloaded = c.getInt(c.getColumnIndex("body_downloaded"));
            
            // If the file is downloaded, work out whether it's internal or external.
            if (bodyDownloaded == 1)
            {
                sLog.d("File downloaded");

                int fileLocation = c.getInt(c.getColumnIndex("body_location"));

                // Any body_location other than 1 is read as internal.
                if (fileLocation == MessagesColumns.BODY_LOCATION_EXTERNAL)
                {
                    sLog.d("File on external storage");
                    toReturn = STATE_CACHED_EXTERNAL;
                }
                else
                {
                    sLog.d("File on internal storage");
                    toReturn = STATE_CACHED_INTERNAL;
                }
            }
            else
            {
                sLog.d("File not cached");
                toReturn = STATE_NOT_CACHED;
            }
        }
        
        CloseableUtils.safeClose(c);
        
        return toReturn;
    }
    
    /**
     * Return whether the file for a given message is cached
     * 
     * @param msgID the message to check
     * @returns whether the file is cached
     */
    private boolean isFileCached(long msgID)
    {
        // A message with no DB row counts as not cached, rather than propagating the exception.
        boolean result = false;

        try
        {
            int cachedState = getCacheState(msgID);
            result = (cachedState == STATE_CACHED_EXTERNAL ||
                      cachedState == STATE_CACHED_INTERNAL);
        }
        catch (VVMMessageNotFoundException e)
        {
        }
        
        return result;
    }

    /**
     * Read the database to find the type of a message.
     * 
     * @param msgID
     * @return the message type
     * @throws VVMMessageNotFoundException
     */
    public int getMessageType(long msgID) throws VVMMessageNotFoundException
    {
        // try-with-resources closes the cursor on every path, including the throw. A null cursor
        // is allowed as a resource and is not closed.
        try (Cursor c = mDb.getMessageFileData(msgID);) {
            if (c == null || !c.moveToFirst()){
                throw new VVMMessageNotFoundException();
            }
            return c.getInt(c.getColumnIndex("type"));
        }
    }

    /**
     * The caller owns the returned cursor and must close it. reconcileDeletedFiles does this with
     * safeClose.
     */
    public Cursor getCachedFiles() {
    	return mDb.getAllMsgsWithFile(mMailboxId);
    }

    public void onSetPriorityMessageForDownload(long priorityMessage) {
        sLog.d("Setting the priority message to ", priorityMessage);
        mPriorityMessage = priorityMessage;
    }
    
    public void onUnsetPriorityMessage() {
        // Unset priority message - no restrictions on deleting files.
        sLog.d("Unsetting the priority message");
        // -1 never matches a real message id, so no row is skipped as priority.
        mPriorityMessage = -1;
    }
}
