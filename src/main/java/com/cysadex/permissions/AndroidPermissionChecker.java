/*
 * Puts the static AndroidX permission checks behind instance methods, each passing its arguments
 * straight through and returning the library's result.
 */
package com.cysadex.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

/**
 * This class wraps static android permission functions in instance methods.
 */
class AndroidPermissionChecker {
    /**
     * Returns one of the PermissionChecker codes: granted, denied, or denied by app-op.
     */
    public int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
        return PermissionChecker.checkSelfPermission(context, permission);
    }

    public boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
