package com.cysadex.engine;

import android.provider.BaseColumns;

import com.cysadex.vm.interfaces.MessagesColumns;

/**
 * Defines constants used in the mailbox database.
 */
public class MailboxDBDefinition {
    /** Fields used by the mailboxes db table */
    public static final class Mailboxes implements BaseColumns {
        /**
         * These strings are the column names of the mailboxes table and also the keys Mailbox
         * reads from and writes to its ContentValues. Changing one leaves values already stored
         * under the old name unread.
         */
        public static final int INIT_PIN_SET = 1;
        /** The comm portal host. */
        public static final String HOST = "host";
        /** The host last used. */
        public static final String CURR_HOST = "curr_host";
        /** The directory number. */
        public static final String NUMBER = "number";
        /** Subscriber's last viewed view. */
        public static final String LAST_VIEWED = "last_viewed";
        /** Is access over ssl set */
        public static final String USE_SSL = "use_ssl";
        /** The customisation to use. */
        public static final String CUST = "cust";
        /** The last mailbox sync time. */
        public static final String LAST_MAILBOX_SYNC = "last_mailbox_sync";
        /** The last trash sync time. */
        public static final String LAST_TRASH_SYNC = "last_trash_sync";
        /** 'Current Mailbox' flag. */
        public static final String CURRENT_MAILBOX = "current_mailbox";
        /** Time which the app wants to delete entries before. */
        public static final String LAST_CALL_LIST_DELETE = "last_call_list_clear";
        /** 'Show STT' per mailbox */
        public static final String SHOW_STT = "show_stt";
        /** Method of outgoing dialling. */
        public static final String OUTGOING_TYPE = "outgoing_type";
        /** Whether the client changed the 'Show STT' setting. */
        public static final String CLIENT_CHANGED_SHOW_STT = "client_changed_show_stt";
        /** Web Collaboration Id */
        public static final String WEB_COLLAB_ID = "web_collab_id";
        /** Web Collaboration integration token */
        public static final String WEB_COLLAB_TOKEN = "web_collab_token";
        /** Whether this mailbox allows login using an email address */
        public static final String ALLOW_EMAIL_LOGIN = "allow_email_login";
        /** Does ALLOW_EMAIL_LOGIN apply to this mailbox  */
        public static final String ALLOW_EMAIL_LOGIN_EXISTS = "allow_email_login_exists";
        /** Does this mailbox support over 10k lines */
        public static final String SUPPORT_OVER_10K_LINES = "support_over_10k_lines";
        /** Display name of the mailbox */
        public static final String DISPLAY_NAME = "display_name";

        /** Enum for what notifications we should send. */
        public static final int NOTIFY_NEVER = 0,
        /** Enum for what notifications we should send. */
        NOTIFY_ON_MESSAGE = 1,
        /** Enum for what notifications we should send. */
        NOTIFY_ON_TRANSCRIPTION = 2,
        /** Enum for what notifications we should send. */
        NOTIFY_ON_BOTH = 3;

        /** When to send notifications, one of the NOTIFY_ values. */
        public static final String NOTIFY_WHEN = "notify_when";

        /** Column to hold the notification sound.*/
        public static final String NOTIFY_SOUND = "notify_sound";

        /** Whether the data is stale */
        public static final String STALE = "stale";

        /**
         * Package-private, so only code in this package names the table directly.
         */
        static final String TABLE_NAME = "mailboxes";

        /** Select contacts will have valid numbers only */
        public static final String ONLY_SHOW_CONTACTS_WITH_NUMBERS = "only_show_contacts_with_numbers";

        /** Time zone of the mailbox */
        public static final String TIMEZONE = "timezone";

        /**
         * Whether a command to update the 'Show STT' setting is outstanding
         */
        public static final String CMD_OUTSTANDING_SHOW_STT = "cmd_outstanding_show_stt";

        /** Number of messages to cache (not used) */
        public static final String NUM_MSGS_TO_CACHE_NOTE_NOT_USED = "num_msgs_to_cache";
        /**
         * The user-set primary phone number
         */
        public static final String USER_SET_INCOMING_PRIMARY_PHONE = "incoming_primary_phone";
        
        // COS fields
        /** Whether video calls are allowed */
        public static final String COS_ALLOW_VIDEO_CALLS = "cos_allow_video_calls";
        /** Whether video messages are allowed */
        public static final String COS_ALLOW_VIDEO_MSG = "cos_allow_video";
        /** Whether IM is allowed */
        public static final String COS_ALLOW_IM = "cos_allow_im";
        /** Whether ICM is allowed */
        public static final String COS_ALLOW_ICM = "cos_allow_icm";

        /** Whether group chat is allowed */
        public static final String COS_ALLOW_GROUP_IM = "cos_allow_group_im";

        /** Whether VOIP is allowed */
        public static final String COS_ALLOW_VOIP = "cos_allow_voip";
        /** Whether native voice is allowed */
        public static final String COS_ALLOW_NATIVE_VOICE = "cos_allow_native_voice";
        /** Whether three way calling is allowed */
        public static final String COS_ALLOW_THREE_WAY_CALLING = "cos_allow_three_way_calling";
        /** Whether meetings are allowed */
        public static final String COS_ALLOW_MEETING = "cos_allow_meeting";
        /** Whether phone remote is allowed */
        public static final String COS_ALLOW_PHONE_REMOTE = "cos_allow_phone_remote";
        /** Whether integrated SMS is allowed */
        public static final String COS_ALLOW_INTEGRATED_SMS = "cos_allow_integrated_sms";

        /** Whether voicemail is allowed */
        public static final String COS_ALLOW_VOICEMAIL = "cos_allow_voicemail";
        /** Number of user stored maximum contacts */
        public static final String COS_MAX_NUM_CONTACTS = "cos_max_num_contacts";

        /** Whether fax is allowed */
        public static final String COS_ALLOW_FAX = "cos_allow_fax";
        /** Whether speech to text is allowed */
        public static final String COS_ALLOW_STT = "cos_allow_stt";

        /** Call jump */
        public static final String COS_ALLOW_CALL_JUMP = "cos_allow_call_jump";

        /** Whether BCM is allowed */
        public static final String COS_ALLOW_BCM = "cos_allow_bcm";

        /** Active registered numbers */
        public static final String CTD_MY_PHONES = "ctd_source_numbers";

        /** 0 or 1 */
        public static final String COS_ALLOW_UNDELETE = "cos_allow_undelete";
        /** 0 or 1 */
        public static final String COS_ALLOW_CACHE = "cos_allow_cache";
        /** Dialing strings associated with the above Active registered numbers */
        public static final String CTD_CALL_FROM = "ctd_call_from";
        /** User selected use CTD setting */
        public static final String CTD_USE_CTD__REMOVED = "ctd_use_ctd";

        /** Whether contacts integration is allowed */
        public static final String COS_ALLOW_CONTACTS_INTEGRATION =  "cos_allow_contacts_integration";

         /** Email address used for security email notifications */
        public static final String SECURITY_EMAIL =  "security_email";

        /**
         * Whether a user can use native voice instead of VOIP
         */
        public static final String NATIVE_VOICE_ENABLED =  "native_voice_enabled";

        /** Whether call hold is allowed */
        public static final String COS_ALLOW_CALL_HOLD = "cos_allow_call_hold";
        /** Whether call transfer is allowed */
        public static final String COS_ALLOW_CALL_TRANSFER =  "cos_allow_call_transfer";

        /** Whether ECM is allowed */
        public static final String COS_ALLOW_ECM = "cos_allow_ecm";

        /** Audio only setting */
        public static final String AUDIO_ONLY = "audio_only";

        /** Whether call transfer is allowed */
        public static final String CALL_TRANSFER_ALLOWED = "call_transfer_allowed";

        /** Whether the network call history is used */
        public static final String COS_USE_NETWORK_CALL_HISTORY = "cos_use_network_call_history";

        /** Addition COS parameter to show contacts tab */
        public static final String COS_ALLOW_CONTACTS_TAB = "cos_allow_contacts_tab";
        
        /**
         * Holds constants only and is never instantiated.
         */
        private Mailboxes(){
        }
    }

    /** Fields used by the messages db table. */
    public static final class Messages implements MessagesColumns {
        /**
         * Package-private like the other table names.
         */
        static final String TABLE_NAME = "messages";

        /**
         * These columns add to the ones inherited from MessagesColumns.
         */
        public static final String FOLDER = "folder";
        /**
         * The Java name differs from the column name, so queries should use the constant rather
         * than a literal.
         */
        static final String FROM = "from_id";
        public static final String CREATION_TIME = "creation_time";
        public static final String TRANS_ARRIVAL_TIME = "trans_arrival_time";
        public static final String DIAL_NUMBER = "dial_number";
        public static final String BODY = "body";
        /**
         * The server-side message ID as text. Mailbox.getMessageBodyUri reads it and falls back to
         * "0" when no row is found.
         */
        public static final String COMMPORTAL_ID = "commportal_id";

        /* Local only columns */
        public static final String DELETED = "deleted"; // Queued for command to copy to deleted
        // folder.
        static final String SEEN = "seen"; // Local copy of seen until command succeeds to
        // change it
        static final String UNDELETED = "undeleted"; // Queued for command to copy to main
        // folder
        static final String CLIENT_CHANGED_READ = "client_changed_read"; // Whether seen is
        // out of date
        // and needs
        // update on CP
        static final String CMD_OUTSTANDING = "cmd_outstanding"; // Whether there is an outstanding
        // command to update seen
        // status on CP
        public static final String DISPLAY_NUMBER = "display_number";

        /**
         * Holds constants only and is never instantiated.
         */
        private Messages(){
        }
    }

    /** Fields used by the call_list db table. */
    public static final class CallList{
        /**
         * Package-private like the other table names.
         */
        static final String TABLE_NAME = "call_list";

        public static final String MAILBOX = "mailbox_id";
        public static final String DN_DIAL = "dn_dial";
        public static final String DURATION = "duration";
        public static final String CP_NAME = "cp_name";
        public static final String TYPE = "type";
        public static final String CP_MESSAGE_ID = "cp_message_id";
        public static final String IS_SERVER = "is_server";
        public static final String DATETIME = "datetime";

        /**
         * Stored in the TYPE column. 0 matches none of these values.
         */
        public static final int TYPE_INCOMING = 1;
        public static final int TYPE_OUTGOING = 2;
        public static final int TYPE_MISSED = 3;
        public static final int TYPE_REJECTED = 4;

        /**
         * Holds constants only and is never instantiated.
         */
        private CallList(){
        }
    }

    /** The recipients table. */
    public static final class ReportRecipients implements BaseColumns {
        /**
         * Package-private like the other table names.
         */
        static final String TABLE_NAME = "report_recipients";

        public static final String MESSAGE = "message";
        public static final String DISPLAY_NUMBER = "display_number";
        public static final String DIAL_NUMBER = "dial_number";
        public static final String STATUS = "status";

        /**
         * Stored in the STATUS column. The values run from 0 to 6 with no gaps, with
         * STATUS_UNKNOWN last.
         */
        public static final int STATUS_DELAY = 0;
        public static final int STATUS_DELETED = 1;
        public static final int STATUS_DELIVERY = 2;
        public static final int STATUS_NONDELIVERY = 3;
        public static final int STATUS_READ = 4;
        public static final int STATUS_RELAY = 5;
        public static final int STATUS_UNKNOWN = 6;

        /**
         * Holds constants only and is never instantiated.
         */
        private ReportRecipients(){
        }
    }

    /** Boolean "true" stored in the database. */
    public static final int DB_TRUE = 1;

    /** Boolean "false" stored in the database. */
    public static final int DB_FALSE = 0;
    // Default maximum number of contacts
    public static final int DB_DEFAULT_MAX_NUM_CONTACTS=1000;

    /** The current database version */
    public final static int VERSION = 67239953;
	
	/**
	 * Constants only. The private constructor stops instances of the outer class as well.
	 */
	private MailboxDBDefinition() {
    }
}
