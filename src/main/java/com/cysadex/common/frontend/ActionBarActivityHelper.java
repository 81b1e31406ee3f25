package com.cysadex.common.frontend;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.frontend.IMActivity;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.login.frontend.TermsActivity;

import org.koin.java.KoinJavaComponent;

/**
 * This handles configuration for an activity that uses an action bar.
 *
 * You typically want to create one of these from within your activity in {@code onCreate()}.
 * You then have to forward a number of method calls and events from your activity to the
 * object of this class.  Currently these methods and events are
 * <ul>
 * <li>{@link #onActionBarBackPressed}
 * <li>{@link #onResume}
 * <li>{@link #onPause}
 * </ul>
 * On creation it sets the action bar title from the activity's manifest entry and hides
 * the back arrow when the activity is the last one in the stack.
 */
public class ActionBarActivityHelper {

    private final Activity mActivity;
    private View mCustomView;
    private final Logger mLog;
    private final String mColorString;
    private boolean mIsPaused;

    /**
     * Create a handler for an activity's action bar.  This finds the action bar title and
     * sets it from the activity's manifest entry if appropriate.  You should always create
     * this if your activity will be using an action bar.
     */
    public ActionBarActivityHelper(Activity activity) {
        this.mActivity = activity;
        this.mLog = new Logger(activity.getClass());
        // Pads and then keeps the last six hex digits, which drops the alpha byte. For example,
        // 0xFF336699 becomes "00000ff336699" and then "336699", and 0x000000FF becomes "00000ff"
        // and then "0000ff".
        String colorString = "00000" + Integer.toHexString(
                ContextCompat.getColor(mActivity, R.color.titletextcolor));
        mColorString = colorString.substring(colorString.length() - 6);

        // Set the default activity title.
        setDefaultTitle();
    }

    /**
     * Call this whenever the Back button on the action bar has been pressed.  It is
     * ignored while the activity is paused.
     */
    public void onActionBarBackPressed() {
        // Presses that arrive between onPause() and onResume() are dropped.
        if (!mIsPaused) {
            mLog.user("Pressed back on action bar");
            mActivity.onBackPressed();
        }
    }

    /**
     * Call this from the Activity's onResume().
     */
    public void onResume() {
        mIsPaused = false;
    }

    /**
     * Call this from the Activity's onPause().
     */
    public void onPause() {
        mIsPaused = true;
    }

    /**
     * Set the activity's title and decide whether to hide the back arrow.
     */
    private void setDefaultTitle() {
        // Set up the action bar title, using the label from the activity's manifest entry
        int labelId = 0;
        TextView titleView = getActionBarTitleView();
        // The title is only set when the action bar has a custom view with a title view.
        if (titleView != null) {
            try {
                PackageManager pm = mActivity.getPackageManager();
                ActivityInfo info = pm.getActivityInfo(mActivity.getComponentName(), 0);
                // The manifest description is used in preference to the label.
                if (info.descriptionRes != 0) {
                    labelId = info.descriptionRes;
                } else if (info.labelRes != 0) {
                    labelId = info.labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // We can't find labels from the manifest, so pass
                mLog.exception("Exception getting activity label", e);
            }
            if (labelId != 0) {
                // The label is formatted with the brand name as its argument, so it may contain a
                // placeholder for it.
                setTitle(mActivity.getString(labelId, mActivity.getString(R.string.BRAND_NAME)));
            }
        }

        // Get the intent that launched this activity.
        Intent threadIntent = mActivity.getIntent();

        // Hide the back arrow in the action bar if we're at the root of the task.
        boolean hideBackArrow = true;
        // The IsFirstActivity extra defaults to false and the rules differ by activity type.
        if (mActivity instanceof LoginActivity) {
            // Hide the arrow on login only if we've logged in before and meetings aren't allowed
            hideBackArrow =
                    (Constants.getBoolean(mActivity, "com.cysadex.cp.Gamma.HasLoggedIn", false) &&
                            (!(KoinJavaComponent.get(BrandingUtils.class).isAccessionMeetingAllowed())));
        } else if (mActivity instanceof TermsActivity) {
            // Show the arrow only if it was launched from settings
            hideBackArrow = !(threadIntent.getBooleanExtra("LaunchedFromSettings", true) &&
                    !threadIntent.getBooleanExtra(
                            "com.cysadex.cp.Gamma.IsFirstActivity",
                            false));
        } else {
            // If the extra is missing, the arrow stays visible.
            hideBackArrow = threadIntent.getBooleanExtra("com.cysadex.cp.Gamma.IsFirstActivity", false);
        }

        // Only hide the back arrow if this is the last activity in the stack
        if (hideBackArrow) {
            mLog.i("This is the last activity in the stack - hide back arrow");
            hideBackArrow();
        }
    }

    /**
     * Find the title view in the action bar's custom view, if there is one.
     */
    public TextView getActionBarTitleView() {
        // This has the side effect of caching mCustomView. hideBackArrow() does nothing until this
        // has run, which is why setDefaultTitle() calls it first.
        TextView titleView = null;

        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            mCustomView = actionBar.getCustomView();
            if (mCustomView != null) {
                mLog.d("Found activity title in action bar");
                titleView = (TextView) mCustomView.findViewById(com.autofit.et.lib.R.id.action_bar_title);
            }

            // IM activities remove the back arrow from the layout entirely.
            if (mActivity instanceof IMActivity) {
                hideBackArrow(View.GONE);
            }
        }

        return titleView;
    }

    /**
     * Hide the back arrow in the action bar for an activity where the back arrow has no
     * meaning.
     */
    void hideBackArrow() {
        hideBackArrow(View.INVISIBLE);
    }

    /**
     * Hides or hides and removes from layout the back arrow in the action bar as indicated.
     */
    void hideBackArrow(int visibility) {
        // This is a no-op until getActionBarTitleView() has found a custom view.
        if (mCustomView != null) {
            View arrow = mCustomView.findViewById(R.id.action_bar_back_arrow);
            if (arrow != null) {
                arrow.setVisibility(visibility);
            }

            // Disable clicks on the action bar container unless the arrow has been removed
            // from the layout.
            if (visibility != View.GONE) {
                View container = mCustomView.findViewById(com.autofit.et.lib.R.id.action_bar_container);
                if (container != null) {
                    container.setClickable(false);
                }
            }
        }
    }

    /**
     * Set the title shown in the action bar, in the title text colour.
     */
    public void setTitle(CharSequence title) {
        // The title view is looked up again on every call.
        TextView titleView = getActionBarTitleView();
        if (titleView != null) {
            // The title is placed inside HTML markup and parsed, so any markup in the title text
            // is interpreted too.
            titleView.setText(HtmlCompat.fromHtml("<font color='#" + mColorString + "'>" +
                    title + "</font>"));
        }
    }

    /**
     * Set the title shown in the action bar from a string resource.
     */
    public void setTitle(int titleId) {
        setTitle(mActivity.getString(titleId));
    }
}
