/*
 * Looks up the dialer number field in the inflated layout and assigns it to DialerFragment, then
 * clears it again on unbind. findRequiredViewAsType fails if that view is missing or has another
 * type.
 */
package com.cysadex.call.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.autofit.et.lib.AutoFitEditText;
import com.cysadex.cp.Gamma.R;

public class DialerFragment_ViewBinding implements Unbinder {
  private DialerFragment target;

  @UiThread
  public DialerFragment_ViewBinding(DialerFragment target, View source) {
    this.target = target;

    target.mDialedNumberView = Utils.findRequiredViewAsType(source, R.id.dialer_target_number, "field 'mDialedNumberView'", AutoFitEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialerFragment target = this.target;
    // Because target is set to null on the first unbind, any later unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDialedNumberView = null;
  }
}
