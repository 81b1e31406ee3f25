/*
 * Binds PasswordResetActivity's six view fields (entry box, reset button, toolbar, logo, hint text
 * and back image) to views looked up by id, and nulls them again on unbind. The one-argument
 * constructor searches the window's decor view. Every lookup is required, so a layout lacking one
 * of these ids throws during construction. The quoted field name in each call is used in that
 * exception's message.
 */
package com.cysadex.login.frontend;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class PasswordResetActivity_ViewBinding implements Unbinder {
  private PasswordResetActivity target;

  @UiThread
  public PasswordResetActivity_ViewBinding(PasswordResetActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PasswordResetActivity_ViewBinding(PasswordResetActivity target, View source) {
    this.target = target;

    target.mPhoneOrEmail = Utils.findRequiredViewAsType(source, R.id.number_entry_box, "field 'mPhoneOrEmail'", EditText.class);
    target.mResetPasswordButton = Utils.findRequiredViewAsType(source, R.id.resetPasswordButton, "field 'mResetPasswordButton'", Button.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.password_reset_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.service_provider_logo, "field 'mLogo'", ImageView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.reset_account_entry_hint, "field 'mDescription'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.password_reset_toolbar_back, "field 'mBackButton'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PasswordResetActivity target = this.target;
    // target is cleared before the fields are nulled, so this check rejects any repeat unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneOrEmail = null;
    target.mResetPasswordButton = null;
    target.mToolbar = null;
    target.mLogo = null;
    target.mDescription = null;
    target.mBackButton = null;
  }
}
