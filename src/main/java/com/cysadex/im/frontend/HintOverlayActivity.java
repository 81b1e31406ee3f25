/*
 * Shows a one-off hint overlay. The add-contact hint depends on whether the device has a hardware
 * menu key, and on such devices the start-chat hint image is also shifted. A font from the assets
 * folder is applied to every non-button text view in the window. The "Got It" handler only
 * finishes the activity, and the dismissal analytics event is logged from onDestroy.
 */
package com.cysadex.im.frontend;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

public class HintOverlayActivity extends LoggedInActivity {
  private static final Logger sLog = new Logger(HintOverlayActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.hint_overlay);

    // A permanent menu key shows the "add via menu" hint and hides the on-screen add-contact text
    // and image; without one, the reverse happens.
    boolean hardwareMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
    findViewById(R.id.hintAddViaMenu).setVisibility(hardwareMenuKey ? View.VISIBLE : View.GONE);
    findViewById(R.id.hintAddContact).setVisibility(hardwareMenuKey ? View.GONE : View.VISIBLE);
    findViewById(R.id.imageHintAddContact).setVisibility(hardwareMenuKey ? View.GONE : View.VISIBLE);

    Typeface myFont = Typeface.createFromAsset(this.getAssets(), "ArchitectsDaughter.ttf");
    // Starting from the decor view makes the font walk cover the whole window, not only the
    // inflated layout.
    setFont((ViewGroup)getWindow().getDecorView(), myFont);

    // For phones with a hardware menu button, shift the start-chat hint image
    if (hardwareMenuKey)
    {
      sLog.d("Adjust text since has hardware menu key");

      ImageView image = (ImageView) findViewById(R.id.imageHintStartChat);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();

      // Moves the right margin onto the left and zeroes the other three margins; for example, left
      // 10 and right 20 become left 30, right 0, top 0 and bottom 0.
      int nMargin = layoutParams.leftMargin + layoutParams.rightMargin;
      layoutParams.setMargins(nMargin, 0, 0, 0);

      image.setLayoutParams(layoutParams);
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Runs on every destroy, so the event is logged whether the screen closed through the button
    // or some other way.
    sLog.user("Dismiss hint");
    AnalyticsAgent.logEvent("IM dismiss hint");
  }

  /**
   * Recurses depth-first through view groups. Button is checked explicitly because it is itself a
   * TextView and would otherwise get the hint font.
   */
  private void setFont(View view, Typeface myFont) {

    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View child = vg.getChildAt(i);
        setFont(child, myFont);
      }
    } else if ((view instanceof TextView) && !(view instanceof Button)) {
      ((TextView) view).setTypeface(myFont);
    }
  }

  public void onButtonPressed(View view) {
    sLog.user("Pressed Got It");

    // finish() leads to onDestroy, which logs the dismissal event.
    finish();
  }
}
