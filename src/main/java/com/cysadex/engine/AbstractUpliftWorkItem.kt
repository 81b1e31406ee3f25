/*
 * Posts a correlator to a path chosen by the subclass for the current SIP user, then reports the
 * result through the callback of the kick's UpliftData. Callback calls are synchronized on that
 * UpliftData instance. VVMServerErrorException skips the default exception handling.
 */
package com.cysadex.engine

import java.io.IOException
import java.util.EnumSet

abstract class AbstractUpliftWorkItem internal constructor(
        private val mailboxSyncThread: MailboxSyncThread,
        private val context: EngineContext,
        accountId: Long,
        accountNumber: String,
        name: String,
        flag: Long,
        nextFlag: Long
) : WorkItem(context, accountId, accountNumber, name, flag, nextFlag, mailboxSyncThread, mailboxSyncThread.mWorkRequestManager) {

    abstract val data: UpliftData

    abstract val correlator: String?

    override fun doWork(): Long {
        val upliftData = data
        val ppsData = context.sipStore.ppsData
        var userIdentity = ppsData.mUserName
        val domain = ppsData.mDomain
        if (!userIdentity.endsWith(domain)) {
            userIdentity = "$userIdentity@$domain"
        }
        // A null correlator is sent as {"correlator": null}.
        val path = getPath(userIdentity)
        // The correlator is sent as a quoted JSON string, and a null one becomes JSON null.
        val body = "{\"correlator\": ${correlator?.let { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" } ?: "null"}}"
        try {
            mailboxSyncThread.mSession.postSIBody(body, mailboxSyncThread.mHttpClient, path, false)
        } catch (e: Exception) {
            // Other exception types are rethrown without calling the callback.
            if (e is IOException || e is VVMException) {
                synchronized(upliftData) {
                    upliftData.callback?.onFailure(e.toString())
                }
            }
            throw e
        }
        // Here we know that it has succeeded
        synchronized(upliftData) {
            upliftData.callback?.onSuccess()
        }
        return 0
    }

    /**
     * Receives the user identity, which always includes the domain.
     */
    abstract fun getPath(userId: String): String

    override fun processException(e: VVMException?) {
        if (e !is VVMServerErrorException) {
            // VVMServerErrorException is not passed on to the default handling
            super.processException(e)
        }
    }

    override fun getWorkItemCategories(): EnumSet<WorkItem.WorkItemCategories> = EnumSet.of(WorkItem.WorkItemCategories.MEETINGS)
}
