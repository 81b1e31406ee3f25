package com.cysadex.engine;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDoneException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsEvent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "SubscriberAllMessages" Service Indication.
 *
 * This SI returns the list of messages in the inbox or trash. The folder is taken from the
 * object identity passed with the data.
 */
public abstract class SIMessages extends ServiceIndication {

    /** The name of the SI. */
    public static final String SI_MESSAGES_NAME = "SubscriberAllMessages";

    /** Name of the inbox folder. */
    public static final String INBOX = "inbox";

    /** Name of the trash folder. */
    public static final String TRASH = "Trash";

    /** Convenient access to the CommPortal database. */
    private final MailboxDBAdapter mDb;

    /**
     * May be null; dates are then parsed by formatDate, which uses the default time zone.
     */
    private final SIAccountSettings mAccountSettings;

    protected final Logger mLog;

    /**
     * Constructor
     *
     * @param siName The name of the SI.
     * @param engContext Provides centralized access to other important objects and variables.
     * @param mailboxId The mailbox this SI is for.
     * @param mailboxNumber The phone number of the mailbox this SI is for.
     * @param accountSettings Access to account settings, allowing the SI to parse dates correctly
     */
    SIMessages(
            String siName,
            EngineContextInterface engContext,
            long mailboxId,
            String mailboxNumber,
            SIAccountSettings accountSettings) {
        super(siName, engContext, mailboxId, mailboxNumber);
        mDb = engContext.getDb();
        mLog = new Logger(SIMessages.class, mailboxNumber);
        this.mAccountSettings = accountSettings;
    }

    /**
     * Maps the server's transcription state to a stored code. Null and unrecognised values give 0,
     * and processGetData treats 0 as leaving the stored status alone. The codes do not follow list
     * order: "pending" is 4.
     */
    private int mapSTTStatus(String sttStatus) {
        if (sttStatus == null) {
            return MessagesColumns.STT_STATUS_NOTREQUESTED;
        } else if ("pending".equals(sttStatus)) {
            return MessagesColumns.STT_STATUS_PENDING;
        } else if ("available".equals(sttStatus)) {
            return MessagesColumns.STT_STATUS_AVAILABLE;
        } else if ("failed".equals(sttStatus)) {
            return MessagesColumns.STT_STATUS_FAILED;
        } else if ("tooshort".equals(sttStatus)) {
            return MessagesColumns.STT_STATUS_TOOSHORT;
        } else {
            return MessagesColumns.STT_STATUS_NOTREQUESTED;
        }
    }

    /**
     * 0 means the message is not a report and sends it down the fax, reminder, video or voicemail
     * branches. 1 is Delivery and 2 is Read, matching the analytics events chosen below.
     */
    private int mapReportType(String reportType) {
        if (reportType == null) {
            return MessagesColumns.REPORT_TYPE_NONE;
        } else if ("Delivery".equals(reportType)) {
            return MessagesColumns.REPORT_TYPE_DELIVERY;
        } else if ("Read".equals(reportType)) {
            return MessagesColumns.REPORT_TYPE_READ;
        } else {
            return MessagesColumns.REPORT_TYPE_NONE;
        }
    }

    /**
     * Null and unrecognised values both give 3.
     */
    private int mapCalledNumberType(String calledNumberType) {
        if (calledNumberType == null) {
            return MessagesColumns.CALLED_TYPE_OTHER;
        } else if ("Landline".equals(calledNumberType)) {
            return MessagesColumns.CALLED_TYPE_LANDLINE;
        } else if ("Wireless".equals(calledNumberType)) {
            return MessagesColumns.CALLED_TYPE_WIRELESS;
        } else if ("Fax".equals(calledNumberType)) {
            return MessagesColumns.CALLED_TYPE_FAX;
        }
        return MessagesColumns.CALLED_TYPE_OTHER;
    }

    /**
     * Per-recipient report status. Null and unrecognised values give 6.
     */
    private int mapStatus(String status) {
        if ("Delay".equals(status)) {
            return MailboxDBDefinition.ReportRecipients.STATUS_DELAY;
        } else if ("Deleted".equals(status)) {
            return MailboxDBDefinition.ReportRecipients.STATUS_DELETED;
        } else if ("Delivery".equals(status)) {
            return MailboxDBDefinition.ReportRecipients.STATUS_DELIVERY;
        } else if ("Nondelivery".equals(status)) {
            return MailboxDBDefinition.ReportRecipients.STATUS_NONDELIVERY;
        } else if ("Read".equals(status)) {
            return MailboxDBDefinition.ReportRecipients.STATUS_READ;
        } else if ("Relay".equals(status)) {
            return MailboxDBDefinition.ReportRecipients.STATUS_RELAY;
        }
        return MailboxDBDefinition.ReportRecipients.STATUS_UNKNOWN;
    }

    /**
     * Upserts every listed message into one folder, then removes the folder's unseen rows. A
     * missing Id, Read, Urgent, Private, Received or Duration throws JSONException out of here.
     * The current batch then rolls back, batches already committed stay, and the cleanup and
     * broadcast below are skipped.
     */
    @Override
    public void processGetData(JSONObject joData, JSONObject oldIdentity, boolean didUseV2)
            throws JSONException {
        // Outer object contains the full array of messages
        JSONArray jsonMsgArray = joData.getJSONArray("array");
        int numMessages = jsonMsgArray.length();

        mLog.i("Sync found ", numMessages, " messages");

        // First of all we need to figure out what folder these messages are in.
        // If the oldIdentity object is present, we should use its folder name. Otherwise, we
        // default to Inbox.
        int sqlFolder = 1;
        // The folder match is case-sensitive. Only "Trash" selects 2; anything else, including a
        // missing folder, stays 1.
        if (oldIdentity != null) {
            mLog.i("ObjectIdentity ", oldIdentity);
            String folder = oldIdentity.optString("folder", null);
            if (TRASH.equals(folder)) {
                sqlFolder = 2;
            }
        }
        JSONObject joMessage;
        int sqlReportType;
        int sqlCalledNumberType;

        // Create an empty list to hold the analytics events we want to log, then iterate round the
        // incoming messages and add the corresponding analytics event to the list as appropriate
        List<AnalyticsEvent> analyticsEvents = new ArrayList<AnalyticsEvent>();

        // One ContentValues is reused for every message, so each use starts with clear() to drop
        // the previous message's columns.
        ContentValues mailboxUpdate = new ContentValues();
        try {
            synchronized (this.mDb) {
                mDb.beginTransaction();
                int notifyMeWhen = (int) mDb.getNotifyMeWhen(mMailboxId);
                long msgId;
                int count = 0;
                SQLiteDoneException e;
                String requestFrom;
                int duration;
                AnalyticsParams analyticsParams;

                for (int commportalMsgIdx = 0; commportalMsgIdx < numMessages; commportalMsgIdx++) {
                    // Get some data out of the JSON for this message (this could be a new message
                    // or an update to an existing one).
                    joMessage = jsonMsgArray.getJSONObject(commportalMsgIdx);

                    // We can be handling multiple messages here, so commit every so often.
                    if (count++ > 30) {
                        // count is tested before it is incremented. So the first commit happens
                        // before index 31 and later ones every 32 messages. Existing, email and
                        // skipped messages all count.
                        mDb.setTransactionSuccessful();
                        mDb.endTransaction();
                        mDb.beginTransaction();
                        count = 0;
                    }

                    String jsCommportalId = joMessage.getString("Id");
                    String jsTranscriptionStatus = joMessage.optString("TranscriptionStatus", null);
                    String jsSimpleTranscriptionText = joMessage.optString("SimpleTranscriptionText", null);
                    String jsRichTranscriptionText = joMessage.optString("RichTranscriptionText", null);
                    boolean jsIsRead = joMessage.getBoolean("Read");
                    int sqlTranscriptionStatus = mapSTTStatus(jsTranscriptionStatus);
                    String jsAudioFile = joMessage.optString("audioFile", null);

                    try {
                        if (mLog.isLoggingVerbose()) {
                            mLog.v("CommPortal msg seen: " + jsCommportalId + " in folder " + sqlFolder);
                        }
                        // Throws SQLiteDoneException if the message isn't in the database yet.
                        msgId = mDb.getMsgByCommPortalID(mMailboxId, sqlFolder, jsCommportalId);
                        // Marks the row as still on the server, so deleteUnseen below keeps it.
                        mailboxUpdate.clear();
                        mailboxUpdate.put("seen", 1);
                        mDb.updateMessage(msgId, mailboxUpdate);

                        mDb.maybeCauseMessageNotification(msgId, notifyMeWhen, jsIsRead);

                        // A 0 status, including a missing one, skips updateSTT; the text fields
                        // are still compared below.
                        if (sqlTranscriptionStatus != 0) {
                            mLog.v("Got non-default STT flag");
                            mDb.updateSTT(msgId, sqlTranscriptionStatus, jsSimpleTranscriptionText, jsRichTranscriptionText);
                        }

                        // Bring the stored message up to date with the server's copy
                        mDb.maybeUpdateRead(msgId, jsIsRead);
                        mDb.updateSenderIfChanged(msgId, joMessage.optString("From", null));
                        mDb.updateMessageIfChanged(msgId, "text", jsSimpleTranscriptionText);
                        mDb.updateMessageIfChanged(msgId, "rich_text", jsRichTranscriptionText);
                        mDb.updateMessageIfChanged(msgId, "cp_contact_name", joMessage.optString("Name", null));

                        // Nothing more to do for a message we already knew about
                        continue;
                    } catch (SQLiteDoneException e2) {
                        // The found case always continues, so this is the only way past the try,
                        // and e is always set when logged below.
                        e = e2;
                        // The message isn't in the database yet, so add it below.
                    }

                    // Determine what type of message this is. Emails are ignored.
                    String type = joMessage.optString("Type", null);
                    // If we don't have a type, but do have a number of pages, assume it's a fax
                    if (type == null && joMessage.has("Pages")) {
                        // Only a missing Type is inferred as fax; an explicit Type with Pages is
                        // kept as given.
                        type = "fax";
                    }
                    // Emails get no row and no analytics event.
                    if ("email".equalsIgnoreCase(type)) {
                        mLog.v("Message is an email " + e + ", ignore");
                    } else {
                        boolean jsIsUrgent;
                        boolean jsIsPrivate;

                        mLog.d("JSON indicates that there is a new message ", e.toString());
                        mailboxUpdate.clear();

                        mailboxUpdate.put("mailbox_id", mMailboxId);
                        mailboxUpdate.put("read", jsIsRead);
                        mailboxUpdate.put("text", jsSimpleTranscriptionText);
                        mailboxUpdate.put("rich_text", jsRichTranscriptionText);
                        mailboxUpdate.put("transcription_status", sqlTranscriptionStatus);
                        mailboxUpdate.put("commportal_id", jsCommportalId);
                        mailboxUpdate.put("folder", sqlFolder);
                        sqlReportType = mapReportType(joMessage.optString("ReportType", null));

                        String jsName = joMessage.optString("Name", null);
                        if (jsName == null) {
                            mLog.d("No name - look for friendly name");
                            // FriendlyName is used only when Name is absent.
                            jsName = joMessage.optString("FriendlyName", null);
                        }
                        mailboxUpdate.put("cp_contact_name", jsName);
                        // Urgent and Private are required; a missing one throws and rolls back the
                        // current batch.
                        jsIsUrgent = joMessage.getBoolean("Urgent");
                        mailboxUpdate.put("urgent", jsIsUrgent);
                        jsIsPrivate = joMessage.getBoolean("Private");
                        mailboxUpdate.put("private", jsIsPrivate);

                        // The received date is of the form CCYY.MM.DD hh:mm:ss.
                        // We have a couple of methods for parsing this.
                        if (mAccountSettings != null) {
                            // The date must be stored before the reminder branch, which may copy
                            // it into reminder_time.
                            mailboxUpdate.put("date",
                                    mAccountSettings.parseDate(joMessage.getString("Received")));
                        } else {
                            mailboxUpdate.put("date",
                                    formatDate(joMessage.getString("Received")));
                        }

                        // Stored type codes: 0 voicemail, 1 report, 2 fax, 3 reminder, 4 video.
                        // The report check comes first, so a report that also carries Pages is
                        // stored as a report.
                        if (sqlReportType != 0) {
                            mLog.d("this as a report");
                            mailboxUpdate.put("type", 1);
                            mailboxUpdate.put("report_type", sqlReportType);

                            if (sqlReportType == 2) {
                                analyticsEvents.add(AnalyticsEvent.event("Incoming read report"));
                            } else if (sqlReportType == 1) {
                                analyticsEvents.add(AnalyticsEvent.event("Incoming delivery report"));
                            }
                        } else if ("fax".equalsIgnoreCase(type)) {
                            mLog.d("this as a fax");
                            mailboxUpdate.put("type", 2);
                            // A missing Pages records 0.
                            int pages = joMessage.optInt("Pages", 0);
                            mailboxUpdate.put("pages", pages);

                            analyticsEvents.add(AnalyticsEvent.event("Incoming fax", "Pages", pages));
                        } else {
                            String jsSystemMessageType = joMessage.optString("SystemMessageType", null);
                            // CommPortal sends this in ms - the app works in seconds - so
                            // convert.
                            duration = joMessage.getInt("Duration");
                            // Integer division truncates; for example, 4999 ms becomes 4 s.
                            duration = duration / 1000;
                            mailboxUpdate.put("duration", duration);

                            analyticsParams = new AnalyticsParams();
                            analyticsParams.put("Private", jsIsPrivate);
                            analyticsParams.put("Urgent", jsIsUrgent);
                            analyticsParams.put("Transcription",
                                    !Strings.isEmpty(jsSimpleTranscriptionText)
                                            || !Strings.isEmpty(jsRichTranscriptionText));
                            analyticsParams.put("Duration", duration);

                            if (jsSystemMessageType != null) {
                                mLog.d("this as a system message");
                                if (!"MissedReminder".equals(jsSystemMessageType)) {
                                    mLog.w("Unexpected sys msg type " + jsSystemMessageType);
                                    // Skips the insert and the analytics event, so an unexpected
                                    // system message type never gets a row.
                                    continue;
                                }
                                mailboxUpdate.put("type", 3);

                                String reminderTimeString = joMessage.optString("ReminderDatetime", null);
                                // Without ReminderDatetime, the received date already held in
                                // mailboxUpdate is reused. This relies on "date" having been put
                                // above.
                                if (reminderTimeString != null) {
                                    // Callback reminder was set - we should display the reminder's date, rather
                                    // than the received date.
                                    if (mAccountSettings != null) {
                                        mailboxUpdate.put("reminder_time",
                                                mAccountSettings.parseDate(reminderTimeString));
                                    } else {
                                        mailboxUpdate.put("reminder_time",
                                                formatDate(reminderTimeString));
                                    }
                                } else {
                                    // No separate reminder date, so fall back on the received date
                                    mailboxUpdate.put("reminder_time",
                                            mailboxUpdate.getAsLong("date"));
                                }

                                analyticsEvents.add(AnalyticsEvent.event("Incoming reminder", analyticsParams));
                            } else {
                                mLog.d("not system message");
                                // A missing HasVideo is treated as a voicemail.
                                boolean isVideo = joMessage.optBoolean("HasVideo", false);
                                if (isVideo) {
                                    mLog.d("is a video");
                                    mailboxUpdate.put("type", 4);

                                    analyticsEvents.add(AnalyticsEvent.event("Incoming videomail", analyticsParams));
                                } else {
                                    mLog.d("must be a voicemail");
                                    mailboxUpdate.put("type", 0);

                                    analyticsEvents.add(AnalyticsEvent.event("Incoming voicemail", analyticsParams));
                                }

                            }
                        }

                        sqlCalledNumberType = mapCalledNumberType(joMessage.optString("CalledNumberType", null));
                        mailboxUpdate.put("called_number_type",
                                sqlCalledNumberType);

                        // A simulated message is played from a bundled asset file, so mark its
                        // body as already downloaded.
                        if (jsAudioFile != null) {
                            // Set before the insert, so the flag stays set even if copyAssets
                            // later fails.
                            mailboxUpdate.put("body_downloaded", 1);
                            mailboxUpdate.put("body_location", 0);
                        }

                        requestFrom = joMessage.optString("From", null);
                        if (sqlReportType != 0) {
                            // Because this is a report there are also going to be more rows in
                            // the report table. Add them here.

                            // Both the addition of the message and its recipients are done in
                            // one transaction.

                            mLog.d("is a report");
                            // This is nested inside the batch transaction. On Android, an inner
                            // transaction that ends without being marked successful makes the
                            // outer one roll back. Both paths below therefore mark it successful;
                            // only an exception other than JSONException rolls back the batch.
                            mDb.beginTransaction();
                            try {
                                long rowId;
                                JSONArray jsaReportRecs;
                                JSONObject joRecipient;
                                int sqlStatus1;
                                String address;

                                rowId = mDb.addMessage(mailboxUpdate, requestFrom);
                                if (jsAudioFile != null) {
                                    copyAssets(rowId, jsAudioFile);
                                }

                                jsaReportRecs = joMessage.getJSONArray("ReportRecipients");

                                for (int reportRecipIdx = 0; reportRecipIdx < jsaReportRecs.length(); reportRecipIdx++) {
                                    joRecipient = (JSONObject) jsaReportRecs.get(reportRecipIdx);

                                    // We get the email address here.
                                    address = joRecipient.optString("Address", null);
                                    if (address == null) {
                                        // EmailAddress is read only when Address is absent; the
                                        // address may still end up null.
                                        address = joRecipient.optString("EmailAddress", null);
                                    }

                                    // A recipient without Status throws. The message row and the
                                    // recipients already added are kept, and the remaining
                                    // recipients are dropped.
                                    sqlStatus1 = mapStatus(joRecipient.getString("Status"));

                                    mDb.addMsgRecipient(rowId, address, sqlStatus1);
                                }
                                mDb.setTransactionSuccessful();
                            } catch (JSONException je) {
                                // Keep whatever was added before the bad entry.
                                mLog.d("Ignore JSONException: " + je);
                                mDb.setTransactionSuccessful();
                            } finally {
                                mDb.endTransaction();
                            }
                        } else {

                            // Add message
                            long rowId = mDb.addMessage(mailboxUpdate, requestFrom);
                            if (jsAudioFile != null) {
                                copyAssets(rowId, jsAudioFile);
                            }
                        }


                    }
                } // for all of the messages
                // Reached only when every message parsed. Marks the last, possibly partial, batch
                // for commit by the finally below.
                mDb.setTransactionSuccessful();
                mLog.d("Update successful");
            } // synchronized
        } finally {
            mDb.endTransaction();
        }

        try {
            // Runs after the commit. An AccountException is only printed and does not stop the
            // cleanup and broadcast.
            mContext.getMailboxManager().getCosOptions(mMailboxId).rePopulateStore();
        } catch (AccountException e1) {
            e1.printStackTrace();
        }

        // Log the list of analytics events we've recorded
        AnalyticsAgent.logEvents(analyticsEvents);

        // Messages in this folder that were not seen in this SI are no longer on the server.
        mDb.deleteUnseen(mMailboxId, sqlFolder);

        // Broadcast an intent so the UI knows to update
        Intent intent = new Intent("com.cysadex.cp.Gamma.MESSAGE_LIST_CHANGED");
        // Sent last, after deleteUnseen, so listeners reload the final list.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @SuppressLint("SimpleDateFormat")
    private long formatDate(String dateString) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. HH
        // is 24-hour, and the default time zone applies.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        long receivedMillis;
        try {
            receivedMillis = df.parse(dateString).getTime();
        } catch (ParseException e) {
            mLog.e(e.toString());
            // An unparseable date is stored as 0 ms, the epoch, rather than failing the message.
            receivedMillis = 0;
        }
        return receivedMillis;
    }

    /**
     * Copy the asset file to the cache directory - this does all of the appropriate I/O.
     *
     * @param rowId    Id of the message that the file applies to.
     * @param filename The name of the asset file that should be loaded.
     */
    private void copyAssets(long rowId, String filename) {
        // Go through and attempt to copy the file.
        String filePath = "samples" + File.separator + filename;
        // For example, rowId 42 gives 42.wav under <cache>/<mailboxNumber>, copied from assets
        // samples/<filename>.
        String newFileName = rowId + ".wav";

        String folder = mContext.getCacheDir().getPath() + File.separator + mMailboxNumber;
        AssetManager assetManager = mContext.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {

            File f = new File(folder);
            boolean success = false;
            if (!f.exists()) {
                // mkdir creates only the last level, so the cache directory itself must already
                // exist.
                success = f.mkdir();

            }
            if (success) {
                mLog.i("Folder created");
            } else {
                mLog.i("Folder creating failed");
            }
            in = assetManager.open(filePath);
            File outFile = new File(folder, newFileName);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            mLog.i("Copied asset file: ", filePath, newFileName, folder);
        } catch (IOException e) {
            // Failures are only logged; the message row already added is kept without its audio.
            mLog.w("Failed to copy asset file: ", filePath, newFileName, folder, e);
        } finally {
            CloseableUtils.safeClose(in);
            CloseableUtils.safeClose(out);
        }
    }

    /**
     * Copies until end of stream, writing only the bytes read on each pass. Closing both streams
     * is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
