package com.cysadex.engine;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.cysadex.log.Logger;

import java.util.ArrayList;

/**
 * Class to handle requests to add, update, delete information to and from the address book
 */
public class BatchOperation {
    private ArrayList<ContentProviderOperation> mOperations;
    private final String mName;
    private final ContentResolver mResolver;
    private final int mBatchSize;
    private static final Logger sLog = new Logger(BatchOperation.class);

    public BatchOperation(ContentResolver resolver, String name) {
        // Default threshold is 400 queued operations.
        this(resolver, name, 400);
    }

    public BatchOperation(ContentResolver resolver, String name, int batchSize) {
        mResolver = resolver;
        mName = name;
        mOperations = new ArrayList<>();
        mBatchSize = batchSize;
    }

    /**
     * Return the current number of queued operations.
     * @return size of queue
     */
    public int size() {
        return mOperations.size();
    }

    /** Execute if we're over the threshold.
     *
     */
    public void maybeExecute() {
        // The comparison is strict, so with the default of 400 a flush happens only once 401
        // operations are queued.
        if (mOperations.size() > mBatchSize) {
            execute();
        }
    }

    /**
     * Queue up a ContentProviderOperation for later execution
     * @param arg ContentProviderOperation
     */
    public void add(ContentProviderOperation arg) {
            mOperations.add(arg);
    }

    /**
     * Apply all queued operations, then clear the queue. This is either explicitly requested by the
     * caller or triggered by maybeExecute() once the queue exceeds the batch size.
     */
    public void execute() {
        sLog.v("execute");

        if (!mOperations.isEmpty()) {
            sLog.d("updating ", mName, " data ", mOperations.size(), " operations");

            try {
                // All queued operations go to the contacts authority in one applyBatch call.
                mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
                sLog.i("updating ", mOperations.size(), " ", mName, " data succeeded");
            } catch (OperationApplicationException | RemoteException e) {
                sLog.exception("storing " + mOperations.size() + " " + mName + " data failed", e);
            }

            // The queue is cleared whether or not the batch succeeded. Failed operations are
            // dropped after being logged, not retried.
            mOperations.clear();
        }
    }
}
