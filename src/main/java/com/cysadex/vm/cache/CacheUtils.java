package com.cysadex.vm.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The utils class gathers together some of the utility methods required by the caching classes.
 */

public class CacheUtils {
    private static final Logger sLog = new Logger(CacheUtils.class);

    private final Context mContext;

    /**
     * The stored context is used only by isStorageOwnedByPc; getExternalCacheDir takes its own
     * context argument.
     */
    public CacheUtils(Context context) {
        mContext = context;
    }

    /**
     * Returns the external cache directory for the given Context.
     * @param context the context the cache directory is needed for
     * @return a File object containing the external cache directory for the given Context
     */
    public File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * Nicer way of checking if the external storage is available
     *
     * @return true if the external storage is available
     */
    public boolean isExternalStorageAvailable() {
        String extStoreState = Environment.getExternalStorageState();
        sLog.d("External storage state: ", extStoreState);
        // Only MEDIA_MOUNTED counts; storage mounted read-only is reported as unavailable.
        return Environment.MEDIA_MOUNTED.equals(extStoreState);
    }

    /**
     * Checks that a file is accessible.
     * Currently a file is considered to be accessible if it can be both read and written.
     *
     * @param file The file to check for accessibility
     * @return A boolean which is true if the file is accessible, false otherwise
     */
    public boolean isFileAccessible(File file) {
        // A missing file returns false before any permission check.
        return (file.exists() && file.canRead() && file.canWrite());
    }

    /**
     * Executes the command to delete a directory and all of its contents.
     * It is used to do the deletion of an entire cache structure at once by
     * running rm through Runtime.exec, instead of using java.io.File and
     * the various deletion methods on it.
     *
     * @param dir The top level directory to delete
     * @return the Process which governs the deletion process.
     *         Throws an IOException if there is a failure to run rm
     */
    public Process deleteDirAndContents(File dir)
            throws IOException {
        sLog.d("Invoking rm to delete ", dir);
        ArrayList<String> specs = new ArrayList<String>();
        // The canonical path resolves relative parts and links before rm sees it; passing an
        // argument array means the path is not split on spaces.
        String path = dir.getCanonicalPath();
        specs.add("rm");
        specs.add("-r");
        specs.add(path);
        // The returned Process runs on its own; the deletion may still be in progress when this
        // method returns.
        return Runtime.getRuntime().exec(specs.toArray(new String[specs.size()]));
    }

    /**
     * Determines whether the device's shared storage (external cache) is
     * currently being used by another device such as a PC (as mounted USB storage).
     * @return true if the device's cached files are being used by a PC or other device.
     */
    public boolean isStorageOwnedByPc() {
        boolean storageBeingUsedByPC = false;

        String extStoreState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStoreState)) {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing to later ones.
            Intent batteryStatus = mContext.registerReceiver(null, iFilter);
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // If mode is read-only and the device is plugged in over USB, the device
            // is flagged as being in mass storage mode.
            storageBeingUsedByPC = BatteryManager.BATTERY_PLUGGED_USB == chargePlug;
        }

        return storageBeingUsedByPC && Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStoreState);
    }
}
