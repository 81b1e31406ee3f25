/*
 * Parses the base-information service indication for one mailbox: it reads the security email
 * address, the email-login flag and the password-age fields from the server JSON, acts on them,
 * and keeps some of them for saving. processGetData fills the fields and passes the password
 * values to the expiration helper. It also creates the password-expiry notification channels when
 * either password field is present. When password reset is enabled for the mailbox, it posts or
 * clears a persistent security-email notification. saveValues writes three of these fields into a
 * ContentValues, so it reflects whichever processGetData call ran last.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.common.BrandingUtils;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.SecurityEmailIntent;
import com.cysadex.log.Logger;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class SIMsphSubscriberBaseInformation extends MailboxServiceIndication {

    private static final Logger sLog = new Logger(SIMsphSubscriberBaseInformation.class);
    private final PasswordExpirationHelper mPasswordExpirationHelper;
    private String mSecurityEmail = "";
    private boolean mAllowEmailLogin = false;
    private boolean mAllowEmailLoginExists;
    /**
     * Default used until setEasVersion replaces it; specificVersion derives its result from
     * whichever version is held here.
     */
    private CommPortalVersion mEasVersion = new CommPortalVersion("9.2");
    private String mPasswordChangedDate;
    private boolean mIsPasswordAged;

    SIMsphSubscriberBaseInformation(EngineContextInterface engContext,
                                    long mailboxId,
                                    String mailboxNumber,
                                    PasswordExpirationHelper passwordChecker) {
        super("Msph_Subscriber_BaseInformation", engContext, mailboxId, mailboxNumber);
        mPasswordExpirationHelper = passwordChecker;
        mPasswordChangedDate = "";
        mIsPasswordAged = false;
    }


    /**
     * Sets the version of CommPortal.
     *
     * @param commPortalVersion The version of CommPortal.
     */
    void setEasVersion(CommPortalVersion commPortalVersion) {
        mEasVersion = commPortalVersion;
    }

    @Override
    public void processGetData(JSONObject data, JSONObject oldIdentity, boolean didUseV2)
            throws JSONException {
        mSecurityEmail = data.optString("SecurityAddress", "");
        mAllowEmailLogin = data.optBoolean("AllowEmailLogin", false);

        // Tracks whether the server sent the key, separately from its value: a missing key or an
        // empty string gives false, while an explicit false gives true.
        Object allowEmailLogin = data.opt("AllowEmailLogin");
        mAllowEmailLoginExists = allowEmailLogin != null && !allowEmailLogin.equals("");

        mPasswordChangedDate = data.optString("PasswordChangedDate", "");
        mIsPasswordAged = data.optBoolean("IsPasswordAged", false);

        // Channels are created only when notification channels are in use and at least one
        // password key is present, because opt returns null for a missing key.
        if (NotificationChannelManager.useNotificationChannels()
                && (data.opt("PasswordChangedDate") != null
                || data.opt("IsPasswordAged") != null)) {
            NotificationChannelManager.createPasswordExpiredNotificationChannels(mContext);
        }

        // Runs on every update, even when both keys are absent; in that case the helper receives
        // an empty date and false.
        mPasswordExpirationHelper.compare(mPasswordChangedDate, mIsPasswordAged);

        sLog.d("Extracted security email address '" + mSecurityEmail +
                "' with allow email login value '" + mAllowEmailLogin +
                "' for mailbox id '" + mMailboxId + "' from JSON: " + data);

        // A mailbox id of -1 skips the security-email notification handling entirely, whatever the
        // address holds.
        if (KoinJavaComponent.get(BrandingUtils.class).isPasswordResetEnabled() && mMailboxId != -1) {
            // If we have not set a security email address, set a non-clearing notification
            if (Strings.isEmpty(mSecurityEmail)) {
                sLog.d("No security email set, setting persistent notification for mailbox id " + mMailboxId);
                SecurityEmailIntent.get().send(mContext, mMailboxId, mMailboxNumber);
            } else {
                sLog.d("Security email set, clearing persistent notification for mailbox id " + mMailboxId);
                SecurityEmailIntent.get().clear(mContext, mMailboxId);
            }
        }
    }

    /**
     * A missing security address is stored as the empty string rather than null, because
     * processGetData defaults it to "".
     */
    @Override
    public void saveValues(ContentValues cv) {
        sLog.d("Putting security email address into provided ContentValues object ", mSecurityEmail);
        cv.put("security_email", mSecurityEmail);

        sLog.d("Putting allow email login into provided ContentValues object ",
                String.valueOf(mAllowEmailLogin));
        cv.put("allow_email_login", mAllowEmailLogin);

        sLog.d("Putting allow email login exists into provided ContentValues object ",
                String.valueOf(mAllowEmailLoginExists));
        cv.put("allow_email_login_exists", mAllowEmailLoginExists);
    }

    @Override
    public String specificVersion() {
        return MsphSubscriberBaseInformationUtils.calculateSpecificVersion(mEasVersion);
    }
}
