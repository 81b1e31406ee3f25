package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.text.format.DateUtils;

import com.cysadex.common.TimeUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.common.ContactNameLookup;

/**
 *  A class to track when we should show/update the New Voicemail notification.
 *
 */
public class NewNotificationTracker extends AbstractNotificationTracker {

    // Whether we have new (not yet seen) messages.
    private boolean mNewMsgs;

    // Whether to obscure information about the new message in the notifications.  Set, for example,
    // if message caching is disabled for the mailbox of the newest message.
    private boolean mHideNewMsgDetails;


    // If the read state or number of unread messages has changed and we are going to make a new
    // notification, this class remembers the latest details.
    private UnreadDetails mUnreadDetails;

    // Keep track of when we last played/vibrated a noisy alert
    private long mLastNoisyTime;

    // Cursor on the most recent new message.
    private Cursor mNewestMsgCursor;

    public NewNotificationTracker(EngineContext context) {
        super(context);
        // These fields are static, so every new tracker replaces both lookups for all instances.
        sContactNameLookup = new ContactNameLookup(context);
        sReportNameLookup = new ContactNameLookup(context);
    }

    /**
     * Process a change to the messages in the DB.
     */
    @Override
    public void evaluate() {
        // Both are cleared so nothing from the previous evaluation is reused. getUnreadDetails
        // only builds a fresh UnreadDetails when the field is null.
        mUnreadDetails = null;
        mNotification = null;

        // Get the newest new message
        mNewestMsgCursor = mDb.getNewestNewMessage();

        // All the newest-message getters read mNewestMsgCursor, so every step that uses them has
        // to run inside this try. Once the finally block closes the cursor, those getters can no
        // longer be used.
        try {
            // Calculate if we have any new messages, and if so, save the details for the most
            // recent one.
            mNewMsgs = mNewestMsgCursor.moveToFirst();

            // Find whether the details of the newest new message should be hidden from
            // the notifications.
            if (mNewMsgs) {
                mMailboxId = mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("mailbox_id"));
            }
            shouldHideNewestMsgDetails();

            if (mNewMsgs) {
                sLog.i("New message notification");
                mNotification = buildNewMsgNotification();
            } else {
                sLog.i("Don't send notification");
                mSendNotification = false;
            }
        } finally {
            // Close the newest new message cursor.
            CloseableUtils.safeClose(mNewestMsgCursor);
        }
    }

    /**
     * Get the mUnreadDetails object if it is currently null.
     */
    private void getUnreadDetails() {
        // The unread details are built lazily, so both buildNewMsgNotification and
        // calculateNewMsgTitle share one query per evaluation.
        if (mUnreadDetails == null) {
            mUnreadDetails = new UnreadDetails();
        }
    }

    /**
     * Calculate the message text for the new message notification, based on the type of the newest
     * new message.
     */
    private String calculateNewMsgText() {
        String msgText;

        sLog.d("setNewMsgText");
        // mUnreadDetails must already be non-null here. buildNewMsgNotification calls
        // getUnreadDetails before this method.
        if (mUnreadDetails.mMultipleMailboxes) {
            // If we've got new messages from different mailboxes, we don't know which one to load
            // by default.
            sLog.d("multiple mailboxes");
            msgText = mContext.getString(R.string.notification_new_msgs_in_multiple);
        } else {
            // We've got one or more new messages.
            sLog.d("single mailbox");

            // The type codes follow the resources chosen in the title and ticker: 1 is a delivery
            // or read report, 2 is a fax, 3 is a reminder, 4 is a videomail, and any other value
            // is treated as voicemail.
            switch (getNewestMsgType()) {
                case 1:
                    // Notification of delivery/read report
                    sLog.d("report");
                    long msgId = getNewestMsgId();
                    Cursor mRecipCursor = mDb.getMsgRecipients(msgId);
                    try {
                        // If the message was sent to multiple recipients, just show a generic
                        // message rather than a specific recipient.
                        if (mRecipCursor.getCount() > 1) {
                            msgText = mContext.getString(R.string.notification_report_multiple_recipients);
                        } else {
                            // If it just went to one recipient, show the name if possible.
                            mRecipCursor.moveToFirst();
                            msgText = sReportNameLookup.getContactForMsg(mRecipCursor);
                        }
                    } finally {
                        // Close the recipients cursor.
                        CloseableUtils.safeClose(mRecipCursor);
                    }
                    break;
                case 3:
                    sLog.d("reminder");
                    msgText = DateUtils.formatDateTime(mContext,
                            getNewestReminderTime(), DateUtils.FORMAT_ABBREV_ALL);
                    msgText = mContext.getString(R.string.notification_new_reminder_text, msgText);
                    break;
                default:
                    sLog.d("default");
                    // Do not display message transcript in notification if we have noted that
                    // the caching in the COS is disabled.
                    if (mHideNewMsgDetails) {
                        sLog.i("Do not display message transcript in notification");
                        // When details are hidden, the notification text is null rather than a
                        // placeholder.
                        msgText = null;
                    } else {
                        sLog.d("Show message transcript in notification");
                        String transcript = getNewestTranscription();
                        // If the transcript is null or empty, the message date is shown in its
                        // place.
                        if ((transcript == null) || (transcript.length() == 0)) {
                            TimeUtils dateFormatter = new TimeUtils(mContext);
                            transcript = dateFormatter.getDateFromLongForNotification(getNewestDate());
                        }
                        msgText = getNewestContact() + " - " + transcript;
                    }
                    break;
            }
        }
        return msgText;
    }

    /**
     * Work out if we should be making a vibrate/sound/lights notification, based on the mailbox
     * settings, and when we last made a noisy notification.
     */
    private void setVibrateSoundLights(Notification notification) {
        sLog.d("setVibrateSoundLights");

        // -1 means there is no mailbox, so the notification gets no vibrate, sound or lights.
        if (mMailboxId != -1L) {
            // Get all the mailbox data.
            try (Cursor mailboxCursor = mDb.getMailboxData(mMailboxId)) {
                if (mailboxCursor.moveToFirst()) {
                    // Check to see if the user has turned off notifications for this mailbox
                    // altogether.
                    int index = mailboxCursor.getColumnIndex("notify_when");
                    int notification_criteria = mailboxCursor.getInt(index);
                    boolean shouldNotify = false;
                    switch (notification_criteria) {
                        // Any notify_when value other than 1, 2 or 3 means the notification stays
                        // silent.
                        default:
                            // Don't make any noise.
                            shouldNotify = false;
                            break;
                        case 1:
                            // Make some noise if the most recent new message is newer than
                            // when we last made a noise for new message notification.
                            if (mLastNoisyTime >= getNewestCreationTime()) {
                                shouldNotify = false;
                            } else {
                                sLog.i("New msg arrived since last noisy time");
                                shouldNotify = true;
                            }
                            break;
                        case 2:
                            // Make some noise if the most recent new transcript is newer than
                            // when we last made noise for new message notification.
                            if (mLastNoisyTime >= getNewestTransTime()) {
                                shouldNotify = false;
                            } else {
                                sLog.i("New transcript arrived since last noisy time");
                                shouldNotify = true;
                            }
                            break;
                        case 3:
                            // Make some noise if the most recent new message or transcript is newer
                            // than when we last made some noise for a new message.
                            if (mLastNoisyTime >= getNewestCreationTime() &&
                                    mLastNoisyTime >= getNewestTransTime()) {
                                shouldNotify = false;
                            } else {
                                sLog.i("New msg/transcript arrived since last noisy time");
                                shouldNotify = true;
                            }
                            break;
                    }
                    if (shouldNotify) {
                        // Remember the time of this new notification.
                        mLastNoisyTime = mContext.currentTimeMillis() / 1000;
                        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        // If the AudioManager thinks we should vibrate, then do so.
                        if (am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        String notifySoundStr = mailboxCursor.getString(
                                mailboxCursor.getColumnIndex("notify_sound"));
                        // When the mailbox has no sound set, notification.sound is left unchanged.
                        if (notifySoundStr != null) {
                            notification.sound = Uri.parse(notifySoundStr);
                        }
                        // Lights are only switched on together with a noisy alert.
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                    }
                }
            }
        }
    }

    /**
     * Container class for unread message details.
     */
    class UnreadDetails {
        int mCount;
        boolean mMultipleMailboxes;

        UnreadDetails() {
            // Find out the number of unread message and whether they are all for the same mailbox.
            Cursor unreadCursor = mDb.getUnreadDetails();
            try {
                unreadCursor.moveToFirst();
                // The row is read without checking what moveToFirst returns. Column 0 is the
                // unread count, and the mailboxes count as multiple only when column 1 is above 1.
                mCount = unreadCursor.getInt(0);
                mMultipleMailboxes = unreadCursor.getInt(1) > 1;
            } finally {
                // Close the unread details cursor.
                CloseableUtils.safeClose(unreadCursor);
            }
        }
    }

    /*
     * Convenience methods for handling message details.
     */
    private long getNewestMsgId() {
        // These getters assume mNewestMsgCursor is open and positioned on its first row. That only
        // holds while evaluate is inside its try block.
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("_id"));
    }

    private long getNewestDate() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("date"));
    }

    private long getNewestReminderTime() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("reminder_time"));
    }

    private int getNewestMsgType() {
        return mNewestMsgCursor.getInt(mNewestMsgCursor.getColumnIndex("type"));
    }

    private int getNewestReportType() {
        return mNewestMsgCursor.getInt(mNewestMsgCursor.getColumnIndex("report_type"));
    }

    private String getNewestTranscription() {
        return mNewestMsgCursor.getString(mNewestMsgCursor.getColumnIndex("text"));
    }

    private long getNewestCreationTime() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("creation_time"));
    }

    private long getNewestTransTime() {
        return mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("trans_arrival_time"));
    }

    private String getNewestContact() {
        return sContactNameLookup.getContactForMsg(mNewestMsgCursor);
    }

    /**
     * Figure out if the caching of the mailbox for the newest new message is disallowed by the
     * COS.  If so this will set a flag to obscure the details of the newest new messages in the
     * notifications which get issued.
     */
    private void shouldHideNewestMsgDetails() {
        // Default to showing the new message information in the notifications.
        mHideNewMsgDetails = false;

        if (mNewMsgs && mMailboxId != -1L) {
            Cursor mailboxCursor = null;
            try {
                // Get the mailbox data for the current mailbox.
                mailboxCursor = mDb.getMailboxData(mMailboxId);
                if (mailboxCursor.moveToFirst()) {
                    mHideNewMsgDetails = !isMsgCachingAllowed(mailboxCursor);
                }

                sLog.i("Should hide new message details: ", mHideNewMsgDetails);
            } finally {
                CloseableUtils.safeClose(mailboxCursor);
            }
        } else {
            sLog.d("No new message to display");
        }
    }

    /**
     * @return the new message notification ID
     */
    @Override
    public NotificationID getId() {
        return NotificationID.NEW_MSG;
    }

    /**
     * Build the new msg notification.
     */
    private Notification buildNewMsgNotification() {
        // mMailboxId is set from the newest message before anything uses it. The intent, the
        // channel check, the notification and setVibrateSoundLights all read it.
        mMailboxId = mNewestMsgCursor.getLong(mNewestMsgCursor.getColumnIndex("mailbox_id"));

        getUnreadDetails();

        sLog.d("Newest message is in mailbox ID ", mMailboxId);

        String text = calculateNewMsgText();
        String title = calculateNewMsgTitle();
        // The text is passed in because reports put it inside their ticker string, and reminders
        // use it as the whole ticker.
        String ticker = calculateNewMsgTicker(text);

        // When the notification is clicked, show the inbox of the mailbox.
        Intent intent =
                MailboxSticky.Entry.buildIntent(mContext,
                        TabEnum.INBOX,
                        null,
                        mMailboxId);

        // The voicemail channel is checked before the notification is built with
        // sNotificationVmChannelId.
        NotificationChannelManager.checkVmNotificationChannel(mContext, mDb, mMailboxId);

        // Build a Notification object.
        Notification notif =
                MailboxSticky.Entry.buildNotification(mContext,
                        text,
                        title,
                        ticker,
                        R.drawable.notify_icon_voicemail,
                        false,
                        intent,
                        "com.cysadex.cp.Gamma.DESTROY_VM_NOTIFICATION",
                        mMailboxId,
                        NotificationChannelManager.sNotificationVmChannelId);

        // Set any vibrate, sound, or lights options.
        setVibrateSoundLights(notif);

        // This is the only place that sets the flag to true. evaluate clears it when there are no
        // new messages.
        mSendNotification = true;

        return notif;
    }

    private String calculateNewMsgTicker(String titlePrefix) {
        String ticker;

        switch (getNewestMsgType()) {
            default:
                // When details are hidden, the ticker uses the secure string, which does not take
                // the sender name.
                if (mHideNewMsgDetails) {
                    // Do not display sender information
                    sLog.i("Suppress information about sender of message");
                    ticker = mContext.getString(R.string.notification_new_vm_ticker_secure);
                } else {
                    sLog.d("Show VM sender information in notification");
                    ticker = mContext.getString(R.string.notification_new_vm_ticker, getNewestContact());
                }
                break;
            case 2:
                if (mHideNewMsgDetails) {
                    // Do not display sender information
                    sLog.i("Suppress information about sender of message");
                    ticker = mContext.getString(R.string.notification_new_fax_ticker_secure);
                } else {
                    sLog.d("Show fax sender information in notification");
                    ticker = mContext.getString(R.string.notification_new_fax_ticker, getNewestContact());
                }
                break;
            case 1:
                int resource;

                // A report_type of 2 selects the read-report string. Every other value falls back
                // to the delivery-report string.
                if (getNewestReportType() == 2) {
                    resource = R.string.notification_new_read_report_ticker;
                } else {
                    resource = R.string.notification_new_delivery_report_ticker;
                }
                ticker = mContext.getString(resource, titlePrefix);
                break;
            case 3:
                ticker = titlePrefix;
                break;
            case 4:
                if (mHideNewMsgDetails) {
                    // Do not display sender information
                    sLog.i("Suppress information about sender of message");
                    ticker = mContext.getString(R.string.notification_new_video_ticker_secure);
                } else {
                    sLog.d("Show videomail sender information in notification");
                    ticker = mContext.getString(R.string.notification_new_video_ticker, getNewestContact());
                }
                break;
        }
        return ticker;
    }

    private String calculateNewMsgTitle() {
        getUnreadDetails();

        int resource;

        // Pick the title depending on the number of unread messages and the newest message type.
        if (mUnreadDetails.mCount > 1) {
            resource = R.string.notification_new_msgs_title;
        } else {
            switch (getNewestMsgType()) {
                default:
                    resource = R.string.notification_new_vm_title;
                    break;
                case 2:
                    resource = R.string.notification_new_fax_title;
                    break;
                case 1:
                    if (getNewestReportType() == 2) {
                        resource = R.string.notification_new_read_report_title;
                    } else {
                        resource = R.string.notification_new_delivery_report_title;
                    }
                    break;
                case 3:
                    resource = R.string.notification_new_reminder_title;
                    break;
                case 4:
                    resource = R.string.notification_new_video_title;
                    break;
            }
        }
        // The per-type title is wrapped together with the brand name.
        return mContext.getString(R.string.notification_vm_title_wrapper,
                mContext.getString(R.string.BRAND_NAME),
                mContext.getString(resource, mUnreadDetails.mCount));
    }

    /**
     * The notification is shared by all mailboxes, so a change of mailbox ID leaves it as it is.
     */
    @Override
    public void updateMailboxId(long oldMailboxId, long newMailboxId) {
        //Do nothing - our notification is shared among all possible mailboxes, so no actual changes
        //have been made
    }

    /**
     * Check whether the COS allows message caching.  Returns true if the cursor is null or empty.
     */
    public static boolean isMsgCachingAllowed(Cursor c) {
        boolean cacheMsgs = true;

        // If the cursor is null or empty, this returns true. Only a cos_allow_cache value of
        // exactly 1 allows caching, so 0 or 2 returns false. This method moves to the first row
        // itself.
        if ((c != null) && c.moveToFirst()) {
            cacheMsgs = (c.getInt(c.getColumnIndex("cos_allow_cache")) == 1);

            sLog.d("COS allows message caching: ", cacheMsgs);
            if (!cacheMsgs) {
                sLog.i("Msg caching disabled, hide notif unread count");
            }
        }

        return cacheMsgs;
    }

    // Objects for checking contact names for received messages.
    private static ContactNameLookup sContactNameLookup;
    private static ContactNameLookup sReportNameLookup;
}
