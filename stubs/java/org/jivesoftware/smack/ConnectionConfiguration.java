// Stand-in for the Smack 3 fork's ConnectionConfiguration: where and how a Connection connects.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.List;

public class ConnectionConfiguration {
    public enum SecurityMode {
        required, enabled, disabled
    }

    private String mServiceName;
    private String mHost;
    private int mPort;
    private SecurityMode mSecurityMode = SecurityMode.enabled;
    private boolean mVerifyTlsCertChain = true;
    private boolean mRosterLoadedAtLogin = true;
    private boolean mSaslAuthenticationEnabled = true;
    private boolean mSendPresence = true;
    private boolean mReconnectionAllowed = true;
    private int mConnectTimeoutMs = 10000;

    /**
     * Uses the service name as host and 5222 as port directly, unlike Smack, which looks up the
     * domain's DNS SRV record for host and port.
     */
    public ConnectionConfiguration(String serviceName) {
        this(serviceName, serviceName, 5222);
    }

    public ConnectionConfiguration(String host, int port) {
        this(host, host, port);
    }

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this(serviceName, host, port);
    }

    private ConnectionConfiguration(String serviceName, String host, int port) {
        mServiceName = serviceName;
        mHost = host;
        mPort = port;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getHost() {
        return mHost;
    }

    /** Points the connection at another host, such as the one a see-other-host stream error names. */
    public void setHost(String host) {
        mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    /** The host:port addresses a connection will try, in order. */
    public List<String> getHostAddresses() {
        List<String> addresses = new ArrayList<String>();
        addresses.add(mHost + ":" + mPort);
        return addresses;
    }

    public SecurityMode getSecurityMode() {
        return mSecurityMode;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        mSecurityMode = securityMode;
    }

    public boolean isVerifyTlsCertChain() {
        return mVerifyTlsCertChain;
    }

    public void setVerifyTlsCertChain(boolean verify) {
        mVerifyTlsCertChain = verify;
    }

    public boolean isRosterLoadedAtLogin() {
        return mRosterLoadedAtLogin;
    }

    public void setRosterLoadedAtLogin(boolean loaded) {
        mRosterLoadedAtLogin = loaded;
    }

    public boolean isSASLAuthenticationEnabled() {
        return mSaslAuthenticationEnabled;
    }

    public void setSASLAuthenticationEnabled(boolean enabled) {
        mSaslAuthenticationEnabled = enabled;
    }

    public boolean isSendPresence() {
        return mSendPresence;
    }

    public void setSendPresence(boolean sendPresence) {
        mSendPresence = sendPresence;
    }

    public boolean isReconnectionAllowed() {
        return mReconnectionAllowed;
    }

    public void setReconnectionAllowed(boolean allowed) {
        mReconnectionAllowed = allowed;
    }

    public int getConnectTimeout() {
        return mConnectTimeoutMs;
    }

    protected void setConnectTimeout(int timeoutMs) {
        mConnectTimeoutMs = timeoutMs;
    }
}
