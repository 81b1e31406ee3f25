/*
 * Fills the activity's four annotated view fields from a layout and routes clicks on the search
 * toolbar's back view to onSearchToolbarBackPressed, so the activity's call to ButterKnife.bind
 * must follow setContentView. unbind later releases those references, and can run only once per
 * binding.
 */
package com.cysadex.cdap.frontend;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class ServiceProviderSelectionActivity_ViewBinding implements Unbinder
{
  private ServiceProviderSelectionActivity target;

  /**
   * Kept so unbind can detach the listener installed on this view.
   */
  private View contactsSearchBackView;

  @UiThread
  public ServiceProviderSelectionActivity_ViewBinding(ServiceProviderSelectionActivity target)
  {
    // Uses the window's decor view as the source, so lookups search the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ServiceProviderSelectionActivity_ViewBinding(final ServiceProviderSelectionActivity target, View source)
  {
    this.target = target;

    View view;
    // Throws if the id is absent or of another type; the quoted text names the field in that
    // error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.service_provider_selection_toolbar, "field 'toolbar'", Toolbar.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.service_provider_selection_toolbar_back, "field 'buttonBack'", ImageView.class);
    target.searchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_layout, "field 'searchToolbar'", LinearLayout.class);
    target.mSelectionEditText = Utils.findRequiredViewAsType(source, R.id.contacts_search, "field 'mSelectionEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.contacts_search_back, "method 'onSearchToolbarBackPressed'");
    contactsSearchBackView = view;
    // The debouncing listener guards against rapid repeated clicks triggering the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clickedView)
      {
        target.onSearchToolbarBackPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind()
  {
    ServiceProviderSelectionActivity target = this.target;
    // target is nulled on the first call, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.buttonBack = null;
    target.searchToolbar = null;
    target.mSelectionEditText = null;

    // Detaching the listener stops the view from keeping the activity reachable.
    contactsSearchBackView.setOnClickListener(null);
    contactsSearchBackView = null;
  }


}
