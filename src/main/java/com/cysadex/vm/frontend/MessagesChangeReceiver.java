package com.cysadex.vm.frontend;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

import com.cysadex.common.Constants;
import com.cysadex.log.Logger;
import com.cysadex.vm.interfaces.MessagesChangeListener;

/**
 * A receiver which is called when the messages in an {@link InboxListFragment}
 * have changed.
 */
public class MessagesChangeReceiver extends BroadcastReceiver {
    private static final Logger sLog = new Logger(MessagesChangeReceiver.class);

    /**
     * Use {@link #getMessagesChangeFilter(long, boolean)} to get a filter
     * which will trigger this to be called.
     */
    public MessagesChangeReceiver(MessagesChangeListener listener) {
        sLog.d("MessagesChangeReceiver constructor");
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sLog.i("Messages changed broadcast received");
        // A missing "syncdone" extra reads as false, so plain change broadcasts are passed on as
        // not forced.
        boolean forced = intent.getBooleanExtra("syncdone", false);
        mListener.onMessagesUpdated(forced);
    }

    private final MessagesChangeListener mListener;

    /**
     * Get an {@link IntentFilter} with an action and data of those broadcast when the messages
     * in an inbox change.
     * @param messageId the inbox message id to filter for
     * @param trashed for the trashed or non trashed folder
     * @return the intent filter for the action and data
     */
    public static IntentFilter getMessagesChangeFilter(long messageId, boolean trashed) {
        // Matches only broadcasts with this action whose data URI is exactly this message's URI.
        // The id is appended as the last path segment, so 42 gives .../42. The null port matches
        // any port, and PATTERN_LITERAL requires an exact path, so other messages' broadcasts are
        // not delivered.
        IntentFilter filter = new IntentFilter("com.cysadex.cp.Gamma.MESSAGES_CHANGED");
        Uri uri = ContentUris.withAppendedId(trashed ? Constants.TRASH_CONTENT_URI
                                          : Constants.INBOX_CONTENT_URI, messageId);
        filter.addDataScheme(uri.getScheme());
        filter.addDataAuthority(uri.getHost(), null);
        filter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
        return filter;
    }

}
