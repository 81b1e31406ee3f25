/*
 * Supplies the uplift-execute step to the uplift work item base: a per-user request path, plus
 * correlator and data read from the sync thread's work request manager.
 */
package com.cysadex.engine

class UpliftExecuteWorkItem(private val mailboxSyncThread: MailboxSyncThread,
                            context: EngineContext,
                            accountId: Long,
                            accountNumber: String,
                            name: String,
                            flag: Long,
                            nextFlag: Long) :
    AbstractUpliftWorkItem(mailboxSyncThread, context, accountId, accountNumber, name, flag, nextFlag) {

  /**
   * For userId 42 this gives sentinel-sip/v1/users/sip:42/uplift-execute.
   */
  override fun getPath(userId: String): String = "sentinel-sip/v1/users/sip:" + userId + "/uplift-execute"

  override val correlator: String? get() = data.correlator

  override val data: UpliftData get() = mailboxSyncThread.mWorkRequestManager.mUpliftExecuteData

}
