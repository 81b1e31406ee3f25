package com.cysadex.permissions;

import android.content.Context;
import android.os.Build;

import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Gamma.R;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Each group pairs its permissions with a dialog text resource and a dialog title resource, in
 * that argument order.
 */
public enum PermissionGroup {
    CAMERA(AppPermission.getCameraPermissions(), R.string.permission_camera_info, R.string.permission_camera),
    CONTACTS(AppPermission.getContactsPermissions(), R.string.permission_contacts_info, R.string.permission_contacts),
    LOCATION(AppPermission.getLocationPermissions(), R.string.permission_location_info, R.string.permission_location),
    MICROPHONE(AppPermission.getRecordPermissions(), R.string.permission_microphone_info, R.string.permission_record),
    /**
     * The phone list is evaluated once, when the enum is initialised, so it reflects the running
     * SDK level.
     */
    PHONE(AppPermission.getPhonePermissions(), R.string.permission_phone_info, R.string.permission_phone),
    CALL_LOG(AppPermission.getCallLogPermissions(), R.string.permission_call_log_info, R.string.permission_call_log),
    SMS(AppPermission.getSMSPermissions(), R.string.permission_sms_info, R.string.permission_sms),
    STORAGE(AppPermission.getStoragePermissions(), R.string.permission_storage_info, R.string.permission_storage);

    private final List<AppPermission> mPermissions;
    private final int mDialogTextResID;
    private final int mDialogTitleResID;
    /**
     * Filled on first use and kept until setPermissionGroupsfromBranding runs again.
     */
    private static List<PermissionGroup> sPermissionGroups;

    PermissionGroup(List<AppPermission> permissions, int dialogTextResID, int dialogTitleResID) {
        this.mPermissions = permissions;
        this.mDialogTextResID = dialogTextResID;
        this.mDialogTitleResID = dialogTitleResID;
    }

    public List<AppPermission> getPermissions() {
        return mPermissions;
    }

    public int getDialogText() {
        return mDialogTextResID;
    }

    public int getDialogTitle() {
        return mDialogTitleResID;
    }

    /**
     * The enum constant's name, for example "CAMERA".
     */
    public String getName() {
        return this.toString();
    }

    public String[] getPermissionStrings() {
        List<String> permissions = new ArrayList<>();
        for (AppPermission p : getPermissions()) {
            permissions.add(p.getName());
        }
        String[] permissionArray = new String[permissions.size()];
        return permissions.toArray(permissionArray);
    }

    /**
     * This method converts a list of Permissions to the PermissionGroups that include
     * at least one of them.
     * @param context, used for fetching the branding settings
     * @param permissions The list of Permissions
     * @return The list of PermissionGroups that include those Permissions
     */
    public static List<PermissionGroup> getPermissionGroups(Context context, List<AppPermission> permissions) {
        // Groups appear in the order their first permission appears in the input. Permissions
        // belonging to no enabled group are dropped, and empty input gives an empty list. For
        // example, [READ_CONTACTS, GET_ACCOUNTS, CAMERA] gives [CONTACTS, CAMERA] when the camera
        // is allowed.
        List<PermissionGroup> groups = new ArrayList<>();
        //For each permission, if we haven't already added the group containing it to our list,
        //scan through all groups to find the one with that permission and add it
        for (AppPermission perm : permissions) {
            // Only branding-enabled groups are searched, so permissions of excluded groups yield
            // nothing.
            for (PermissionGroup group : getAllPermissionGroups(context)) {
                //For every group in our branding-compiled groups list
                if (group.getPermissions().contains(perm) && !groups.contains(group)) {
                    groups.add(group);
                    break;
                }
            }
        }
        return groups;
    }

    /**
     * Method should be called to get the list of all PermissionGroups available app-wide
     * The list of groups varies depending on what the branding disallows
     * @param context, used for fetching the branding settings
     * @return The list of all branding-permissioned groups, on first call gets it from branding
     */
    public static List<PermissionGroup> getAllPermissionGroups(Context context) {
        if(sPermissionGroups == null) {
            setPermissionGroupsfromBranding(context);
        }
        return sPermissionGroups;
    }

    /**
     * Instantiates the group contents based on the branding allowances,
     * e.g. if it is not allowed, requesting camera permission is meaningless
     */
    public static void setPermissionGroupsfromBranding(Context context) {

        // BrandingUtils must already be registered with Koin before the first call.
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        // A new list replaces any previous one, so calling again rebuilds the groups from the
        // current branding.
        sPermissionGroups = new ArrayList<>();

        //Only include the camera group if we can reasonably need the camera
        if (brandingUtils.isVideoCallsAllowed() || brandingUtils.isAccessionMeetingAllowed()) {
            sPermissionGroups.add(CAMERA);
        }

        //Always include location
        sPermissionGroups.add(LOCATION);

        //Always include microphone
        sPermissionGroups.add(MICROPHONE);

        //Only include the phone group if the softphone is allowed
        if (brandingUtils.isSoftphoneAllowed()) {
            sPermissionGroups.add(PHONE);
        }

        //Call log permissions only form their own group on Pie+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sPermissionGroups.add(CALL_LOG);
        }

        //Always include storage permissions
        sPermissionGroups.add(STORAGE);

        //Always include contacts
        sPermissionGroups.add(CONTACTS);
    }
}
