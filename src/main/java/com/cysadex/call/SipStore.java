/*
 * Persists the PPS configuration as a serialized object in a private file and keeps SIP login
 * details in a private SharedPreferences store, with the password handed to PasswordStore. The PPS
 * object is cached in memory under mPPSDataLock: getPPSData loads it lazily from the file,
 * setPPSData replaces it and rewrites the file, and clear drops both. The video and MetaQR checks
 * read the cached object and fall back to fixed answers when none is loaded. IM enablement is
 * reset whenever PPS data is set or cleared.
 */
package com.cysadex.call;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.common.PasswordStore;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;
import com.cysadex.pjsip.PPSData;
import com.cysadex.settings.frontend.VoWiFiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Singleton class that manages SIP properties
 */
public class SipStore {
    private static final Logger sLog = new Logger(SipStore.class);

    private static final String PREF_NAME = "SipStore";

    /** Name of the file in which we store the configurable PPS data */
    private static final String PPS_NAME = "SipStorePPS";

    /**
     * Created on the first getInstance call that passes a non-null context, and reused for every
     * later call.
     */
    private static SipStore sInstance;
    private final Context mContext;
    private final SharedPreferences mPreferences;

    /**
     * Stays null until the file is read or set; getPPSData re-reads the file each time while it is
     * null.
     */
    private PPSData mPPSData;
    private final Object mPPSDataLock = new Object();

    private static final String KEY_URI = "uri";
    private static final String KEY_CP_USERNAME = "cp_username";
    private static final String KEY_CP_AUTH_USERNAME = "cp_auth_username";
    private static final String KEY_REGISTER = "register";

    private SipStore(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Warms the cache so the first accessor after construction usually skips the disk read.
        getPPSData();
    }

    /**
     * A null context before the singleton exists returns null; once it exists, the passed context
     * is ignored.
     */
    synchronized public static SipStore getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new SipStore(context);
        }

        return sInstance;
    }

    /**
     * We store the data as an object in a local file.
     */
    public void setPPSData(PPSData ppsData) {
        synchronized (mPPSDataLock) {
            sLog.i("Storing PPSData ", (ppsData == null) ? "null" : "not null");
            // The memory copy is updated before the write, so a failed write still leaves callers
            // seeing the new data until the process restarts.
            mPPSData = ppsData;
            try (FileOutputStream fileOutputStream = mContext.openFileOutput(PPS_NAME, Context.MODE_PRIVATE);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                objectOutputStream.writeObject(mPPSData);
            } catch (IOException e) {
                sLog.exception("Failed to write PPS data", e);
            }
        }
        IMHelper.resetIMEnabled();
    }

    public long getLastPPSUpdateTime() {
        File pps = mContext.getFileStreamPath(PPS_NAME);
        // File.lastModified returns 0 when the file has not been written yet.
        return pps.lastModified();
    }

    /**
     * If the PPS data has not yet been loaded into memory, get it from storage.
     */
    public PPSData getPPSData() {
        synchronized (mPPSDataLock) {
            if (mPPSData == null) {
                readPPSDataFromFile();
            }
            return mPPSData;
        }
    }

    /**
     * Called only while mPPSDataLock is held; any failure leaves mPPSData null instead of
     * throwing.
     */
    private void readPPSDataFromFile() {
        try (FileInputStream fileInputStream = mContext.openFileInput(PPS_NAME);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

            mPPSData = (PPSData) objectInputStream.readObject();
        } catch (FileNotFoundException e) {
            sLog.i("PPS data file does not exist yet");
        } catch (InvalidClassException e) {
            // A stored object whose class no longer matches is treated like a missing file, so
            // fresh data must be set again.
            sLog.i("Ignoring old format PPS data");
        } catch (IOException | ClassNotFoundException e) {
            sLog.exception("Failed to read PPS data", e);
        }
    }

    /**
     * Reports whether cell service is allowed on this device.
     *
     * @return whether cell is allowed
     */
    synchronized public boolean isCellVoipAllowed() {
        synchronized (mPPSDataLock) {
            sLog.i("Branding does not allow cell voip");
            return false;
        }
    }

    /**
     * Reports whether video is enabled for the current network type, based on applicable PPS
     * settings.
     *
     * @return whether video is allowed
     */
    synchronized public boolean isVideoAllowed() {
        synchronized (mPPSDataLock) {
            if (mPPSData == null) {
                return false;
            }

            String[] codecs;

            // Picks the codec list for the current link, so the same PPS data can allow video on
            // Wi-Fi but not on cellular.
            if (Network.getInstance(mContext).isWifiConnected())
                codecs = mPPSData.mWifiCodecs;
            else
                codecs = mPPSData.mCellCodecs;

            for (String codec : codecs) {
                // Video counts as allowed only when this exact codec name is present; an empty
                // list yields false.
                if (codec.equals("h264_unified")) {
                    return true;
                }
            }

            return false;
        }
    }

    synchronized public boolean isMetaQREnabled() {
        synchronized (mPPSDataLock) {
            if (mPPSData != null) {
                return mPPSData.mMetaQREnabled;
            } else {
                // Defaults to enabled when no PPS data has been received or loaded.
                return true;
            }
        }
    }

    public void setCPCredentials(String uri, String username,
                                 String password, String authUsername) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Null arguments leave the existing stored value in place, so callers can update fields
        // one at a time.
        if (uri != null) {
            editor.putString(KEY_URI, uri);
        }
        if (username != null) {
            editor.putString(KEY_CP_USERNAME, username);
        }
        if (authUsername != null) {
            editor.putString(KEY_CP_AUTH_USERNAME, authUsername);
        }
        if (password != null) {
            // The password is stored through PasswordStore, not in these preferences.
            PasswordStore.storeCommPortalPassword(password);
        }

        // apply writes asynchronously, but later getters on this instance already see the new
        // values.
        editor.apply();
    }

    public String getURI() {
        return mPreferences.getString(KEY_URI, null);
    }

    public String getCPUsername() {
        return mPreferences.getString(KEY_CP_USERNAME, null);
    }

    public String getCPAuthUsername() {
        return mPreferences.getString(KEY_CP_AUTH_USERNAME, null);
    }

    public String getCPPassword() {
        return PasswordStore.retrieveCommPortalPassword();
    }

    public void setRegister(boolean register)  {
        mPreferences.edit().putBoolean(KEY_REGISTER, register).apply();
    }

    /**
     * Defaults to false until setRegister has stored a value.
     */
    public boolean shouldRegister() {
        // We should only ever register if VoWiFi is enabled
        return VoWiFiHelper.isVoWiFiEnabled(mContext)
                && mPreferences.getBoolean(KEY_REGISTER, false);
    }

    /**
     * @return the domain received from PPS.
     */
    public String getDomain() {
        // Goes through getPPSData so the file is loaded if the cache is still empty.
        PPSData data = getPPSData();
        return (data == null) ? null : data.mDomain;
    }

    /**
     * Clears all stored data from this class.
     */
    public void clear() {
        synchronized (mPPSDataLock) {
            sLog.i("Clearing PPS data");
            // The file is deleted under the lock so a concurrent getPPSData cannot reload the old
            // file after mPPSData is nulled.
            mContext.deleteFile(PPS_NAME);
            mPPSData = null;
        }

        IMHelper.resetIMEnabled();
        mPreferences.edit().clear().apply();
    }
}
