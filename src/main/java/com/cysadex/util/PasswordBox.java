package com.cysadex.util;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cysadex.cp.Gamma.R;

/**
 * A password entry box with a "Show" switch that reveals what has been typed.
 */
public class PasswordBox extends LinearLayout {

  private final EditText mPassword;
  private final CheckBox mShowPassword;

  public PasswordBox(Context context) {
    this(context, null);
  }

  public PasswordBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);

    mPassword = new EditText(context);
    // setSingleLine replaces the transformation, so it comes first and the password type then
    // sets the masking.
    mPassword.setSingleLine(true);
    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    addView(mPassword, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

    mShowPassword = new CheckBox(context);
    mShowPassword.setText(R.string.password_show);
    mShowPassword.setOnCheckedChangeListener((button, checked) -> showPassword(checked));
    addView(mShowPassword, new LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT));
  }

  public EditText getPassword() {
    return mPassword;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    mPassword.setEnabled(enabled);
    mShowPassword.setEnabled(enabled);
  }

  /**
   * Hides the password and removes the switch, so a saved password can't be revealed.
   */
  public void clearMode() {
    mShowPassword.setChecked(false);
    mShowPassword.setVisibility(GONE);
    showPassword(false);
  }

  /**
   * Hides the password and offers the switch to show it.
   */
  public void hideMode() {
    mShowPassword.setChecked(false);
    mShowPassword.setVisibility(VISIBLE);
    showPassword(false);
  }

  private void showPassword(boolean show) {
    int selection = mPassword.getSelectionEnd();
    mPassword.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
    if (selection >= 0) {
      mPassword.setSelection(selection);
    }
  }
}
