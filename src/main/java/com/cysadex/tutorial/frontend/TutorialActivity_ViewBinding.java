/*
 * Binds TutorialActivity's close button as a field and as the trigger of finishTutorials, then
 * undoes both in unbind, which throws on a second call.
 */
package com.cysadex.tutorial.frontend;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity target;

  private View finishTutorialsView;

  @UiThread
  public TutorialActivity_ViewBinding(TutorialActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TutorialActivity_ViewBinding(final TutorialActivity target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler. The view is found once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.tutorial_close_button, "field 'tutorialCloseButton' and method 'finishTutorials'");
    // castView fails with an error naming the field if the view is not a TextView.
    target.tutorialCloseButton = Utils.castView(view, R.id.tutorial_close_button, "field 'tutorialCloseButton'", TextView.class);
    finishTutorialsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishTutorials();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialActivity target = this.target;
    // After the first unbind the target is null, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tutorialCloseButton = null;

    finishTutorialsView.setOnClickListener(null);
    finishTutorialsView = null;
  }
}
