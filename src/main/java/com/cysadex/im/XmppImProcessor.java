package com.cysadex.im;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.SipStore;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.im.archive.IMArchiveManager;
import com.cysadex.im.archive.IMArchivePoller;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.mms.MmsUtils;
import com.cysadex.im.xmpp.Ping;
import com.cysadex.im.xmpp.SmackXmppLogger;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingProcessor;
import com.cysadex.network.Network;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPAuthTimeoutException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.XmppStreamHandler;
import org.jivesoftware.smackx.archive.ArchivedMessagePacketExtension;
import org.jivesoftware.smackx.archive.MessageArchivedPacketExtension;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.provider.CarbonManagerProvider;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.provider.DeliveryReceiptProvider;

/**
 * XMPP Implementation of the IMProcessor
 */
public class XmppImProcessor extends IMProcessor
    implements ChatManagerListener, ChatStateListener, ConnectionListener, XmppStreamHandler.PacketAckListener,
               MessageEventNotificationListener, FileTransferListener {

    /**
     * Identifier that precedes the colon in gateway-formatted bodies carrying group membership
     * updates; processMessage and processNormalMessage compare the first capture of MESSAGE_RE
     * against it, and such messages are exempt from the loop-back check.
     */
    public static final String GRP_MEMBERSHIP_ID = "groupmembership";
    /**
     * Identifier for bodies that processNormalMessage hands to the meeting processor on mHandler's
     * thread; carbon copies with this identifier are logged and dropped.
     */
    public static final String ZOOM_ID = "zoom";

    /**
     * Namespace of the XEP-0308 message correction extension. It is advertised through service
     * discovery after each new connection, and an incoming message carrying it makes
     * processCorrection overwrite an earlier received row instead of inserting a new one.
     */
    private static final String XEP_0308_MESSAGE_CORRECTION_EXTENSION = "urn:xmpp:message-correct:0";
    /**
     * Identifier for MMS bodies; processMms passes the payload to receiveMessage with isMMS set,
     * which unpacks the MIME content and files the result under the empty conversation ID.
     */
    private static final String MMS_ID = "mms";
    /**
     * Identifier for gateway bodies carrying a whole text or one part of a longer one, parsed by
     * processFragment with FRAGMENT_MULTIPART_RE or FRAGMENT_SINGLEPART_RE.
     */
    private static final String FRAGMENT_ID = "fragment";
    /**
     * Identifier for gateway bodies that pair an XMPP ID with an SMPP ID; processCorrelator stores
     * the pair so resolveErrorId can map a later gateway error back to the message it concerns.
     */
    private static final String CORRELATOR_ID = "correlator";
    /**
     * Message property in which unwrapped archived and carbon messages keep their stored
     * timestamp; getDelayFromMessage reads it back and uses it only when it is earlier than the
     * current time.
     */
    private static final String STORED_TIME_PROPERTY = "archivedTime";

    /**
     * Selection that, with sAnimationSelectionArgs, matches only typing-indicator rows, so the
     * composing animation's updates, inserts and deletes never touch real chat items.
     */
    static final String sAnimationWhere = "type=?";
    static final String[] sAnimationSelectionArgs =
        new String[] {Integer.toString(IMDBDefinition.ItemTable.TYPE_TYPING_INDICATION)};
    static final Logger sLog = new Logger(XmppImProcessor.class);

    // Messages we send use a simple identifier so that direct
    // response messages from the gateway have a consistent format:
    //
    // [destinationid].<domain>:[message body]
    private static final Pattern MESSAGE_RE =
        Pattern.compile("([a-zA-Z0-9]+)\\.accession\\.metaswitch\\.com:(.*)",
                        Pattern.DOTALL);

    // Messages we receive from PAA notifying of group membership use the
    // following format:
    //
    // JID=[uri of group member]&Action=[joined|left|created|banned]
    private static final Pattern GRP_MEMBERSHIP_RE =
            Pattern.compile("JID=([^&]+)&Action=(joined|left|created|banned)",
                            Pattern.DOTALL);

    // Messages PAA sends over gateway correlating XMPP IDs use the format:
    //
    // XMPP_ID=[XMPP ID]&SMPP_ID=[SMPP ID]
    private static final Pattern CORRELATOR_RE =
        Pattern.compile("XMPP_ID=([^&]+)&SMPP_ID=([^&]+)");

    // Messages PAA sends over gateway that are fragments of a larger message use
    // the format:
    //
    // MessageID=[multiparts ID]&MessageParts=[number of parts]&ThisPart=[index
    // of this part]&Fragment=[message body]
    private static final Pattern FRAGMENT_MULTIPART_RE =
        Pattern.compile("MessageID=([^&]+)&MessageParts=([^&]+)&ThisPart=([^&]+)&Fragment=(.*)$",
                        Pattern.DOTALL);

    // Messages PAA sends over gateway that are messages without fragmentation
    // use the format:
    //
    // Fragment=[message body]
    private static final Pattern FRAGMENT_SINGLEPART_RE =
        Pattern.compile("Fragment=(.*)$", Pattern.DOTALL);

    // Pattern for parsing a SMPP ID out of an error message that hasn't got the
    // extra fakexmpp_id information supplied by PAA. Assumes URL encoding
    // (%3A is ':').
    private static final Pattern SMPP_ID_RE = Pattern.compile("id%3A([A-F0-9]+)\\+");

    /**
     * Stream-management ack deadline in nanoseconds, added to System.nanoTime(): 60 × 1000 × 1000
     * × 1000 ns is 60 seconds.
     */
    private static final long ACK_TIMEOUT = 60l * 1000l * 1000l * 1000l;

    static {
        // Construct and register CarbonManagerProvider
        CarbonManagerProvider carbonManagerProvider = new CarbonManagerProvider();
        // Registers one carbon provider under both the received and the sent element names of the
        // carbons:2 namespace, so CarbonManager.getCarbon can find a carbon in either direction;
        // this runs once at class load, before any connection is made.
        ProviderManager.getInstance().addExtensionProvider(
            Carbon.Direction.received.getElementName(), "urn:xmpp:carbons:2", carbonManagerProvider);
        ProviderManager.getInstance().addExtensionProvider(
            Carbon.Direction.sent.getElementName(), "urn:xmpp:carbons:2", carbonManagerProvider);

        // Parses the forward:0 wrapper inside carbons so that carbon.getForwarded() yields the
        // inner packet processMessage unwraps.
        ProviderManager.getInstance().addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedProvider());
   }
    // Map for holding the IDs and timeouts of XMPP Packets we want to check
    // have been delivered.
    private final Map<String, Long> mPacketAckTimeouts =
        new HashMap<String, Long>();

    /**
     * Bound in onCompleteLogin and unbound in onIMLogout, the unbind being tried only when
     * mAccountManagementInterface shows the bind has completed.
     */
    private final ServiceConnection mMessageListServiceConnection;
    /**
     * Null until the bound service connects and again after it disconnects; the session check
     * before group chat actions and sends tests it before use, and skips the check while it is
     * null.
     */
    private AccountManagementInterface mAccountManagementInterface;

    /**
     * Active one-to-one chats keyed by JID; filled by getChat and chatCreated, read by
     * processChatMessage to mark activity, and cleared at each new connection attempt and on
     * logout. Every access synchronizes on the map itself.
     */
    private final HashMap<String, AugmentedChat> mChats =
        new HashMap<String, AugmentedChat>();
    /**
     * Running typing-animation timers keyed by remote JID, at most one per JID because
     * startComposingAnimation stops any existing one first; guarded by synchronizing on the map.
     */
    private final Map<String, Timer> mComposingAnimations =
        new HashMap<String, Timer>();

    // Prefix for message ids we send (we create a new id each session)
    // so that we can correlate back when we get ack'd.
    private final String mIDPrefix =
        Long.toString(Math.abs(new Random().nextLong()), 36) + "_";

    // List of callbacks that have been passed to ensureConnected(), to be
    // called once we have tried to make sure we are connected.
    private final List<Connectable> mEnsureConnectedCallables =
            new ArrayList<Connectable>();

    // Whether a thread is already running to ensure that we are connected.
    private boolean mEnsureConnectedRunning;

    /**
     * Guards mConnection. ensureConnected copies the reference under it and then connects on the
     * copy, whereas makeInitialConnection holds it while installing the new connection and logging
     * in, so other threads never see a half-built connection.
     */
    private final Object mConnectionLock = new Object();

    private final IMContactManager mIMContactManager;
    /**
     * Receives each new XMPPConnection in connectInner before connect() is called, and performs
     * the roster add, remove and response work, avatar changes and file-transfer resource lookup
     * for this class.
     */
    private final IMRosterProcessor mIMRosterProcessor;
    /**
     * Current connection, or null before the first successful connect, after a failed
     * makeInitialConnection and after logout; read and replaced under mConnectionLock.
     */
    private XMPPConnection mConnection;
    /**
     * Created only when the IM system supports chat states; while it is null chatStateChanged
     * still acknowledges items but sends no state.
     */
    private ChatStateManager mChatStateManager;
    /**
     * Retry driver: raiseError reports failures to it, clearError stops it, and a failed stream
     * resume asks it for an immediate retry.
     */
    private final IMRetry mIMRetry;
    private MessageEventManager mMessageEventManager;
    private FileTransferManager mFileTransferManager;
    /**
     * Told of every connection state change through onConnected and shut down in onIMLogout.
     */
    final IMKeepaliveTimer mImKeepaliveTimer;

    /**
     * Stream-management handler recreated for each new connection; it reports acks and drops
     * through onPacketAcked and onPacketDropped, says whether a resume is possible, and is shut
     * down quickly when an ack deadline passes.
     */
    XmppStreamHandler mStreamHandler;

    // Contains users that we failed to add to the roster last time we tried.
    // This will be retried. Key is the address, value the display name.
    HashMap<String, String> mFailedRosterAdds = new HashMap<String, String>();

    /**
     * Owns multi-user chat rooms; reset before each initial connection and given the current
     * connection, or null after a failed connect and on logout.
     */
    private final GroupChatManager mGroupChatManager;
    /**
     * Runs archive queries on the connection; given the connection when connected, stopped on
     * disconnect and logout, and told of archive IDs seen on live messages.
     */
    private final IMArchiveManager mArchiveManager;

    /**
     * Created on mHandler's thread after the first successful login and discarded on logout, so it
     * is null before the first connection.
     */
    private IMPresenceTracker mIMPresenceTracker;
    private final ToastDisplayer mToaster;

    // If we get an exception trying to resume a connection, retry immediately
    // without resume.
    private boolean mInResumeAttempt;

    // Keeps track of the last active network we found so that in the function
    // this.ensureConnected() we can work out if the network we've hit the
    // serve on has changed.  If the active network has changed, we want to try
    // to reconnect the server.
    private NetworkInfo mLastActiveNetwork;

    // The login arguments (user name, password etc) used when we first
    // connected to XMPP.  These are used when connecting and reconnecting.
    private Bundle mLoginArgs;

    /**
     * Builds the helper objects and resets leftover state in the database; no connection is opened
     * here, that waits for onCompleteLogin.
     */
    public XmppImProcessor(EngineContextInterface context,
                           IMSystem imSystem) {
        super(context, imSystem);

        Connection.initXmppLogger(new SmackXmppLogger(mContext));

        // Baseline for ensureConnected's network-change test: if the active network type later
        // differs while the connection still looks authenticated, that connection is dropped and
        // rebuilt.
        mLastActiveNetwork = Network.getInstance(mContext).getActiveNetworkInfo();

        mToaster = new ToastDisplayer(mContext);
        mIMContactManager = new IMContactManager(context);
        mIMRosterProcessor = new IMRosterProcessor(context,
                                                   mIMNotification,
                                                   mIMSystem,
                                                   mIMContactManager);
        mIMRetry = new IMRetry(this, mToaster);
        mImKeepaliveTimer = new IMKeepaliveTimer(context);

        mGroupChatManager = new GroupChatManager(mContext, this);
        mArchiveManager = new IMArchiveManager(mContext, mHandler, this);

        // Captures the account interface once the service bound in onCompleteLogin connects; the
        // binder is cast straight to LocalBinderInterface.
        mMessageListServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(
                ComponentName name, IBinder iBinder) {
                LocalBinderInterface binder = (LocalBinderInterface) iBinder;
                mAccountManagementInterface = binder.getAccountInterface();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mAccountManagementInterface = null;
            }
        };

        // Attachment rows still at status 0 or 1 are set to error and unacked messages back to
        // unsent, so nothing stays waiting on a transfer or a stream ack from before this
        // processor existed.
        resetFileTransfers();
        setUnackedMessagesToUnsent();
    }

    /**
     * Reports only that the socket-level connection is up; authentication is not checked here,
     * whereas ensureConnected and sendPing test it separately.
     */
    @Override
    public boolean isLoggedIn() {
        synchronized (mConnectionLock) {
            return mConnection != null && mConnection.isConnected();
        }
    }

    /**
     * Turns on message carbons for the current user (if message carbons
     * are supported by the server).
     *
     * @param carbonManager The CarbonManager instance retrieved for the
     *                      current connection.
     *                      (e.g by CarbonManager.getInstanceFor(conn))
     */
    void enableCarbons(CarbonManager carbonManager) {
        // Nothing is sent when the server does not advertise carbons support.
        if (carbonManager.isSupportedByServer()) {

            // When the manager already reports carbons as on, sendCarbonsEnabled(true) still sends
            // the request, so a reconnected stream is asked to enable them too.
            if (carbonManager.getCarbonsEnabled()) {
                // Carbons are already enabled, so send the enable request again
                carbonManager.sendCarbonsEnabled(true);
            } else {
                carbonManager.enableCarbons();
            }
        }
    }

    /**
     * @param canPromptUser Whether to show error toasts if we are unable to
     *                      contact the server
     */
    @Override
    public void ensureConnected(final boolean canPromptUser,
                                final Connectable connectable) {
        sLog.d("ensureConnected");
        // Each caller's Connectable is queued; if an attempt is already running the caller just
        // waits for it, so concurrent calls share one connection thread and one result. Example:
        // three calls made during one attempt produce three callbacks, all invoked once with the
        // same ChatConnectionResult.
        synchronized (mEnsureConnectedCallables) {
            if (connectable != null) {
                mEnsureConnectedCallables.add(connectable);
            }
            if (mEnsureConnectedRunning) {
                return;
            }
            mEnsureConnectedRunning = true;
        }

        // The network work runs on its own thread because connect and login block; results go back
        // to mHandler's thread by posting.
        new Thread("IM Connection Thread") {
            @Override
            public void run() {
                sLog.d("ensureConnectedThread");
                // Starts as SUCCESS, so both the case with no stored login arguments and the case
                // of an authenticated connection on an unchanged network report success without
                // any network work.
                ChatConnectionResult result = ChatConnectionResult.SUCCESS;
                if (mLoginArgs == null) {
                    sLog.w("ensureConnected no onLogin details");
                } else {
                    NetworkInfo activeNetwork = Network.getInstance(mContext).getActiveNetworkInfo();

                    // If no active network there is nothing we can do.
                    if ((activeNetwork == null) || !activeNetwork.isConnected()) {
                        sLog.i("No network connection");
                        result = ChatConnectionResult.ERROR_NO_NETWORK;
                    } else {
                        // Cleared before every attempt and set only when a resume is tried, so
                        // connectionClosedOnError can tell a failed resume from other closures.
                        mInResumeAttempt = false;
                        try {
                            mInResumeAttempt = false;
                            XMPPConnection connection;

                            // Only the reference is read under the lock; the blocking connect
                            // calls below work on the local copy.
                            synchronized (mConnectionLock) {
                                connection = mConnection;
                            }

                            if (connection == null) {
                                // No connection, reconnect
                                sLog.i("Active network with no connection");
                                // makeInitialConnection(false) does not broadcast the login
                                // result; here the outcome reaches callers only through the queued
                                // Connectables.
                                result = makeInitialConnection(false);
                            } else {
                                sLog.i("Active network with connection: ",
                                       connection.hashCode(),
                                       " connected: ", connection.isConnected(),
                                       " authenticated: ", connection.isAuthenticated());
                                // In some cases network transitions can cause us to
                                // get stuck in a state where we are still connected
                                // according to Smack, but are not able to send or
                                // receive XMPP messages. To deal with this we
                                // check if the network has changed, and if it has,
                                // we disconnect and reconnect.
                                if (!connection.isConnected()) {
                                    // Reconnect. If we can do a resume, do so.
                                    if (mStreamHandler != null &&
                                        mStreamHandler.isResumePossible()) {
                                        // connect(false) reconnects without binding a resource so
                                        // the stream handler can resume the previous stream; if
                                        // that connection then closes with an error and resume is
                                        // no longer possible, connectionClosedOnError asks for an
                                        // immediate plain retry.
                                        logConnection("Resume possible, connect without binding", connection);
                                        mInResumeAttempt = true;

                                        connection.connect(false);
                                    } else {
                                        logConnection("Resume not possible, ordinary reconnect", connection);
                                        // A plain reconnect starts a new session, so the correct
                                        // presence is sent again when a tracker exists.
                                        connection.connect();
                                        if (mIMPresenceTracker != null) {
                                            mIMPresenceTracker.setCorrectPresence();
                                        }
                                    }
                                    // For either kind of reconnect the group chat manager is
                                    // handed the connection again and carbons are re-requested.
                                    mGroupChatManager.setConnection(connection);

                                    // Enable Carbon Copy Messages (also called Carbons) if supported by server
                                    CarbonManager carbonManager = CarbonManager.getInstanceFor(connection);
                                    enableCarbons(carbonManager);
                                } else {
                                    if (!connection.isAuthenticated()) {
                                        // The authentication can time out, so disconnect
                                        // and retry the whole connection.
                                        logConnection("Connection not authenticated, disconnect and retry", connection);
                                        // The stale unauthenticated connection is closed first so
                                        // that makeInitialConnection starts from a clean
                                        // connection rather than one stuck mid-login.
                                        connection.disconnect();
                                        result = makeInitialConnection(false);
                                    } else if ((mLastActiveNetwork == null) ||
                                               !mLastActiveNetwork.isConnected() ||
                                               (mLastActiveNetwork.getType()!=activeNetwork.getType())) {
                                        // We've changed network so try to reconnect to the server
                                        sLog.i("Changed network, try to reconnect");
                                        // Example: the last network was Wi-Fi and the active one
                                        // is now mobile, so the types differ and the authenticated
                                        // connection is dropped and rebuilt; with the same type
                                        // and a connected last network, nothing is done.
                                        connection.disconnect();
                                        result = makeInitialConnection(false);
                                    }
                                }
                            }
                            // On success the follow-up runs on mHandler's thread: queued messages
                            // are resent, error notices and retries cleared, the keepalive timer
                            // and archive manager told, and every pending ack deadline pushed 60
                            // seconds ahead.
                            if (result == ChatConnectionResult.SUCCESS) {
                                // Have successfully established a connection.
                                // Re-send any queued messages and clear any error
                                // notifications (make sure these run on the
                                // message handling thread).
                                mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendQueuedMessages();
                                            clearError();
                                            onConnected(true);
                                            reschedulePacketAckTimeout();
                                        }
                                    });
                            } else if (result == ChatConnectionResult.ERROR_BAD_CREDENTIALS) {
                                // Bad credentials come from makeInitialConnection when login
                                // throws an XMPPException other than an auth timeout; the IM
                                // system decides whether sign-out is allowed, and if so the
                                // service is sent the logout action with the signed-out flag.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sLog.i("Bad credentials");
                                        if (mIMSystem.allowsSignout()) {
                                            sLog.i("Forcing user to sign out from IM");
                                            Intent intent = new Intent(mContext, AccessionService.class)
                                                .setAction("com.cysadex.cp.Gamma.im.action.LOGOUT")
                                                .putExtra("user signed out", true);
                                            mContext.startService(intent);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any exception in the reconnect paths counts as an unreachable
                            // server, which the final posted runnable turns into a raised error.
                            sLog.exception("ensureConnected failed to connect", e);
                            mInResumeAttempt = false;
                            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                        }
                    }
                    // Recorded whatever the outcome, so the next call compares against the network
                    // seen now; it is only updated when login arguments exist.
                    mLastActiveNetwork = activeNetwork;
                }

                final ChatConnectionResult finalResult = result;

                // Posted last, so on mHandler's queue it runs after the success or bad-credential
                // runnable posted above, and callbacks see the result only after that work is
                // done.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // We have failed to connect. Report this to the error observer so that
                        // the failure can be seen on the UI
                        if (finalResult == ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER) {
                            sLog.i("Unable to connect server");
                            // canPromptUser decides whether IMRetry may show toasts for this
                            // failure.
                            raiseError(canPromptUser);
                        }

                        // Run through any pending callables. This is interlocked
                        // because otherwise a new Callable could get added
                        // which would never get called.
                        synchronized (mEnsureConnectedCallables) {
                            // Clearing the running flag and draining the queue share the lock used
                            // by the enqueue in ensureConnected, so a new Connectable either joins
                            // this batch or starts a fresh attempt. Callbacks run from a copy, so
                            // a callback that calls ensureConnected again adds to the emptied list
                            // and starts a new thread instead of changing the list being iterated.
                            mEnsureConnectedRunning = false;
                            List<Connectable> temp =
                                    new ArrayList<Connectable>(mEnsureConnectedCallables);
                            mEnsureConnectedCallables.clear();
                            for (Connectable c : temp) {
                                c.call(finalResult);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Makes a new XMPPConnection for each call and gives it to the roster processor before
     * connect() is called.
     */
    private XMPPConnection connectInner(ConnectionConfiguration config) throws XMPPException {
        XMPPConnection connection = new XMPPConnection(config);
        mIMRosterProcessor.setConnection(connection, mGroupChatManager);
        connection.connect();
        return connection;
    }

    /**
     * Follows at most one redirect: on a see-other-host stream error the host named in the error
     * body replaces the configured host and one more connection is made; a second redirect or any
     * other XMPPException goes back to makeInitialConnection.
     */
    private XMPPConnection connect(ConnectionConfiguration config) throws XMPPException {
        XMPPConnection connection = null;
        try {
            connection = connectInner(config);
        } catch (XMPPException e) {
            StreamError se = e.getStreamError();
            if (se != null && "see-other-host".equals(se.getCode())) {
                sLog.i("See other host:", se.getBody());
                config.setHost(se.getBody());
                connection = connectInner(config);
            } else {
                throw e;
            }
        }
        return connection;
    }

    /**
     * Smack setup done once, before the first connection in onCompleteLogin: Android
     * initialisation, no built-in keepalive, delivery receipt parsing, stream-management providers
     * and the roster processor's own setup.
     */
    private void smackBasicInit() {
        SmackAndroid.init(mContext);

        // Disable smack keepAlive as we handle sending pings ourselves
        SmackConfiguration.setKeepAliveInterval(0);

        // Receipt support
        ProviderManager.getInstance().addExtensionProvider(
                "received",
                "urn:xmpp:receipts",
                new DeliveryReceiptProvider());

        XmppStreamHandler.addExtensionProviders();

        mIMRosterProcessor.smackInit();
    }

    @Override
    public void onCompleteLogin(Bundle bundle, Connectable connectable) {
        sLog.d("onCompleteLogin");

        // The bind completes asynchronously; until the service connects,
        // mAccountManagementInterface is null and the session check before group chat actions and
        // sends is skipped.
        mContext.bindService(new Intent(mContext, AccessionService.class),
                             mMessageListServiceConnection,
                             Context.BIND_AUTO_CREATE);

        // Every later ensureConnected and makeInitialConnection depends on these arguments;
        // ensureConnected does no connection work while they are null.
        mLoginArgs = bundle;

        // Where we are signing in as a different user to the one last
        // signed in then teardown all state
        String userName = mLoginArgs.getString("user_name");
        // User data is wiped only when both names are known and differ, e.g. a login as bob after
        // alice; a first login with no stored name keeps existing data. The new name is stored
        // either way.
        String lastLoginUserName = Constants.getString(
            mContext, "com.cysadex.cp.Gamma.LastLoggedInImAddress");
        if ((userName != null) && (lastLoginUserName != null) &&
            !userName.equals(lastLoginUserName)) {
            resetUserData();
        }
        Constants.putString(
            mContext, "com.cysadex.cp.Gamma.LastLoggedInImAddress", userName);

        // Holding mConnectionLock keeps another thread from installing a connection between the
        // null test and the synchronous connect below; makeInitialConnection takes the same lock
        // again, which Java's reentrant monitors allow.
        synchronized (mConnectionLock) {
            if (mConnection != null) {
                sLog.d("connection already exists");
                // Chat service is already running. Make sure we can receive intercepted native SMS.
                ensureConnected(false, new Connectable() {
                    @Override
                    public void call(ChatConnectionResult result) {
                        // In both branches the shutdown handler and native SMS interception are
                        // set up only after a successful connection, and connectable is always
                        // called with the result.
                        if (result.isSuccess()) {
                            IMShutdownHandler.setImProcessor(XmppImProcessor.this);
                            LoggedInHelper.toggleEnableIMInterception(mContext, true);
                        }
                        connectable.call(result);
                    }
                });
            } else {
                // First login on this processor: Smack is configured and the connection is made
                // synchronously on the caller's thread, with the result broadcast as well as
                // passed to connectable.
                smackBasicInit();
                ChatConnectionResult result = makeInitialConnection(true);
                if (result.isSuccess()) {
                    IMShutdownHandler.setImProcessor(this);
                    LoggedInHelper.toggleEnableIMInterception(mContext, true);
                }
                connectable.call(result);
            }
        }
    }

    /**
     * Resets all user data, wiping the databases.
     */
    private void resetUserData() {
        // Clears the provider's database through its clearDatabase call, then file attachments,
        // the archive poller's last-seen marker and stored contacts, so a different user starts
        // with no history and the archive query does not resume from the previous user's position.
        mContext.getContentResolver().call(IMProvider.ROSTER_CONTENT_URI,
                                           "clearDatabase",
                                           null,
                                           null);
        IMFileTransferHelper.clearFileTransferAttachments(mContext, true);
        IMArchivePoller.clearLastArchivedMessage(mContext);

        if (mIMContactManager != null) {
            mIMContactManager.deleteAll();
        }
    }

    /**
     * @param raiseErrors Whether to broadcast the login result or not.
     * @return A result code for this connection
     */
    private ChatConnectionResult makeInitialConnection(boolean raiseErrors) {
        // Result starts as SUCCESS and each failure path lowers it; every path reaches the
        // optional broadcast at the end except the early return when another thread connected
        // first.
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        // Group chat state is reset before anything else, even when no network is found and no
        // connection follows.
        mGroupChatManager.reset();
        NetworkInfo activeNetwork = Network.getInstance(mContext).getActiveNetworkInfo();
        if ((activeNetwork != null) && activeNetwork.isConnected()) {
            // A null configuration is treated as an unreachable server.
            ConnectionConfiguration config = mIMSystem.createConnectionConfiguration(mLoginArgs);

            if (config != null) {
                // Presence is not sent at login; the post-login action below has IMPresenceTracker
                // send the correct presence instead.
                config.setRosterLoadedAtLogin(true);
                config.setSASLAuthenticationEnabled(true);
                config.setSendPresence(false);

                // Don't let Smack reconnect by itself
                config.setReconnectionAllowed(false);

                // TLS is required unless it has been disabled in the settings
                boolean tlsEnabled =
                        !Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.IMTLSDisabled", false);

                // With TLS disabled in settings the mode relaxes from required to enabled, and
                // certificate chain checking is switched off at the same time.
                config.setSecurityMode(tlsEnabled ?
                                           ConnectionConfiguration.SecurityMode.required :
                                           ConnectionConfiguration.SecurityMode.enabled);

                // Only verify the certificate chain when TLS is required
                config.setVerifyTlsCertChain(tlsEnabled);

                XMPPConnection conn;

                XMPPConnection oldConn;
                synchronized (mConnectionLock) {
                    // The current connection is remembered so that, after the slow connect done
                    // without the lock, a different mConnection shows that another thread
                    // connected meanwhile.
                    oldConn = mConnection;
                }

                Exception caught = null;
                try {
                    // Cached Chat objects belong to the previous connection, so they are dropped
                    // before the new one is made.
                    if (mChats != null) {
                        synchronized (mChats) {
                            mChats.clear();
                        }
                    }

                    // connect
                    conn = connect(config);
                } catch (Exception e) {
                    conn = null;
                    caught = e;
                }

                try {
                    synchronized (mConnectionLock) {
                        // Example: two threads both start with oldConn null; the first to reach
                        // this block installs its connection, and the second finds mConnection
                        // changed, disconnects its own and reports success only if the first one
                        // is still connected.
                        if (mConnection != oldConn) {
                            // While we were thinking, someone else connected
                            if (conn != null) {
                                try {
                                    logConnection("Throw away connection", conn);
                                    conn.disconnect();
                                } catch (Exception e) {
                                    sLog.exception("Hit exception trying to drop redundant connection", e);
                                }
                            }
                            // Keep the other connection, and only report
                            // success if it is still connected.
                            if (!mConnection.isConnected()) {
                                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                            }
                            return result;
                        } else if (caught != null) {
                            // We hit an exception trying to connect, so rethrow it.
                            result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER ;
                            // Rethrowing hands the connect failure to the outer catch, which logs
                            // it and disconnects and clears mConnection.
                            throw caught;
                        } else {
                            logConnection("New connection", conn);
                            // The new connection becomes current before login so the managers and
                            // listeners below attach to it; if login then fails, the outer catch
                            // disconnects it and sets mConnection back to null.
                            mConnection = conn;
                            mConnection.addConnectionListener(this);

                            ServiceDiscoveryManager sdm;
                            sdm = ServiceDiscoveryManager.getInstanceFor(mConnection);
                            sLog.d("SDM ", sdm);
                            // The ServiceDiscoveryManager may not be present,
                            // so create one if needed.
                            if (sdm == null) {
                                sdm = new ServiceDiscoveryManager(mConnection);
                            }

                            // Advertising the correction namespace lets peers know this client
                            // accepts XEP-0308 edits, which processCorrection applies.
                            sdm.addFeature(XEP_0308_MESSAGE_CORRECTION_EXTENSION);
                            // Add basic disco features
                            sdm.addFeature("http://jabber.org/protocol/disco#info");
                            sdm.addFeature("http://jabber.org/protocol/disco#items");

                            // Create stream handler
                            sLog.v("new stream handler");
                            // Each connection gets its own stream handler with this processor as
                            // ack listener, and the handler's outgoing queue is limited to 200
                            // stanzas.
                            mStreamHandler = new XmppStreamHandler(mConnection, this);
                            mStreamHandler.setMaxOutgoingQueueSize(200);

                            mGroupChatManager.setConnection(mConnection);

                            // Now we've got a real connection, we can login. This will do auth and bind
                            // and start the session. Note that this can cause an exception so check
                            // for failure.
                            sLog.v("onLogin");
                            try {
                                // The resource is generated once, client ID plus a hyphen and a
                                // random base-36 number, and stored under 'xmpp resource id', so
                                // later logins reuse the same resource until that setting is
                                // cleared.
                                String generatedResourceName =
                                        Constants.getString(mContext, "xmpp resource id", null);
                                if (generatedResourceName == null) {
                                    sLog.v("Generated new resource id");
                                    String deviceModel = Utils.getClientId(mContext);
                                    generatedResourceName =
                                        deviceModel +
                                        "-" +
                                        Long.toString(Math.abs(new Random().nextLong()), 36);
                                    Constants.putString(mContext, "xmpp resource id", generatedResourceName);
                                } else {
                                    sLog.v("Loaded existing resource id");
                                }
                                mIMSystem.login(mConnection, generatedResourceName, mLoginArgs);
                            } catch (XMPPAuthTimeoutException e) {
                                sLog.i("Caught XMPPAuthTimeoutException " + e);
                                // An auth timeout counts as a server problem, while any other
                                // XMPPException during login counts as bad credentials, which
                                // ensureConnected may turn into a forced sign-out.
                                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER ;
                                throw e;
                            } catch (XMPPException e) {
                                sLog.i("Caught XMPPException " + e);
                                result = ChatConnectionResult.ERROR_BAD_CREDENTIALS;
                                throw e;
                            }

                            // Start archive manager
                            mArchiveManager.setConnection(mConnection);

                            // Carbons are enabled directly here; reconnects of an existing
                            // connection in ensureConnected go through enableCarbons instead.
                            CarbonManager carbonManager = CarbonManager.getInstanceFor(mConnection);
                            boolean carbonsSupported = carbonManager.isSupportedByServer();
                            if (carbonsSupported) {
                                carbonManager.enableCarbons();
                            }

                            sLog.i("Are Carbon Copy Messages supported? ", carbonsSupported ? "yes" : "no");

                            // Tell the stream handler that this was a fresh login
                            sLog.v("notify stream handler");
                            mStreamHandler.notifyInitialLogin();

                            // Chats started by the other side now reach chatCreated; chats started
                            // locally are created by getChat and getChatForMeeting.
                            mConnection.getChatManager().addChatListener(this);

                            if (mIMSystem.supportsChatStates()) {
                                mChatStateManager = ChatStateManager.getInstance(mConnection);
                            }

                            // Message event and file transfer managers are bound to this
                            // connection; their listeners are removed again in onIMLogout.
                            mMessageEventManager =
                                new MessageEventManager(mConnection);
                            mMessageEventManager.addMessageEventNotificationListener(this);
                            mFileTransferManager = new FileTransferManager(mConnection);
                            mFileTransferManager.addFileTransferListener(this);

                            // We'll continue our tasks inside the message handler because that is
                            // the simplest way to make sure they're all done one at a time.
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    // Create the presence tracker if we don't have one yet.
                                    mIMPresenceTracker =
                                            (mIMPresenceTracker != null) ? mIMPresenceTracker :
                                            new IMPresenceTracker(mContext, XmppImProcessor.this);
                                    mIMPresenceTracker.setCorrectPresence();
                                    mIMNotification.showChatNotification(true);
                                    mIMNotification.showRosterNotification(true);
                                    onConnected(true);
                                }
                            };

                            // When already on mHandler's thread the action runs inline, otherwise
                            // it is posted, so presence, notifications and onConnected always run
                            // on that thread.
                            if (mHandler.getLooper().getThread().equals(Thread.currentThread())) {
                                // We're on the thread on which we want the action to be executed.
                                action.run();
                            } else {
                                mHandler.post(action);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failed to connect, disconnect
                    if (result == ChatConnectionResult.SUCCESS) {
                        // The SUCCESS test keeps a more specific result, such as bad credentials,
                        // that was set before the exception was rethrown.
                        result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                    }
                    logConnection("Failed to connect, was", mConnection);
                    if (mConnection != null) {
                        // mConnection here is either the connection installed above or, when
                        // connect itself failed, the previous one; either way it is disconnected
                        // and cleared, and the group chat manager loses its reference.
                        mConnection.disconnect();
                    }
                    mConnection = null;
                    mGroupChatManager.setConnection(null);

                    sLog.exception("makeInitialConnection failed to connect: ", e);
                }
            } else {
                sLog.e("Failed to connect to XMPP server");
                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER ;
            }

            // Clear up file transfer attachments
            IMFileTransferHelper.clearFileTransferAttachments(mContext, false);
        } else {
            sLog.i("Unable to establish initial connection due to no network connection");
            result = ChatConnectionResult.ERROR_NO_NETWORK;
        }

        // Send result
        if (raiseErrors) {
            // The LOGIN broadcast carries the ChatConnectionResult under 'login result'; only
            // onCompleteLogin's call passes true, so reconnects from ensureConnected send no
            // broadcast.
            Intent intent =
                new Intent("com.cysadex.cp.Gamma.im.result.LOGIN").
                    putExtra("login result", result);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        return result;
    }

    @Override
    void onIMLogout(boolean userTriggered,
                    boolean clearProvider) {
        // Teardown order: offline presence is sent while the connection still exists, then
        // animations, the service binding, transfers and helpers are stopped, and only then are
        // listeners removed and the connection closed.
        super.onIMLogout(userTriggered, clearProvider);

        // Let everyone know we're not present.
        setPresence(PresenceLevel.PRESENCE_OFFLINE);

        // Halt any ongoing composing animations.
        stopAllComposingAnimations();

        // Unbind from the AccessionService if we are bound to it.
        if (mAccountManagementInterface != null) {
            try {
                // Unbinding is tried only when the bind completed; an IllegalArgumentException
                // means the binding is already gone and is only logged.
                mContext.unbindService(mMessageListServiceConnection);
            } catch (IllegalArgumentException e) {
                sLog.w("something already killed the AccessionService");
            }
        }

        // Cancel any transfers.
        IMFileTransferHelper.cancelAllTransfers(mContext);

        mIMRosterProcessor.onDestroy();
        // Delete all user data if required
        if (clearProvider) {
            resetUserData();
        }
        // Halt anything using the connection.
        mIMContactManager.onDestroy();
        IMSystemHolder.clear();
        if (mIMPresenceTracker != null) {
            mIMPresenceTracker.onDestroy();
            mIMPresenceTracker = null;
        }
        mGroupChatManager.setConnection(null);

        mArchiveManager.stop();

        // Listener removal and disconnect happen under mConnectionLock, so no other thread picks
        // up the connection mid-teardown.
        synchronized (mConnectionLock) {
            if (mConnection != null) {
                mMessageEventManager.removeMessageEventNotificationListener(this);
                mConnection.getChatManager().removeChatListener(this);
                if (mFileTransferManager != null) {
                    mFileTransferManager.removeFileTransferListener(this);
                }
                logConnection("Disconnect on logout", mConnection);
                mConnection.disconnect();
                mConnection = null;
            }
        }
        // Cached chats refer to the closed connection, so they are dropped; the next getChat
        // creates fresh ones.
        synchronized (mChats) {
            mChats.clear();
        }
        clearError();
        mIMRetry.onDestroy();
        mImKeepaliveTimer.onDestroy();

        // The meeting processor, when present, is told last, after the IM connection is gone.
        AccessionMeetingProcessor meetingProcessor =
            mContext.getAccessionMeetingProcessor();

        if (meetingProcessor != null) {
            meetingProcessor.onIMLogout();
        }
    }

    /**
     * Wraps the Chat so its activity can be tracked, replacing any earlier entry for the same JID.
     */
    private AugmentedChat addChat(String jid, Chat chat) {
        AugmentedChat augChat = new AugmentedChat(chat);
        synchronized (mChats) {
            mChats.put(jid, augChat);
        }
        return augChat;
    }

    /**
     * Returns the cached chat unless it is considered inactive, in which case a new Chat is
     * created with this processor as listener and cached, so a long-quiet conversation starts a
     * new session; returns null when there is no connection.
     */
    private Chat getChat(String jid) {
        AugmentedChat augmentedChat;
        synchronized (mChats) {
            augmentedChat = mChats.get(jid);
        }
        if (augmentedChat != null && augmentedChat.isConsideredInactive()) {
            sLog.i("chat session was inactive, so start new session");
            augmentedChat = null;
        }
        if (augmentedChat == null) {
            synchronized (mConnectionLock) {
                if (mConnection == null) {
                    sLog.w("no connection -> no chat");
                } else {
                    sLog.i("create chat for ", jid);
                    Chat chat = mConnection.getChatManager()
                              .createChat(jid, this);
                    sLog.d("chat is ", chat);
                    augmentedChat = addChat(jid, chat);
                }
            }
        }
        return (augmentedChat != null) ? augmentedChat.mChat : null;
    }

    /**
     * Always creates a new Chat with this processor as listener and does not cache it in mChats,
     * so getChat never reuses it.
     */
    public Chat getChatForMeeting(String jid) {
        synchronized (mConnectionLock) {
            Chat chat;

            if (mConnection == null) {
                sLog.w("no connection -> no chat");
                chat = null;
            } else {
                sLog.i("create chat for ", jid);
                chat = mConnection.getChatManager()
                           .createChat(jid, this);
                sLog.d("chat is ", chat);
            }

            return chat;
        }
    }

    @Override
    public void banGroupChatParticipant(String room,
                                        String jid,
                                        String reason) {
        mGroupChatManager.banParticipant(room, jid, reason);
    }

    public MultiUserChat getMultiUserChat(String roomId) {
        return mGroupChatManager.getMUCForConversationId(roomId);
    }

    /**
     * The receipt carries the incoming packet ID so the sender can match it to its own message; a
     * send failure is only logged and does not stop processing.
     */
    private void sendReceipt(ChatHolder chat, Message incomingMessage) {
        // Only send a receipt if the sender asked for one
        if (incomingMessage.getExtension("request", "urn:xmpp:receipts") != null) {
            Message receipt = chat.createMessage();
            receipt.addExtension(new DeliveryReceipt(incomingMessage.getPacketID()));
            try {
                if (sLog.isLoggingDebug()) {
                    sLog.d("sending delivery receipt for message ", incomingMessage.getPacketID());
                    sLog.d("xml ", receipt.toXML());
                }
                chat.sendMessage(receipt);
            } catch (XMPPException e) {
                sLog.exception("Failed to send receipt for message", e);
            }
        }
    }

    /**
     * Called before each group chat action and each send; the check is started without waiting for
     * its outcome, and nothing happens while the account interface is not bound.
     */
    private void checkCommPortalSessionIsStillValid() {
        // If COMET polling not allowed then we want to do a session check to verify the PAA can
        // be contacted
        if ((mAccountManagementInterface != null) &&
            !mAccountManagementInterface.isCometPollingAllowed(mMailboxId)) {
            sLog.i("COMET polling disabled, so check session is valid");
            mAccountManagementInterface.checkSession(mMailboxId);
        }
    }

    @Override
    public void createGroupChat(final String subject,
                                final GroupChatConnectable groupChatConnectable) {
        // The room is created only after ensureConnected succeeds; a null room from the manager is
        // reported as an unreachable server, and on success the callback receives the room
        // address.
        checkCommPortalSessionIsStillValid();

        ensureConnected(true, new Connectable() {
            @Override
            public void call(ChatConnectionResult result) {
                if (result.isSuccess()) {
                    MultiUserChat muc = mGroupChatManager.createRoom(subject);
                    if (muc != null) {
                        groupChatConnectable.call(result,
                                                  muc.getRoom());
                    } else {
                        groupChatConnectable.call(ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER, null);
                    }
                } else {
                    groupChatConnectable.call(result, null);
                }
            }
        });
    }

    @Override
    public void setGroupChatSubject(final String roomId,
                                    final String subject,
                                    final GroupChatConnectable groupChatConnectable) {
        checkCommPortalSessionIsStillValid();

        // A false return from the manager turns a good connection result into
        // ERROR_UNABLE_TO_CONTACT_SERVER; the callback always receives a null room.
        ensureConnected(true, new Connectable() {
            @Override
            public void call(ChatConnectionResult result) {
                if (result.isSuccess()) {
                    if (!mGroupChatManager.setGroupChatSubject(roomId, subject)) {
                        result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                    }
                }
                groupChatConnectable.call(result, null);
            }
        });
    }

    @Override
    public void inviteGroupChatParticipants(final String[] invitees,
                                            final String roomId,
                                            final GroupChatConnectable groupChatConnectable) {
        sLog.w("inviteGroupChatParticipants ", invitees, ", ", roomId);
        checkCommPortalSessionIsStillValid();

        // The room must already be known locally; the lookup happens before any connection work,
        // and an unknown room fails at once with ERROR_NO_GROUP_CHAT.
        final MultiUserChat muc = mGroupChatManager.getMUCForConversationId(roomId);
        if (muc == null) {
            // This isn't expected. Handle as best as possible.
            sLog.w("Unexpected - no MUC");
            groupChatConnectable.call(ChatConnectionResult.ERROR_NO_GROUP_CHAT, null);
        } else {
            ensureConnected(true, new Connectable() {
                @Override
                public void call(ChatConnectionResult result) {
                    if (result.isSuccess()) {
                        mGroupChatManager.inviteParticipantsToRoom(muc,
                                                                   invitees);
                    }
                    groupChatConnectable.call(result, null);
                }
            });
        }
    }

    @Override
    void handleNonRespondingInvitees(String roomId) {
        mGroupChatManager.handleNonRespondingInvitees(roomId);
    }

    @Override
    public void leaveGroupChat(final String roomId,
                               final GroupChatConnectable groupChatConnectable) {
        checkCommPortalSessionIsStillValid();

        ensureConnected(true, new Connectable() {
            @Override
            public void call(ChatConnectionResult result) {
                if (result.isSuccess()) {
                    // leaveRoom is called with true; a false return is reported as an unreachable
                    // server.
                    if (!mGroupChatManager.leaveRoom(roomId, true)) {
                        result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                    }
                }
                groupChatConnectable.call(result, null);
            }
        });
    }

    @Override
    protected void ensureConnectedAndSend(String[] to,
                                          String conversationId,
                                          String body,
                                          long itemId,
                                          boolean delivered,
                                          int type,
                                          Connectable connectable) {
        // Adds the session check, then delegates unchanged to the base class.
        checkCommPortalSessionIsStillValid();

        super.ensureConnectedAndSend(to,
                                     conversationId,
                                     body,
                                     itemId,
                                     delivered,
                                     type,
                                     connectable);
    }

    @Override
    protected ChatConnectionResult actuallySend(String[] to,
                                                String conversationId,
                                                String body,
                                                long itemId,
                                                int type) {
        // Get the body to send, if we need to add an attachement to the message, do it now.
        String bodyToSend =
            (type == Constants.SEND_AS_MMS) ?
            MmsUtils.addAttachmentToBody(mContext,
                                         conversationId,
                                         body,
                                         itemId) :
            body;

        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        ChatHolder chat;
        // Group chat sends to the room's MultiUserChat; MMS goes to the JID imAddressToJid builds
        // for 'group'; anything else goes only to the first recipient, converted to a JID.
        // ChatHolder wraps either kind so the sending code below is shared.
        if (type == Constants.SEND_AS_GROUP_CHAT) {
            // Group chat
            MultiUserChat muc = mGroupChatManager.getMUCForConversationId(conversationId);
            chat = (muc != null) ? new ChatHolder(muc) : null;
        } else {
            // non Group chat
            Chat oneToOneChat = getChat((type == Constants.SEND_AS_MMS) ?
                                            mIMSystem.imAddressToJid("group", true) :
                                            mIMSystem.convertJidToJid(to[0], false));
            chat = (oneToOneChat != null) ? new ChatHolder(oneToOneChat) : null;
        }

        if (chat != null) {
            try {
                Message message = chat.createMessage();

                message.setBody(bodyToSend);

                // The packet ID is the session prefix plus the item's row ID, e.g. item 42 gives
                // mIDPrefix followed by 42; it is saved as remote_id so receipts, acks and drops
                // can be matched back to this row by stripping the prefix.
                String packetId = mIDPrefix + itemId;
                message.setPacketID(packetId);

                Uri uri = IMUtils.getChatUriForConversation(conversationId, itemId);
                ContentValues values = new ContentValues(1);
                values.put("remote_id", packetId);
                mContext.getContentResolver().update(uri, values, null, null);

                // Request all message event notifications.
                MessageEventManager.addNotificationsRequests(message, true, true, true, true);

                // Schedule a packet ack timeout if outgoing Stream Management
                // is enabled.
                if (mStreamHandler.isOutgoingSmEnabled()) {
                    // The deadline is recorded before the message is sent, so an ack that arrives
                    // quickly finds the entry to remove.
                    synchronized (mPacketAckTimeouts) {
                        mPacketAckTimeouts.put(packetId,
                                               expectedPacketAckTimeout());
                        schedulePacketAckTimeout();
                    }
                }

                // Record the recently sent IM
                RecentUsage.SENT_IMS.add(mContext, conversationId + " #" + itemId);

                sLog.i("Send message ", packetId, " to ", conversationId);
                chat.sendMessage(message);

                ContentResolver cr = mContext.getContentResolver();
                ContentValues cvs = new ContentValues(1);

                // Where we are using stream management, hold off on marking
                // messages delivered until the acks come in.
                boolean delivered = !mStreamHandler.isOutgoingSmEnabled();
                // With stream management on, the row stays unacked until onPacketAcked marks it
                // delivered or onPacketDropped marks it unsent; a disconnect also turns it back to
                // unsent through onConnected.
                cvs.put("delivery_state",
                        (delivered ? IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED : IMDBDefinition.ItemTable.DELIVERY_STATE_UNACKED));
                cr.update(uri, cvs, null, null);
                result = ChatConnectionResult.SUCCESS;
            } catch (Exception e) {
                // Any failure in this block, including the database updates, shows the
                // unable-to-contact toast and returns ERROR_UNABLE_TO_CONTACT_SERVER; updates
                // already made keep their values.
                sLog.i("Failed to send message", e);
                mToaster.showToast(ResourceVariants.get(R.string.im_unable_to_contact_server), Toast.LENGTH_LONG);
                result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
            }
        }

        return result;
    }

    /**
     * Sends the level's presence stanza only when a connection exists; send failures are logged
     * and otherwise ignored.
     */
    void setPresence(PresenceLevel level) {
        synchronized (mConnectionLock) {
            if (mConnection != null) {
                try {
                    mConnection.sendPacket(level.getPresence());
                } catch (Exception e) {
                    sLog.i("Exception setting presence ", e);
                }
            }
        }
    }

    @Override
    ChatConnectionResult chatStateChanged(final String conversationId,
                                          String[] to,
                                          int state_index) {
        // state_index is taken as an ordinal of Smack's ChatState enum; an index outside it throws
        // ArrayIndexOutOfBoundsException.
        ChatState state = ChatState.values()[state_index];
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        // Mark messages from this conversation and the currently viewed
        // conversations read.
        if (state != ChatState.gone) {
            // Any state except gone means the user is looking at the conversation: it is
            // acknowledged on its own when it is not among the currently viewed ones, and then
            // every viewed conversation is acknowledged too.
            boolean newConv = true;

            if (mCurrentViewedConversationIds != null) {
                for (String convId : mCurrentViewedConversationIds) {
                    if (conversationId.equals(convId)) {
                        newConv = false;
                        break;
                    }
                }
            }

            if (newConv) {
                acknowledgeChatItemsForConversation(conversationId, false);
            }
            acknowledgeChatItemsForConversations(mCurrentViewedConversationIds);
        }

        // Chat states go only to one-to-one chats, to the first recipient, and only when chat
        // states are supported; a send failure changes the result but acknowledgement above has
        // already happened.
        if ((mChatStateManager != null) &&
            !GroupChatManager.isGroupChatRoomId(conversationId)) {
            Chat chat = getChat(to[0]);

            if (chat != null) {
                sLog.i("Send chat state ", state, " to ", Arrays.toString(to));
                try {
                    mChatStateManager.setCurrentState(state,
                                                      chat);
                } catch (Exception e) {
                    sLog.i("Failed to send chat state", e);
                    result = ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                }
            }
        }

        return result;
    }

    @Override
    protected boolean isDNDActive() {
        return mIMPresenceTracker.isDNDActive();
    }

    @Override
    public void chatCreated(Chat chat, boolean locallyCreated) {
        // Locally created chats are skipped because getChat and getChatForMeeting create them with
        // this processor as listener; remote ones need the listener added and a cache entry under
        // the bare JID.
        sLog.d("chatCreated ", chat, " local:", locallyCreated);
        // So we get messages delivered
        if (!locallyCreated) {
            chat.addMessageListener(this);
            addChat(getRemoteJid(chat), chat);
        }
    }

    private String getRemoteJid(Chat chat) {
        return IMUtils.bareJid(chat.getParticipant());
    }

    @Override
    public void processMessage(Chat chat, Message incomingMessage) {
        // Smack entry point for one-to-one messages; wrapping in ChatHolder lets the same path
        // serve room messages too.
        processMessage(new ChatHolder(chat), incomingMessage);
    }

    private void warnIgnoringMessage(Message message, String text) {
        String xml = message.toXML();

        // Example: a 5000-character stanza logs its first 1000 characters followed by the
        // truncation marker.
        if ((xml != null) && (xml.length() > 1000)) {
            sLog.w(text, xml.substring(0, 1000), "... [truncated]");
        } else {
            sLog.w(text, xml);
        }
    }

    /**
     * Sets all unacknowledged messages back to unsent.
     */
    private void setUnackedMessagesToUnsent() {
        // Used at construction and on every disconnect, so messages waiting for an ack become
        // eligible to be sent again.
        ContentValues values = new ContentValues(1);
        values.put("delivery_state", IMDBDefinition.ItemTable.DELIVERY_STATE_UNSENT);
        updateUnackedMessages(values);
    }

    public void processMessage(ChatHolder chat, Message incomingMessage) {
        try {
            // Some messages come down the pipe with no from field. Log details of them
            // and skip further processing.
            if (incomingMessage.getFrom() == null) {
                warnIgnoringMessage(incomingMessage,
                                    "Ignoring message with no from ");
            } else if (!IMHelper.shouldBeSignedIn(mContext)) {
                // If user is signed out, make sure messages are ignored.
                sLog.i("Ignoring message received when signed out");
            } else {
                // These values say where the message really came from once wrapper packets are
                // removed; they later choose the timestamp, the conversation, and whether
                // loop-back checks and notifications apply.
                boolean archived = false;
                boolean carbonCopy = false;
                String fromId = null;

                // Pull a message off the packet. This varies depending
                // whether this is a 'plain' message, a carbon message
                // or an archived message.
                PacketExtension packetExtension =
                    incomingMessage.getExtension("result", "urn:xmpp:mam:tmp");
                Carbon carbon = CarbonManager.getCarbon(incomingMessage);

                // An archive result wraps the stored message: it is unwrapped and the archive's
                // timestamp is kept as a property so getDelayFromMessage can date the row.
                if (packetExtension instanceof ArchivedMessagePacketExtension) {
                    ArchivedMessagePacketExtension archivedMessagePacketExtension =
                            (ArchivedMessagePacketExtension) packetExtension;
                    archived = true;
                    incomingMessage = archivedMessagePacketExtension.getMessage();
                    Date archivedTime = archivedMessagePacketExtension.getDate();
                    incomingMessage.setProperty(STORED_TIME_PROPERTY, archivedTime);

                    sLog.d("Received Archived Message: ",
                           archivedMessagePacketExtension.getArchiveId());

                    // Decode message body
                    String body = incomingMessage.getBody();
                    // Archived group-membership notices are never stored; only a created notice
                    // whose member JID is this user's own records the room's invitation date, and
                    // all of them return here.
                    Matcher mtch = MESSAGE_RE.matcher(body);
                    boolean fromAccession = mtch.matches() &&
                         mtch.group(1).equals(GRP_MEMBERSHIP_ID);

                    if (fromAccession) {
                        body = mtch.group(2);
                        mtch = GRP_MEMBERSHIP_RE.matcher(body);

                        if (mtch.matches()) {
                            body = mtch.group(2);
                            String jid = mtch.group(1);

                            if (jid != null) {
                                jid = IMUtils.bareJid(jid);
                            }

                            if ("created".equals(body) &&
                                (mConnection != null) &&
                                jid.equals(IMUtils.bareJid(mConnection.getUser()))) {
                                mGroupChatManager.invitationDateReceived(incomingMessage.getTo(), archivedTime);
                            }
                        }
                        return;
                    } else if (incomingMessage.getFrom() == null) {
                        // Both archived cases without a sender return without storing anything.
                        PacketExtension packetExtension1 =
                            incomingMessage.getExtension("x", "jabber:x:conference");
                        if (packetExtension1 instanceof GroupChatInvitation) {
                            // As a special case, support archived
                            // invitation messages so that if you get
                            // invites you don't get spammed with them
                            // again each time you query the archive.
                            GroupChatInvitation invitation =
                                (GroupChatInvitation) packetExtension1;
                            mGroupChatManager.invitationDateReceived(invitation.getRoomAddress(), archivedTime);
                        } else {
                            warnIgnoringMessage(incomingMessage,
                                                "Ignoring archive message with no from");
                        }
                        return;
                    }
                    fromId = IMUtils.bareJid(incomingMessage.getFrom());
                } else if (carbon != null) {
                    // Extract the forwarded message from the carbon.
                    Forwarded forwarded = carbon.getForwarded();
                    if (forwarded == null) {
                        warnIgnoringMessage(incomingMessage,
                                            "Ignoring carbon message without a forward");
                        return;
                    }

                    Packet forwardedPacket  =
                        forwarded.getForwardedPacket();

                    if (!(forwardedPacket instanceof Message)) {
                        warnIgnoringMessage(incomingMessage,
                                            "Ignoring forwarded carbon none message");
                        return;
                    }

                    // The delay is read from the carbon wrapper before it is replaced by the inner
                    // message, so the stored time comes from the wrapper.
                    Date delayDate = IMUtils.getDelay(incomingMessage);

                    carbonCopy = true;
                    // We replace the received carbon with the carbon's message,
                    // so that the rest of the processing works with the
                    // original message instead of the containing one.
                    incomingMessage = (Message) forwardedPacket;

                    if (null != delayDate) {
                        incomingMessage.setProperty(
                            STORED_TIME_PROPERTY,
                            delayDate);
                    }

                    if (incomingMessage.getFrom() == null) {
                        warnIgnoringMessage(incomingMessage,
                                            "Ignoring carbon message with no from");
                        return;
                    }
                    fromId = IMUtils.bareJid(incomingMessage.getFrom());
                } else {
                    // For a plain message the ChatHolder supplies the bare sender JID.
                    fromId = chat.getBareSenderJid(incomingMessage);
                }

                // See if the PAA sent an archived message ID in the packet,
                // if so then acknowledge the archived message, this ensures the
                // message won't be fetched again in the next archive query.
                //
                // Ignore messages that are already ACK'd as archived.
                PacketExtension packetExtension1Ack =
                    incomingMessage.getExtension("archived",
                                                "jabber:client");
                if (!archived &&
                     packetExtension1Ack != null &&
                     packetExtension1Ack instanceof MessageArchivedPacketExtension) {
                    MessageArchivedPacketExtension mapExt =
                            (MessageArchivedPacketExtension)packetExtension1Ack;
                    String id = mapExt.getArchivedId();
                    mArchiveManager.messageWithArchiveIdReceived(id);
                }
                // Extract the message recipient. We need to strip off
                // the resource since we compare this against the JID
                // we use (which has no resource). Note that for
                // carbons the 'to' JID is somebody else's JID, and
                // thus could legitimately not match the current user.
                String jidTo = IMUtils.bareJid(incomingMessage.getTo());
                ContentResolver cr = mContext.getContentResolver();
                Message.Type messageType = incomingMessage.getType();

                // Checked in order: room extensions, archived messages without MAM support,
                // archived group chat, then SMS traffic while integrated SMS is off; a match only
                // logs, and the receipt handling below still runs.
                if (incomingMessage.getExtension("x",
                                                "http://jabber.org/protocol/muc#user") != null ||
                    incomingMessage.getExtension("x",
                                                    "jabber:x:conference") != null) {
                    // It is a MUC message on a 1:1 session
                    // which we do not support so ignore these
                    sLog.i("Ignoring MUC message: ", incomingMessage.getBody());
                } else if (archived && !mArchiveManager.isMAMSupported()) {
                    sLog.i("Ignoring archived message as MAM not supported.");
                } else if (archived && (messageType == Message.Type.groupchat)) {
                    // MAM archive querying for MUCs is not currently
                    // supported, so if we see a message here then
                    // ignore it.
                    sLog.i("Ignoring group chat message from MAM");
                } else if (!IMHelper.isIntegratedSmsEnabled(mContext) &&
                           (mIMSystem.isJidForSmsNumber(jidTo) || mIMSystem.isJidForSmsNumber(fromId))) {
                    // SMS message but SMS not enabled
                    sLog.i("Ignoring SMS message because SMS not enabled");
                } else {
                    String body = incomingMessage.getBody();

                    sLog.i("processMessage ", incomingMessage.getPacketID(),
                           " : ", chat.getBareSenderJid(incomingMessage),
                           " -> ", incomingMessage.getTo());
                    sLog.d("type ", messageType);
                    sLog.d("chat ", chat.hashCode());

                    String mtch = null;
                    String imMessageType = null;

                    // A body of the form identifier, fixed domain, colon, payload sets
                    // imMessageType to the identifier and mtch to the payload; any other body
                    // leaves both null and is handled as ordinary text.
                    if (body != null) {
                        Matcher m = MESSAGE_RE.matcher(body);

                        if (m.matches()) {
                            imMessageType = m.group(1);
                            mtch = m.group(2);
                        }
                    }

                    // Ignore loop-back where the message came from us and the other party isn't us. The
                    // exceptions are carbon copies, archived messages and group membership
                    // update messages, which need to be processed.
                    if (incomingMessage.getTo().equalsIgnoreCase(chat.getFullSenderJid(incomingMessage)) &&
                        !carbonCopy &&
                        !archived &&
                        !"groupmembership".equals(imMessageType)) {
                        warnIgnoringMessage(incomingMessage,
                                            "Ignoring unexpected inbound message");
                        return;
                    } else if (GroupChatManager.isGroupChatRoomId(IMUtils.bareJid(incomingMessage.getFrom())) &&
                               fromId.length() == 0) {
                        // This is a message to change the subject of the conversation (which we
                        // don't support). Don't bother processing it any further.
                        warnIgnoringMessage(incomingMessage,
                                            "Ignoring subject change message");
                        return;
                    } else {
                        if (sLog.isLoggingDebug()) {
                            for (String key : incomingMessage.getPropertyNames()) {
                                sLog.d("",
                                       key,
                                       " = ",
                                       incomingMessage.getProperty(key));
                            }
                            for (PacketExtension extension : incomingMessage.getExtensions()) {
                                sLog.d(extension.getNamespace(),
                                       " ",
                                       extension.getElementName(),
                                       " ",
                                       extension.toXML());
                            }
                        }

                        boolean isSMS = mIMSystem.isJidForSmsNumber(jidTo) || mIMSystem.isJidForSmsNumber(fromId);

                        // Only error, chat, groupchat and normal types are acted on; other types
                        // and messages without a body fall through without being stored.
                        if (messageType == Message.Type.error) {
                            processErrorMessage(incomingMessage,
                                                fromId,
                                                cr);
                        } else if (Strings.isEmpty(body)) {
                            // No body - ignore
                        } else if ((messageType == Message.Type.chat) ||
                                   (messageType == Message.Type.groupchat) ||
                                   (messageType == Message.Type.normal)) {
                            processNormalMessage(chat,
                                                 incomingMessage,
                                                 imMessageType,
                                                 mtch,
                                                 body,
                                                 fromId,
                                                 jidTo,
                                                 archived,
                                                 carbonCopy,
                                                 isSMS,
                                                 cr);
                        }
                    }
                }

                // Send a delivery receipt if one was requested
                sendReceipt(chat, incomingMessage);

                // Handle delivery receipts for messages we sent
                DeliveryReceipt receipt = (DeliveryReceipt)
                        incomingMessage.getExtension("received", "urn:xmpp:receipts");
                // Receipts carry our packet ID, so dropping mIDPrefix's length leaves the item ID;
                // e.g. prefix plus 42 marks item 42 in the conversation named by fromId as
                // delivered. An ID that is too short or not numeric after that is logged and
                // ignored. Receipts and receipt requests are handled even for messages filtered
                // out above.
                if (receipt != null) {
                    try {
                        final String rcptId = receipt.getId().substring(mIDPrefix.length());
                        sLog.i("Delivery receipt with id ", rcptId);
                        ContentValues cvs = new ContentValues(1);
                        cvs.put("delivery_state",
                                IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED);
                        int result = cr.update(
                            IMUtils.getChatUriForConversation(
                                fromId, Long.parseLong(rcptId)),
                            cvs,
                            null,
                            null);
                        sLog.d("delivery update count ", result);
                    } catch (NumberFormatException e) {
                        sLog.exception("failed to parse delivery receipt id " + receipt.getId(), e);
                    } catch (IndexOutOfBoundsException e) {
                        sLog.exception("failed to parse delivery receipt id " + receipt.getId(), e);
                    }
                }
            }
        } catch (Throwable e) {
            // Catch any problems to avoid killing the processor.
            sLog.exception("processMessage failure", e);
        }
    }

    private void processNormalMessage(ChatHolder chat,
                                      Message incomingMessage,
                                      String imMessageType,
                                      String mtch,
                                      String body,
                                      String fromId,
                                      String jidTo,
                                      boolean archived,
                                      boolean carbonCopy,
                                      boolean isSMS,
                                      ContentResolver cr)
        throws NoSuchFieldException, IllegalAccessException {
        // With an identifier the payload goes to its handler; with none the whole body is stored
        // as a plain message through receiveMessage, complete and not MMS.
        if (imMessageType != null) {
            // A known message type, so print the message into the log.
            if (FRAGMENT_ID.equals(imMessageType) &&
                (body != null)) {
                // Fragment bodies are logged only up to 'Fragment=' followed by ###, keeping the
                // message text out of the log; other bodies are cut at 1000 characters.
                String[] body_parts = body.split("Fragment=", 2);
                String first_part =
                    (body_parts.length != 0) ? body_parts[0] + "Fragment=###" : "";
                sLog.i("body ", first_part);
            } else {
                if ((body != null) && (body.length() >= 1000)) {
                    sLog.i("body ", body.substring(0, 1000), "...[truncated]");
                } else {
                    sLog.i("body ", body);
                }
            }

            if (CORRELATOR_ID.equals(imMessageType)) {
                processCorrelator(fromId, cr, mtch);
            } else if (FRAGMENT_ID.equals(imMessageType)) {
                processFragment(chat,
                                incomingMessage,
                                fromId,
                                jidTo,
                                archived,
                                carbonCopy,
                                cr,
                                mtch);
            } else if (MMS_ID.equals(imMessageType)) {
                processMms(chat,
                           incomingMessage,
                           jidTo,
                           archived,
                           carbonCopy,
                           cr,
                           mtch);
            } else if (GRP_MEMBERSHIP_ID.equals(imMessageType)) {
                processGroupMembership(chat, incomingMessage, mtch);
            } else if (ZOOM_ID.equals(imMessageType)) {
                // Ignore Zoom carbons.
                if (!carbonCopy) {
                    // The time is computed before posting, so it reflects when the message arrived
                    // rather than when the handler runs.
                    final Date delayedTime =
                        getDelayFromMessage(incomingMessage,
                                            archived,
                                            carbonCopy);

                    final Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            AccessionMeetingProcessor meetingProcessor =
                                mContext.getAccessionMeetingProcessor();

                            if (meetingProcessor != null) {
                                meetingProcessor.handleMessage(chat,
                                                               mtch,
                                                               delayedTime);
                            } else {
                                sLog.w("No meeting processor. Message will not be handled.");
                            }
                        }
                    };

                    mHandler.post(action);
                } else {
                    sLog.i("Ignoring Zoom message carbon.");
                }
            } else {
                sLog.e("Unknown Message Type ID: ", imMessageType);
            }
        } else {
            // A normal inbound message.
            receiveMessage(chat,
                           incomingMessage,
                           body,
                           fromId,
                           jidTo,
                           archived,
                           carbonCopy,
                           isSMS,
                           false,
                           cr);
        }
    }

    private void processGroupMembership(ChatHolder chat,
                   Message incomingMessage,
                   String mtch) {
        // MUC invitation/joining
        sLog.d("Got group membership ", mtch);
        // mtch has the form JID=member&Action=joined; group 1 is the member and group 2 must name
        // a GroupMembershipMessageType constant, otherwise the message is dropped.
        Matcher m = GRP_MEMBERSHIP_RE.matcher(mtch);
        if (m.find()) {
            GroupChatManager.GroupMembershipMessageType groupMemberMessageType;

            try {
                groupMemberMessageType =
                    GroupChatManager.GroupMembershipMessageType.valueOf(m.group(2));
            } catch (IllegalArgumentException e) {
                sLog.w("Unknown group membership type ", e.getMessage());
                return;
            }

            // Use the delay time unless it is missing or in the future
            Date delay = IMUtils.getDelay(incomingMessage);
            Date now = new Date();
            // Example: a delay stamp an hour old is used as is, while one in the future, or none,
            // is replaced by now; the last argument still marks the message as stored whenever a
            // stamp exists.
            Date d = ((delay != null) && !delay.after(now)) ? delay : now;

            // The impCpmUserId can be contained in the resource name so need
            // to remove that
            String impCpmUserId =
                IMUtils.bareJid(
                    IMUtils.bareResource(incomingMessage.getFrom()));
            mGroupChatManager.handleGroupMembershipMessage(
                groupMemberMessageType,
                impCpmUserId,
                m.group(1),
                chat.getMuc(),
                d,
                incomingMessage.getPacketID(),
                (delay != null));   // Is this a stored message?
        } else {
            // Invalid group hidden message, ignore it.
            sLog.e("Bad group hidden message " + mtch);
        }
    }

    /**
     * Passes the full from JID, not the bare one, as sender, with the message marked complete and
     * MMS.
     */
    private void processMms(ChatHolder chat,
                            Message incomingMessage,
                            String jidTo,
                            boolean archived,
                            boolean carbonCopy,
                            ContentResolver cr,
                            String mtch)
        throws NoSuchFieldException, IllegalAccessException {
        // MMS
        receiveMessage(chat,
                       incomingMessage,
                       mtch,
                       incomingMessage.getFrom(),
                       jidTo,
                       archived,
                       carbonCopy,
                       true,
                       true,
                       cr);
    }

    private void processFragment(ChatHolder chat,
                                 Message incomingMessage,
                                 String fromId,
                                 String jidTo,
                                 boolean archived,
                                 boolean carbonCopy,
                                 ContentResolver cr,
                                 String mtch)
        throws NoSuchFieldException, IllegalAccessException {
        // Example: MessageParts=3, ThisPart=2 gives index 1. Stored parts with the same multipart
        // ID fill the array and are counted; with one earlier part msgCount is 2, so this part is
        // stored and the existing row is updated. When the third part arrives msgCount reaches 3,
        // the stored parts are deleted and the row is updated as complete, which raises the
        // notification.
        Matcher mpMatch = FRAGMENT_MULTIPART_RE.matcher(mtch);

        if (mpMatch.find()) {
            try {
                final String multiPartId = mpMatch.group(1);
                final int multiPartCount = Integer.parseInt(mpMatch.group(2));
                final int thisMultiPart = Integer.parseInt(mpMatch.group(3));
                final String fragment = mpMatch.group(4);

                boolean invalidMultiPart = false;

                // A part is accepted only when 1 ≤ ThisPart ≤ MessageParts, so 4 of 3 or 0 of 2 is
                // only logged; non-numeric values end in the NumberFormatException handler.
                if (thisMultiPart > multiPartCount) {
                    invalidMultiPart = true;
                } else if (multiPartCount < 1) {
                    invalidMultiPart = true;
                } else if (thisMultiPart < 1) {
                    invalidMultiPart = true;
                }

                if (invalidMultiPart) {
                    sLog.e("Unexpected multi-part message number: ", mtch);
                } else {
                    // A one-part message needs no storage and is received directly as complete.
                    if (multiPartCount == 1) {
                        // Single part so just display it
                        receiveMessage(chat,
                                       incomingMessage,
                                       fragment,
                                       fromId,
                                       jidTo,
                                       archived,
                                       carbonCopy,
                                       true,
                                       false,
                                       cr);
                    } else {
                        // Multi part, so add new part
                        int index = thisMultiPart-1;

                        // Build up array of multiple parts
                        String[] multiParts = new String[multiPartCount];
                        multiParts[index] = fragment;
                        boolean first = true;
                        int msgCount = 1;
                        // The display row is keyed by the packet ID of the first fragment to
                        // arrive; later fragments take item_id from the stored rows so they update
                        // that same row.
                        String messageId = incomingMessage.getPacketID();

                        Cursor c =
                            ManagedCursor.query(cr,
                                                IMUtils.getMessageFragmentUri(fromId),
                                                new String[] {
                                                    "part",
                                                    "body",
                                                    "item_id"
                                                },
                                                "multipart_id = ?",
                                                new String[] { multiPartId },
                                                null);
                        try {
                            if (c != null) {
                                while (c.moveToNext()) {
                                    // Column 'part' holds the zero-based index this method passes
                                    // to addFragmentedMessage, so it indexes multiParts directly.
                                    multiParts[c.getInt(0)] = c.getString(1);
                                    messageId = c.getString(2);
                                    first = false;
                                    msgCount++;
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }

                        // Parts not yet received are null in the array when the display text is
                        // built.
                        String displayText =
                            combinePartsWithEllipsis(multiParts);

                        // The count includes this part, so equality means every part is now in
                        // hand and none needs storing.
                        if (msgCount == multiPartCount) {
                            // We've reassembled all parts, so delete the old parts rather than storing them.
                            int deleteCount =
                                cr.delete(IMUtils.getMessageFragmentUri(fromId),
                                                      "multipart_id = ?",
                                                      new String[] { multiPartId });

                            sLog.i("Deleted ", deleteCount, " with MP ID: ", multiPartId, " for JID: ", fromId);
                        } else {
                            // Store this part until we receive the rest of the fragments
                            addFragmentedMessage(fromId,
                                                 cr,
                                                 messageId,
                                                 multiPartId,
                                                 index,
                                                 fragment,
                                                 System.currentTimeMillis());
                        }
                        // Add or update message on display
                        if (first) {
                            // With no stored parts this is the first fragment seen, so a new row
                            // is inserted; otherwise the row is updated, and the notification is
                            // raised only once all parts are in.
                            receiveFragmentedMessage(chat,
                                                     incomingMessage,
                                                     displayText,
                                                     messageId,
                                                     fromId,
                                                     cr);
                        } else {
                            boolean completed = msgCount == multiPartCount;
                            updateFragmentedMessage(chat,
                                                    incomingMessage,
                                                    displayText,
                                                    messageId,
                                                    fromId,
                                                    cr,
                                                    completed);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                sLog.e("Unexpected multi-part message format: ", mtch);
            }
        } else {
            // A body with only 'Fragment=' and text, without the multipart fields, is received as
            // one complete message.
            Matcher spMatch = FRAGMENT_SINGLEPART_RE.matcher(mtch);

            if (spMatch.find()) {
                receiveMessage(chat,
                               incomingMessage,
                               spMatch.group(1),
                               fromId,
                               jidTo,
                               archived,
                               carbonCopy,
                               true,
                               false,
                               cr);
            } else {
                sLog.e("Failed to find fragment: ", mtch);
            }
        }
    }

    private void processCorrelator(String fromId,
                                   ContentResolver cr,
                                   String mtch) {
        // Example: XMPP_ID=x1&SMPP_ID=5F stores the pair x1 and 5F for fromId; a payload missing
        // either field is logged and ignored.
        Matcher correlatorMatch = CORRELATOR_RE.matcher(mtch);
        if (correlatorMatch.matches()) {
            addCorrelator(fromId,
                          cr,
                          correlatorMatch.group(1),
                          correlatorMatch.group(2));
        } else {
            sLog.e("Correlator failed to match expected format: ", mtch);
        }
    }

    /**
     * Returns null when the ID is empty or cannot be mapped; a gateway 'fakexmpp_id' is translated
     * through the stored correlations; any other ID is returned unchanged.
     */
    private String resolveErrorId(ContentResolver cr,
                                  String id,
                                  XMPPError error,
                                  String fromId) {
        // Sanity check on the message ID. Can't parse it if the ID
        // is missing, so just ignore.
        if (Strings.isEmpty(id)) {
            sLog.e("No id on XMPP error message: ", error, " with condition: ", error.getCondition());
            id = null;
        } else if ("fakexmpp_id".equals(id)) {
            // Special case that we have to handle - if we have come
            // via the gateway, we won't get a valid XMPP ID.
            // Instead we will get the generated ID, so we need to
            // map back to the real ID
            Matcher smppIdMatch =
                SMPP_ID_RE.matcher(error.getMessage());

            // SMPP_ID_RE takes the uppercase hex digits between 'id%3A' and the next '+' in the
            // URL-encoded error text, e.g. id%3A1A2B+ gives 1A2B, which is looked up among the
            // pairs addCorrelator stored for this JID.
            if (smppIdMatch.find()) {
                String smppId = smppIdMatch.group(1);
                String xmppId = null;
                Cursor c =
                    ManagedCursor.query(cr,
                                        IMUtils.getMessageMapUri(fromId),
                                        new String[] { "xmpp_id"},
                                        "smpp_id = ?",
                                        new String[] { smppId },
                                        null);

                if (c != null && c.moveToFirst()) {
                    xmppId = c.getString(0);
                    sLog.i("Found XMPP ID: ", xmppId);
                } else {
                    sLog.e("Failed to find XMPP ID for SMPP ID: ", smppId);
                }
                CloseableUtils.safeClose(c);
                id = xmppId;
            } else {
                sLog.e("Failed to find SMPP ID in message: ", error.getMessage());
                id = null;
            }
        }

        // The cursor is closed before returning whether or not a mapping was found.
        return id;
    }

    private void processErrorMessage(Message incomingMessage,
                                     String fromId,
                                     ContentResolver cr) {
        // Both the raw packet ID and the resolved one go to the base class handler, along with the
        // error condition and the message thread.
        XMPPError error = incomingMessage.getError();

        sLog.i("Message: ", incomingMessage,
                " Error: ", error,
                " Code: ", error.getCode());

        String id = incomingMessage.getPacketID();
        String resolvedId = resolveErrorId(cr, id, error, fromId);
        processErrorMessage(id,
                            resolvedId,
                            fromId,
                            error.getCondition(),
                            incomingMessage.getThread(),
                            cr);
    }

    private void addCorrelator(String fromId,
                               ContentResolver cr,
                               String xmppId,
                               String smppId) {
        sLog.i("Added map for XMPP ID: ", xmppId,
                " SMPP ID: ", smppId,
                " for JID: ", fromId);

        // One row per correlation message, stored under the sender's JID so resolveErrorId and
        // deleteConversation can find it by that JID.
        ContentValues contentValues = new ContentValues(3);
        contentValues.put("remote_jid", fromId);
        contentValues.put("xmpp_id", xmppId);
        contentValues.put("smpp_id", smppId);
        cr.insert(IMUtils.getMessageMapUri(fromId),
                  contentValues);
    }

    /**
     * @param messageBody The body of the message
     * @param sender JID of the sender
     * @param recipient JID of the recipient
     * @param archived The message was received from the archive
     * @param carbonCopy The message was received as a carbon copy
     * @param isMMS The message is an MMS.
    */
    private void receiveMessage(ChatHolder chat,
                                Message incomingMessage,
                                String messageBody,
                                String sender,
                                String recipient,
                                boolean archived,
                                boolean carbonCopy,
                                boolean isComplete,
                                boolean isMMS,
                                ContentResolver cr)
    throws NoSuchFieldException, IllegalAccessException {
        // Extract the remote JID to display.
        // This is the sender's JID, unless this is an archived or carbon
        // message sent by us, in which case it is the recipient's JID.
        String conversationId =
            (!archived && !carbonCopy) ||
            !IMUtils.bareJid(sender).equals(IMUtils.bareJid(mConnection.getUser())) ?
                sender : recipient;

        // Conversation choice above: the message counts as ours only when it is archived or a
        // carbon and its bare sender equals our bare JID, and then the recipient names the
        // conversation. Example: a carbon of our message to bob is filed under bob's JID rather
        // than ours.
        makeReceivedAnalytic(messageBody);

        Map<String, Object> data = new HashMap<String, Object>();

        // unpackMimeBody fills data with any binary part under 'bytes', 'fileName' and 'mimeType';
        // when attachment storage is full the bytes are dropped and a notice is appended to the
        // text.
        if (isMMS) {
            // Convert MMS from MIME to text.
            // We use a blank conversation ID to ensure that all MMS
            // messages persist in the same place.
            String unpackedBody = MmsUtils.unpackMimeBody(messageBody, data);
            if (!data.isEmpty()) {
                if (data.get("bytes") != null &&
                    IMProvider.attachmentStorageIsFull(mContext)) {
                    messageBody =
                        unpackedBody + " " +
                        mContext.getString(R.string.attachment_storage_full_for_receive);
                    data.clear();
                } else {
                    messageBody = unpackedBody;
                }
            } else {
                sLog.w("Received message of MMS type with no MIME parts, treating whole body as message text");
            }
            // Ignore empty MMS.
            if (messageBody.length() != 0 ||
                data.get("bytes") != null) {
                // An MMS with neither text nor an attachment is dropped; every other MMS shares
                // the empty conversation ID.
                conversationId = "";
            } else {
                return;
            }
        } else {
            // For other messages the ChatHolder maps the JID to the conversation ID used for
            // storage.
            conversationId =
                chat.conversationIdForJid(mContext, conversationId);
        }
        // Time is never later than now; archived and carbon messages use their stored time.
        long time =
            getDelayFromMessage(incomingMessage,
                                archived,
                                carbonCopy).getTime();

        // Write message to the DB and notify the UI about the arrival
        // of this message (if it isn't already there). Note that we
        // must deal with the EDITED field.
        ContentValues cv = createReceivedMessage(time,
                                                 messageBody,
                                                 sender,
                                                 conversationId,
                                                 incomingMessage.getPacketID(),
                                                 archived,
                                                 carbonCopy,
                                                 isComplete);

        // Only process chat system message if not an MMS message
        if (!isMMS) {
            // do book-keeping now we know exactly who sent the message (gives support
            // for off-shoot conversations)
            processChatMessage(chat, incomingMessage);
        }

        boolean isEdited = false;
        boolean duplicate = false;

        Uri uri = IMUtils.getChatUriForConversation(conversationId);

        // A correction edits an existing row and skips the insert; otherwise, when isDuplicateItem
        // reports the packet ID as already present, nothing is inserted and no notification is
        // raised.
        isEdited = processCorrection(incomingMessage,
                                     cr,
                                     cv,
                                     uri);
        if (!isEdited) {
            duplicate = isDuplicateItem(cr,
                                        uri,
                                        incomingMessage.getPacketID(),
                                        conversationId);
            if (!duplicate) {
                // If this message is not an edit, and is not already in the
                // database, then write it to the database.
                Uri insertedUri = cr.insert(uri, cv);
                // The attachment is linked to the new row's ID, taken from the URI the insert
                // returned.
                if (isMMS && data.get("bytes") != null) {
                    IMProvider.addAttachment(cr,
                                             (byte[]) data.get("bytes"),
                                             (String) data.get("fileName"),
                                             (String) data.get("mimeType"),
                                           ContentUris.parseId(insertedUri));
                }
            }
        }
        // Create a notification for the message if it didn't come
        // from a received carbon or result of archive query, and it
        // is not a message we've already handled.
        if (!archived && !carbonCopy && !duplicate) {
            // Archived, carbon and duplicate messages are stored silently; only new live messages
            // raise a notification.
            handleMessageNotify(sender, conversationId);
        }
    }

    void receiveFragmentedMessage(ChatHolder chat,
                                  Message incomingMessage,
                                  String message,
                                  String id,
                                  String fromId,
                                  ContentResolver cr)
        throws NoSuchFieldException, IllegalAccessException {

        // Fragments are always treated as live, neither archived nor carbon, so their time comes
        // from the delay stamp or now; the row is written with id where receiveMessage passes the
        // packet ID, and updateFragmentedMessage matches on remote_id = id.
        boolean archived = false;
        boolean carbonCopy = false;

        String conversationId =
            chat.conversationIdForJid(mContext, fromId);

        long time =
            getDelayFromMessage(incomingMessage,
                                archived,
                                carbonCopy).getTime();

        ContentValues cv = createReceivedMessage(time,
                                                 message,
                                                 fromId,
                                                 conversationId,
                                                 id,
                                                 archived,
                                                 carbonCopy,
                                                 true);

        // do book-keeping now we know exactly who sent the message (gives support
        // for off-shoot conversations)
        processChatMessage(chat, incomingMessage);
        cr.insert(IMUtils.getChatUriForConversation(conversationId),
                  cv);
        sLog.i("Added fragmented message: ", id);
    }

    void updateFragmentedMessage(ChatHolder chat,
                                 Message incomingMessage,
                                 String message,
                                 String id,
                                 String fromId,
                                 ContentResolver cr,
                                 boolean isComplete)
        throws NoSuchFieldException, IllegalAccessException {
        boolean archived = false;
        boolean carbonCopy = false;

        String conversationId = chat.conversationIdForJid(mContext, fromId);

        long time =
            getDelayFromMessage(incomingMessage,
                                archived,
                                carbonCopy).getTime();

        ContentValues cv = createReceivedMessage(time,
                                                 message,
                                                 fromId,
                                                 conversationId,
                                                 id,
                                                 archived,
                                                 carbonCopy,
                                                 true);

        // do book-keeping now we know exactly who sent the message (gives support
        // for off-shoot conversations)
        processChatMessage(chat, incomingMessage);
        // Rewrites the row whose remote_id is the first fragment's ID with the combined text so
        // far.
        cr.update(IMUtils.getChatUriForConversation(conversationId),
                  cv,
                  "remote_id= ?",
                  new String[] { id });
        sLog.i("Updated fragmented message: ", id);

        // The notification waits until the last part arrives, so a partly received message does
        // not alert the user.
        if (isComplete) {
            handleMessageNotify(fromId, conversationId);
        }
    }

    private Date getDelayFromMessage(Message incomingMessage,
                                     boolean archived,
                                     boolean carbonCopy) {
        // Result is never later than now: e.g. a stored time from yesterday is used, while one in
        // the future is ignored and now is returned. Archived and carbon messages read the saved
        // property, others the message's delay stamp.
        Date time = new Date();

        if (archived || carbonCopy) {
            Date delayedTime =
                (Date) incomingMessage.getProperty(
                    STORED_TIME_PROPERTY);

            if ((null != delayedTime) && (delayedTime.getTime() < time.getTime())) {
                time = delayedTime;
            }
        } else {
            Date delayedTime = IMUtils.getDelay(incomingMessage);

            if (delayedTime != null) {
                if (delayedTime.getTime() < time.getTime()) {
                    time = delayedTime;
                }
            }
        }
        return time;
    }

    @Override
    protected boolean messageFromThisUser(String from) {
        // Compares bare JIDs ignoring case, so any resource of this account counts; false while
        // the connection has no user.
        return ((mConnection.getUser() != null)
            && IMUtils.bareJid(from).equalsIgnoreCase(IMUtils.bareJid(mConnection.getUser())));
    }

    private boolean processCorrection(Message incomingMessage,
                                      ContentResolver cr,
                                      ContentValues cv,
                                      Uri uri) {
        boolean correction = false;
        // Only the presence of the extension is checked; the row edited is the most recent
        // received row in the conversation, chosen with 'date desc limit 1', not one named inside
        // the correction.
        correction = (incomingMessage.getExtension(XEP_0308_MESSAGE_CORRECTION_EXTENSION) != null);

        if (correction) {
            // If the message has been corrected, check the DB to see if the
            // original message has been received.
            String originalId = null;
            Cursor originalIdCursor = ManagedCursor.query(
                cr,
                uri,
                new String[] { "remote_id" },
                "dir=?",
                new String[] {
                    Integer.toString(IMDBDefinition.ItemTable.DIRECTION_RECEIVED)
                },
                "date desc limit 1");
            try {
                if ((originalIdCursor != null) && originalIdCursor.moveToFirst()) {
                    // Update the message in the DB, a consequent UI update
                    // will show the change.
                    originalId = originalIdCursor.getString(0);
                    // cv is the complete new row with edited set, so the stored text, date and
                    // other columns are all replaced.
                    cv.put("edited", true);
                    int rows = cr.update(uri,
                                         cv,
                                         "remote_id=?",
                                         new String[] { originalId });
                    sLog.i("Correcting existing message ", originalId,
                           " updated ", rows, " rows");
                } else {
                    sLog.i("No message to correct, so treat as new message");
                    // Fall through to create a new message if we can't find
                    // one to edit.
                    correction = false;
                }
            } finally {
                if (originalIdCursor != null) {
                    originalIdCursor.close();
                }
            }
        }

        return correction;
    }

    private void processChatMessage(ChatHolder incomingChat, Message incomingMessage)
            throws NoSuchFieldException, IllegalAccessException {
        if (incomingMessage.getType() == Message.Type.chat) {
            String from = incomingMessage.getFrom();
            String bareJid = IMUtils.bareJid(from);
            String fullSenderJid = incomingChat.getFullSenderJid(incomingMessage);

            // Example: the chat's participant is bob@x/phone and a message comes from
            // bob@x/desktop; the bare JID differs from the current participant, so the chat falls
            // back to bob@x. A chat at bob@x receiving from bob@x/phone switches to that resource.
            if (!from.equals(fullSenderJid)) {
                // We may have something of the form bareJid/some-resource, either because the other
                // side has specified a resource, or because we've changed which Chat instance we
                // are using during the conversation.
                if (bareJid.equals(fullSenderJid)) {
                    // Only a bare JID was specified; override to specific resource if we now have it
                    sLog.i("Change from bareJid to specific resource ", from);
                } else {
                    // We previously had a full JID, but we have now downgraded to the bare one
                    sLog.i("Change from specific resource ", fullSenderJid, " back to bareJid ", bareJid);
                    from = bareJid;
                }
                incomingChat.updateParticipant(from);
            }
            // cross check with known active chats to lengthen or shorten activity lifetime
            AugmentedChat augChat;
            // Marking the cached chat active keeps getChat from replacing it as inactive while
            // messages keep arriving.
            synchronized (mChats) {
                augChat = mChats.get(bareJid);
            }
            if (augChat == null) {
                sLog.i("Null chat for bare jid ", bareJid, " !");
            } else {
                augChat.markAsActive();
            }
        }
    }

    @Override
    public void stateChanged(Chat chat, final ChatState state) {
        sLog.i("Chat state now ", state, " for ", chat.getParticipant());

        final String remoteJid = getRemoteJid(chat);

        // Only composing shows the animation; every other state removes it.
        if (state == ChatState.composing) {
            startComposingAnimation(remoteJid);
        } else {
            stopComposingAnimation(remoteJid);
        }
    }

    private void startComposingAnimation(final String remoteJid) {
        synchronized (mComposingAnimations) {
            // Restarting replaces the timer and deletes the old typing row, so at most one
            // animation runs per JID.
            Timer timer = mComposingAnimations.get(remoteJid);
            if (timer != null) {
                // We're already displaying a composing animation for this
                // conversation. Stop the old one and start a new one.
                stopComposingAnimation(remoteJid);
            }

            final Uri uri = IMUtils.getChatUriForConversation(remoteJid);
            timer = new Timer();
            // Starts 100 ms after scheduling and repeats every 350 ms on the Timer's own thread,
            // writing straight to the content provider.
            timer.schedule(new TimerTask() {
                private int mIndex;

                @Override
                public void run() {
                    // Frames cycle through 0, 1, 2 and 3 dots: mIndex goes 0, 1, 2, 3, reaches 4
                    // after the fourth frame and wraps to 0.
                    String dots = "...".substring(0, mIndex++);
                    sLog.d("Animating composing animation for ", remoteJid, " with: ", dots,
                           " index: ", mIndex);
                    mIndex %= 4;

                    ContentValues cv = new ContentValues(6);
                    cv.put("remote_jid", remoteJid);
                    cv.put("conversation_id", remoteJid);
                    cv.put("dir", IMDBDefinition.ItemTable.DIRECTION_RECEIVED);
                    cv.put("date", System.currentTimeMillis());
                    cv.put("type", IMDBDefinition.ItemTable.TYPE_TYPING_INDICATION);
                    cv.put("text", dots);

                    // Updates the conversation's typing row and inserts one only when no row was
                    // updated, so there is at most one such row per conversation.
                    if (mContext.getContentResolver().update(
                                                             uri,
                                                             cv,
                                                             sAnimationWhere,
                                                             sAnimationSelectionArgs) == 0) {
                        mContext.getContentResolver().insert(uri, cv);
                    }
                }
            }, 100l, 350l);
            mComposingAnimations.put(remoteJid, timer);
        }
    }

    private void stopComposingAnimation(String remoteJid) {
        synchronized (mComposingAnimations) {
            Uri uri = IMUtils.getChatUriForConversation(remoteJid);
            Timer timer = mComposingAnimations.get(remoteJid);
            if (timer != null) {
                timer.cancel();
                mComposingAnimations.remove(remoteJid);
            }

            // The typing rows are deleted even when no timer was found, clearing any left from an
            // earlier animation.
            int count =
                mContext.getContentResolver()
                            .delete(uri, sAnimationWhere, sAnimationSelectionArgs);
            sLog.d("Removed ", count, " composing animations for ", remoteJid);
        }
    }

    private void stopAllComposingAnimations() {
        synchronized (mComposingAnimations) {
            List<String> keys = new ArrayList<String>(mComposingAnimations.keySet());
            for (String key : keys) {
                // Removal iterates over a copy of the keys so the map can change inside the loop;
                // the delete then clears typing rows in every conversation.
                mComposingAnimations.get(key).cancel();
                mComposingAnimations.remove(key);
            }

            int count =
                mContext.getContentResolver()
                    .delete(IMProvider.CONVERSATION_CONTENT_URI,
                            sAnimationWhere,
                            sAnimationSelectionArgs);
            sLog.d("Removed ", count, " composing animations");
        }
    }

    @Override
    public void connectionClosed() {
        sLog.i("connection closed");
        // A normal close only updates connection state; unlike connectionClosedOnError it raises
        // no error and starts no retry.
        onConnected(false);
    }

    @Override
    public void connectionClosedOnError(Exception exception) {
        sLog.exception("Connection closed with this exception", exception);
        if (exception instanceof XMPPException) {
            XMPPException xmppException = (XMPPException) exception;
            StreamError streamError = xmppException.getStreamError();
            if (streamError != null) {
                sLog.w("stream error ", streamError);
            }
            XMPPError error = xmppException.getXMPPError();
            if (error != null) {
                sLog.w("XMPP error ", error);
            }
        }
        onConnected(false);

        // Only a resume attempt whose stream can no longer be resumed gets an immediate plain
        // retry; every other error closure raises the chat error, which lets IMRetry schedule
        // retries.
        if (mInResumeAttempt && !mStreamHandler.isResumePossible()) {
            mInResumeAttempt = false;
            // Retry as non-resume
            mIMRetry.retryImmediate();
        } else {
            raiseError(false);
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        // Smack's own reconnection is disabled in makeInitialConnection, so these callbacks only
        // log.
        sLog.i("reconnecting in ", seconds);
    }

    @Override
    public void reconnectionFailed(Exception exception) {
        sLog.i("reconnection failed with this exception", exception);
    }

    @Override
    public void reconnectionSuccessful() {
        sLog.i("Reconnection succeeded");
    }

    private void clearError() {
        ErrorsIntent.get().clearChatError(mContext, mMailboxId);
        mIMRetry.stopRetrying();
    }

    private void raiseError(boolean showToastsWhenCantLogin) {
        // The chat error is raised for the mailbox and IMRetry is told whether toasts may be
        // shown; the state is also forced to disconnected, which turns unacked messages back to
        // unsent.
        ErrorsIntent.get().raiseChatError(mContext, mMailboxId, mMailboxNumber);
        mIMRetry.onError(showToastsWhenCantLogin);
        // Presence should always be offline in this state
        onConnected(false);
    }

    @Override
    public void sendPing() {
        sLog.i("Sending ping");
        // ensureConnected runs first, so a ping is sent only on a connection that is up and
        // authenticated.
        ensureConnected(false, new Connectable() {
            @Override
            public void call(ChatConnectionResult result) {
                synchronized(mConnectionLock) {
                    if (result.isSuccess() &&
                        (mConnection != null) &&
                        mConnection.isConnected() &&
                        mConnection.isAuthenticated()) {
                        try {
                            final Ping ping = new Ping();
                            // The collector matching the ping's packet ID is created before
                            // sending, so a fast reply cannot be missed.
                            final PacketCollector collector =
                                mConnection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
                            mConnection.sendPacket(ping);

                            // Spin off a thread to wait for a response, so that we don't
                            // hang the chat thread.
                            Thread t = new Thread("IM Ping Thread") {
                                @Override
                                public void run() {
                                    // Waiting up to 5 seconds on a separate thread keeps mHandler
                                    // free; a missing reply raises the error, an exception while
                                    // waiting is only logged, and the collector is always
                                    // cancelled.
                                    try {
                                        sLog.v("Pinging");
                                        IQ reply =
                                            (IQ) collector.nextResult(5*1000);
                                        if (reply == null) {
                                            sLog.w("Did not receive response to ping");
                                            raiseError(false);
                                        } else {
                                            sLog.v("Pingage");
                                        }
                                    } catch (Exception e) {
                                        sLog.exception("Exception waiting for ping response", e);
                                    } finally {
                                        collector.cancel();
                                    }
                                }
                            };
                            t.start();
                        } catch (Exception e) {
                            sLog.exception("Failed to send ping", e);
                        }
                    } else {
                        sLog.w("Not pinging, connection no good");
                    }
                }
            }
        });
    }

    @Override
    public void onConnectivityChange() {
        // Retries any failed roster additions once the connection is confirmed.
        if (mLoginArgs == null) {
            sLog.w("onConnectivityChange no onLogin data");
        } else {
            sLog.i("onConnectivityChange");
            ensureConnected(false, new Connectable() {
                @Override
                public void call(ChatConnectionResult result) {
                    if (result.isSuccess()) {
                        // Retry any failed roster additions
                        retryFailedRosterAdds();
                    }
                }
            });
        }
    }

    @Override
    public ChatConnectionResult removeFromRoster(String sipUri) {
        sLog.user("Delete contact");
        AnalyticsAgent.logEvent("IM delete contact");
        return mIMRosterProcessor.removeFromRoster(sipUri);
    }

    @Override
    public ChatConnectionResult sendRosterResponse(Bundle data) {
        return mIMRosterProcessor.sendRosterResponse(data);
    }

    @Override
    public ChatConnectionResult addToRoster(Bundle data) {
        StringBuilder logMessage = new StringBuilder();
        // Logs every key and value in the bundle as key=value pairs.
        for (String key : data.keySet()) {
            logMessage.append(key)
            .append("=")
            .append(data.get(key)).append(",");
        }
        sLog.i(logMessage);

        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        // Addresses in 'remote jids' are added in order and the loop stops at the first failure; a
        // failure here also prevents the single 'remote jid' add below.
        if (data.containsKey("remote jids")) {
            String[] addresses = data.getStringArray("remote jids");

            for (String address : addresses) {
                result = addToRoster(address, null);

                if (!result.isSuccess()) {
                    break;
                }
            }
        }

        String address = data.getString("remote jid");

        // When 'edited jid' names a different address the old roster entry is removed first, and
        // the new one is added only if that succeeds; a failed add is remembered with its nickname
        // for retry.
        if (address != null) {
            String oldAddress = data.getString("edited jid");
            if ((oldAddress != null) && !oldAddress.equals(address)) {
                sLog.i("Edited the Chat address");
                // The Chat Address has been edited.
                result = mIMRosterProcessor.removeFromRoster(oldAddress);
            }
            if (result.isSuccess()) {
                // Add to the roster
                String displayName = data.getString("nickname");
                result = addToRoster(address, displayName);
                // We record any failures so that we can retry when we get conectivity (or reconnect).
                if (!result.isSuccess()) {
                    mFailedRosterAdds.put(address, displayName);
                }
            }
        }

        return result;
    }

    private ChatConnectionResult addToRoster(String address, String displayName) {
        // Use the 'PPS' IM domain if there is no domain present in the
        // supplied address.
        PPSData pps = SipStore.getInstance(mContext).getPPSData();

        String parsedAddress =
            (!address.contains("@") && (pps != null) && (pps.mImDomain != null)) ?
                (address + "@" + pps.mImDomain) : address;

        return parsedAddress.contains("@") ?
            mIMRosterProcessor.addToRoster(parsedAddress, displayName, true) :
            ChatConnectionResult.ERROR_BAD_CREDENTIALS;
    }

    /**
     * Retry any roster additions which previously failed.
     */
    private void retryFailedRosterAdds() {
        // Each stored address is tried again; the map is replaced by those that failed again, so
        // successes drop out and failures wait for the next connectivity change.
        if (!mFailedRosterAdds.isEmpty()) {
            sLog.i("Retrying ", mFailedRosterAdds.size(), " failed roster adds");
            HashMap<String, String> remainingFailures = new HashMap<String, String>();
            Set<String> keys = mFailedRosterAdds.keySet();
            for (String key : keys) {
                String displayName = mFailedRosterAdds.get(key);
                ChatConnectionResult result = addToRoster(key, displayName);
                if (!result.isSuccess()) {
                    remainingFailures.put(key, displayName);
                }
            }

            mFailedRosterAdds = remainingFailures;
            sLog.i("Now ", mFailedRosterAdds.size(), " failed roster adds remaining");
        }
    }

    @Override
    public void acknowledgeRosterRequests() {
        sLog.user("Acknowledge roster requests");
        AnalyticsAgent.logEvent("IM respond roster notification");
        mIMRosterProcessor.acknowledgeRosterRequests();
    }

    @Override
    public void changeAvatar(File imageFile)
        throws XMPPException, MalformedURLException {
        mIMRosterProcessor.changeAvatar(imageFile);
        mIMPresenceTracker.setCorrectPresence();
    }

    @Override
    void actuallySendQueuedMessages() {
        // Quick not-logged-in check
        synchronized (mConnectionLock) {
            // Queued messages are sent only while the connection is up; otherwise they stay
            // queued.
            if ((mConnection != null) && mConnection.isConnected()) {
                super.actuallySendQueuedMessages();
            }
        }
    }

    private void reschedulePacketAckTimeout() {
        // After a reconnect every outstanding packet gets a fresh 60 second deadline from now, so
        // a message sent 50 s before the drop does not time out 10 s after reconnecting.
        synchronized (mPacketAckTimeouts) {
            // Reschedule all timeouts.
            long now = expectedPacketAckTimeout();
            for (Map.Entry<String, Long> entry : mPacketAckTimeouts.entrySet()) {
                mPacketAckTimeouts.put(entry.getKey(), now);
            }
            schedulePacketAckTimeout();
        }
    }

    private long expectedPacketAckTimeout() {
        // Uses System.nanoTime, which is monotonic, so wall-clock changes do not move deadlines.
        return System.nanoTime() + ACK_TIMEOUT;
    }

    private void schedulePacketAckTimeout() {
        // Only one check is pending at a time: any earlier one is removed before posting. Callers
        // hold the mPacketAckTimeouts lock.
        mHandler.removeCallbacks(mPacketAckTimeout);

        // Schedule the timeout check for the earliest outstanding timeout.
        long minTimeout = -1;
        for (Map.Entry<String, Long> entry : mPacketAckTimeouts.entrySet()) {
            if ((minTimeout == -1) || (entry.getValue() < minTimeout)) {
                minTimeout = entry.getValue();
            }
        }

        // Example: an earliest deadline 2.5 s away gives 2,500,000,000 ns / 1,000,000 = 2500 ms; a
        // deadline already passed, or under 1 ms away, is posted after 1 ms so the check runs at
        // once.
        if (minTimeout != -1) {
            long nowns = System.nanoTime();
            long nownsfromnow = minTimeout - nowns;
            long nownsms = nownsfromnow/(1000l*1000l);

            if (nownsms < 1l) {
                // Zero and negative timeouts are erroneous.
                nownsms = 1l;
            }

            mHandler.postDelayed(mPacketAckTimeout, nownsms);
        }
    }

    /**
     * Only logs expired packets and shuts the stream down; entries stay in the map, and
     * reschedulePacketAckTimeout gives them new deadlines after the next successful
     * ensureConnected.
     */
    private final Runnable mPacketAckTimeout = new Runnable() {
                @Override
                public void run() {
                    synchronized (mPacketAckTimeouts) {
                        long nowns = System.nanoTime();
                        boolean foundPackets = false;

                        // Finds all packets that haven't been acknowledged
                        // in time and log them.
                        for (Map.Entry<String, Long> entry : mPacketAckTimeouts.entrySet()) {
                            if (entry.getValue() < nowns) {
                                sLog.w("Packet: ", entry.getKey(), " timed out");
                                foundPackets = true;
                            }
                        }

                        if (foundPackets) {
                            // Tear down the connection.
                            sLog.w("Packet ack timeout causing connection tear down");
                            mStreamHandler.quickShutdown();
                        }

                        return;
                    }
                }
            };

    private void setPacketDeliveryStatus(Packet xmppPacket, int deliveryState) {
        // Retrieve the item ID from the Packet ID, and the remote Jid.
        String packetId = xmppPacket.getPacketID();
        // Expects the ID to begin with mIDPrefix, which both callers check first; the rest is the
        // item ID, and the conversation is the bare 'to' address.
        packetId = packetId.substring(mIDPrefix.length());
        String remoteJid = StringUtils.parseBareAddress(((Message) xmppPacket).getTo());

        sLog.i("remote Jid ", remoteJid);
        setMessageDeliveryStatus(packetId, remoteJid, deliveryState);
    }

    @Override
    public void onPacketAcked(Packet packet) {
        String packetid = packet.getPacketID();

        // Packets without this session's prefix, such as receipts or messages from an earlier
        // session, are ignored.
        if ((packetid != null) && packetid.startsWith(mIDPrefix)) {
            synchronized (mPacketAckTimeouts) {
                mPacketAckTimeouts.remove(packetid);
                setPacketDeliveryStatus(packet, IMDBDefinition.ItemTable.DELIVERY_STATE_DELIVERED);
                sLog.i("Ack for: ", packetid);
                schedulePacketAckTimeout();
            }
        }
    }

    @Override
    public void onPacketDropped(Packet packet) {
        String packetid = packet.getPacketID();

        sLog.w("Packet dropped: ", packetid);
        // A dropped message is marked unsent, and sendQueuedMessages is called right away to try
        // again.
        if ((packetid != null) && packetid.startsWith(mIDPrefix)) {
            synchronized (mPacketAckTimeouts) {
                mPacketAckTimeouts.remove(packetid);
                setPacketDeliveryStatus(packet, IMDBDefinition.ItemTable.DELIVERY_STATE_UNSENT);
                sendQueuedMessages();

                schedulePacketAckTimeout();
            }
        }
    }

    private void resetFileTransfers() {
        sLog.i("Resetting all incomplete file transfers");
        ContentValues values = new ContentValues(1);
        values.put("file_status", IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR);

        // Marks every attachment row with status 0 or 1 as error, across all conversations.
        int resetCount = mContext.getContentResolver().update(IMProvider.ATTACHMENT_CONTENT_URI,
                                                              values,
                                                              "file_status=0 OR file_status=1",
                                                              null);
        sLog.i("Set ", resetCount, " incomplete file transfers to error");
    }

    @Override
    public void cancelledNotification(String id,
                                      String jid) {
        // Message event notifications are requested on every sent message but are only logged
        // here; delivery state comes from stream acks and receipts instead.
        sLog.d("cancelledNotification ", id, " ", jid);
    }

    @Override
    public void composingNotification(String id,
                                      String jid) {
        sLog.d("composingNotification ", id, " ", jid);
    }

    @Override
    public void deliveredNotification(String id,
                                      String jid) {
        sLog.d("deliveredNotification ", id, " ", jid);
    }

    @Override
    public void displayedNotification(String id,
                                      String jid) {
        sLog.d("displayedNotification ", id, " ", jid);
    }

    @Override
    public void offlineNotification(String id,
                                    String jid) {
        sLog.d("offlineNotification ", id, " ", jid);
    }

    @Override
    public void deleteConversation(String[] conversationIds) {
        // Remove any group chats with matching IDs.
        for (String conversationId : conversationIds) {
            // Room deletion waits for ensureConnected and happens asynchronously, while the local
            // deletion by the base class runs at once.
            if (GroupChatManager.isGroupChatRoomId(conversationId)) {
                ensureConnected(true, new Connectable() {
                    @Override
                    public void call(ChatConnectionResult result) {
                        if (result.isSuccess()) {
                            mGroupChatManager.deleteRoom(conversationId);
                        }
                    }
                });
            }

            IMUtils.getChatUriForConversation(conversationId);

            // For SMS conversations the stored XMPP/SMPP pairs for the matching JID are deleted
            // too, so old mappings are not used to resolve later errors.
            if (IMHelper.isIntegratedSmsEnabled(mContext) && mIMSystem.isConversationIdForSms(conversationId)) {
                // Also clear any correlated message mappings for this conversation.
                Uri uri = IMUtils.getMessageMapUri(mIMSystem.smsNumberToJid(conversationId));
                ContentResolver cr = mContext.getContentResolver();
                cr.delete(uri, null, null);
            }
        }

        // Delete chat messages etc
        super.deleteConversation(conversationIds);
    }

    @Override
    public void queryArchive() {
        mArchiveManager.queryArchive();
    }

    public void archiveQueryComplete() {
        // Forwards archive query completion and support status to the group chat manager.
        mGroupChatManager.archiveQueryComplete();
    }

    public void archiveSupported(boolean isArchiveSupported) {
        mGroupChatManager.archiveSupported(isArchiveSupported);
    }

    /**
     * On connect the archive manager gets the current connection; on disconnect unacked rows go
     * back to unsent and archive work stops; the keepalive timer hears about both.
     */
    private void onConnected(boolean connected) {
        // Tell the IM keep alive timer about the new state of play
        mImKeepaliveTimer.onConnected(connected);
        if (connected) {
            mArchiveManager.setConnection(mConnection);
        } else {
            // We're not connected so we should set any unacknowledged messages to unsent.
            setUnackedMessagesToUnsent();
            mArchiveManager.stop();
        }
    }

    // FileTransferListener implementation
    @Override
    public void fileTransferRequest(FileTransferRequest request) {
        sLog.i("Incoming file transfer for ", request.getFileName(), " (", request.getFileSize(), ")");
        // The request becomes a received item row whose remote_id is the transfer's stream ID,
        // plus an empty attachment row sized from the request; the request is cached under the new
        // item ID so acceptFileTransfer can accept it later.
        long time = System.currentTimeMillis();
        String remoteJid = request.getRequestor();
        String conversationId = IMUtils.bareJid(remoteJid);
        String message =
            IMHelper.fileTransferTextForDisplay(mContext, true, 0, request.getFileName(), request.getFileSize());
        String id = request.getStreamID();

        ContentValues cv = new ContentValues(8);

        cv.put("remote_jid", remoteJid);
        cv.put("conversation_id", conversationId);
        cv.put("type", IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER);
        cv.put("dir", IMDBDefinition.ItemTable.DIRECTION_RECEIVED);
        cv.put("text", message);
        cv.put("date", time);
        cv.put("acked", IMDBDefinition.ItemTable.ACK_NO);
        cv.put("remote_id", id);

        ContentResolver cr = mContext.getContentResolver();
        Uri chatUri = cr.insert(IMUtils.getChatUriForConversation(conversationId),
                                cv);
        long itemId = ContentUris.parseId(chatUri);

        IMProvider.addEmptyFileTransfer(cr, request.getFileName(), request.getFileSize(), request.getMimeType(), itemId);

        // Cache file transfer request so that we an accept it later.
        IMFileTransferHelper.cacheInboundFileTransfer(request, itemId);

        // Notify user to accept / reject File Transfer
        handleMessageNotify(remoteJid, conversationId);
    }

    private ChatConnectionResult sendFileTransfer(final long attachId,
                                                  String remoteJid,
                                                  String filePath,
                                                  String fileName,
                                                  final long itemId) {
        // Returns SUCCESS once the transfer has been started, since completion, rejection and
        // errors arrive later through the negotiation callbacks; only the no-recipient case
        // returns an error.
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        Chat chat = getChat(remoteJid);
        String participant = null;
        if (chat != null) {
            // The chat's private 'participant' field is read by reflection and passed as a hint
            // only when it differs from remoteJid; any failure leaves the hint null.
            try {
                // Use reflection to try to get hold of the participant.
                Field p = chat.getClass().getDeclaredField("participant");
                p.setAccessible(true);
                String f = (String) p.get(chat);
                if (!remoteJid.equals(f)) {
                    participant = f;
                }
            } catch (Exception e) {
                sLog.exception("Unable to read private field via reflection", e);
            }
        }

        final ContentResolver cr = mContext.getContentResolver();
        // findFileTransferResource returning remoteJid itself means no resource was found, which
        // is handled as a failure.
        String resource = mIMRosterProcessor.findFileTransferResource(remoteJid, participant);

        if (remoteJid.equals(resource)) {
            // We have failed to find a suitable JID to contact.
            mToaster.showToast(mContext.getString(R.string.ft_no_suitable_recipient),
                               Toast.LENGTH_LONG);

            result = ChatConnectionResult.ERROR_FILE_TRANSFER;

            updateFileTransferStatus(cr,
                                     attachId,
                                     IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR);
        } else {
            // A disco#info query is sent to the chosen resource before the transfer starts; its
            // reply is not awaited here.
            IQ info =
                new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return "<query xmlns=\'http://jabber.org/protocol/disco#info\'/>";
                    }
                };

            info.setType(IQ.Type.GET);
            info.setTo(resource);
            mConnection.sendPacket(info);

            // Caching the transfer under the item ID lets isLiveOutgoingFileTransfer report a user
            // cancel during the copy loop.
            final OutgoingFileTransfer oft =
                mFileTransferManager.createOutgoingFileTransfer(resource);
            IMFileTransferHelper.cacheOutgoingFileTransfer(oft, itemId);
            String description = "";
            // The size is taken from the file on disk and reused for the analytics events.
            final long fileSize = new File(filePath).length();
            oft.sendFile(fileName,
                         fileSize,
                         description,
                         new OutgoingFileTransfer.NegotiationProgress() {
                             @Override
                             public void statusUpdated(FileTransfer.Status old, FileTransfer.Status current) {
                                 // If the status changes to cancelled, we know that the other
                                 // end cancelled the transfer and we can tidy up any
                                 // reference to this outgoing file transfer.
                                 sLog.i("FT Status was ", old, " now ", current,
                                         " for item ", itemId);

                                 // Only the change into cancelled triggers clean-up, so repeated
                                 // cancelled updates do nothing more.
                                 if (current == FileTransfer.Status.cancelled
                                     && old != FileTransfer.Status.cancelled) {
                                     IMFileTransferHelper.cancelOutgoingFileTransfer(mContext,
                                                                                     itemId);
                                 }
                             }

                             @Override
                             public void outputStreamEstablished(OutputStream stream) {
                                 String analyticsEvent;
                                 if (stream == null) {
                                     sLog.i("Negotiated NULL stream for item ", itemId);
                                     IMFileTransferHelper.cancelOutgoingFileTransfer(mContext,
                                                                                     itemId);
                                     analyticsEvent = "FT error";
                                 } else {
                                     FileInputStream fis = null;
                                     sLog.i("FT output stream established for item ", itemId);
                                     updateFileTransferStatus(
                                         cr,
                                         attachId,
                                         IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS);

                                     // Copies in 8 KiB chunks, flushing each and checking after
                                     // every chunk whether the transfer is still live; a cancel
                                     // stops the loop and cancels the Smack transfer. Example:
                                     // 20,000 bytes go as 8192, 8192 and 3616, then read returns
                                     // -1 and the loop ends.
                                     File file = new File(filePath);
                                     boolean cancelled = false;
                                     byte[] buf = new byte[8192];
                                     int read;
                                     // Stays 'FT error' if an exception interrupts the copy, which
                                     // makes the check after the try mark the attachment as error.
                                     analyticsEvent = "FT error";

                                     try {
                                         fis = new FileInputStream(file);
                                         do {
                                             read = fis.read(buf, 0, buf.length);

                                             if (read > 0) {
                                                 stream.write(buf, 0, read);
                                                 stream.flush();
                                                 cancelled =
                                                     !IMFileTransferHelper.isLiveOutgoingFileTransfer(itemId);
                                                 if (cancelled) {
                                                     oft.cancel();
                                                 }
                                             }
                                         } while ((read > 0) && !cancelled);

                                         if (! cancelled) {
                                             sLog.i("Done sending for item ", itemId);
                                             IMFileTransferHelper.markOutgoingFileTransferComplete(itemId);
                                         } else {
                                             sLog.i("Sending of item ", itemId, " was cancelled");
                                         }

                                         analyticsEvent = cancelled ? "FT cancelled" : "FT send file";

                                         updateFileTransferStatus(
                                             cr,
                                             attachId,
                                             cancelled
                                               ? IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED
                                               : IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED);
                                     } catch (FileNotFoundException e) {
                                         sLog.e("Transfer file disappeared", e);
                                     } catch (IllegalStateException e) {
                                         sLog.e("Probably logged out when sending file", e);
                                     } catch (IOException e) {
                                         sLog.exception("IOException when sending file", e);
                                     } catch (Exception e) {
                                         sLog.exception("Unknown error when sending file", e);
                                     }

                                     // Both streams are closed whatever happened in the copy.
                                     CloseableUtils.safeClose(stream);
                                     CloseableUtils.safeClose(fis);
                                 }

                                 if ("FT error".equals(analyticsEvent)) {
                                     updateFileTransferStatus(
                                         cr,
                                         attachId,
                                         IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR);
                                 }

                                 AnalyticsAgent.logEvent(analyticsEvent,
                                                         "file size",
                                                         fileSize,
                                                         "direction",
                                                         "send");
                             }

                             @Override
                             public void errorEstablishingStream(Exception e) {
                                 int result = -1;
                                 String analyticsEvent = "FT error";

                                 sLog.i("FT error establishing output stream for item ", itemId);

                                 if ((e instanceof XMPPException) &&
                                     (((XMPPException) e).getXMPPError() != null)) {
                                     XMPPError xmpe = ((XMPPException) e).getXMPPError();
                                     // Code 406 from the receiver counts as a rejection; any other
                                     // failure, with or without an XMPP error, is a generic error.
                                     if (xmpe.getCode()==406) {
                                         // Rejected by the other end
                                         result = IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED;
                                         sLog.i("Remote user rejected file transfer for item ", itemId);
                                         analyticsEvent = "FT reject file";
                                     }
                                 }

                                 // We use a generic error when errors can't be determined
                                 if (result == -1) {
                                     sLog.i("FT send error for item ", itemId, ", ", e);
                                     result = IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR;
                                 }

                                 IMFileTransferHelper.cancelOutgoingFileTransfer(mContext,
                                                                                 itemId);

                                 updateFileTransferStatus(
                                    cr,
                                    attachId,
                                    result);

                                 AnalyticsAgent.logEvent(analyticsEvent,
                                                         "file size",
                                                         fileSize,
                                                         "direction",
                                                         "send");
                             }
                         });
        }

        return result;
    }

    @Override
    public ChatConnectionResult sendFileTransfer(Uri uri, String remoteJid) {
        // Stays ERROR_FILE_TRANSFER when no attachment row is found or the file is empty or too
        // large.
        ChatConnectionResult result = ChatConnectionResult.ERROR_FILE_TRANSFER;
        ContentResolver cr = mContext.getContentResolver();

        String fileName =  IMProvider.filenameFromUri(cr, uri);
        String conversationId = IMUtils.bareJid(remoteJid);
        long time = System.currentTimeMillis();
        ContentValues cv = new ContentValues(6);
        cv.put("remote_jid", remoteJid);
        cv.put("conversation_id", conversationId);
        cv.put("type", IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER);
        cv.put("dir", IMDBDefinition.ItemTable.DIRECTION_SENT);
        cv.put("date", time);
        cv.put("acked", IMDBDefinition.ItemTable.ACK_NO);
        // The sent item row is created first so its ID can key the attachment and the transfer
        // cache.
        Uri chatUri = cr.insert(IMUtils.getChatUriForConversation(conversationId), cv);
        long itemId = ContentUris.parseId(chatUri);

        // Set the file information in the DB for attachment later
        IMProvider.addFileTransfer(mContext, cr, uri, itemId);

        // We need the file path as well as other attachment information, so get that from the item ID
        Uri attachmentUri = IMUtils.getAttachmentUriForIm(itemId);
        // The attachment row gives the file's ID, stored path and size.
        Cursor attachmentCursor = ManagedCursor.query(mContext.getContentResolver(), attachmentUri, null);
        if (attachmentCursor != null && attachmentCursor.moveToFirst()) {
            int columnId = attachmentCursor.getColumnIndex("_id");
            long fileId = attachmentCursor.getLong(columnId);
            Uri fileUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                     fileId);
            String filePath = IMProvider.attachmentFilePath(mContext, fileUri);
            long fileSize = IMProcessor.getAttachmentSize(mContext, fileUri);

            // Check we have selected a valid file within allowed size
            if ((fileSize == 0) || (fileSize > 2147483648L)) {
                // Tidy up data
                int rowsDeleted = 0;
                // Files of 0 bytes or over 2,147,483,648 bytes (2^31) are rejected: the stored
                // file, the attachment row and the chat row are removed, and a toast says whether
                // the file was invalid or too big.
                rowsDeleted = new File(filePath).delete() ? 1 : 0;
                if (rowsDeleted != 1) {
                    sLog.w("Failed to delete file that couldn't be sent - size: ",
                           fileSize,
                           " with path: ",
                           filePath);
                }
                IMProvider.deleteAttachmentForItem(cr, itemId);
                cr.delete(chatUri, null, null);

                int displayMessageId = R.string.ft_selected_file_too_big;
                String analyticsEvent = "FT too large";

                if (fileSize == 0) {
                    sLog.i("User selected invalid file for transfer");
                    displayMessageId = R.string.ft_selected_file_invalid;
                    analyticsEvent = "FT invalid";
                } else {
                    sLog.i("User selected too large file for transfer");
               }

                mToaster.showToast(displayMessageId,
                                   Toast.LENGTH_LONG);

                AnalyticsAgent.logEvent(analyticsEvent, "file size", fileSize);

            } else {
                // The row's text shows the file name and size, the attachment is marked requested,
                // and the shared send path starts the transfer.
                String fileSizeText = Utils.bytesToString(mContext, fileSize);
                String sendingText = mContext.getString(R.string.ft_sending_file, fileName, fileSizeText);
                cv.clear();
                cv.put("text", sendingText);
                cr.update(chatUri,
                          cv,
                          "_id= ?",
                          new String[] { Long.toString(itemId) });
                updateFileTransferStatus(
                    cr,
                    fileId,
                    IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED);
                result = sendFileTransfer(fileId, remoteJid, filePath, fileName, itemId);
            }
        }
        CloseableUtils.safeClose(attachmentCursor);
        return result;
    }

    /**
     * Sets one attachment row's status by ID.
     */
    static void updateFileTransferStatus(ContentResolver cr, final long fileId, final int fileStatus) {
        Uri fileUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                 fileId);
        ContentValues cv = new ContentValues(1);
        cv.put("file_status", fileStatus);
        cr.update(fileUri,
                  cv,
                  "_id=?",
                  new String[] { Long.toString(fileId)});
    }

    @Override
    public ChatConnectionResult acceptFileTransfer(long itemId) {
         return IMFileTransferHelper.acceptFileTransfer(mContext, itemId);
    }

    @Override
    public ChatConnectionResult resendFileTransfer(final String recipient,
                                                   final long itemId) {
        // Reuses the existing item and attachment: the stored path and external filename are read,
        // the status goes back to requested and the normal send path runs; with no attachment row
        // nothing is sent and SUCCESS is returned.
        ChatConnectionResult result = ChatConnectionResult.SUCCESS;

        Uri itemUri = IMUtils.getAttachmentUriForIm(itemId);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = ManagedCursor.query(cr, itemUri, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIdx = cursor.getColumnIndex("_id");
                long fileId = cursor.getLong(columnIdx);
                columnIdx = cursor.getColumnIndex("external_filename");
                String filename = cursor.getString(columnIdx);
                Uri uri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI,
                                                     fileId);
                String filePath = IMProvider.attachmentFilePath(mContext, uri);
                updateFileTransferStatus(
                    cr,
                    fileId,
                    IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED);
                result = sendFileTransfer(fileId, recipient, filePath, filename, itemId);
            }

            cursor.close();
        }

        return result;
    }

    public void logConnection(String message, XMPPConnection connection) {
        // Logs host, port, connection ID, state, configured addresses and identity, or notes that
        // there is no connection.
        if (connection != null) {
            sLog.i(message, ": ",
                    connection.getHost(),
                    ":",
                    connection.getPort(),
                    ", connID: ",
                    connection.getConnectionID(),
                    ", connected: ",
                    connection.isConnected(),
                    ", server addresses: ",
                    connection.getConfiguration().getHostAddresses(),
                    ", connHash: ",
                    connection.hashCode(),
                    ", conn: ",
                    connection);
        } else {
            sLog.i(message, ": no connection");
        }
    }

    /**
     * Not implemented, for Gamma SMS/MMS processing.
     */
    @Override
    void onIncomingSipMessage(byte[] mimeBytes,
                              String to,
                              String from) {
        // Any call throws UnsupportedOperationException; this processor takes no SIP or native
        // SMS/MMS events.
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented, for Gamma SMS/MMS processing.
     */
    @Override
    void onIncomingNativeSms(SmsMessage[] messages) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented, for Gamma SMS/MMS processing.
     */
    @Override
    void onSipResponse(String imdnId,
                       String recipient,
                       int responseCode,
                       String responsePhrase) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented, for Gamma SMS/MMS processing.
     */
    @Override
    void onNativeResponse(String sms_sent_action_uristring,
                          String to,
                          int result_code) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented, for Gamma SMS/MMS processing.
     */
    @Override
    void onMmsResponse(String to_csv,
                       String body,
                       String mmsurl,
                       long mmsId,
                       int resultCode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented, for Gamma SMS/MMS processing.
     */
    @Override
    void onIncomingMms(Intent intent) {
        throw new UnsupportedOperationException();
    }

}
