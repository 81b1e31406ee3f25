/*
 * Static helpers that start the app's screens and remember the last tab. The main screen class
 * comes from getMainUIClass, which checks a branding flag and then a stored preference. Launches
 * go through showWithExtras, which always adds a mailbox id. There are also helpers that ask the
 * service to return to the current call and that open call pull, and the default tab is stored in
 * preferences by its enum name.
 */
package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.calljump.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

/**
 * Handles general primary UI manipulation
 */
public class PrimaryUIManager {

    private PrimaryUIManager()
    {
        // Private constructor to ensure no instantiation of this class
    }

    /**
     * The tab is stored as a Serializable extra under the TabId key, and a positive reorderToFront
     * brings an existing instance forward instead of starting a new one.
     */
    public static void showTab(final Activity parent,
                               final TabEnum tab,
                               long accountId,
                               int reorderToFront)
    {
        Bundle extras = new Bundle();
        extras.putSerializable(
                "com.cysadex.cp.Gamma.TabId", tab);

        Class<?> mainUiClass = getMainUIClass(parent);

        showWithExtras(parent,
                mainUiClass,
                extras,
                accountId,
                reorderToFront);
    }

    private static void showWithExtras(final Activity parent,
                                       final Class<?> nextActivityClass,
                                       Bundle extras,
                                       long accountId,
                                       int reorderToFront)
    {
        Intent intent = new Intent(parent, nextActivityClass);

        if (extras != null)
        {
            intent.putExtras(extras);
        }

        // Always added; showUI passes -1L when no account applies.
        intent.putExtra("com.cysadex.cp.Gamma.MailboxId", accountId);

        // Any value above zero adds the flag, and zero or below starts the activity normally.
        if (reorderToFront > 0)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        parent.startActivity(intent);
    }

    public static void showDefaultUI(final Activity parent, long accountId)
    {
        showWithExtras(parent, getMainUIClass(parent), null, accountId, 0);
    }

    public static void showUI(final Activity parent,
                              final Class<?> nextActivityClass,
                              int reorderToFront)
    {
        showWithExtras(parent, nextActivityClass, null, -1L, reorderToFront);
    }

    /**
     * Return the class of the main UI to launch
     * @param context Context for reading shared preferences
     */
    public static Class<?> getMainUIClass(final Context context) {
        Class<?> clazz;

        sLog.i("Getting main UI class");

        // VoWiFi-only branding wins over the standalone meeting preference, and MainActivity is
        // used only when neither applies.
        if (BrandingUtils.isVoWiFiOnlyClient())
        {
            clazz = StandaloneSettingsActivity.class;
        }
        else if (Constants.getBoolean(context,
                "standalone accession meeting",
                false))
        {
            clazz = StandaloneMeetingActivity.class;
        }
        else
        {
            clazz = MainActivity.class;
        }

        sLog.i("Returning main UI class as " + clazz);

        return clazz;
    }

    public static void returnToCurrentCall(final Activity parent)
    {
        // The extra's value is the request time in milliseconds.
        parent.startService(new Intent(parent, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.call.action.RETURN_TO_CALL")
                .putExtra("com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL", System.currentTimeMillis()));
    }

    public static void pullCall(final Activity owner,
                                final long accountId,
                                final CallStatus call)
    {
        Intent intent = new Intent(owner, CallPullActivity.class);
        intent.putExtra("com.cysadex.cp.Gamma.MailboxId", accountId)
              .putExtra("com.cysadex.cp.Gamma.CallStatus", call);
        owner.startActivity(intent);
    }

    private static final String CURRENT_TAB_KEY = "current_tab";
    private final static Logger sLog = new Logger(PrimaryUIManager.class);

    public static void clearDefaultTab(Context context) {
        Constants.remove(context, CURRENT_TAB_KEY);
    }

    public static void saveDefaultTab(Context context, TabEnum tab) {
        // Stored by enum name, so getDefaultTab can rebuild the constant with valueOf.
        Constants.putString(context, CURRENT_TAB_KEY, tab.name());
    }

    public static TabEnum getDefaultTab(Context context) {
        String tabName = Constants.getString(context, CURRENT_TAB_KEY, null);
        TabEnum tab = null;
        if (tabName != null)
        {
            sLog.d("Using saved tab: ", tabName);
            // valueOf throws IllegalArgumentException if the stored name matches no TabEnum
            // constant; with no stored name the result is null.
            tab = TabEnum.valueOf(tabName);
        }

        return tab;
    }
}
