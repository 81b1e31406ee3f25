/*
 * Fills the activity's tab layout and view pager fields with views looked up by id, and clears
 * them again on unbind. The one-argument constructor searches the activity window's decor view, so
 * it must run after the content view is set.
 */
package com.cysadex.meeting.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.cysadex.cp.Gamma.R;

public class InviteMeetingParticipantsActivity_ViewBinding implements Unbinder {
  private InviteMeetingParticipantsActivity target;

  @UiThread
  public InviteMeetingParticipantsActivity_ViewBinding(
      InviteMeetingParticipantsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InviteMeetingParticipantsActivity_ViewBinding(
      InviteMeetingParticipantsActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing view or wrong type fails here rather than leaving a null
    // field.
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.meetings_screen_tabs, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.meetings_screen_view_pager, "field 'viewPager'", MeetingInviteViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteMeetingParticipantsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind call throw instead of nulling fields twice.
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
  }
}
