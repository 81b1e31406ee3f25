/*
 * Defines and maintains the local SQLite schema for mailboxes, their messages, report recipients
 * and a call list, through Android's SQLiteOpenHelper lifecycle. The first constructor call builds
 * four static DBTable descriptions, which every later instance shares. onCreate turns them into
 * CREATE statements and adds two timestamp triggers and a unique index on messages. onUpgrade
 * walks a chain of version steps inside one transaction, each adding mailboxes columns through
 * DBUtils, and rebuilds from scratch when the stored version is too old or newer than this build.
 * onOpen switches on foreign key enforcement for each writable connection.
 */
package com.cysadex.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;

import com.cysadex.call.OutgoingType;
import com.cysadex.log.Logger;
import com.cysadex.util.db.BoolDBColumn;
import com.cysadex.util.db.DBTable;
import com.cysadex.util.db.ForeignKey;
import com.cysadex.util.db.IntDBColumn;
import com.cysadex.util.db.PrimaryKey;
import com.cysadex.util.db.TextDBColumn;
import com.cysadex.vm.common.DBUtils;

class MailboxDBHelper extends SQLiteOpenHelper {
	/**
	 * Schema descriptions shared by all instances; they are assigned in the constructor, not at
	 * class load, and stay null until a helper has been constructed.
	 */
	private static DBTable sMailboxesTable;
	private static DBTable sMessagesTable;
	private static DBTable sReportRecipientTable;
	private static DBTable sCallListTable;
	/**
	 * Column-name arrays for list queries, filled from the columns marked inListView once the
	 * matching table is built; like the tables, they stay null before the first constructor call.
	 */
	static String[] sMessagesListViewCols;
	static String[] sReportRecipientsListViewCols;
	static String[] sCallListViewCols;
	private static final String DATABASE_NAME = "mailbox.db";
	/**
	 * Read as hex: 0x04020011 is 67239953 in decimal, the value the decimal thresholds in
	 * onUpgrade are compared against.
	 */
	private final static int DATABASE_VERSION = 0x04020011;
	/**
	 * Stamps trans_arrival_time only when transcription_status moves away from 4; an update from 4
	 * to 2 sets it, while 2 to 3 or 4 to 4 leaves it untouched.
	 */
	private static final String STT_CREATE_TIME_UPDATE_TRIGGER = "CREATE TRIGGER STT_TIME_UPDATE AFTER UPDATE"
										+ " OF transcription_status ON messages"
										+ " WHEN (OLD.transcription_status=4)"
										+ "AND(NEW.transcription_status<>4)"
										+ "BEGIN UPDATE messages SET trans_arrival_time=CURRENT_TIMESTAMP WHERE _id=OLD._id; END;";
	/**
	 * Covers rows that arrive with a status other than 4 already set; a row inserted with 4 gets
	 * its stamp later from the update trigger.
	 */
	private static final String STT_CREATE_TIME_INSERT_TRIGGER = "CREATE TRIGGER STT_TIME_INSERT AFTER INSERT ON messages"
								+ " WHEN (NEW.transcription_status<>4)"
								+ "BEGIN UPDATE messages SET trans_arrival_time=CURRENT_TIMESTAMP WHERE _id=NEW._id; END;";
	/**
	 * Makes commportal_id unique per mailbox and folder, so inserting a second row with the same
	 * triple fails; SQLite treats NULLs as distinct in unique indexes, so rows without a
	 * commportal_id never collide.
	 */
	private static final String COMM_PORTAL_ID_INDEX  = "CREATE UNIQUE INDEX COMM_PORTAL_ID_INDEX"
			+ " ON messages (mailbox_id,folder,commportal_id);";
	/**
	 * Guards the one-time build of the static table descriptions; it is set only after all four
	 * have been assigned.
	 */
	private static boolean staticMembersInitialized = false;


	public MailboxDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// The tables are built once per process and reused by later helper instances, so a helper
		// must be constructed before any lifecycle callback reads them.
		if (!staticMembersInitialized)
		{
			initStaticMailboxesTable();
			initStaticMessagesTable();
			initStaticReportRecipientTable();
			initStaticCallListTable();
			staticMembersInitialized = true;
		}
	}

	private void initStaticMailboxesTable()
	{
		// Defaults are fixed when this runs, including notify_sound, which takes the device's
		// default notification sound URI at that moment. New databases get every column listed
		// here through onCreate, while existing ones only gain the columns an upgrade step adds,
		// such as security_email or allow_email_login_exists. No list-view array is kept for this
		// table.
		sMailboxesTable = new DBTable("mailboxes").
				addColumn(new PrimaryKey("_id").inListView()).
				addColumn(new TextDBColumn("number").inListView().unique()).
				addColumn(new TextDBColumn("host")).
				addColumn(new TextDBColumn("cust")).
				addColumn(new BoolDBColumn("show_stt", true)).
				addColumn(new BoolDBColumn("use_ssl")).
				addColumn(new TextDBColumn("curr_host")).
				addColumn(new BoolDBColumn("current_mailbox")).
				addColumn(new BoolDBColumn("stale", false)).
				addColumn(new TextDBColumn("notify_sound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())).
				addColumn(new IntDBColumn("notify_when", 1)).
				addColumn(new IntDBColumn("last_mailbox_sync")).
				addColumn(new IntDBColumn("last_trash_sync")).
				addColumn(new IntDBColumn("last_call_list_clear", 0)).
				addColumn(new TextDBColumn("timezone")).
				addColumn(new IntDBColumn("last_viewed")).
				addColumn(new BoolDBColumn("cos_allow_cache", false)).
				addColumn(new BoolDBColumn("cos_allow_stt", false)).
				addColumn(new BoolDBColumn("cos_allow_fax", false)).
				addColumn(new BoolDBColumn("cos_allow_undelete", false)).
				addColumn(new BoolDBColumn("client_changed_show_stt", false)).
				addColumn(new BoolDBColumn("cmd_outstanding_show_stt", false)).
				addColumn(new IntDBColumn("num_msgs_to_cache", 100)).
				addColumn(new BoolDBColumn("cos_allow_contacts_integration", false)).
				addColumn(new BoolDBColumn("cos_allow_contacts_tab", false)).
				addColumn(new BoolDBColumn("cos_allow_phone_remote", false)).
				addColumn(new BoolDBColumn("cos_allow_ecm", false)).
				addColumn(new BoolDBColumn("cos_allow_icm", false)).
				addColumn(new BoolDBColumn("cos_allow_voicemail", false)).
				addColumn(new BoolDBColumn("cos_allow_im", false)).
				addColumn(new BoolDBColumn("cos_use_network_call_history", true)).
				addColumn(new BoolDBColumn("cos_allow_bcm", false)).
				addColumn(new IntDBColumn("ctd_call_from", 0)).
				addColumn(new TextDBColumn("ctd_source_numbers", "XXX:xxx")).
				addColumn(new IntDBColumn("outgoing_type", OutgoingType.VOIP.ordinal())).
				addColumn(new BoolDBColumn("incoming_primary_phone", true)).
				addColumn(new BoolDBColumn("only_show_contacts_with_numbers", false)).
				addColumn(new BoolDBColumn("audio_only", false)).
				addColumn(new BoolDBColumn("cos_allow_video", false)).
				addColumn(new IntDBColumn("cos_max_num_contacts", MailboxDBDefinition.DB_DEFAULT_MAX_NUM_CONTACTS)).
				addColumn(new BoolDBColumn("cos_allow_voip", false)).
				addColumn(new BoolDBColumn("cos_allow_call_jump", false)).
				addColumn(new BoolDBColumn("cos_allow_video_calls", false)).
				addColumn(new BoolDBColumn("call_transfer_allowed", false)).
				addColumn(new BoolDBColumn("cos_allow_call_transfer", false)).
				addColumn(new BoolDBColumn("cos_allow_call_hold", false)).
				addColumn(new BoolDBColumn("cos_allow_three_way_calling", false)).
				addColumn(new BoolDBColumn("cos_allow_group_im", false)).
				addColumn(new BoolDBColumn("cos_allow_integrated_sms", false)).
				addColumn(new TextDBColumn("display_name")).
				addColumn(new BoolDBColumn("cos_allow_meeting", false)).
				addColumn(new TextDBColumn("web_collab_id")).
				addColumn(new TextDBColumn("web_collab_token")).
				addColumn(new TextDBColumn("security_email")).
				addColumn(new BoolDBColumn("allow_email_login", false)).
				addColumn(new BoolDBColumn("allow_email_login_exists", false)).
				addColumn(new BoolDBColumn("support_over_10k_lines")).
				addColumn(new BoolDBColumn("cos_allow_native_voice", false)).
				addColumn(new BoolDBColumn("native_voice_enabled"))
				;
	}

	private void initStaticMessagesTable()
	{
		// Messages link to their mailbox through a not-null mailbox_id foreign key, and
		// creation_time is given the default CURRENT_TIMESTAMP instead of a value supplied by the
		// app.
		sMessagesTable = new DBTable("messages").
				addColumn(new PrimaryKey("_id").inListView()).
				addColumn(new IntDBColumn("type").inListView()).
				addColumn(new IntDBColumn("report_type").inListView()).
				addColumn(new IntDBColumn("date").inListView()).
				addColumn(new IntDBColumn("reminder_time").inListView()).
				addColumn(new IntDBColumn("folder").inListView()).
				addColumn(new BoolDBColumn("read").inListView()).
				addColumn(new BoolDBColumn("client_changed_read", false)).
				addColumn(new BoolDBColumn("cmd_outstanding", false)).
				addColumn(new TextDBColumn("text").inListView()).
				addColumn(new TextDBColumn("rich_text").inListView()).
				addColumn(new IntDBColumn("transcription_status").inListView()).
				addColumn(new TextDBColumn("commportal_id")).
				addColumn(new TextDBColumn("body")).
				addColumn(new TextDBColumn("cp_contact_name").inListView()).
				addColumn(new ForeignKey("mailbox_id", "mailboxes").notNull().inListView()).
				addColumn(new BoolDBColumn("body_downloaded", false)).
				addColumn(new BoolDBColumn("body_location")).
				addColumn(new BoolDBColumn("deleted", false).inListView()).
				addColumn(new BoolDBColumn("undeleted", false).inListView()).
				addColumn(new IntDBColumn("duration").inListView()).
				addColumn(new IntDBColumn("pages").inListView()).
				addColumn(new BoolDBColumn("private").inListView()).
				addColumn(new BoolDBColumn("urgent").inListView()).
				addColumn(new IntDBColumn("creation_time").setDefault("CURRENT_TIMESTAMP")).
				addColumn(new IntDBColumn("trans_arrival_time")).
				addColumn(new BoolDBColumn("seen", true)).
				addColumn(new TextDBColumn("called_number_type").inListView()).
				addColumn(new TextDBColumn("dial_number").inListView()).
				addColumn(new TextDBColumn("display_number").inListView());

		sMessagesListViewCols = sMessagesTable.getListViewColArray();
	}

	private void initStaticReportRecipientTable()
	{
		// Each recipient row points at a message through the message foreign key; _id is not
		// marked inListView, so the list array holds only status and the two number columns.
		sReportRecipientTable = new DBTable("report_recipients").
				addColumn(new PrimaryKey("_id")).
				addColumn(new ForeignKey("message", "messages")).
				addColumn(new IntDBColumn("status").inListView()).
				addColumn(new TextDBColumn("dial_number").inListView()).
				addColumn(new TextDBColumn("display_number").inListView());

		sReportRecipientsListViewCols = sReportRecipientTable.getListViewColArray();
	}

	private void initStaticCallListTable()
	{
		// Unlike messages, call_list declares mailbox_id as a plain integer column rather than a
		// ForeignKey.
		sCallListTable = new DBTable("call_list")
				.addColumn(new PrimaryKey("_id").inListView())
				.addColumn(new IntDBColumn("mailbox_id").inListView())
				.addColumn(new TextDBColumn("dn_dial").inListView())
				.addColumn(new IntDBColumn("datetime").inListView())
				.addColumn(new IntDBColumn("duration").inListView())
				.addColumn(new IntDBColumn("type").inListView())
				.addColumn(new TextDBColumn("cp_name").inListView())
				.addColumn(new TextDBColumn("cp_message_id").inListView())
				.addColumn(new BoolDBColumn("is_server").inListView())
				;

		sCallListViewCols = sCallListTable.getListViewColArray();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("PRAGMA foreign_keys=ON;");
		// Note that the following statements depend on the order of the tables as defined
		// in the DBTable definitions in these DBHelpers. Changing the order of the tables
		// will potentially break this code
		db.execSQL(sMailboxesTable.getCreateString());
		// messages comes after mailboxes because its mailbox_id foreign key names that table, and
		// report_recipients follows messages for the same reason.
		db.execSQL(sMessagesTable.getCreateString());
		db.execSQL(sReportRecipientTable.getCreateString());
		db.execSQL(sCallListTable.getCreateString());
		// The triggers and the index refer to messages columns, so they run only after that table
		// exists.
		db.execSQL(STT_CREATE_TIME_UPDATE_TRIGGER);
		db.execSQL(STT_CREATE_TIME_INSERT_TRIGGER);
		db.execSQL(COMM_PORTAL_ID_INDEX);
	}

	@SuppressWarnings("unused")
	@Override
	// Version downgrade
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All downgrades are achieved by "smashing and re-creating" the database.
		db.execSQL(sMessagesTable.getDropString());
		db.execSQL(sMailboxesTable.getDropString());
		db.execSQL(sCallListTable.getDropString());
		db.execSQL(sReportRecipientTable.getDropString());
		// Rebuilding leaves an empty schema at the current version, so every mailbox, message,
		// recipient and call list row is gone afterwards.
		onCreate(db);
	}

	@Override
	// Version upgrade
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A stored version above 0x04020011 is rebuilt the same way as a downgrade; an equal
		// version falls through both branches and changes nothing.
		if (oldVersion > DATABASE_VERSION)
		{
			// Downgrade the old way - smash and re-create
			onDowngrade(db, oldVersion, newVersion);
		}
		else if (oldVersion < DATABASE_VERSION)
		{
			sLog.i("Upgrading table, old version is ", oldVersion);
			// If any step throws, setTransactionSuccessful is skipped, endTransaction in the
			// finally block rolls back every step already done, and the exception propagates to
			// the caller.
			try
			{
				// Do everything inside a transaction so that if an upgrade step errors out,
				// we don't try to proceed, and we don't end up with a corrupted database.
				db.beginTransaction();
				// If the old version is less than this boundary, we no longer support it, so an error is logged
				// and the database is smashed and re-created
				if (oldVersion < 67239943)
				{
					// 67239943 is 0x04020007, so any stored version below that is rebuilt rather
					// than migrated.
					sLog.e("Updating database from ", oldVersion, " is no longer supported");
					onDowngrade(db, oldVersion, newVersion);
				}
				else
				{
					// Note that we are setting up each upgrade step as an if statement,
					// so that if the base version is old enough to require multiple stages,
					// the inner logic can also be completed
					if (oldVersion < 67239944)
					{
						// The checks are not chained with else, so one call can run several steps:
						// from 0x04020008 (67239944) this step is skipped and the 0x04020009,
						// 0x04020010 and 0x04020011 steps all run in that order.
						sLog.i("Updating database from ", oldVersion, " to version 0x04020008");
						// Add the security_email field to the mailboxes table
						upgradeToVersion0x04020008(db);
					}

					if (oldVersion < 67239945)
					{
						sLog.i("Updating database from ", oldVersion, " to version 0x04020009");
						// Add the support_over_10k_lines field to the mailboxes table
						upgradeToVersion0x04020009(db);
					}
				}

				// 67239952 is 0x04020010. This step and the next sit outside the else, so they
				// also run after a rebuild of an unsupported version, against tables that onCreate
				// has just created.
				if (oldVersion < 67239952)
				{
					sLog.i("Updating database from ", oldVersion, " to version 0x04020010");
					// Add the native voice and email login fields to the mailboxes table
					upgradeToVersion0x04020010(db);
				}

				if (oldVersion < 67239953)
				{
					sLog.i("Updating database from ", oldVersion, " to version 0x04020011");
					// Add the allow_email_login_exists field to the mailboxes table
					upgradeToVersion0x04020011(db);
				}

				// Upgrade is complete, make sure we mark it as a successful transaction
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	private void upgradeToVersion0x04020008(SQLiteDatabase db)
	{
		// Each upgrade step passes a column name declared in initStaticMailboxesTable together
		// with the sMailboxesTable description to DBUtils.maybeAddColumnToTable.
		DBUtils.maybeAddColumnToTable(db, "security_email", false, sMailboxesTable);
	}

	private void upgradeToVersion0x04020009(SQLiteDatabase db)
	{
		DBUtils.maybeAddColumnToTable(db, "support_over_10k_lines", false, sMailboxesTable);
	}

	private void upgradeToVersion0x04020010(SQLiteDatabase db)
	{
		// Three columns arrive in one step; native_voice_enabled is the only call across these
		// steps that passes true as the second argument.
		DBUtils.maybeAddColumnToTable(db, "cos_allow_native_voice", false, sMailboxesTable);
		DBUtils.maybeAddColumnToTable(db, "native_voice_enabled", true, sMailboxesTable);
		DBUtils.maybeAddColumnToTable(db, "allow_email_login", false, sMailboxesTable);
	}

	private void upgradeToVersion0x04020011(SQLiteDatabase db)
	{
		DBUtils.maybeAddColumnToTable(db, "allow_email_login_exists", false, sMailboxesTable);
	}

	@Override
	public void onOpen (SQLiteDatabase db)
	{
		super.onOpen(db);
		if (db.isReadOnly()) return;

		// This statement is needed, as SQLite does NOT enforce foreign key relations by default
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	/**
	 * Declared last but static, so it is initialised when the class loads, before any constructor
	 * or lifecycle method logs through it.
	 */
	private static final Logger sLog = new Logger(MailboxDBHelper.class);
}
