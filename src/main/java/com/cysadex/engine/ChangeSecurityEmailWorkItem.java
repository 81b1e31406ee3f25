/*
 * Updates the subscriber's security email address and email-login permission, first on the server
 * and then on the locally stored mailbox. The new values and the callback come from data shared
 * with the work request manager. The item locks that data while it runs. The server post comes
 * first, so a failed post throws before the local mailbox is touched. Every outcome ends in
 * exactly one onSuccess or onFailure call.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.cp.Gamma.R;
import com.cysadex.global.App;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Represents a work item for changing the user's assigned security email
 * address and/or their ALLOW_EMAIL_LOGIN setting.
 */
final class ChangeSecurityEmailWorkItem extends WorkItem {

    /**
     * Shared with the work request manager rather than copied; doWork synchronizes on it.
     */
    private final ChangeSecurityEmailData mChangeSecurityEmailData;

    ChangeSecurityEmailWorkItem(MailboxSyncThread mailboxSyncThread,
                                EngineContext context,
                                long mailboxId,
                                String logTag,
                                String transId,
                                long workRequestId,
                                long flags) {
        super(context,
                mailboxId,
                logTag,
                transId,
                workRequestId,
                flags,
                mailboxSyncThread,
                mailboxSyncThread.mWorkRequestManager);

        // Get this class's change security email data from the work request manager.
        mChangeSecurityEmailData =
                mMailboxSyncThread.mWorkRequestManager.mChangeSecurityEmailData;
    }

    @Override
    long doWork() throws IOException, VVMException {
        mMailboxSyncThread.mLog.i("ChangeSecurityEmailWorkItem running");
        // Holds the lock so that any code synchronizing on the same data waits for the whole
        // update and callback.
        synchronized(mChangeSecurityEmailData) {
            KickData.KickCallback callback = mChangeSecurityEmailData.getCallback();
            try {
                // Send updated security email information to CommPortal.
                String newSecurityEmail = mChangeSecurityEmailData.getNewSecurityEmail();
                // Read directly from the field, while the email comes through a getter.
                boolean newAllowEmailLogin = mChangeSecurityEmailData.newAllowEmailLogin;

                // Both values are set on the shared request object before it is posted, so the
                // post carries the email and the flag together.
                mMailboxSyncThread.mSendMsphSubscriberBaseInformation.setSecurityEmail(newSecurityEmail);
                mMailboxSyncThread.mSendMsphSubscriberBaseInformation.setAllowEmailLogin(newAllowEmailLogin);

                mMailboxSyncThread.mLog.d("Send change security email address info Email: ",
                        newSecurityEmail,
                        " Allow email login: ", String.valueOf(newAllowEmailLogin));

                // Posted to "data.js"; any failure throws and skips the local update below.
                mMailboxSyncThread.mSession.postServiceIndication(
                        mMailboxSyncThread.mSendMsphSubscriberBaseInformation,
                        mMailboxSyncThread.mHttpClient,
                        "data.js");

                // Update the security email and ALLOW_EMAIL_LOGIN setting on the
                // stored mailbox.
                AccountManagementInterface accountInterface = App.getAccountInterface();
                // Capacity matches the two columns written.
                ContentValues values = new ContentValues(2);
                values.put("security_email", newSecurityEmail);
                values.put("allow_email_login", newAllowEmailLogin);
                // Writes the same values that were sent, so the stored mailbox reflects the
                // server's state after a successful post.
                accountInterface.updateMailbox(mMailboxId, values);

                // Reached only after both the server post and the local update succeed.
                callback.onSuccess();

            } catch (IOException e) {
                mMailboxSyncThread.mLog.exception("IOException ", e);
                callback.onFailure(mMailboxSyncThread.mContext.getString(R.string.ERROR_NETWORK_ERROR));
            } catch (VVMLoginEmailAlreadyInUseException e) {
                mMailboxSyncThread.mLog.exception("VVMLoginEmailAlreadyInUseException ", e);
                callback.onFailure(
                        mMailboxSyncThread.mContext.getString(R.string.change_security_email_in_use_message));
            } catch (VVMDataCorruptException e) {
                mMailboxSyncThread.mLog.exception("VVMDataCorruptException ", e);
                callback.onFailure(
                        mMailboxSyncThread.mContext.getString(R.string.ERROR_CHANGE_SETTING_UNEXPECTED));
            } catch (VVMException e) {
                mMailboxSyncThread.mLog.exception("VVMException ", e);
                callback.onFailure(
                        mMailboxSyncThread.mContext.getString(R.string.ERROR_CHANGE_SETTING_UNEXPECTED));
            } catch (Exception e) {
                mMailboxSyncThread.mLog.exception("Unexpected exception ", e);
                callback.onFailure(mMailboxSyncThread.mContext.getString(
                        R.string.ERROR_CHANGE_SETTING_UNEXPECTED));
            } finally {
                mMailboxSyncThread.mLog.i("ChangeSecurityEmailWorkItem completed");
            }
            // No change to kick flag, leave it as-is
            return (0);
        }
    }

    /**
     * Returns the work item category for change security email work item.
     */
    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.SETTINGS);
    }
}
