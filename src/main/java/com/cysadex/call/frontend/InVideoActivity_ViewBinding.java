/*
 * Connects InVideoActivity's video call layout to the activity's handlers. The constructor looks
 * up twelve buttons by id, gives each a click listener that calls a handler on the activity, and
 * keeps the button views in this object. Unlike the audio screen's binding, it sets no fields on
 * the activity. unbind() removes every listener and drops the views, and may run only once.
 */
package com.cysadex.call.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class InVideoActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(); unbind() checks it to detect a repeated call.
   */
  private InVideoActivity target;

  private View meetingButtonView;

  private View muteButtonView;

  private View speakerButtonView;

  private View changeAudioRouteButtonView;

  private View sendVideoButtonView;

  private View pressToSendView;

  private View inVideoMoreButtonView;

  private View flipCameraButtonView;

  private View downArrowInVideoCallView;

  private View keypadButtonView;

  private View hideKeypadButtonView;

  private View endButtonView;

  @UiThread
  public InVideoActivity_ViewBinding(InVideoActivity target) {
    // The search root is the window's decor view, so the activity's layout must be in place or the
    // required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InVideoActivity_ViewBinding(final InVideoActivity target, View source) {
    this.target = target;

    View view;
    // Each button is only looked up and given a listener; the view is kept here just so unbind()
    // can remove that listener.
    view = Utils.findRequiredView(source, R.id.meeting_button, "method 'onMeetingClicked'");
    meetingButtonView = view;
    // The debouncing listener lets a tap through only when no other debounced tap is still
    // pending, so a rapid second tap is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Some handlers are given the clicked view and others take no argument, matching each
        // handler the activity declares.
        target.onMeetingClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.mute_button, "method 'onMuteClicked'");
    muteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.speaker_button, "method 'onSpeakerClicked'");
    speakerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.change_audio_route_button, "method 'onAudioRouteClicked'");
    changeAudioRouteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAudioRouteClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sendVideoButton, "method 'onVideoButtonClicked'");
    sendVideoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.pressToSend, "method 'onVideoTextClicked'");
    pressToSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoTextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.in_video_more_button, "method 'onMoreClicked'");
    inVideoMoreButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.flip_camera_button, "method 'onCameraClicked'");
    flipCameraButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.downArrowInVideoCall, "method 'onDownArrowInVideoCallClicked'");
    downArrowInVideoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownArrowInVideoCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.keypad_button, "method 'onKeypadClicked'");
    keypadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeypadClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hide_keypad_button, "method 'onHideKeypadClicked'");
    hideKeypadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHideKeypadClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.end_button, "method 'onHangupClicked'");
    endButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangupClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InVideoActivity target = this.target;
    // A second unbind() fails here with an IllegalStateException, before any of the already-null
    // views would be used.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Removing each listener breaks the link from the view to the activity that the listener's
    // inner class holds; the view reference is then cleared too.
    meetingButtonView.setOnClickListener(null);
    meetingButtonView = null;
    muteButtonView.setOnClickListener(null);
    muteButtonView = null;
    speakerButtonView.setOnClickListener(null);
    speakerButtonView = null;
    changeAudioRouteButtonView.setOnClickListener(null);
    changeAudioRouteButtonView = null;
    sendVideoButtonView.setOnClickListener(null);
    sendVideoButtonView = null;
    pressToSendView.setOnClickListener(null);
    pressToSendView = null;
    inVideoMoreButtonView.setOnClickListener(null);
    inVideoMoreButtonView = null;
    flipCameraButtonView.setOnClickListener(null);
    flipCameraButtonView = null;
    downArrowInVideoCallView.setOnClickListener(null);
    downArrowInVideoCallView = null;
    keypadButtonView.setOnClickListener(null);
    keypadButtonView = null;
    hideKeypadButtonView.setOnClickListener(null);
    hideKeypadButtonView = null;
    endButtonView.setOnClickListener(null);
    endButtonView = null;
  }
}
