/*
 * Connects InAudioCallActivity to its call screen layout. The constructor finds each view by id
 * and stores five of them in the activity's fields. It gives sixteen buttons a click listener that
 * calls the matching handler on the activity, and keeps those button views in this object's
 * fields. unbind() undoes this: it clears the activity's fields, removes every listener and drops
 * the stored views. So the constructor must run once the layout exists, and unbind() exactly once
 * before the activity is gone.
 */
package com.cysadex.call.frontend;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class InAudioCallActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity, or null once unbind() has run. unbind() checks it first to refuse a second
   * call.
   */
  private InAudioCallActivity target;

  /**
   * Each button that gets a listener is kept here only so that unbind() can remove the listener
   * again. The activity holds none of these references itself.
   */
  private View closeButtonView;

  private View videoButtonView;

  private View hangupButtonView;

  private View closeKeypadButtonView;

  private View keypadButtonView;

  private View meetingButtonView;

  private View completeTransferButtonView;

  private View addTransferButtonView;

  private View mergeCallsButtonView;

  private View holdButtonView;

  private View moreButtonView;

  private View muteButtonView;

  private View speakerButtonView;

  private View audioRouteButtonView;

  private View swapCallButtonView;

  private View switchButtonView;

  private View favoritesButtonView;

  @UiThread
  public InAudioCallActivity_ViewBinding(InAudioCallActivity target) {
    // The lookups search the whole window, starting at the decor view. The activity must already
    // have set its content view, or the first required lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InAudioCallActivity_ViewBinding(final InAudioCallActivity target, View source) {
    this.target = target;

    // One local is reused for each button in turn, because each field and listener is set before
    // the next lookup replaces it.
    View view;
    // downArrow is only stored on the activity; it gets no click listener, so it has no field here
    // and unbind() only nulls the activity's field.
    target.downArrow = Utils.findRequiredViewAsType(source, R.id.in_video_arrow_downward, "field 'downArrow'", ImageView.class);
    // Utils.findRequiredView throws an IllegalStateException if the id is not in the layout. The
    // quoted description names the field and method in that message.
    view = Utils.findRequiredView(source, R.id.muteButton, "field 'muteButton' and method 'onMuteClicked'");
    // The same view is cast to TwoStateButton, and the cast fails with a named error if the layout
    // uses another type. It is then both stored on the activity and kept here for its listener.
    target.muteButton = Utils.castView(view, R.id.muteButton, "field 'muteButton'", TwoStateButton.class);
    muteButtonView = view;
    // A DebouncingOnClickListener passes a tap on only when no other debounced tap is pending. So
    // a quick double tap, or taps on two buttons at once, call one handler rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.speakerButton, "field 'speakerButton' and method 'onSpeakerClicked'");
    target.speakerButton = Utils.castView(view, R.id.speakerButton, "field 'speakerButton'", TwoStateButton.class);
    speakerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.holdButton, "field 'holdButton' and method 'onHoldClicked'");
    target.holdButton = Utils.castView(view, R.id.holdButton, "field 'holdButton'", TwoStateButton.class);
    holdButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHoldClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.meetingButton, "field 'meetingButton' and method 'onMeetingClicked'");
    target.meetingButton = Utils.castView(view, R.id.meetingButton, "field 'meetingButton'", Button.class);
    meetingButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMeetingClicked();
      }
    });
    // From here on, the buttons only get a listener. The activity keeps no field for them, so
    // unbind() only clears the references held here.
    view = Utils.findRequiredView(source, R.id.close_button, "method 'onCloseButtonPressed'");
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseButtonPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoButton, "method 'onVideoClicked'");
    videoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hangupButton, "method 'onHangupClicked'");
    hangupButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangupClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_keypad_button, "method 'onHideKeypadClicked'");
    closeKeypadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onHideKeypadClicked is the only handler in this class that is given the clicked view.
        target.onHideKeypadClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.keypadButton, "method 'onKeypadClicked'");
    keypadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeypadClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.completeTransferButton, "method 'onCompleteTransferClicked'");
    completeTransferButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompleteTransferClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.addTransferButton, "method 'onAddCallClicked'");
    addTransferButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.mergeCallsButton, "method 'onMergeCallClicked'");
    mergeCallsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMergeCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.moreButton, "method 'onMoreClicked'");
    moreButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.audioRouteButton, "method 'onAudioRouteClicked'");
    audioRouteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAudioRouteClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.swapCallButton, "method 'onSwapCall'");
    swapCallButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwapCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchButton, "method 'onSwitchClicked'");
    switchButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.favoritesButton, "method 'onFavsClicked'");
    favoritesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavsClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InAudioCallActivity target = this.target;
    // Nulling target before the rest of the cleanup means a second unbind() throws instead of
    // dereferencing views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // These are the five fields that the constructor set on the activity, so the activity no
    // longer holds views from the layout.
    target.downArrow = null;
    target.muteButton = null;
    target.speakerButton = null;
    target.holdButton = null;
    target.meetingButton = null;

    // Each listener is an inner class that holds the activity. Removing it stops a view that lives
    // on from keeping the activity alive; the stored view is then dropped as well.
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    videoButtonView.setOnClickListener(null);
    videoButtonView = null;
    hangupButtonView.setOnClickListener(null);
    hangupButtonView = null;
    closeKeypadButtonView.setOnClickListener(null);
    closeKeypadButtonView = null;
    keypadButtonView.setOnClickListener(null);
    keypadButtonView = null;
    meetingButtonView.setOnClickListener(null);
    meetingButtonView = null;
    completeTransferButtonView.setOnClickListener(null);
    completeTransferButtonView = null;
    addTransferButtonView.setOnClickListener(null);
    addTransferButtonView = null;
    mergeCallsButtonView.setOnClickListener(null);
    mergeCallsButtonView = null;
    holdButtonView.setOnClickListener(null);
    holdButtonView = null;
    moreButtonView.setOnClickListener(null);
    moreButtonView = null;
    muteButtonView.setOnClickListener(null);
    muteButtonView = null;
    speakerButtonView.setOnClickListener(null);
    speakerButtonView = null;
    audioRouteButtonView.setOnClickListener(null);
    audioRouteButtonView = null;
    swapCallButtonView.setOnClickListener(null);
    swapCallButtonView = null;
    switchButtonView.setOnClickListener(null);
    switchButtonView = null;
    favoritesButtonView.setOnClickListener(null);
    favoritesButtonView = null;
  }
}
