package com.cysadex.util;

import static org.junit.Assert.assertEquals;

import com.cysadex.cp.Gamma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks made before a new password is sent: every box filled and the two new ones equal.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordUtilsTest {

  @Test
  public void checkPasswordsNamesWhatIsWrong() {
    assertEquals(R.string.change_password_empty, ChangePasswordUtils.checkPasswords("old", "", ""));
    assertEquals(R.string.change_password_mismatch,
                 ChangePasswordUtils.checkPasswords("old", "secret1", "secret2"));
    assertEquals(0, ChangePasswordUtils.checkPasswords("old", "secret1", "secret1"));
  }
}
