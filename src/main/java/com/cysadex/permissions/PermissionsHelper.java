/*
 * Walks an activity through runtime permission requests one group at a time and reports the
 * combined outcome to a callback. requestAllPermissions or requestPermissions chooses the group
 * list and resets the index to -1. requestPermissionIfGrantable then advances through that list,
 * and it is re-entered for each group already granted and from the OK button of the
 * permanently-denied dialog. The names of requested groups are stored in shared preferences, so
 * isGrantable can tell a first request from a repeat one. The have* checks report whether whole
 * sets are granted, and forceLogOut posts a notification before logging the account out.
 */
package com.cysadex.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.cysadex.call.RingToneInstaller;
import com.cysadex.common.CommonPreferences;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.App;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to manage the permission requesting flow. This class allows
 * permissions to be requested or checked on a per-set-of-permissions basis.
 */
public class PermissionsHelper {
    private static final Logger sLog = new Logger(PermissionsHelper.class);

    /**
     * Static, so it is shared by all instances and lasts for the process;
     * contactsPermissionsGranted uses it to start the service with the contacts action only the
     * first time contacts is found granted.
     */
    private static boolean sContactsPermissionGranted = false;
    private final AndroidPermissionChecker mPermissionChecker;

    private final PermissionsRequestedInterface mPermissionsRequestedInterfaceImpl;
    private List<PermissionGroup> mPermissionGroups;
    private final List<PermissionGroup> mAllPermissionGroups;
    /**
     * Copy of all groups with LOCATION removed, built once in the constructor; if LOCATION is
     * absent, remove leaves the copy unchanged.
     */
    private final List<PermissionGroup> allPermissionGroupsExcludingLocation;

    /**
     * Index in mPermissionGroups of the group handled last; -1 means none yet, so the first call
     * of requestPermissionIfGrantable records nothing and moves to index 0.
     */
    private int mPermissionsGroupsIndex;
    private static final int REQUEST_PERMISSIONS = 1;
    private final Context mContext;
    private Activity mActivity;
    /**
     * Shared-preferences key whose string set holds the names of groups already requested.
     */
    private static final String REQUESTED_PERMISSIONS_KEY =
            "REQUESTED_PERMISSIONS";
    /**
     * Fixed id for the logged-out notification, so posting it again replaces the earlier one
     * rather than stacking.
     */
    public static final int NOTIFICATION_LOGGED_OUT = 301;

    public PermissionsHelper(Context context,
                             PermissionsRequestedInterface permissionsRequestedInterface) {
        mPermissionChecker = new AndroidPermissionChecker();
        mAllPermissionGroups = PermissionGroup.getAllPermissionGroups(context);
        allPermissionGroupsExcludingLocation = new ArrayList<>(mAllPermissionGroups);
        allPermissionGroupsExcludingLocation.remove(PermissionGroup.LOCATION);
        mContext = context;
        mPermissionsRequestedInterfaceImpl = permissionsRequestedInterface;
        mPermissionGroups = new ArrayList<>();
        mPermissionsGroupsIndex = -1;
    }

    /**
     * Requests all permissions required to run the app for a particular activity.
     *
     * @param activity The activity that permissions are being requested for
     */
    public void requestAllPermissions(@NonNull Activity activity) {
        mActivity = activity;
        mPermissionsGroupsIndex = -1;
        // The shared list is assigned rather than copied; requests only read from it.
        mPermissionGroups = mAllPermissionGroups;
        sLog.i("Requesting all permissions groups required by the branding ",
                mPermissionGroups.toString());
        requestPermissionIfGrantable();
    }

    /**
     * Requests the permissions from a specified list for a particular activity.
     * @param activity The activity that permissions are being requested for
     */
    public void requestPermissions(@NonNull Activity activity, List<AppPermission> permissions) {
        mActivity = activity;
        mPermissionGroups = PermissionGroup.getPermissionGroups(mContext, permissions);
        mPermissionsGroupsIndex = -1;
        sLog.i("Requesting permissions groups ", mPermissionGroups.toString());
        requestPermissionIfGrantable();
    }

    /**
     * Checks if a permission exists to be asked for and requests it.
     * Moves on to the next permission group once the current one has been handled.
     * Notify app of permission dialog completion if all existing permissions
     * have been asked for.
     */
    public void requestPermissionIfGrantable() {
        // Every group reached is recorded as requested before moving on, whether it was already
        // granted, shown to the user, or reported as permanently denied.
        if (mPermissionsGroupsIndex > -1) {
            // Permission at last index has been requested
            setHaveRequestedPermission(mPermissionGroups.get(mPermissionsGroupsIndex).getName());
        }

        mPermissionsGroupsIndex++;
        if (mPermissionsGroupsIndex < mPermissionGroups.size()) {
            // Display next dialog
            PermissionGroup permissionGroup = mPermissionGroups.get(mPermissionsGroupsIndex);
            // A granted group needs no UI, so the method recurses straight to the next index; a
            // run of n granted groups nests n calls.
            if (isGranted(permissionGroup)) {
                requestPermissionIfGrantable();
            } else if (isGrantable(permissionGroup)) {
                sLog.i("Requesting permission group ", permissionGroup.toString());
                requestPermissionGroup(permissionGroup);
            } else { // We are unable to ask for the permission
                sLog.i("User has permanently denied us the ", permissionGroup.toString(),
                        " permission group." +
                                " Displaying the permission permanently denied dialog ");
                // No system request is made here; the dialog's OK button re-enters this method, so
                // the walk resumes only after the user acknowledges.
                showPermanentlyDeniedDialog(permissionGroup.getDialogTitle());
            }
        } else { // All permissions requested
            // Recomputed from the live permission state, so a group the user denied along the way
            // makes this false; an empty list yields true.
            boolean grantedSuccessfully = havePermissionGroups(mPermissionGroups);
            sLog.i("All required permissions requested. Notifying the calling activity: ",
                    mPermissionsRequestedInterfaceImpl != null);
            if (mPermissionsRequestedInterfaceImpl != null) {
                sLog.i("User has granted all permissions : " , grantedSuccessfully);
                mPermissionsRequestedInterfaceImpl.permissionsRequested(grantedSuccessfully);
            }
        }
    }

    private void requestPermissionGroup(PermissionGroup permissionGroup) {
        // Only the group's first permission string is checked. When a rationale is due, the system
        // request is deferred until the user taps OK in the explanation dialog.
        if (mPermissionChecker.shouldShowRequestPermissionRationale(
                mActivity, permissionGroup.getPermissionStrings()[0])) {
            showDialog(permissionGroup.getDialogTitle(),
                    permissionGroup.getDialogText(), permissionGroup);
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    permissionGroup.getPermissionStrings(),
                    REQUEST_PERMISSIONS);
        }
    }

    public boolean haveAllRequiredPermissions() {
        return havePermissionGroups(mAllPermissionGroups);
    }

    public boolean haveAllRequiredPermissionsExcludingLocation() {
        return havePermissionGroups(allPermissionGroupsExcludingLocation);
    }

    public boolean haveRequiredPermissions(List<AppPermission> permissions) {
        return havePermissionGroups(PermissionGroup.getPermissionGroups(mContext, permissions));
    }

    /**
     * Stops at the first group not granted, so side effects fire only for granted groups before
     * it. Example: [CONTACTS granted, X denied, STORAGE granted] notifies for contacts, skips
     * storage and returns false.
     */
    private boolean havePermissionGroups(List<PermissionGroup> permissionGroups) {
        boolean isGranted = true;
        for (PermissionGroup pg : permissionGroups) {
            if (isGranted(pg)) {
                if (pg.equals(PermissionGroup.CONTACTS)) {
                    contactsPermissionsGranted(mContext);
                } else if (pg.equals(PermissionGroup.STORAGE)) {
                    storagePermissionsGranted(mContext);
                }
            } else {
                isGranted = false;
                break;
            }
        }
        sLog.i("Already have required permission groups? ", isGranted);
        return isGranted;
    }

    /**
     * Body text is the group's own text followed by the shared must-be-granted message with the
     * brand name filled in.
     */
    private void showDialog(int titleText, int bodyTextId, final PermissionGroup permissionGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String bodyText = mActivity.getString(bodyTextId) + " "
                        + mActivity.getString(R.string.permission_must_be_granted,
                        mActivity.getString(R.string.BRAND_NAME));

        builder.setMessage(bodyText).setTitle(titleText).setPositiveButton(
                R.string.global_OK,
                (dialog, id) ->
                        ActivityCompat.requestPermissions(mActivity,
                        permissionGroup.getPermissionStrings(),
                        REQUEST_PERMISSIONS)
        );


        // Not cancelable, so the only way out is OK, which always issues the system request.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showPermanentlyDeniedDialog(int titleText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String bodyText =
                mActivity.getString(R.string.permission_permanently_denied,
                        mActivity.getString(R.string.BRAND_NAME));

        // The same non-cancelable pattern as showDialog, but OK skips the system request and
        // continues to the next group.
        builder.setMessage(bodyText).setTitle(titleText).setPositiveButton(
                R.string.global_OK,
                (dialog, id) -> {
                    // User has refused the request at least once, poll the next one
                    requestPermissionIfGrantable();
                });


        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public boolean isGrantable(@NonNull PermissionGroup permissionGroup) {
        boolean alreadyGranted = isGranted(permissionGroup);

        // Read from preferences on every call, so it reflects requests made in earlier runs.
        boolean wasPreviouslyRequested =
                getRequestedPermissionGroups()
                        .contains(permissionGroup.getName());

        // It's possible that a permission request was rejected, in which case
        // the permissions may be requested again if the user simply cancels
        // the dialog (back button). However if the user has denied the request
        // then we should not ask for the same permission again.
        boolean userForbadePermission = PermissionsHelper.this.mPermissionChecker
                .shouldShowRequestPermissionRationale(mActivity, permissionGroup.getPermissionStrings()[0]);

        // Examples: not granted and never requested gives true; requested before with a rationale
        // due gives true; requested before with no rationale gives false, which sends
        // requestPermissionIfGrantable to the permanently-denied dialog.
        return !alreadyGranted && (!wasPreviouslyRequested || userForbadePermission);
    }

    private boolean isGranted(PermissionGroup p) {
        // The group's first permission string stands for the whole group here and in
        // haveContactPermissions.
        return mPermissionChecker.checkSelfPermission(mContext, p.getPermissionStrings()[0])
                == PackageManager.PERMISSION_GRANTED;
    }

    private void setHaveRequestedPermission(String permissionGroupName) {
        Set<String> permissionGroups = getRequestedPermissionGroups();
        // Read, add, write back: the full set is rewritten each time, and adding a name already
        // present leaves it unchanged.
        java.util.Collections.addAll(permissionGroups, permissionGroupName);
        CommonPreferences.putStringSet(mContext, REQUESTED_PERMISSIONS_KEY, permissionGroups);
    }

    @NonNull
    protected Set<String> getRequestedPermissionGroups() {

        // Wrapping in a new HashSet gives callers a set they can modify, which
        // setHaveRequestedPermission relies on when it adds a name.
        return new HashSet<>(
                CommonPreferences.getStringSet(mContext, REQUESTED_PERMISSIONS_KEY, Collections.emptySet()));
    }

    private static void contactsPermissionsGranted(Context context) {
        // The flag is set before starting the service, so repeated havePermissionGroups calls send
        // the action only once per process.
        if (!sContactsPermissionGranted) {
            sContactsPermissionGranted = true;
            // Tell the service that contacts permission has been granted
            Intent i = new Intent(context, AccessionService.class);
            i.setAction("contacts_permission_granted");
            context.startService(i);
        }
    }

    private static void storagePermissionsGranted(Context context) {
        // Called on every havePermissionGroups pass that finds storage granted, unlike the
        // contacts action, which has no guard.
        RingToneInstaller.checkInstalledAfterPermissions(context);
    }

    public boolean haveContactPermissions(Context context) {
        return mPermissionChecker
                .checkSelfPermission(context, PermissionGroup.CONTACTS.getPermissionStrings()[0])
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The notification is posted before the logout call, using the mailbox id read from shared
     * preferences.
     */
    public void forceLogOut() {
        sLog.i("Logging the user out as they have revoked one or more permissions");
        showLoggedOutNotification();
        App.getAccountInterface().logoutAccount(
                MailboxId.getFromSharedPrefs(mContext),
                "Permissions Revoked");
    }

    public void showLoggedOutNotification() {
        String title = mContext.getString(R.string.logged_out_notify_title);
        String message = mContext.getString(R.string.logged_out_notify_body,
                mContext.getString(R.string.BRAND_NAME_LONG));

        Intent intent = new Intent(mContext, PrimaryUIManager.getMainUIClass(mContext));

        // Tapping the notification opens the main UI class, using request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext, 0, intent, 0);

        Notification n = new NotificationCompat.Builder(mContext, "persistent_channel")
                .setSmallIcon(R.drawable.notify_icon_issue)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_LOGGED_OUT, n);
    }
}
