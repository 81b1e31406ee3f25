package com.cysadex.engine;

import com.cysadex.engine.notifications.FullIntent;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with quota information. We need to notify the user if the mailbox is full or
 * nearly full.
 */

class SIQuotaInfo extends ServiceIndication {

    private static final Logger sLog = new Logger(SIQuotaInfo.class);

    /**
     * Constructor
     *
     * @param engContext    Provides centralized access to other important objects and variables.
     * @param mailboxId     The mailbox this SI is for.
     * @param mailboxNumber The phone number of the mailbox this SI is for.
     */
    SIQuotaInfo(EngineContextInterface engContext,
                long mailboxId,
                String mailboxNumber) {
        super("SubscriberQuotaInfo", engContext, mailboxId, mailboxNumber);
    }

    /**
     * Full takes precedence over nearly full. When neither holds, any earlier notification is
     * cleared. The last send argument is false for full and true for nearly full. A missing flag
     * throws before any notification changes.
     */
    @Override
    public final void processGetData(JSONObject data, JSONObject oldIdentity, boolean didUseV2)
            throws JSONException {
        /*
         * If the server's quota is full (IsFull) always pass up the full message and never
         * the nearly full message.
         */
        boolean isFullOrNearlyFull = data.getBoolean("IsFullOrNearlyFull");
        boolean isFull = data.getBoolean("IsFull");

        sLog.d(mMailboxNumber, " IsFull: ", isFull);
        sLog.d(mMailboxNumber, " isFullOrNearlyFull: ", isFullOrNearlyFull);

        if (isFull) {
            FullIntent.get().send(mContext, mMailboxId, mMailboxNumber, false);
        } else if (isFullOrNearlyFull) {
            FullIntent.get().send(mContext, mMailboxId, mMailboxNumber, true);
        } else {
            FullIntent.get().clear(mContext, mMailboxId);
        }
    }
}
