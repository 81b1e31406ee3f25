// Stand-in for the Smack 3 fork's XMPPConnection: opens a TCP connection to the configured host and writes the
// XML stream to it. It does not speak TLS or SASL, so login fails with XMPPException; with no server to reach,
// connect() fails with XMPPException.
package org.jivesoftware.smack;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class XMPPConnection extends Connection {
    private Socket mSocket;
    private Writer mWriter;
    private volatile boolean mConnected;
    private volatile boolean mAuthenticated;
    private String mUser;
    private String mConnectionId;

    public XMPPConnection(ConnectionConfiguration config) {
        super(config);
    }

    public XMPPConnection(String serviceName) {
        this(new ConnectionConfiguration(serviceName));
    }

    @Override
    public String getConnectionID() {
        return mConnectionId;
    }

    @Override
    public String getUser() {
        return mUser;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    @Override
    public void connect() throws XMPPException {
        connect(false);
    }

    /** Connects; a resumed stream is connected the same way, as this stand-in keeps no stream state. */
    public synchronized void connect(boolean resume) throws XMPPException {
        if (mConnected) {
            return;
        }
        IOException lastError = null;
        for (String address : mConfig.getHostAddresses()) {
            int colon = address.lastIndexOf(':');
            String host = colon > 0 ? address.substring(0, colon) : address;
            int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : mConfig.getPort();
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), mConfig.getConnectTimeout());
                mSocket = socket;
                // Nothing here ever reads from the socket, so this stub never receives the
                // server's stream header, replies or any other stanza. Smack 3 starts a packet
                // reader on connect.
                mWriter = new OutputStreamWriter(socket.getOutputStream(), Charset.forName("UTF-8"));
                mConnected = true;
                // The id is made from the socket's identity hash code, where Smack 3 takes it from
                // the id attribute of the server's stream header.
                mConnectionId = Integer.toHexString(System.identityHashCode(socket));
                writeXml("<stream:stream to=\"" + mConfig.getServiceName()
                         + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
                return;
            } catch (IOException e) {
                lastError = e;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        throw new XMPPException("Can't connect to " + mConfig.getHostAddresses(), lastError);
    }

    @Override
    public void login(String username, String password, String resource) throws XMPPException {
        if (!mConnected) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (mAuthenticated) {
            throw new IllegalStateException("Already logged in to server.");
        }
        throw new XMPPException("SASL authentication is not available: this XMPP library is a stand-in");
    }

    @Override
    protected synchronized void writeXml(String xml) {
        try {
            mWriter.write(xml);
            mWriter.flush();
        } catch (IOException e) {
            shutdown();
            for (ConnectionListener listener : mConnectionListeners) {
                listener.connectionClosedOnError(e);
            }
        }
    }

    private synchronized void shutdown() {
        mConnected = false;
        mAuthenticated = false;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
        mSocket = null;
        mWriter = null;
    }

    @Override
    public void disconnect() {
        boolean wasConnected = mConnected;
        if (wasConnected) {
            writeXml("</stream:stream>");
        }
        shutdown();
        if (wasConnected) {
            for (ConnectionListener listener : mConnectionListeners) {
                listener.connectionClosed();
            }
        }
    }
}
