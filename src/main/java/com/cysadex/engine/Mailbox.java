package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.MailboxDBDefinition.Mailboxes;
import com.cysadex.engine.MailboxDBDefinition.Messages;
import com.cysadex.engine.notifications.CallManagerStatusIntent;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.FullIntent;
import com.cysadex.engine.notifications.InitIntent;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.engine.notifications.SecurityEmailIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.io.IOException;
import java.util.List;

/**
 * This class represents a mailbox, with all the associated data required to
 * manage the mailbox, from CommPortal data, to a handle allowing API commands
 * to be run.
 */
public class Mailbox
{
    /**
     * The work request manager for this mailbox.
     */
    public WorkRequestManager mWorkRequestManager;

    /**
     * A lock which is held when mWorkRequestManager is fetched, created or
     * cleared.
     */
    private final Object mWorkRequestManagerLock = new Object();

    // Cached copy of the call list for this mailbox.
    final Object mCachedCallListLock = new Object();
    List<CallListEntry> mCachedCallList;

    private final EngineContext mContext;
    private final String mNumber;
    private final ContentValues mValues;
    private final MailboxManager mManager;
    private final Logger mLog;

    private long mId;
    
    private CommPortalSession mCommPortalSession;
    private String mDirectoryNumber;

    // ID of the message to download with priority, or null if there is none.
    private Long mPriorityMsg = null;

    /* Settings interface access to the different interfaces */
     /**
     * link to the information for the BCM settings
     */
    final SISubscriberBCM mSISubscriberBCM;

    /** Used to determine whether a password is expired or not. */
    final PasswordExpirationHelper mPasswordExpirationHelper;

    /**
    * link to the information for the COS settings
    */
    final SICos mSICos;

    /**
    * link to the information for the SICallTransfer settings
    */
    final SICallTransfer mSICallTransfer;

    /**
    * link to the information for the SICombinedBaseInformation settings
    */
    final SICombinedBaseInformation mSICombinedBaseInformation;

    /**
    * link to the information for the SIMsphSubscriberBaseInformation settings
    */
    final SIMsphSubscriberBaseInformation mSIMsphSubscriberBaseInformation;

     /**
     * link to the information for the SISubscriberCollaborationSettings settings
     */
    final SISubscriberCollaborationSettings mSISubscriberCollaborationSettings;

     /**
     * link to the information for the SISubscriberBusinessGroup settings
     */
    final SISubscriberBusinessGroup mSISubscriberBusinessGroup;

    /**
    * link to the information for the SISession settings
    */
    final SISession mSISession;

    /**
     * Keeps the caller's ContentValues itself rather than a copy, so saveValues and
     * resetWebCollabIdAndToken also change the object that was passed in. An id of -1 marks a
     * mailbox not yet stored, and add() replaces it.
     */
    public Mailbox(long id, ContentValues values, MailboxManager manager, EngineContext context)
	{
        mId = id;
		mNumber = values.getAsString(Mailboxes.NUMBER);
        mManager = manager;
        mContext = context;
        mValues = values;
		mLog = new Logger(Mailbox.class, mNumber);

        mLog.i("Creating Mailbox: ", id, " with: ", values);
        LogHasher.setSalt(mNumber);

        // SISubscriberBCM and the expiration helper are built before SICos because SICos takes
        // both of them.
        mSISubscriberBCM = new SISubscriberBCM(context, mId, mNumber);
        mPasswordExpirationHelper = new PasswordExpirationHelper(mContext);
        mSICos = new SICos(context, mId, mNumber, values, mSISubscriberBCM, mPasswordExpirationHelper);
        mSICallTransfer = new SICallTransfer(context, mId, mNumber, values);
        mSICombinedBaseInformation = new SICombinedBaseInformation(context, mId, mNumber);
        mSIMsphSubscriberBaseInformation =
                new SIMsphSubscriberBaseInformation(context, mId, mNumber, mPasswordExpirationHelper);
        mSISubscriberCollaborationSettings = new SISubscriberCollaborationSettings(context, mId, mNumber);
        mSISubscriberBusinessGroup = new SISubscriberBusinessGroup(context, mId, mNumber);
        // SISession is given -1 rather than mId, and setId never passes later IDs on to it.
        mSISession = new SISession(context, -1L, mNumber);
    }
    
	/**
	 * Create {@link ContentValues} containing the common mailbox
	 * values.
	 */
	private static ContentValues newMailbox(String host, String cust, boolean useSsl, String number)
    {
        ContentValues values = new ContentValues();
        values.put(Mailboxes.NUMBER, number);
        values.put(Mailboxes.HOST, host);
        values.put(Mailboxes.CUST, cust);
        values.put(Mailboxes.USE_SSL, useSsl);
        return values;
    }

    /**
     * Create a new Mailbox for a given number, host and cust.
     */
	public Mailbox(String host, String cust, boolean useSsl,
            String number, MailboxManager manager, EngineContext context)
    {
        // Starts with ID -1. The real row ID only arrives when add() calls setId.
        this(-1L, newMailbox(host, cust, useSsl, number), manager, context);
    }
    
    long getId()
    {
    	return mId;
    }

    void setId(long id)
    {
        mLog.d("Asked to update mailbox ID from "+mId+" to "+id);
        long oldId = mId;
        // Nothing is passed on when the ID is unchanged, so a repeated call does not re-key the
        // manager.
        if (oldId != id)
        {
            // Save the new ID
            mId = id;

            // Pass the new ID on to the settings interfaces and the work request manager
            mSISubscriberBCM.updateMailboxId(mId);
            mSICos.updateMailboxId(mId);
            mSICallTransfer.updateMailboxId(mId);
            mSICombinedBaseInformation.updateMailboxId(mId);
            mSIMsphSubscriberBaseInformation.updateMailboxId(mId);
            mSISubscriberCollaborationSettings.updateMailboxId(mId);
            mSISubscriberBusinessGroup.updateMailboxId(mId);
            // The field is read here without mWorkRequestManagerLock. A failed settings refresh is
            // only logged, and the manager re-key below still runs.
            if (mWorkRequestManager != null) {
                try {
                    mLog.d("Found work request manager - updating the settings");
                    mWorkRequestManager.mMainWorkThread.updateTheSettings();
                } catch (IOException | VVMException e) {
                    mLog.e("Exception hit trying to update the settings.", e);
                }
            }

            // Also update with MailboxManager since it uses ID as key
            mManager.updateMailboxId(oldId, mId, this);
        }
    }

    public String getNumber()
    {
        return mNumber;
    }

    /**
     * @return The directory number of this mailbox, which may be null.
     */
    String getDirectoryNumber()
    {
        return mDirectoryNumber;
    }

    void setDirectoryNumber (String directoryNumber) {
        mDirectoryNumber = directoryNumber;
    }

    /**
     * Returns the value for curr_host, which was saved the last time we
     * connected to this host, or null if there is none.
     */
    String getCurrentHost()
    {
        return mValues. getAsString (Mailboxes.CURR_HOST);
    }

    String getHost()
    {
        return mValues. getAsString (Mailboxes.HOST);
    }

    String getCustomisation()
    {
        return mValues. getAsString (Mailboxes.CUST);
    }

    protected String getDisplayName() {
        return mValues.getAsString(Mailboxes.DISPLAY_NAME);    	
    }
    
    protected String getWebCollabId() {
        return mValues.getAsString(Mailboxes.WEB_COLLAB_ID);
    }

    protected String getWebCollabToken() {
        return mValues.getAsString(Mailboxes.WEB_COLLAB_TOKEN);
    }

    void resetWebCollabIdAndToken() {
        mValues.remove(Mailboxes.WEB_COLLAB_ID);
        mValues.remove(Mailboxes.WEB_COLLAB_TOKEN);
    }

    boolean supportOver10kLines(){
        Boolean over10kLines = mValues.getAsBoolean(Mailboxes.SUPPORT_OVER_10K_LINES);
        // A missing value counts as no support.
        return over10kLines != null ? over10kLines : false; //no support for over 10,000 lines if over10kLines is not set
    }

    public void add(MailboxDBAdapter dba)
    {
        mLog.i("Mailbox data", mValues);

        // addMailbox returns the new row ID, and setId then passes it to the settings interfaces
        // and the manager.
        long id = dba.addMailbox(mValues);
        setId(id);
    }

    public void update(AccountManagementInterface amd)
    {
        amd.updateMailbox(getId(), mValues);
    }

    CommPortalSession getCPSession() {
        // Created once and then reused. The host chosen here stays until logout or destroy clears
        // the session. This is not guarded by a lock, so two threads can each build a session.
        if (mCommPortalSession == null) {
            String host = getCurrentHost();
            if (host == null) {
                // There's no current host, so use the original host.
                host = getHost();
            }

            mCommPortalSession = new CommPortalSession(mContext, this, host, getCustomisation(), getNumber());
        }
        return mCommPortalSession;
    }

    WorkRequestManager getWorkRequestManager()
            throws AccountDoesNotExistException, AccountNeedsPasswordException {
        // Held across resolve(), so two callers of this method cannot both create a manager.
        synchronized (mWorkRequestManagerLock) {
            if (mWorkRequestManager != null) {
                mLog.d("wrm not null");
            } else {
                mLog.w("Work Request Manager was null for ", this);
                resolve();
                if (mWorkRequestManager == null) {
                    mLog.d("Still no WRM, do we need the password?");
                    // A pending password notification for this ID means the account exists but has
                    // no cached token. Without one, the account is treated as gone.
                    MailboxSticky.Entry entry = PasswordIntent.get().triggered(mContext, mId);
                    if (entry != null) {
                        mLog.w("Account exists but needs password");
                        throw new AccountNeedsPasswordException(entry);
                    } else {
                        mLog.w("Account ", mId, " no longer exists");
                        throw new AccountDoesNotExistException();
                    }
                } else {
                    mLog.d("Have found the missing WRM");
                }
            }

            return mWorkRequestManager;
        }
    }

    void invalidateCalls()
    {
        mLog.d("Invalidate calls");
        // Copied once because kill() may null the field on another thread between the check and
        // the call.
        WorkRequestManager workRequestManager = mWorkRequestManager;
        if (workRequestManager != null)
        {
            workRequestManager.invalidateCalls();
        }
    }

    // Store the given values in memory and in the mailboxes table.
    void saveValues(MailboxDBAdapter adapter, ContentValues values)
    {
        mLog.d("Save data: ", values);
        // Memory is updated first, then the mailboxes row.
        mValues.putAll(values);
        adapter.setMailboxData(mId, values);
    }

    void updateCallListDeleteTime(MailboxDBAdapter adapter, long deleteTime){
        Long clearTime = mValues.getAsLong(Mailboxes.LAST_CALL_LIST_DELETE);
        // Only moves the delete time forward, and a missing value counts as 0. With 1000 stored,
        // 900 is ignored and 1200 is saved.
        if (deleteTime > (clearTime != null ? clearTime : 0)){
            ContentValues cv = new ContentValues(1);
            cv.put(Mailboxes.LAST_CALL_LIST_DELETE, deleteTime);
            saveValues(adapter, cv);
        }
    }

    public void resolve()
    {
        // No lock is taken here. getWorkRequestManager calls this under mWorkRequestManagerLock,
        // but other callers do not.
        if (mWorkRequestManager == null)
        {
            // Get ready to start a new session with this mailbox again by
            // retrieving the auth token which will be cached from the first
            // time.
            Account acct = new Account(mNumber, Constants.ACCOUNT_TYPE);
            AccountManagerWrapper acctMgr = mContext.getAccountManager();
            // peekAuthToken only returns a cached token and never prompts, so null here leaves the
            // mailbox without a manager until the password is entered.
            String token = acctMgr.peekAuthToken(acct, Constants.ACCOUNT_TYPE);
            if (token != null)
            {
                mLog.i("Create new work request manager");
                mWorkRequestManager = mContext.getNewWorkRequestManager(this, token);
                // Applied before start() so that the new manager has the priority message from its
                // first run.
                if (mPriorityMsg != null){
                    mWorkRequestManager.setPriorityMessage(mPriorityMsg, false);
                }
                mWorkRequestManager.start();
            }
            else
            {
                mLog.i("No PAT for mailbox");

                // Can't resume until user has entered the password again.  Try
                // to get the password via a notification.
                PasswordIntent.get().send(mContext, mId, acct.name, false);
            }
        }
    }

    /**
     * Function to set a priority message in EM.
     *
     * @param msgId message ID, or -1 for none.
     * @param download download message (true)
     */
    public void setPriorityMessageForDownload(long msgId, boolean download){

        // Store it, or null if -1 (signifies none).
        if (msgId != -1) {
            // Kept so that a manager created later by resolve() picks it up.
            mPriorityMsg = msgId;
        } else {
            mPriorityMsg = null;
        }

        // If the work request manager is non-null then pass the message on to it.
        WorkRequestManager workRequestManager = mWorkRequestManager;
        if (workRequestManager != null) {
            mLog.i("Asking the sync thread to download the priority message with ID: ", msgId);
            // The raw ID is passed on, including -1.
            workRequestManager.setPriorityMessage(msgId, download);
        }
    }

    /**
     * Asks the WorkRequestManager to kick off a task, with the specified flags.
     *
     * @param flags denotes which command(s) the thread should execute.
     * @param forceCheck passed on to the WorkRequestManager's kick.
     */
    void kick(int flags, boolean forceCheck)
    {
        WorkRequestManager workRequestManager = mWorkRequestManager;
        if (workRequestManager != null)
        {
            mLog.d("Kick: found work request manager");
            workRequestManager.kick(flags, forceCheck);
        }
        else
        {
            // The request is dropped, and nothing is queued for a manager created later.
            mLog.e("Missing WorkRequestManager for mailbox");
        }
    }

    /**
     * Asks the work request manager to kick off a task, with a callback.
     * @param flags denotes the command or setting
     * @param requestData packaged data for the request's input
     * @return result of request, or null if there is no work request manager
     */
    KickData kick(int flags, KickData requestData)
    {
        mLog.d("Kick with flags: ", flags, " and data: ", requestData);
        KickData result = null;
        WorkRequestManager workRequestManager = mWorkRequestManager;
        if (workRequestManager != null)
        {
            mLog.d("Kick: Found work request manager");
            result = workRequestManager.kick(flags, requestData);
        }
        else
        {
            // If requestData has no callback, the call below throws NullPointerException.
            mLog.e("Missing WorkRequestManager");

            // Engine cannot possibly handle this request. Call the callback's onFailure method.
            KickData.KickCallback callback = requestData.getCallback();
            callback.onFailure(mContext.getString(R.string.ERROR_CHANGE_PASSWORD_NOTLOGGEDIN));
        }
        // This is null whenever there was no manager.
        return result;
    }

    /**
	 * Kicks the work request manager about an I/O configuration change.
	 */
    public void kickIOChange()
    {
        // Copied once for the same reason as in invalidateCalls.
        WorkRequestManager workRequestManager = mWorkRequestManager;
        if (workRequestManager != null)
        {
            workRequestManager.kick(WorkRequestManager.KICK_NETWORK_CHANGED);
        }
    }

    public void stop()
    {
        // stop passes true and syncExited passes false. The flag is handed unchanged to
        // WorkRequestManager.kill.
        kill(true);
    }

    void syncExited()
    {
        kill(false);
    }

    private void kill(boolean kill)
    {
        WorkRequestManager workRequestManager = null;
        synchronized (mWorkRequestManagerLock)
        {
            // The field is cleared under the lock and the old manager is shut down outside it, so
            // getWorkRequestManager cannot return it once killing has begun.
            workRequestManager = mWorkRequestManager;
            mWorkRequestManager = null;
        }

        if (workRequestManager != null)
        {
            // We also update the mCheckSessionData object to reset the callbacks
            // associated with them, if they exist.
            KickData.KickCallback cb;
            // A waiting check-session caller is failed exactly once, and its callback is cleared
            // so the failure is not reported again.
            synchronized (workRequestManager.mCheckSessionData) {
                cb = workRequestManager.mCheckSessionData.getCallback();

                if (cb != null) {
                    cb.onFailure("Work Request Manager Killed");
                    workRequestManager.mCheckSessionData.setCallback(null);
                }
            }

            // Now kill the session
            workRequestManager.kill(kill);
        }
    }

    /**
     * Stop all processing and remove this mailbox from the manager.
     *
     * @param pin Pin to use to logout of CommPortal.
     */
    public void destroy(String pin)
    {
        // The manager is stopped and detached before the session is logged out and the mailbox is
        // removed from the manager.
        kill(true);
        
        CommPortalSession session = mCommPortalSession;
        if (session != null)
        {
            // Logout runs under the session's own lock, and the field is cleared inside it.
            synchronized (session)
            {
                session.logout(session.getSessionID(), pin);
                mCommPortalSession = null;
            }
        }
        
        mManager.remove(this);

        // Clear out priority message fields.
        mPriorityMsg = null;

        // Clears every notification kept for this mailbox ID.
        PasswordIntent.get().clear(mContext, mId);
        FullIntent.get().clear(mContext, mId);
        InitIntent.get().clear(mContext, mId);
        SecurityEmailIntent.get().clear(mContext, mId);
        ErrorsIntent.get().clear(mContext, mId);
        SoftphoneStatusIntent.get().clear(mContext, mId);
        MissedCallIntent.get().clear(mContext, mId);
        CallManagerStatusIntent.get().clear(mContext, mId);
    }

    /**
     * Reset the last mailbox and trash sync times.
     */
    public void resetSyncTime(MailboxDBAdapter adapter)
    {
        mLog.i("Reset last mailbox sync time");
        ContentValues values = new ContentValues(2);
        // Both sync times are set to zero in memory and in the row.
        values.put(Mailboxes.LAST_MAILBOX_SYNC, 0);
        values.put(Mailboxes.LAST_TRASH_SYNC, 0);
        saveValues(adapter, values);
    }

    public void dropToken(boolean showPrompt, boolean accountBlocked)
    {
        mLog.i("Discard auth token");
        AccountManager oldMgr = AccountManager.get(mContext);
        Account account = new Account(getNumber(), Constants.ACCOUNT_TYPE);
        String token = oldMgr.peekAuthToken(account, Constants.ACCOUNT_TYPE);
        // After invalidation peekAuthToken finds no token, so the next resolve() sends the
        // password notification instead of creating a manager.
        oldMgr.invalidateAuthToken(Constants.ACCOUNT_TYPE, token);

        // A blocked account gets its own notification instead of the password prompt.
        if (accountBlocked)
        {
            mLog.i("Sending account blocked intent");
            PasswordIntent.get().sendAccountBlocked(mContext, getId(), getNumber());
        }
        else
        {
            mLog.d("Send intent to ask user to enter PIN/password");
            PasswordIntent.get().send(mContext, getId(), getNumber(), showPrompt);
        }
    }
    
    public void logout(MailboxDBAdapter adapter, MessageListInterface mli, String pin)
    {
        mLog.i("Logout ", this);

        WorkRequestManager workRequestManager = mWorkRequestManager;
        if (workRequestManager != null)
        {
            // Unlike kill(), this leaves mWorkRequestManager set and the check-session callback
            // untouched.
            workRequestManager.kill(false);
        }
        // Sends the ordinary password notification with showPrompt true.
        dropToken(true, false);
        
        CommPortalSession session = mCommPortalSession;
        if (session != null)
        {
            synchronized (session)
            {
                session.logout(session.getSessionID(), pin);
                mCommPortalSession = null;
            }
        }
        
        // Sync times go to zero as in resetSyncTime.
        resetSyncTime(adapter);
        // Clear out priority message fields.
        mPriorityMsg = null;

        mli.setVisibleMailbox(getId(), 1, true);
        MissedCallIntent.get().clear(mContext, mId);
        mContext.getNotificationController().onLogout(getId());
    }

    /**
     * Get the URL of the message body, or an empty string if it can't be
     * determined.
     */
    public String getMessageBodyUri(int accessMethod, long messageId, boolean write){

        // Stays empty if there is no manager or the session has expired.
        String uri = "";

        WorkRequestManager workRequestManager = mWorkRequestManager;
        if (workRequestManager != null) {
            mLog.d("Found work request manager");
            Cursor msgs = workRequestManager.mMainWorkThread.getMessageFileData(messageId);

            // Used when getMessageFileData returns no row.
            String cpMessageId = "0";

            if (msgs != null && msgs.moveToFirst()) {
                cpMessageId = msgs.getString(msgs.getColumnIndex(Messages.COMMPORTAL_ID));
            }
            // The cursor is closed before the session request.
            CloseableUtils.safeClose(msgs);

            // Get the session with which to communicate
            CommPortalSession session = workRequestManager.getSession();
            String fileName;

            try {
                fileName = session.getMsgBodyUrl(4, accessMethod, cpMessageId, write);
                mLog.i("URL of message body: ", fileName);
                uri = fileName;
            }
            catch (VVMSessionExpiredException e) { mLog.exception("Session expired ", e); }
        } else {
            mLog.e("Missing WorkRequestManager for mailbox ", this);
        }
    	return uri;
    }
        
    // Return the CommPortal URL used to get to the CallManager web portal.
    public String getCommPortalCallManagerURL()
    {
        mLog.d("Getting CommPortal URL");

        return getCPSession().getCallManagerURL();
    }

    @Override
    public String toString() {
        // hashCode tells apart instances that share an ID, such as several unsaved mailboxes at
        // -1.
        return "Mailbox[id:"+getId()+",Number:"+getNumber()+",hashCode:"+hashCode()+"]";
    }
}
