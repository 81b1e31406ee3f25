/*
 * Assigns BCMFragment's bcmToolbar from the bcm_toolbar view of the inflated layout, and fails at
 * construction if the view is missing or is not a Toolbar. unbind clears the field again.
 */
package com.cysadex.callmanager.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class BCMFragment_ViewBinding implements Unbinder {
  private BCMFragment target;

  @UiThread
  public BCMFragment_ViewBinding(BCMFragment target, View source) {
    this.target = target;

    target.bcmToolbar = Utils.findRequiredViewAsType(source, R.id.bcm_toolbar, "field 'bcmToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BCMFragment target = this.target;
    // A second unbind throws, because the target was nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bcmToolbar = null;
  }
}
