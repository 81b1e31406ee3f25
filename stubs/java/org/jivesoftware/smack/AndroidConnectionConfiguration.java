// Stand-in for the Smack 3 fork's AndroidConnectionConfiguration: a configuration for an XMPP domain, on the
// standard client port, with a connect timeout.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {
    public AndroidConnectionConfiguration(String serviceName, int timeoutMs) {
        super(serviceName);
        setConnectTimeout(timeoutMs);
    }
}
