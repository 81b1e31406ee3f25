/*
 * Applies optional brand colors to an AHBottomNavigation bar by looking up resources by name, at
 * run time, in the app's package. getIdentifier returns 0 for a missing name, so each color is
 * applied only when its named resource exists. brandBottomNavigationItemColor sets the background,
 * accent and inactive colors. brandBottomNavigationItemTextColor walks the bar's current item
 * views and paints every title in the inactive color, but only when a named bool resource is true
 * and an inactive color is defined.
 */
package com.cysadex.main.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.cysadex.cp.Gamma.R;

public class BottomNavigationBranding {

    private final Context mContext;
    private final AHBottomNavigation mBottomNavigation;
    
    /**
     * Resource type names passed to getIdentifier.
     */
    public static final String RESOURCES_COLOR = "color";
    public static final String RESOURCES_BOOL = "bool";

    /**
     * Resource names looked up in the app package; the last one is looked up as a bool resource,
     * not as a color.
     */
    public static final String BRAND_TAB_BAR_BACKGROUND_COLOR = "BRAND_TAB_BAR_BACKGROUND_COLOR";
    public static final String BRAND_TAB_BAR_ACTIVE_ITEM_COLOR = "BRAND_TAB_BAR_ACTIVE_ITEM_COLOR";
    public static final String BRAND_TAB_BAR_INACTIVE_ITEM_COLOR = "BRAND_TAB_BAR_INACTIVE_ITEM_COLOR";
    public static final String BRAND_LOCK_TAB_BAR_ITEM_TEXT_COLOR = "BRAND_LOCK_TAB_BAR_ITEM_TEXT_COLOR";

    public BottomNavigationBranding(final Context context,
                                    final AHBottomNavigation bottomNavigation) {
        this.mContext = context;
        this.mBottomNavigation = bottomNavigation;
    }
    
    /**
     * Returns the color resource id, not the color value, or 0 when the package has no color of
     * that name.
     */
    private int getBottomNavigationBackgroundColor() {
        return mContext.getResources().getIdentifier(BRAND_TAB_BAR_BACKGROUND_COLOR, RESOURCES_COLOR, mContext.getPackageName());
    }

    private int getBottomNavigationItemActiveColor() {
        return mContext.getResources().getIdentifier(BRAND_TAB_BAR_ACTIVE_ITEM_COLOR, RESOURCES_COLOR, mContext.getPackageName());
    }

    private int getBottomNavigationItemInactiveColor() {
        return mContext.getResources().getIdentifier(BRAND_TAB_BAR_INACTIVE_ITEM_COLOR, RESOURCES_COLOR, mContext.getPackageName());
    }

    private int getLockBottomNavigationItemTextColor() {
        return mContext.getResources().getIdentifier(BRAND_LOCK_TAB_BAR_ITEM_TEXT_COLOR, RESOURCES_BOOL, mContext.getPackageName());
    }

    /**
     * A positive id means the resource exists; the 0 from getIdentifier means it does not.
     */
    public boolean shouldBrandBottomNavigationItemBackground() {
        return getBottomNavigationBackgroundColor() > 0;
    }

    public boolean shouldBrandBottomNavigationItemActiveColor() {
        return getBottomNavigationItemActiveColor() > 0;
    }

    public boolean shouldBrandBottomNavigationItemInactiveColor() {
        return getBottomNavigationItemInactiveColor() > 0;
    }

    /**
     * True only when the bool resource exists, is set to true, and an inactive color is defined,
     * since the titles are painted with that color.
     */
    public boolean shouldLockBottomNavigationItemTextColor() {
        final int lockBottomNavigationItemTextColor = getLockBottomNavigationItemTextColor();
        boolean shouldLockBottomNavigationItemTextColor = false;

        if(lockBottomNavigationItemTextColor > 0) {
            shouldLockBottomNavigationItemTextColor = mContext.getResources().getBoolean(lockBottomNavigationItemTextColor);
        }

        return shouldLockBottomNavigationItemTextColor && shouldBrandBottomNavigationItemInactiveColor();
    }

    /**
     * Each of the three settings is independent; a missing resource leaves that setting of the bar
     * untouched.
     */
    public void brandBottomNavigationItemColor() {
        if(shouldBrandBottomNavigationItemBackground()) {
            mBottomNavigation.setDefaultBackgroundColor(
                    ContextCompat.getColor(mContext, getBottomNavigationBackgroundColor()));
        }
        
        if(shouldBrandBottomNavigationItemActiveColor()) {
            mBottomNavigation.setAccentColor(
                    ContextCompat.getColor(mContext, getBottomNavigationItemActiveColor()));
        }

        if(shouldBrandBottomNavigationItemInactiveColor()) {
            mBottomNavigation.setInactiveColor(
                    ContextCompat.getColor(mContext, getBottomNavigationItemInactiveColor()));
        }
    }

    public void brandBottomNavigationItemTextColor() {
        if(shouldLockBottomNavigationItemTextColor()) {
            int itemPosition = 0;
            // Walks positions from 0 until getViewAtPosition returns null, so the loop ends after
            // the last item view; if no item views exist yet, nothing is painted.
            while(true) {
                final View navigationItemView = mBottomNavigation.getViewAtPosition(itemPosition++);

                if(navigationItemView == null) {
                    return;
                }
                // Each item view must contain a TextView with this id, because the result is used
                // without a null check.
                final TextView itemTitleTextView = navigationItemView.findViewById(R.id.bottom_navigation_item_title);
                itemTitleTextView.setTextColor(
                        ContextCompat.getColor(mContext, getBottomNavigationItemInactiveColor()));
            }
        }
    }
}
