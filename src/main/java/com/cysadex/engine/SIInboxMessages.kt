/*
 * SIMessages that always uses the set name "SubscriberAllMessages" and passes its other arguments
 * through.
 */
package com.cysadex.engine

class SIInboxMessages constructor(
        context: EngineContextInterface,
        mailboxId: Long,
        mailboxNumber: String,
        siAccountSettings: SIAccountSettings
) : 
        SIMessages("SubscriberAllMessages", context, mailboxId, mailboxNumber, siAccountSettings)
