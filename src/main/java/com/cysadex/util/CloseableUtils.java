package com.cysadex.util;

import com.cysadex.log.Logger;

/**
 * Closes cursors, streams and databases without throwing.
 */
public class CloseableUtils {

  private static final Logger sLog = new Logger(CloseableUtils.class);

  private CloseableUtils() {
  }

  /**
   * Closes the given object, if there is one, and logs any failure.
   *
   * @return always null, so callers can write {@code x = safeClose(x);} to drop their reference.
   */
  public static <T extends AutoCloseable> T safeClose(T closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception e) {
        sLog.exception("Failed to close " + closeable, e);
      }
    }
    return null;
  }
}
