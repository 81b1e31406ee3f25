/*
 * Binds AbstractTabActivity's search bar layout and search box fields, and wires the search and
 * search-back views to onSearchPressed and onSearchBackPressed. The one-argument constructor binds
 * against the window's decor view. unbind clears the fields and listeners and may be called only
 * once per binding.
 */
package com.cysadex.global.frontend;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class AbstractTabActivity_ViewBinding implements Unbinder {
  private AbstractTabActivity target;

  private View searchPressedView;

  private View searchBackPressedView;

  @UiThread
  public AbstractTabActivity_ViewBinding(AbstractTabActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  @UiThread
  public AbstractTabActivity_ViewBinding(final AbstractTabActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired calls throw if the id is missing or the view has the wrong type, and the
    // message names the field or method that needed it.
    target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_layout, "field 'contactsSearchToolbar'", LinearLayout.class);
    target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.contacts_search, "field 'contactsSearchEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.main_menu_search, "method 'onSearchPressed'");
    searchPressedView = view;
    // The debouncing listener collapses rapid repeated clicks, so a quick double tap runs the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.contacts_search_back, "method 'onSearchBackPressed'");
    searchBackPressedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchBackPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AbstractTabActivity target = this.target;
    // A second unbind throws, because the first call nulls target below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactsSearchToolbar = null;
    target.contactsSearchEditText = null;

    // Clearing the listeners stops the anonymous click listeners, which capture target, from
    // keeping the activity reachable through these views.
    searchPressedView.setOnClickListener(null);
    searchPressedView = null;
    searchBackPressedView.setOnClickListener(null);
    searchBackPressedView = null;
  }
}
