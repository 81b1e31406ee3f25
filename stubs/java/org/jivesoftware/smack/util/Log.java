// Stand-in for the Smack 3 fork's util.Log: a sink for the library's log lines.
package org.jivesoftware.smack.util;

public interface Log {
    void log(Object... objects);
}
