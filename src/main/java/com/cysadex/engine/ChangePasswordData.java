/*
 * Carries an old and a new password plus a completion callback as the data for a password-change
 * kick. It only stores these values and logs each access.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

public class ChangePasswordData implements KickData {
    /**
     * Both passwords start as empty strings, so a getter called before its setter returns ""
     * rather than null.
     */
    private String mOldPassword = "";
    private String mNewPassword = "";
    private KickCallback mCallback;
    private static final Logger sLog = new Logger(ChangePasswordData.class);

    public ChangePasswordData() {
        sLog.d("Constructing empty ChangePasswordData");
    }

    public String getOldPassword() {
        sLog.d("getOldPassword");
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        // Only the method name is logged here, never the password value, whereas the callback
        // setter and getter log the callback object itself.
        sLog.d("setOldPassword");
        mOldPassword = oldPassword;
    }

    public String getNewPassword() {
        sLog.d("getNewPassword");
        return mNewPassword;
    }

    public void setNewPassword(String newPassword) {
        sLog.d("setNewPassword");
        mNewPassword = newPassword;
    }

    @Override
    public KickCallback getCallback() {
        sLog.d("mCallback is ", mCallback);
        return mCallback;
    }

    public void setCallback(KickCallback callback) {
        sLog.d("set callback ", callback);
        mCallback = callback;
    }
}
