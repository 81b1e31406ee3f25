/*
 * Adapts Smack's logging interface onto the app's Logger, sending each Smack level to the Logger
 * method of matching severity. The overloads that take a Throwable turn its stack trace into text
 * with Log.getStackTraceString and pass that as a second argument. Fatal has no level of its own,
 * so it goes to the error method.
 */
package com.cysadex.im;

import android.util.Log;

import com.cysadex.log.Logger;

import org.jivesoftware.smack.log.SmackLogger;

/**
 * Logs smack messages to the app's logging system.
 */
public class AndroidSmackLogger implements SmackLogger {
    private final Logger mLogger;

    /**
     * The Logger is built once per adapter and tagged with the given class.
     */
    public AndroidSmackLogger(Class<?> clazz) {
        mLogger = new Logger(clazz);
    }

    @Override
    public void debug(Object message) { mLogger.d(message); }

    @Override
    public void debug(Object message, Throwable t) { mLogger.d(message, Log.getStackTraceString(t)); }

    @Override
    public void info(Object message) { mLogger.i(message); }

    @Override
    public void info(Object message, Throwable t) { mLogger.i(message, Log.getStackTraceString(t)); }

    @Override
    public void warn(Object message) { mLogger.w(message); }

    @Override
    public void warn(Object message, Throwable t) { mLogger.w(message, Log.getStackTraceString(t)); }

    @Override
    public void error(Object message) { mLogger.e(message); }

    @Override
    public void error(Object message, Throwable t) { mLogger.e(message, Log.getStackTraceString(t)); }

    @Override
    public void fatal(Object message) { mLogger.e(message); }

    /**
     * String.valueOf turns a null message into the text "null" before it is logged.
     */
    @Override
    public void fatal(Object message, Throwable t) { mLogger.e(String.valueOf(message), Log.getStackTraceString(t)); }
}
