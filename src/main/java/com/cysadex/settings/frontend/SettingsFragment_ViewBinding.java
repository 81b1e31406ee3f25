/*
 * Fills thirteen view fields of SettingsFragment from a given root and wires three clicks back to
 * it. The call manager row calls onCallManagerClicked, while the profile image and the
 * edit-picture button both call onViewClicked with the clicked view as argument. Each clickable
 * view is kept in its own field so unbind can remove its listener. unbind nulls the fragment's
 * fields and those listeners, and a second call throws.
 */
package com.cysadex.settings.frontend;

import android.view.View;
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

import com.cysadex.cp.Gamma.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Sets and clears the bound view fields of SettingsFragment and sends the call manager and
 * profile picture clicks to it. Each binding can be cleared only once.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind. That null is what the check in unbind tests.
   */
  private SettingsFragment target;

  /**
   * Clickable views are kept only so unbind can remove their listeners.
   */
  private View view_ll_settings_call_manager;

  private View view_iv_profile_settings;

  private View view_btn_profile_settings_edit_profile_pic;

  /**
   * Only a constructor that takes an explicit root is offered, so the caller must pass a view that
   * contains all these ids.
   */
  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an error naming the field if the id is absent or the view is not of
    // the given type.
    target.newSettingsToolbar = Utils.findRequiredViewAsType(source, R.id.new_settings_toolbar, "field 'newSettingsToolbar'", Toolbar.class);
    target.avatarImageView = Utils.findRequiredViewAsType(source, R.id.avatar_image_view, "field 'avatarImageView'", CircleImageView.class);
    target.avatarPlaceholder = Utils.findRequiredViewAsType(source, R.id.avatar_placeholder, "field 'avatarPlaceholder'", ImageView.class);
    target.avatarChangePhotoIcon = Utils.findRequiredViewAsType(source, R.id.avatar_change_photo_icon, "field 'avatarChangePhotoIcon'", ImageView.class);
    target.contactName = Utils.findRequiredViewAsType(source, R.id.tv_profile_settings_contact_name, "field 'contactName'", TextView.class);
    target.phoneNumber = Utils.findRequiredViewAsType(source, R.id.tv_profile_settings_contact_phone_number, "field 'phoneNumber'", TextView.class);
    target.presenceIndicator = Utils.findRequiredViewAsType(source, R.id.iv_settings_presence_indicator, "field 'presenceIndicator'", ImageView.class);
    target.enableCallsOverWifi = Utils.findRequiredViewAsType(source, R.id.enable_calls_over_wifi, "field 'enableCallsOverWifi'", RelativeLayout.class);
    target.avatarWrapper = Utils.findRequiredViewAsType(source, R.id.avatar_name_and_number_wrapper, "field 'avatarWrapper'", RelativeLayout.class);
    target.callManagerWrapper = Utils.findRequiredViewAsType(source, R.id.call_manager_wrapper, "field 'callManagerWrapper'", LinearLayout.class);
    target.callsHeaderForRhino = Utils.findRequiredViewAsType(source, R.id.calls_header_for_rhino, "field 'callsHeaderForRhino'", TextView.class);
    target.warningBanner = Utils.findRequiredViewAsType(source, R.id.warning_wrapper, "field 'warningBanner'", LinearLayout.class);
    // topHorizontalDivider is taken as a plain View, with no type check.
    target.topHorizontalDivider = Utils.findRequiredView(source, R.id.top_horizontal_divider, "field 'topHorizontalDivider'");
    view = Utils.findRequiredView(source, R.id.ll_settings_call_manager, "method 'onCallManagerClicked'");
    view_ll_settings_call_manager = view;
    // The debouncing listener ignores a click that follows another too closely, so a quick double
    // tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallManagerClicked();
      }
    });
    // This view and the next call the same handler, and p0 tells it which one was clicked.
    view = Utils.findRequiredView(source, R.id.iv_profile_settings, "method 'onViewClicked'");
    view_iv_profile_settings = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_profile_settings_edit_profile_pic, "method 'onViewClicked'");
    view_btn_profile_settings_edit_profile_pic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first makes a repeat call fail at the check before any field is touched.
    this.target = null;

    // The fragment's fields stop holding references to the views.
    target.newSettingsToolbar = null;
    target.avatarImageView = null;
    target.avatarPlaceholder = null;
    target.avatarChangePhotoIcon = null;
    target.contactName = null;
    target.phoneNumber = null;
    target.presenceIndicator = null;
    target.enableCallsOverWifi = null;
    target.avatarWrapper = null;
    target.callManagerWrapper = null;
    target.callsHeaderForRhino = null;
    target.warningBanner = null;
    target.topHorizontalDivider = null;

    // The listeners hold the fragment, so they are removed along with the stored views.
    view_ll_settings_call_manager.setOnClickListener(null);
    view_ll_settings_call_manager = null;
    view_iv_profile_settings.setOnClickListener(null);
    view_iv_profile_settings = null;
    view_btn_profile_settings_edit_profile_pic.setOnClickListener(null);
    view_btn_profile_settings_edit_profile_pic = null;
  }
}
