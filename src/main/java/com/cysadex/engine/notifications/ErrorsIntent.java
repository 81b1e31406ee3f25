package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;

/**
 * A {@link MailboxSticky} implementation which tracks notifications about EAS, CFS, app, and other errors.
 */
public class ErrorsIntent extends MailboxSticky {

    private static final Logger sLog = new Logger(ErrorsIntent.class);

    private static ErrorsIntent sInstance;

    /**
     * EAS failures count as an error only once this many have been raised without a clear.
     * Example: raises 1 and 2 resend the entry while isEasError() stays false, raise 3 makes it
     * true, and raise 4 changes nothing.
     */
    private static final int SIGNIFICANT_THRESHOLD = 3;

    /**
     * Created lazily as a single instance; synchronized so that concurrent first calls share one
     * object.
     */
    public static synchronized ErrorsIntent get() {
        if ( sInstance == null ) sInstance = new ErrorsIntent();
        return sInstance;
    }

    /**
     * Returns the currently triggered entry if there is one, otherwise a new entry for this
     * mailbox. An existing entry is reused as it is, so mailboxId and mailboxName matter only when
     * none exists.
     */
    private ErrorsMailbox getOrCreateCurrentMailbox(Context context, long mailboxId, String mailboxName) {
        ErrorsMailbox current = (ErrorsMailbox) triggered(context);
        if (current == null) {
            current = new ErrorsMailbox(mailboxId, mailboxName);
        }
        return current;
    }

    /**
     * Signals an error communicating with EAS.
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     * @param throwable This information is just logged for diagnosing the problem
     */
    public void raiseEASError(Context context, long mailboxId, String mailboxName, Throwable throwable) {
        sLog.exception("raiseEASError", throwable);
        raiseEASErrorInner(context, mailboxId, mailboxName);
    }

    /**
     * Signals an error communicating with EAS.
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     * @param description This information is just logged for diagnosing the problem
     */
    public void raiseEASError(Context context, long mailboxId, String mailboxName, String description) {
        sLog.w("raiseEASError: ", description);
        raiseEASErrorInner(context, mailboxId, mailboxName);
    }

    /**
     * The lock is taken here rather than in the public overloads, so their logging runs outside
     * it.
     */
    private synchronized void raiseEASErrorInner(Context context, long mailboxId, String mailboxName) {
        sLog.d("raiseEASErrorInner");

        ErrorsMailbox current = getOrCreateCurrentMailbox(context, mailboxId, mailboxName);

        // Resent only while the count is still rising. Once it sits at the threshold, further
        // raises send nothing.
        if (current.increaseEASErrors()) sendSticky(context, current);
    }

    /**
     * Signals an error communicating with CFS
     *
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     */
    public synchronized void raiseRegistrationError(Context context, long mailboxId, String mailboxName) {
        sLog.d("raiseRegistrationError");
        ErrorsMailbox current = getOrCreateCurrentMailbox(context, mailboxId, mailboxName);

        // Sent only when the flag flips, so repeated raises do not post again. The other raise
        // methods follow the same rule.
        if (!current.mRegistrationError) {
            current.mRegistrationError = true;

            sendSticky(context, current);
        }
    }


    /**
     * Signals a captive portal login error when attempting to connect to a server.
     *
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     */
    public synchronized void raiseCaptivePortal(Context context, long mailboxId, String mailboxName) {
        sLog.d("raiseCaptivePortal");
        ErrorsMailbox current = getOrCreateCurrentMailbox(context, mailboxId, mailboxName);

        if (!current.mCaptivePortal) {
            current.mCaptivePortal = true;

            sendSticky(context, current);
        }
    }


    /**
     * Signals an error communicating with the XMPP chat server
     *
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     */
    public synchronized void raiseChatError(Context context, long mailboxId, String mailboxName) {
        sLog.d("raiseChatError");
        ErrorsMailbox current = getOrCreateCurrentMailbox(context, mailboxId, mailboxName);

        if (!current.mChatError) {
            current.mChatError = true;

            sendSticky(context, current);
        }
    }

    /**
     * Signals the user is on an old version of the app which does not interoperate with current servers.
     *
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     */
    public synchronized void raiseOutOfDateError(Context context, long mailboxId, String mailboxName) {
        sLog.d("raiseOutOfDateError");
        ErrorsMailbox current = getOrCreateCurrentMailbox(context, mailboxId, mailboxName);

        if (!current.mAppOutOfDate) {
            current.mAppOutOfDate = true;

            sendSticky(context, current);
        }
    }

    /**
     * Signals an unexpected error inside the application.
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     * @param mailboxName The name for this mailbox used for display purposes.
     * @param exception Information on the crash, used to compute the crash id.
     */
    public synchronized void raiseAppError(Context context, long mailboxId, String mailboxName, Throwable exception) {
        sLog.d("raiseAppError");
        ErrorsMailbox current = getOrCreateCurrentMailbox(context, mailboxId, mailboxName);

        // Only the first crash before a clear records an error ID and reports to analytics. Later
        // crashes are ignored until clearAppError.
        if (!current.mAppError) {
            current.mAppError = true;
            current.mAppErrorId = AnalyticsUtils.calcErrorId(exception);
            AnalyticsAgent.onAppCrash(exception, true);

            sendSticky(context, current);
        }
    }

    /**
     * Clears an EAS error.
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     */
    public void clearEASError(Context context, long mailboxId) {
        sLog.d("clearEASError");
        clearError(context, mailboxId, true, false, false, false, false);
    }

    /**
     * Clears a CFS error
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     */
    public void clearCFSError(Context context, long mailboxId) {
        sLog.d("clearCFSError");
        clearError(context, mailboxId, false, true, false, false, false);
    }

    /**
     * Clears a Captive Portal
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     */
    public void clearCaptivePortal(Context context, long mailboxId) {
        sLog.d("clearCaptivePortal");
        clearError(context, mailboxId, false, false, false, true, false);
    }

    /**
     * Clears an App-level error
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     */
    public void clearAppError(Context context, long mailboxId) {
        sLog.d("clearAppError");
        clearError(context, mailboxId, false, false, true, false, false);
    }

    /**
     * Clears an Chat error
     * @param context The Context to use for the creation of the intent.
     * @param mailboxId The mailbox for which this message has been triggered.
     */
    public void clearChatError(Context context, long mailboxId) {
        sLog.d("clearChatError");
        clearError(context, mailboxId, false, false, false, false, true);
    }


    /**
     * Each flag selects errors to reset. The registration reset also clears the captive portal
     * flag, and the EAS reset also clears the out-of-date flag. Nothing happens when no entry is
     * triggered.
     */
    private synchronized void clearError(Context context, long mailboxId, boolean clearEas, boolean clearRegistration, boolean clearApp, boolean clearCaptivePortal, boolean clearChat) {
        ErrorsMailbox current = (ErrorsMailbox) triggered(context);
        if (current != null) {
            boolean changed = false;
            if (clearEas) {
                // changed is computed from the values before they are reset, so it is true only if
                // something was actually set.
                changed |= current.mAppOutOfDate | (current.mNumberEASErrors != 0);
                current.mAppOutOfDate = false;
                current.mNumberEASErrors = 0;
            }
            if (clearRegistration) {
                changed |= current.mRegistrationError || current.mCaptivePortal;
                current.mRegistrationError = false;
                current.mCaptivePortal = false;

            }
            if (clearApp) {
                changed |= current.mAppError;
                current.mAppError = false;
                current.mAppErrorId = -1;
            }
            if (clearCaptivePortal) {
                changed |= current.mCaptivePortal;
                current.mCaptivePortal = false;
            }
            if (clearChat) {
                changed |= current.mChatError;
                current.mChatError = false;
            }
            if (changed) {
                // isError() ignores server errors while offline. Clearing one flag when offline
                // therefore removes the whole entry, even if other server errors remain.
                if (current.isError(context)) {
                    sendSticky(context, current);
                } else {
                    // The entry's intent is broadcast before the entry is cleared.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(current.toIntent());
                    clear(context, mailboxId);
                }
            }
        }
    }

    /**
     * Encapsulates the state of EAS, CFS, XMPP, and app errors - as appropriate to a 
     * particular mailbox - and provide a method, toNotification(), which returns 
     * a notification corresponding to this state. 
     */
    public class ErrorsMailbox extends MailboxSticky.Entry {


        /**
         * All fields are guarded by ErrorsIntent.this, the same monitor as ErrorsIntent's
         * synchronized methods. mAppErrorId is 0 before any crash and -1 after clearAppError.
         */
        private int     mNumberEASErrors;
        private boolean mRegistrationError;
        private boolean mAppOutOfDate;
        private boolean mAppError;
        private int     mAppErrorId;
        private boolean mCaptivePortal;
        private boolean mChatError;

        private ErrorsMailbox(long mailboxId, String mailboxName) {
            super( mailboxId, mailboxName );
        }

        /**
         * Caps the count at SIGNIFICANT_THRESHOLD. It returns false when the count is already
         * there, so the caller skips resending.
         */
        private boolean increaseEASErrors() {
            if (mNumberEASErrors < SIGNIFICANT_THRESHOLD) {
                ++mNumberEASErrors;
                return true;
            }
            return false;
        }

        /**
         * Returns a string resource for the user-facing message, or -1 when the requested service
         * has no known problem. The network is checked first, so being offline always gives the
         * network error. Example: useCfs true with only EAS errors returns -1.
         */
        public int getMsgId(Context context, boolean useCfs) {
            synchronized (ErrorsIntent.this) {
                int msgId = -1;
                if (!Network.getInstance(context).isConnected()) {
                    sLog.d("No network when user requested action");
                    msgId = R.string.ERROR_NETWORK_ERROR;
                } else if (useCfs && mRegistrationError) {
                    sLog.d("Asked to use CFS but don't have");
                    msgId = R.string.notification_toast;
                } else if (!useCfs && isEasError()) {
                    sLog.d("Asked to use EAS but don't have");
                    msgId = R.string.notification_toast;
                }
                return msgId;
            }
        }

        /**
         * Builds a notification describing the current errors.
         * @return the notification, or null if there is no error
         */
        @Override
        protected Notification toNotification(EngineContext context) {
            synchronized (ErrorsIntent.this) {
                sLog.d("toNotification");
                Notification notification = null;

                // Null unless isError(), which depends on network state for server errors.
                if (isError(context)) {

                    sLog.d("There is an error");

                    // By default, we open the contacts tab...
                    boolean showIssueScreen = true;

                    // ...unless the app has crashed.
                    if (mAppError) {
                        showIssueScreen = false;
                    }

                    Intent intent = buildIntent(context, null,
                            showIssueScreen ? TabEnum.CONTACTS : null, mailboxId);

                    String body = context.getString(R.string.notification_body_server);
                    String title = context.getString(R.string.notification_title_error,
                            context.getString(R.string.BRAND_NAME));
                    String tickerText = title;

                    int icon = R.drawable.notify_icon_issue;
                    // Branches run in priority order: captive portal, out of date, crash, EAS plus
                    // CFS, CFS, chat, then EAS. The final else is reached only for EAS, since
                    // every other flag that makes isError() true is handled earlier.
                    if (mCaptivePortal) {
                        sLog.d("Building captive portal notification");
                        title = context.getString(R.string.notification_title_captive_portal);
                        body = context.getString(R.string.notification_text_captive_portal);
                        tickerText = null;
                        intent.putExtra("captive_portal", true);
                        icon = R.drawable.notify_icon_issue;

                    } else if (mAppOutOfDate) {
                        sLog.d("App is out of date");
                        title = context.getString(R.string.notification_title_upgrade, context.getString(R.string.BRAND_NAME));
                        body = context.getString(R.string.notification_body_upgrade);
                        tickerText = title;
                        intent = null;
                        icon = R.drawable.notify_icon_error;
                    } else if (mAppError) {
                        sLog.d("App has crashed");
                        body = context.getString(R.string.notification_body_internal);
                        icon = R.drawable.notify_icon_error;
                    } else if (mRegistrationError && mNumberEASErrors >= SIGNIFICANT_THRESHOLD) {
                        sLog.d("Both EAS and CFS are in trouble");
                        // Both EAS and CFS are in trouble
                        intent.putExtra("error_message_id", R.string.error_dialog_both);
                    } else if (mRegistrationError) {
                        sLog.d("No CFS connection");
                        // We can't contact the Call Services Interface to make calls
                        intent.putExtra("error_message_id", R.string.error_dialog_cfs);
                        tickerText = null;
                    } else if (mChatError) {
                        sLog.d("No XMPP connection");
                        // We can't contact the chat server
                        intent.putExtra("error_message_id", R.string.error_dialog_chat);
                        tickerText = null;
                    } else {
                        // we can't contact EAS right now.
                        sLog.d("No EAS connection");
                        intent.putExtra("error_message_id", R.string.error_dialog_eas);
                    }
                    notification = buildNotification(context, body, title, tickerText, icon, true, intent, null, mailboxId);
                }
                return notification;
            }
        }

        private boolean isError(Context context) {
            // App errors count regardless of the network; server errors count only while
            // connected. Not synchronized itself, because both callers already hold
            // ErrorsIntent.this.
            boolean appError = mAppOutOfDate || mAppError;
            boolean serverError = mRegistrationError || mCaptivePortal || mChatError || isEasError();
            boolean connected = Network.getInstance(context).isConnected();
            return appError || (serverError && connected);
        }

        public int getCrashId() {
            synchronized (ErrorsIntent.this) {
                return mAppErrorId;
            }
        }

        public boolean isAppError() {
            synchronized (ErrorsIntent.this) {
                return mAppError;
            }
        }

        public boolean isAppOutOfDate() {
            synchronized (ErrorsIntent.this) {
                return mAppOutOfDate;
            }
        }

        @Override
        public String toString() {
            synchronized (ErrorsIntent.this) {
                return super.toString() + " num EAS errors " + mNumberEASErrors + ", reg error " + mRegistrationError + ", app error " + mAppError + ", app error id " + mAppErrorId + ", app out of date " + mAppOutOfDate + ", captive portal " + mCaptivePortal + ", chat " + mChatError;
            }
        }

        public boolean isEasError() {
            synchronized (ErrorsIntent.this) {
                return mNumberEASErrors >= SIGNIFICANT_THRESHOLD;
            }
        }
    }
}
