/*
 * Fills the activity's toolbar and back-button fields by looking up their ids in a view, the
 * window's decor view by default, and throws if a view is missing or has the wrong type. unbind
 * clears both fields and may run only once.
 */
package com.cysadex.contacts.frontend;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class ContactsSettingsActivity_ViewBinding implements Unbinder {
  private ContactsSettingsActivity target;

  @UiThread
  public ContactsSettingsActivity_ViewBinding(ContactsSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContactsSettingsActivity_ViewBinding(ContactsSettingsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_contacts_settings_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.contacts_settings_toolbar_back, "field 'buttonBack'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactsSettingsActivity target = this.target;
    // target is set to null on the first unbind, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
  }
}
