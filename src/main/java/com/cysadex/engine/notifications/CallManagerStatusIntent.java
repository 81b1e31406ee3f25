package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;

import com.cysadex.call.RegistrationStateListener;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.common.MailboxId;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

/**
 * A {@link MailboxSticky} implementation which shows the user's current Call Manager profile as a notification.
 */
public class CallManagerStatusIntent extends MailboxSticky {
    private static final Logger sLog = new Logger(CallManagerStatusIntent.class);

    private static CallManagerStatusIntent sInstance;

    private CallManagerStatusMailbox mLastMailbox;

    /**
     * Represents a possible profile setting of the user in Call Steering
     */
    public enum CallManagerProfile {
        DEFAULT, DND, FORWARD;

        /**
         * Maps by enum name, so every SimpleICMProfile constant needs a constant with the same
         * name here. Otherwise valueOf throws IllegalArgumentException, and a null profile throws
         * NullPointerException.
         */
        public static CallManagerProfile fromICM(SimpleICM.SimpleICMProfile icmProfile) {
            return valueOf(icmProfile.name());
        }
    }

    /**
     * Created lazily as a single instance; synchronized so that concurrent first calls share one
     * object.
     */
    public static synchronized CallManagerStatusIntent get() {
        if ( sInstance == null ) sInstance = new CallManagerStatusIntent();
        return sInstance;
    }

    /**
     * Sends a notification of the user's availability in terms of Call Steering.
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     * @param profile The current call steering profile.
     */
    public synchronized void send(Context context, long mailboxId, String mailboxName, CallManagerProfile profile ) {
        sLog.d("send ", profile, " for mailboxId ", mailboxId);

        // Kept as the last entry sent, replacing any earlier one.
        mLastMailbox = new CallManagerStatusMailbox( mailboxId, mailboxName, profile );
        sendSticky( context, mLastMailbox );
    }

    /**
     * Holds the Call Manager profile of a particular mailbox and provides a
     * method, toNotification(), which returns a notification corresponding
     * to this profile.
     */
    public static class CallManagerStatusMailbox extends MailboxSticky.Entry {
        final CallManagerProfile mState;

        CallManagerStatusMailbox( long mailboxId, String mailboxName, CallManagerProfile profile) {
            super( mailboxId, mailboxName );
            // A null profile is stored as DEFAULT, so mState is never null and the switch below
            // cannot throw.
            mState = profile != null ? profile : CallManagerProfile.DEFAULT;
        }

        @Override
        protected Notification toNotification(EngineContext context) {
            Notification notification = null;

            // Null means no notification. Nothing is shown unless VoIP is allowed for the account
            // and a mailbox is logged in.
            if (!Utils.isAccountVoipAllowed( context ) || !MailboxId.loggedIn(context)) {
                return null;
            }

            sLog.d("toNotification");

            int resourceId;
            int iconId;

            switch (mState) {
                case DEFAULT:
                    resourceId = R.string.call_manager_profile_available;
                    iconId = RegistrationStateListener.RegistrationState.ACTIVE.getIcon();
                break;

                case DND:
                    resourceId = R.string.call_manager_profile_dnd;
                    iconId = R.drawable.notify_icon_dnd;
                break;

                // Covers FORWARD, the only remaining constant.
                default:
                    resourceId = R.string.ecm_profile_forward;
                    iconId = R.drawable.notify_icon_forward;
                break;
            }

            String body = context.getString(R.string.notification_call_manager_status, context.getString( resourceId ));
            // The title always comes from the ACTIVE registration state, whatever the profile.
            String title = RegistrationStateListener.RegistrationState.ACTIVE.getNotificationTitle( context );

            notification = buildNotification(
                    context,
                    body,
                    title,
                    null,
                    iconId,
                    true,
                    buildIntent( context, null,null, mailboxId ),
                    null,
                    mailboxId);

            return notification ;
        }
    }
}
