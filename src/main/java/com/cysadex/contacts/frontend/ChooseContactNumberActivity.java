package com.cysadex.contacts.frontend;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;

/**
 * An activity which allows users to pick a number for some contact.  User is able to search and
 * browse their contact list, and can pick any number of any of their contacts.  Once they've done
 * so, we close the activity and relay the number back to whoever started the activity.
 */
public class ChooseContactNumberActivity extends LoggedInActivity
{
  private Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.choose_contact_number_actvity);

    toolbar = (Toolbar) findViewById(R.id.choose_number_toolbar);
    setupToolbar();

    // The fragment is added only on first creation. On recreation the fragment manager restores
    // it into the content view.
    if (savedInstanceState == null)
    {
      ChooseContactNumberFragment fragment = new ChooseContactNumberFragment();
      getSupportFragmentManager().beginTransaction()
                                 .add(R.id.content, loggedInHelper.setFragmentMailboxId(fragment), "chooseContactNumberFragment")
                                 .commit();
    }
  }

  @Override
  public boolean onSearchRequested()
  {
    // This tag must equal the one given when the fragment was added in onCreate.
    Fragment fragment =
        getSupportFragmentManager().findFragmentByTag("chooseContactNumberFragment");
    if (fragment != null)
    {
      return ((ChooseContactNumberFragment) fragment).onSearchRequested();
    }
    return super.onSearchRequested();
  }

  /**
   * Sets the toolbar as the action bar, with a tinted back arrow as its navigation icon.
   */
  private void setupToolbar()
  {
    setSupportActionBar(toolbar);

    toolbar.setTitleTextAppearance(this, R.style.toolbar_title);

    // The drawable is wrapped so the tint applies through DrawableCompat on older API levels too.
    Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
    DrawableCompat.setTint(drawable, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
    toolbar.setNavigationIcon(drawable);

    // The back arrow behaves the same as the system back button.
    toolbar.setNavigationOnClickListener(view -> onBackPressed());
  }
}
