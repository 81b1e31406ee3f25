package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.call.OutgoingType;
import com.cysadex.vm.exceptions.AccountException;

/**
 * This interface defines the methods used solely for account management (logging in, logging out)
 * and for getting user settings and mailbox info.
 */
public interface AccountManagementInterface {
    // Details of mailboxes
    String getMailboxNumber(long mailboxId);
    boolean getPrimaryPhone(long mailboxId);
    String getDisplayName(long mailboxId);
    OutgoingType getOutgoingType(long mailboxId) throws AccountException;

    // Data
    /**
     * get mailbox data for user mailboxID
     */
    public ContentValues getMailboxData(long mailboxID);
    /**
     * Looks up the same data by mailbox number rather than by id.
     */
    public ContentValues getMailboxData(String mailboxNumber);
    /**
     * Return the data of the current mailbox.
     */
    public ContentValues getCurrentMailbox();

    /**
     * return a string with the zoom token associated with current user
     */
    public String getZoomToken(long mailboxId);

    /**
     * return a string with the zoom user ID associated with current user
     */
    public String getZoomUserId(long mailboxId);

    /**
     * reset the zoom user ID and token
     */
    public void resetZoomUserIdAndToken(long mailboxId);

    /**
     * Mailbox ids here follow the convention used by callers, where -1 means no mailbox.
     */
    void setCurrentMailbox(long mailboxId);

    void updateMailbox(long mailboxID, ContentValues mailboxConfig);

    void deleteMailbox(long mailboxID);
   

    void checkSession(long mailboxID);

    /**
     * The reason is a free-text string; AccessionService passes "Permissions Revoked" when
     * permissions are revoked.
     */
    void logoutAccount(long mailboxId, String reason);

    /**
     * The outcome is reported through the listener rather than a return value.
     */
    void changePassword(long mailboxId, String oldPassword, String newPassword, KickData.KickCallback listener);

    void changeAvatar(long mailboxID, String base64Avatar, KickData.KickCallback listener);

    void changeSecurityEmail(long mailboxId, String emailAddress, boolean allowEmailLogin, KickData.KickCallback listener);

    /**
     * Throws AccountException rather than returning null.
     */
    BCMData getBCMData(long mailboxId) throws AccountException;

    /**
     * immediate is passed through as named.
     */
    void refreshSettings(long mailboxId, boolean immediate);

    void enableTranscriptions(long mailboxId, boolean enable);

    /**
     * Reconcile caches after deleting Mailboxes
     */
    void reconcileCaches();

    /**
     * Upload the critical errors that are being processed to SAS
     *
     * @param forMailboxId - the mailbox to log this for
     */
    void uploadCriticalErrorToSas(long forMailboxId);

    //Feature flags
    boolean isCallingAllowed(long mailboxId) throws AccountException;
    /**
     * Every flag is checked per mailbox id. Most of them declare AccountException.
     */
    boolean isCallingPossible(long mailboxId) throws AccountException;
    boolean isDirectCallingPossible(long mailboxId) throws AccountException;
    boolean isVideoCallAllowed(long mailboxId) throws AccountException;
    boolean isThreeWayCallingAllowed(long mailboxId) throws AccountException;
    boolean isPushToCellAllowed(long mailboxId) throws AccountException;
    boolean isTrashAllowed(long mailboxId) throws AccountException;
    boolean isIMAllowed(long mailboxId) throws AccountException;
    boolean isGroupIMAllowed(long mailboxId) throws AccountException;
    boolean isVoipAllowed(long mailboxId) throws AccountException;
    boolean isVoicemailAllowed(long mailboxId) throws AccountException;
    boolean isContactsTabAllowed(long mailboxId) throws AccountException;
    boolean isICMAllowed(long mailboxId) throws AccountException;
    boolean isECMAllowed(long mailboxId) throws AccountException;
    boolean isCallJumpAllowed(long mailboxId) throws AccountException;
    boolean isFaxesAllowed(long mailboxId) throws AccountException;
    boolean isCallHoldAllowed(long mailboxId) throws AccountException;
    boolean isPhoneRemoteAllowed(long mailboxId) throws AccountException;
    /**
     * These four checks declare no AccountException, so callers need no handler for them.
     */
    boolean isVoicemailTranscriptionAllowed(long mailboxId);
    boolean supportOver10kLines(long mailboxId);
    boolean isBCMAllowed(long mailboxId) throws AccountException;
    boolean isContactsIntegrationAllowed(long mailboxId) throws AccountException;
    boolean isAttendedCallTransferAllowed(long mailboxId) throws AccountException;
    boolean useNetworkCallHistory(long mailboxId) throws  AccountException;
    boolean isCometPollingAllowed(long mailboxId);
    boolean isAccessionMeetingAllowed(long mailboxId) throws AccountException;
    boolean isNativeVoiceAllowed(long mailboxId);
    boolean isIntegratedSmsAllowed(long mailboxId) throws AccountException;
    boolean isMessageCachingAllowed(long mailboxId) throws AccountException;
}
