package com.cysadex.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cysadex.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The log files sent with an error report: a file that grows past its size moves to ".1" and a
 * new one is started.
 */
@RunWith(RobolectricTestRunner.class)
public class RollingLogFileTest {

  @Test
  public void fullFileRollsOverToItsBackup() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    RollingLogFile log = new RollingLogFile(context, "test.log", 40);

    log.log("first entry ", 1);
    log.log("second entry ", 2);
    String current = FileUtils.readFileToString(context.getFileStreamPath("test.log"));
    assertTrue(current, current.contains("UTC second entry 2\n"));
    assertFalse(current.contains("first entry"));

    String backup = FileUtils.readFileToString(context.getFileStreamPath("test.log.1"));
    assertTrue(backup, backup.endsWith("UTC first entry 1\n"));
  }
}
