package com.cysadex.log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A class that hashes parts of the log to avoid revealing personal information in the log.
 */
public class LogHasher
{
  private static final Logger sLog = new Logger(LogHasher.class);

  // The salt prepended to each string before hashing.
  private static String sSalt;

  // Hashing may happen from more than one thread, so access to the digest is guarded by
  // sDigestLock.
  //
  // We create the MessageDigest instance lazily.
  private static MessageDigest sDigest;
  private static final Object sDigestLock = new Object();

  /**
   * Until a non-empty salt is set, every non-empty string hashes to "redacted_as_no_salt".
   */
  public static void setSalt(String salt)
  {
    sSalt = salt;
  }

  /**
   * Each hash is followed by a comma, including the last, e.g. two items give "a(hash),b(hash),".
   * An empty collection gives "".
   */
  public static String logHasher(Collection<String> strings)
  {
    StringBuilder builder = new StringBuilder();

    for (String string : strings)
    {
      builder.append(logHasher(string));
      builder.append(",");
    }

    return builder.toString();
  }

  /**
   * Returns 10 hex characters followed by "(hash)". Null or empty input is returned unchanged, and
   * input already containing "(hash)" is not hashed again.
   */
  public static String logHasher(String password)
  {
    try
    {
      if (StringUtils.isNullOrEmpty(password))
      {
        // Nothing to hash for a null or empty string.
        return password;
      }
      else if (password.indexOf("(hash)") > -1)
      {
        // Something is wrong here. Let's report it as an exception, and return the string as is.
        sLog.exception("oh-dear!  Rehashing error", new Exception());
        return password;
      }
      else if ((sSalt == null) || sSalt.isEmpty())
      {
        // We must not return anything without the salt.
        sLog.exception("redacted_as_no_salt - this indicates a bug in LogHasher only if the user is already logged in", new Exception());
        return "redacted_as_no_salt";
      }

      // The salt is prepended, so the same value gives different hashes under different salts.
      byte[] bytesOfMessage = (sSalt + password).getBytes(StandardCharsets.UTF_8);
      byte[] digestOfPassword;

      // The MessageDigest can only be used from one place at a time.
      synchronized (sDigestLock)
      {
        // Lazily create the MessageDigest.
        if (sDigest == null)
        {
          try
          {
            sDigest = MessageDigest.getInstance("SHA-224");
          }
          catch (NoSuchAlgorithmException e)
          {
            // We should never get here, but just in case return a redacted marker.
            sLog.e("redacted_as_no_hash_algorithm - we should never get here");
            return "redacted_as_no_hash_algorithm";
          }
        }

        // digest() completes the hash computation and resets the digest afterwards.
        digestOfPassword = sDigest.digest(bytesOfMessage);
      }

      // Convert the first 5 bytes of the digest to hex so we have a short hash.
      StringBuilder builder = new StringBuilder();

      for (int i = 0; i < 5; i++)
      {
        // Masking with 0xff turns the signed byte into 0..255, so byte -1 gives "ff" rather than
        // "ffffffff".
        String hex = Integer.toHexString((int)digestOfPassword[i] & 0xff);

        // Padding keeps every byte at two characters, e.g. 0x0a gives "0a", so the prefix is
        // always 10 characters.
        if (hex.length() == 1)
        {
          builder.append('0');
        }

        builder.append(hex);
      }

      builder.append("(hash)");

      return builder.toString();
    }
    catch (Exception e)
    {
      // Shouldn't get any exceptions here, but if we do, let's return something safe
      sLog.exception("redacted_due_to_exception - we should never get here", e);

      // reset() the digest now, rather than wait for the next update().
      MessageDigest digest = sDigest;

      if (digest != null)
      {
        digest.reset();
      }

      return "redacted_due_to_exception";
    }
  }
}
