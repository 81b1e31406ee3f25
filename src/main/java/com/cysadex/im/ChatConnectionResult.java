package com.cysadex.im;

import android.content.Context;

import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.ResourceVariants;
import com.cysadex.cp.Gamma.R;

/**
 * Connection status with mappings to localised error strings and analytics tags.
 */
public enum ChatConnectionResult {
    /**
     * Success.
     */
    SUCCESS(),
    /**
     * Error reported by Chat Engine implementation for bad config.
     */
    ERROR_BAD_CREDENTIALS(R.string.im_invalid_credentials_login, R.string.im_invalid_credentials, "Bad config"),

    /**
     * Error sent by Android API if Smack reported an error contacting the server.
     */
    ERROR_UNABLE_TO_CONTACT_SERVER(R.string.im_unknown_host_login, R.string.im_unable_to_contact_server, "Server", true),

    /**
     * Error to report no network connection.
     */
    ERROR_NO_NETWORK(R.string.im_no_network_connection_login, R.string.ERROR_NETWORK_ERROR, "No network"),

    /**
     * Error to report the chat server was unavailable.
     */
    ERROR_NO_SERVICE("Unknown", true),

    /**
     * Error to report the group chat server was unavailable.
     */
    ERROR_NO_GROUP_CHAT("Unknown", true),

    /**
     * Error to report the file transfer was unavailable.
     */
    ERROR_FILE_TRANSFER("Unknown", false);
    
    /**
     * Error string resource for login progress text.
     */
    private final int mLoginErrorResId;

    /**
     * Error string resource for logged in indicators.
     */
    private final int mLoggedInErrorResId;

    /**
     * Analytics tag to report this error, if any.
     */
    private final String mAnalytic;

    /**
     * Whether to explicitly report the network info.
     */
    private final boolean mIncludeNetworkInfo;

    /**
     * This value indicates when we were not able to determine the
     * correct Login Error Resource Id.
     */
    private static final int ERROR_RES_ID_ERROR = -1;

    /**
     * Private constructor only used for success.
     * Passes all "errors" to the default constructor
     */
    ChatConnectionResult() {
        // Declaration order is part of the contract, because BaseIMSystem rebuilds results with
        // values()[resultCode]. Add new values only at the end. SUCCESS carries -1 for both
        // resource IDs, a null analytic and no network info.
        this(ERROR_RES_ID_ERROR, ERROR_RES_ID_ERROR, null, false);
    }

    /**
     * Private constructor for errors with only an Analytics Tag.
     * Calls the default constructor with -1 for error resource ID.
     */
    ChatConnectionResult(String analytic, boolean includeNetworkInfo) {
        // For errors with no user-facing text. Both resource IDs are -1.
        this(ERROR_RES_ID_ERROR, ERROR_RES_ID_ERROR, analytic, includeNetworkInfo);
    }

    /**
     * Private constructor for errors with error resource IDs, and Analytics Tag.
     * Calls the default constructor with false for includeNetworkInfo.
     */
    ChatConnectionResult(int loginstring, int loggedInString, String analytic) {
        this(loginstring, loggedInString, analytic, false);
    }

    /**
     * Private constructor for errors with error resource IDs, Analytics Tag, and includeNetworkInfo.
     */
    ChatConnectionResult(int loginErrorResId, int loggedInErrorResId, String analytic, boolean includeNetworkInfo) {
        mLoginErrorResId = loginErrorResId;
        mLoggedInErrorResId = loggedInErrorResId;
        mAnalytic = analytic;
        mIncludeNetworkInfo = includeNetworkInfo;
    }

    /**
     * @return the message associated with the result, for displaying to users.
     */
    public int getLoginErrorResId() {
        // SUCCESS, ERROR_NO_SERVICE, ERROR_NO_GROUP_CHAT and ERROR_FILE_TRANSFER hold -1 here, and
        // that value is what gets passed to ResourceVariants.get.
        return ResourceVariants.get(mLoginErrorResId);
    }

    /**
     * @return the message associated with the result, for displaying to users when already logged in.
     */
    public int getLoggedInErrorResId() {
        return ResourceVariants.get(mLoggedInErrorResId);
    }

    /**
     * @return true if this result indicates success.
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }

    /**
     * @return parameters for logging to analytics
     */
    public AnalyticsParams toAnalytic(Context context) {
	// Requests one more slot when network info will be added.
	AnalyticsParams params = new AnalyticsParams(mIncludeNetworkInfo ? 5 : 4);
	AnalyticsUtils.maybeAddGeoParams(context, params);
	// For SUCCESS the analytic is null, so "err" is put with a null value.
	params.put("err", mAnalytic);
        if (mIncludeNetworkInfo) {
            // Only ERROR_UNABLE_TO_CONTACT_SERVER, ERROR_NO_SERVICE and ERROR_NO_GROUP_CHAT reach
            // this line.
            params.add("nwi", AnalyticsUtils.getNetworkParams(context, null));
        }
	return params;
    }
}
