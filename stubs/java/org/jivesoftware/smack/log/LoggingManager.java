// Stand-in for the Smack 3 fork's LoggingManager: holds the LoggingFactory the library logs through.
package org.jivesoftware.smack.log;

public final class LoggingManager {
    private static volatile LoggingFactory sFactory;

    private LoggingManager() {
    }

    public static void setLoggingFactory(LoggingFactory factory) {
        sFactory = factory;
    }

    /** The logger for the class, or null while no factory is set. */
    public static SmackLogger getLogger(Class<?> clazz) {
        LoggingFactory factory = sFactory;
        return factory == null ? null : factory.getLogger(clazz);
    }
}
