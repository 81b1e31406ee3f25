/*
 * Builds a diagnostics report for emailing. create refreshes several text files in one logs
 * folder: settings, shared preferences, a thread dump, and general device and account information
 * plus an XML summary. It then packs a fixed list of log files and a second log folder into one
 * ZIP, and returns a body text with two attachment URIs. getLogsDir chooses the folder that every
 * writer and the zipper share, so the writes are done before zipLogFiles runs in order for the
 * archive to hold fresh data. After zipping, fixInvalidZipFile walks the central directory and the
 * local headers in step and copies each entry's flags into its local header.
 */
package com.cysadex.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.cysadex.call.SipStore;
import com.cysadex.common.compat.Compat;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.RequestStatistics;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.DeviceLog;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.pjsip.RTPLogger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.StartupTracker;
import com.cysadex.util.Strings;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.koin.java.KoinJavaComponent;

/**
 * Holds the finished report. Both fields are final and are set only through the private
 * constructor, which only create calls after all files are written and zipped.
 */
public class ErrorReport
{
   /**
    * Chunk size in bytes for copying a file into the archive. A 25,000-byte file is copied in
    * three reads of 10000, 10000 and 5000 bytes.
    */
   public static final int COPY_BUFFER_SIZE = 10000;
   /**
    * The intro text, then each non-empty extra text, then the general information, then one
    * name-and-size line per attachment, ending with a newline.
    */
   public final String mEmailBody;
   /**
    * create always fills this with exactly two entries: the ZIP of logs first, then the XML
    * summary file.
    */
   public final ArrayList<Uri> mAttachmentUris;

   /**
    * The check in zipLogFiles is strictly less-than. A log of exactly 2 * 1024 * 1024 = 2,097,152
    * bytes is therefore rejected and only logged.
    */
   private static final long MAX_ZOOM_LOG_FILE_SIZE = 2 * 1024 * 1024; // 2MBytes
   private static final String STARTUP_FILE_NAME = "startup.txt";
   private static final String DEVICE_FILE_NAME = "devicelog.txt";
   private static final String SETTINGS_FILE_NAME = "settings.txt";
   private static final String PREFERENCES_FILE_NAME = "preferences.txt";
   private static final String GENERAL_INFO_FILE_NAME = "info.txt";
   private static final String XML_INFO_FILE_NAME = "info.xml";

   /**
    * The order here is the order of the entries in the ZIP. Names are resolved inside the logs
    * folder unless they start with "/", in which case the absolute path is used. A missing file is
    * skipped without error. The device log is included only on request.
    */
   private static final String[] FILENAMES = { STARTUP_FILE_NAME,
                                               DEVICE_FILE_NAME,
                                               SETTINGS_FILE_NAME,
                                               PREFERENCES_FILE_NAME,
                                               GENERAL_INFO_FILE_NAME,
                                               XML_INFO_FILE_NAME,
                                               "threaddump.txt",
                                               "threaddump.txt.1",
                                               "xmpp.log",
                                               "xmpp.log.1",
                                               "register.txt",
                                               "register.txt.1",
                                               "battery.txt",
                                               "battery.txt.1",
                                               "contacts.log",
                                               "contacts.log.1",
                                               "sip-log.csv",
                                               "sip-log.csv.1",
                                               "logfile.txt",
                                               "backuplogfile.txt",
                                               "uncaughtexception.txt",
                                               RTPLogger.Type.Audio.getFilename(),
                                               RTPLogger.Type.Audio.getBackupFilename(),
                                               RTPLogger.Type.Video.getFilename(),
                                               RTPLogger.Type.Video.getBackupFilename(),
                                               "/data/anr/traces.txt",
                                               "files.txt"
                                             };

   /**
    * Stores the given list and string as they are. create builds both freshly for each report.
    */
   private ErrorReport(ArrayList<Uri> attachmentUris, String emailBody)
   {
      mAttachmentUris = attachmentUris;
      mEmailBody = emailBody;
   }

   /**
    * Collects logging information and returns the email body and list of attachment URIs.
    */
   public static ErrorReport create(Context context,
                                    boolean includeDeviceLogs,
                                    String cosInfo,
                                    String accountLoginNumber,
                                    boolean sendingAfterCrash,
                                    String... extraBodyText)
   {
      // The folder is resolved once here for zipping; the helpers below call getLogsDir again, and
      // that call returns the same path each time.
      Log.d("CP", "getLogs");

      File logsDirectory = getLogsDir(context);

      // Log the app's startup dates
      StartupTracker.logStartupDates(context);

      // Write our data to the log files for transmission
      writeSettingsToLog(context, cosInfo);
      // The settings and preferences files are overwritten on every report. A failure to write
      // either one is only logged, so zipping later picks up whatever older copy exists, or
      // nothing.
      writePreferencesToLog(context);

      // Write the thread states and commit our memory-based loggers
      ThreadDumper.dumpThreads(context);
      // This commit runs before processGeneralInfo and zipping so that the memory-held log lines
      // are on disk when the archive is built.
      LoggerTracker.commitToFile();
      Log.d("CP", "memory log committed to file");

      // Get the general information to use as an email preamble.
      String generalInformation = processGeneralInfo(context, sendingAfterCrash, accountLoginNumber);
      // The intro resource is followed by a blank line. Each extra text is then appended with its
      // own blank line, in argument order.
      StringBuilder emailBodyBuilder = new StringBuilder(context.getString(R.string.error_report_intro)).append("\n\n");

      // A null varargs array and any null or empty element are both skipped, so passing no extra
      // text adds nothing to the body.
      if (extraBodyText != null)
      {
         for (String extraText : extraBodyText)
         {
            if (!Strings.isEmpty(extraText))
            {
               emailBodyBuilder.append(extraText).append("\n\n");
            }
         }
      }

      // The general information also goes into info.txt and drives info.xml, both written inside
      // processGeneralInfo before this append.
      emailBodyBuilder.append(generalInformation);

      // Find and list all of the files in the app-private folder.
      FileReporter.collectAppFolderDetails(context, logsDirectory);

      // Zip the log files and patch the ZIP file's local headers
      File logsZipFile = zipLogFiles(context, logsDirectory, includeDeviceLogs);

      // Turn our diags zip file into an attachment URI for the email
      Uri logsZipUri = (Compat.preMarshmallow() ? Uri.fromFile(logsZipFile) :
                                                  FileProvider.getUriForFile(context, logsZipFile));

      // Get the User Info XML file
      File userInfoXml = new File(getLogsDir(context), XML_INFO_FILE_NAME);
      // Before Marshmallow a plain file URI is used. From Marshmallow on, the file sits under
      // files/diags (see getLogsDir), where the FileProvider helper can hand out a content URI for
      // it.
      Uri userInfoXmlUri = (Compat.preMarshmallow() ? Uri.fromFile(userInfoXml) :
                                                      FileProvider.getUriForFile(context, userInfoXml));

      // The zip is added first and the XML second, and the body lines below list them in that same
      // order.
      ArrayList<Uri> uris = new ArrayList<Uri>();
      uris.add(logsZipUri);
      uris.add(userInfoXmlUri);

      // Sizes are in bytes and are read after zipping and patching. File.length gives 0 if the XML
      // file could not be written.
      emailBodyBuilder.append("\nAttached diagnostics\n\n").append(logsZipFile.getName()).append(": ").append(logsZipFile.length()).append("\n").append(userInfoXml.getName()).append(": ").append(userInfoXml.length());

      for (Uri uri : uris)
      {
         Log.i("CP", "Attachment URI: " + uri);
      }

      // A final newline closes the last size line before the body is frozen into the report.
      String emailBody = emailBodyBuilder.append("\n").toString();

      return new ErrorReport(uris, emailBody);
   }

   /**
    * Writes the CoS and other settings to the settings log file
    */
   private static void writeSettingsToLog(Context context, String cosInfo)
   {
      // This stays null when the softphone is not allowed, and the PPS section is then left out of
      // the file entirely. When it is allowed but no data exists, the section shows "\tNone".
      String ppsConfig = null;

      if (KoinJavaComponent.get(BrandingUtils.class).isSoftphoneAllowed())
      {
         SipStore sipStore = SipStore.getInstance(context);
         if ((sipStore != null) && (sipStore.getPPSData() != null))
         {
            ppsConfig = sipStore.getPPSData().toString();
         }
         else
         {
            ppsConfig = "\tNone";
         }
      }

      StringBuilder settings = new StringBuilder();

      if (!Strings.isEmpty(ppsConfig))
      {
         settings.append("PPS Config:\n").append(ppsConfig).append("\n\n");
      }

      // The CoS text is appended as given, so a null cosInfo appears as the text "null". The poll
      // report from RequestStatistics always follows it.
      settings.append("CoS:\n").append(cosInfo).append("\n\nPoll report\n").append(RequestStatistics.dumpAllInstances());

      writeToFile(context, SETTINGS_FILE_NAME, settings.toString());
   }

   /**
    * Dump the contents of the shared preferences
    */
   private static void writePreferencesToLog(Context context)
   {
      // Constants.dumpSharedPreferences produces the text, and it goes into preferences.txt in the
      // logs folder via writeToFile.
      writeToFile(context, PREFERENCES_FILE_NAME, Constants.dumpSharedPreferences(context));
   }

   /**
    * Write the given contents to a file in the logs folder so we can attach it to reports later.
    */
   private static void writeToFile(Context context, String fileName, String contents)
   {
      // Any failure, including a missing folder or an encoding error, is logged under the file
      // name and swallowed, so report building continues.
      try
      {
         // FileOutputStream without an append flag truncates, so each report replaces the previous
         // file. The writer is closed before the stream, which flushes the buffered text to disk.
         try (FileOutputStream out = new FileOutputStream(new File(getLogsDir(context), fileName));
              BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8")))
         {
            writer.append(contents);
         }
      }
      catch (Exception e)
      {
         Log.e("CP", "Failed to write file " + fileName, e);
      }

   }

   /**
    * Writes the current device log to devicelog.txt. zipLogFiles includes that file only when
    * includeDeviceLogs is true. Unlike writeToFile, I/O errors reach the caller.
    */
   public static void writeDeviceLog(Context context) throws IOException
   {
      File logsDirectory = getLogsDir(context);
      DeviceLog.writeToFile(new File(logsDirectory, DEVICE_FILE_NAME));
   }

   /**
    * Writes the same DeviceLog content to startup.txt. The zip always includes that file when it
    * exists. I/O errors reach the caller.
    */
   public static void writeStartupLog(Context context) throws IOException
   {
      File logsDirectory = getLogsDir(context);
      DeviceLog.writeToFile(new File(logsDirectory, STARTUP_FILE_NAME));
   }

   /**
    * Get the folder to package our logs in. Before Marshmallow this is the external cache folder;
    * from Marshmallow on it is an internal folder that is accessible to the FileProvider. If
    * neither is available, use the internal cache folder.
    */
   static File getLogsDir(Context context)
   {
      // May be null before Marshmallow when external storage is unavailable. That case is handled
      // by the null check below.
      File logsDir = context.getExternalCacheDir();

      // On Marshmallow and later, use a folder contained within the files directory, so that it
      // can be used by the FileProvider.
      if (!Compat.preMarshmallow())
      {
         logsDir = new File(context.getFilesDir(), "diags");
         // mkdirs returns false when the folder already exists, and that is ignored. From
         // Marshmallow on, logsDir is therefore never null and the internal cache fallback only
         // applies to older versions.
         logsDir.mkdirs();
      }

      if (logsDir == null)
      {
         // No external logs folder - use the internal cache instead
         logsDir = context.getCacheDir();
         Log.w("CP", "Using internal rather than external dir " + logsDir);
      }

      return logsDir;
   }

   /**
    * Zip and return the log files
    */
   private static File zipLogFiles(Context context,
                                   File logsDirectory,
                                   boolean includeDeviceLogs)
   {
      // The archive name comes from a string resource. FileOutputStream truncates any archive left
      // by an earlier report.
      File logsZip = new File(logsDirectory, context.getString(R.string.send_report_file_name));

      // An IOException anywhere in this block stops adding entries. The partial archive is still
      // patched and returned, so the email always gets a file even if it is incomplete.
      try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(logsZip))))
      {
         // Zip all the standard files that we expect to have to deal with
         out.setLevel(Deflater.BEST_COMPRESSION);
         for (String fileName : FILENAMES)
         {
            if (includeDeviceLogs || (!fileName.equals(DEVICE_FILE_NAME)))
            {
               // For "/data/anr/traces.txt" the absolute path is opened, and the entry is named
               // "traces.txt" because the one-argument zipLogFile uses File.getName.
               File fileToZip = (fileName.startsWith("/") ? new File(fileName) :
                                    new File(logsDirectory, fileName));
               zipLogFile(context, fileToZip, out);
            }
         }


         // listFiles returns null when the folder is missing or is not a directory; that case
         // takes the else branch below. Subfolders are passed to zipLogFile like files.
         File[] zoomLogs = getZoomLogFolder(context).listFiles();

         if (zoomLogs != null)
         {
            Log.i("CP", "Found " + zoomLogs.length + " Zoom log files");
            for (File zoomLog : zoomLogs)
            {
               long size = zoomLog.length();

               if (size < MAX_ZOOM_LOG_FILE_SIZE)
               {
                  // The "zoom/" prefix puts these logs in their own folder inside the archive, so
                  // they cannot clash with the fixed names above.
                  zipLogFile(context, zoomLog, "zoom/" + zoomLog.getName(), out);
               }
               else
               {
                  Log.w("CP", "Rejecting " + zoomLog.getAbsolutePath() + " as too large: " + size + " - max is: " + MAX_ZOOM_LOG_FILE_SIZE);
               }
            }
         }
         else
         {
            Log.i("CP", "Failed to find any Zoom log files");
         }

         // finish writes the central directory and the end record that fixInvalidZipFile relies
         // on. The try-with-resources block then closes the streams.
         out.finish();
      }
      catch (IOException ioe)
      {
         Log.e("CP", "Exception zipping log files", ioe);
      }

      try
      {
         // Make the local file headers agree with the central directory.
         fixInvalidZipFile(logsZip);
      }
      catch (IOException ioe)
      {
         // Just log a warning if we can't fix the ZIP file
         Log.w("CP", "Exception attempting to fix invalid ZIP file", ioe);
      }

      return logsZip;
   }

   /**
    * Returns the folder that Zoom log files are expected in.
    */
   @SuppressLint("SdCardPath")
   private static File getZoomLogFolder(Context context)
   {
      // The result is built as a path string and wrapped in a File only at the end. The folder
      // does not have to exist; zipLogFiles handles that case.
      String zoomLogFolder;
      String externalStorageState = Environment.getExternalStorageState();

      if ((externalStorageState != null) && externalStorageState.equals(Environment.MEDIA_MOUNTED))
      {
         File externalFilesDir = context.getExternalFilesDir(null);
         if (externalFilesDir != null)
         {
            // Take the parent of our files dir on external storage and attach the logs folder
            zoomLogFolder = externalFilesDir.getParent() + "/logs";
         }
         else
         {
            // Fall back to a fixed path on the SD card
            zoomLogFolder = "/sdcard/Android/data/" + context.getPackageName() +
                                      "/logs";
         }
      }
      else
      {
         // Fall back to a fixed path on the SD card where external storage is not mounted
         zoomLogFolder = "/sdcard/Android/data/" + context.getPackageName() +
                                   "/logs";
      }
      return new File(zoomLogFolder);
   }

   /**
    * Adds a log file to a zip file that is being created.
    *
    * @param fileToZip
    * @param out
    * @throws IOException
    */
   private static void zipLogFile(Context context, File fileToZip, ZipOutputStream out) throws IOException
   {
      // Uses the file's own name as the entry name, which is also the name tried in private
      // storage when the path does not exist.
      zipLogFile(context, fileToZip, fileToZip.getName(), out);
   }

   /**
    * Adds a log file to a zip file that is being created.
    *
    * @param fileToZip
    * @param out
    * @throws IOException
    */
   private static void zipLogFile(Context context, File fileToZip, String fileName, ZipOutputStream out) throws IOException
   {
      // If the path does not exist, the entry name is opened with openFileInput, which looks in
      // the app's private files folder. If neither source exists, FileNotFoundException is caught
      // and no entry is written.
      InputStream in = null;

      // If we don't find the file directly, look in app private storage
      try
      {
         in = (fileToZip.exists() ? (new FileInputStream(fileToZip)) :
                                    context.openFileInput(fileName));

         // The entry is opened only after the input stream exists, so a missing file never leaves
         // an empty entry in the archive.
         out.putNextEntry(new ZipEntry(fileName));
         byte[] buff = new byte[COPY_BUFFER_SIZE];
         int copiedBytes;

         // read returns -1 only at end of stream, so all bytes are copied in chunks of up to
         // COPY_BUFFER_SIZE.
         while ((copiedBytes = in.read(buff)) != -1)
         {
            out.write(buff, 0, copiedBytes);
         }

         out.closeEntry();
         Log.d("CP", "Included file: " + fileName);
      }
      catch (FileNotFoundException fnf)
      {
         // Other IOExceptions are not caught here and propagate to zipLogFiles, where they end the
         // zipping.
         Log.d("CP", "File: " + fileName + " not found");
      }
      finally
      {
         // in is still null when both opens fail, so this close helper receives null in that case.
         CloseableUtils.safeClose(in);
      }
   }

   /**
    * Copies the general purpose flags recorded in each central directory entry into the matching
    * local file header, where they differ.
    */
   private static void fixInvalidZipFile(File zipFile) throws IOException
   {
      // Opened read-write because flag fields are patched in place. The file length does not
      // change.
      try (RandomAccessFile rf = new RandomAccessFile(zipFile, "rw"))
      {
         // A result of zero or less means no end record was found, and the file is then left
         // untouched.
         long zipEntryEnd = findEOCDRecord(rf);
         long localHeaderStart = 0;

         if (zipEntryEnd > 0)
         {
            // Offset of the start of the central directory
            rf.seek(zipEntryEnd + 16);
            // ZIP integers are little-endian, which readInt reassembles. Offset 16 in the end
            // record holds the position where the central directory starts.
            long zipEntryStart = readInt(rf);

            // The walk relies on the local headers being in the same order as the central
            // directory entries, with the first local header at offset 0.
            while (true)
            {
               // Stop when this is no longer a central directory file header
               rf.seek(zipEntryStart);
               // CENSIG is the four-byte signature that starts each central directory file header.
               // Any other value means the walk has left the directory.
               if (readInt(rf) != ZipFile.CENSIG)
               {
                  break;
               }

               // General purpose bit flags recorded in the central directory
               rf.seek(zipEntryStart + 8);
               // Flags sit at offset 8 of a central header and at offset 6 of a local header. That
               // difference is why the local offset below adds 6.
               short flags = readShort(rf);

               // Compressed size
               rf.seek(zipEntryStart + 20);
               // The compressed size tells how many data bytes follow this entry's local header.
               // It is used below to find the next local header.
               long fileSize = readInt(rf);

               // Copy the flags into the local file header if they don't match, low byte first
               long localFlagsOffset = localHeaderStart + 6;
               rf.seek(localFlagsOffset);
               if (readShort(rf) != flags)
               {
                  rf.seek(localFlagsOffset);
                  rf.write(flags & 0xff);
                  // ZIP stores the two flag bytes low byte first. For flags 0x0808 this writes
                  // 0x08 then 0x08; for 0x0008 it writes 0x08 then 0x00.
                  rf.write((flags >> 8) & 0xff);
               }

               // Jump forward to the next central directory header
               rf.seek(zipEntryStart + 28);
               int fileNameLength = readShort(rf);
               int extraFieldLength = readShort(rf);
               int fileCommentLength = readShort(rf);
               // A central header has 46 fixed bytes followed by the name, extra field and
               // comment. For the name "info.txt" with no extra field or comment, the next header
               // is 8 + 46 = 54 bytes further on.
               zipEntryStart = zipEntryStart + fileNameLength + 46L + extraFieldLength + fileCommentLength;

               // The central directory ends where the end record starts. Reaching that offset
               // means every entry has been visited.
               if (zipEntryStart >= zipEntryEnd)
               {
                  break;
               }

               // Jump forward to the next local file header, past the data and its data descriptor
               rf.seek(localHeaderStart + 26);
               int localFileNameLength = readShort(rf);
               int localExtraFieldLength = readShort(rf);
               // A local header has 30 fixed bytes. The walk assumes each entry's data is followed
               // by a 16-byte data descriptor. For "info.txt" with 100 compressed bytes at offset
               // 0, the next local header starts at 100 + 8 + 0 + 30 + 16 = 154.
               localHeaderStart = localHeaderStart + fileSize + localFileNameLength + localExtraFieldLength + 30 + 16;
            }
         }
      }
   }

   /**
    * Returns the start position of the EOCD record for the current file,
    * or a value of zero or less if none was found.
    */
   private static long findEOCDRecord(RandomAccessFile randomAccessReadableZipFile) throws IOException
   {
      // 22 is the size of an end record with an empty comment, so the first check lands where the
      // record starts when the archive has no comment.
      long jumpSize = 22;
      // The search works backwards from the end of the file. For a 1000-byte file with no comment,
      // the first position checked is 978.
      long digestOffset = randomAccessReadableZipFile.length();

      while (true)
      {
         digestOffset -= jumpSize;

         // Reaching offset 0 or below ends the search with that value. Offset 0 itself is never
         // read, and callers treat any result of zero or less as not found.
         if (digestOffset <= 0)
         {
            return digestOffset;
         }

         randomAccessReadableZipFile.seek(digestOffset);

         // ENDSIG is the end record signature. With a 5-byte archive comment, the checks run at
         // 978, 977 and so on until a match at 973.
         if (readInt(randomAccessReadableZipFile) == ZipFile.ENDSIG)
         {
            // found EOCD for current zip file
            break;
         }

         // After the minimum record size, step back one byte at a time
         jumpSize = 1;
      }

      // The returned value is the offset of the end record's signature. fixInvalidZipFile adds 16
      // to it to reach the directory offset.
      return digestOffset;
   }

   /**
    * Read 4 bytes from a file, convert these to an integer and return the result. Returns a signed
    * int (2's complement.)
    */
   private static int readInt(RandomAccessFile file) throws IOException
   {
      // read 4 bytes
      return ((file.read()) | (file.read() << 8) |
              (file.read() << 16) | (file.read() << 24));
   }

   /**
    * Read 2 bytes from a file, convert these to a short and return the result. Returns a signed
    * short (2's complement.)
    */
   private static short readShort(RandomAccessFile file) throws IOException
   {
      // read 2 bytes
      return (short) ((file.read()) | (file.read() << 8));
   }

   /**
    * Reports free, available and total space of the system root partition, in the format built by
    * getStorageQuota.
    */
   private static String getRootStorage()
   {
      return getStorageQuota(Environment.getRootDirectory());
   }

   private static String getExternalStorage()
   {
      // Read-only mounts still allow StatFs to report sizes, so both mounted states are measured.
      // Any other state is reported by name.
      String state = Environment.getExternalStorageState();

      if (state.equals(Environment.MEDIA_MOUNTED) ||
          state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
      {
         return getStorageQuota(Environment.getExternalStorageDirectory());
      }
      else
      {
         return "Unavailable - " + state;
      }
   }

   private static String getStorageQuota(File path)
   {
      String spath = path.getAbsolutePath();

      // Free bytes include blocks reserved from apps, while available bytes are what an app can
      // use. The two can therefore differ.
      StatFs sfs = new StatFs(spath);
      StringBuilder result = new StringBuilder();

      result.append(bytesToString(sfs.getFreeBytes()));
      result.append("/");
      result.append(bytesToString(sfs.getAvailableBytes()));
      result.append("/");
      result.append(bytesToString(sfs.getTotalBytes()));

      return result.toString();
   }

   /**
    * Divides by 1024 at most three times, each time only while the value is above 1024, so GB is
    * the largest unit. 1536 gives "1.50 KB", exactly 1024 stays "1024.00 B", and 3,221,225,472
    * gives "3.00 GB".
    */
   private static String bytesToString(long bytes)
   {
      String unit = "B"; // Bytes

      double result = bytes;

      if (result > 1024)
      {
         result /= 1024.0;
         unit = "KB"; // KBytes
      }

      if (result > 1024)
      {
         result /= 1024.0;
         unit = "MB"; // Mbytes
      }

      if (result > 1024)
      {
         result /= 1024.0;
         unit = "GB"; // Gbytes
      }

      // Locale.US fixes the decimal point to "." whatever the device locale is.
      return String.format(Locale.US, "%.2f %s", result, unit);
   }

   /**
    * Returns an empty string unless IM is enabled and the IM system allows showing the address.
    * The stored address defaults to "Not set".
    */
   private static String getChatAccount(Context context)
   {

      if (IMHelper.isIMEnabled(context))
      {
         if (IMSystemHolder.getIMSystem(context).showIMAddress())
         {
            String chatAddress = Constants.getString(context, "im_address", "Not set");
            return "Chat account: " + chatAddress + "\n";
         }
      }

      return "";
   }

   private static StringBuffer getCalls(Context context)
   {
      // StringBuffer results are appended straight into the general information text by
      // processGeneralInfo.
      StringBuffer result = new StringBuffer();

      // The whole section is omitted when VoIP is not allowed for the account. The Successful and
      // Failed parts each appear only when their recent-usage list holds entries.
      if (Utils.isAccountVoipAllowed(context))
      {
         result.append("\nCalls\n\nLast SIP Call ID: ");
         result.append(Constants.getString(context, "SipCallID", "No calls yet made"));
         result.append("\n");

         if (!RecentUsage.MOS_SCORES.empty(context))
         {
            result.append("\nSuccessful:\n");
            result.append(RecentUsage.MOS_SCORES.log(context));
         }

         if (!RecentUsage.FAILED_CALLS.empty(context))
         {
            result.append("\nFailed:\n");
            result.append(RecentUsage.FAILED_CALLS.log(context));
         }
      }

      return result;
   }

   private static StringBuffer getMessages(Context context)
   {
      StringBuffer result = new StringBuffer();

      if (IMHelper.isIMEnabled(context))
      {
         // The "Chat messages" heading is written only if at least one of the two lists has
         // entries, so an empty section never shows a bare heading.
         if (!RecentUsage.SENT_IMS.empty(context) || !RecentUsage.FAILED_IMS.empty(context))
         {
            result.append("\nChat messages\n");

            if (!RecentUsage.SENT_IMS.empty(context))
            {
               result.append("\nSent:\n");
               result.append(RecentUsage.SENT_IMS.log(context));
            }

            if (!RecentUsage.FAILED_IMS.empty(context))
            {
               result.append("\nFailed:\n");
               result.append(RecentUsage.FAILED_IMS.log(context));
            }
         }
      }
      return result;
   }

   private static StringBuffer getNetworks(Context context)
   {
      StringBuffer result = new StringBuffer();

      // When the network history is empty, an empty buffer is returned and no heading appears.
      if (!RecentUsage.NETWORKS.empty(context))
      {
         result.append("\nRecent Networks\n\n");
         result.append(RecentUsage.NETWORKS.log(context));
      }

      return result;
   }

   private static StringBuffer getMeetingVersion(Context context)
   {
      StringBuffer result = new StringBuffer();

      // The Koin-provided branding helper decides whether the meeting version lines appear. Both
      // values come from string resources.
      if (KoinJavaComponent.get(BrandingUtils.class).isAccessionMeetingAllowed())
      {
         result.append("Meeting Version: ");
         result.append(context.getString(R.string.zm_display_version));
         result.append(" (");
         result.append(context.getString(R.string.zm_version_name));
         result.append(" )\n");
      }

      return result;
   }

   /**
    * Lists the debugging options that are enabled.
    */
   private static String getDebuggingOptions()
   {
      // Returns an empty string unless debug logging at info level is enabled; otherwise a heading
      // followed by the enabled options.
      String debugOptions = "";

      if (Logger.isDebugLoggingAtInfoEnabled())
      {
         debugOptions += "\nDebugging Options\n\n";

         if (Logger.isDebugLoggingAtInfoEnabled())
         {
            debugOptions += "Debug Logging Enabled\n";
         }
      }

      return debugOptions;
   }

   private static String processGeneralInfo(Context context,
                                            boolean sendingAfterCrash,
                                            String accountLoginNumber)
   {

      Log.d("CP", "createErrorReportPreamble");
      // Defaults are kept if the block below fails. If getBuildTime throws, the package name stays
      // "Unknown". If only getPackageInfo throws, the real package name is kept but the version
      // stays "".
      long buildDateLong = 0;
      String version = "";
      String packageName = "Unknown";
      String appInfo = "";

      try
      {
         buildDateLong = Utils.getBuildTime(context);

         // Change the build time to a date
         Date buildDate = new Date(buildDateLong);
         // Locale.ENGLISH keeps month names and AM/PM markers in English, giving text like
         // "h:mmPM, dd Mon, yyyy".
         SimpleDateFormat sdf = new SimpleDateFormat("h:mmaa, dd MMM, yyyy", Locale.ENGLISH);
         String buildTime = sdf.format(buildDate);

         packageName = context.getPackageName();
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
         version = packageInfo.versionName;

         appInfo = "Version Code: " + packageInfo.versionCode + "\nVersion: " + version + "\nPackage Name: "
                   + packageName + "\nBuild Time: " + buildTime + "\n";
      }
      catch (Exception e)
      {
         Log.e("CP", "Exception while retrieving package info", e);
         // The exception text replaces the whole application block, so the report still shows why
         // the version is missing.
         appInfo = "Exception while retrieving version info " + e;
      }

      BrandingUtils utils = KoinJavaComponent.get(BrandingUtils.class);

      utils.getCPVersion();
      String accountName = utils.getName();

      String crashId = "";
      String brandedMailboxLength = context.getString(R.string.BRAND_MAILBOX_LENGTH);
      String spamFilterIdentifier = context.getString(R.string.BRAND_SPAM_FILTER_IDENTIFIER);

      // The crash line is added only if the triggered mailbox is present and marks an app error.
      // It has no trailing newline of its own.
      ErrorsIntent.ErrorsMailbox mailbox = (ErrorsIntent.ErrorsMailbox) ErrorsIntent.get().triggered(context);
      if ((mailbox != null) && mailbox.isAppError())
      {
         crashId = "Crash ID: " + mailbox.getCrashId();
      }

      String multipartId = Utils.getClientId(context);
      long currentTime = System.currentTimeMillis();
      // Joins the client ID and the current time in hex. A client ID "abc" at 4096 ms gives
      // "abc.1000". The same value appears in the body and in the XML reportid tag.
      String uniqueId = multipartId + "." + Long.toHexString(currentTime);

      // Unique ID for this error report
      StringBuilder emailBuilder = new StringBuilder("Uncaught exception: ").append(sendingAfterCrash)
                                                    .append("\nError Report ID: ").append(uniqueId)
                                                    .append("\n");

      // Log some device information that may be useful
      Runtime runtime = Runtime.getRuntime();
      // The device-wide memory figures come from getMemoryInfo filling this object. Runtime gives
      // the heap figures for this process.
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(memoryInfo);

      String generalInfo = emailBuilder.append("\nApplication\n\n")
                                       .append(appInfo)
                                       .append(Strings.isEmpty(spamFilterIdentifier) ? "" : "Service Provider error log ID: " + spamFilterIdentifier + "\n")

                                       // CDAP certificate installation
                                       .append("Not using CDAP")
                                       .append("\n")

                                       // EAS
                                       .append("Not using EAS")
                                       .append("\n")

                                       .append("Login Number: ")
                                       .append(accountLoginNumber)
                                       .append("\n")
                                       .append(getChatAccount(context))
                                       .append("Name: ")
                                       .append(accountName)
                                       .append("\nMailbox length: ")
                                       .append(brandedMailboxLength)
                                       .append("\n")
                                       .append(crashId)
                                       .append(getSyncStringWarnings(context))
                                       .append(getFurtherWarnings(context))
                                       .append("\nDevice\n\n")
                                       .append("OS Name: Android")
                                       .append("\nOS Version: ")
                                       .append(Build.VERSION.RELEASE)
                                       .append(" / ")
                                       .append(Build.VERSION.SDK_INT)
                                       .append(" / ")
                                       .append(Build.BOOTLOADER)
                                       .append("\nModel: ")
                                       .append(Build.MODEL)
                                       .append("\nDevice: ")
                                       .append(Build.DEVICE)
                                       .append("\nBuild: ")
                                       .append(Build.DISPLAY)
                                       .append(" / ")
                                       .append(Build.ID)
                                       .append(" / ")
                                       .append(Build.TYPE)
                                       .append(" / ")
                                       .append(Build.USER)
                                       .append(" / ")
                                       .append(Build.TAGS)
                                       .append(" / ")
                                       .append(Build.FINGERPRINT)
                                       .append("\nProduct: ")
                                       .append(Build.PRODUCT)
                                       .append("\nManufacturer: ")
                                       .append(Build.MANUFACTURER)
                                       .append("\nBrand: ")
                                       .append(Build.BRAND)
                                       .append("\nProcessor Cores: ")
                                       .append(runtime.availableProcessors())
                                       .append("\nClient ID: ")
                                       .append(multipartId)
                                       .append("\nLocale: ")
                                       .append(Locale.getDefault())
                                       .append("\n")
                                       .append(getMeetingVersion(context))
                                       .append(getCalls(context))
                                       .append(getMessages(context))
                                       .append(getNetworks(context))
                                       .append("\nMemory\n\n")
                                       .append("Free Heap Memory: ")
                                       .append(bytesToString(runtime.freeMemory()))
                                       .append("\nTotal Heap Memory: ")
                                       .append(bytesToString(runtime.totalMemory()))
                                       .append("\nMax Heap Memory: ")
                                       .append(bytesToString(runtime.maxMemory()))
                                       .append("\n\n")
                                       .append(memoryInfo.lowMemory ? "Low Memory!" : "")
                                       .append("Threshold Memory: ")
                                       .append(bytesToString(memoryInfo.threshold))
                                       .append("\nAvailable Memory: ")
                                       .append(bytesToString(memoryInfo.availMem))
                                       .append("\nTotal Memory: ")
                                       .append(bytesToString(memoryInfo.totalMem))
                                       .append("\n\nStorage\n\n")
                                       .append("Root Directory: ")
                                       .append(getRootStorage())
                                       .append("\nExternal Storage: ")
                                       .append(getExternalStorage())
                                       .append("\n")
                                       .append(getDebuggingOptions()).toString();

      // The same text is written to info.txt for the archive and returned to create for the email
      // body.
      writeToFile(context, GENERAL_INFO_FILE_NAME, generalInfo);

      // The timestamp is in whole seconds (currentTime / 1000). Every value passes through tag, so
      // a null value gives an empty element rather than failing.
      String userInfoXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                           "<accession>\n" +
                           tag("timestamp", Long.toString(currentTime / 1000)) +
                           tag("customer", utils.getServiceProviderName()) +
                           tag("platform", "Android") +
                           tag("manufacturer", Build.MANUFACTURER) +
                           tag("device", Build.MODEL + " (" + Build.DEVICE + ")") +
                           tag("osversion", Build.VERSION.RELEASE) +
                           tag("language", context.getResources().getConfiguration().locale.getLanguage()) +
                           tag("appversion", version) +
                           tag("crashreport", sendingAfterCrash ? "yes" : "no") +
                           tag("reportid", uniqueId) +
                           tag("clientid", multipartId) +
                           tag("branding", packageName) +
                           tag("useragent", Utils.getUAString(context)) +
                           "</accession>\n";

      // create turns this file into the second attachment URI, so it must be written before create
      // reads it.
      writeToFile(context, XML_INFO_FILE_NAME, userInfoXml);

      return generalInfo;
   }

   @TargetApi(Build.VERSION_CODES.M)
   private static String getFurtherWarnings(Context context)
   {
      // Always starts with a newline, with "Wifi off when sleeping" added when Wi-Fi may sleep.
      // That newline separates these warnings from the sync warnings before them.
      String furtherInfo = "";
      if (Utils.wifiMaySleep(context.getContentResolver()))
      {
         furtherInfo += "\n" + "Wifi off when sleeping" + "\n";
      }
      else
      {
         furtherInfo += "\n";
      }

      // isIgnoringBatteryOptimizations exists only from Marshmallow on, which is why this block is
      // guarded.
      if (!Compat.preMarshmallow())
      {
         PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
         if (!pm.isIgnoringBatteryOptimizations(context.getPackageName()))
         {
            furtherInfo += "Battery Optimization is on\n";
         }

         furtherInfo += "GC histogram " + Debug.getRuntimeStat("art.gc.gc-count-rate-histogram") + "\n";
         furtherInfo += "GC blocking histogram " + Debug.getRuntimeStat("art.gc.blocking-gc-count-rate-histogram") + "\n";
      }

      // Passing a null receiver returns the current sticky broadcast for the action without
      // registering anything. It is null when no such broadcast was ever sent.
      Intent intent = context.registerReceiver(null, new IntentFilter("com.sonymobile.SUPER_STAMINA"));

      if (intent != null)
      {
         boolean superMode = intent.getBooleanExtra("state", false);
         furtherInfo += "STAMINA mode " + superMode + "\n";
      }

      try
      {
         PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                     PackageManager.GET_PERMISSIONS);

         // Each requested permission that is not granted adds one line through checkPermission.
         // Granted ones add nothing.
         for (String perm : pi.requestedPermissions)
         {
            furtherInfo = furtherInfo +
                          checkPermission(context, perm);
         }
      }
      catch (PackageManager.NameNotFoundException e)
      {
         // A missing package here only loses the permission lines; the warnings gathered so far
         // are still returned.
         e.printStackTrace();
      }

      return furtherInfo;
   }


   /**
    * Describes the given permission if it is not granted.
    *
    * @return a line naming the revoked or denied permission, or an empty string if it is granted
    */
   private static String checkPermission(Context context,
                                         String permission)
   {
      String res = "";

      int permCheck = PermissionChecker.checkSelfPermission(context, permission);

      if (permCheck != PermissionChecker.PERMISSION_GRANTED)
      {
         // An app-op denial is reported as "Revoked". Any other non-granted result is reported as
         // "Denied".
         res += permCheck == PermissionChecker.PERMISSION_DENIED_APP_OP ? "Revoked" : "Denied";
         // Keeps the text after the last dot, in lower case. "android.permission.READ_CONTACTS"
         // becomes "read_contacts". A name with no dot is used whole, because lastIndexOf gives -1
         // and the substring starts at 0.
         String shortName = (permission.substring(permission.lastIndexOf('.') + 1)).toLowerCase(Locale.ENGLISH);
         res += " permission: " + shortName + "\n";
      }

      return res;
   }

   private static String tag(String name, String value)
   {
      // "&" must be replaced before "<". Otherwise the "&" in each inserted "&lt;" would be
      // escaped again to "&amp;lt;". A null value gives an empty element.
      StringBuilder sb = new StringBuilder("<" + name + ">");
      if (value != null)
      {
         // Neither "&" nor "<" is special in a regex or in a replacement string, so replaceAll
         // acts here as a plain replace. ">" and quotes are left as they are.
         value = value.replaceAll("&", "&amp;");
         value = value.replaceAll("<", "&lt;");
         sb.append(value);
      }
      return sb.append("</" + name + ">\n").toString();
   }

   /**
    * Calculate some warnings about the current settings of some sync-related parts.
    *
    * @return the warnings, if there are any
    */
   private static String getSyncStringWarnings(Context context)
   {
      String warnings = "";
      // The global auto-sync switch is checked once. When it is off, one line reports that before
      // the per-account checks.
      boolean masterSyncOn = ContentResolver.getMasterSyncAutomatically();

      if (!masterSyncOn)
      {
         warnings = warnings + "Master synchronisation switch is disabled in settings\n";
      }

      AccountManager accountManager = AccountManager.get(context);
      Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);

      // Each account of the app's type is checked against both authorities. With two accounts that
      // both have sync off, each warning line appears twice. With no accounts, only the global
      // switch is reported.
      for (Account account : accounts)
      {
         // This checks the app's own authority string, which the message calls voicemail syncing.
         // The next check uses the platform contacts authority.
         if (!ContentResolver.getSyncAutomatically(account, "com.cysadex.cp.Gamma"))
         {
            warnings = warnings + "Syncing of voicemail is disabled in account settings\n";
         }

         if (!ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
         {
            warnings = warnings + "Syncing of contacts is disabled in account settings\n";
         }
      }

      return warnings;
   }
}
