/*
 * Runs a loop that waits on its own monitor until work bits are set, then runs every work item in
 * a fixed order over a snapshot of those bits. It stores back whatever bits the items return, and
 * waits out a backoff delay after a failed pass. WorkRequestManager and setPriorityMessage set
 * mWorkFlags and notify the monitor; kill sets mKilled, notifies, interrupts the thread and
 * interrupts session IO. The constructor builds the service indication objects, groups them into
 * lists fetched together, and passes each one to addServiceIndication. The other methods are steps
 * the work items call back into: settings, inbox, trash and body downloads.
 */
package com.cysadex.engine;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.cysadex.common.Constants;
import com.cysadex.engine.MailboxDBDefinition.Mailboxes;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.cache.Cache;
import com.cysadex.vm.cache.VVMMessageNotFoundException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the threads that do a mailbox's work with the CommPortal. The
 * {@link WorkRequestManager} creates one per kind of work (main, COMET, CTD, contacts, call state
 * and download), sets bits in {@link #mWorkFlags} and notifies the thread. The thread takes the
 * bits, runs each {@link WorkItem} whose bit is set, and keeps the bits the items hand back for
 * its next pass. The bits are those that WorkRequestManager.kick maps the KICK_* flags onto.
 *
 * The main (mailbox) thread owns the session: responses to every thread's requests are handed to
 * its service indications.
 */
public class MailboxSyncThread extends CommPortalThread
{
    // Work flag bits, as WorkRequestManager.kick sets them.
    static final long FLAG_SEND_MSG_LIST_CMDS = 0x1L;
    /**
     * Each flag is a separate bit, so many kinds of work can be pending in one long and be
     * combined with OR.
     */
    static final long FLAG_GET_INBOX = 0x2L;
    static final long FLAG_GET_BODIES = 0x4L;
    static final long FLAG_UPDATE_SETTINGS = 0x8L;
    static final long FLAG_LOGIN = 0x10L;
    static final long FLAG_CHECK_SESSION = 0x20L;
    static final long FLAG_SEND_MAILBOX_CMDS = 0x40L;
    static final long FLAG_CHANGE_AVATAR = 0x80L;
    static final long FLAG_GET_TRASH = 0x100L;
    static final long FLAG_COMET = 0x200L;
    static final long FLAG_GET_CP_CONTACTS = 0x400L;
    static final long FLAG_SEND_CONTACTS = 0x800L;
    static final long FLAG_GET_ICM = 0x1000L;
    static final long FLAG_SEND_ICM = 0x2000L;
    static final long FLAG_MONITOR_CTD_CALL = 0x4000L;
    static final long FLAG_MAKE_CTD_CALL = 0x8000L;
    static final long FLAG_END_CTD_CALL = 0x10000L;
    static final long FLAG_CHANGE_PASSWORD = 0x20000L;
    static final long FLAG_JUMP_CALL = 0x100000L;
    static final long FLAG_GET_QUOTA = 0x200000L;
    static final long FLAG_UPLOAD_CRITICAL_ERROR = 0x400000L;
    static final long FLAG_GET_CALL_LIST = 0x800000L;
    static final long FLAG_SEND_BCM = 0x1000000L;
    static final long FLAG_FORCE_LOGIN = 0x2000000L;
    static final long FLAG_GET_BG_CONTACTS = 0x4000000L;
    static final long FLAG_GET_BCM = 0x8000000L;
    static final long FLAG_SCHEDULE_MEETING = 0x10000000L;
    static final long FLAG_UPDATE_ZOOM_SETTINGS = 0x20000000L;
    static final long FLAG_CREATE_ZOOM_ACCOUNT = 0x40000000L;
    static final long FLAG_CHANGE_SECURITY_EMAIL = 0x80000000L;
    /**
     * These two bits lie above bit 31, so the flags must be held in a long; an int would lose
     * them.
     */
    static final long FLAG_UPLIFT_EXECUTE = 0x100000000L;
    static final long FLAG_UPLIFT_PREPARE = 0x200000000L;

    // Auto sync data sources, as the COMET work item asks about them.
    private static final int SOURCE_VOICEMAIL = 1;
    /**
     * Each source is its own bit, so isAutoSyncEnabled can take several in one mask; for example,
     * SOURCE_VOICEMAIL | SOURCE_CONTACTS is 5.
     */
    private static final int SOURCE_CALL_MANAGER = 2;
    private static final int SOURCE_CONTACTS = 4;
    private static final int SOURCE_CURRENT_CALLS = 8;

    // How long kill(true) waits for the thread to finish.
    private static final long KILL_WAIT_MILLIS = 5000;

    final Logger mLog;
    final WorkRequestManager mWorkRequestManager;
    final long mMailboxId;
    final MailboxDBAdapter mDb;

    /** Work to do; set by the WorkRequestManager under this thread's monitor. */
    long mWorkFlags;

    /**
     * Records failures across passes. run asks it for a delay before each pass, runWorkItems
     * reports success or failure, and sleepForBackoff reports each completed wait.
     */
    final Backoff mBackoff = new Backoff();

    long mLastUpdateSettingsRetrievalTime;

    // Whether this is the main thread of the mailbox.
    private final boolean mIsMailboxThread;

    // The work the thread starts with, and does again on a resync.
    private final long mInitialFlags;

    // Set once the thread is asked to stop.
    private volatile boolean mKilled;

    // Whether SIConfigurationMsphPublic reported unknownDataType, in which case
    // SIConfigurationMetaGlobal is used instead.
    private boolean mSIConfigurationMsphPublicFailed;

    // The message whose body to download first, or -1, and whether to get its video.
    private long mPriorityMessageId = -1;
    private boolean mPriorityMessageIsVideo;

    // Service indications that are fetched.
    final SISubscriberDoNotDisturb mSISubscriberDoNotDisturb;
    final SISubscriberFMFM mSISubscriberFMFM;
    final SISubscriberUncondCallForw mSISubscriberUncondCallForw;
    private final SISubscriberFMFMRules mSISubscriberFMFMRules;
    private final SISubscriberSCANumbers mSISubscriberSCANumbers;
    final SISubscriberBaseInformation mSubscriberBaseInformation;
    private final SIContactGroups mSIContactGroups;
    private final SIAccountSettings mSIAccountSettings;
    private final SIGetTranscriptionSettings mSIGetTranscriptionSettings;
    private final SISubscriberCapabilities mSISubscriberCapabilities;
    private final SISubscriberCollaborationMeeting mSISubscriberCollaborationMeeting;

    // Lists of service indications fetched together.
    final ArrayList<ServiceIndication> mSessionSIList = new ArrayList<ServiceIndication>();
    final ArrayList<ServiceIndication> mICMDataSIList = new ArrayList<ServiceIndication>();
    final ArrayList<ServiceIndication> mBCMDataSIList = new ArrayList<ServiceIndication>();
    final ArrayList<ServiceIndication> mCallListSIListCFS = new ArrayList<ServiceIndication>();
    final ArrayList<ServiceIndication> mCallListSIListAll = new ArrayList<ServiceIndication>();
    final ArrayList<ServiceIndication> mGetQuotaInfoList = new ArrayList<ServiceIndication>();
    private final ArrayList<ServiceIndication> mCPContactsSIList = new ArrayList<ServiceIndication>();
    private final ArrayList<ServiceIndication> mBGContactsSIList = new ArrayList<ServiceIndication>();
    private final ArrayList<ServiceIndication> mInboxSIList = new ArrayList<ServiceIndication>();
    private final ArrayList<ServiceIndication> mTrashSIList = new ArrayList<ServiceIndication>();
    private final ArrayList<ServiceIndication> mSettingsSIList = new ArrayList<ServiceIndication>();

    // Message list commands, posted together.
    final ArrayList<ServiceIndicationToSend> mMsgListCmds = new ArrayList<ServiceIndicationToSend>();
    /**
     * Each sender is an anonymous subclass, as the {} shows. mToPermanentDelete uses the same
     * datatype as mToDelete but adds a folder=Trash argument.
     */
    final SISendIdList mMarkAsRead =
            new SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_MARK_AS_READ) {};
    final SISendIdList mMarkAsUnread =
            new SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_MARK_AS_UNREAD) {};
    final SISendIdList mToDelete =
            new SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_DELETE) {};
    final SISendIdList mToPermanentDelete =
            new SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_DELETE, "folder=Trash") {};
    final SISendUndelete mToUndelete = new SISendUndelete();

    // Service indications that are sent.
    final SISendTranscriptionSettings mSendTranscriptionSettings;
    final SISendMsphSubscriberBaseInformation mSendMsphSubscriberBaseInformation =
            new SISendMsphSubscriberBaseInformation();
    final SISendChangePassword mSendChangePassword;
    final SISendICM mSISendICM;
    final SISendSubscriberUCF mSISendSubscriberUCF = new SISendSubscriberUCF();
    final SISendSubscriberFMFM mSISendSubscriberFMFM = new SISendSubscriberFMFM();
    final SISendSubscriberDoNotDisturb mSISendSubscriberDoNotDisturb =
            new SISendSubscriberDoNotDisturb();

    // COMET subscription names for the call manager data.
    final String mBCMSubscriptionEvents;
    /**
     * A fixed subscription name, unlike mBCMSubscriptionEvents, which is built from request
     * strings in the constructor.
     */
    final String mICMSubscriptionEvents = "ICMDeviceConfig";

    // The work items, in the order they run in each pass.
    private final List<WorkItem> mWorkItems;
    /**
     * Also the last entry of mWorkItems. It is kept in its own field so isCometUpToDate can query
     * it.
     */
    private final CometGeneralWorkItem mCometWorkItem;

    MailboxSyncThread(EngineContext context,
                      Mailbox mailbox,
                      String token,
                      WorkRequestManager workRequestManager,
                      String name,
                      boolean isMailboxThread,
                      long initialFlags)
    {
        // Only the main thread owns the session, so each response is processed once.
        super(context, mailbox, name, isMailboxThread);
        // Log lines are tagged with the thread name and the mailbox number.
        mLog = new Logger(name, mMailboxNumber);
        mWorkRequestManager = workRequestManager;
        mMailboxId = mailbox.getId();
        mDb = context.getDb();
        mToken = token;
        mIsMailboxThread = isMailboxThread;
        mInitialFlags = initialFlags;
        // The thread starts with its initial work already pending, so the first pass does that
        // work without a kick. The same flags are added back after a resync.
        mWorkFlags = initialFlags;

        // The mailbox's class of service is passed to the transcription, trash, password, ICM and
        // transcription-sending objects built below.
        SICos cos = mailbox.mSICos;
        mSISubscriberDoNotDisturb = new SISubscriberDoNotDisturb(context, mMailboxId, mMailboxNumber);
        mSISubscriberFMFM = new SISubscriberFMFM(context, mMailboxId, mMailboxNumber);
        mSISubscriberUncondCallForw = new SISubscriberUncondCallForw(context, mMailboxId, mMailboxNumber);
        mSISubscriberFMFMRules = new SISubscriberFMFMRules(context, mMailboxId, mMailboxNumber);
        mSISubscriberSCANumbers = new SISubscriberSCANumbers(context, mMailboxId, mMailboxNumber);
        mSubscriberBaseInformation = new SISubscriberBaseInformation(context, mMailboxId, mMailboxNumber);
        mSIContactGroups = new SIContactGroups(context, mMailboxId, mMailboxNumber);
        mSIAccountSettings = new SIAccountSettings(context, mMailboxId, mMailboxNumber);
        mSIGetTranscriptionSettings = new SIGetTranscriptionSettings(context, mMailboxId, mMailboxNumber, cos);
        mSISubscriberCapabilities = new SISubscriberCapabilities(context, mMailboxId, mMailboxNumber);
        mSISubscriberCollaborationMeeting =
                new SISubscriberCollaborationMeeting(context, mMailboxId, mMailboxNumber);
        // The ICM indication is given the same contact groups object that is fetched before it in
        // mICMDataSIList.
        SIICM siICM = new SIICM(context, mMailboxId, mMailboxNumber, mSIContactGroups);
        SIGetContacts siGetContacts = new SIGetContacts(context, mMailboxId, mMailboxNumber);
        SIBGLines siBGLines = new SIBGLines(context, mMailboxId, mMailboxNumber, mailbox.mSISession);
        // The two call lists differ only in the boolean. They sit in separate lists, so each can
        // be fetched on its own.
        SICallList callListCFS = new SICallList(context, mMailboxId, mMailboxNumber, true);
        SICallList callListAll = new SICallList(context, mMailboxId, mMailboxNumber, false);
        SIQuotaInfo siQuotaInfo = new SIQuotaInfo(context, mMailboxId, mMailboxNumber);
        SIInboxMessages siInbox = new SIInboxMessages(context, mMailboxId, mMailboxNumber, mSIAccountSettings);
        SIDeletedMessages siTrash =
                new SIDeletedMessages(context, mMailboxId, mMailboxNumber, cos, mSIAccountSettings);

        mSendTranscriptionSettings = new SISendTranscriptionSettings(cos);
        mSendChangePassword = new SISendChangePassword(context, cos);
        mSISendICM = new SISendICM(context, cos, mMailboxId, mSIContactGroups);

        mSessionSIList.add(mailbox.mSISession);
        // The contact groups are fetched before the ICM data, which refers to them.
        mICMDataSIList.addAll(Arrays.asList(mSIContactGroups, siICM));
        // The BCM list holds the mailbox's BCM indication and five subscriber indications.
        // getBCMData packs these same six objects.
        mBCMDataSIList.addAll(Arrays.asList(mailbox.mSISubscriberBCM, mSISubscriberDoNotDisturb,
                                            mSISubscriberFMFM, mSISubscriberUncondCallForw,
                                            mSISubscriberFMFMRules, mSISubscriberSCANumbers));
        mCallListSIListCFS.add(callListCFS);
        mCallListSIListAll.add(callListAll);
        mGetQuotaInfoList.add(siQuotaInfo);
        mCPContactsSIList.add(siGetContacts);
        mBGContactsSIList.add(siBGLines);
        mInboxSIList.add(siInbox);
        mTrashSIList.add(siTrash);
        // mSIDevices comes from the base class. updateTheSettings fetches this whole list in one
        // getServiceIndications call, after the class of service.
        mSettingsSIList.addAll(Arrays.asList(mSIDevices, mailbox.mSICallTransfer,
                                             mailbox.mSICombinedBaseInformation,
                                             mailbox.mSIMsphSubscriberBaseInformation,
                                             mSubscriberBaseInformation,
                                             mailbox.mSISubscriberBusinessGroup,
                                             mSIAccountSettings, mSIGetTranscriptionSettings,
                                             mSISubscriberCapabilities));

        // Every indication in every list is passed to addServiceIndication. The two collaboration
        // indications are in no list, so they are added separately below.
        for (List<ServiceIndication> list : Arrays.asList(mSessionSIList, mICMDataSIList,
                mBCMDataSIList, mCallListSIListCFS, mCallListSIListAll, mGetQuotaInfoList,
                mCPContactsSIList, mBGContactsSIList, mInboxSIList, mTrashSIList, mSettingsSIList))
        {
            for (ServiceIndication si : list)
            {
                addServiceIndication(si);
            }
        }
        addServiceIndication(mSISubscriberCollaborationMeeting);
        addServiceIndication(mailbox.mSISubscriberCollaborationSettings);

        // Only the do-not-disturb, FMFM and unconditional forwarding request strings are joined
        // with commas into the COMET subscription. The other BCM indications are left out.
        mBCMSubscriptionEvents = mSISubscriberDoNotDisturb.getRequestString() + "," +
                                 mSISubscriberFMFM.getRequestString() + "," +
                                 mSISubscriberUncondCallForw.getRequestString();

        long id = mMailboxId;
        String num = mMailboxNumber;
        // The context creates the COMET item, and it must exist before the list below places it
        // last.
        mCometWorkItem = context.createCometGeneralWorkItem(this, id, num);
        // Logging in comes first, so the other items run with a session.
        mWorkItems = Arrays.asList(
            new LoginWorkItem(this, context, id, num, "ForceLogin", FLAG_FORCE_LOGIN, 0, true),
            new LoginWorkItem(this, context, id, num, "Login", FLAG_LOGIN, 0, false),
            new GetSessionWorkItem(this, context, id, num, "GetSession", FLAG_CHECK_SESSION, 0),
            new UpdateGeneralSettingsWorkItem(this, context, id, num, "UpdateSettings", FLAG_UPDATE_SETTINGS, 0),
            new UpdateZoomSettingsWorkItem(this, context, id, num, "UpdateZoomSettings",
                                           FLAG_UPDATE_ZOOM_SETTINGS, 0,
                                           mailbox.mSISubscriberCollaborationSettings),
            new SendMessageListCommandsWorkItem(this, context, id, num, "SendMsgListCmds",
                                                FLAG_SEND_MSG_LIST_CMDS, 0),
            new SendNoSyncCommandsWorkItem(this, context, id, num, "SendMailboxCmds",
                                           FLAG_SEND_MAILBOX_CMDS, 0),
            new SyncInboxWorkItem(this, context, id, num, "SyncInbox", FLAG_GET_INBOX, 0),
            new SyncTrashWorkItem(this, context, id, num, "SyncTrash", FLAG_GET_TRASH, 0),
            new GetQuotaWorkItem(this, context, id, num, "GetQuota", FLAG_GET_QUOTA, 0),
            new GetBodiesWorkItem(this, context, id, num, "GetBodies", FLAG_GET_BODIES, 0),
            new ChangePasswordWorkItem(this, context, id, num, "ChangePassword", FLAG_CHANGE_PASSWORD, 0),
            new ChangeSecurityEmailWorkItem(this, context, id, num, "ChangeSecurityEmail",
                                            FLAG_CHANGE_SECURITY_EMAIL, 0),
            new ChangeAvatarWorkItem(this, context, id, num, "ChangeAvatar", FLAG_CHANGE_AVATAR, 0,
                                     new SISendMsphSubscriberCollaborationAvatar(), mHttpClient,
                                     workRequestManager.mChangeAvatarData),
            new GetICMDataFromServerWorkItem(this, context, id, num, "GetICM", FLAG_GET_ICM, 0),
            new SendICMWorkItem(this, context, id, num, "SendICM", FLAG_SEND_ICM, 0),
            new GetBCMDataFromServerWorkItem(this, context, id, num, "GetBCM", FLAG_GET_BCM, 0),
            new SendBCMWorkItem(this, context, id, num, "SendBCM", FLAG_SEND_BCM, 0),
            new GetCallListWorkItem(this, context, id, num, "GetCallList", FLAG_GET_CALL_LIST, 0),
            new MakeCTDCallWorkItem(this, context, id, num, "MakeCTDCall", FLAG_MAKE_CTD_CALL, 0),
            new EndCTDCallWorkItem(this, context, id, num, "EndCTDCall", FLAG_END_CTD_CALL, 0),
            new JumpCallWorkItem(this, context, id, num, "JumpCall", FLAG_JUMP_CALL, 0),
            new MonitorCTDCallWorkItem(this, context, id, num),
            new GetContactsFromServerWorkItem(this, context, id, num, "GetCPContacts",
                                              FLAG_GET_CP_CONTACTS, 0, mCPContactsSIList),
            new SendContactsToServerWorkItem(this, context, id, num, "SendContacts", FLAG_SEND_CONTACTS, 0),
            new GetContactsFromServerWorkItem(this, context, id, num, "GetBGContacts",
                                              FLAG_GET_BG_CONTACTS, 0, mBGContactsSIList),
            new ScheduleMeetingWorkItem(this, context, id, num, "ScheduleMeeting",
                                        FLAG_SCHEDULE_MEETING, 0, mSISubscriberCollaborationMeeting),
            new CreateZoomAccountWorkItem(this, context, id, num, "CreateZoomAccount",
                                          FLAG_CREATE_ZOOM_ACCOUNT, 0, new SISendZoomSignUp()),
            new UpliftPrepareWorkItem(this, context, id, num, "UpliftPrepare", FLAG_UPLIFT_PREPARE, 0),
            new UpliftExecuteWorkItem(this, context, id, num, "UpliftExecute", FLAG_UPLIFT_EXECUTE, 0),
            new UploadCriticalErrorToSasWorkItem(this, context, id, num, "UploadCriticalError",
                                                 FLAG_UPLOAD_CRITICAL_ERROR, 0),
            mCometWorkItem);
    }

    @Override
    public void run()
    {
        // Logs the starting flags, which are the initial flags unless a kick has already arrived.
        mLog.i("Sync thread running with flags ", mWorkFlags);
        try
        {
            while (!mKilled)
            {
                // A non-zero delay means an earlier pass failed. The thread waits, then loops back
                // to check the backoff and mKilled again before running any work.
                long delay = mBackoff.getDelay();
                if (delay != 0)
                {
                    sleepForBackoff(delay);
                    continue;
                }

                long flags;
                synchronized (this)
                {
                    // The check runs in a loop because wait can return early. Both kill and new
                    // work notify this monitor.
                    while (!mKilled && mWorkFlags == 0)
                    {
                        wait();
                    }
                    if (mKilled)
                    {
                        break;
                    }
                    // A snapshot of the bits. Bits set after this line are not part of this pass,
                    // and the work items run outside the lock so kicks are not blocked.
                    flags = mWorkFlags;
                }

                // The returned bits replace the snapshot in the merge below.
                long remaining = runWorkItems(flags);

                // The bits taken are replaced by those still to run; bits kicked meanwhile stay.
                synchronized (this)
                {
                    // For example, the snapshot is 0x2 and the items return 0x400, while a kick
                    // adds 0x4 so mWorkFlags is 0x6. Then (0x6 & ~0x2) | 0x400 = 0x404, so both
                    // the kicked work and the leftover work run next pass.
                    mWorkFlags = (mWorkFlags & ~flags) | remaining;
                }
            }
        }
        catch (InterruptedException e)
        {
            // kill interrupts the thread, so an interrupt during wait or a backoff sleep ends the
            // loop here.
            mLog.i("Sync thread interrupted");
        }
        finally
        {
            mLog.i("Sync thread exiting");
            // Runs however the loop ends. This thread stops being an owner of the session, and its
            // HTTP client's connections are shut down.
            mSession.removeOwner(this);
            mHttpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Runs one pass of the work items over the given flags.
     *
     * @return the flags still to run.
     */
    private long runWorkItems(long flags)
    {
        // Each item receives the bits left by the items before it and returns the bits to pass on.
        // An earlier item can therefore add work for later items in the same pass.
        long pending = flags;
        if (mSession.needsLogin())
        {
            // FLAG_LOGIN is added whenever the session needs a login, even if no one asked, so the
            // login items, which come first, run in this pass.
            pending |= FLAG_LOGIN;
        }

        try
        {
            for (WorkItem workItem : mWorkItems)
            {
                // If an item throws, pending keeps what the earlier items returned. The failing
                // item's bit and all later bits then stay set for the next pass.
                pending = workItem.run(pending);
            }
            // Reached only when every item returned without throwing.
            mBackoff.noteSuccess();
        }
        catch (TryLaterException e)
        {
            // The remaining bits are kept, and the next pass waits for the backoff delay.
            backOff("Try later");
        }
        catch (RetryNowException e)
        {
            // There is no backoff here, so the next loop iteration runs the remaining bits at
            // once.
            mLog.i("Session dropped, retrying now");
        }
        catch (ResyncException e)
        {
            mLog.i("Resync needed");
            if (e instanceof ResyncTryLaterException)
            {
                backOff("Resync later");
            }
            // A resync adds the thread's initial work back, so everything it did at start runs
            // again. A ResyncTryLaterException also delays that run.
            pending |= mInitialFlags;
        }
        catch (VVMBadCredentialsException e)
        {
            mLog.w("Credentials no good, stopping the mailbox threads");
            // Set directly, so the loop ends after this pass; the returned bits are still stored
            // first.
            mKilled = true;
            // The second argument is true only for an account-blocked exception.
            mMailbox.dropToken(true, e instanceof VVMAccountBlockedException);
            mMailbox.syncExited();
        }
        catch (InterruptedIOException e)
        {
            // The pending bits are kept. If kill caused this, the loop stops when it next checks
            // mKilled.
            mLog.i("Work interrupted");
        }
        return pending;
    }

    /**
     * Notes a failure, so the thread waits before it tries the work again.
     */
    private void backOff(String reason)
    {
        mLog.w("Backing off after ", reason);
        // The backoff records the failure; run reads the resulting delay before the next pass.
        mBackoff.noteFailure(reason);
    }

    /**
     * Waits for as long as the backoff says, or until a kick wakes the thread. A negative delay,
     * after too many failures, waits for a kick.
     */
    private void sleepForBackoff(long delay) throws InterruptedException
    {
        mLog.i("Backing off for ", delay);
        synchronized (this)
        {
            // mKilled is checked under the same lock kill uses. A kill that has already happened
            // is therefore never followed by a wait that no notify will end.
            if (!mKilled)
            {
                // wait(0) waits until notified, so a negative delay becomes a wait that only kill,
                // a kick or setPriorityMessage can end.
                wait(Math.max(delay, 0));
            }
        }
        // Called even when a notify ended the wait early.
        mBackoff.sleepDone();
    }

    /**
     * Stops the thread. When reset is true, waits for it to finish, unless called from the
     * thread itself.
     */
    void kill(boolean reset) throws InterruptedException
    {
        mLog.i("Kill thread, reset: ", reset);
        synchronized (this)
        {
            // The flag is set and the notify sent under the monitor, so a waiting run loop wakes
            // and sees it.
            mKilled = true;
            notify();
        }
        // interrupt ends a wait or a backoff sleep with InterruptedException. The session is also
        // asked to interrupt IO on this thread's HTTP client.
        interrupt();
        mSession.interruptIO(mHttpClient);

        // A thread cannot join itself, so a kill from inside the thread skips the wait. join gives
        // up after KILL_WAIT_MILLIS.
        if (reset && Thread.currentThread() != this)
        {
            join(KILL_WAIT_MILLIS);
        }
    }

    long getMailboxId()
    {
        return mMailboxId;
    }

    /**
     * Whether any of the data sources in the mask is synced automatically, that is, the user
     * lets the account sync its messages (voicemail, call manager and current calls) or its
     * contacts.
     */
    boolean isAutoSyncEnabled(int datasourceMask)
    {
        // When the device-wide auto-sync switch is off, every source counts as not synced.
        if (!ContentResolver.getMasterSyncAutomatically())
        {
            return false;
        }

        Account account = new Account(mMailboxNumber, Constants.ACCOUNT_TYPE);
        // Voicemail, call manager and current calls follow the account's sync setting for the
        // app's own authority, while contacts follow the contacts provider's. A mask of
        // SOURCE_CONTACTS (4) is true only if contacts sync is on for this account.
        int messageSources = SOURCE_VOICEMAIL | SOURCE_CALL_MANAGER | SOURCE_CURRENT_CALLS;
        if (((datasourceMask & messageSources) != 0) &&
            ContentResolver.getSyncAutomatically(account, Constants.AUTHORITY))
        {
            return true;
        }
        return ((datasourceMask & SOURCE_CONTACTS) != 0) &&
               ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
    }

    /**
     * Whether the COMET thread's call status data is current.
     */
    boolean isCometUpToDate()
    {
        return mCometWorkItem.isCometUpToDate();
    }

    /**
     * Fetches the configuration, class of service and account settings, and stores them with the
     * mailbox.
     */
    void updateTheSettings() throws IOException, VVMException
    {
        mLog.i("Update the settings");
        // Reset before the request, because notifyCPErrors sets it while the response is handled.
        mSIConfigurationMsphPublicFailed = false;
        mSession.getServiceIndication(mSIConfigurationMsphPublic, mHttpClient);
        if (mSIConfigurationMsphPublicFailed)
        {
            // The fallback is fetched only when the public configuration request reported
            // unknownDataType.
            mSession.getServiceIndication(mSIConfigurationMetaGlobal, mHttpClient);
        }

        // The class of service decides which of the other settings the server offers.
        mSession.getServiceIndication(mMailbox.mSICos, mHttpClient);
        // The other settings are fetched after the class of service; the comment above gives the
        // reason.
        mSession.getServiceIndications(mSettingsSIList, mHttpClient);

        // All values go into one ContentValues, so the mailbox row is written once.
        ContentValues values = new ContentValues();
        mMailbox.mSICos.saveValues(values);
        mMailbox.mSICallTransfer.saveValues(values);
        mMailbox.mSICombinedBaseInformation.saveValues(values);
        mMailbox.mSIMsphSubscriberBaseInformation.saveValues(values);
        mMailbox.mSISubscriberBusinessGroup.saveValues(values);
        values.put(Mailboxes.CURR_HOST, mSession.getHost());
        mMailbox.saveValues(mDb, values);
    }

    /**
     * Syncs the inbox message list, then has the new message bodies downloaded.
     */
    void getMsgListInbox() throws IOException, VVMException
    {
        mSession.getServiceIndications(mInboxSIList, mHttpClient);
        // The sync time is saved only if the fetch returned without throwing.
        saveSyncTime(Mailboxes.LAST_MAILBOX_SYNC);
        // Body downloads are requested through the manager, which decides which thread runs them,
        // rather than being run here.
        mWorkRequestManager.kick(WorkRequestManager.KICK_GET_BODIES);
    }

    /**
     * Syncs the trash message list.
     */
    void getMsgListTrash() throws IOException, VVMException
    {
        mSession.getServiceIndications(mTrashSIList, mHttpClient);
        saveSyncTime(Mailboxes.LAST_TRASH_SYNC);
    }

    private void saveSyncTime(String column)
    {
        ContentValues values = new ContentValues(1);
        values.put(column, mContext.currentTimeMillis());
        mMailbox.saveValues(mDb, values);
    }

    Cursor getMessageFileData(long messageId)
    {
        return mDb.getMessageFileData(messageId);
    }

    BCMData getBCMData()
    {
        return new BCMData(mMailbox.mSISubscriberBCM, mSISubscriberDoNotDisturb, mSISubscriberFMFM,
                           mSISubscriberUncondCallForw, mSISubscriberFMFMRules,
                           mSISubscriberSCANumbers);
    }

    /**
     * Sets the message whose body is downloaded first, or -1 for none, and wakes the thread to
     * download it.
     */
    void setPriorityMessage(long messageId, boolean isVideo)
    {
        synchronized (this)
        {
            // Passing -1 clears the priority without waking the thread.
            mPriorityMessageId = messageId;
            mPriorityMessageIsVideo = isVideo;
            if (messageId != -1)
            {
                mWorkFlags |= FLAG_GET_BODIES;
                notify();
            }
        }
    }

    /**
     * Downloads the priority message's body, then, where the class of service lets messages be
     * cached, the bodies of the unread messages, newest first, while the cache has room.
     */
    void downloadMessageBodies() throws IOException, VVMException
    {
        long priorityId;
        boolean priorityIsVideo;
        // Read under the lock because setPriorityMessage may change these values from another
        // thread.
        synchronized (this)
        {
            priorityId = mPriorityMessageId;
            priorityIsVideo = mPriorityMessageIsVideo;
        }

        if (priorityId != -1)
        {
            mLog.i("Download priority message ", priorityId);
            downloadMessageBody(priorityId, priorityIsVideo);
            synchronized (this)
            {
                // Cleared only if unchanged. A priority set by another thread during the download
                // stays for the next pass.
                if (mPriorityMessageId == priorityId)
                {
                    mPriorityMessageId = -1;
                }
            }
        }

        if (mDb.isMessageCachingAllowed(mMailboxId))
        {
            Cache cache = mContext.getCaches().findOrCreateCache(mMailboxId);
            Cursor messages = mDb.getUnreadMessagesWithoutFilesNewestFirst(mMailboxId);
            try
            {
                while (messages.moveToNext())
                {
                    // Throwing ends the whole loop when the cache has no room, and the remaining
                    // unread bodies are not downloaded in this pass.
                    if (!cache.shouldAutoDownloadMoreMessages())
                    {
                        throw new VVMCacheFullException();
                    }
                    // Column 0 of this cursor is used as the message ID. Unread messages are not
                    // downloaded with video.
                    downloadMessageBody(messages.getLong(0), false);
                }
            }
            finally
            {
                // Closes the cursor even when the cache-full exception or a download error leaves
                // the loop.
                CloseableUtils.safeClose(messages);
            }
        }
    }

    private void downloadMessageBody(long messageId, boolean fetchVideo) throws IOException, VVMException
    {
        Cursor message = mDb.getMessageFileData(messageId);
        try
        {
            if (message != null && message.moveToFirst())
            {
                mSession.downloadMsgBody(message, mHttpClient, fetchVideo);
            }
            else
            {
                // A null cursor or a missing row is only logged, so the rest of the downloads go
                // on.
                mLog.w("No message ", messageId, " to download");
            }
        }
        catch (VVMMessageNotFoundException e)
        {
            // A message that no longer exists is skipped, so it does not fail the rest of the
            // downloads.
            mLog.w("Message ", messageId, " no longer exists");
        }
        finally
        {
            CloseableUtils.safeClose(message);
        }
    }

    /**
     * Handles the errors that the server sent for a request. Only an unknownDataType error for
     * the public configuration is handled: SIConfigurationMetaGlobal is fetched instead.
     */
    @Override
    public boolean notifyCPErrors(JSONObject contentJSON, String name)
    {
        // Only errors for the public configuration request are examined; every other request
        // returns false.
        if (name.equals(mSIConfigurationMsphPublic.getRequestString()))
        {
            try
            {
                JSONArray errors = contentJSON.getJSONArray("errors");
                // Only the type of the first error is checked. A missing key or array raises
                // JSONException and leads to false.
                if ("unknownDataType".equals(errors.getJSONObject(0).getString("type")))
                {
                    mLog.i("Found unknownDataType");
                    mSIConfigurationMsphPublicFailed = true;
                    // Returns true only after the flag is set that makes updateTheSettings fetch
                    // SIConfigurationMetaGlobal.
                    return true;
                }
            }
            catch (JSONException e)
            {
                // Not handled here
            }
        }
        return false;
    }
}
