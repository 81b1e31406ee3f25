/*
 * Persists password-expiration state in a private SharedPreferences file: the password change date
 * as a string, the maximum age as an int, an aged flag, and a dialog-shown time as a long. Each
 * setter opens its own editor and commits with apply(), which updates memory at once and writes to
 * disk in the background. reset() clears all four keys in a single edit.
 */
package com.cysadex.login.expiration;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordExpirationPreferences {
    public static final String PREFERENCES_EXPIRATION = "PREFERENCES_EXPIRATION";
    /**
     * Opened once per instance from the file named by PREFERENCES_EXPIRATION; every getter and
     * setter goes through it.
     */
    private final SharedPreferences mPreferences;

    private static final String PREFERENCE_PASSWORD_CHANGE_DATE = "PREFERENCE_PASSWORD_CHANGE_DATE";
    private static final String PREFERENCE_MAX_AGE = "PREFERENCE_MAX_AGE";
    private static final String PREFERENCE_PASSWORD_AGED = "PREFERENCE_PASSWORD_AGED";
    private static final String PREFERENCE_PASSWORD_DIALOG_SHOWN = "PREFERENCE_PASSWORD_DIALOG_SHOWN";

    public PasswordExpirationPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_EXPIRATION, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public String getPasswordChangeDate() {
        // Returns "" when no date has been stored, so callers must handle an empty string as well
        // as a real date.
        return mPreferences.getString(PREFERENCE_PASSWORD_CHANGE_DATE, "");
    }

    public void setPasswordChangeDate(String passwordChangeDate) {
        mPreferences.edit().putString(PREFERENCE_PASSWORD_CHANGE_DATE, passwordChangeDate).apply();
    }

    public int getPasswordMaxAge() {
        // Reads 0 until a value is set, and again after reset().
        return mPreferences.getInt(PREFERENCE_MAX_AGE, 0);
    }

    public void setPasswordMaxAge(int passwordMaxAge) {
        mPreferences.edit().putInt(PREFERENCE_MAX_AGE, passwordMaxAge).apply();
    }

    public boolean hasPasswordAged() {
        return mPreferences.getBoolean(PREFERENCE_PASSWORD_AGED, false);
    }

    public void setPasswordAged(boolean passwordAged) {
        mPreferences.edit().putBoolean(PREFERENCE_PASSWORD_AGED, passwordAged).apply();
    }

    public long dialogShownDate() {
        // Returns 0L until setDialogShownDate is called, and again after reset().
        return mPreferences.getLong(PREFERENCE_PASSWORD_DIALOG_SHOWN, 0L);
    }

    public void setDialogShownDate(long passwordDialogShownDate) {
        mPreferences.edit().putLong(PREFERENCE_PASSWORD_DIALOG_SHOWN, passwordDialogShownDate).apply();
    }

    /**
     * Removes only the four keys defined here, in one edit, so later reads return the getters'
     * defaults. Other keys in the same file are kept.
     */
    public void reset() {
        mPreferences.edit()
            .remove(PREFERENCE_PASSWORD_CHANGE_DATE)
            .remove(PREFERENCE_MAX_AGE)
            .remove(PREFERENCE_PASSWORD_AGED)
            .remove(PREFERENCE_PASSWORD_DIALOG_SHOWN)
            .apply();
    }

}
