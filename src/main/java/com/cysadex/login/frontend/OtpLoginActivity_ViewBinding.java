/*
 * Binds an OtpLoginActivity's toolbar and back-button image fields to views found by id, and
 * clears them again on unbind. The one-argument constructor searches the activity's window decor
 * view, while the two-argument one searches any root view it is given. Each lookup is required, so
 * a layout without one of these ids throws while binding.
 */
package com.cysadex.login.frontend;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class OtpLoginActivity_ViewBinding implements Unbinder {
  private OtpLoginActivity target;

  @UiThread
  public OtpLoginActivity_ViewBinding(OtpLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OtpLoginActivity_ViewBinding(OtpLoginActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.otp_login_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.otp_login_toolbar_back, "field 'buttonBack'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OtpLoginActivity target = this.target;
    // target is nulled on the first unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
  }
}
