/*
 * Decides whether the account password has expired or soon will, from three stored values: the
 * last change date string, the maximum age in days and an aged flag. initialize fills
 * mDaysRemaining, mExpiryDate and mExpired from those values; hasPasswordExpired recomputes only
 * mExpired. checkPasswordExpiration reads the cached fields and either opens
 * ChangeExpiredPasswordActivity or shows a warning dialog at most once per calendar day. The two
 * compare overloads store new values when they differ, recompute, log, and refresh the
 * notification. A max age of 0 or an unparsable date turns off date-based expiry, leaving only the
 * aged flag.
 */
package com.cysadex.login.expiration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.frontend.AbstractInCallActivity;
import com.cysadex.call.frontend.AddCallActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.login.changepassword.ChangeExpiredPasswordActivity;
import com.cysadex.meeting.frontend.MeetingsActivity;
import com.cysadex.settings.frontend.SettingsActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PasswordExpirationHelper {
    private static final Logger sLog = new Logger(PasswordExpirationHelper.class);

    public static final int EXPIRATION_WARNING_DAYS = 5;

    private final Context mContext;
    private final PasswordExpirationPreferences mPasswordExpirationPreferences;
    private final PasswordExpirationNotification mPasswordExpirationNotification;
    private final PasswordExpirationDateHelper mPasswordExpirationDateHelper;

    /**
     * Integer.MAX_VALUE means date-based expiry is off; 0 or a negative value means the expiry day
     * is today or already past.
     */
    private int mDaysRemaining;
    private String mExpiryDate;
    private boolean mExpired;

    public PasswordExpirationHelper(Context context) {
        mContext = context;
        mPasswordExpirationPreferences = new PasswordExpirationPreferences(mContext);
        mPasswordExpirationNotification = new PasswordExpirationNotification(mContext);
        mPasswordExpirationDateHelper = new PasswordExpirationDateHelper();

        initialize();
    }

    public PasswordExpirationHelper(Context context,
                                    PasswordExpirationPreferences preferences,
                                    PasswordExpirationNotification notification,
                                    PasswordExpirationDateHelper dateHelper) {
        mContext = context;
        mPasswordExpirationPreferences = preferences;
        mPasswordExpirationNotification = notification;
        mPasswordExpirationDateHelper = dateHelper;

        initialize();
    }

    public void initialize() {
        int passwordMaxAge = mPasswordExpirationPreferences.getPasswordMaxAge();
        String passwordChangeDate = mPasswordExpirationPreferences.getPasswordChangeDate();
        Date parsedDate = mPasswordExpirationDateHelper.parse(passwordChangeDate);

        Date expiryDateInMillis = null;
        // Integer.MAX_VALUE keeps the warning check in checkPasswordExpiration false, and the
        // compare methods read it to log that expiry is off.
        if (parsedDate == null || passwordMaxAge == 0) {
            mDaysRemaining = Integer.MAX_VALUE;
        } else {
            long todayMidnight = mPasswordExpirationDateHelper.getDateAtMidnight(new Date());
            long midnightPasswordChange = mPasswordExpirationDateHelper.getDateAtMidnight(parsedDate);
            long differenceInMilliSeconds = todayMidnight - midnightPasswordChange;

            // Days are counted between the two midnights, so the time of day cannot shift the
            // count. Example: with a max age of 90 and a change 88 days before today this gives 2,
            // which is inside the 5-day warning window; on day 90 it gives 0.
            mDaysRemaining = passwordMaxAge - (int)TimeUnit.MILLISECONDS.toDays(differenceInMilliSeconds);
            // The expiry instant is the exact change time plus maxAge days, so datePassed turns
            // true at that moment, not at midnight.
            expiryDateInMillis =
                    mPasswordExpirationDateHelper.addDays(parsedDate,
                            passwordMaxAge);

            mExpiryDate = mPasswordExpirationDateHelper.format(expiryDateInMillis);
        }

        // The aged flag alone can mark the password expired, even when date-based expiry is off
        // and expiryDateInMillis is null, which datePassed treats as not passed.
        mExpired = mPasswordExpirationPreferences.hasPasswordAged()
                || mPasswordExpirationDateHelper.datePassed(expiryDateInMillis);
    }

    public int getPasswordDaysLeft() {
        return mDaysRemaining;
    }

    public String getPasswordExpiryDate() {
        return mExpiryDate;
    }

    /**
     * Reads the preferences again, so it reflects writes made since the last initialize;
     * mDaysRemaining and mExpiryDate are not refreshed.
     */
    public boolean hasPasswordExpired(){
        int passwordMaxAge = mPasswordExpirationPreferences.getPasswordMaxAge();
        String passwordChangeDate = mPasswordExpirationPreferences.getPasswordChangeDate();
        Date parsedDate = mPasswordExpirationDateHelper.parse(passwordChangeDate);

        Date expiryDateInMillis = null;
        if (parsedDate != null && passwordMaxAge != 0) {
            expiryDateInMillis =
                    mPasswordExpirationDateHelper.addDays(parsedDate,
                            passwordMaxAge);
        }

        mExpired = mPasswordExpirationPreferences.hasPasswordAged()
                || mPasswordExpirationDateHelper.datePassed(expiryDateInMillis);

        return mExpired;
    }

    private void showPasswordExpirationDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(makePasswordExpiresDialogTitle(mDaysRemaining))
                .setMessage(mContext.getResources().getString(R.string.password_expiration_dialog_message))
                .setNegativeButton(R.string.password_expiration_change_later,
                        (DialogInterface dialog, int which) ->
                            dialog.dismiss())
                .setPositiveButton(R.string.password_expiration_change_now,
                        (DialogInterface dialog, int which) -> {
                                dialog.dismiss();

                                openChangePasswordDialog();
                        })
                .show();

        // The shown time is saved when the dialog appears, whichever button is pressed later;
        // wasDialogShownToday reads it to allow at most one warning per day.
        mPasswordExpirationPreferences.setDialogShownDate(new Date().getTime());
    }

    private String makePasswordExpiresDialogTitle(int daysRemaining) {
        // 0 or fewer days uses the single "today" title instead of the plural form.
        if (daysRemaining > 0) {
            return mContext.getResources().getQuantityString(
                    R.plurals.password_expiration_dialog_title, daysRemaining, daysRemaining);
        } else {
            return mContext.getResources().getString(
                    R.string.password_expiration_today_dialog_title);
        }
    }

    private void openExpiredChangePasswordActivity() {
        mContext.startActivity(buildPasswordExpiredIntent());
    }

    private void openChangePasswordDialog() {
        mContext.startActivity(buildPasswordExpiresIntent());
    }

    public Intent buildPasswordExpiredIntent() {
        Intent passwordChangeIntent = new Intent();
        passwordChangeIntent.setClass(mContext, ChangeExpiredPasswordActivity.class);

        return passwordChangeIntent;
    }

    /**
     * Builds the same settings target as
     * PasswordExpirationNotification.buildPasswordExpiresIntent, but without the single-top flag.
     */
    public Intent buildPasswordExpiresIntent() {
        Intent passwordChangeIntent = new Intent();
        passwordChangeIntent.setClass(mContext, SettingsActivity.class);
        passwordChangeIntent.putExtra("com.cysadex.cp.Gamma.ChangePassword", true);
        passwordChangeIntent.addCategory("CATEGORY_CHANGE_PASSWORD");

        return passwordChangeIntent;
    }

    /**
     * Reads the fields cached by the last initialize. The expired branch ignores the once-a-day
     * rule, so every check while expired reopens the change screen. isChangingNotifications only
     * suppresses the warning dialog, and no dialog or redirect happens over in-call, add-call or
     * meeting screens.
     */
    public void checkPasswordExpiration(boolean isChangingNotifications) {
        boolean isDialogShownToday = wasDialogShownToday();
        boolean canShowDialog = shouldShowDialog();

        sLog.i("Checking password expired redirect. Expired: ", String.valueOf(mExpired),
                " mDaysRemaining: ", mDaysRemaining, " dialogWasShown: ", isDialogShownToday,
                " dialogAllowed: ", canShowDialog);

        if (mExpired && canShowDialog) {
            sLog.i("Redirecting user to change password screen as user password has expired");

            openExpiredChangePasswordActivity();
            // The redirect also posts the ongoing expired notification, since mExpired is true
            // here.
            updatePasswordExpiredNotification();
        } else if (mDaysRemaining <= EXPIRATION_WARNING_DAYS &&
                   !isDialogShownToday &&
                   canShowDialog &&
                   !isChangingNotifications) {

            sLog.i("Showing password will expire dialog as user password will expire soon");

            showPasswordExpirationDialog();
        }
    }

    public void updatePasswordExpiredNotification() {
        sLog.i("Should show password expired notification? ", String.valueOf(mExpired));

        // Show the password expired notification.
        if (mExpired) {
            mPasswordExpirationNotification.showPasswordExpired();
        } else {
            mPasswordExpirationNotification.clear();
        }
    }

    /**
     * Does nothing while expired, so the expired notification is never replaced by a warning. When
     * 0 to 5 days remain it posts the warning; otherwise it clears the notification.
     */
    void updatesPasswordExpiresNotification() {
        sLog.i("Should show password expires notification? ", String.valueOf(mExpired));

        if (!mExpired) {
            if (mDaysRemaining <= EXPIRATION_WARNING_DAYS) {
                mPasswordExpirationNotification.showExpiresIn(mDaysRemaining);
            } else {
                mPasswordExpirationNotification.clear();
            }
        }
    }

    private boolean shouldShowDialog() {
        return !(mContext instanceof AbstractInCallActivity) &&
                !(mContext instanceof MeetingsActivity) &&
                !(mContext instanceof AddCallActivity);
    }

    /**
     * The second Calendar holds the stored time of the last warning dialog; both are compared by
     * day in the default zone.
     */
    private boolean wasDialogShownToday() {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(
                mPasswordExpirationPreferences.dialogShownDate());

        return mPasswordExpirationDateHelper.areDatesTheSame(today, yesterday);
    }

    /**
     * Does not call initialize, so the cached fields keep their old values until the next
     * initialize or compare.
     */
    public void onPasswordChanged(Date date) {
        String newPasswordDate = mPasswordExpirationDateHelper.format(date);

        mPasswordExpirationPreferences.setPasswordChangeDate(newPasswordDate);
        mPasswordExpirationPreferences.setPasswordAged(false);

        mPasswordExpirationNotification.clear();
    }

    public void compare(String passwordChangeDate, boolean isPasswordAged) {
        // Runs first so the cached fields reflect the current preferences even when the values are
        // unchanged and nothing else happens.
        initialize();

        if (!mPasswordExpirationPreferences.getPasswordChangeDate().equals(
                        passwordChangeDate) ||
                mPasswordExpirationPreferences.hasPasswordAged() !=
                        isPasswordAged) {

            sLog.i("Password expiry values have changed: PasswordChangeDate: ",
                    passwordChangeDate, " IsPasswordAged: ", String.valueOf(isPasswordAged));

            // Both values are written before the second initialize, so the recomputed fields and
            // the notification use the new change date and flag.
            mPasswordExpirationPreferences.setPasswordChangeDate(passwordChangeDate);
            mPasswordExpirationPreferences.setPasswordAged(isPasswordAged);

            initialize();

            if (getPasswordDaysLeft() == Integer.MAX_VALUE) {
                sLog.i("Password expiry not enabled in Class Of Service");
            } else {
                sLog.i("Account password will expire in ", getPasswordDaysLeft(),
                        " days. Expiry date: ", getPasswordExpiryDate());
            }

            boolean hasPasswordExpired = hasPasswordExpired();
            sLog.i("Has password expired: ", String.valueOf(hasPasswordExpired));

            // Log Analytics
            if (hasPasswordExpired) {
                String state = "Password expired. User prevented from accessing their account";
                AnalyticsAgent.logEvent(state);
            }

            updatePasswordExpiredNotification();
        }
    }

    /**
     * Works like the other compare overload but checks only the maximum age, leaving the change
     * date and aged flag as stored.
     */
    public void compare(int maxPasswordAge) {
        initialize();

        if (mPasswordExpirationPreferences.getPasswordMaxAge() != maxPasswordAge) {
            sLog.i("Password expiry values have changed: MaxPasswordAge: ", maxPasswordAge);

            mPasswordExpirationPreferences.setPasswordMaxAge(maxPasswordAge);

            initialize();

            if (getPasswordDaysLeft() == Integer.MAX_VALUE) {
                sLog.i("Password expiry not enabled in Class Of Service");
            } else {
                sLog.i("Account password will expire in ", getPasswordDaysLeft(),
                        " days. Expiry date: ", getPasswordExpiryDate());
            }

            boolean hasPasswordExpired = hasPasswordExpired();
            sLog.i("Has password expired: ", String.valueOf(hasPasswordExpired));

            // Log Analytics
            if (hasPasswordExpired) {
                String state = "Password expired. User prevented from accessing their account";
                AnalyticsAgent.logEvent(state);
            }

            updatePasswordExpiredNotification();
        }
    }
}
