package com.cysadex.engine

/**
 * Represents ways that non-Engine clients can get a CommPortal session.
 */
interface SessionInterface {
    /**
     * Asynchronously obtains a session, then returns it
     * to the given callback.
     */
    fun getSession(mailboxId: Long, callback: Callback)

    /**
     * Represents a way to receive the session ID.
     */
    interface Callback {
        /**
         * Run with the session ID. The session ID will be null
         * if one couldn't be obtained.
         */
        fun run(session: String?)
    }
}
