// Stand-in for the Smack 3 fork's StaticPasswordFuture: a password known up front, handed to Connection.login.
package org.jivesoftware.smack;

public class StaticPasswordFuture {
    private final String mPassword;

    public StaticPasswordFuture(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }
}
