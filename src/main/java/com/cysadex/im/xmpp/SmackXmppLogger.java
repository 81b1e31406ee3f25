package com.cysadex.im.xmpp;

import android.content.Context;

import com.cysadex.log.RollingLogFile;

import org.jivesoftware.smack.debugger.XmppLogger;

/**
 * An implementation of the Smack XMPP logging interface which logs to a rolling file buffer.
 */
public class SmackXmppLogger implements XmppLogger.Logger
{
  /**
   * Size limit handed to RollingLogFile for the xmpp.log buffer.
   */
  private static final int FILE_SIZE = 500000;
  public static final String FILE_NAME = "xmpp.log";
  private final RollingLogFile mLog;

  public SmackXmppLogger(Context context)
  {
    // Every Smack trace line is appended to the same rolling file.
    mLog = new RollingLogFile(context, FILE_NAME, FILE_SIZE);
  }

  @Override
  public void log(String trace)
  {
    mLog.log(trace);
  }
}
