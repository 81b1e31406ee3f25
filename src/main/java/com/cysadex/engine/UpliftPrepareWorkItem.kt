/*
 * Mirrors the execute item for the uplift-prepare step, differing only in the path suffix and in
 * reading the manager's separate prepare data.
 */
package com.cysadex.engine

class UpliftPrepareWorkItem(private val mailboxSyncThread: MailboxSyncThread,
                            context: EngineContext,
                            accountId: Long,
                            accountNumber: String,
                            name: String,
                            flag: Long,
                            nextFlag: Long) :
    AbstractUpliftWorkItem(mailboxSyncThread, context, accountId, accountNumber, name, flag, nextFlag) {

    override fun getPath(userId: String): String = "sentinel-sip/v1/users/sip:" + userId + "/uplift-prepare"

    override val correlator: String? get() = data.correlator

    /**
     * Re-read on each access, so the correlator follows whatever prepare data the manager
     * currently holds.
     */
    override val data: UpliftData get() = mailboxSyncThread.mWorkRequestManager.mUpliftPrepareData

}
