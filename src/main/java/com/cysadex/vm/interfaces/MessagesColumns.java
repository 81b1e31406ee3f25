/*
 * Names the columns of the messages table and the integer codes stored in several of them. Because
 * the interface extends BaseColumns, the standard _ID and _COUNT names are also available.
 */
package com.cysadex.vm.interfaces;

import android.provider.BaseColumns;

public interface MessagesColumns extends BaseColumns
{
    public static final String CP_CONTACT_NAME = "cp_contact_name";
    public static final String DATE = "date";
    public static final String DIAL_NUMBER = "dial_number";
    public static final String DISPLAY_NUMBER = "display_number";
    public static final String MAILBOX = "mailbox_id";
    public static final String TYPE = "type";
    public static final String DURATION = "duration";
    public static final String PAGES = "pages";
    public static final String TRANSCRIPTION_STATUS = "transcription_status";
    public static final String TEXT = "text";
    public static final String URGENT = "urgent";
    public static final String BODY_DOWNLOADED = "body_downloaded";
    public static final String BODY_LOCATION = "body_location";
    public static final String REMINDER_TIME = "reminder_time";
    public static final String CALLED_NUMBER_TYPE = "called_number_type";
    public static final String READ = "read";
    public static final String PRIVATE = "private";

    public static final String REPORT_TYPE = "report_type";
    public static final String RICH_TEXT = "rich_text";

    /**
     * These are the values stored in the TYPE column.
     */
    public static final int TYPE_VM = 0;
    public static final int TYPE_REPORT = 1;
    public static final int TYPE_FAX = 2;
    public static final int TYPE_REMINDER = 3;
    public static final int TYPE_VIDEO = 4;

    /**
     * These are the values of the CALLED_NUMBER_TYPE column.
     */
    public static final int CALLED_TYPE_LANDLINE = 0;
    public static final int CALLED_TYPE_WIRELESS = 1;
    public static final int CALLED_TYPE_FAX = 2;
    public static final int CALLED_TYPE_OTHER = 3;

    /**
     * These are the values of the BODY_LOCATION column, which say whether a body is stored
     * internally or externally.
     */
    public static final int BODY_LOCATION_INTERNAL = 0;
    public static final int BODY_LOCATION_EXTERNAL = 1;

    /**
     * These are the values of the REPORT_TYPE column.
     */
    public static final int REPORT_TYPE_NONE = 0;
    public static final int REPORT_TYPE_DELIVERY = 1;
    public static final int REPORT_TYPE_READ = 2;

    /**
     * These are the values of the TRANSCRIPTION_STATUS column.
     */
    public static final int STT_STATUS_NOTREQUESTED = 0;
    public static final int STT_STATUS_AVAILABLE = 1;
    public static final int STT_STATUS_FAILED = 2;
    public static final int STT_STATUS_TOOSHORT = 3;
    public static final int STT_STATUS_PENDING = 4;

    /**
     * These are the folder numbers for the inbox and the trash.
     */
    public static final int FOLDER_INBOX = 1;
    public static final int FOLDER_TRASH = 2;

    /**
     * This is 5, one more than the highest TYPE_ code (TYPE_VIDEO is 4).
     */
    public static final int ITEM_TYPE_COUNT = 5;
}
