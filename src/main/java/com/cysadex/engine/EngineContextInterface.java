/*
 * Abstract contract for the engine context: a ContextWrapper that delegates ordinary Context calls
 * to its base and also hands out the engine's loopers, storage, notifications, mailbox sync, IM,
 * meeting and SIP collaborators. Each is exposed through an abstract getter or factory. Components
 * depend on this type rather than on EngineContext, which is the implementation shown, so a
 * subclass can supply a different set of collaborators.
 */
package com.cysadex.engine;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.BluetoothManager;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.CallQualityInterface;
import com.cysadex.call.CaptivePortalCheck;
import com.cysadex.call.HttpLayer;
import com.cysadex.call.NatTracker;
import com.cysadex.call.RegistrationReporter;
import com.cysadex.call.RegistrationTimer;
import com.cysadex.call.SipManager;
import com.cysadex.call.SipStatusNotify;
import com.cysadex.call.SipStore;
import com.cysadex.calllog.CallListInterface;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.notifications.AbstractNotificationTracker;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.im.IMProcessor;
import com.cysadex.meeting.AccessionMeetingProcessor;
import com.cysadex.nativevoice.InCallRepository;
import com.cysadex.network.Network;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.RTPLogger;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.vm.cache.Caches;

import java.util.concurrent.Executor;

public abstract class EngineContextInterface extends ContextWrapper {
    /**
     * The wrapped base receives every inherited Context call; EngineContext passes its
     * AccessionService.
     */
    public EngineContextInterface(Context base) {
        super(base);
    }

    public abstract AccessionService getService();

    /**
     * In EngineContext each looper belongs to a dedicated HandlerThread started at construction.
     * It returns null once onDestroy has quit that thread.
     */
    public abstract Looper getImLooper();

    public abstract Looper getMeetingLooper();

    public abstract Looper getSipLooper();

    public abstract Looper getOverlayLooper();

    /**
     * Reading time through the context rather than System lets a subclass supply its own clock;
     * EngineContext returns System.currentTimeMillis().
     */
    public abstract long currentTimeMillis();

    public abstract MailboxManager getMailboxManager();

    public abstract MailboxDBAdapter getDb();

    public abstract void createNotifications();

    public abstract NotificationController getNotificationController();

    public abstract Caches getCaches();

    public abstract Network getNetwork();

    /**
     * In EngineContext these three build a new tracker on every call rather than returning a
     * shared one.
     */
    public abstract AbstractNotificationTracker getNewNotificationTracker();

    public abstract AbstractNotificationTracker getOngoingNotificationTracker();

    public abstract AbstractNotificationTracker getMissedNotificationTracker();

    public abstract Executor getExecutorService();

    public abstract void createContactMonitor();

    public abstract void destroyContactMonitor();

    /**
     * In EngineContext the work request manager, account manager wrapper, sync thread and work
     * item are all newly constructed on each call.
     */
    public abstract WorkRequestManager getNewWorkRequestManager(Mailbox mailbox, String password);

    public abstract AccountManagerWrapper getAccountManager();

    public abstract MailboxSyncThread createThread(Mailbox mailbox,
                                                   String mailboxPassword,
                                                   WorkRequestManager requestManager,
                                                   String demuxedUsername,
                                                   boolean isMailboxThread,
                                                   long remoteMessageId);

    public abstract CometGeneralWorkItem createCometGeneralWorkItem(MailboxSyncThread thread,
                                                                    long startTime,
                                                                    String instanceId);

    public abstract AccessionMeetingProcessor getAccessionMeetingProcessor();

    public abstract IMProcessor getIMProcessor();

    /**
     * In EngineContext createSipManager returns the existing manager if there is one.
     * destroySipManager clears it, and getSipManager returns null between the two.
     */
    public abstract SipManager createSipManager();

    public abstract void destroySipManager();

    public abstract SipManager getSipManager();

    public abstract SipStore getSipStore();

    public abstract ContactsInterface getContactsInterface();

    public abstract AccountManagementInterface getAccountManagementInterface();

    public abstract MessageListInterface getMessageListInterface();

    public abstract CallQualityInterface getCallQualityInterface();

    public abstract CallListInterface getCallListInterface();

    public abstract HttpLayer newHttpLayer(String userpin);

    /**
     * In EngineContext getCallManager returns null without a SIP manager, while
     * getAudioRouteManager and getBluetoothManager dereference it and throw.
     */
    public abstract CallManagerInterface getCallManager();

    public abstract AudioRouteManager getAudioRouteManager();

    public abstract BluetoothManager getBluetoothManager();

    /**
     * EngineContext returns null here whenever native voice is allowed.
     */
    public abstract PJSUA getPJSUA();

    public abstract SipStatusNotify getSipStatusNotify();

    public abstract RegistrationReporter getRegistrationReporter();

    public abstract RegistrationTimer newRegistrationTimer();

    public abstract CaptivePortalCheck newCaptivePortalCheck();

    public abstract NatTracker newNatTracker();

    public abstract ToastDisplayer newToastDisplayer();

    public abstract RTPLogger getRTPLogger(RTPLogger.Type type);

    public abstract NotificationChecker getNotificationChecker();

    public abstract InCallRepository getInCallRepository();
}
