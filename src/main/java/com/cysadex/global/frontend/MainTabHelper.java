/*
 * Runs the startup, lifecycle and logout checks for the main tabbed screen, building on TabHelper
 * and receiving CDAP branding results. In onCreate it shows any error passed in the launching
 * intent, starts a captive-portal check when that extra is present and warns about the wifi sleep
 * policy. It then offers the overlay-permission popup and, if that popup is not shown, moves
 * straight to the battery-optimization request. onResume rechecks recent critical errors, pending
 * terms, branding and user presence. Static flags keep the wifi and battery warnings to one
 * showing while the process lives, and a static flag set by the overlay popup makes the next
 * onResume continue to the battery check. Logout can pass through an OTP confirmation and a
 * handoff of the default SMS role, and is refused while a call or meeting is active.
 */
package com.cysadex.global.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cdap.CDAPResultListener;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.compat.Compat;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.App;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.max.overlay.OverlayUtils;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.settings.frontend.SendLogActivity;
import com.cysadex.util.StartupTracker;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.CaptivePortalChecker;
import com.cysadex.vm.interfaces.MessagesColumns;

import org.koin.java.KoinJavaComponent;

@Deprecated
public class MainTabHelper
    extends TabHelper
    implements CDAPResultListener
{
    // Classes
    public static class AppNotAllowedDialogFragment extends
            AccessionDialogFragment {
        /**
         * Argument keys under which newInstance stores the dialog inputs, so onCreateDialog reads
         * them back from the fragment arguments rather than from fields.
         */
        private static final String ERROR_MESSAGE_KEY = "ERROR_MESSAGE";
        private static final String UPGRADE_KEY = "UPGRADE";
        private static final String TITLE_RES_KEY = "TITLE_RES";
        /**
         * Static, so every instance of this fragment calls removeAccount on the helper passed to
         * the most recent newInstance call.
         */
        private static MainTabHelper sHelper;

        /**
         * Packs the message, the upgradeable flag and the title resource into the arguments, and
         * records the helper in the static field before returning the fragment.
         */
        public static AppNotAllowedDialogFragment newInstance(String errorMessage,
                                                              boolean upgradeable,
                                                              int titleRes, MainTabHelper helper) {
            sHelper = helper;
            AppNotAllowedDialogFragment newFragment = new AppNotAllowedDialogFragment();
            Bundle args = new Bundle();
            args.putString(ERROR_MESSAGE_KEY, errorMessage);
            args.putBoolean(UPGRADE_KEY, upgradeable);
            args.putInt(TITLE_RES_KEY, titleRes);
            newFragment.setArguments(args);
            return newFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            Bundle args = getArguments();
            final String errorMessage = args.getString(ERROR_MESSAGE_KEY);
            final boolean upgradeable = args.getBoolean(UPGRADE_KEY);
            int titleRes = args.getInt(TITLE_RES_KEY);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(titleRes);
            builder.setMessage(errorMessage);

            // Not cancelable, so the user must press a button, and both buttons remove the account
            // and finish the activity.
            builder.setCancelable(false);
            builder.setIcon(R.drawable.alert_dialog_icon);
            AnalyticsAgent.logEvent("User booted", "Reason", errorMessage);

            final String upgradeUrl = KoinJavaComponent.get(BrandingUtils.class).getUpgradeUrl();

            // The upgrade button needs both a branding upgrade URL and an upgradeable caller;
            // onTabsDetermined passes true only in the zero-tabs case, never for a stored server
            // error.
            if (upgradeUrl != null && upgradeable)
            {
                sLog.d("Upgrade URL present - display upgrade button");
                builder.setNeutralButton(
                        R.string.login_upgrade,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                sLog.user("Clicked upgrade button");
                                // Opens the upgrade URL in a viewer, then removes the account and
                                // finishes the screen so the user cannot stay in the app.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(upgradeUrl));
                                startActivity(intent);
                                sHelper.removeAccount();
                                getActivity().finish();
                                // Clearing the stored message stops onTabsDetermined from raising
                                // this dialog again on the next launch.
                                Constants.remove(getActivity(),
                                        "com.cysadex.cp.Gamma.ErrorMessage");
                            }
                        });
            }

            builder.setPositiveButton(
                    R.string.global_OK,
                    new DialogInterface.OnClickListener() {
                        // Finishes, removes the account and relaunches the splash screen with the
                        // ForceAddAccount extra set to true, then clears the stored error message
                        // as the upgrade path does.
                        public void onClick(DialogInterface dialog, int which) {
                            sLog.user("Clicked OK");
                            getActivity().finish();
                            sHelper.removeAccount();
                            Intent intent = new Intent(getActivity(),
                                    SplashScreenActivity.class);
                            intent.putExtra("com.cysadex.cp.Gamma.ForceAddAccount", true);
                            startActivity(intent);
                            Constants.remove(getActivity(),
                                    "com.cysadex.cp.Gamma.ErrorMessage");
                        }
                    });

            return builder.create();
        }
    }

    // Constants.
    private static final int CANCEL_DEFAULT_SMS = 1;

    // Constants.
    /** Time period for which to check whether a critical error has occurred. */
    private static final long CRITICAL_ERROR_DIAGS_INTERVAL = 5 * 60 * 1000;

    // Static members.
    private final static Logger sLog = new Logger(MainTabHelper.class);
    /**
     * Static flags outlive this helper, so once set the matching warning is skipped for every
     * later helper in the same process.
     */
    private static boolean sShownWifiDialog = false;
    private static boolean sShownBatteryDialog = false;
    /**
     * Set by the overlay popup callback; the next onResume clears it and runs the
     * battery-optimization check.
     */
    private static boolean sJustShownOverlayPermissionPopup = false;

    // Members
    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    /**
     * Used for the "connecting" toast and handed to the captive-portal checker.
     */
    private final ToastDisplayer mToaster;

    /**
     * Holds the error dialog from maybeShowErrorDialog or the dialog from the two-argument
     * showDialog, so onDestroy can dismiss it.
     */
    private AlertDialog mDialog;
    /**
     * Set only when checkCaptivePortal starts a check; cancelled and cleared in onDestroy.
     */
    private CaptivePortalChecker mCaptivePortalChecker;

    // Constructor
    public MainTabHelper(AppCompatActivity activity)
    {
        super(activity);
        mToaster = new ToastDisplayer(activity);
    }

    // Methods
    @Override
    public void onTabsDetermined(int numberOfTabs)
    {
        // The two checks are independent, so a stored error and an empty tab set can each raise a
        // dialog; both skip an activity that is already finishing.
        if (Constants.contains(mActivity, "com.cysadex.cp.Gamma.ErrorMessage")
                && !mActivity.isFinishing())
        {
            sLog.w("PPS has returned a fatal error");
            handleApplicationNotAllowed(Constants.getString(mActivity, "com.cysadex.cp.Gamma.ErrorMessage", null),
                    false, R.string.notification_error_title);
        }

        // Zero tabs means the account has no feature it may use, so the branding's not-allowed
        // text is shown with the upgrade option.
        if ((numberOfTabs == 0) &&
                !mActivity.isFinishing())
        {
            sLog.w("User not allowed to use application");
            handleApplicationNotAllowed(mBrandingUtils.getAppNotAllowedText(),
                    true, R.string.ERROR_NOT_CONFIGURED_TITLE);
        }
    }

    @Override
    public void onDestroy()
    {
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mCaptivePortalChecker != null)
        {
            // Cancels the running captive-portal check and drops the reference.
            mCaptivePortalChecker.cancel(true);
            mCaptivePortalChecker = null;
        }

        super.onDestroy();
    }

    /**
     * If this activity has not yet shown a wifi sleep policy warning,
     * and the wifi sleep policy would cause our app to disconnect,
     * warn the user and tell them to set it correctly.
     *
     * Also save a flag to prevent displaying the message again.
     */
    void checkWifiSleepPolicy()
    {
        if (!sShownWifiDialog)
        {
            // The flag is set only when the policy is bad, so a good policy is checked again on
            // the next onCreate.
            if (Utils.wifiMaySleep(mActivity.getContentResolver())) {
                AnalyticsAgent.logEvent("Bad wifi sleep policy");
                sShownWifiDialog = true;

                showDialog(R.string.startup_check_wifi_sleep_policy_title,
                           R.string.startup_check_wifi_sleep_policy_message,
                           Settings.ACTION_WIFI_SETTINGS,
                           "wifi sleep policy");
            }
        }
    }

    /**
     * Displays an alert dialog with the given title, message (with the brand
     * name inserted) and the given settings, navigation to which is handled by the
     * negative button.
     */
    private void showDialog(int title, int message,
                            final String settingsAction,
                            final String settingsName)
    {
        sLog.i("Warn user about ", settingsName, " settings");
        // This dialog is not kept in mDialog; OK only dismisses, while the settings button
        // dismisses and starts the given settings action.
        final AlertDialog alert = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(mActivity.getString(message,
                        mBrandingUtils.getName()))
                .setPositiveButton(android.R.string.ok,
                        (d, id) -> {
                            sLog.user("Dismiss ", settingsName, " popup");
                            d.dismiss();
                        })
                .setNegativeButton(R.string.goto_settings,
                        (d, id) -> {
                            sLog.user("Go to settings for ", settingsName, " popup");
                            d.dismiss();
                            mActivity.startActivity(new Intent(settingsAction));
                        })
                .create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Checks if the overlay permission popup should be shown and if so displays it.
     * @return True if the popup is shown otherwise false.
     */
    private boolean checkOverlayPermission()
    {
        boolean shouldShowOverlay = false;
        AccountManagementInterface accountInterface = App.getAccountInterface();

        //Only check overlay if we have platform capable of showing it
        //Also only do it for the account saved in shared preferences
        if (accountInterface != null &&
                accountInterface.isNativeVoiceAllowed(MailboxId.getFromSharedPrefs(mActivity)) &&
                !Compat.preMarshmallow())
        {
            // Persisted flag, so unlike the static wifi and battery flags it stops the popup
            // across restarts.
            boolean shownPopupBefore = Constants.getBoolean(mActivity,
                                                            "com.cysadex.cp.Gamma.OverlayPermDisp",
                                                            false);

            if (!shownPopupBefore)
            {
                // Only show it if we don't have it right now, if we have it no need to ask.
                if (!Settings.canDrawOverlays(mActivity))
                {
                    sLog.d("Not shown pop-up before - show it now");
                    createOverlayPermissionPopup();
                    shouldShowOverlay = true;
                }

                // Update that we've been asked for it, regardless of whether we got it or not
                sLog.d("Save that user has been asked for overlay");
                // Saved even when the permission was already granted, so later runs skip this
                // check entirely, even if the permission is withdrawn afterwards.
                Constants.putBoolean(mActivity, "com.cysadex.cp.Gamma.OverlayPermDisp", true);
            }
        }

        // onCreate runs the battery check itself only when this is false; otherwise the popup's
        // callbacks lead on to it.
        return shouldShowOverlay;
    }

    /**
     * Displays the pop-up to request overlay permission
     */
    private void createOverlayPermissionPopup()
    {
        sLog.i("createOverlayPermissionPopup");

        // One callback sets the flag that onResume reads, and the other calls
        // checkBatteryOptimization directly, so the battery check follows the overlay popup.
        OverlayUtils.showOverlayPermissionRequestDialog(mActivity,
                () -> {
                    // Remember this so that onResume goes on to the battery
                    // optimization check.
                    sJustShownOverlayPermissionPopup = true;
                    return null;
                },
                () -> {
                    // Chain on the battery optimization check.
                    checkBatteryOptimization();
                    return null;
                });
    }

    /**
     * On Marshmallow we need to disable battery optimization.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void checkBatteryOptimization()
    {

        // The first request ever goes straight to the system prompt; once the persisted flag is
        // set, later requests show the justification popup first.
        if (!sShownBatteryDialog)
        {
            if (!Compat.preMarshmallow())
            {
                PowerManager pm = ((PowerManager)mActivity.getSystemService(Context.POWER_SERVICE));

                // Nothing is shown when the app is already exempt, and neither flag is set, so a
                // later withdrawal of the exemption is still caught.
                if (!pm.isIgnoringBatteryOptimizations(mActivity.getPackageName()))
                {
                    try
                    {
                        boolean shownPopupBefore = Constants.getBoolean(mActivity,
                                "com.cysadex.cp.Gamma.BattOptWhitelistDisp",
                                false);
                        if (shownPopupBefore)
                        {
                            sLog.d("Shown pop-up before - show justification this time");
                            createBatteryJustificationPopup();
                        }
                        else
                        {
                            sLog.d("Not shown pop-up before - don't show justification");
                            requestIgnoreBatteryOptimization();
                        }

                        // Reached only when starting the request did not throw, so an
                        // ActivityNotFoundException leaves both flags unset and a later call tries
                        // again.
                        sShownBatteryDialog = true;
                        Constants.putBoolean(mActivity, "com.cysadex.cp.Gamma.BattOptWhitelistDisp", true);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // The battery optimization settings may not be available
                        sLog.e("Unable to show battery dialog ", e);
                    }
                }
            }
        }
    }

    /**
     * Creates the pop-up that justifies why we need to disable battery
     * optimization (for marshmallow and higher api levels only).
     */
    @VisibleForTesting
    void createBatteryJustificationPopup()
    {
        sLog.i("createBatteryJustificationPopup");

        // Display pop-up with justification for battery optimization
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Cancelable, and only the Yes button goes on to the system request; dismissing it
        // requests nothing.
        builder.setCancelable(true);
        builder.setTitle(R.string.startup_check_battery_optimizations_title);
        builder.setMessage(
                mActivity.getString(R.string.battery_optimization_justification_message,
                        mActivity.getString(R.string.BRAND_NAME)));
        builder.setPositiveButton(android.R.string.yes,
                (d, id) -> requestIgnoreBatteryOptimization());

        builder.create().show();
    }

    private void requestIgnoreBatteryOptimization()
    {
        sLog.i("requestIgnoreBatteryOptimization");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The system request needs the app's own package as a package: data URI.
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    public void checkForCriticalError()
    {
        sLog.d("checkForCriticalError");

        LoggerTracker log = LoggerTracker.getInstance();

        // Check for critical error. If there has been one, show the SendLogActivity,
        // with an appropriate string.
        long lastCriticalErrorTime = log.getLastCriticalErrorTime();
        // A value of 0 means no critical error has been recorded since the last reset.
        if (lastCriticalErrorTime != 0)
        {
            // If there has been a critical error fairly recently, then start
            // the send log activity and pass it a flag so it knows.
            if (TimeUtils.currentTimeMillis() < (lastCriticalErrorTime + CRITICAL_ERROR_DIAGS_INTERVAL))
            {
                sLog.d("There has been a critical error in the last ",
                       CRITICAL_ERROR_DIAGS_INTERVAL, " milliseconds. Start SendLogActivity.");

                Intent intent = new Intent(mActivity, SendLogActivity.class);
                intent.putExtra("extra.is_critical_error", true);
                mActivity.startActivity(intent);
            }

            // Reset the last critical error time so that we don't
            // show the diags activity again unless a further
            // critical error occurs.
            log.resetLastCriticalErrorTime();
        }
    }

    public boolean maybeDisplayEula(TabEnum selectedTab)
    {
        boolean displayedEula = false;

        // ShowCarrierEula is true only when the app terms are already accepted and just the
        // carrier terms are pending; if the app terms are pending it is false.
        if (TermsActivity.isAppTermsActivityRequired(mActivity) ||
                TermsActivity.isCarrierTermsActivityRequired(mActivity))
        {
            displayedEula = true;

            sLog.i("Display new EULA to user");
            Intent i = new Intent(mActivity, TermsActivity.class);
            i.putExtra("ShowCarrierEula",
                    !TermsActivity.isAppTermsActivityRequired(mActivity));

            if (selectedTab != null)
            {
                // The selected tab and a non-zero mailbox id are forwarded in the extras to
                // TermsActivity.
                i.putExtra("com.cysadex.cp.Gamma.TabId", selectedTab);
            }

            if (mMailboxId != 0)
            {
                i.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
            }

            mActivity.startActivity(i);
            // This activity finishes, but onResume ignores the return value and still runs its
            // remaining steps.
            mActivity.finish();
        }

        return displayedEula;
    }

    public void notifyUserPresent()
    {
        // Needs the service connection; without an account interface nothing is sent.
        if (mAccountInterface != null)
        {
            try
            {
                // If isVoipAllowed throws, the IM step below is skipped too, because both sit in
                // the same try block.
                if (mAccountInterface.isVoipAllowed(mMailboxId))
                {
                    Intent intent = new Intent(mActivity, AccessionService.class);
                    intent.setAction("com.cysadex.cp.Gamma.call.action.KICK_REGISTER");
                    mActivity.startService(intent);
                }

                if (IMHelper.shouldBeSignedIn(mActivity))
                {
                    Intent intent = new Intent(
                            mActivity,
                            AccessionService.class);
                    intent.setAction(Intent.ACTION_USER_PRESENT);
                    mActivity.startService(intent);
                }
            }
            catch (AccountException e)
            {
                // Allow voip/main app to continue
            }
        }
    }

    void notifyUserNotPresent()
    {
        if (mAccountInterface != null)
        {
            try
            {
                // Only VoIP gets a not-present notice; the IM sign-in sent on resume has no
                // counterpart here.
                if (mAccountInterface.isVoipAllowed(mMailboxId))
                {
                    Intent intent = new Intent(mActivity, AccessionService.class);
                    intent.setAction("com.cysadex.cp.Gamma.call.action.USER_NOT_PRESENT");

                    mActivity.startService(intent);
                }
            }
            catch (AccountException e)
            {
                // Allow voip to continue
            }
        }
    }

    void checkCaptivePortal()
    {
        // The captive_portal extra marks a launch from that notification; a toast is shown and the
        // checker runs with the current account and mailbox.
        if (mActivity.getIntent().hasExtra("captive_portal"))
        {
            sLog.i("We were launched from the captive portal notification");
            mToaster.showToast(R.string.connecting, Toast.LENGTH_SHORT);
            mCaptivePortalChecker = new CaptivePortalChecker(mActivity, mAccountInterface, mMailboxId, mToaster);
            mCaptivePortalChecker.execute();
        }
    }

    public void updateVisibleMailbox(boolean resumed, TabEnum selectedTab)
    {
        if (mMessageListInterface != null)
        {
            // The inbox counts as visible only while resumed with INBOX selected; any other tab,
            // or resumed false, marks it hidden.
            boolean inboxIsVisible = resumed && TabEnum.INBOX.equals(selectedTab);
            mMessageListInterface.setVisibleMailbox(mMailboxId, MessagesColumns.FOLDER_INBOX, inboxIsVisible);
        }
    }

    private void handleApplicationNotAllowed(String errorMessage, boolean upgradeable, int titleRes)
    {
        // Passing this makes this helper the static target of the fragment's removeAccount calls.
        AppNotAllowedDialogFragment fragment = AppNotAllowedDialogFragment.newInstance(errorMessage, upgradeable, titleRes, this);
        fragment.show(mActivity.getSupportFragmentManager(), "");
    }

    @Override
    public void onResume(TabEnum selectedTab)
    {
        // Check for critical error if we're connected to the service.
        if (mAccountInterface != null)
        {
            sLog.d("Connected to service - check for critical error");
            checkForCriticalError();
        }

        maybeDisplayEula(selectedTab);

        // Fetch service provider branding from CDAP, if it needs to be updated
        CDAPRetrieval.getInstance(mActivity).retrieveServiceProviderBranding(this);

        notifyUserPresent();
        AnalyticsAgent.logServiceEvent("SYS Running");

        // Cleared before the check, so one overlay popup leads to at most one battery check on
        // resume.
        if(sJustShownOverlayPermissionPopup)
        {
            sJustShownOverlayPermissionPopup = false;
            // We don't re-show the overlay popup, but go on to the battery
            // optimization popup.
            checkBatteryOptimization();
        }

    }

    @Override
    public void notifyServiceProviderIdInvalid() {
        sLog.w("CDAP service provider id was invalid - logout");
        // Before the service connection sets mAccountInterface and mMailboxId, fall back to the
        // app-wide interface and the stored mailbox.
        AccountManagementInterface accountInterface = this.mAccountInterface;
        long mailboxId = this.mMailboxId;
        // With no interface anywhere, nothing is logged out.
        if (accountInterface == null)
        {
            accountInterface = App.getAccountInterface();
            mailboxId = MailboxId.getFromSharedPrefs(mActivity);
        }
        if (accountInterface != null)
        {
            accountInterface.logoutAccount(mailboxId, "CDAP Error");
        }
    }

    void maybeShowErrorDialog()
    {
        sLog.d("Maybe show an error dialog");
        final Intent intent = mActivity.getIntent();
        // The extra holds a string resource id; -1 is only the fallback if it is missing.
        if (intent.hasExtra("error_message_id"))
        {
            sLog.i("We've got an error message to show");
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.error_dialog_title);
            builder.setMessage(intent.getIntExtra("error_message_id", -1));
            builder.setPositiveButton(
                    R.string.global_OK,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            sLog.user("Clicked OK on error message dialog");
                            // Removing the extra means later calls on this intent no longer see
                            // the error.
                            intent.removeExtra("error_message_id");
                        }
                    });

            final String statusUrl = mBrandingUtils.getStatusUrl();
            // The Details button, which opens the status page, appears only when branding supplies
            // a status URL.
            if (statusUrl != null)
            {
                sLog.d("Got status URL");
                builder.setNeutralButton(
                        R.string.details,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                sLog.user("Clicked Details button");
                                mActivity.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(statusUrl)));
                            }
                        });
            }

            // Stored so onDestroy can dismiss it.
            mDialog = builder.create();
            mDialog.show();
        }
    }

    @Override
    public void onPause()
    {
        // Only the VoIP service learns that the user left; IM state is not changed here.
        notifyUserNotPresent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Order matters: the overlay check runs before the battery check, because the overlay
        // popup chains the battery check itself.
        maybeShowErrorDialog();
        checkCaptivePortal();
        checkWifiSleepPolicy();

        // True means the overlay popup is up, so the battery check waits for its callbacks or the
        // next onResume.
        boolean shownDialog = checkOverlayPermission();
        if(!shownDialog)
        {
            //Not shown the pop up for displaying over apps.
            //So display dialog for battery optimization exemption.
            checkBatteryOptimization();
        }

        StartupTracker.checkBackgroundStability(mActivity);
    }

    void removeAccount()
    {
        // Assumes the service connection has set mAccountInterface; the mailbox's "number" value
        // becomes the system account name.
        String accountName = mAccountInterface.getMailboxData(mMailboxId).getAsString("number");
        sLog.w("Removing account ", accountName);
        android.accounts.AccountManager manager = android.accounts.AccountManager.get(mActivity);
        // Null callback and handler, so removal is not waited for and its result is not checked.
        manager.removeAccount(new Account(accountName, Constants.ACCOUNT_TYPE), null, null);

        // The service is then asked to unregister and clear the provisioning data for the account.
        Intent intent = new Intent(mActivity, AccessionService.class);
        intent.setAction("com.cysadex.cp.Gamma.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
        mActivity.startService(intent);
    }

    public void logout()
    {
        // With OTP login the user must confirm first; Cancel only logs and leaves the user logged
        // in.
        if (BrandingUtils.useOtpLogin())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.otp_logout_dialog_title);
            builder.setMessage(R.string.otp_logout_dialog_message);
            builder.setPositiveButton(R.string.global_Confirm,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sLog.user("Logout confirmed");
                            continueLogout();
                        }
                    });
            builder.setNegativeButton(R.string.global_Cancel,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sLog.user("Logout cancelled");
                        }
                    });
            builder.create().show();
        }
        else
        {
            continueLogout();
        }
    }

    private void continueLogout()
    {
        // Check if default messaging app is us.
        boolean didntSwitchDefaultApp = true;
        // While this app is the default SMS app, it asks the system to hand the role to another
        // app and returns without logging out; onActivityResult finishes the logout.
        if (SmsAppUtils.isDefaultMessagingApp(mActivity))
        {
            didntSwitchDefaultApp = false;
            sLog.i("Currently the default SMS app, don't allow the user to logout unless they change that");
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, SmsAppUtils.getOtherDefaultSmsApp(mActivity));
            mActivity.startActivityForResult(intent, CANCEL_DEFAULT_SMS);
        }

        // Can logout immediately if we're not the default messaging app
        if (didntSwitchDefaultApp)
        {
            logoutImmediately();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs out only when the change request returns OK and this app really is no longer the
        // default; a cancelled change leaves the user logged in.
        if (requestCode == CANCEL_DEFAULT_SMS && resultCode == Activity.RESULT_OK) {
            if (!SmsAppUtils.isDefaultMessagingApp(mActivity)) {
                logoutImmediately();
            }
        }
    }

    private void logoutImmediately()
    {
        // An active call blocks logout first; a meeting is checked only when a service binder is
        // present.
        if (PJSUA.isActiveCall())
        {
            sLog.user("Selected logout - but not allowed when call in progress");
            showDialog(R.string.logout_block_when_call_in_progress_title,
                    R.string.logout_block_when_call_in_progress_message);
        }
        else
        {
            boolean meetingInProgress = false;
            if (mBinder != null)
            {
                AccessionMeetingInterface mInterface = mBinder.getMeetingInterface();
                meetingInProgress = (mInterface != null && mInterface.isCurrentMeeting());
            }

            if (meetingInProgress)
            {
                sLog.user("Selected logout - but not allowed when meeting in progress");
                showDialog(R.string.meeting_in_progress_logout_title,
                        R.string.meeting_in_progress_logout_message);
            }
            else
            {
                // With no account interface the choice is logged but no logout happens.
                sLog.user("Selected logout ", mAccountInterface);
                if (mAccountInterface != null)
                {
                    mAccountInterface.logoutAccount(mMailboxId, "User");
                }
            }
        }
    }

    /**
     * Kept in mDialog, so onDestroy dismisses it; OK only logs, and the dialog closes itself.
     */
    void showDialog(int title, int message)
    {
        mDialog =
            new AlertDialog.Builder(mActivity)
                           .setTitle(title)
                           .setMessage(message)
                           .setPositiveButton(R.string.global_OK, (d, id) -> {
                               sLog.user("Clicked OK on logout blocked dialog");
                           })
                           .create();
        mDialog.show();
    }

}
