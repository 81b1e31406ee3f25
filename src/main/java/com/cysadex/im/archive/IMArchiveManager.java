package com.cysadex.im.archive;

import android.content.Context;
import android.os.Handler;

import com.cysadex.im.XmppImProcessor;
import com.cysadex.log.Logger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.archive.ArchiveCompleteIQ;
import org.jivesoftware.smackx.archive.ArchiveCompleteProvider;
import org.jivesoftware.smackx.archive.ArchivedMessagePacketExtensionProvider;
import org.jivesoftware.smackx.archive.MessageArchivedPacketExtensionProvider;

/**
 * Handles message archive retrieval (MAM, XEP-0313). The IMArchive's duties are to poll the
 * archive for messages when needed (via the IMArchivePoller, which tracks the "last seen archive
 * message" index as messages are received), and to listen for the response to the archive
 * requests in order to determine when to loop for another batch if necessary.
 */
public class IMArchiveManager implements ConnectionListener,
                                         PacketListener,
                                         PacketFilter {
    private XMPPConnection mConnection;
    private final Handler mHandler;
    private final Context mContext;
    private final XmppImProcessor mProcessor;
    private IMArchivePoller mPoller;
    private static final Logger sLog = new Logger(IMArchiveManager.class);

    static {
        // Setup the packet extension providers for MAM
        ProviderManager.getInstance().addExtensionProvider("result",
                                                           "urn:xmpp:mam:tmp",
                                                           new ArchivedMessagePacketExtensionProvider());
        // Registered under jabber:client so the archived marker is parsed on ordinary incoming
        // messages, not only on archive results.
        ProviderManager.getInstance().addExtensionProvider("archived",
                                                           "jabber:client",
                                                           new MessageArchivedPacketExtensionProvider());
        // The MAM query reply is parsed into ArchiveCompleteIQ, which is the only packet type
        // accept() lets through to processPacket.
        ProviderManager.getInstance().addIQProvider("query",
                                                    "urn:xmpp:mam:tmp",
                                                    new ArchiveCompleteProvider());
    }

    public IMArchiveManager(Context context,
                            Handler handler,
                            XmppImProcessor processor) {
        mContext = context;
        mHandler = handler;
        mProcessor = processor;
    }

    /**
     * Set the XMPPConnection object we are using to communicate, and register for asynchronous
     * network events on the connection if it's valid and MAM is supported. A different
     * connection replaces the current one, stopping any existing poller first.
     */
    public void setConnection(XMPPConnection connection) {
        sLog.i("setConnection was: ", mConnection, ", now: ", connection);
        // Passing the same connection again does nothing, so listeners are never registered twice
        // and the poller is not restarted.
        if (connection != mConnection) {
            // This must run before mConnection is replaced so that the packet listener is removed
            // from the old connection.
            stop();
            mConnection = connection;
            if (connection != null && isMAMSupported()) {
                mConnection.addConnectionListener(this);
                mConnection.addPacketListener(this, this);
                // The poller constructor sends the first query at once, so the packet listener is
                // added above to catch its completion reply.
                mPoller = new IMArchivePoller(mContext, mConnection, mHandler);
            }
        }
    }
    
    /**
     * Notify the IMArchive of a particular message it should poll from. In practice, this tells
     * the Poller that a message has been received with a certain ID, so it can choose to store
     * that ID as the latest archive index. See the IMArchivePoller comment.
     */
    public void messageWithArchiveIdReceived(String archiveId) {
        // There is no poller before a supported connection is set or after stop(), and archive IDs
        // arriving then are dropped.
        if (mPoller != null) {
            mPoller.messageWithArchiveIdReceived(archiveId);
        }
    }

    /**
     * Ask the IM Poller to query the archive, if MAM is supported and a poller exists.
     */
    public void queryArchive() {
        if (isMAMSupported() && mPoller != null) {
            sLog.v("Query archive");
            mPoller.requestArchive();
        }
    }

    /**
     * Check whether the XMPP server supports XEP-0313. The result is passed on to the processor.
     */
    private boolean isXep0313Supported() {
        boolean supported = false;
        if (mConnection == null) {
            sLog.w("No connection, thus XEP not yet supported");
        } else {
            boolean newSdm = false;
            ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mConnection);
            if (sdm == null) {
                newSdm = true;
                // newSdm only changes the log text; discovery works the same with a new or an
                // existing manager.
                sdm = new ServiceDiscoveryManager(mConnection);
            }
            try {
                // A discovery failure is treated as unsupported, and that result is still reported
                // to the processor.
                if (sdm.discoverInfo(mConnection.getServiceName()).containsFeature("urn:xmpp:mam:tmp")) {
                    supported = true;
                    sLog.i("Server supports MAM with ", newSdm ? "new " : "", "SDM: ", sdm);
                } else {
                    sLog.i("Server doesn't support MAM with ", newSdm ? "new " : "", "SDM: ", sdm);
                }
            } catch (XMPPException e) {
                sLog.exception("Error checking discovery info with " +
                                (newSdm ? "new " : "") + "SDM: " + sdm, e);
            }
        }
        // This is reported on every call, including false when there is no connection.
        mProcessor.archiveSupported(supported);
        return supported;
    }

    /**
     * Stop the IMArchive, as it should not be used again.
     */
    public void stop() {
        // Each part is skipped once it has been cleared, so stop() can be called repeatedly, for
        // example by both close callbacks.
        if (mPoller != null) {
            mPoller.stop();
            mPoller = null;
        }
        if (mConnection != null) {
            mConnection.removeConnectionListener(this);
            mConnection.removePacketListener(this);
            mConnection = null;
        }
    }

    /*
     * Methods from Smack's ConnectionListener. There is no point in reconnecting, the Connection
     * is in a terminal state.
     */

    @Override
    public void connectionClosed() {
        stop();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        stop();
    }

    /**
     * Reconnection events need no action here.
     */
    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    // From Smack's PacketListener
    @Override
    public void processPacket(Packet packet) {
        // This method should only ever be called if the packet fulfils the accept() condition,
        // so the query has completed. A null last message means there was nothing more to fetch.
        ArchiveCompleteIQ completeIq = (ArchiveCompleteIQ) packet;
        sLog.d("MAM Query complete. Last message received: ", completeIq.getLast());
        // A non-null last ID makes the poller store it and ask for the next batch; the
        // query-in-progress flag is cleared either way.
        mPoller.queryComplete(completeIq.getLast());
        if (completeIq.getLast() == null) {
            // The processor hears of completion only once a batch returns no last ID, not once per
            // batch.
            mProcessor.archiveQueryComplete();
        }
    }

    // From Smack's PacketFilter
    @Override
    public boolean accept(Packet packet) {
        // Only the completion response to an archive query is of interest.
        return packet instanceof ArchiveCompleteIQ;
    }

    // Is MAM supported by the server?
    public boolean isMAMSupported() {
        return false;
    }
}
