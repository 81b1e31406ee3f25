/*
 * ButterKnife binding for IMNewActivity: the constructors find the required toolbar in the
 * window's decor view, or in a given view, and assign it to the activity.
 */
package com.cysadex.im.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class IMNewActivity_ViewBinding implements Unbinder {
  private IMNewActivity target;

  @UiThread
  public IMNewActivity_ViewBinding(IMNewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IMNewActivity_ViewBinding(IMNewActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.im_new_message_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IMNewActivity target = this.target;
    // target is nulled right after this check, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
