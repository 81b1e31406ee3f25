/*
 * Accepts work requests for one mailbox as bit flags and turns them into per-thread work flags for
 * six MailboxSyncThread instances, which the constructor creates and start() and kill() then
 * handle together. A caller passes kick bits, sometimes with a KickData payload. kick(int,
 * KickData) copies the payload into a long-lived stored object under that object's lock. kick(int,
 * boolean) then maps each bit onto the flag word of the main, download, contacts, CTD monitor,
 * call-state or comet thread, setting or clearing it under that thread's monitor and notifying the
 * thread. The stored payloads and callback fields are package-visible, and results come back
 * through methods such as onZoomAccountSuccess. The manager also keeps the last call-status array,
 * broadcasts it locally when it changes, counts the parties tracking it, and records contact-cache
 * update times through Constants.
 */
package com.cysadex.engine;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.CallJumpData;
import com.cysadex.calljump.CallStatus;
import com.cysadex.common.Constants;
import com.cysadex.contacts.ContactCorrelator;
import com.cysadex.ctd.CTDCallData;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingCallback;
import com.cysadex.meeting.AccessionMeetingError;
import com.cysadex.meeting.AccessionMeetingSdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Asynchronous Work Manager.
 *
 * This is the external API to the asynchronous aspect of the engine - typically, work that
 * is needed to refresh the caches or start a call.
 * It services a number of other work threads, and allocates work to them.
 */
public class WorkRequestManager
{
    /**
     * Tagged with the mailbox id as a string, so log lines from managers for different mailboxes
     * can be told apart.
     */
    private final Logger mLog;
    private final EngineContext mEngineContext;
    /**
     * Names of the contact-sync work items now running. All three accessors lock on this set, and
     * it is handed out only as a copy.
     */
    private final Set<String> mContactSyncWorkItemsInProgress = new HashSet<String>();
    private final ContactCorrelator mContactCorrelator;
    private final CosOptions mCosOptions;

    // The thread to do kickable work
    final MailboxSyncThread mMainWorkThread;
    // The thread that waits on comet
    private final MailboxSyncThread mCometThread;
    // The thread to monitor CTD progress
    protected final MailboxSyncThread mCTDMonitorThread;
    // The thread that syncs the local contacts cache
    private final MailboxSyncThread mContactsSyncThread;
    // The thread that monitors the CTD call state
    private final MailboxSyncThread mCTDStateMonitorThread;
    // The thread that runs message download tasks
    private final MailboxSyncThread mMessageDownloadThread;
    // All the threads that do the work.
    private final MailboxSyncThread[] mThreads;

    // Count of work items in progress, per category.
    final int [] mCategoriesInProgressCount = new int[WorkItem.NUM_CATEGORIES];

    // Call Status interface
    private CallStatus[] mCallStatuses;
    /**
     * Incremented by trackCurrentCallStatus and decremented by stopTrackingCurrentCallStatus. A
     * value above zero means call status is being tracked.
     */
    private int mNumCallStatusInterestedParties;

    // Data stored for use by the work items started from kick().
    final UpliftData mUpliftExecuteData;
    /**
     * Kept apart from mUpliftExecuteData so that a prepare request and an execute request can be
     * pending at once, each with its own correlator and callback.
     */
    final UpliftData mUpliftPrepareData;
    /**
     * Set by scheduleMeeting without a lock. Each call replaces the previous value.
     */
    AccessionMeetingCallback mMeetingCallback;
    /**
     * Callback for a pending account-creation request. It is nulled after its first success or
     * failure report, so it fires at most once.
     */
    AccessionMeetingSdk.ZoomAccountCallback mZoomAccountCallback;

    /**
     * Callback from the most recent call-jump kick. Every such call overwrites it, whether or not
     * the jump was accepted.
     */
    CallJumpCallback mCallJumpCallback;

    /**
     * Stored payloads for the password, security-email, avatar, BCM and check-session kicks. Each
     * is a single instance whose fields kick() overwrites in place under its own lock, so a second
     * request made before the first is handled replaces the first.
     */
    final ChangePasswordData mChangePasswordData;
    final ChangeSecurityEmailData mChangeSecurityEmailData;
    final ChangeAvatarData mChangeAvatarData;
    final ChangeBCMData mChangeBCMData;
    final BaseKickData mCheckSessionData;

    // Object used to give users exclusive access to the call data
    public final CTDCallData mCTDCallData;
    /**
     * Shared call-jump payload. A non-null call id marks a jump as in progress, which makes the
     * next jump kick report EXISTING and drop its jump bit.
     */
    public final CallJumpData mCallJumpData;

    /**
     * Builds every thread but starts none, so start() must be called afterwards. The CoS options
     * built here decide the initial work given to the main and contacts threads.
     */
    WorkRequestManager(EngineContext context, Mailbox activeMailbox, String personaToken)
    {
        mLog = new Logger(WorkRequestManager.class, Long.toString(activeMailbox.getId()));
        mLog.i("Creating WorkRequestManager for mailbox: ", activeMailbox, " with PAT");
        mEngineContext = context;
        mContactCorrelator = new ContactCorrelator();

        // These stored payloads are created once and reused for the manager's whole lifetime.
        // kick() only ever overwrites their fields.
        mCTDCallData = new CTDCallData();
        mCallJumpData = new CallJumpData();
        mChangePasswordData = new ChangePasswordData();
        mChangeSecurityEmailData = new ChangeSecurityEmailData();
        mChangeAvatarData = new ChangeAvatarData();
        mChangeBCMData = new ChangeBCMData();
        mCheckSessionData = new BaseKickData("Check Session");
        // Both uplift payloads begin with a null correlator and a null callback. They are filled
        // only when kick() sees the matching uplift bit.
        mUpliftExecuteData = new UpliftData(null, null);
        mUpliftPrepareData = new UpliftData(null, null);

        // This instance sets the start-up flags below and is the same object that
        // getStoredCosOptions returns.
        mCosOptions = new CosOptions(mEngineContext, activeMailbox.getId(), true);
        
        // The starting main work combines the bits that KICK_UPDATE_SETTINGS sets (0x20000008),
        // the bit KICK_SEND_COMMANDS sets (0x1), and 0x8000000, which KICK_GET_CALL_MANAGER also
        // sets.
        long mainThreadFlags = MailboxSyncThread.FLAG_UPDATE_ZOOM_SETTINGS | MailboxSyncThread.FLAG_GET_BCM | MailboxSyncThread.FLAG_UPDATE_SETTINGS | MailboxSyncThread.FLAG_SEND_MSG_LIST_CMDS;
        
        // Check CoS options
        if (mCosOptions.isECMAllowed() || mCosOptions.isICMAllowed())
        {
            mLog.d("Initial creation of WorkRequestManager - ICM/ECM allowed");
            // This is one of the bits KICK_GET_CALL_MANAGER sets.
            mainThreadFlags |= MailboxSyncThread.FLAG_GET_ICM;
        }
        // The inbox fetch is added only when voicemail is allowed. If neither voicemail nor
        // ICM/ECM is allowed, the main thread starts with only the settings, BCM and message-list
        // command flags.
        if (mCosOptions.isVoicemailAllowed())
        {
            mLog.d("Initial creation of WorkRequestManager - VM allowed");
            mainThreadFlags |= MailboxSyncThread.FLAG_GET_INBOX;
        }

        // Stays zero when contacts integration is not allowed, so the contacts thread is created
        // with no initial work flags.
        long contactsThreadFlags = 0;
        if (mCosOptions.isContactsIntegrationAllowed())
        {
            contactsThreadFlags |= MailboxSyncThread.FLAG_GET_BG_CONTACTS | MailboxSyncThread.FLAG_GET_CP_CONTACTS | MailboxSyncThread.FLAG_CHECK_SESSION;
        }

        // Create and set up each work thread.
        mMainWorkThread = context.createThread(activeMailbox, personaToken, this, "Main", true, mainThreadFlags);
        // Apart from the main thread, only the comet thread is created with a flag, FLAG_COMET.
        // The CTD, call-state and download threads start with zero flags and get work only through
        // kick.
        mCometThread = context.createThread(activeMailbox, personaToken, this, "Comet", false, MailboxSyncThread.FLAG_COMET);
        mCTDMonitorThread = context.createThread(activeMailbox, personaToken, this, "CTD", false, 0);

            // Receives the CoS-dependent flags computed above. Its priority is lowered before
            // start() is ever called.
            mContactsSyncThread = context.createThread(activeMailbox,
                                                   personaToken,
                                                   this, 
                                                   "Contacts",
                                                   false, 
                                                   contactsThreadFlags);
        // Gets work only from KICK_GET_CTD_CALL_STATUS, or from a bare notify on a comet wake or
        // network change.
        mCTDStateMonitorThread = context.createThread(activeMailbox,
                                                      personaToken,
                                                      this,
                                                      "CallState",
                                                      false,
                                                      0);
        // Run the contacts sync at the lowest priority.
        mContactsSyncThread.setPriority(Thread.MIN_PRIORITY);
        
        // The only thread that KICK_GET_BODIES and setPriorityMessage reach.
        mMessageDownloadThread  = context.createThread(activeMailbox,
                                                        personaToken,
                                                        this,
                                                        "Download",
                                                        false,
                                                        0);

        // start() and kill() walk the threads in this order, main thread first.
        mThreads = new MailboxSyncThread[] { mMainWorkThread, 
                                             mCometThread, 
                                             mCTDMonitorThread,
                                             mContactsSyncThread,                       
                                             mCTDStateMonitorThread,
                                             mMessageDownloadThread};
    }

    /**
     * Kill all threads.
     */
    void kill(boolean reset)
    {
        mLog.i("Asked to kill all threads ", reset);
        // Each thread is killed in turn. An InterruptedException from one is logged and the loop
        // moves on, so every thread in the array is asked to stop.
        for (MailboxSyncThread thread: mThreads)
        {
            try
            {
                thread.kill(reset);
            }
            catch (InterruptedException ex)
            {
                mLog.e("Interrupted while killing thread ", thread);
            }
        }
    }

    /**
     * Passes the message id and flag straight to the download thread.
     */
    void setPriorityMessage(long messageId, boolean message)
    {
        if (mMessageDownloadThread != null)
        {
            mMessageDownloadThread.setPriorityMessage(messageId, message);
        }
    }

    /**
     * Starts the threads in mThreads order. The contacts thread already has its lowered priority
     * when it starts.
     */
    void start()
    {
        for (MailboxSyncThread thread: mThreads)
        {
            thread.start();
        }
    }

    /**
     * Reads the main thread's session field directly, without taking that thread's monitor.
     */
    CommPortalSession getSession() { return mMainWorkThread.mSession; }

    /**
     * Main method for kicking the engine into doing all sorts of work.
     *
     * @param work
     * Work flags or'ed together to tell the engine what to do.
     *
     * @return the CTDCallData object which the caller can use to manipulate call data
     */
    KickData kick(int work, KickData data)
    {
        // A payload is copied into its stored object only when its own kick bit is also set. For
        // example, a ChangePasswordData passed with only KICK_GET_INBOX leaves mChangePasswordData
        // untouched and just schedules the inbox fetch.
        mLog.d("Kick for " + data.getClass());
        
        if (data instanceof ChangePasswordData)
        {
            // Only update the stored password data if the flags actually ask
            // for the password change.
            ChangePasswordData realData = (ChangePasswordData) data;
            if ((work & KICK_CHANGE_PASSWORD) != 0)
            {
                synchronized(mChangePasswordData)
                {
                	mLog.d("Setting mChangePasswordData");
                    // Fields are copied one at a time into the shared object rather than keeping
                    // the caller's object. All copies happen inside the lock, so a reader that
                    // also locks on it never sees a half-updated set.
                    mChangePasswordData.setOldPassword(realData.getOldPassword());
                    mChangePasswordData.setNewPassword(realData.getNewPassword());
                    mChangePasswordData.setCallback(realData.getCallback());
                }
            }
        }
        else if (data instanceof ChangeSecurityEmailData)
        {
            ChangeSecurityEmailData realData = (ChangeSecurityEmailData) data;
            if ((work & KICK_CHANGE_SECURITY_EMAIL) != 0)
            {
                synchronized(mChangeSecurityEmailData)
                {
                    mLog.d("Setting mChangeSecurityEmailData");
                    mChangeSecurityEmailData.setNewSecurityEmail(realData.getNewSecurityEmail());
                    mChangeSecurityEmailData.newAllowEmailLogin = realData.newAllowEmailLogin;
                    mChangeSecurityEmailData.setCallback(realData.getCallback());
                }
            }
        }
        else if (data instanceof ChangeAvatarData)
        {
            ChangeAvatarData realData = (ChangeAvatarData) data;
            if ((work & KICK_CHANGE_AVATAR) != 0)
            {
                synchronized(mChangeAvatarData)
                {
                	mLog.d("Setting mChangeAvatarData");
                    mChangeAvatarData.setNewAvatar(realData.getNewAvatar());
                    mChangeAvatarData.setCallback(realData.getCallback());
                }
            }
        }
        else if (data instanceof ChangeBCMData)
        {
        	ChangeBCMData realData = (ChangeBCMData) data;
            if ((work & KICK_SEND_BCM) != 0)
            {
                synchronized(mChangeBCMData)
                {
                	mLog.d("Setting mChangeBCMData");
                    // The action, priority-caller setting, forwarding number and callback are
                    // replaced together. KICK_SEND_BCM gates this copy and is also the bit that
                    // later sets FLAG_SEND_BCM on the main thread.
                    mChangeBCMData.action = realData.action;
                    mChangeBCMData.allowPriorityCallers = realData.allowPriorityCallers;
                    mChangeBCMData.forwardingNumber = realData.forwardingNumber;
                    mChangeBCMData.setCallback(realData.getCallback());
                }
            }
        }
        else if (data instanceof CTDCallData)
        {
        	CTDCallData realData = (CTDCallData)data;
            if ((work & KICK_MAKE_CTD_CALL) != 0)
            {
                synchronized (mCTDCallData)
                {
                    // A new call is accepted only when no call is in progress. The call id is
                    // reset to null and the abort flag cleared so that state from the previous
                    // call does not carry over.
                    if (!mCTDCallData.inProgress())
                    {
                        mLog.d("no existing call in progress");
                        mCTDCallData.setSourceNumber(realData.getSourceNumber());
                        mCTDCallData.setTargetNumber(realData.getTargetNumber());
                        mCTDCallData.setAbortCall(false);
                        mCTDCallData.setCallId(null);
                    }
                    else
                    {
                        // Clearing the bit means kick(work) below sets neither FLAG_MAKE_CTD_CALL
                        // on the main thread nor FLAG_MONITOR_CTD_CALL on the CTD monitor. Any
                        // other bits in work still take effect.
                        mLog.d("existing call in progress");
                        // there is an existing call in progress.  don't start a new call until
                        // the existing call is completed.
                        work &= ~KICK_MAKE_CTD_CALL;
                    }
                }
            } 
        }
        else if (data instanceof UpliftData)
        {
            // Both uplift bits may be set in one call. In that case both stored objects receive
            // the same correlator and callback.
            if ((work & KICK_SEND_UPLIFT_EXECUTE) != 0)
            {
                synchronized(mUpliftExecuteData)
                {
                	mUpliftExecuteData.setCorrelator(((UpliftData)data).getCorrelator());
                    mUpliftExecuteData.setKickCallback(data.getCallback());
                }
            }

            if ((work & KICK_SEND_UPLIFT_PREPARE) != 0)
            {
                synchronized(mUpliftPrepareData)
                {
                    mUpliftPrepareData.setCorrelator(((UpliftData)data).getCorrelator());
                    mUpliftPrepareData.setKickCallback(data.getCallback());
                }
            }
        }
        else
        {
            // Any other KickData type lands here, and its callback is kept only for a session
            // check. For example, a BaseKickData sent with KICK_CHECK_SESSION replaces the
            // callback in mCheckSessionData, while without that bit the callback is dropped.
            if ((work & KICK_CHECK_SESSION) != 0)
            {
                synchronized(mCheckSessionData)
                {
                    mCheckSessionData.setCallback(data.getCallback());
                }
            }
        }
        
        // The flags are scheduled only after the payload is stored, so the payload is in place
        // before any thread is notified of the work.
        kick(work);
        // The shared CTD call object is returned whatever the payload type, and whether or not a
        // call was started.
        return mCTDCallData;
    }
    
    /**
     * Returns a CallJumpStatus ordinal. NO_RESPONSE means the jump was accepted, or the jump bit
     * was clear, or the data was null. EXISTING means a call id is already stored. For example,
     * two jump kicks with no reset in between: the second returns EXISTING's ordinal and only its
     * other bits run.
     */
    int kick(int work, CallJumpData data, CallJumpCallback cb)
    {
      mLog.d("kick with CallJumpData");
      CallJumpCallback.CallJumpStatus status = CallJumpCallback.CallJumpStatus.NO_RESPONSE;
      if (((work & KICK_JUMP_CALL) != 0) && (data != null))
         {
             mLog.d("jump with data");
             synchronized (mCallJumpData)
             {
                 if (mCallJumpData.getCallId() == null)
                 {
                     mLog.d("no existing call jump in progress");
                     mCallJumpData.setTargetNumber(data.getTargetNumber());
                     mCallJumpData.setCallId(data.getCallId());
                     mCallJumpData.setTargetAlertInfo(data.getTargetAlertInfo());
                 }
                 else
                 {
                     mLog.d("existing call jump in progress");
                     status = CallJumpCallback.CallJumpStatus.EXISTING;
                     work &= ~KICK_JUMP_CALL;
                 }
             }
         }
         // Replaced even when the jump was refused, so a refused caller's callback displaces the
         // one belonging to the pending jump.
         this.mCallJumpCallback = cb;
         kick(work);
         return status.ordinal();
      } 

    /**
     * Sets both the scheduling bit and the account-creation bit, but stores only mMeetingCallback.
     * The account result reaches a callback only if createZoomAccount stored one earlier.
     */
    public void scheduleMeeting(AccessionMeetingCallback callback) {
        mMeetingCallback = callback;
        kick(KICK_SCHEDULE_MEETING | KICK_CREATE_ZOOM_ACCOUNT);
    }

    /**
     * Both uplift helpers go through kick(int, KickData), so the payload lands in
     * mUpliftPrepareData or mUpliftExecuteData before the flag is set.
     */
    public void sendUpliftPrepare(UpliftData data) {
        kick(KICK_SEND_UPLIFT_PREPARE, data);
    }

    public void sendUpliftExecute(UpliftData data) {
        kick(KICK_SEND_UPLIFT_EXECUTE, data);
    }

    public void createZoomAccount(AccessionMeetingSdk.ZoomAccountCallback callback) {
        mZoomAccountCallback = callback;
        kick(KICK_CREATE_ZOOM_ACCOUNT);
    }

    /**
     * The callback is nulled after use, so a second success or failure report with no new request
     * is ignored.
     */
    void onZoomAccountSuccess(@NonNull String result) {
        if (mZoomAccountCallback != null) {
            mZoomAccountCallback.onSuccess(result);
            mZoomAccountCallback = null;
        }
    }

    void onZoomAccountFailure(AccessionMeetingError error) {
        if (mZoomAccountCallback != null) {
            mZoomAccountCallback.onFailure(error);
            mZoomAccountCallback = null;
        }
    }

    /**
     * Do the work given by the kick bit(s) in the argument.
     */
    void kick(int work)
    {
    	// Adds the flags. kick(work, true) clears them instead.
    	kick(work, false);
    }
    
    /**
     * Each thread's block builds a flag word from work, then applies it while holding that
     * thread's monitor, which notify() requires. Every block notifies its thread even when no bit
     * applies. For example, kick(KICK_GET_INBOX | KICK_GET_BODIES) gives FLAG_GET_INBOX to the
     * main thread and FLAG_GET_BODIES to the download thread, and still notifies the contacts, CTD
     * and call-state threads.
     */
    void kick(int work, boolean removeWork)
    {
        // Map the kick flags onto the work flags of each thread.
        long workMain = 0;
        int workBackground = 0;
        int workCTDMonitor = 0;
        int workCallState = 0;
        int workDownload = 0;

        mLog.d("kick", removeWork ? " and remove flags" : "");

        synchronized (mMainWorkThread)
        {
            // UPDATE SETTINGS
            if ((work & KICK_UPDATE_SETTINGS) != 0)
            {
                mLog.d("UPDATE_SETTINGS work flag set");
                workMain |= MailboxSyncThread.FLAG_UPDATE_ZOOM_SETTINGS | MailboxSyncThread.FLAG_UPDATE_SETTINGS;
            }
            // SEND MSG LIST CMDS
            if ((work & KICK_SEND_COMMANDS) != 0)
            {
                mLog.d("SEND_MSG_LIST_CMDS work flag set");
                workMain |= MailboxSyncThread.FLAG_SEND_MSG_LIST_CMDS;
            }
            // SEND MAILBOX CMDS
            if ((work & KICK_SEND_MAILBOX_COMMANDS) != 0)
            {
                mLog.d("SEND_MAILBOX_CMDS work flag set");
                workMain |= MailboxSyncThread.FLAG_SEND_MAILBOX_CMDS;
            }
            // GET INBOX
            if ((work & KICK_GET_INBOX) != 0)
            {
                mLog.d("GET_INBOX work flag set");
                workMain |= MailboxSyncThread.FLAG_GET_INBOX;
            }
            // GET TRASH
            if ((work & KICK_GET_TRASH) != 0)
            {
                mLog.d("GET_TRASH work flag set");
                workMain |= MailboxSyncThread.FLAG_GET_TRASH;
            }
            // SEND ICM
            if ((work & KICK_SEND_ICM) != 0)
            {
                mLog.d("SEND ICM work flag set");
                workMain |= MailboxSyncThread.FLAG_SEND_ICM;

            }
            // SEND BCM
            if ((work & KICK_SEND_BCM) != 0)
            {
                mLog.d("SEND BCM work flag set");
                workMain |= MailboxSyncThread.FLAG_SEND_BCM;
            }
            // JUMP CTD CALL
            if ((work & KICK_JUMP_CALL) != 0)
            {
                mLog.d("Set Jump call work item");
                workMain |= MailboxSyncThread.FLAG_JUMP_CALL;
            }
            // MAKE CTD CALL
            if ((work & KICK_MAKE_CTD_CALL) != 0)
            {
                mLog.d("Set Make CTD call work item");
                workMain |= MailboxSyncThread.FLAG_MAKE_CTD_CALL;
                
            }
            // END CTD CALL
            if ((work & KICK_END_CTD_CALL) != 0)
            {
                mLog.d("Set End CTD call work item");
                workMain |= MailboxSyncThread.FLAG_END_CTD_CALL;
                // The trash bit was tested earlier, so this clear wins: kick(KICK_END_CTD_CALL |
                // KICK_GET_TRASH) adds only FLAG_END_CTD_CALL. It affects only this kick's word,
                // so a trash fetch already pending on the thread stays.
                workMain &= ~MailboxSyncThread.FLAG_GET_TRASH;
                
            }
            // SEND BOTH BCM and ICM
            if ((work & KICK_GET_CALL_MANAGER) != 0)
            {
                // One kick bit maps to two main-thread flags, fetching BCM and ICM together.
                mLog.d("BCM and ICM work flags set");
                workMain |= MailboxSyncThread.FLAG_GET_BCM | MailboxSyncThread.FLAG_GET_ICM;
                
            }                
            // CHANGE PASSWORD
            if ((work & KICK_CHANGE_PASSWORD) != 0)
            {
                mLog.d("CHANGE_PASSWORD work flag set");
                workMain |= MailboxSyncThread.FLAG_CHANGE_PASSWORD;
            }
            // CHANGE SECURITY EMAIL
            if ((work & KICK_CHANGE_SECURITY_EMAIL) != 0)
            {
                mLog.d("CHANGE_SECURITY_EMAIL work flag set");
                workMain |= MailboxSyncThread.FLAG_CHANGE_SECURITY_EMAIL;
            }
            // CHANGE AVATAR
            if ((work & KICK_CHANGE_AVATAR) != 0)
            {
                mLog.d("CHANGE_AVATAR work flag set");
                workMain |= MailboxSyncThread.FLAG_CHANGE_AVATAR;
            }
            // UPLOAD CRITICAL ERROR TO SAS
            if ((work & KICK_UPLOAD_CRITICAL_ERROR_TO_SAS) != 0)
            {
                mLog.d("UPLOAD_CRITICAL_ERROR_TO_SAS work flag set");
                workMain |= MailboxSyncThread.FLAG_UPLOAD_CRITICAL_ERROR;
            }
            // GET_CALL_LIST
            if ((work & KICK_GET_CALL_LIST) != 0)
            {
                mLog.d("GET_CALL_LIST work flag set");
                workMain |= MailboxSyncThread.FLAG_GET_CALL_LIST;
            }
            // Session Expired
             if ((work & KICK_SESSION_EXPIRED) != 0)
             {
                 // A session-expired kick maps to FLAG_LOGIN, while a forced authentication maps
                 // to the separate FLAG_FORCE_LOGIN.
                 mLog.d("SESSION_EXPIRED work flag set");
                 workMain |= MailboxSyncThread.FLAG_LOGIN;
             }
             // Force Authentication
             if ((work & KICK_FORCE_AUTHENTICATION) != 0)
             {
                 mLog.d("FORCE_AUTHENTICATION work flag set");
                 workMain |= MailboxSyncThread.FLAG_FORCE_LOGIN;
             }
             // Check Session State
             if ((work & KICK_CHECK_SESSION) != 0)
             {
                 mLog.d("CHECK_SESSION work flag set");
                 workMain |= MailboxSyncThread.FLAG_CHECK_SESSION;
             }
            
            if ((work & KICK_SCHEDULE_MEETING) != 0)
            {
                mLog.d("SCHEDULE MEETING work flag set");
                workMain |= MailboxSyncThread.FLAG_SCHEDULE_MEETING;
            }
            if ((work & KICK_CREATE_ZOOM_ACCOUNT) != 0)
            {
                mLog.d("CREATE_ZOOM_ACCOUNT work flag set");
                workMain |= MailboxSyncThread.FLAG_CREATE_ZOOM_ACCOUNT;
            }

             // uplift prepare state
             if ((work & KICK_SEND_UPLIFT_PREPARE) != 0)
             {
                 mLog.d("SEND_UPLIFT_PREPARE work flag set");
                 workMain |= MailboxSyncThread.FLAG_UPLIFT_PREPARE;
             }

             // uplift execute state
             if ((work & KICK_SEND_UPLIFT_EXECUTE) != 0)
             {
                 mLog.d("SEND_UPLIFT_EXECUTE work flag set");
                 workMain |= MailboxSyncThread.FLAG_UPLIFT_EXECUTE;
             }
            
            // With removeWork the same word clears bits. For example, kick(KICK_GET_TRASH, true)
            // removes FLAG_GET_TRASH from pending main work, and the thread is still notified.
            if (removeWork)
            {
            	mLog.d("remove flags (main) " + workMain);
                mMainWorkThread.mWorkFlags &= ~workMain;
            }
            else
            {
            	mLog.d("set flags (main) " + workMain);
                mMainWorkThread.mWorkFlags |= workMain;
            }
            mLog.d("Kick: main mWorkFlags now " + mMainWorkThread.mWorkFlags);
            mMainWorkThread.notify();
        }

        synchronized (mMessageDownloadThread)
        {
        	// GET BODIES goes on the download thread
            if ((work & KICK_GET_BODIES) != 0)
            {                
                mLog.d("GET_BODIES work flag set");
                workDownload |= MailboxSyncThread.FLAG_GET_BODIES;
            }

        	if (removeWork)
        	{
        		mLog.d("remove flags (download) " + workDownload);
        		mMessageDownloadThread.mWorkFlags &= ~workDownload;
        	}
        	else
        	{
        		mLog.d("set flags (download) " + workDownload);
                mMessageDownloadThread.mWorkFlags |= workDownload;
        	}
        	mLog.d("Kick: download mWorkFlags now " + mMessageDownloadThread.mWorkFlags);
            mMessageDownloadThread.notify();
        	
        }
        
        synchronized (mContactsSyncThread)
        {
            // GET_BG_CONTACTS
            if ((work & KICK_GET_BG_CONTACTS) != 0)
            {
                mLog.d("GET_BG_CONTACTS work flag set");
                workBackground |= MailboxSyncThread.FLAG_GET_BG_CONTACTS;
            }
            // GET CP CONTACTS
            if ((work & KICK_GET_CP_CONTACTS) != 0)
            {
                mLog.d("GET_CP_CONTACTS work flag set");
                workBackground |= MailboxSyncThread.FLAG_GET_CP_CONTACTS;
            }
            // SET_CONTACTS
            if ((work & KICK_SEND_CONTACTS) != 0)
            {
                mLog.d("SET_CONTACTS work flag set");
                workBackground |= MailboxSyncThread.FLAG_SEND_CONTACTS;
                // As with trash above, the send wins: kick(KICK_GET_CP_CONTACTS |
                // KICK_SEND_CONTACTS) adds only FLAG_SEND_CONTACTS to the contacts thread.
                workBackground &= ~MailboxSyncThread.FLAG_GET_CP_CONTACTS;
            }
            
            if (removeWork)
            {
            	mLog.d("remove flags (contacts) " + workBackground);
                mContactsSyncThread.mWorkFlags &= ~workBackground;
            }
            else
            {
            	mLog.d("set flags (contacts) " + workBackground);
                mContactsSyncThread.mWorkFlags |= workBackground;
            }
            mLog.d("Kick: contacts mWorkFlags now " + mContactsSyncThread.mWorkFlags);
            mContactsSyncThread.notify();
        }

        synchronized (mCTDMonitorThread)
        {
            // MAKE CTD CALL
            if ((work & KICK_MAKE_CTD_CALL) != 0)
            {
                mLog.d("Monitor CTD call work item set");
                workCTDMonitor |= MailboxSyncThread.FLAG_MONITOR_CTD_CALL;
                
            }
            // Here flags are OR'ed in whether or not removeWork is set.
            mCTDMonitorThread.mWorkFlags |= workCTDMonitor;
            mLog.d("Kick: CTD monitor mWorkFlags now " + mCTDMonitorThread.mWorkFlags);
            mCTDMonitorThread.notify();
        }
        
        synchronized(mCTDStateMonitorThread) {

            // CTD call info and state
            if((work & KICK_GET_CTD_CALL_STATUS) != 0) {
                mLog.d("Monitor Call State flag set");
                workCallState |= 0x80000;
            }

            // As above, flags are only OR'ed in. A kick without KICK_GET_CTD_CALL_STATUS still
            // notifies this thread with an unchanged flag word.
            mCTDStateMonitorThread.mWorkFlags |= workCallState;
            mLog.d("Kick: call state mWorkFlags now " + mCTDStateMonitorThread.mWorkFlags);
            mCTDStateMonitorThread.notify();
        }
        
        // Wake the other threads if they've been asked for
        if ((work & (KICK_WAKE_COMET | KICK_NETWORK_CHANGED)) != 0)
        {
            // KICK_WAKE_COMET or KICK_NETWORK_CHANGED adds FLAG_COMET back to the comet thread and
            // wakes the CTD and call-state threads without new flags. KICK_NETWORK_CHANGED also
            // wakes the contacts and download threads below.
            mLog.d("specifically wake threads");
            if (mCometThread != null)
            {
                synchronized (mCometThread)
                {
                    mCometThread.mWorkFlags |= MailboxSyncThread.FLAG_COMET;
                    mCometThread.notify();
                }
            }
            
            synchronized (mCTDMonitorThread)
            {
                mCTDMonitorThread.notify();
            }
            
            synchronized (mCTDStateMonitorThread)
            {
                mCTDStateMonitorThread.notify();
            }
            
        }
        // Wake contacts and download threads if they've been asked for
        if ((work & KICK_NETWORK_CHANGED) != 0)
        {
            mLog.d("wake threads");
            synchronized (mContactsSyncThread)
            {
                mContactsSyncThread.notify();
            }
            synchronized (mMessageDownloadThread)
            {
            	mMessageDownloadThread.notify();
            }
        }
    }

    /**
     * Provide access to the stored copy of the user's CosOptions.
     *
     * @return the stored CoS of the mailbox associated with this manager.
     */
    public CosOptions getStoredCosOptions()
    {
        // Returns the single instance built in the constructor.
        mLog.d("getStoredCoSOptions");
        return mCosOptions;
    }

    /**
     * Store the time that we've just updated the Bg Contacts Cache.
     */
    public void storeLastBgContactsUpdateTime()
    {
        mLog.d("storeLastBgContactsUpdateTime");
        // Uses the engine context's clock and stores the time under the same key that
        // getLastBgContactsUpdateTime reads. Background and CP contact times are kept under
        // separate keys.
        long currentTime = mEngineContext.currentTimeMillis();
        Constants.putLong(mEngineContext, "com.cysadex.cp.Gamma.LastBGContactsUpdateTime", currentTime);
    }

    /**
     * Find out when we last updated the Bg Contacts Cache.
     *
     * @return millis time, or 0 if we haven't done it yet.
     */
    public long getLastBgContactsUpdateTime()
    {
        mLog.d("getLastBgContactsUpdateTime");
        // Falls back to 0 when nothing has been stored, so 0 means never updated.
        return Constants.getLong(mEngineContext, "com.cysadex.cp.Gamma.LastBGContactsUpdateTime", 0L);
    }


    /**
     * Store the time that we've just updated the Cp Contacts Cache.
     */
    public void storeLastCpContactsUpdateTime()
    {
        mLog.d("storeLastCpContactsUpdateTime");
        long currentTime = mEngineContext.currentTimeMillis();
        // Written under the key that getLastCpContactsUpdateTime reads. It is independent of the
        // background-contacts time.
        Constants.putLong(mEngineContext, "com.cysadex.cp.Gamma.LastCPContactsUpdateTime", currentTime);
    }

    /**
     * Find out when we last updated the Cp Contacts Cache.
     *
     * @return millis time, or 0 if we haven't done it yet.
     */
    public long getLastCpContactsUpdateTime()
    {
        mLog.d("getLastCpContactsUpdateTime");
        return Constants.getLong(mEngineContext, "com.cysadex.cp.Gamma.LastCPContactsUpdateTime", 0L);
    }

    /**
     * Backed by a set, so adds are not counted. Adding "X" twice and then removing it once leaves
     * X no longer in progress.
     */
    void addContactSyncWorkItemInProgress(String name)
    {
        synchronized (mContactSyncWorkItemsInProgress)
        {
            mContactSyncWorkItemsInProgress.add(name);
        }
    }

    void removeContactSyncWorkItemInProgress(String name)
    {
        synchronized (mContactSyncWorkItemsInProgress)
        {
            mContactSyncWorkItemsInProgress.remove(name);
        }
    }

    Set<String> getContactSyncWorkItemsInProgress()
    {
        synchronized (mContactSyncWorkItemsInProgress)
        {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // add or remove names.
            return new HashSet<String>(mContactSyncWorkItemsInProgress);
        }
    }

    public ContactCorrelator getContactCorrelator()
    {
        return mContactCorrelator;
    }

    public final long getMailboxId()
    {
        // Read from the main thread, which was created with the active mailbox.
        return mMainWorkThread.getMailboxId();
    }

    public void updateCurrentCallStatus(CallStatus[] statuses)
    {
        mLog.d("updateCurrentCallStatus");
        // Arrays.equals compares element by element and treats two nulls as equal, so a broadcast
        // goes out only on a real change. The first non-null array always differs from the initial
        // null.
        if (!Arrays.equals(mCallStatuses, statuses))
        {
            mLog.i("call status has changed");
            // Only the first status is written to the log.
            if(statuses.length > 0)
                mLog.d(statuses[0].toString());

            // Store the new call status then broadcast it.
            mCallStatuses = statuses;

            Intent intent =
                new Intent("com.cysadex.cp.Gamma.CALL_STATUS")
                    .putExtra("com.cysadex.cp.Gamma.CallStatus", mCallStatuses)
                    .putExtra("com.cysadex.cp.Gamma.MailboxId", getMailboxId());

            // LocalBroadcastManager delivers the intent only to receivers inside this app process.
            // The intent carries the whole array and the mailbox id.
            LocalBroadcastManager.getInstance(mEngineContext).sendBroadcast(intent);
        }
        else
        {
            mLog.i("no call status change");
        }
    }

    public boolean isTrackingCallStatus()
    {
        mLog.d("isTrackingCallStatus: " + mNumCallStatusInterestedParties);
        // True while trackCurrentCallStatus has been called more times than
        // stopTrackingCurrentCallStatus.
        return mNumCallStatusInterestedParties > 0;
    }

    public CallStatus[] getCallStatus()
    {
        mLog.d("getCallStatus");
        // Only return the call status if the comet data is up to date.
        if (mCometThread.isCometUpToDate())
        {
            mLog.d("call status data is up to date");
            return mCallStatuses;
        }
        else
        {
            mLog.d("call status data is out of date");
            return null;
        }
    }

    public void trackCurrentCallStatus()
    {
        mLog.d("trackCurrentCallStatus");
        mNumCallStatusInterestedParties++;
        mLog.v("num interested parties: " + mNumCallStatusInterestedParties);

        // Kick the thread to update call status if this is the first party interested in call statuses
        if (mNumCallStatusInterestedParties == 1)
        {
            kick(KICK_WAKE_COMET, false);
        }
    }

    public void stopTrackingCurrentCallStatus()
    {
        mLog.d("stopTrackingCurrentCallStatus");
        mNumCallStatusInterestedParties--;
        mLog.v("num interested parties: " + mNumCallStatusInterestedParties);
    }

    public Context getEngineContext()
    {
        return mEngineContext;
    }

    public void invalidateCalls() 
    {
        mLog.d("invalidateCalls");
        // Clear all calls.
        updateCurrentCallStatus(new CallStatus[0]);
    }
    
    public BCMData getBCMData() 
    {
        // Delegates to the main thread, which holds the BCM data.
        return mMainWorkThread.getBCMData();
    }

    // Kick flags
    static final int KICK_SEND_COMMANDS = 0x1;
    /**
     * Each kick flag is a distinct single bit, so several can be OR'ed into the one int passed to
     * kick. The public ones can be used from outside this package.
     */
    static final int KICK_GET_INBOX = 0x2;
    static final int KICK_GET_BODIES = 0x4;
    static final int KICK_GET_TRASH = 0x8;
    static final int KICK_SEND_MAILBOX_COMMANDS = 0x10;
    static final int KICK_GET_CP_CONTACTS = 0x20;
    static final int KICK_SEND_ICM = 0x40;
    static final int KICK_GET_CALL_MANAGER = 0x80;
    static final int KICK_MAKE_CTD_CALL = 0x100;
    static final int KICK_NETWORK_CHANGED = 0x200;
    public static final int KICK_WAKE_COMET = 0x400;
    public static final int KICK_SEND_CONTACTS = 0x800;
    static final int KICK_END_CTD_CALL = 0x1000;
    static final int KICK_CHANGE_PASSWORD = 0x2000;
    static final int KICK_UPDATE_SETTINGS = 0x4000;
    static final int KICK_GET_CTD_CALL_STATUS = 0x10000;
    static final int KICK_JUMP_CALL = 0x20000;
    static final int KICK_UPLOAD_CRITICAL_ERROR_TO_SAS = 0x40000;
    static final int KICK_GET_CALL_LIST = 0x80000;
    static final int KICK_SEND_BCM = 0x100000;
    static final int KICK_SESSION_EXPIRED = 0x200000;
    static final int KICK_FORCE_AUTHENTICATION = 0x400000;
    static final int KICK_CHECK_SESSION = 0x800000;
    static final int KICK_GET_BG_CONTACTS = 0x1000000;
    public static final int KICK_SCHEDULE_MEETING = 0x2000000;
    public static final int KICK_CREATE_ZOOM_ACCOUNT = 0x4000000;
    public static final int KICK_CHANGE_SECURITY_EMAIL = 0x8000000;
    public static final int KICK_CHANGE_AVATAR = 0x10000000;
    static final int KICK_SEND_UPLIFT_PREPARE = 0x20000000;
    static final int KICK_SEND_UPLIFT_EXECUTE = 0x40000000;
}
