/*
 * Binds ECMFragment's toolbar field to the view with id ecm_toolbar when constructed, and clears
 * it again on unbind.
 */
package com.cysadex.callmanager.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class ECMFragment_ViewBinding implements Unbinder
{
  private ECMFragment target;

  @UiThread
  public ECMFragment_ViewBinding(ECMFragment target, View source)
  {
    this.target = target;

    // The lookup is "required": it throws when no view with that id, or not a Toolbar, is found in
    // source.
    target.ecmToolbar = Utils.findRequiredViewAsType(source, R.id.ecm_toolbar, "field 'ecmToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind()
  {
    ECMFragment target = this.target;
    // Because target is cleared below, a second unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ecmToolbar = null;
  }
}
