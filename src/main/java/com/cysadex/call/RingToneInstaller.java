package com.cysadex.call;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.compat.Compat;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Manage install of the ring tone used in the ringtone picker.
 *
 * The install location depends on the Android version:
 * - Older builds use internal ring tone storage, with a content provider entry.
 * - Android 6+ can use the public ringtone directory in external folder storage, with a content
 *   provider entry.
 * - Android 10+ cannot write to the public ringtone directory and must use external media
 *   storage and a content provider entry.
 */
public class RingToneInstaller
{
  private static final Logger sLog = new Logger(RingToneInstaller.class);
  private static final String INTERNAL_RINGTONE_FILENAME = "ringtone.mp3";
  private static boolean mPendingInstall;

  /**
   * All members are static, so the class is never instantiated.
   */
  private RingToneInstaller() {}

  /** Return the URI of the accession ring tone installed on the device. If this returns
   *  Settings.System.DEFAULT_RINGTONE_URI, this implies that the ring tone has not yet been
   *  installed and checkInstalled(..) needs to be called.
   */
  public static Uri getRingToneUri(Context context)
  {
    String ringtoneName = context.getString(R.string.BRAND_RINGTONE_NAME);
    RingtoneManager ringtoneManager = new RingtoneManager(context);
    Cursor cursor = ringtoneManager.getCursor();

    try
    {
      // ii must advance exactly with moveToNext, because getRingtoneUri(ii) looks up that position
      // in the manager's own cursor. Only the first row with a matching title is returned.
      int ii = 0;
      while (cursor.moveToNext())
      {
        if (ringtoneName.equals(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
        {
          return ringtoneManager.getRingtoneUri(ii);
        }
        ii++;
      }

      // If we get here we didn't find the ring tone.
      return Settings.System.DEFAULT_RINGTONE_URI;
    }
    finally
    {
      // This runs in finally, so the cursor is deactivated on both the found and not-found
      // returns. It is deactivated, not closed.
      cursor.deactivate();
    }
  }

  /** Check if the ring tone has been installed (and do so now if we're responsible for ensuring
   * that) and set up the internal ring tone store so that the accessor above will return the
   * correct URI.
   */
  public static void checkInstalled(Context context)
  {
    // WRITE_EXTERNAL_STORAGE is only a runtime permission from Android 6 onward. Earlier versions
    // grant it at install time, so the check is skipped there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
      {
        sLog.i("Can't install now, no external permissions - wait for them to be granted");
        // The flag is static, so it lasts only as long as the process.
        // checkInstalledAfterPermissions reads and clears it.
        mPendingInstall = true;
        return;
      }
    }

    // We need an app-owned directory to save the ring tone in, this won't need any permissions
    // to create.
    File ringToneAssetDir = new File(context.getFilesDir(), "");
    // The target path is computed on every branch because ensureOnlyOneRingtoneInstalledInternally
    // always uses it.
    File ringToneTargetFile = new File(ringToneAssetDir, INTERNAL_RINGTONE_FILENAME);
    String ringToneTargetPath = ringToneTargetFile.getAbsolutePath();

    // Perform the correct ringtone installation based upon the current Android version. Annoyingly
    // we must maintain compatibility with several prior and current approaches, and the one to use
    // for the current handset at hand depends on the SDK version.
    if (Compat.isAtLeastQ())
    {
      // Ringtones can no longer be installed to the public ringtone directory on Android 10+
      // devices. They must be installed to external media storage.
      installRingtoneToExternalMediaStorage(context);
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      installRingtoneToExternalRingtonesDirectory(context);
    }
    else
    {
      installRingtoneToInternalDirectory(context, ringToneTargetFile, ringToneTargetPath);
    }

    // Some devices end up with more than one ring tone registered in internal storage. Get rid
    // of the duplicates, as well as deleting any orphaned metadata for files that don't exist.
    ensureOnlyOneRingtoneInstalledInternally(context, ringToneTargetPath);
  }

  /* Install the ringtone to the publicly accessible folder,
   * and the media store as Android 10+ requires.
   */
  @TargetApi(29)
  private static void installRingtoneToExternalMediaStorage(Context context)
  {
    String assetName = "ringtone.mp3";
    ContentResolver contentResolver = context.getContentResolver();
    Uri externalStorageUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    // If there are leftover metadata entries in the MediaStore pointing to files
    // that no longer exist, and that match our ringtone's name, then they will prevent
    // a new ringtone with the same name from being recognised as such, so delete them.
    sLog.i("Checking for existing ringtone in external storage");
    String[] cols = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DISPLAY_NAME,
    };

    // Find any existing accession or branded ring tone. Entries whose file is still readable
    // are kept and count as an installed ringtone; entries whose file is gone are deleted.
    int existingRingtoneCount = 0;
    // This becomes true only when a matching row's file can be opened. If every matching row is
    // stale, they are all deleted and a fresh copy is inserted.
    boolean foundExistingRingtone = false;
    try (Cursor ringtonesCursor =
             ManagedCursor.query(context.getContentResolver(),
                                 externalStorageUri,
                                 cols,
                                 MediaStore.Audio.Media.IS_RINGTONE + "=1",
                                 null,
                                 null))
    {
      // A null or empty cursor leaves the count at 0 and skips the loop. moveToFirst also
      // positions the cursor so the do/while reads row 0 before advancing. try-with-resources
      // skips closing a null resource.
      if (ringtonesCursor != null && ringtonesCursor.moveToFirst())
      {
        existingRingtoneCount = ringtonesCursor.getCount();
      }

      if (existingRingtoneCount > 1)
      {
        sLog.w("Multiple Accession ringtones detected in external storage");
      }

      if (existingRingtoneCount > 0)
      {
        do
        {
          int id = ringtonesCursor.getInt(
              ringtonesCursor.getColumnIndex(MediaStore.Audio.Media._ID));
          String existingRingToneName = ringtonesCursor.getString(
              ringtonesCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
          // Only rows with the fixed literal title or the current brand title are examined. Every
          // other ringtone is left untouched.
          if ("Accession".equals(existingRingToneName) ||
              context.getString(R.string.BRAND_RINGTONE_NAME).equals(existingRingToneName))
          {
            Uri existingRingtoneUri =
                ContentUris.withAppendedId(externalStorageUri, id);
            sLog.i("Found orphan ringtone metadata ", id, " ", existingRingToneName);

            // Check the ringtone file actually exists.
            try (InputStream is = contentResolver.openInputStream(existingRingtoneUri))
            {
              sLog.i("Ringtone file exists - no need to delete metadata");
              foundExistingRingtone = true;
            }
            catch (FileNotFoundException exception)
            {
              sLog.i("Ringtone file no longer exists - deleting metadata");
              contentResolver.delete(existingRingtoneUri, null, null);
            }
            catch (IOException exception)
            {
              sLog.i("IO Exception checking for ringtone file existence - deleting metadata");
              contentResolver.delete(existingRingtoneUri, null, null);
            }
          }
          else
          {
            sLog.d("Retained ringtone ", id, " ", existingRingToneName);
          }
        } while (ringtonesCursor.moveToNext());
      }

      if (!foundExistingRingtone)
      {
        // install the new ringtone
        try (InputStream in = context.getAssets().open(assetName))
        {
          // The size comes from available() before anything is read from the asset stream.
          ContentValues values =
              createRingtoneMediaStoreContentValues(context,
                                                    in.available());
          // DISPLAY_NAME sets the stored file name, e.g. a brand name of "Chime" gives
          // "Chime.mp3". No DATA path is set on Android 10+, so the media store picks the
          // location.
          values.put(MediaStore.Audio.Media.DISPLAY_NAME,
                     context.getString(R.string.BRAND_RINGTONE_NAME) + ".mp3");

          // The row is inserted first, and the bytes are then written through the URI that the
          // insert returns.
          Uri newRingtoneUri = contentResolver.insert(externalStorageUri, values);
          try (ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(newRingtoneUri, "w");
               FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor()))
          {
            //noinspection ConstantConditions
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            out.write(buffer);
          }
          catch (IOException exception)
          {
            sLog.exception("IO exception writing ringtone to external storage", exception);
            contentResolver.delete(newRingtoneUri, null, null);
          }
        }
        catch (IOException exception)
        {
          sLog.exception("Could not open ringtone file from assets", exception);
        }
        sLog.i("Ringtone successfully installed");
      }
      else
      {
        sLog.i("Ringtone already installed - nothing to do");
      }
    }
  }

  /** Installing ringtone for Android 6.0+ to external ringtones directory and update metafile
   *  accordingly.
   */
  private static void installRingtoneToExternalRingtonesDirectory(Context context)
  {
    File destinationFile = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_RINGTONES), INTERNAL_RINGTONE_FILENAME);
    String destinationPath = destinationFile.getAbsolutePath();

    // File existence is the only install check here. If the file is present, no metadata is
    // written.
    if (!destinationFile.exists())
    {
      // Copy the ringtone out of the assets.
      try (InputStream in = context.getAssets().open("ringtone.mp3");
           FileOutputStream out = new FileOutputStream(destinationFile))
      {
        byte[] buffer = new byte[in.available()];
        //noinspection ConstantConditions
        in.read(buffer);
        out.write(buffer);
      }
      catch (IOException e)
      {
        sLog.exception("Failed to install ringtone", e);
        // Nulling the file marks the copy as failed, which skips the media store registration
        // below.
        destinationFile = null;
      }

      if (destinationFile != null)
      {
        ContentValues values = createRingtoneMediaStoreContentValues(context,
                                                                    destinationFile.length());
        values.put(MediaStore.MediaColumns.DATA, destinationPath);
        // getContentUriForPath chooses the internal or external audio collection based on where
        // the path lives.
        Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(destinationPath);
        ContentResolver contentResolver = context.getContentResolver();
        try
        {
          sLog.i("Try and delete the ringtone metadata row if it already exists");
          contentResolver.delete(audioUri, MediaStore.MediaColumns.DATA + "=?",
                                 new String[] { destinationPath });
        }
        catch (Exception e)
        {
          // A failed delete is only logged, and the insert below still runs.
          sLog.i("Unable to delete existing ringtone");
        }
        contentResolver.insert(audioUri, values);
      }

      sLog.i("Ringtone successfully installed");
    }
    else
    {
      sLog.i("Ringtone already installed - nothing to do");
    }
  }

  private static void installRingtoneToInternalDirectory(Context context,
                                                  File destinationFile,
                                                  String destinationPath)
  {
    if (!destinationFile.exists())
    {
      // Copy the ringtone out of the assets.
      try (InputStream in = context.getAssets().open("ringtone.mp3");
           FileOutputStream out = new FileOutputStream(destinationFile))
      {
        byte[] buffer = new byte[in.available()];
        //noinspection ConstantConditions
        in.read(buffer);
        out.write(buffer);
      }
      catch (IOException e)
      {
        sLog.exception("Failed to install ringtone", e);
        destinationFile = null;
      }

      // If ring tone install succeeded, register it.
      if (destinationFile != null)
      {
        ContentValues values = createRingtoneMediaStoreContentValues(context,
                                                                    destinationFile.length());
        values.put(MediaStore.MediaColumns.DATA, destinationPath);
        // Passing false for ownerOnly makes the file readable by everyone, not just this app. The
        // file sits in the app's private files directory.
        destinationFile.setReadable(true, false);
        Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(destinationPath);
        context.getContentResolver().insert(audioUri, values);
      }
      else
      {
        sLog.i("Failed to install ringtone");
      }
    }
  }

  /** Makes sure that there is only one of our ring tones registered in internal storage after
   * checkInstalled is called, and removes orphaned metadata entries.
   */
  static void ensureOnlyOneRingtoneInstalledInternally(Context context, String ringToneTargetPath)
  {
    // First find all our metadata entries and delete those that are orphaned, as orphans
    // will prevent us recognising the file. IMPORTANT: we assume the file has been installed
    // before this point, so don't add code that deletes the ring tone file if metadata is good!
    ContentResolver contentResolver = context.getContentResolver();
    String[] projection = new String[] {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.TITLE,
    };
    Uri audioUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    // Find all our ringtones and check the files exist.
    try (Cursor ringtonesCursor =
             ManagedCursor.query(context.getContentResolver(),
                                 audioUri,
                                 projection,
                                 MediaStore.Audio.Media.IS_RINGTONE + "=1",
                                 null, null))
    {
      if (ringtonesCursor != null && ringtonesCursor.moveToFirst())
      {
        do
        {
          int id = ringtonesCursor.getInt(
              ringtonesCursor.getColumnIndex(MediaStore.MediaColumns._ID));
          String data = ringtonesCursor.getString(
              ringtonesCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
          String existingRingToneName = ringtonesCursor.getString(
              ringtonesCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
          // A row is deleted only when its file is missing and it is ours, either by the files-dir
          // path prefix or by one of the two titles. A row whose file still exists is always kept.
          if (!new File(data).exists() &&
                  (data.startsWith(context.getFilesDir().getPath() + "/com.cysadex") ||
                       "Accession".equals(existingRingToneName) ||
                       context.getString(R.string.BRAND_RINGTONE_NAME).equals(existingRingToneName)))
          {
            // Delete metadata whose file no longer exists.
            Uri ringtoneUri = ContentUris.withAppendedId(audioUri, id);
            sLog.i("Deleting orphan ", id, " ", data);
            contentResolver.delete(ringtoneUri, null, null);
          }
          else
          {
            sLog.d("Retained ringtone ", id, " ", data);
          }
        } while (ringtonesCursor.moveToNext());
      }
    }

    // Of the metadata entries for our target path, keep the last one and delete the rest.
    String[] colsForUniqueRingtone = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.TITLE
    };
    // The path is bound through the ? placeholder rather than spliced into the selection string.
    String whereClause = MediaStore.Audio.Media.DATA + "=?";
    String[] whereArgs = new String[] { ringToneTargetPath };
    try (Cursor ringtonesCursor =
             ManagedCursor.query(context.getContentResolver(),
                                 audioUri,
                                 colsForUniqueRingtone,
                                 whereClause,
                                 whereArgs,
                                 null))
    {
      if (ringtonesCursor != null && ringtonesCursor.moveToFirst())
      {
        // Keep last
        while (!ringtonesCursor.isLast())
        {
          int id = ringtonesCursor.getInt(
              ringtonesCursor.getColumnIndex(MediaStore.MediaColumns._ID));
          Uri ringtoneUri = ContentUris.withAppendedId(audioUri, id);
          sLog.i("Cleaning up ", id, " ", ringtonesCursor.getString(
              ringtonesCursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
          contentResolver.delete(ringtoneUri, null, null);
          ringtonesCursor.moveToNext();
        }
      }
    }
  }

  /**
   * These are the shared metadata values for every install path. getRingToneUri finds the tone by
   * TITLE, so changing the title breaks that lookup.
   */
  static ContentValues createRingtoneMediaStoreContentValues(Context context, long ringtoneFileSize)
  {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE,
               context.getString(R.string.BRAND_RINGTONE_NAME));
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
    values.put(MediaStore.MediaColumns.SIZE, ringtoneFileSize);
    values.put(MediaStore.Audio.Media.ARTIST, "");
    // Every query in this class filters on IS_RINGTONE=1. Without this flag, later checks and
    // cleanup would not see the row.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    values.put(MediaStore.Audio.Media.IS_ALARM, false);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    return values;
  }

  /** Called on permissions being granted, based on pending install.
   */
  public static void checkInstalledAfterPermissions(Context context)
  {
    // The flag is cleared before the retry. If permission is still missing, checkInstalled sets it
    // again.
    if (mPendingInstall)
    {
      mPendingInstall = false;
      checkInstalled(context);
    }
  }

}
