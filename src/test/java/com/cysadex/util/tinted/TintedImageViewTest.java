/*
 * Sets two drawables on TintedImageView instances and checks that tab_chat gets a color filter
 * while in_app_logo is left with none.
 */
package com.cysadex.util.tinted;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cysadex.cp.Gamma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Icons take the brand tint unless their drawable is named in BRAND_SWITCHED_RESOURCES.
 */
@RunWith(RobolectricTestRunner.class)
public class TintedImageViewTest {

  @Test
  public void tintsIconsButNotTheBrandSwitchedOnes() {
    Context context = RuntimeEnvironment.getApplication();

    // Each drawable gets its own new view, so a filter set on the first cannot carry over to the
    // second.
    TintedImageView tab = new TintedImageView(context);
    tab.setImageResource(R.drawable.tab_chat);
    assertNotNull(tab.getColorFilter());

    TintedImageView logo = new TintedImageView(context);
    logo.setImageResource(R.drawable.in_app_logo);
    assertNull(logo.getColorFilter());
  }
}
