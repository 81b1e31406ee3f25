/*
 * Looks up the required toolbar by its id inside the given source view and stores it in the
 * fragment's icmToolbar field; unbind clears that field and drops the target reference.
 */
package com.cysadex.callmanager.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class ICMFragment_ViewBinding implements Unbinder {
  private ICMFragment target;

  @UiThread
  public ICMFragment_ViewBinding(ICMFragment target, View source) {
    this.target = target;

    target.icmToolbar = Utils.findRequiredViewAsType(source, R.id.icm_toolbar, "field 'icmToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ICMFragment target = this.target;
    // A second unbind call fails fast instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icmToolbar = null;
  }
}
