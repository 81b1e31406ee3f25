/*
 * Fills the toolbar and buttonBack fields of an IncomingOutgoingSignupActivity from views found by
 * id under a root view, and nulls them in unbind. Each view must exist and have the stated type,
 * and unbind may be called only once.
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

public class IncomingOutgoingSignupActivity_ViewBinding implements Unbinder {
  private IncomingOutgoingSignupActivity target;

  @UiThread
  public IncomingOutgoingSignupActivity_ViewBinding(IncomingOutgoingSignupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IncomingOutgoingSignupActivity_ViewBinding(IncomingOutgoingSignupActivity target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view is not of the given class,
    // so a layout mismatch fails at bind time.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.incoming_outgoing_signup_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.incoming_outgoing_signup_toolbar_back, "field 'buttonBack'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy lets the activity's fields be cleared after this.target is nulled, so a second
    // unbind throws.
    IncomingOutgoingSignupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
  }
}
