/*
 * Receives sync requests from the Android sync framework and forwards each one, with its upload
 * flag, to ContactsSyncService.
 */
package com.cysadex.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.cysadex.log.Logger;

/**
 * SyncAdapter implementation that hands contact syncs to the parent ContactsSyncService.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter
{
    private static final String EXTRA_UPLOAD = "upload";

    private static final Logger sLog = new Logger(ContactsSyncAdapter.class);

    /**
     * Receives every sync request; this adapter does no syncing itself.
     */
    private final ContactsSyncService mParentSyncService;

    public ContactsSyncAdapter(Context context,
                               boolean autoInitialize,
                               ContactsSyncService parentSyncService)
    {
        super(context, autoInitialize);

        mParentSyncService = parentSyncService;
    }

    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult)
    {
        // Determine if a "upload" can be performed here
        boolean uploadChanges = (extras.containsKey(EXTRA_UPLOAD) && extras.getBoolean(EXTRA_UPLOAD));
        sLog.d("onPerformSync for ", account, ", uploadChanges: ", uploadChanges);
        // Trigger actual sync code in the service
        mParentSyncService.triggerContactsSync(account, uploadChanges);
    }
}
