/*
 * Binds the fragment's toolbar and group container fields to views in the inflated layout, failing
 * if either id is missing, and clears both fields again on unbind.
 */
package com.cysadex.im.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class IMViewParticipantsFragment_ViewBinding implements Unbinder {
  private IMViewParticipantsFragment target;

  @UiThread
  public IMViewParticipantsFragment_ViewBinding(IMViewParticipantsFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.group_details_toolbar, "field 'toolbar'", Toolbar.class);
    target.groupContainer = Utils.findRequiredView(source, R.id.group_container, "field 'groupContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    IMViewParticipantsFragment target = this.target;
    // A second unbind is rejected, because the first call cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.groupContainer = null;
  }
}
