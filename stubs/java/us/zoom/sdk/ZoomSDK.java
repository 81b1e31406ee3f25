/*
 * Stand-in for the Zoom meeting SDK (not served by any registry here). Only the members that the
 * app calls; a plain in-process meeting service so that the meeting code runs.
 */
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ZoomSDK {
    private static ZoomSDK sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ZoomSDKAuthenticationListener> mAuthListeners = new ArrayList<>();
    private boolean mInitialized;
    private boolean mLoggedIn;
    private MeetingService mMeetingService;
    private PreMeetingService mPreMeetingService;
    private MeetingSettingsHelper mMeetingSettingsHelper;

    public static synchronized ZoomSDK getInstance() {
        if (sInstance == null) {
            sInstance = new ZoomSDK();
        }
        return sInstance;
    }

    /** Succeeds for any key; the listener hears the result after this call returns. */
    public void initialize(Context context, String appKey, String appSecret, String domain,
                           boolean enableLog, final ZoomSDKInitializeListener listener) {
        mInitialized = true;
        if (mMeetingService == null) {
            mMeetingService = new MeetingService(mHandler);
            mPreMeetingService = new PreMeetingService(mHandler);
            mMeetingSettingsHelper = new MeetingSettingsHelper();
        }
        mHandler.post(() -> listener.onZoomSDKInitializeResult(0, 0));
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void addAuthenticationListener(ZoomSDKAuthenticationListener listener) {
        if (!mAuthListeners.contains(listener)) {
            mAuthListeners.add(listener);
        }
    }

    /** Logs in with any token once initialised; 0 means the request was accepted. */
    public int loginWithSSOToken(String token) {
        if (!mInitialized) {
            return 1;
        }
        mLoggedIn = true;
        for (final ZoomSDKAuthenticationListener l : new ArrayList<>(mAuthListeners)) {
            mHandler.post(() -> l.onZoomSDKLoginResult(0));
        }
        return 0;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public boolean logoutZoom() {
        if (!mLoggedIn) {
            return false;
        }
        mLoggedIn = false;
        for (final ZoomSDKAuthenticationListener l : new ArrayList<>(mAuthListeners)) {
            mHandler.post(() -> l.onZoomSDKLogoutResult(0));
        }
        return true;
    }

    public MeetingService getMeetingService() {
        return mInitialized ? mMeetingService : null;
    }

    public PreMeetingService getPreMeetingService() {
        return mInitialized ? mPreMeetingService : null;
    }

    public MeetingSettingsHelper getMeetingSettingsHelper() {
        return mInitialized ? mMeetingSettingsHelper : null;
    }
}
