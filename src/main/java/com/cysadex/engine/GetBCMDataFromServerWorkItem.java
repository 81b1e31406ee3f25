package com.cysadex.engine;

import java.io.InterruptedIOException;
import java.util.EnumSet;

/**
 * Syncs BCM data only when the stored COS options allow it. Otherwise run clears this item's bit
 * from pending without contacting the server, e.g. pending 0b0110 with mFlag 0b0010 gives 0b0100.
 */
final class GetBCMDataFromServerWorkItem extends GetStuffFromServerWorkItem
{
	// Constructor
	GetBCMDataFromServerWorkItem(MailboxSyncThread syncThread, EngineContext context, long startTime, String startTimeName, String startTimeFieldName, long flag, long doingFlag)
	{
		// Results go to the sync thread's BCM data list.
		super(syncThread, context, startTime, startTimeName, startTimeFieldName, flag, doingFlag, syncThread.mBCMDataSIList);
	}

	/**
	 * Run a workItem of type GetBCMDataFromServerWorkItem.
	 * @param pending - flag to indicate what a workItem needs to sync from the server
	 * @return - updated version of pending after performing the required sync operation.
	 * @throws InterruptedIOException
	 */
	@Override
	long run (long pending)
	throws VVMBadCredentialsException,
		   RetryNowException,
		   InterruptedIOException,
		   TryLaterException,
		   ResyncException
	{
		// We need to check the COS options to see whether or not we're allowed to sync BCM data.
		// If not, we clear this work item's flag from pending without syncing.
		return (mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isBCMAllowed()) ?
				super.run(pending) : pending & ~mFlag;

	}

	void doWorkTrace() { mMailboxSyncThread.mLog.i("Get BCM data"); }

	EnumSet<WorkItemCategories> getWorkItemCategories()
	{
		// BCM data is grouped with the call manager work.
		return EnumSet.of(WorkItemCategories.CALL_MANAGER);
	}
}
