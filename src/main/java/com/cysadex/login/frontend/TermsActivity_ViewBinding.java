/*
 * Binds TermsActivity's toolbar field to the view with id terms_toolbar and nulls it again on
 * unbind. The one-argument constructor looks in the window's decor view. A missing view throws
 * during binding, and unbinding twice throws IllegalStateException.
 */
package com.cysadex.login.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class TermsActivity_ViewBinding implements Unbinder {
  private TermsActivity target;

  @UiThread
  public TermsActivity_ViewBinding(TermsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TermsActivity_ViewBinding(TermsActivity target, View source) {
    this.target = target;

    target.termsToolbar = Utils.findRequiredViewAsType(source, R.id.terms_toolbar, "field 'termsToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TermsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.termsToolbar = null;
  }
}
