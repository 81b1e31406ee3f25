/*
 * Puts the answer lock screen's contact picture, contact name and initials views into its fields
 * by looking each one up by id, and sets those fields back to null on unbind.
 */
package com.cysadex.call.frontend;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AbstractAnswerCallLockScreen_ViewBinding implements Unbinder {
  private AbstractAnswerCallLockScreen target;

  @UiThread
  public AbstractAnswerCallLockScreen_ViewBinding(AbstractAnswerCallLockScreen target) {
    // Uses the window's decor view as the root, so all three views must already be in the screen's
    // layout when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AbstractAnswerCallLockScreen_ViewBinding(AbstractAnswerCallLockScreen target,
      View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.contactPicture, "field 'mImageView'", CircleImageView.class);
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.incoming_call_contact_name, "field 'mContactName'", TextView.class);
    target.mContactInitials = Utils.findRequiredViewAsType(source, R.id.single_call_contact_initials, "field 'mContactInitials'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AbstractAnswerCallLockScreen target = this.target;
    // A binding can be cleared only once, because the target is dropped just below and a second
    // unbind finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mContactName = null;
    target.mContactInitials = null;
  }
}
