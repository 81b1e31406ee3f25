/*
 * Exports the selected conversations' messages to one text file on a background thread, then
 * offers the user an email app to send it. onPreExecute shows a progress dialog, and
 * doInBackground runs exportConversationToFile. That method queries the messages in date order and
 * writes one line per message; on success it stores the file's Uri in mUris and sets mFileCreated.
 * onPostExecute closes the progress dialog and reads mFileCreated to choose between the app
 * chooser and a failure dialog, so these two fields carry the result from the worker thread to the
 * UI thread.
 */
package com.cysadex.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.FileProvider;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.compat.Compat;
import com.cysadex.common.frontend.ApplicationChoosingHelper;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * The IMExportTask class handles the process of exporting conversation history
 * to a file, launching an email app or a screen to share that file.
 *
 */
public class IMExportTask extends AsyncTask<Void, Void, Boolean> {

    private static final Logger sLog = new Logger(IMExportTask.class);
    private final Context mContext;
    private final String[] mConversationIds;
    /**
     * Becomes true only after every message is written and the file's Uri is stored; any exception
     * during export leaves it false, which makes onPostExecute show the failure dialog.
     */
    private boolean mFileCreated;
    /**
     * Null until an export succeeds, then holds exactly one Uri, which is attached to the send
     * intent as EXTRA_STREAM.
     */
    private ArrayList<Uri> mUris;
    /**
     * Indexed directly by an attachment's numeric file_status, so its order must match those
     * status values.
     */
    private final String[] mStatusStrings;
    private ProgressDialog mProgressDialog;
    private Dialog mFailedDialog;

    public IMExportTask(Context context, String[] conversationIds) {
        super();
        mContext = context;
        mConversationIds = conversationIds;
        mStatusStrings = mContext.getResources().getStringArray(R.array.ft_status_strings);
    }

    @Override
    protected void onPreExecute() {
        // Not cancelable, so the user cannot dismiss it while the file is still being written;
        // onPostExecute or onCancelled removes it.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onCancelled() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mFailedDialog != null) {
            mFailedDialog.dismiss();
            mFailedDialog = null;
        }

    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // Always returns true; success or failure reaches onPostExecute through mFileCreated, not
        // through this Boolean.
        exportConversationToFile();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mFileCreated) {
            buildChooseEmailAppDialog();
        } else {
            createFailedDialog();
        }
    }

    /**
     * Shown when no file was produced; the OK button only logs the click and cancels the dialog.
     */
    private void createFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(ResourceVariants.get(R.string.menu_export_chat_history))
               .setMessage(ResourceVariants.get(R.string.chat_export_failed_explanation))
               .setCancelable(true)
               .setPositiveButton("OK",
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog,
                                   int id) {
                               sLog.user("Clicked OK on failed dialog");
                               dialog.cancel();
                           }
                       });
        mFailedDialog = builder.create();
        mFailedDialog.show();
        mFailedDialog = null;
    }

    /*
     * Build a dialog to allow the user to select which of their email accounts
     * to use to send the exported file.
     */
    private void buildChooseEmailAppDialog() {

        final String subject = mContext.getString(
                                   ResourceVariants.get(R.string.chat_export_email_subject));

        String title = mContext.getString(R.string.chat_export_send_dialog_title);
        // The multiple-send action is used because the stream extra is a list, even though it
        // holds a single Uri.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        List<ResolveInfo> activities = EmailHelper.getEmailApplications(mContext.getPackageManager());
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris);

        ApplicationChoosingHelper dlg = new ApplicationChoosingHelper(
                                            mContext, title, activities, true)
        {
            // Launches whichever app the user picked, using the intent already filled with the
            // subject and file Uri.
            protected Dialog pickAndStartActivity(ResolveInfo activity)
            {
                startActivity(activity, emailIntent);
                return null;
            }
        };
        // The chooser is shown only when the helper returns a dialog; the method is called twice,
        // once to test and once to show.
        if (dlg.chooseApplicationDialog() != null) {
            dlg.chooseApplicationDialog().show();
        }
    }

    /**
     * Write the entire chat history content into a single .txt file.
     *
     * Thread note:
     * It is the responsibility of all users of this method to ensure that it runs on a
     * background thread and does not block the UI thread.
     */
    public void exportConversationToFile() {

        // The file name is fixed, and FileOutputStream truncates an existing file, so each export
        // replaces the previous one in the same directory.
        String fileName = mContext.getString(R.string.chat_export_filename) + ".txt";
        final String myName = mContext.getString(R.string.chat_export_my_name);

        // Column order matters: the loop reads these by position, 0 for _id up to 5 for type.
        String data[] = {
                        "_id",
                        "remote_jid",
                        "text",
                        "date",
                        "dir",
                        "type"
        };
        sLog.i("Export conversation: ", mConversationIds);

        TimeUtils timeUtils = new TimeUtils(mContext);

        File directory;
        // Prior to Android 6.0, write to the public Downloads directory;
        // otherwise use app-internal storage
        if (Compat.preMarshmallow()) {
            // The subdirectory of Downloads is named from the app's branding, so exports from
            // different builds land in different folders.
            directory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), KoinJavaComponent.get(BrandingUtils.class).getName());
        } else {
            directory = new File(mContext.getFilesDir(), "exports");
        }
        File file = null;

        Cursor cursor = null;
        BufferedOutputStream stream = null;

        try {

            // Creation succeeds if the directory already exists or can be made; otherwise the
            // thrown Exception is caught below and mFileCreated stays false.
            if (!(directory.exists() || directory.mkdirs())) {
                sLog.e("failed to create directory to store export");
                throw new Exception();
            }

            // Create a new file
            file = new File(directory, fileName);

            // Start an output stream to stuff our bytes into
            stream = new BufferedOutputStream(new FileOutputStream(file));

            // Grab the cursor for all of our conversations
            Uri uri = IMUtils.getChatUriForConversations(mConversationIds);
            // Only rows of types 0, 4 and 5 that are not deleted are exported, sorted by date
            // across all selected conversations, so their messages come out interleaved in time
            // order.
            cursor = ManagedCursor.query(mContext.getContentResolver(),
                                  uri,
                                  data,
                                  "((type=0 OR type=5 OR type=4) AND deleted=0)",
                                  null,
                                  "date ASC");

            // The count is only logged; a null cursor counts as 0, and the loop then writes
            // nothing but the final newline.
            int count = (cursor == null) ? 0 : cursor.getCount();
            sLog.i("Found ", count, " records to export");

            // Cache display names by bare JID to avoid repeated contact lookups.
            HashMap<String, String> contactCache = new HashMap<String, String>();

            // Loop through the entire cursor
            while (cursor != null && cursor.moveToNext()) {

                // Obtain our local row information
                long   msgId        = cursor.getLong(0);
                String remoteJid    = cursor.getString(1);
                String messageText  = cursor.getString(2);
                long   date         = cursor.getLong(3);
                int    direction    = cursor.getInt(4);
                int    messageType  = cursor.getInt(5);

                String author = null;

                // Sent messages are credited to the local display name; received ones are credited
                // to the contact name looked up from the sender's bare JID.
                if (direction == IMDBDefinition.ItemTable.DIRECTION_SENT) {
                    author = myName;
                } else {
                    // Don't include resources in lookups
                    String bareJID = IMUtils.bareJid(remoteJid);

                    // A null here means the name has not been looked up yet, so the lookup runs
                    // once per distinct bare JID.
                    String cacheResult = contactCache.get(bareJID);

                    // Check if we don't already have the contact name cached
                    if (cacheResult == null) {
                        author = IMSystemHolder.getIMSystem(mContext)
                                .jidToContactDisplayName(bareJID).getDisplayName();
                        contactCache.put(bareJID, author);
                    } else {
                        author = cacheResult;
                    }
                }

                // The formatted timestamp plus a space prefixes every line; for example, a
                // received "hi" from sender "Sam" becomes "<date> Sam: hi" followed by a newline.
                String formattedDate = timeUtils.formatImExportDate(date) + " ";

                // If this message contain a file attachment, create a note within
                // the text file about its status. For example, Downloaded, Failed, Cancelled etc
                String message;
                if (messageType == IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER) {
                    // This runs one extra query per attachment message; the filename or status can
                    // be null if no row is found or the status is out of range.
                    AttachmentDetails attachmentDetails = getAttachmentDetailsForMessage(msgId);
                    message = formattedDate
                              + mContext.getString(R.string.ft_export_file, author,
                                                   attachmentDetails.filename, attachmentDetails.status)
                              + "\n";
                } else {
                    message = formattedDate + author + ": " + messageText + "\n";
                }

                // getBytes encodes each line with the platform default charset.
                stream.write(message.getBytes());
            }

            // Adds a trailing blank line after the last message.
            stream.write("\n".getBytes());

            mUris = new ArrayList<Uri>(1);
            Uri uriForExportedFile = null;
            // For Marshmallow (6.0) and above, share the file through a content based uri
            if (Compat.preMarshmallow()) {
                uriForExportedFile = Uri.fromFile(file);
            } else {
                uriForExportedFile = FileProvider.getUriForFile(mContext, file);
            }
            mUris.add(uriForExportedFile);
            // This is set only after the Uri is in mUris, so the chooser never runs without an
            // attachment.
            mFileCreated = true;

        } catch (Exception e) {
            // Every failure is logged and swallowed here, so the task still reports true and
            // onPostExecute relies on mFileCreated.
            sLog.exception("Failed to create file", e);
        } finally {
            // Both resources are released whether the export succeeded or not; closing the
            // buffered stream also flushes any bytes still held in its buffer.
            CloseableUtils.safeClose(cursor);
            CloseableUtils.safeClose(stream);
        }
    }

    /**
     * Returns the attachment's external filename and a status label for one message. The status
     * maps to a label only when 0 <= status < mStatusStrings.length; for example, status 2 with
     * five strings gives mStatusStrings[2], while -1 or 5 leaves the label null.
     */
    private AttachmentDetails getAttachmentDetailsForMessage(long messageId) {

        AttachmentDetails attachmentDetails = new AttachmentDetails();

        try (Cursor ftCursor = ManagedCursor.query(mContext.getContentResolver(),
                                            IMUtils.getAttachmentUriForIm(messageId),
                                            new String[] {"external_filename",
                                                          "file_status"})) {

            // Only the first row is read; an empty or null cursor leaves both fields null.
            if (ftCursor != null && ftCursor.moveToFirst()) {
                attachmentDetails.filename = ftCursor.getString(0);
                int status = ftCursor.getInt(1);
                if (status >= 0 && status < mStatusStrings.length) {
                    attachmentDetails.status = mStatusStrings[status];
                }
            }

        }

        return attachmentDetails;
    }

    /**
     * Plain holder with fields left null by default until the attachment query fills them.
     */
    private static class AttachmentDetails {
        String filename;
        String status;
    }
}
