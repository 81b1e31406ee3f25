/*
 * Binds the edit activity's toolbar field for a ButterKnife Unbinder and releases it on unbind.
 * The one-argument constructor finds views under the activity window's decor view, and a missing
 * toolbar makes the lookup fail rather than leave the field null.
 */
package com.cysadex.contacts.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class ContactEditActivity_ViewBinding implements Unbinder {
  private ContactEditActivity target;

  @UiThread
  public ContactEditActivity_ViewBinding(ContactEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContactEditActivity_ViewBinding(ContactEditActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_edit_contact_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactEditActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
