/*
 * Supplies the sync adapter that the Android sync framework calls for the app's accounts. Its
 * onPerformSync only logs the account and a warning, and does no syncing.
 */
package com.cysadex.engine;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.cysadex.log.Logger;

/**
 * The Android Sync Adapter for VVM Messaging accounts.
 */
public class MessagesSyncAdapter extends AbstractThreadedSyncAdapter
{
    private static final Logger sLog = new Logger(MessagesSyncAdapter.class);
    private final Context mContext;

    public MessagesSyncAdapter(Context context)
    {
        // Passing true as autoInitialize lets the framework run a sync to initialize any account
        // whose syncable state is still unknown.
        super(context, true);
        mContext = context;
    }

    /**
     * Sync method called by the Android framework. We don't do anything here.
     */
    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult)
    {
        sLog.i("onPerformSync for ", account);
        // syncResult is left unchanged, so no errors or statistics are reported back.
        sLog.w("Syncing an account even though we disabled EAS");
    }
}
