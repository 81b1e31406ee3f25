/*
 * Assigns five view fields of a LoginActivity by looking each up under a root view. They are the
 * toolbar, the back button, the main and dynamic login screen roots, and a progress bar. unbind
 * nulls them again. The one-argument constructor uses the activity's decor view as the root. A
 * missing or wrongly typed view throws at bind time, and a second unbind throws as well.
 */
package com.cysadex.login.frontend;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // The activity's content view must be set before this, or the lookups below find nothing and
    // throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.login_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.login_toolbar_back, "field 'buttonBack'", ImageView.class);
    target.mMainScreenRoot = Utils.findRequiredViewAsType(source, R.id.main_screen_root, "field 'mMainScreenRoot'", RelativeLayout.class);
    target.mDynamicScreenRoot = Utils.findRequiredViewAsType(source, R.id.dynamic_login_screen_root, "field 'mDynamicScreenRoot'", RelativeLayout.class);
    target.mDynamicProgressBar = Utils.findRequiredViewAsType(source, R.id.dynamicProgressBar, "field 'mDynamicProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy is kept so the fields can be cleared after this.target is nulled; that null is
    // what makes a repeat call throw.
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
    target.mMainScreenRoot = null;
    target.mDynamicScreenRoot = null;
    target.mDynamicProgressBar = null;
  }
}
