package com.cysadex.common.frontend;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cysadex.cp.Gamma.R;
import com.cysadex.util.ResourceUtils;

import java.util.Set;

public class FrontendUtils {
    private FrontendUtils() {
        // This is a collection of static functions, so we shouldn't instantiate an object.
    }
    /**
     * Tints the menu icons in a menu with the brand icon tint colour.  Icons whose
     * resource names are listed in {@code R.array.BRAND_SWITCHED_RESOURCES} are left as
     * they are.
     */
    public static void tintMenuItems(Context context, Menu menu) {
        // An empty menu returns before the resource list is loaded.
        if (menu.size() == 0) {
            return;
        }
        Set<String> switchedResources = ResourceUtils.getStringsFromResources(
                context, R.array.BRAND_SWITCHED_RESOURCES);
        for (int i = 0 ; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null && item.getIcon() != null) {
                String name = ResourceUtils.getMenuItemResourceName(item.getItemId());
                // Items whose ID has no resource name, or whose name is in the switched list, keep
                // their own colours.
                if (name != null) {
                    if (!switchedResources.contains(name)) {
                        DrawableCompat.setTint(item.getIcon(),
                                ContextCompat.getColor(context, R.color.BRAND_ICON_TINT_INVERT));
                    }
                }
            }
        }
    }

    /**
     * Hide the soft keyboard.
     * @param activity the activity from which we're hiding the keyboard.
     */
    public static void hideSoftKeyboard(Activity activity) {
        // With no focused view, there is no window token and nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hide the dummy menu item (with id {@code android.R.id.empty}), if the menu has one.
     */
    public static void hideDummyMenuItem(Menu menu) {
        MenuItem item = menu.findItem(android.R.id.empty);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Register for a context menu to be shown when a short press is detected on a View.
     * @param view the View on which a short click shows the context menu.
     */
    public static void registerForContextMenuOnShortClick(View view) {
        // One instance handles both events so that onClick can see the coordinates onTouch saved.
        OnTouchOrClickListener listener = new OnTouchOrClickListener();
        // Record touch coordinates so the context menu can be shown where the user tapped
        view.setOnTouchListener(listener);
        view.setOnClickListener(listener);
    }

    /**
     * Implements the View.OnTouchListener and View.OnClickListener interfaces.
     *
     */
    private static class OnTouchOrClickListener
            implements View.OnTouchListener, View.OnClickListener {

        private float mLastTouchEventXCoordinate;
        private float mLastTouchEventYCoordinate;

        /**
         * Fires when the user touches the view. Just save the coordinates and forward.
         */
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Only the press-down position is recorded. It is relative to the view.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mLastTouchEventXCoordinate = e.getX();
                mLastTouchEventYCoordinate = e.getY();
            }
            // Returning false lets the touch go on to normal click handling, so onClick still
            // fires.
            return false;
        }

        /**
         * Fires when the user taps the view. Display the context menu at the last touch
         * position where the platform supports it.
         * @param v the View being tapped
         */
        @Override
        public void onClick(View v) {
            // showContextMenu(x, y) is only available from API 24, so older versions fall back to
            // the default position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.showContextMenu(mLastTouchEventXCoordinate, mLastTouchEventYCoordinate);
            } else {
                v.showContextMenu();
            }
        }
    }
}
