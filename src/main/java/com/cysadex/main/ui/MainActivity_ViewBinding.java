/*
 * Connects MainActivity's view fields and click handlers to its layout using Butter Knife helpers.
 * The constructor looks up each view by id and assigns it to the activity's field. For clickable
 * views it also installs a debouncing listener that calls the matching activity method, and keeps
 * a reference to that view. unbind reverses this once: it nulls the activity's fields, removes
 * each installed listener and drops the kept references; a second call throws
 * IllegalStateException.
 */
package com.cysadex.main.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cysadex.cp.Gamma.R;
import com.cysadex.util.frontend.NoSwipePager;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Views carrying installed click listeners; kept here so unbind can remove the listeners even
   * after the activity's own fields are nulled.
   */
  private View fabView;

  private View profileInToolbarButtonView;

  private View profileInToolbarPlaceholderButtonView;

  private View toolbarSearchView;

  private View toolbarRatingView;

  private View contactsSearchBackView;

  /**
   * Binds against the window's decor view, so the activity's layout must already be set, or the
   * required lookups fail.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is absent from source or, in the typed form, if the view
    // has a different class; the quoted text names the field in that error.
    target.bottomNavigation = Utils.findRequiredViewAsType(source, R.id.activity_main_bottom_navigation, "field 'bottomNavigation'", AHBottomNavigation.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_main_toolbar, "field 'toolbar'", Toolbar.class);
    target.activityMainViewPager = Utils.findRequiredViewAsType(source, R.id.activity_main_view_pager, "field 'activityMainViewPager'", NoSwipePager.class);
    // Views with handlers are fetched untyped first and then cast, so the same view object
    // receives the listener and is stored for unbind.
    view = Utils.findRequiredView(source, R.id.activity_main_fab, "field 'activityMainFab' and method 'onFabClicked'");
    target.activityMainFab = Utils.castView(view, R.id.activity_main_fab, "field 'activityMainFab'", FloatingActionButton.class);
    fabView = view;
    // The debouncing listener ignores clicks that arrive before it re-enables itself on the main
    // thread, so a rapid double tap calls onFabClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabClicked();
      }
    });
    target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_layout, "field 'contactsSearchToolbar'", LinearLayout.class);
    target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.contacts_search, "field 'contactsSearchEditText'", EditText.class);
    // The profile image and its placeholder both call onViewClicked, so the call alone does not
    // tell the activity which one was tapped.
    view = Utils.findRequiredView(source, R.id.profile_in_toolbar_button, "field 'profileInToolbarButton' and method 'onViewClicked'");
    target.profileInToolbarButton = Utils.castView(view, R.id.profile_in_toolbar_button, "field 'profileInToolbarButton'", CircleImageView.class);
    profileInToolbarButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_in_toolbar_placeholder_button, "field 'profileInToolbarPlaceholderButton' and method 'onViewClicked'");
    target.profileInToolbarPlaceholderButton = Utils.castView(view, R.id.profile_in_toolbar_placeholder_button, "field 'profileInToolbarPlaceholderButton'", ImageView.class);
    profileInToolbarPlaceholderButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    // Fields without handlers need no kept view reference, since unbind only has to null them on
    // the activity.
    target.mainToolbarStatusIcon = Utils.findRequiredViewAsType(source, R.id.main_toolbar_status_icon, "field 'mainToolbarStatusIcon'", ImageView.class);
    target.mCallUserIcon = Utils.findRequiredViewAsType(source, R.id.call_user_icon, "field 'mCallUserIcon'", ImageView.class);
    target.mCallInitials = Utils.findRequiredViewAsType(source, R.id.call_item_initials, "field 'mCallInitials'", TextView.class);
    target.mCallTextTop = Utils.findRequiredViewAsType(source, R.id.call_text_top, "field 'mCallTextTop'", TextView.class);
    target.mCallLogContactPicContainer = Utils.findRequiredViewAsType(source, R.id.call_log_contact_picture_container, "field 'mCallLogContactPicContainer'", FrameLayout.class);
    target.mCallTextBottom = Utils.findRequiredViewAsType(source, R.id.call_text_bottom, "field 'mCallTextBottom'", TextView.class);
    target.mCallAvailableBar = Utils.findRequiredViewAsType(source, R.id.call_available_bar, "field 'mCallAvailableBar'", RelativeLayout.class);
    // Untyped lookup: toolbarShadow only has to be a View.
    target.toolbarShadow = Utils.findRequiredView(source, R.id.shadow, "field 'toolbarShadow'");
    view = Utils.findRequiredView(source, R.id.main_menu_search, "field 'toolbarSearch' and method 'onSearchPressed'");
    target.toolbarSearch = Utils.castView(view, R.id.main_menu_search, "field 'toolbarSearch'", ImageView.class);
    toolbarSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_menu_rating, "field 'toolbarRating' and method 'onRatingPressed'");
    target.toolbarRating = Utils.castView(view, R.id.main_menu_rating, "field 'toolbarRating'", ImageView.class);
    toolbarRatingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRatingPressed();
      }
    });
    // Only a handler is bound here and the activity has no field for this view, so the reference
    // kept below is the only one unbind can use.
    view = Utils.findRequiredView(source, R.id.contacts_search_back, "method 'onSearchBackPressed'");
    contactsSearchBackView = view;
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
    // Reading the target and clearing this.target first makes a second unbind fail fast instead of
    // touching the activity again.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomNavigation = null;
    target.toolbar = null;
    target.activityMainViewPager = null;
    target.activityMainFab = null;
    target.contactsSearchToolbar = null;
    target.contactsSearchEditText = null;
    target.profileInToolbarButton = null;
    target.profileInToolbarPlaceholderButton = null;
    target.mainToolbarStatusIcon = null;
    target.mCallUserIcon = null;
    target.mCallInitials = null;
    target.mCallTextTop = null;
    target.mCallLogContactPicContainer = null;
    target.mCallTextBottom = null;
    target.mCallAvailableBar = null;
    target.toolbarShadow = null;
    target.toolbarSearch = null;
    target.toolbarRating = null;

    // Removing the listeners means the views no longer hold listeners that reference the activity.
    fabView.setOnClickListener(null);
    fabView = null;
    profileInToolbarButtonView.setOnClickListener(null);
    profileInToolbarButtonView = null;
    profileInToolbarPlaceholderButtonView.setOnClickListener(null);
    profileInToolbarPlaceholderButtonView = null;
    toolbarSearchView.setOnClickListener(null);
    toolbarSearchView = null;
    toolbarRatingView.setOnClickListener(null);
    toolbarRatingView = null;
    contactsSearchBackView.setOnClickListener(null);
    contactsSearchBackView = null;
  }
}
