/*
 * Defines a fixed set of wrappers around Android manifest permission strings and groups them into
 * category lists. Each constant holds one permission name, exposed through getName. The
 * package-private getters return the constants for one category, such as the three contacts
 * permissions. The phone list depends on the running Android version, so its contents are decided
 * each time it is called.
 */
package com.cysadex.permissions;

import android.Manifest;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * Only the constants below can exist because the constructor is private. equals is not overridden,
 * so list contains checks compare by identity against these shared instances.
 */
public final class AppPermission {
    public static final AppPermission CAMERA = new AppPermission(Manifest.permission.CAMERA);
    public static final AppPermission READ_CONTACTS = new AppPermission(Manifest.permission.READ_CONTACTS);
    public static final AppPermission WRITE_CONTACTS = new AppPermission(Manifest.permission.WRITE_CONTACTS);
    public static final AppPermission GET_ACCOUNTS = new AppPermission(Manifest.permission.GET_ACCOUNTS);
    public static final AppPermission ACCESS_FINE_LOCATION = new AppPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    public static final AppPermission ACCESS_COARSE_LOCATION = new AppPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    public static final AppPermission RECORD_AUDIO = new AppPermission(Manifest.permission.RECORD_AUDIO);

    public static final AppPermission READ_PHONE_STATE = new AppPermission(Manifest.permission.READ_PHONE_STATE);
    public static final AppPermission PROCESS_OUTGOING_CALLS = new AppPermission(Manifest.permission.PROCESS_OUTGOING_CALLS);
    public static final AppPermission CALL_PHONE = new AppPermission(Manifest.permission.CALL_PHONE);

    public static final AppPermission READ_CALL_LOG = new AppPermission(Manifest.permission.READ_CALL_LOG);
    public static final AppPermission WRITE_CALL_LOG = new AppPermission(Manifest.permission.WRITE_CALL_LOG);

    public static final AppPermission SEND_SMS = new AppPermission(Manifest.permission.SEND_SMS);
    public static final AppPermission RECEIVE_SMS = new AppPermission(Manifest.permission.RECEIVE_SMS);
    public static final AppPermission READ_SMS = new AppPermission(Manifest.permission.READ_SMS);
    public static final AppPermission RECEIVE_MMS = new AppPermission(Manifest.permission.RECEIVE_MMS);

    public static final AppPermission READ_EXTERNAL_STORAGE = new AppPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    public static final AppPermission WRITE_EXTERNAL_STORAGE = new AppPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    @NonNull
    private final String mPermissionName;

    private AppPermission(@NonNull String permissionName) {
        mPermissionName = permissionName;
    }

    @NonNull
    public String getName() {
        return mPermissionName;
    }

    /**
     * Each getter builds a new fixed-size list backed by an array, so callers can't add or remove
     * elements.
     */
    static List<AppPermission> getCameraPermissions() {
        return Arrays.asList(CAMERA);
    }

    static List<AppPermission> getContactsPermissions() {
        return Arrays.asList(READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS);
    }

    static List<AppPermission> getLocationPermissions() {
        return Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    static List<AppPermission> getRecordPermissions() {
        return Arrays.asList(RECORD_AUDIO);
    }

    static List<AppPermission> getPhonePermissions() {
        // Below Android 9 (P) the call-log permissions belong to the phone permission group, so
        // they are bundled here. From P on, only the two phone-state and calling permissions
        // remain.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return Arrays.asList(READ_PHONE_STATE, CALL_PHONE, READ_CALL_LOG, WRITE_CALL_LOG, PROCESS_OUTGOING_CALLS);
        } else {
            return Arrays.asList(READ_PHONE_STATE, CALL_PHONE);
        }
    }

    /**
     * Returned on every API level, so below P these three permissions appear in both this list and
     * the phone list.
     */
    static List<AppPermission> getCallLogPermissions() {
        return Arrays.asList(READ_CALL_LOG, WRITE_CALL_LOG, PROCESS_OUTGOING_CALLS);
    }

    static List<AppPermission> getSMSPermissions() {
        return Arrays.asList(SEND_SMS, RECEIVE_SMS, READ_SMS, RECEIVE_MMS);
    }

    static List<AppPermission> getStoragePermissions() {
        return Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }
}
