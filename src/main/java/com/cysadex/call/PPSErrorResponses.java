/*
 * Maps each error that PPS can return to a message string resource and a handling action.
 * getString turns the constant's resource into text, and handleInternal performs the action and
 * returns whether the error is now handled. Several constants delegate: MissingUsername,
 * RetryExceeded and SubscriberBlocked act as AuthFailed, FailedGet and MissingConfigItem act as
 * InternalError, and BadSubscriberType acts as BadCos. As a result only InternalError and its two
 * delegates return false; every other constant returns true.
 */
package com.cysadex.call;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.log.Logger;

/**
 * Errors which could be returned when talking to PPS.
 */
public enum PPSErrorResponses
{
    /**
     * Saves the localized message text under a fixed preference key and reports the error as
     * handled.
     */
    BadCos(R.string.ERROR_NOT_CONFIGURED)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, BadCOS");

                    // The stored value is the resolved text rather than the resource id, so later
                    // readers can show it as is.
                    Constants.putString(context, "com.cysadex.cp.Gamma.ErrorMessage", getString(context));

                    return true;
                }
            },
    /**
     * Does nothing but log and returns false, leaving the handling to the caller.
     */
    InternalError(R.string.ERROR_SERVER_ERROR)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, InternalError");

                    return false;
                }
            },
    MissingUsername(R.string.ERROR_NO_USERNAME)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, MissingUsername");
                    return AuthFailed.handleInternal(context, mboxId, mailboxName);
                }
            },
    /**
     * Although its message is the no-password string, this constant only logs and reports itself
     * as handled.
     */
    MissingParameter(R.string.ERROR_NO_PASSWORD)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, MissingParameter");
                    return true;
                }
            },
    FailedGet(R.string.ERROR_SERVER_ERROR)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, FailedGet");
                    return InternalError.handleInternal(context, mboxId, mailboxName);
                }
            },
    MissingConfigItem(R.string.ERROR_SERVER_ERROR)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, MissingConfigItem");
                    return InternalError.handleInternal(context, mboxId, mailboxName);
                }
            },
    RetryExceeded(R.string.ERROR_RETRY_LIMIT_EXCEEDED)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, RetryExceeded");
                    return AuthFailed.handleInternal(context, mboxId, mailboxName);
                }
            },
    SubscriberBlocked(R.string.ERROR_ACCOUNT_BLOCKED)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, SubscriberBlocked");
                    return AuthFailed.handleInternal(context, mboxId, mailboxName);
                }
            },
    AuthFailed(R.string.ERROR_BAD_CREDENTIALS)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, AuthFailed");
                    // The account is identified by mailbox name plus the app's account type.
                    Account account = new Account(mailboxName, Constants.ACCOUNT_TYPE);
                    AccountManager am = AccountManager.get(context);

                    // If the authentication failed invalidate the old token.
                    String token = am.peekAuthToken(account, Constants.ACCOUNT_TYPE);
                    // The cached token, which may be null if none is cached, is invalidated so
                    // that the next token request does not reuse it.
                    am.invalidateAuthToken(Constants.ACCOUNT_TYPE, token);

                    // The password prompt is then sent for this mailbox, and the error counts as
                    // handled.
                    PasswordIntent.get().send(context, mboxId, mailboxName, false);
                    return true;
                }

            },
    BadSubscriberType(R.string.ERROR_NOT_CONFIGURED)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, BadSubscriberType");
                    return BadCos.handleInternal(context, mboxId, mailboxName);
                }
            },
    /**
     * Raises the out-of-date notification through ErrorsIntent and reports the error as handled.
     */
    ClientOutOfDate(R.string.notification_body_upgrade)
            {
                public boolean handleInternal(final Context context, long mboxId, String mailboxName)
                {
                    sLog.i("handleInternal, ClientOutOfDate");
                    ErrorsIntent.get().raiseOutOfDateError(context, mboxId, mailboxName);

                    return true;
                }
            };

    private static final Logger sLog = new Logger(PPSErrorResponses.class);
    /**
     * String resource shown for this error; several constants share the same one.
     */
    private final int mErrorStringRes;

    PPSErrorResponses(int errorStringRes)
    {
        mErrorStringRes = errorStringRes;
    }

    /**
     * Resolves the message in the given context, so it follows that context's locale.
     */
    public String getString(Context context)
    {
        return context.getString(mErrorStringRes);
    }

    /**
     * Handle an error returned by HTTP PPS response.
     *
     * @param context     Application context.
     * @param mboxId      The mailbox ID associated with the account.
     * @param mailboxName The mailbox name associated with the account.
     * @return true if the error has been handled, false otherwise.
     */
    public abstract boolean handleInternal(final Context context, long mboxId, String mailboxName);

}
