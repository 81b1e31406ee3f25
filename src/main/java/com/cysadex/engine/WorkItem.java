package com.cysadex.engine;

import android.content.Intent;

import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;

import org.apache.http.NoHttpResponseException;

/**
 * Instances of this class represent work items, which are run by a mailbox
 * thread using the {@link WorkRequestManager}.
 *
 * Each {@link WorkItem} is responsible for some piece of work the mailbox
 * thread should do.
 *
 * When reallyRun() throws exceptions which indicate that the mailbox thread
 * needs to drop all other work, or back off, or recover the user's password,
 * this class rethrows those exceptions up to run(), whose callers are
 * responsible for handling them correctly.
 */
public abstract class WorkItem {

    ///////////////////////////////////////////////////////////////////////////
    // Member variables
    ///////////////////////////////////////////////////////////////////////////

    /** The mailbox thread in which this WorkItem is running. */
    protected final MailboxSyncThread mMailboxSyncThread;

    /** The work request manager for the mailbox thread, which is used by all
     * work items. */
    protected final WorkRequestManager mWorkRequestManager;

    /** The name of this work item. */
    protected final String mName;

    /** The logger for this work item. */
    protected final Logger mLog;

    /** The engine's context. */
    protected final EngineContext mContext;

    /** The ID of the mailbox on which this work item runs. */
    protected final long mMailboxId;

    /** This work item represents a single bit in the Flags field for the
     * mailbox with mailboxID mMailboxID.  run() only calls reallyRun() if the
     * work item's bit is set in the flags passed to it. */
    protected final long mFlag;

    /**
     * The flags to be set following the execution of this work item.
     */
    private final long mNextFlags;

    /**
     * The number of the mailbox which this work item runs against. Used for
     * raising errors.
     */
    private final String mMailboxNumber;

    /**
     * EnumSet containing all the categories of customer data that this work item
     * manipulates, for use with the Work in Progress Android feature.
     */
    private final EnumSet<WorkItem.WorkItemCategories> mCategories;

    /**
     * Each constant's ordinal indexes mCategoriesInProgressCount and its position in the broadcast
     * list. Reordering or inserting constants changes both.
     */
    public enum WorkItemCategories
    {
        CONTACTS,
        DIALER,
        CALL_LIST,
        MEETINGS,
        MESSAGES,
        CALL_MANAGER,
        TRASH,
        SETTINGS;

        // Simple getter for our in progress count
        private int getInProgressCount(WorkRequestManager workRequestManager)
        {
            // This does not lock anything itself. The caller holds the lock on the count array.
            return workRequestManager.mCategoriesInProgressCount[this.ordinal()];
        }

        // Simple setter for our in progress count, including some defensive
        // coding to prevent underflow
        private void decreaseProgressCountByOne(WorkRequestManager workRequestManager)
        {
            // Clamps at zero, so a decrease without a matching increase leaves the count at 0.
            if (workRequestManager.mCategoriesInProgressCount[this.ordinal()] > 0) {
                workRequestManager.mCategoriesInProgressCount[this.ordinal()] = workRequestManager.mCategoriesInProgressCount[this.ordinal()] - 1;
            }
        }

        // Simple setter for our in progress count
        private void increaseProgressCountByOne(WorkRequestManager workRequestManager)
        {
            workRequestManager.mCategoriesInProgressCount[this.ordinal()] = workRequestManager.mCategoriesInProgressCount[this.ordinal()] + 1;
        }
    };

    /**
     * This sizes the per-category array that is broadcast.
     */
    public static final int NUM_CATEGORIES = WorkItemCategories.values().length;

    ///////////////////////////////////////////////////////////////////////////
    // Entry points called from WorkRequestManager.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * If the work item's flag is set in the given flags, runs reallyRun()
     * to do whatever work the work item defines.
     *
     * Exceptions thrown by reallyRun() are generally propagated to the caller;
     * the user of the WorkItem should take the appropriate action, or maybe
     * have reallyRun() handle the exception. One exception to this is if it
     * throws a {@link VVMRequestIncompleteException} - this simply indicates
     * we need to run another work item as well.
     *
     * Callers are responsible for handling:
     * - TryLaterException, InterruptedIOException: thrown because the thread
     *   must back off.
     * - RetryNowException: thrown because the session was killed and the work
     *   should be retried.
     * - VVMBadCredentialsException: thrown because the user's credentials are
     *   no good and the engine needs to re-authenticate.
     * - ResyncException: thrown because the thread needs to re-do its initial
     *   sync.
     *
     * The return value is the flags returned by reallyRun() (or the input
     * flags if this work item's flag is not set), plus the preconfigured next
     * flags.
     * @param flagsThatShouldRun The flags that are set for this mailbox, and we should run.
     * @return The new set of flags to run
     * @throws TryLaterException
     * @throws InterruptedIOException
     * @throws VVMBadCredentialsException
     * @throws ResyncException
     */
    long run(long flagsThatShouldRun) throws VVMBadCredentialsException, RetryNowException, TryLaterException, InterruptedIOException, ResyncException {
        long newFlags = flagsThatShouldRun;

        // Thread.interrupted() clears the interrupt status. The check happens before the flag
        // test, so an interrupted thread backs off even when this item would not run.
        if (Thread.interrupted())
        {
            mLog.i("Thread was interrupted");
            throw new InterruptedIOException();
        }

        // If this item's bit is not set, the input flags come back unchanged and mNextFlags is not
        // added.
        if ((mFlag & flagsThatShouldRun) != 0)
        {
            mLog.d("Run");

            try
            {
                newFlags = reallyRun(newFlags);
            }
            catch (VVMRequestIncompleteException e)
            {
                // reallyRun threw, so newFlags is still the input, with this item's bit set. The
                // item therefore runs again, along with the flags the exception asks for.
                long requiredFlags = e.getSyncFlags();
                mLog.w("Request failed but continuing with the loop with flags : " + requiredFlags);
                newFlags |= requiredFlags;
            }
            mLog.d("Adding preconfigured next flags " + mNextFlags);
            // The next flags are added whenever the item ran, including after an incomplete
            // request. For example, with mFlag 0x2, input 0x6, doWork returning 0 and next flags
            // 0x8, reallyRun gives 0x4 and run returns 0xC.
            newFlags |= mNextFlags;
        }

        return newFlags;
    }

    /**
     * Runs this job and deals with the will of god.  Returns what the new set of flags should be -\-
     * that is, the same set with bits (including this one) set and reset as appropriate.
     */
    protected long reallyRun(long flagsThatShouldRun) throws TryLaterException, RetryNowException, InterruptedIOException, VVMBadCredentialsException, ResyncException, VVMRequestIncompleteException
    {
        // Clear this work item's flag from the flags passed in.
        long flagsThatShouldNotRun = flagsThatShouldRun & ~mFlag;
        // This stays 0 when a caught exception is absorbed (cache full, maybe-upgrade), so the bit
        // is cleared and nothing is re-added.
        long flagsThatShouldRunAgain = 0;

        // Catch order matters: SocketTimeoutException is an InterruptedIOException and
        // NoHttpResponseException is an IOException. Both must be caught before their supertypes
        // so they get their own handling.
        try
        {
            // Call the WorkItem's own logic to go do its work. The return value is the set of flags that should be
            // run next (whether they're already set or not)
            flagsThatShouldRunAgain = trackAndDoWork();
        }
        catch (SocketTimeoutException e) // Common -\- try actually handling it
        {
            mLog.e("Socket timeout");
            ErrorsIntent.get().raiseEASError(mContext, mMailboxId, mMailboxNumber, e);
            throw new TryLaterException();
        }
        // Treat an InterruptedIOException as an interruption and propagate it.
        catch (InterruptedIOException e)
        {
            mLog.exception("interrupted IO", e);
            throw e;
        }
        // An interrupted connection is propagated as an interruption.
        catch (NoHttpResponseException e)
        {
            mLog.i("COMET interrupted ? NoHttpResponseException");
            throw new InterruptedIOException();
        }
        // Any other network error - just try again later.
        catch (IOException e)
        {
            logIOException(e);
            throw new TryLaterException();
        }
        catch (VVMDataCorruptException e)
        {
            // This overload always throws TryLaterException, so control never reaches the final
            // return.
            processException(e);  // don't return
        }
        // If the credentials are no good, we have to bail out of the work item
        // and let run() deal with the exception.
        catch (VVMBadCredentialsException e)
        {
            mLog.w("PIN/password/Token no good");
            throw e;
        }
        // If the login retry limit has been exceeded, the easiest thing to do
        // is to notify the user in the same way as other bad credentials cases.
        catch (VVMLoginRetryExceededException e)
        {
            mLog.w("Login retry limit exceeded");
            throw new VVMBadCredentialsException();
        }
        catch (VVMRequestIncompleteException e)
        {
            throw e;
        }
        catch (VVMSessionExpiredException e)
        {
            // On respin, the returned flags still include this item's bit, so it runs again. With
            // no flags, the session is logged out and RetryNowException is thrown.
            return processException(e, flagsThatShouldRun);
        }
        catch (VVMCacheFullException e)
        {
            // Clear the get-bodies flag from the remaining flags.
            mLog.i("Cache full");
            // This exception does not escape. This item's bit and bit 4 are cleared and no new
            // flags are added.
            flagsThatShouldNotRun &= ~MailboxSyncThread.FLAG_GET_BODIES;
        }
        catch (VVMMaybeUpgradeException e)
        {
            mLog.e("Need to upgrade application");
            // After raising the error, control falls through, so the item's bit is cleared without
            // any exception reaching run().
            ErrorsIntent.get().raiseOutOfDateError(mContext, mMailboxId, mMailboxNumber);
        }
        catch (VVMException e)
        {
            processException(e);
        }

        mLog.d("Finished work item, removing flag ", mFlag, ", adding ", flagsThatShouldRunAgain);

        // For example, with input 0x6, mFlag 0x2 and doWork returning 0x1, the result is 0x5.
        return flagsThatShouldNotRun | flagsThatShouldRunAgain;
    }

    // Tracks this WorkItem as doing work in its categories, informing the OS using sticky intents
    private long trackAndDoWork() throws IOException, VVMException
    {
        // The count is incremented before the work and decremented in finally, so counts stay
        // balanced whether doWork returns or throws.
        updateCategoryCountAndBroadcast(true);

        try
        {
            return doWork();
        }
        finally
        {
            updateCategoryCountAndBroadcast(false);
        }

    }

    // Updates all set categories in mCategoriesInProgressCount by one, and then broadcasts this
    // information
    private void updateCategoryCountAndBroadcast(boolean increaseCountByOne)
    {
        // Locking the shared array serializes count updates and broadcasts across all work items
        // using this manager.
        synchronized (mWorkRequestManager.mCategoriesInProgressCount)
        {
            // The loop below sets every element, so no entry is left null.
            Boolean[] categoriesIHaveOpenWorkIn = new Boolean[WorkItem.NUM_CATEGORIES];

            for (WorkItemCategories category : this.mCategories)
            {
                if (increaseCountByOne)
                {
                    mLog.d("Starting WorkItem in " + category + " - increase category counts");
                    category.increaseProgressCountByOne(mWorkRequestManager);
                }
                else
                {
                    mLog.d("Finishing WorkItem in " + category + "- decrease category counts");
                    category.decreaseProgressCountByOne(mWorkRequestManager);
                }
            }

            for (WorkItemCategories category : WorkItemCategories.values())
            {
                if (category.getInProgressCount(mWorkRequestManager) == 0)
                {
                    mLog.d("Not doing work in category " + category);
                    categoriesIHaveOpenWorkIn[category.ordinal()] = false;
                }
                else
                {
                    mLog.d("Doing work in category " + category);
                    categoriesIHaveOpenWorkIn[category.ordinal()] = true;
                }
            }

            Intent workInProgressIntent = formDoingWorkIntent(categoriesIHaveOpenWorkIn);

            // The broadcast is sticky, so later receivers get the latest state. It is sent on
            // every start and finish.
            mContext.sendStickyBroadcast(workInProgressIntent);
        }
    }

    // Forms the intent used to inform the OS that we are doing work in progress
    private Intent formDoingWorkIntent(Boolean[] arrayOfCategoriesIAmDoingWorkIn)
    {
        String commaSeparatedListOfCategoriesWithWork = Strings.convertArrayToCommaDelimitedString(arrayOfCategoriesIAmDoingWorkIn);

        Intent returnIntent = new Intent();
        returnIntent.setAction("com.cysadex.cp.Gamma.DOING_WORK");
        returnIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
        returnIntent.putExtra("com.cysadex.cp.Gamma.WorkItemCategories", commaSeparatedListOfCategoriesWithWork);

        return returnIntent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Default exception handling methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Logs the exception and raises an error unless the thread was interrupted.
     * @param e
     */
    protected void logIOException(IOException e) {
        mLog.e("IO exception", e);

        // Thread.interrupted() clears the interrupt status, so an interrupted thread skips the
        // error but still surfaces as TryLaterException from reallyRun.
        if (!Thread.interrupted()){
            ErrorsIntent.get().raiseEASError(mContext, mMailboxId, mMailboxNumber, e);
        }
    }

    /** Logs out, notifies user, and throws an exception instructing the caller to throttle
     * their retries. @throws TryLaterException*/
    protected void processException(VVMDataCorruptException e) throws TryLaterException {
        mLog.exception("Corrupt data exception", e);

        ErrorsIntent.get().raiseEASError(mContext, mMailboxId, mMailboxNumber, e);

        // The session passed is the one carried by the exception. The remaining arguments are the
        // reason followed by label and value pairs.
        mWorkRequestManager.getSession().logout(
            e.getSession(), "JSON Error", "Work Item", mName, "Type",
            e.getClass().getSimpleName(), "Type", e.getMessage());

        throw new TryLaterException();
   }

    /** Processes a {@link VVMSessionExpiredException}.
     * If the exception provides any sync flags, they are added to the given flags and returned.
     * Otherwise, logs out and throws a {@link RetryNowException}.
     * @throws RetryNowException if the exception provides no sync flags and the session was logged out
     * @return The flags to continue running with */
    protected long processException(VVMSessionExpiredException e, long flags) throws RetryNowException {
        mLog.i("Handling session expired exception");

        long requiredFlags = e.getSyncFlags();
        // Zero flags means the session must be dropped and the work retried. Non-zero flags respin
        // without logging out.
        if (requiredFlags == 0)
        {
            mLog.i("Session expiry exception and no new flags, killing session");
            mWorkRequestManager.getSession().logout(
                e.getSession(), "Session Expired", "Work Item", mName, "Type",
                e.getClass().getSimpleName(), "Type", e.getMessage());
            throw new RetryNowException();
        }
        else
        {
            mLog.i("Session expiry exception says to respin with new flags");
            return flags | requiredFlags;
        }
    }

    /** Raises an EAS error, and throws a TryLaterException */
    protected void processException(VVMException e) throws TryLaterException {
        mLog.exception("Generic VVM exception", e);
        ErrorsIntent.get().raiseEASError(mContext, mMailboxId, mMailboxNumber, e);
        throw new TryLaterException();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initialization and work methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a work item with its <code>mName</code> set according to the
     * <code>name</code> parameter.
     *
     * @param context               this engine's context
     * @param mailboxId             see {@link #mMailboxId}
     * @param mailboxNumber         see {@link #mMailboxNumber}
     * @param name                  see {@link #mName}
     * @param flag                  the bit in the Flags field of the mailbox
     *                              with mailboxId <code>mailboxId</code>
     *                              associated with the work item being
     *                              created.
     * @param nextFlags             see {@link #mNextFlags}
     * @param mailboxSyncThread     see {@link #mMailboxSyncThread}
     * @param workRequestManager    see {@link #mWorkRequestManager}
     */
    WorkItem(EngineContext context,
             long mailboxId,
             String mailboxNumber,
             String name,
             long flag,
             long nextFlags,
             MailboxSyncThread mailboxSyncThread,
             WorkRequestManager workRequestManager)
    {
        this.mName = name;
        mLog = new Logger(name, mailboxNumber);
        mContext = context;
        mMailboxId = mailboxId;
        mMailboxNumber = mailboxNumber;
        mFlag = flag;
        mNextFlags = nextFlags;
        mMailboxSyncThread = mailboxSyncThread;
        mWorkRequestManager = workRequestManager;
        // This is a virtual call from the constructor, so subclass fields are not yet initialized.
        // Implementations must not depend on instance state.
        mCategories = getWorkItemCategories();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Work item implementation methods
    ///////////////////////////////////////////////////////////////////////////

    // Called via our run() method. Not to be called directly.
    //
    // Implementations should raise any error if something has gone wrong, and simply throw an
    // Exception if something goes wrong and the expected way of handling it is just to try again
    // later.
    //
    // Return the set of flags that represent work to be done next (usually a 0 or the
    // current flag), or a set of flags if some other work item needs to be run right after doWork
    // finishes.
    abstract long doWork() throws IOException, VVMException;
    /**
     * The result must be non-null, because it is iterated on every start and finish of the work.
     */
    abstract EnumSet<WorkItem.WorkItemCategories> getWorkItemCategories();
}
