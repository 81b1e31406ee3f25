// Stand-in for the Smack 3 fork's LoggingFactory: makes the SmackLogger for a library class.
package org.jivesoftware.smack.log;

public interface LoggingFactory {
    SmackLogger getLogger(Class<?> clazz);
}
