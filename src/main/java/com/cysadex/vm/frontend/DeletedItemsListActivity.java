/*
 * Builds the deleted items screen: it inflates the layout, puts the toolbar in place with a title
 * and a tinted back arrow that calls onBackPressed, and on first creation puts a
 * DeletedItemsListFragment, given its mailbox id by loggedInHelper, into the fragment container.
 */
package com.cysadex.vm.frontend;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;

/**
 * This class is for the Deleted Items List screen
 */
public class DeletedItemsListActivity extends LoggedInActivity
{
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deleted_items_list_activity);

        // Set the toolbar text
        toolbar = findViewById(R.id.deleted_items_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.deleted_items_list_toolbar_title);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        Drawable upArrow =
                DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        // The arrow is wrapped by DrawableCompat before tinting so that setTint works on every
        // supported API level.
        DrawableCompat.setTint(upArrow, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // When state is being restored, the fragment manager brings back the fragment it had, so
        // replacing it again here would throw away that restored fragment.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
              .replace(R.id.deleted_items_list_fragment_container,
                       loggedInHelper.setFragmentMailboxId(new DeletedItemsListFragment()))
              .commit();
        }
    }
}
