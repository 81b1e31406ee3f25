package com.cysadex.call;

import android.content.Context;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for extracting voice files from our package resources into
 * local files, under a versioned directory in the app's internal storage.
 */
public class VoiceFileAssets
{
  private static final Logger sLog = new Logger(VoiceFileAssets.class);
  /**
   * VERSION must begin with VERSION_BASE; the constructor deletes every other entry in the files
   * directory that starts with VERSION_BASE.
   */
  private static final String VERSION = "tts_sound_files_v8";
  private static final String VERSION_BASE = "tts_sound_files_";

  private final Context mContext;
  private final File mDir;

  /**
   * Matches every versioned directory except the current one, so the current voice files survive
   * each construction.
   */
  private static final FilenameFilter VERSION_DIR_FILTER =
      new FilenameFilter() {
        public boolean accept(File dir, String filename) {
          return filename.startsWith(VERSION_BASE)
              && (!VERSION.equals(filename));
        }
      };

  private static File getInternalFilesDir(Context c) {
    return new File(c.getFilesDir(), VERSION);
  }

  /**
   * Returns the local file that corresponds with the given resource id.
   */
  public static File getFileForId(Context context, int resource_id) {
    // The file is named after the resource entry name, so a raw resource named beep maps to
    // tts_sound_files_v8/beep under the files directory.
    String resourceName =
        context.getResources().getResourceEntryName(resource_id);
    return new File(getInternalFilesDir(context), resourceName);
  }

  public VoiceFileAssets(Context c) {
    mContext = c;
    mDir = getInternalFilesDir(c);
    deleteOldFiles();
    mDir.mkdirs();
  }

  /**
   * Removes the old versions of the voice files, as they should not be used
   * any more.
   */
  private void deleteOldFiles() {
    // The parent of mDir is the app's files directory; listFiles returns null if it cannot be
    // listed.
    File baseDir = new File(mDir, "..");
    File[] oldVersions = baseDir.listFiles(VERSION_DIR_FILTER);

    if (oldVersions != null) {
      for (File subdir : oldVersions) {
        // Only entries directly inside are deleted; File.delete removes a directory only once it
        // is empty.
        if (subdir.isDirectory()) {
          File[] containedFiles = subdir.listFiles();
          for (File f : containedFiles) {
            f.delete();
          }
        }
        // Also removes a plain file whose name has the versioned prefix.
        subdir.delete();
      }
    }
  }

  /**
   * Add a specific set of files to the local file system, from a given set of
   * raw resource ids. If forceOverwrite is true, then any existing
   * file with the same name will be replaced; otherwise, if the file already
   * exists, it is skipped. Files that end up empty are left out of the result.
   */
  public String[] extractFiles(int[] local_file_ids, boolean forceOverwrite) {
    List<String> files = new ArrayList<String>(local_file_ids.length);
    // Any exception, including one from an id of -1 whose path is null, ends the whole loop; paths
    // gathered so far are still returned.
    try {
      for (int local_file_id : local_file_ids)
      {
        String local_file = extractFile(local_file_id, forceOverwrite);
        File file = new File(local_file);
        // length() is 0 both for an empty file and for one that does not exist, so both are left
        // out.
        if (file.length() != 0)
        {
          files.add(local_file);
        }
      }
    } catch (Exception e) {
      sLog.exception("Failed to extract file: ", e);
    }
    return files.toArray(new String[files.size()]);
  }

  /**
   * Copy a single file from the raw resources, to the local file system.
   * If forceOverwrite is true, then any existing file
   * with the same name will be replaced; otherwise, if the file already exists,
   * it is skipped.
   */
  public String extractFile(int file_id, boolean forceOverwrite) {
    // -1 means no resource, so null is returned instead of a path.
    if (file_id == -1) {
      return null;
    }
    File local_file = getFileForId(mContext, file_id);
    // Without forceOverwrite, changed resource content reaches an existing file only under a new
    // VERSION directory.
    if (forceOverwrite || !local_file.exists()) {
      copyFile(mContext, local_file, file_id);
    }

    return local_file.getAbsolutePath();
  }

  /**
   * Copy the file into a local file
   */
  private static void copyFile(Context c, File target, int res_id) {
    // Both streams are closed even when the copy fails; the IOException is only logged, so the
    // caller still gets the path.
    try (InputStream in = c.getResources().openRawResource(res_id);
         OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    }
    catch (IOException e) {
      sLog.exception("Failed to copy out file " + target, e);
    }
  }
}
