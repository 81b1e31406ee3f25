package com.cysadex.vm.io;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One RandomAccessFile per path, shared by a writer and readers. It keeps separate read and write
 * positions and a use count, and closes when the count reaches zero.
 */
public class ReadWriteFile
{
    private static final Logger sLog = new Logger(ReadWriteFile.class);
    /**
     * Keys are held weakly. An entry can vanish once its File key is unreachable, after which the
     * next request for that path opens a new instance.
     */
    private static final Map<File, ReadWriteFile> mOpenFiles = Collections.synchronizedMap(
            new WeakHashMap<File, ReadWriteFile>());


    private final RandomAccessFile mFile;
    private boolean mClosed;
    /**
     * Number of resources using this file (readers, writer).
     */
    private int mUseCount = 1;
    private long mReadPos;
    private long mWritePos;
    private final File mPath;

    /**
     * Files are opened via getReadWriteFile.
     */
    private ReadWriteFile(File path) throws FileNotFoundException
    {
        mPath = path;
        // Creates missing parent directories. "rw" mode then creates the file itself if it is
        // absent.
        mPath.getParentFile().mkdirs();
        mFile = new RandomAccessFile(path, "rw");
    }

    public static ReadWriteFile getReadWriteFile(File path) throws FileNotFoundException
    {
        // Holding the map lock makes lookup, increment and create one step, so concurrent callers
        // for one path share an instance.
        synchronized (mOpenFiles)
        {
            ReadWriteFile existing = mOpenFiles.get(path);
            if (existing != null)
            {
                try
                {
                    sLog.d("Attempting to increment use count on ", existing);
                    existing.incrementUseCount();
                }
                catch (FileClosedException e)
                {
                    sLog.d("File was closed, we'll have to reopen");
                    existing = null;
                }
            }

            if (existing == null)
            {
                sLog.d("(Re)opening ReadWriteFile for ", path);
                existing = new ReadWriteFile(path);
                mOpenFiles.put(path, existing);
            }

            return existing;
        }
    }

    public synchronized void incrementUseCount() throws FileClosedException
    {
        if (mClosed)
        {
            sLog.i("Can't increment use count, file is closed");
            throw new FileClosedException("Can't increment use count on closed file");
        }

        sLog.d("Incrementing use count of file ", this, " from ", mUseCount, " to ", (mUseCount + 1));
        mUseCount++;
    }

    public synchronized void decrementUseCountAndCloseIfUnused() throws IOException
    {
        sLog.d("Decrementing use count of file ", this, " from ", mUseCount, " to ", (mUseCount - 1));
        // Each getReadWriteFile call must be matched by one decrement. For example, a writer plus
        // one reader gives count 2, and the second decrement closes the file.
        if (--mUseCount <= 0)
        {
            sLog.i("Use count non-positive, closing file");
            mClosed = true;
            // The close takes the mFile lock so it cannot interleave with a read or write, which
            // hold that lock instead of this.
            synchronized (mFile)
            {
                CloseableUtils.safeClose(mFile);
            }
        }
    }

    public synchronized int getUseCount()
    {
        return mUseCount;
    }

    public File getPath()
    {
        return mPath;
    }

    public void write(int b) throws IOException
    {
        synchronized (mFile)
        {
            initWrite();
            mFile.write(b);
            finishWrite();
        }
    }

    private void finishWrite() throws IOException
    {
        // The RandomAccessFile has a single file pointer. It is copied out here so reads cannot
        // disturb the next write position.
        mWritePos = mFile.getFilePointer();
    }

    private void initWrite() throws IOException
    {
        // Every write seeks first, because a read may have moved the shared file pointer.
        mFile.seek(mWritePos);
    }

    public void write(byte[] b) throws IOException
    {
        synchronized (mFile)
        {
            initWrite();
            mFile.write(b);
            finishWrite();
        }
    }

    // Writes to the file starting at the write pointer. Leaves the write pointer pointing after
    // the last byte written.
    public void write(byte[] b, int start, int len) throws IOException
    {
        synchronized (mFile)
        {
            initWrite();
            mFile.write(b, start, len);
            finishWrite();
        }
    }

    // Reading is done from the read pointer.
    public int read(byte[] buf) throws IOException
    {
        return read(buf, 0, buf.length);
    }

    // Reads up to len bytes into buf at start. Returns the number of bytes read or -1 at the
    // end of the file.
    // Reading is done from the read pointer. After the read has been done, the read pointer
    // points at the byte after the last one that was read.
    public int read(byte[] buf, int start, int len) throws IOException
    {
        // The bounds are checked against the buffer only. For example, start 100 with len 4,000 on
        // a 4,096-byte buffer gives 4,100 and is rejected.
        if (start + len > buf.length)
        {
            throw new IllegalArgumentException(
                    "Asked to read past end of buffer: offset: " + start + " length: " + len);
        }
        synchronized (mFile)
        {
            mFile.seek(mReadPos);

            // Do the read
            int amountRead = mFile.read(buf, start, len);

            // Update the read pointer
            mReadPos = mFile.getFilePointer();

            return amountRead;
        }
    }


    public long getReadPointer()
    {
        synchronized (mFile)
        {
            return mReadPos;
        }
    }

    public long getWritePointer()
    {
        synchronized (mFile)
        {
            return mWritePos;
        }
    }

    /**
     * The position is an int, so only offsets up to Integer.MAX_VALUE can be set here. A read
     * position past the end makes reads return -1.
     */
    public void readSeek(int pos)
    {
        synchronized (mFile)
        {
            mReadPos = pos;
        }
    }

    /**
     * A write position past the end extends the file on the next write.
     */
    public void writeSeek(int pos)
    {
        synchronized (mFile)
        {
            mWritePos = pos;
        }
    }

    /**
     * @return The current size of the file in bytes.
     */
    public long length() throws IOException
    {
        synchronized (mFile)
        {
            return mFile.length();
        }
    }

    /**
     * Set the size of the file.
     *
     * @param newLength The new length of the file, in bytes.
     */
    public void setLength(long newLength) throws IOException
    {
        synchronized (mFile)
        {
            // The stored read and write positions are not adjusted. After shrinking, they may
            // point past the new end.
            mFile.setLength(newLength);
        }
    }

    public synchronized boolean isClosed()
    {
        return mClosed;
    }

    @Override
    public String toString()
    {
        return "ReadWriteFile:" + mPath.getPath();
    }
}
