package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miracle ServiceIndication support class.
 */
abstract class ServiceIndication {
    /**
     * Base for received service indications; subclasses parse Get responses in processGetData.
     */
    private static final Logger sLog = new Logger(ServiceIndication.class);
    protected long mMailboxId;
    protected final EngineContextInterface mContext;
    protected final String mServiceIndicationName;
    protected final String mMailboxNumber;

    ServiceIndication(String serviceIndicationName,
                      EngineContextInterface context,
                      long mailboxId,
                      String mailboxNumber) {
        mServiceIndicationName = serviceIndicationName;
        mContext = context;
        mMailboxId = mailboxId;
        mMailboxNumber = mailboxNumber;
    }

    String getRequestString() {
        return getName();
    }

    String getName() {
        return mServiceIndicationName;
    }

    protected void validate() throws VVMException { }

    /**
     * Sends the broadcast to tell the UI that the call manager has changed, if requested.
     */
    protected void maybeSendCallManagerChangedAction(boolean hasNoNamesOnCallers) {
        // The broadcast goes out only when the caller reports callers without names, and carries
        // the current mailbox ID.
        if (hasNoNamesOnCallers) {
            Intent intent = new Intent("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED").
                             putExtra("MailboxId", mMailboxId);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Update the mailbox ID on this service indication.
     */
    public void updateMailboxId(long newMailboxId) {
        // The ID is not final so an existing instance can be moved to another mailbox; later
        // broadcasts use the new value.
        sLog.d("Updating the mailbox ID from " + mMailboxId + " to " + newMailboxId);
        mMailboxId = newMailboxId;
    }

    public abstract void processGetData(JSONObject dataportJson,
                                        JSONObject objectIdentityJson,
                                        boolean deleteEvent) throws JSONException,
                                                                    VVMException,
                                                                    VVMBlockUninitializedException;

    /**
     * Null means no specific version is requested.
     */
    public String specificVersion() { return null; }

    // Override this method to return true if the SI uses the original protocol
    // when processing a Get response.  The default is false.
    protected boolean useOriginalProtocol() { return false; }

    // Override this method to return false when the server doesn't support this SI.
    protected boolean isSupportedByServer() { return true; }
}
