package com.cysadex.util;

import android.graphics.Typeface;
import android.text.InputType;
import android.widget.EditText;

import com.cysadex.cp.Gamma.R;

/**
 * Checks shared by the screens that change the password or PIN.
 */
public class ChangePasswordUtils {

  private ChangePasswordUtils() {
  }

  /**
   * True for the printable ASCII characters, codes 32 (space) to 126 ('~').
   */
  public static boolean isAsciiPrintable(char c) {
    return c >= 32 && c <= 126;
  }

  /**
   * Makes the box take a hidden numeric PIN, keeping the typeface it had.
   */
  public static void makeBoxNumeric(EditText box) {
    Typeface typeface = box.getTypeface();
    box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    box.setTypeface(typeface);
  }

  /**
   * Checks the entered passwords before they are sent to the server.
   *
   * @return 0 if they may be sent, else the id of the string that says what is wrong.
   */
  public static int checkPasswords(String oldPassword, String newPassword, String confirmPassword) {
    if (Strings.isEmpty(oldPassword) || Strings.isEmpty(newPassword) ||
        Strings.isEmpty(confirmPassword)) {
      return R.string.change_password_empty;
    }
    if (!newPassword.equals(confirmPassword)) {
      return R.string.change_password_mismatch;
    }
    return 0;
  }
}
