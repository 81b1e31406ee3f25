/*
 * Binds the toolbar from the layout into VideoViewerActivity's field by its id.
 * Utils.findRequiredViewAsType fails when that view is missing or has the wrong type.
 */
package com.cysadex.vm.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class VideoViewerActivity_ViewBinding implements Unbinder {
  private VideoViewerActivity target;

  @UiThread
  public VideoViewerActivity_ViewBinding(VideoViewerActivity target) {
    // With no source view given, the activity's window decor view is used as the root to search.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoViewerActivity_ViewBinding(VideoViewerActivity target, View source) {
    this.target = target;

    target.videomailToolbar = Utils.findRequiredViewAsType(source, R.id.videomail_toolbar, "field 'videomailToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoViewerActivity target = this.target;
    // A second call to unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videomailToolbar = null;
  }
}
