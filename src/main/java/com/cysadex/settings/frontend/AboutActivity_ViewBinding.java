package com.cysadex.settings.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

/**
 * Sets and clears the toolbar field on AboutActivity and sends clicks on the feedback view to it.
 * Each binding can be cleared only once.
 */
public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View view_aboutSendFeedback;

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    target.aboutToolbar = Utils.findRequiredViewAsType(source, R.id.aboutToolbar, "field 'aboutToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.aboutSendFeedback, "method 'onSendFeedbackClicked'");
    view_aboutSendFeedback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendFeedbackClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutActivity target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aboutToolbar = null;

    view_aboutSendFeedback.setOnClickListener(null);
    view_aboutSendFeedback = null;
  }
}
