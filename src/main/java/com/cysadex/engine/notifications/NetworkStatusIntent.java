package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;

import com.cysadex.call.SipStore;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;

/**
 * The state is computed on demand in triggered and never stored with sendSticky. The sticky maps
 * of this instance therefore stay empty.
 */
public class NetworkStatusIntent extends MailboxSticky
{
    //===========================================================================
    // Internals Classes
    //===========================================================================

    private static class NetworkStatusMailbox extends Entry
    {
        // Is cellular VoIP allowed?
        final private boolean mIsCellVoipAllowed;

        NetworkStatusMailbox(boolean isCellVoipAllowed)
        {
            // Not tied to any mailbox. With a null number, its broadcast intent has no number
            // extra.
            super(-1L, null);
            mIsCellVoipAllowed = isCellVoipAllowed;
        }

        @Override
        protected Notification toNotification(EngineContext context)
        {
            sLog.d("toNotification");
            int drawable = R.drawable.notify_icon_offline;
            String message;
            String title = context.getString(R.string.BRAND_NAME);
            // With cellular VoIP allowed, any data connection would do. Otherwise Wi-Fi is
            // required.
            if (mIsCellVoipAllowed)
            {
                message = context.getString(R.string.notify_need_data_connection);
            }
            else
            {
                message = context.getString(R.string.notify_need_wifi);
            }

            // Ongoing, with no ticker. The intent relaunches the app as from the launcher.
            return buildNotification(
                context,
                message,
                title,
                null,
                drawable,
                true,
                buildIntent(context, null, null, -1L),
                null,
                mailboxId);
        }
    }


    //===========================================================================
    // Data
    //===========================================================================

    private static NetworkStatusIntent sInstance;
    private static final Logger sLog = new Logger(NetworkStatusIntent.class);

    public static synchronized NetworkStatusIntent get()
    {
        if (sInstance == null)
        {
            sInstance = new NetworkStatusIntent();
        }

        return sInstance;
    }

    /**
     * Only this overload is overridden, and mailboxId is ignored. triggered(context) and
     * triggeredNotification still read the empty base maps and return null.
     */
    @Override
    public Entry triggered(Context context, long mailboxId)
    {
        sLog.d("triggered");

        // Only trigger this notification when the user is logged in
        // and is allowed to have a VoIP account.
        if ((PasswordIntent.get().triggered(context) != null) ||
            !Utils.isAccountVoipAllowed(context))
        {
            return null;
        }

        sLog.d("User is logged in");

        Network nw = Network.getInstance(context);
        // Case summary: no connection always raises the issue. Cell-only raises it only when cell
        // VoIP is not allowed. Wi-Fi never raises it.
        SipStore ss = SipStore.getInstance(context.getApplicationContext());

        // missing connection: raise issue with switch on whether VoIP is permitted
        // over Cell
        if (! nw.isConnected())
        {
            sLog.d("No network connection");
            return new NetworkStatusMailbox(ss.isCellVoipAllowed());
        }

        if (! nw.isWifiConnected())
        {
            sLog.d("No Wifi connection");

            // connected but not via Wifi, this is an issue if Cell VoIP is not permitted
            if (! ss.isCellVoipAllowed())
            {
                sLog.d("Cell VoIP not allowed");
                return new NetworkStatusMailbox(false);
            }
        }

        // connected via Wifi or connected via cell with cell VoIP permitted:
        // no issue
        return null;
    }

    @Override
    public void clear(Context context, long mailboxId)
    {
        // Nothing to clear: this notification is derived from the current state
        // of the network connection.
    }
}
