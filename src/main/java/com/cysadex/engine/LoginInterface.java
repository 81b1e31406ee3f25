package com.cysadex.engine;

import com.cysadex.login.LoginCallback;

/**
 * Interface through which the login screens sign a mailbox in.
 */
public interface LoginInterface
{
    /**
     * Sets the username to authenticate with, where it differs from the number.
     */
    void setAuthUsername(String username);

    /**
     * Login to a new account. The callback is called with the result.
     */
    boolean loginNew(String uri, String userName, String password, LoginCallback callback);

    /**
     * Called when a user has successfully logged in with a new mailbox.
     *
     * @return the ID of the new mailbox
     */
    long onLoggedInNew(Mailbox mailbox);

    /**
     * Logs in to the existing account with the given mailbox ID.
     */
    boolean loginExisting(String uri, long mailboxId, String password, LoginCallback callback);
}
