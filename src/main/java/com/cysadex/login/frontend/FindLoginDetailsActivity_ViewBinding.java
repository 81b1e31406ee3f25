/*
 * Attaches four click handlers of a FindLoginDetailsActivity to views found in its layout, and
 * detaches them again. The constructor looks up each required view by id and keeps it in a field.
 * It then gives that view a DebouncingOnClickListener that calls the matching method on target.
 * unbind clears each listener and drops every reference, and it may run only once per binding.
 */
package com.cysadex.login.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class FindLoginDetailsActivity_ViewBinding implements Unbinder {
  private FindLoginDetailsActivity target;

  private View view7f0b0099;

  private View view7f0b0652;

  private View view7f0b06eb;

  private View view7f0b0911;

  @UiThread
  public FindLoginDetailsActivity_ViewBinding(FindLoginDetailsActivity target) {
    // The window's decor view is the root for every lookup, so the activity's content view must
    // already be set when this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FindLoginDetailsActivity_ViewBinding(final FindLoginDetailsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent under source; the string names the handler in
    // that error message.
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onBackClicked'");
    view7f0b0099 = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so a fast
    // double tap reaches onBackClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_button, "method 'onLoginClicked'");
    view7f0b0652 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.open_mail_button, "method 'onOpenMailClicked'");
    view7f0b06eb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenMailClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.scan_qr_button, "method 'onScanQrClicked'");
    view7f0b0911 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanQrClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is nulled on the first call, so a second unbind fails here instead of touching
    // already cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing the listeners drops the anonymous classes' hold on target, so these views no longer
    // keep the activity reachable.
    view7f0b0099.setOnClickListener(null);
    view7f0b0099 = null;
    view7f0b0652.setOnClickListener(null);
    view7f0b0652 = null;
    view7f0b06eb.setOnClickListener(null);
    view7f0b06eb = null;
    view7f0b0911.setOnClickListener(null);
    view7f0b0911 = null;
  }
}
