package com.cysadex.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

public class SasAnalyticsInterfaceImpl implements SASAnalyticsInterface {
    private static final Logger sLog = new Logger(SasAnalyticsInterfaceImpl.class);
    private final EngineContext mContext;

    SasAnalyticsInterfaceImpl(EngineContext context) {
        mContext = context;
    }

    /**
     * Get the correct CommPortal session object.
     *
     * @param account account for which CommPortal session will be retrieved
     * @return CommPortalSession session if one exists for that account, else
     * null.
     */
    CommPortalSession getSession(long account) {
        // Stays null for account -1, and when the account needs a password or does not exist.
        // Those two cases are only logged as warnings, so callers must handle null.
        CommPortalSession voicemail = null;

        // Retrieve the session
        if (account != -1L) {
            try {
                voicemail =
                        mContext.getMailboxManager().findWorkRequestManager(account).getSession();
            }
            catch (AccountNeedsPasswordException ex) {
                sLog.w("Error checking account for Session for SAS Analytics: ",
                        ex);
            }
            catch (AccountDoesNotExistException ex) {
                sLog.w("Error checking account for Session for SAS Analytics: ",
                        ex);
            }
        }

        return voicemail;
    }

    /**
     * Gets the URL to send SAS Analytics data to.
     *
     * @param account account ID of account needing the URL
     * @return URL to send information to, null if no URL is found (such as for
     * accounts that don't exist or are not CommPortal)
     */
    @Nullable
    @Override
    public String getSASAnalyticsUrl(long account) {
        // Null whenever getSession finds no session for the account.
        String url = null;
        CommPortalSession voicemail = getSession(account);

        if (voicemail != null) {
            url = voicemail.getSASAnalyticsUrl();
        }

        return url;
    }

    /**
     * Checks if a CommPortal version string is at least at a specific version.
     *
     * @param accountId account ID of CommPortal account in question
     * @param version   desired version formatted as most significant to least significant, decimal separated
     *                  Ex. CommPortal version 14.2.2, version string would be 14.2, 14.2.2, etc
     * @return true if CommPortal account version is greater than or equal to
     * the specified version, else false
     */
    @Override
    public boolean isVersionAtLeast(long accountId, @NonNull String version) {
        // The comparison runs against the session's latest API version. An equal version counts as
        // "at least".
        CommPortalVersion desiredVersion = new CommPortalVersion(version);
        boolean versionAtLeast = false;
        CommPortalSession voicemail = getSession(accountId);

        // With no session, or no known latest API version, the answer is always false.
        if ((voicemail != null) && (voicemail.mLatestAPIVersion != null)
                && desiredVersion.compareTo(voicemail.mLatestAPIVersion) <= 0
                ) {
            versionAtLeast = true;
        }

        return versionAtLeast;
    }

    /**
     * Returns getBGName from the account's subscriber base information. Returns null when the
     * account needs a password or does not exist. There is no -1 check here, so -1 goes straight
     * to the lookup.
     */
    @Nullable
    @Override
    public String getBGName(long accountId) {
        String bgName = null;

        try {
            bgName = mContext.getMailboxManager().findWorkRequestManager(accountId)
                    .mMainWorkThread.mSubscriberBaseInformation.getBGName();
        }
        catch (AccountNeedsPasswordException | AccountDoesNotExistException ex) {
            sLog.exception("Error checking account for the BG Name: ", ex);
        }
        return bgName;
    }
}
