package com.cysadex.engine

import com.cysadex.log.Logger

class SessionInterfaceImpl(internal val context: EngineContext) : SessionInterface {

    override fun getSession(mailboxId: Long, callback: SessionInterface.Callback) {
        // Kick flag for obtaining a session
        context.mailboxManager.kick(mailboxId,
                WorkRequestManager.KICK_CHECK_SESSION,
                SessionInterfaceKickData(mailboxId, callback))
    }

    /**
     * KickData class created with the mailbox ID and a callback, so
     * the session gets run asynchronously.
     */
    inner class SessionInterfaceKickData(val mailboxId: Long,
                                         private val sessionCallback: SessionInterface.Callback) : KickData {
        override val callback: KickData.KickCallback?
            get() = object : KickData.KickCallback {
                override fun onSuccess() {
                    // If the session lookup throws, the error is logged and sessionCallback
                    // is run with null.
                    val sessionId = try {
                        val manager = context.mailboxManager.findWorkRequestManager(mailboxId)
                        val session = manager.session
                        session.sessionID
                    }
                    catch (e: Exception) {
                        log.exception("Failed to get session:", e)
                        null
                    }
                    sessionCallback.run(sessionId)

                }

                override fun onFailure(errorString: String?) {
                    if (errorString != null) {
                        log.e(errorString)
                    }
                    // Every failure reports null, as SessionInterface.Callback specifies for a
                    // session that couldn't be obtained.
                    sessionCallback.run(null)
                }
            }
    }

    companion object {
        internal val log = Logger(SessionInterfaceImpl::class.java)
    }
}
