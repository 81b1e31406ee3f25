package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.TimeUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class describing state of missed call notification.
 */
public class MissedCallIntent extends MailboxSticky
{
    //===========================================================================
    // Internal classes
    //===========================================================================

    /**
     * Information about a pending missed call
     */
    private static class MissedCall
    {
        /**
         * The name may be null. A null name never matches, so the generic body is used.
         */
        private final String mMissedName;
        private final long mTime;

        MissedCall(String missedName, long date)
        {
            mMissedName = missedName;
            mTime = date;
        }
    }

    /**
     * Missed calls pending for a mailbox, keyed by call ID.
     */
    public class MissedCallMailbox extends Entry
    {
        /**
         * Calls are keyed by call ID, so a repeated update for the same call replaces it rather
         * than adding one. The count is the number of distinct call IDs.
         */
        private final Map<String, MissedCall> mCalls;

        MissedCallMailbox(long mailboxId, String mailboxNumber, String callId,
                          String missedName, long date)
        {
            super(mailboxId, mailboxNumber);
            mCalls = new HashMap<String, MissedCall>();
            updateCall(callId, missedName, date);
        }

        public void updateCall(String callId, String name, long date)
        {
            // Every access to mCalls holds its own lock.
            synchronized(mCalls)
            {
                mCalls.put(callId, new MissedCall(name, date));
            }
        }

        @Override
        protected Notification toNotification(EngineContext context)
        {
            // Locks are always taken in this order: the MissedCallIntent instance, then mCalls.
            // This inner class is non-static so it can reach that outer instance.
            synchronized(MissedCallIntent.this)
            {
                sLog.d("toNotification");
                Resources res = context.getResources();

                String contentText;
                String contentTitle = null;
                String tickerText = null;
                String name = null;
                long time = 0;

                synchronized (mCalls)
                {
                    int size = mCalls.size();

                    // we need to calculate the time of the last call to show
                    // and the name of the remote party - the name is only
                    // shown if all calls are from the same remote party
                    int i = 0;
                    // Example: calls from "Ann" at 100 and "Ann" at 200 give name "Ann" and time
                    // 200. Adding a call from "Bob" makes the name null and the body falls back to
                    // the generic count. The map is never empty, because the constructor adds the
                    // first call.
                    for (Iterator<MissedCall> it = mCalls.values().iterator(); it.hasNext(); i++)
                    {
                        MissedCall missedCall = it.next();
                        // update the most recent time
                        if (missedCall.mTime > time)
                        {
                            time = missedCall.mTime;
                        }

                        if (i == 0)
                        {
                            // first call - set name
                            name = missedCall.mMissedName;
                        }
                        else
                        {
                            // only keep the name we are about to display
                            // iff it is the same as the one we have
                            // (make it null if it isn't)

                            boolean isSame = (name != null)
                                             && name.equals(missedCall.mMissedName);

                            if (!isSame)
                            {
                                name = null;
                            }
                        }
                    }

                    if(name!=null)
                    {
                        // The title is the same in both branches: pluralised by the call count,
                        // with the brand name.
                        contentTitle =
                            res.getQuantityString(R.plurals.notification_missed_call, size,
                                context.getString(R.string.BRAND_NAME), size);

                        contentText = res.getString(R.string.notification_missed_call_body,
                                                    name, new TimeUtils(context).getDateFromLongForNotification(time));
                    }
                    else
                    {
                        contentTitle =
                            res.getQuantityString(R.plurals.notification_missed_call, size,
                                                  context.getString(R.string.BRAND_NAME), size);
                        contentText = res.getQuantityString(R.plurals.notification_missed_calls_body,
                                size, size);
                    }
                }

                // Unlike the other sticky notifications, this one is not ongoing and has no
                // ticker. When the user dismisses it, the delete action broadcasts with the
                // mailbox ID. It goes on its own "missed_call_channel".
                Notification notification =
                    buildNotification(
                        context,
                        contentText,
                        contentTitle,
                        tickerText,
                        R.drawable.notify_icon_missed_call,
                        false,
                        buildIntent(context, null, TabEnum.CALLLOG, mailboxId),
                        "com.cysadex.cp.Gamma.DESTROY_CALL_NOTIFICATION",
                        mailboxId,
                        "missed_call_channel");

                // Show the notification light.
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // The light flags are added after building, on the returned Notification.
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                return notification;
            }
        }

        public int getNumMissedCalls()
        {
            synchronized(mCalls)
            {
                return mCalls.size();
            }
        }
    }

    //===========================================================================
    // Class implementation
    //===========================================================================

    private static MissedCallIntent sInstance;
    private static final Logger sLog = new Logger(MissedCallIntent.class);

    public static synchronized MissedCallIntent get()
    {
        if (sInstance == null)
        {
            sInstance = new MissedCallIntent();
        }

        return sInstance;
    }

    // record the missed call against the mailbox and make it sticky

    public synchronized void send(
        Context context, long mailboxId, String mailboxNumber,
        String callId, String missedName, long date, boolean manualMissed)
    {
        sLog.d("Send for mailbox ", mailboxNumber);
        // The missed call list has changed, so broadcast an intent to tell the UI
        // to display the new number.
        Intent numMissedCallsChanged = new Intent("com.cysadex.cp.Gamma.NumMissedCallsChanged");
        // This is broadcast before the list changes. It also goes out when nothing ends up
        // recorded, for example a manual missed call with no existing entry.
        LocalBroadcastManager.getInstance(context).sendBroadcast(numMissedCallsChanged);

        // The lookup uses the persistent map. The cast holds because this class only stores
        // MissedCallMailbox entries.
        MissedCallMailbox missedCallMailbox = (MissedCallMailbox)triggered(context, mailboxId);

        //Check for current pending callList on this mailbox
        if (missedCallMailbox != null)
        {
            //Update current list
            sLog.d("Have existing missed call notification");
            missedCallMailbox.updateCall(callId, missedName, date);
        }
        else if (!manualMissed)
        {
            sLog.d("No existing calls");
            missedCallMailbox =
                new MissedCallMailbox(mailboxId, mailboxNumber, callId, missedName, date);
        }

        if (missedCallMailbox != null)
        {
            // An existing entry is re-sent too. That puts it back in the notification map after
            // clearNotifications and rebroadcasts the change.
            sendSticky(context, missedCallMailbox);
        }
    }

    @Override
    public synchronized void clear(Context context, long mailboxId)
    {
        // The missed call list is about to been cleared, so broadcast an intent to tell the
        // UI to get rid of the number.
        Intent numMissedCallsChanged = new Intent("com.cysadex.cp.Gamma.NumMissedCallsChanged");
        // Broadcast before the clear, even when no entry exists for the mailbox.
        LocalBroadcastManager.getInstance(context).sendBroadcast(numMissedCallsChanged);
        super.clear(context, mailboxId);
    }

    @Override
    public synchronized void clearNotifications(Context context, long mailboxId)
    {
        // The missed call list is about to been cleared, so broadcast an intent to tell the
        // UI to get rid of the number.
        Intent numMissedCallsChanged = new Intent("com.cysadex.cp.Gamma.NumMissedCallsChanged");
        // Broadcast before the clear, even when no entry exists in the notification map.
        LocalBroadcastManager.getInstance(context).sendBroadcast(numMissedCallsChanged);
        super.clearNotifications(context, mailboxId);
    }
}
