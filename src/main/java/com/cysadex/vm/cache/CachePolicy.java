package com.cysadex.vm.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.StatFs;

import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.log.Logger;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.io.File;

/**
 * A cache policy object contains the policy for a single mailbox.
 * It encapsulates the logic for determining how files should be stored and how many messages
 * should be cached.  An instance of this object is needed for any operations on a particular
 * cache, for example downloading a file, saving a file or checking the free space.
 *
 * The files stored by the cache are stored in a mailbox-dependent directory.  The directory name
 * is the mailbox number.  If external cache storage is available, it should be used, otherwise
 * internal cache storage should be used. This object determines which storage is in use and
 * constructs the appropriate path.
 *
 */
public class CachePolicy {
    private static final Logger sLog = new Logger(CachePolicy.class);

    /**
     * Cap on messages cached per mailbox; getNumberOfMessagesToCache returns either this value or
     * 0, never anything in between.
     */
    public static final int NUM_MESSAGES_TO_CACHE = 100;

    final private MailboxDBAdapter mDb;
    final private long mMailboxId;
    final private String mNumber;

    final private Context mContext;
    final private CacheUtils mUtils;

    // The minimum free space allowed.
    private static final long MIN_FREE_SPACE = 9600000;

    /**
     * Constructor, sets up  the cache policy object
     *
     * @param db A reference to the database
     * @param mailboxId The ID of the mailbox this policy is for
     * @param context The context for the service
     * @param utils Utilities
     */
    public CachePolicy(MailboxDBAdapter db, long mailboxId,
                       Context context, CacheUtils utils) {
        // The mailbox number is read once, below, and then fixed for the life of this object, so
        // directory names never follow later changes to the database row.
        mDb = db;
        mContext = context;
        mUtils = utils;
        mMailboxId = mailboxId;

        /* Look up the mailbox number */
        Cursor mbxCursor = mDb.getMailboxData(mMailboxId);
        // The cursor is closed on every path, including when the constructor throws for a missing
        // mailbox.
        try {
            if (mbxCursor.moveToFirst()) {
                // The mailbox number becomes the directory name under both cache roots, e.g.
                // number "1234" gives <cacheDir>/1234.
                mNumber = mbxCursor.getString(mbxCursor.getColumnIndex("number"));
            } else {
                // Throwing here means a CachePolicy never exists without a mailbox number, so
                // every path method can rely on mNumber being set.
                throw new IllegalArgumentException("Can't create a cache for a non-existent mailbox "
                                                   + mailboxId);
            }
        } finally {
            mbxCursor.close();
        }
    }

    /**
     * Work out how many messages this policy wants to cache
     * @return The target number of messages to cache
     */
    public int getNumberOfMessagesToCache() {

        sLog.d("Working out the correct number of voicemails to cache");

        int num = 0;

        try
        {
            // The row is re-read on every call, so a change to the class of service takes effect
            // the next time this runs.
            Cursor mbxCursor = mDb.getMailboxData(mMailboxId);
            try {
                if (mbxCursor.moveToFirst()) {
                    // Only a stored value of exactly 1 allows caching; any other value, including
                    // 0, means nothing is cached.
                    boolean cosAllowsCache = mbxCursor.getInt(
                            mbxCursor.getColumnIndex("cos_allow_cache")) == 1;
                    if (cosAllowsCache) {
                        num = CachePolicy.NUM_MESSAGES_TO_CACHE;
                    } else {
                        sLog.i("CoS doesn't allow message caching");
                    }
                } else {
                    sLog.w("Mailbox data for id ", mNumber, " not found, cache 0 messages");
                }
            } finally {
                mbxCursor.close();
            }
        }
        catch (StaleDataException e) {
            sLog.w("Unexpectedly got StaleDataException getting number of message to cache - assume 0");
        }

        return num;
    }

    /**
     * Get the internal path for a file of the specified type
     * @param messageId The ID of the message
     * @param wantVideo if video should be returned, otherwise audio
     * @return The internal path for the file
     */
    public File getInternalPath(long messageId, boolean wantVideo) {
        // Internal and external paths share the same file name; only the root directory differs.
        return getPath(getInternalMailboxDir(), messageId, wantVideo);
    }

    /**
     * Get the external path for a file of the specified type
     * @param messageId The ID of the message
     * @param wantVideo if video should be returned, otherwise audio
     * @return The external path for the file
     */
    public File getExternalPath(long messageId, boolean wantVideo) {
        return getPath(getExternalMailboxDir(), messageId, wantVideo);
    }

    /**
     * Get the external directory for a mailbox number.
     *
     * @return the external directory associated with this cache policy
     */
    public File getExternalMailboxDir() {
        // Context.getExternalCacheDir returns null when external storage is unavailable, and the
        // resulting File is then just the mailbox number with no root.
        return new File(mUtils.getExternalCacheDir(mContext), mNumber);
    }

    /**
     * Get the internal directory for a mailbox number.
     *
     * @return the internal directory associated with this cache policy
     */
    public File getInternalMailboxDir() {
        return new File(mContext.getCacheDir(), mNumber);
    }

    /**
     * Get the full file name for a mailbox message. This is of the form
     * {@code <mailboxDir>/<messageId>.<extension>}
     *
     * @param mailboxDir The directory of the mailbox
     * @param messageId The ID of the message to produce a file name for
     * @param wantVideo if video should be returned, otherwise audio
     * @return the file name
     */
    private File getPath(File mailboxDir, long messageId, boolean wantVideo)
    {
        // Stays 0 when the message has no file data row, which falls through to the wav extension.
        int messageType=0;
        Cursor msgCursor = mDb.getMessageFileData(messageId);
        try
        {
            if (msgCursor.moveToFirst()) {
                sLog.d("cursor contains value");
                messageType = msgCursor.getInt(
                    msgCursor.getColumnIndex("type"));
            }
        } finally {
            msgCursor.close();
        }

        String ext;

        // Message type 4 is a video message
        if (messageType == MessagesColumns.TYPE_VIDEO)
        {
            sLog.d("Message is a video");
            // A video message can have two stored files with the same base name, the mp4 and a wav
            // for its audio, chosen by wantVideo.
            if (wantVideo)
            {
                sLog.d("Getting the video path");
                ext="mp4";
            }
            else
            {
                sLog.d("Getting the audio path");
                ext="wav";
            }
        }

        // Message type 2 is a fax
        else if (messageType == MessagesColumns.TYPE_FAX)
        {
            sLog.d("Message is a fax");
            ext="pdf";
        }

        else
        {
            sLog.v("Message is not a fax or video, assuming its payload is a wav");
            ext="wav";
        }

        // Example: message 42 of type 4 gives <mailboxDir>/42.mp4 with wantVideo true and
        // <mailboxDir>/42.wav with wantVideo false; a fax gives 42.pdf.
        String path = mailboxDir.getPath() + File.separator + messageId
                + "." + ext;

        File file = new File(path);
        sLog.d("Storage path for message ", messageId, " is ", file);
        return file;
    }

    /**
     * Get the base path for a voicemail file.
     * This method works out whether the file should be returned
     * in the internal or external storage area depending on whether the
     * external storage is available.
     *
     * Callers should check that the directories exist before they attempt to create the file.
     *
     * @param messageId The ID of the message to return a path for
     * @param wantVideo if video should be returned, otherwise audio
     * @return A FileInfo object containing a File representing the path to the file
     */
    public FileInfo getPathForNewMessage(long messageId, boolean wantVideo) {
        sLog.d("getPathForNewMessage");
        FileInfo info = new FileInfo();
        File result;

        // The choice is made per call, so one message may be placed internally now and externally
        // later; FileInfo records which was chosen so the cache data can track it.
        if (newFilesShouldBeStoredExternally()) {
            info.setExternal(true);
            result = getExternalPath(messageId, wantVideo);
        } else {
            info.setExternal(false);
            result = getInternalPath(messageId, wantVideo);
        }
        info.setPath(result);

        return info;
    }


    /**
     * Check if new files should be stored externally.
     *
     * @return true if new files should be stored externally, false otherwise
     */
    private boolean newFilesShouldBeStoredExternally() {
        return mUtils.isExternalStorageAvailable();
    }

    /**
     * Check if the valid storage location (as defined by where new files should
     * be stored) has sufficient free space.
     *
     * @return true if there is sufficient free space, false otherwise.
     */
    public boolean diskHasRoom() {
        File mailboxDir;
        // Checks the same storage that getPathForNewMessage would pick, so the space check matches
        // where the next file goes.
        if (newFilesShouldBeStoredExternally()) {
            sLog.v("Getting free space on external device");
            mailboxDir = getExternalMailboxDir();
        } else {
            sLog.v("Getting free space on internal device");
            mailboxDir = getInternalMailboxDir();
        }

        // The mailbox directory may not exist yet; getStatFs walks up to a directory that StatFs
        // accepts.
        StatFs f = getStatFs(mailboxDir);
        long freeBlocks = f.getAvailableBlocks();
        long blockSize = f.getBlockSize();
        // Example: 2,000 free blocks of 4,096 bytes gives 8,192,000 bytes, which is below the
        // minimum, so this returns false.
        long free = (freeBlocks * blockSize);
        sLog.v("Blocks available: ", freeBlocks, ", block size: ", blockSize,
               ", ", free, " free");
        // Strictly greater: exactly 9,600,000 free bytes counts as not enough room.
        return free > MIN_FREE_SPACE;
    }

    /**
     * Work out the correct StatFs to use for a given path location (a path on the
     * external or internal storage). If the path can't be used, its parent
     * directories are tried in turn.
     *
     * @param path The location of the file to find the StatFs for. This is assumed to be a File
     *           object that points at one of the cache storage directories.
     *
     * @return the StatFs for the system, or null if the path is null
     */
    private StatFs getStatFs(File path) {
        while (true) {
            try {
                // When StatFs rejects the path, the parent is tried next; the loop ends with null
                // once getParentFile runs out of parents.
                return path != null ? new StatFs(path.getPath()) : null;
            } catch (Exception e) {
                path = path.getParentFile();
            }
        }
    }

    /**
     * FileInfo is a package visible class used to encapsulate the return value of
     * getPathForNewMessage
     */
    static class FileInfo {
        private boolean mExternal;
        private File mPath;

        /**
         * Sets whether the path is external or not
         */
        void setExternal(boolean isExtenal) {
            mExternal = isExtenal;
        }

        /**
         * Returns true if the path will resolve to a location in external storage
         */
        boolean isExternal() {
            return mExternal;
        }

        /**
         * Sets the path to the file
         */
        void setPath(File path) {
            mPath = path;
        }

        /**
         * Returns the path
         */
        File getPath() {
            return mPath;
        }
    }
}
