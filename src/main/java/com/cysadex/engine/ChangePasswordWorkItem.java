/*
 * Changes the mailbox password on the server and then brings local state in line with it. Old and
 * new passwords come from the change-password data shared with the work request manager. They are
 * posted through the session. The item then refreshes the stored auth token, keeps the new
 * password if a saved mailbox exists, and starts AccessionService with the new credentials. It
 * reports success or a user-facing error message to the callback held in that data. All of this
 * runs while holding the lock on the shared data object.
 */
package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;

import com.cysadex.common.Constants;
import com.cysadex.common.PasswordStore;
import com.cysadex.cp.Gamma.R;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Represents a work item for changing the password both in vvm and comm
 * portal.
 */
final class ChangePasswordWorkItem extends WorkItem {

    /**
     * Same object the work request manager holds, not a copy taken at construction. It supplies
     * the passwords and the callback each time doWork runs.
     */
    private final ChangePasswordData mChangePasswordData;

    ChangePasswordWorkItem(MailboxSyncThread mailboxSyncThread,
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

        // Get this class's change password data from the work request manager.
        mChangePasswordData =
            mMailboxSyncThread.mWorkRequestManager.mChangePasswordData;
    }

    @Override
    long doWork() throws IOException, VVMException {
        mMailboxSyncThread.mLog.i("ChangePasswordWorkItem running");
        // Locks the shared data for the whole operation, so any other code synchronizing on this
        // object waits until the callback has been called.
        synchronized(mChangePasswordData) {
            KickData.KickCallback callback = mChangePasswordData.getCallback();
            try {
                // The setting defaults to false when it has not been set.
                boolean syncPINAndPassword = Constants.getBoolean(
                                                 mMailboxSyncThread.mContext,
                                              "com.cysadex.cp.Gamma.SyncPINAndPassword",
                                              false);

                // Must run before postServiceIndication below, because that call sends this same
                // mSendChangePassword object.
                mMailboxSyncThread.mSendChangePassword.setPasswordStrings(
                     mChangePasswordData.getOldPassword(),
                     mChangePasswordData.getNewPassword(),
                     syncPINAndPassword);

                String dataFile;
                // The setting decides both how the password strings are prepared above and which
                // resource the request is posted to.
                if (syncPINAndPassword) {
                    mMailboxSyncThread.mLog.d("syncPINAndPassword : using data");
                    dataFile = "data";
                } else {
                    mMailboxSyncThread.mLog.d("not syncPINAndPassword : using data.js");
                    dataFile = "data.js";
                }

                // Send password data
                mMailboxSyncThread.mLog.d("send change password");
                mMailboxSyncThread.mSession.postServiceIndication(
                                mMailboxSyncThread.mSendChangePassword,
                                mMailboxSyncThread.mHttpClient,
                                dataFile);

                // Nested try so that a token failure does not reach the outer handlers. It catches
                // Exception, so even an IOException here is only logged and the change still
                // counts as a success.
                try {
                    // Update token
                    mMailboxSyncThread.mLog.d("get / store new token");
                    String token = mMailboxSyncThread.mSession.getToken(
                                    mMailboxSyncThread.mHttpClient);
                    AccountManager am = AccountManager.get(mMailboxSyncThread.mContext);
                    ContentValues cv = mMailboxSyncThread.mDb.getMailboxDataContentValues(
                                                        mMailboxSyncThread.mMailboxId);
                    // The account is identified by the mailbox's "number" column, under the app's
                    // account type.
                    Account acct = new Account(cv.getAsString("number"),
                                               Constants.ACCOUNT_TYPE);
                    am.setAuthToken(acct, Constants.ACCOUNT_TYPE, token);
                } catch (Exception e) {
                    // Warn about it but carry on
                    mMailboxSyncThread.mLog.exception("Exception", e);
                    mMailboxSyncThread.mLog.e("warning : getToken failed");
                }

                // Only store the new password if a saved mailbox exists.
                if (Constants.getString(mMailboxSyncThread.mContext,
                                        "saved mailbox", null) != null) {
                    PasswordStore.storeCommPortalPassword(mChangePasswordData.getNewPassword());
                }

                // Start accession with the new credentials.
                mMailboxSyncThread.mContext.startService(new Intent("com.cysadex.cp.Gamma.call.action.LOGGED_IN")
                        .setClass(mMailboxSyncThread.mContext, AccessionService.class)
                        .putExtra("password", mChangePasswordData.getNewPassword())
                        .putExtra("user_name", mMailboxSyncThread.mMailboxNumber));

                // Reached only when the password post and all later steps finished without
                // throwing.
                callback.onSuccess();
            } catch (IOException e) {
                mMailboxSyncThread.mLog.exception("IOException ", e);
                callback.onFailure(mMailboxSyncThread.mContext.getString(
                        R.string.ERROR_NETWORK_ERROR));
            } catch (VVMChangePasswordException e) {
                mMailboxSyncThread.mLog.exception("VVMChangePasswordException ", e);
                callback.onFailure(e.getMessage());
            } catch (VVMPasswordLengthException e) {
                mMailboxSyncThread.mLog.exception("VVMPasswordLengthException ", e);
                // The bound is used twice: as the quantity that picks the plural form and as the
                // format argument. For example, a bound of 6 selects the form for 6 and puts "6"
                // into the text.
                callback.onFailure(mMailboxSyncThread.mContext.getResources()
                        .getQuantityString(e.getMsgId(), e.getPasswordBound(),
                        e.getPasswordBound()));
            } catch (VVMPasswordAllowedCharsException e) {
                mMailboxSyncThread.mLog.exception("VVMPasswordAllowedCharsException ", e);
                callback.onFailure(
                        mMailboxSyncThread.mContext.getString(e.getMsgId()));
            } catch (VVMDataCorruptException e) {
                mMailboxSyncThread.mLog.exception("VVMDataCorruptException ", e);
                callback.onFailure(
                        mMailboxSyncThread.mContext.getString(R.string.ERROR_SERVER_ERROR));
            } catch (VVMException e) {
                mMailboxSyncThread.mLog.exception("VVMException ", e);
                callback.onFailure(
                        mMailboxSyncThread.mContext.getString(e.getMsgId()));
            } catch (Exception e) {
                mMailboxSyncThread.mLog.exception("Unexpected exception ", e);
                callback.onFailure(mMailboxSyncThread.mContext.getString(
                        R.string.ERROR_CHANGE_SETTING_UNEXPECTED));
            } finally {
                mMailboxSyncThread.mLog.i("ChangePasswordWorkItem completed");
            }
            // No change to kick flag, leave it as-is
            return (0);
        }
    }

    /**
     * Returns the work item category for change password work item.
     */
    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        // Grouped with the other settings work items.
        return EnumSet.of(WorkItemCategories.SETTINGS);
    }
}
