/*
 * Butter Knife-style view binding for IMChatsFragment: the constructor finds the empty-list image
 * and text views under the given root view and stores them on the fragment, and unbind clears them
 * again.
 */
package com.cysadex.im.frontend;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class IMChatsFragment_ViewBinding implements Unbinder {
  private IMChatsFragment target;

  @UiThread
  public IMChatsFragment_ViewBinding(IMChatsFragment target, View source) {
    this.target = target;

    target.emptyList = Utils.findRequiredViewAsType(source, R.id.empty_message_list, "field 'emptyList'", ImageView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.emptyText, "field 'emptyText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IMChatsFragment target = this.target;
    // A second unbind call fails here, because the first call has already nulled the target
    // reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emptyList = null;
    target.emptyText = null;
  }
}
