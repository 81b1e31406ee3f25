/*
 * Serves the instant-messaging database and its attachment files to the rest of the app as a
 * content provider. Query, update and delete first resolve the URI through a UriMatcher built from
 * the Match enum. Each entry names the table or view, and modifySelectionForUri turns the URI's
 * path segments into a WHERE clause that is ANDed with the caller's selection. Insert, query and
 * update then go to the base class. Every successful change is announced on the request URI and
 * also on the chat list, participant view and conversation view URIs. For attachments, the row is
 * inserted first and its bytes are then written through openFile to filesDir/attachment/<last
 * segment>, with large images downsampled to JPEG; static helpers also derive file names, image
 * rotation and a low-storage check.
 */
package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.cysadex.common.LockableDBHelper;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.SimpleContentProvider;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class IMProvider extends SimpleContentProvider
{
    private static final Logger sLog = new Logger(IMProvider.class);

    public static final String AUTHORITY = "com.cysadex.cp.Gamma.im";
    public static final Uri CONTACT_HISTORY_CONTENT_URI = buildUri("/im");
    public static final Uri CONVERSATION_CONTENT_URI = buildUri("/conversation");
    public static final Uri CHAT_LIST_CONTENT_URI = buildUri("/chat");
    public static final Uri ROSTER_CONTENT_URI = buildUri("/roster");
    public static final Uri MESSAGE_MAP_CONTENT_URI = buildUri("/imsmpp");
    public static final Uri MESSAGE_FRAGMENT_CONTENT_URI = buildUri("/imfragment");
    public static final Uri ATTACHMENT_CONTENT_URI = buildUri("/attachment");
    public static final Uri ATTACHMENT_FOR_IM_CONTENT_URI = buildUri("/attachment/im");
    public static final Uri ATTACHMENT_FOR_DRAFT_CONTENT_URI = buildUri("/attachment/draft");
    public static final Uri UNACKED_ITEM_COUNT_VIEW_URI = buildUri("/unackeditemcountview");
    public static final Uri LATEST_ITEM_VIEW_URI = buildUri("/latestitemview");

    public static final String ROSTER_CONTENT_CHATROOM_PREFIX =
                new android.net.Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).
                authority(AUTHORITY).path("/roster/chatroom-").
                toString();

    public static final Uri GROUP_CHAT_LIST_CONTENT_URI = buildUri("/groupchat");
    public static final Uri GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI = buildUri("/participants");
    public static final Uri GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI = buildUri("/participantsview");
    public static final Uri GROUP_CHAT_CONVERSATION_VIEW_CONTENT_URI = buildUri("/conversationview");
    public static final Uri GROUP_CHAT_ITEM_LIST_CONTENT_URI = buildUri("/groupchatitems");
    public static final Uri GROUP_CONTACT_CONTENT_URI = buildUri("/groupcontacts");
    public static final Uri GROUP_CONTACT_MEMBERS_CONTENT_URI = buildUri("/groupcontactmembers");
    public static final Uri GROUP_CONTACT_MEMBERS_BY_JID_CONTENT_URI = buildUri("/groupcontactmembersbyjid");

    /**
     * Filled in the static block with each Match ordinal as its code, so a match() result can be
     * turned back into its constant by Match.fromOrdinal.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Each constant pairs a UriMatcher path pattern ("#" matches a numeric segment, "*" matches
     * any single segment) with the MIME type getType reports and the table or view the request
     * runs against. The declaration order matters. Ordinals are the matcher codes, and the matcher
     * takes the first registered sibling pattern that fits, so "roster/5" resolves to ROSTER_ID
     * and only non-numeric segments such as "roster/alice" reach ROSTER_JID.
     */
    enum Match
    {
        /**
         * Holds ordinal 0. It is never registered with the matcher, and fromOrdinal maps 0 to
         * null, so a null Match is how callers see "not recognised".
         */
        NONE(null, null, null),
        IM("im",
           "vnd.android.cursor.dir/contacthistoryitem",
           "ItemTable"),
        IM_CONTACT("im/*",
                   "vnd.android.cursor.dir/contacthistoryitem",
                   "ItemTable"),
        IM_CONTACT_ITEM("im/*/#",
                        "vnd.android.cursor.item/contacthistoryitem",
                        "ItemTable"),
        IM_FOR_CONVERSATION("conversation",
                            "vnd.android.cursor.dir/contacthistoryconversationitem",
                            "ItemTable"),
        IM_CONTACT_FOR_CONVERSATION("conversation/*",
                                    "vnd.android.cursor.dir/contacthistoryconversationitem",
                                    "ItemTable"),
        IM_CONTACT_ITEM_FOR_CONVERSATION("conversation/*/#",
                                        "vnd.android.cursor.item/contacthistoryconversationitem",
                                        "ItemTable"),
        CHAT("chat",
             "vnd.android.cursor.dir/contacthistorychat",
             "ConversationListView"),
        ROSTER("roster",
               "vnd.android.cursor.dir/imroster",
               "Roster"),
        ROSTER_ID("roster/#",
                  "vnd.android.cursor.item/imroster",
                  "Roster"),
        ROSTER_JID("roster/*",
                   "vnd.android.cursor.item/imroster",
                   "Roster"),
        SMPP("imsmpp",
             "vnd.android.cursor.dir/im_smpp_map",
             "ItemMapTable"),
        SMPP_CONTACT("imsmpp/*",
                     "vnd.android.cursor.dir/im_smpp_map",
                     "ItemMapTable"),
        SMPP_CONTACT_ITEM("imsmpp/*/#",
                          "vnd.android.cursor.item/im_smpp_map",
                          "ItemMapTable"),
        FRAGMENT("imfragment",
                 "vnd.android.cursor.dir/im_fragment_map",
                 "ItemFragmentTable"),
        FRAGMENT_CONTACT("imfragment/*",
                         "vnd.android.cursor.dir/im_fragment_map",
                         "ItemFragmentTable"),
        FRAGMENT_CONTACT_ID("imfragment/*/#",
                            "vnd.android.cursor.item/im_fragment_map",
                            "ItemFragmentTable"),
        ATTACHMENT("attachment",
                   "vnd.android.cursor.dir/attachment",
                   "AttachmentTable"),
        ATTACHMENT_ID("attachment/#",
                      "vnd.android.cursor.item/attachment",
                      "AttachmentTable"),
        ATTACHMENT_FOR_IM("attachment/im/#",
                          "vnd.android.cursor.dir/attachment",
                          "AttachmentTable"),
        ATTACHMENT_FOR_DRAFT("attachment/draft/*",
                             "vnd.android.cursor.dir/attachment",
                             "AttachmentTable"),
        UNACKED_ITEM_COUNT_VIEW_ALL("unackeditemcountview",
                                    "vnd.android.cursor.dir/unackeditemcountview",
                                    "UnackedItemCount"),
        LATEST_ITEM_VIEW_ALL("latestitemview",
                            "vnd.android.cursor.dir/latestitemview",
                            "LatestItemView"),
        GROUP_CHAT("groupchat",
                   "vnd.android.cursor.dir/groupchat",
                   "GroupChatTable"),
        GROUP_CHAT_JID("groupchat/*",
                        "vnd.android.cursor.dir/groupchat",
                        "GroupChatTable"),
        GROUP_CHAT_ALL_PARTICIPANTS("participants",
                        "vnd.android.cursor.dir/participants",
                        "ParticipantsTable"),
        GROUP_CHAT_PARTICIPANTS("participants/*",
                        "vnd.android.cursor.dir/participants",
                        "ParticipantsTable"),
        GROUP_CHAT_PARTICIPANT_JID("participants/*/*",
                        "vnd.android.cursor.item/participants",
                        "ParticipantsTable"),
        GROUP_CHAT_PARTICIPANTS_VIEW_ONE_PARTICIPANT("participantsview/*/*",
                        "vnd.android.cursor.dir/participantsview",
                        "ParticipantsView"),
        GROUP_CHAT_PARTICIPANTS_VIEW("participantsview/*",
                        "vnd.android.cursor.dir/participantsview",
                        "ParticipantsView"),
        GROUP_CHAT_PARTICIPANTS_VIEW_ALL("participantsview",
                        "vnd.android.cursor.dir/participantsview",
                        "ParticipantsView"),
        GROUP_CHAT_CONVERSATION_VIEW("conversationview/*",
                        "vnd.android.cursor.dir/conversationview",
                        "ConversationView"),
        GROUP_CHAT_CONVERSATION_VIEW_ALL("conversationview",
                        "vnd.android.cursor.dir/conversationview",
                        "ConversationView"),
        GROUP_CHAT_ALL_ITEMS("groupchatitems",
                   "vnd.android.cursor.dir/groupchatitems",
                   "GroupItemTable"),
        GROUP_CHAT_ITEMS("groupchatitems/*",
                         "vnd.android.cursor.dir/groupchatitems",
                         "GroupItemTable"),
        GROUP_CONTACTS_ALL("groupcontacts",
                           "vnd.android.cursor.dir/groupcontacts",
                           "GroupContactTable"),
        GROUP_CONTACTS_BY_ID("groupcontacts/*",
                             "vnd.android.cursor.dir/groupcontacts",
                             "GroupContactTable"),
        GROUP_CONTACT_MEMBERS("groupcontactmembers",
                              "vnd.android.cursor.dir/groupcontactmembers",
                              "GroupContactMemberTable"),
        GROUP_CONTACT_MEMBERS_BY_ID("groupcontactmembers/*",
                                    "vnd.android.cursor.dir/groupcontactmembers",
                                    "GroupContactMemberTable"),
        GROUP_CONTACT_MEMBERS_BY_JID("groupcontactmembersbyjid/*",
                                     "vnd.android.cursor.dir/groupcontactmembers",
                                     "GroupContactMemberTable"),
        ;

        /**
         * Starts as true. No constant here uses the four-argument constructor, so it stays true
         * for every one of them.
         */
        boolean notifyChatList = true;

        final String uri;
        final String type;
        private final String mTable;

        /**
         * Sets the three shared fields through the three-argument constructor, then overrides the
         * default notifyChatList value.
         */
        Match(String uri, String type, String table, boolean notifyChatList)
        {
            this(uri, type, table);
            this.notifyChatList = notifyChatList;
        }

        Match(String uri, String type, String table)
        {
            this.uri = uri;
            this.type = type;
            this.mTable = table;
        }

        /**
         * Returns the same table whatever isSubItemsQuery is. As a result, the attachment lookups
         * in deleteAttachments and deleteAttachmentFiles run against the same table as the main
         * delete.
         */
        String getTable(boolean isSubItemsQuery)
        {
            return mTable;  // handle subItems differently if we have to
        }

        /**
         * Rejects ordinal 0 (NONE) and anything outside the enum. For example, UriMatcher.NO_MATCH
         * (-1) and 0 both give null, while 1 gives IM.
         */
        static Match fromOrdinal(int ordinal)
        {
            Match[] values = Match.values();
            return ((ordinal > 0) && (ordinal < values.length)) ? values[ordinal]
                                                                : null;
        }
    }

    /**
     * Returns only the rows that were physically removed. Items that are soft-deleted (marked as
     * deleted) are not counted in the result, but they still trigger change notification.
     * Unrecognised URIs, and database errors (which are only logged), leave the result at whatever
     * was counted before the failure.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
        int deletedSubItemCount = 0;
        int fileCount = 0;
        int deletedCount = 0;
        int markedForDeletionCount = 0;
        int match = sUriMatcher.match(uri);
        Match codes = Match.fromOrdinal(match);
        // Replaces the caller's selection with the URI-derived clause ANDed with it. For example,
        // ".../im/alice/42" with selection "type = 1" becomes "(remote_jid = 'alice') AND (_id =
        // 42) AND (type = 1)".
        selection = modifySelectionForUri(match,
                                          uri,
                                          selection);

        // null means the URI was not recognised, can get 0 length selection for legitimate deletions
        if (selection == null)
        {
            return 0;
        }

        // The writable handle is taken before the nested helpers, which take and release their own
        // readable handles. Each get in this file is paired with a release in a finally block.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try
        {
            String table = getTableName(uri, false);  // false since main table delete

            // If we are deleting an Item we also need to delete the associated attachment (and file).
            if (table.compareTo("ItemTable") == 0)
            {
                // Must run before the rows below are deleted. It re-reads the same table with the
                // same selection to find the item ids whose attachments have to go.
                deletedSubItemCount = deleteAttachments(uri, selection, args);
            }
            else if ((table.compareTo("AttachmentTable") == 0) &&
                     ((codes == Match.ATTACHMENT_FOR_IM) || (codes == Match.ATTACHMENT_FOR_DRAFT)))
            {
                // Runs only for item- or draft-scoped attachment URIs, before their rows are
                // deleted, so that each row's _id can still be found and mapped to its file.
                // Deleting through a plain attachment or attachment/# URI removes only the row.
                fileCount = deleteAttachmentFiles(uri, selection, args);
            }

            sLog.d("delete ",
                   table, " ",
                   selection,
                   (args == null) ? "" : " args:" + Arrays.toString(args));

            // If any path segment is a group chat room id, the whole request takes the hard-delete
            // branch. This applies even to ItemTable, so group chat items are never soft-deleted
            // here.
            boolean isGroupChatUri = false;
            for (String pathSegment : uri.getPathSegments())
            {
                if (GroupChatManager.isGroupChatRoomId(pathSegment))
                {
                    isGroupChatUri = true;
                    break;
                }
            }
            if (isGroupChatUri ||
                (table.compareTo("ItemTable") != 0))
            {
                // Tables other than ItemTable, and all group chat requests, have their matching
                // rows removed outright.
                deletedCount = db.delete(table, selection, args);
            }
            else
            {
                // Items of type 0 and 5 are only marked as deleted; all other items are removed.
                String newSelection = "(" + selection + ") AND " +
                                      "(type <> 0 AND type <> 5)";
                // The caller's selection is parenthesised so that any OR inside it cannot escape
                // the added type filter. For example, "a OR b" becomes "(a OR b) AND (type <> 0
                // AND type <> 5)".
                deletedCount = db.delete(table, newSelection, args);

                ContentValues values = new ContentValues(2);
                // For types 0 and 5 the row is kept but flagged. Its attachments were still
                // removed above because deleteAttachments ran on the full selection.
                values.put("deleted", IMDBDefinition.ItemTable.DELETED_STATE_DELETED);
                // Remove the text as well so that it will be wiped properly from
                // the conversation list.
                values.put("text", "");

                // The deleted = 0 condition keeps rows that are already flagged from being updated
                // and counted again on a repeated delete.
                String updateWhere = "(" + selection + ") AND ((type = 0 OR type = 5) AND deleted = 0)";
                markedForDeletionCount = db.update(table, values, updateWhere, args);
            }
        }
        catch (SQLiteException | IllegalArgumentException e)
        {
            // Both database errors and the unrecognised-URI exception from getTableName end up
            // here. Counts gathered before the failure are still used for notification and the
            // return value.
            sLog.exception("Error " + ((e instanceof SQLiteException) ? "accessing" : "using") + " DB: ",
                           e);
        }
        finally
        {
            mHelper.release();
        }  // endof finally

        // Observers are told about the change if anything at all changed, including files removed
        // or rows only marked, even when the returned count is 0.
        if ((deletedSubItemCount > 0) ||
            (fileCount > 0) ||
            (deletedCount > 0) ||
            (markedForDeletionCount > 0))
        {
            notifyChange(uri);
            sLog.i("Deleted ", (deletedSubItemCount > 0) ? deletedSubItemCount + " subitems " : "",
                    (fileCount > 0) ? fileCount + " files " : "",
                    (deletedCount > 0) ? deletedCount + " items " : "",
                    (markedForDeletionCount > 0) ? markedForDeletionCount + " marked items " : "",
                    "for ", uri);
        }

        return deletedCount;
    }

    /* Deletes associated Attachment entries for an Item.
       Returns the number of affected rows.
    */
    private int deleteAttachments(Uri uri, String selection, String[] args)
    {
        // The count is the number of matching rows visited, not the number of attachment rows
        // removed. Each delete goes through the content resolver with the attachment URI that
        // IMUtils builds for that item id.
        int count = 0;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try
        {
            String attachmentTable = getTableName(uri, true);
            // Only _id is fetched. Each id is passed to deleteAttachmentForItem as the owning
            // item's id.
            Cursor attCursor = ManagedCursor.query(db,
                                                   attachmentTable,
                                                   new String[] {"_id"}, selection, args, null, null, null);
            if (attCursor != null)
            {
                ContentResolver cr = getContext().getContentResolver();
                while (attCursor.moveToNext())
                {
                    long id = attCursor.getLong(0);
                    // Any database exception is caught and logged, so the main delete in the
                    // caller still proceeds even if this lookup fails.
                    deleteAttachmentForItem(cr, id);
                    count++;
                }
                attCursor.close();
            }
        }
        catch (SQLiteException | IllegalArgumentException e)
        {
            sLog.exception("Error " + ((e instanceof SQLiteException) ? "accessing" : "using") + " DB: ",
                           e);
        }
        finally
        {
            mHelper.release();
        }  // endof finally

        return count;
    }

    /*
     * Deletes associated files of Attachment table entries for an Item or a Draft.
     * Returns the number of affected files.
     */
    private int deleteAttachmentFiles(Uri uri, String selection, String[] args)
    {
        // Counts every matching row, whether or not its file could be removed. The rows themselves
        // are left for the caller's db.delete.
        int count = 0;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try
        {
            String attachmentTable = getTableName(uri, true);
            Cursor attCursor = ManagedCursor.query(db, attachmentTable,
                                                   new String[] { BaseColumns._ID },
                                                   selection, args, null, null, null);
            if (attCursor != null)
            {
                while (attCursor.moveToNext())
                {
                    long id = attCursor.getLong(0);
                    // The file is found the same way openFile finds it. For example, row 17 maps
                    // to ".../attachment/17", which resolves to filesDir/attachment/17.
                    Uri u = ContentUris.withAppendedId(ATTACHMENT_CONTENT_URI, id);
                    File file = new File(attachmentFilePath(getContext(), u));
                    if (!file.delete())
                    {
                        sLog.d("failed to delete attachment");
                    }
                    // A failed File.delete, for example because the file was never written, is
                    // only logged at debug level and still counted.
                    count++;
                }
                attCursor.close();
            }
        }
        catch (SQLiteException | IllegalArgumentException e)
        {
            sLog.exception(
                "Error " + ((e instanceof SQLiteException) ? "accessing" : "using") + " DB: ",
                e);
        }
        finally
        {
            mHelper.release();
        }  // endof finally
        return count;
    }

    /**
     * Attachment rows report their own stored mime_type. All other recognised URIs report the
     * fixed type of their Match, and unrecognised ones report null.
     */
    @Override
    public String getType(Uri uri)
    {
        Match match = Match.fromOrdinal(sUriMatcher.match(uri));
        String type = null;

        if (match == Match.ATTACHMENT_ID)
        {
            // Goes back through the content resolver, so this provider's own query handles it with
            // the selection "(_id = N)" built by modifySelectionForUri.
            Cursor c = ManagedCursor.query(getContext().getContentResolver(),
                                           uri, null /* projection */);
            if (c != null && c.moveToFirst())
            {
                long attachmentId = c.getInt(c.getColumnIndex("_id"));
                long imId = c.getInt(c.getColumnIndex("item_id"));
                String filename = c.getString(c.getColumnIndex("external_filename"));
                type = c.getString(c.getColumnIndex("mime_type"));

                sLog.i("getType ", uri, " attachment ", attachmentId, " im ", imId, " filename ", filename, " type ", type);

                // Only the first row's type is used. Extra rows are logged but do not change the
                // result.
                if (c.getCount() > 1)
                {
                    sLog.i("getType - there are ", c.getCount(), " records for uri ", uri);
                }

            }
            CloseableUtils.safeClose(c);
        }
        else if (match != null)
        {
            type = match.type;
        }

        sLog.i("Type is ", type);
        return type;
    }

    /**
     * Every change is broadcast on the conversation list, participant view and conversation view
     * URIs as well as on the specific URI. This lets those aggregate screens refresh whatever
     * table was touched.
     */
    private void notifyChange(Uri u)
    {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(u, null /*observer*/);

        // Notify also on CHAT_LIST_CONTENT_URI for the benefit of the IM conversation list.
        // This ensures it's always up to date.
        cr.notifyChange(CHAT_LIST_CONTENT_URI, null /*observer*/);

        cr.notifyChange(GROUP_CHAT_PARTICIPANT_VIEW_CONTENT_URI, null /*observer*/);
        cr.notifyChange(GROUP_CHAT_CONVERSATION_VIEW_CONTENT_URI, null /*observer*/);
    }

    /**
     * Notification is sent whatever the base class returns, including when no row was inserted.
     */
    @Override
    public Uri insert(Uri uri,
                      ContentValues values)
    {
        sLog.d("Insert ", uri);
        Uri result = super.insert(uri,
                                  values);

        // Notify chat content observers that they may be interested.
        notifyChange(uri);
        return result;
    }

    /**
     * Registers every constant except NONE, using its ordinal as the match code so that
     * fromOrdinal can invert it.
     */
    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        for (Match match : Match.values())
        {
            if (match.ordinal() > 0)
            {
                sUriMatcher.addURI(AUTHORITY,
                                   match.uri,
                                   match.ordinal());
            }
        }
    }

    private static Uri buildUri(String path)
    {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).
               authority(AUTHORITY).path(path).build();
    }

    /**
     * Supplies the database helper the base class uses as mHelper for all database access here.
     */
    @Override
    protected LockableDBHelper createHelper()
    {
        return new IMDBHelper(getContext());
    }

    /**
     * Unlike update and delete, an unrecognised URI is not rejected here. The empty selection is
     * still passed to the base class, which decides the outcome.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        int match = sUriMatcher.match(uri);
        selection = modifySelectionForUri(match,
                                          uri,
                                          selection);

        // null means the URI was not recognised
        if (selection == null)
        {
            selection = "";
        }

        return super.query(uri,
                           projection,
                           selection,
                           selectionArgs,
                           sortOrder);
    }

    /**
     * Returns 0 without touching the database for unrecognised URIs. Notification is sent only
     * when at least one row changed.
     */
    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String where,
                      String[] wargs)
    {
        int match = sUriMatcher.match(uri);

        where = modifySelectionForUri(match,
                                      uri,
                                      where);
        if (where == null)
        {
            // null means the URI was not recognised
            return 0;
        }

        int updateCount = super.update(uri,
                                       values,
                                       where,
                                       wargs);
        if (updateCount > 0)
        {
            notifyChange(uri);
        }

        return updateCount;
    }

    /**
     * Throws for unrecognised URIs. delete relies on catching this IllegalArgumentException.
     */
    @Override
    protected String getTableName(Uri u, boolean isSubItemsQuery)
    {
        Match match = Match.fromOrdinal(sUriMatcher.match(u));
        if (match == null)
        {
            throw new IllegalArgumentException("Uri not recognised " + u);
        }

        return match.getTable(isSubItemsQuery);
    }

    /**
     * Builds "(<uri clause>)", or "(<uri clause>) AND (<selection>)" when a selection is given. It
     * returns null only when the match code has no Match, and callers treat that as an
     * unrecognised URI. For example, ".../participants/room1/bob" gives "(group_chat_id = 'room1')
     * AND (remote_bare_jid_id = 'bob')".
     */
    private String modifySelectionForUri(int match, Uri uri, String selection)
    {
        StringBuilder seb = new StringBuilder();
        seb.append("(");

        // The null return comes before seb is used, so the opening parenthesis already appended is
        // simply discarded.
        Match codes = Match.fromOrdinal(match);
        if (codes == null)
        {
            return null;
        }

        switch (codes)
        {
        case ROSTER_ID:
            // The last segment is appended without quotes. The matcher routes only all-digit
            // segments to ROSTER_ID, so the clause compares numbers, for example "_id = 12".
            seb.append(BaseColumns._ID);
            seb.append(" = ");
            seb.append(uri.getLastPathSegment());
            break;

        case ROSTER_JID:
            seb.append("user");
            seb.append(" = ");
            // Text segments are quoted and escaped by DatabaseUtils, so a JID such as o'neil
            // becomes 'o''neil'.
            DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
            break;

        case NONE:       /* fall through */
        case IM:         /* fall through */
        case IM_FOR_CONVERSATION:    /* fall through */
        case CHAT: /* fall through */
        case ROSTER:     /* fall through */
        case ATTACHMENT: /* fall through */
        case SMPP:       /* fall through */
        case FRAGMENT:   /* fall through */
        case GROUP_CHAT: /* fall through */
        case GROUP_CHAT_ALL_ITEMS: /* fall through */
        case GROUP_CHAT_ALL_PARTICIPANTS: /* fall through */
        case GROUP_CHAT_PARTICIPANTS_VIEW_ALL: /* fall through */
        case GROUP_CHAT_CONVERSATION_VIEW_ALL: /* fall through */
        case UNACKED_ITEM_COUNT_VIEW_ALL: /* fall through */
        case LATEST_ITEM_VIEW_ALL: /* fall through */
        case GROUP_CONTACTS_ALL: /* fall through */
        case GROUP_CONTACT_MEMBERS: /* fall through */
            // Collection URIs have no path filter. The always-true "1=1" keeps the "( ... ) AND (
            // ... )" shape valid when a caller selection is added.
            seb.append("1=1");
            break;

        case IM_CONTACT: /* fall through */
        case SMPP_CONTACT: /* fall through */
        case FRAGMENT_CONTACT:
            seb.append("remote_jid");
            seb.append(" = ");
            DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
            break;

        case IM_CONTACT_ITEM: /* fall through */
        case SMPP_CONTACT_ITEM: /* fall through */
        case FRAGMENT_CONTACT_ID:
        {
            List<String> segments = uri.getPathSegments();
            // For ".../im/<contact>/<id>" the contact is the second-to-last segment and the id is
            // the last. The "#" in the pattern guarantees the id is numeric.
            String contact = segments.get(segments.size() - 2);
            seb.append("remote_jid");
            seb.append(" = ");
            DatabaseUtils.appendEscapedSQLString(seb, contact);
            seb.append(") AND (");
            seb.append(BaseColumns._ID);
            seb.append(" = ");
            seb.append(uri.getLastPathSegment());
            break;
        }

        case IM_CONTACT_FOR_CONVERSATION:
        {
            seb.append("conversation_id");
            // The last segment may list several ids separated by commas. For example, "3,7"
            // becomes "conversation_id IN ('3','7')".
            addConversationIdsInToStringBuilder(seb, uri.getLastPathSegment());
            break;
        }

        case IM_CONTACT_ITEM_FOR_CONVERSATION:
        {
            List<String> segments = uri.getPathSegments();
            String conversationIds = segments.get(segments.size() - 2);
            seb.append("conversation_id");
            addConversationIdsInToStringBuilder(seb, conversationIds);
            seb.append(") AND (");
            seb.append(BaseColumns._ID);
            seb.append(" = ");
            seb.append(uri.getLastPathSegment());
            break;
        }

        case ATTACHMENT_ID:
            seb.append(BaseColumns._ID);
            seb.append(" = ");
            seb.append(uri.getLastPathSegment());
            break;

        case ATTACHMENT_FOR_IM:
            // The item id is compared as a quoted string literal, for example "item_id = '5'".
            seb.append("item_id");
            seb.append(" = ");
            DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
            break;

        case ATTACHMENT_FOR_DRAFT:
            seb.append("draft_id");
            seb.append(" = ");
            DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
            break;

        case GROUP_CHAT_JID:
            {
                seb.append("group_chat_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CHAT_PARTICIPANTS:
            {
                seb.append("group_chat_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CHAT_PARTICIPANT_JID:
            {
                List<String> segments = uri.getPathSegments();
                String groupChatJid = segments.get(segments.size() - 2);
                seb.append("group_chat_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, groupChatJid);
                seb.append(") AND (");
                seb.append("remote_bare_jid_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CHAT_PARTICIPANTS_VIEW:
            {
                seb.append("group_chat_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CHAT_PARTICIPANTS_VIEW_ONE_PARTICIPANT:
            {
                List<String> segments = uri.getPathSegments();
                String groupChatJid = segments.get(segments.size() - 2);
                seb.append("group_chat_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, groupChatJid);
                seb.append(") AND (");
                seb.append("remote_bare_jid_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CHAT_CONVERSATION_VIEW:
            {
                seb.append("conversation_id");
                addConversationIdsInToStringBuilder(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CHAT_ITEMS:
            {
                seb.append("group_chat_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CONTACTS_BY_ID:
            {
                seb.append("_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CONTACT_MEMBERS_BY_ID:
            {
                seb.append("group_contact_id");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        case GROUP_CONTACT_MEMBERS_BY_JID:
            {
                seb.append("jid");
                seb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(seb, uri.getLastPathSegment());
                break;
            }
        }

        // Now wrap this query clause, and constrain it within any selection clause
        // specified to the original query.
        if (selection != null)
        {
            // The caller's selection is wrapped in its own parentheses so that its ORs bind only
            // within it, not across the URI clause.
            seb.append(") AND (");
            seb.append(selection);
            seb.append(")");
        }
        else
        {
            seb.append(")");
        }

        return seb.toString();
    }

    /**
     * Splits on commas and quotes each piece. For example, "a,b" appends " IN ('a','b')", and a
     * single id "9" appends " IN ('9')".
     */
    private void addConversationIdsInToStringBuilder(StringBuilder seb,
                                                     String conversationIds)
    {
       seb.append(" IN (");
       String[] cids = TextUtils.split(conversationIds, ",");
       boolean first = true;
       for (String id : cids)
       {
           if (!first)
           {
              seb.append(",");
           }
           DatabaseUtils.appendEscapedSQLString(seb, id);
           first = false;
       }
       seb.append(")");
    }

    /**
     * Appending an empty path leaves the segments as ["attachment"], so the result is
     * filesDir/attachment. This is the same directory that attachmentFilePath writes into.
     */
    public static File attachmentDirectory(Context c)
    {
        Uri uri = ATTACHMENT_CONTENT_URI;
        Uri dir = Uri.withAppendedPath(uri, "");
        List<String> segments = dir.getPathSegments();
        return new File(c.getFilesDir(), segments.get(0));
    }

    /**
     * The first path segment names the directory under filesDir and the last names the file. For
     * example, ".../attachment/17" gives filesDir/attachment/17. The directory is created on each
     * call, and a null context gives null.
     */
    public static String attachmentFilePath(Context c, Uri u)
    {
        String path = null;
        if (c != null)
        {
            List<String> segments = u.getPathSegments();
            File dir = new File(c.getFilesDir(), segments.get(0));
            // Ensure the directory exists
            dir.mkdirs();
            path = new File(dir, segments.get(segments.size() - 1)).getAbsolutePath();
        }
        return path;
    }

    /**
     * Serves attachment files for openInputStream and openOutputStream. The mode letters map onto
     * ParcelFileDescriptor flags: "w" maps to write-only, "r" adds read-only (so "rw" ORs into
     * read-write), and "+" adds append.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
                                            throws FileNotFoundException
    {
        int m;
        String path = attachmentFilePath(getContext(), uri);
        File file = new File(path);
        File filesDir = getContext().getFilesDir();
        File dir = new File(filesDir, uri.getPathSegments().get(0));
        boolean inside;
        try
        {
            // Both paths are made canonical first, so a segment such as ".." that would resolve
            // outside filesDir, or outside the first segment's directory, is rejected. An I/O
            // error while resolving a path is treated as outside.
            inside = isInsideDirectory(filesDir, dir) && isInsideDirectory(dir, file);
        }
        catch (IOException e)
        {
            inside = false;
        }
        if (!inside)
        {
            throw new FileNotFoundException("Invalid attachment uri " + uri);
        }
        if (mode.contains("w"))
        {
            m = ParcelFileDescriptor.MODE_WRITE_ONLY;
            // Write-only mode here carries no create flag, so the file is created first. Without
            // it, opening a new attachment for writing would fail with FileNotFoundException.
            if (!file.exists())
            {
                try
                {
                    file.createNewFile();
                }
                catch (IOException e)
                {
                    sLog.d("openFile failed to create file", e);
                }
            }
        }
        else
        {
            // Starts with no flags, so a mode with neither "w" nor "r" opens with flags 0.
            m = 0;
        }
        if (mode.contains("r"))
        {
            m = m | ParcelFileDescriptor.MODE_READ_ONLY;
        }

        if (mode.contains("+"))
        {
            m = m | ParcelFileDescriptor.MODE_APPEND;
        }

        return ParcelFileDescriptor.open(file, m);
    }

    /**
     * The trailing separator stops sibling names from matching by prefix. For example,
     * /data/files/attachment2/x does not count as inside /data/files/attachment.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Removes every attachment row for the item through the resolver. When that URI is scoped to
     * an item, this provider's delete also removes the files.
     */
    public static void deleteAttachmentForItem(ContentResolver cr,
                                               long imId)
    {
        Uri uri = IMUtils.getAttachmentUriForIm(imId);
        deleteUri(cr, uri);
    }

    public static void deleteAttachmentForDraft(ContentResolver cr,
                                                String draftId)
    {
        // Builds ".../attachment/draft/<draftId>", which matches ATTACHMENT_FOR_DRAFT, so delete
        // removes both the files and the rows for that draft.
        Uri uri = Uri.parse(ATTACHMENT_FOR_DRAFT_CONTENT_URI + "/" + draftId);
        deleteUri(cr, uri);
    }

    public static void deleteUri(ContentResolver cr, Uri uri)
    {
        cr.delete(uri, /*selection*/null, /*selection args*/null);
    }

    /**
     * Tries the attachment's external_filename, or MediaStore's DATA column for other content
     * URIs, then DISPLAY_NAME, then the URI's last segment. Only the part after the last '/' is
     * kept.
     */
    public static String filenameFromUri(ContentResolver contentResolver, Uri uri)
    {
        String filename = null;
        if (uri.getScheme().equals("content"))
        {
            // If we think we're holding an attachment for a draft or stored message,
            // then the external filename column holds the filename.
            String column;
            String[] projections = null;
            // The draft and item prefixes both begin with the plain attachment URI string, so any
            // attachment URI gets the single-column projection.
            if (uri.toString().startsWith(ATTACHMENT_FOR_DRAFT_CONTENT_URI.toString()) ||
                uri.toString().startsWith(ATTACHMENT_FOR_IM_CONTENT_URI.toString()) ||
                uri.toString().startsWith(ATTACHMENT_CONTENT_URI.toString()) )
            {
                column = "external_filename";
                projections = new String[] {column};
            }
            else
            {
                // For non-attachment URIs the projection stays null, so all columns are requested
                // and DATA is looked up by name.
                column = MediaStore.Files.FileColumns.DATA;
            }
            filename = filenameFromUri(contentResolver, uri, projections, column);

            // We may want this as a fallback
            if (filename == null)
            {
                // The same projection is reused. For attachment URIs, that projection contains
                // only external_filename.
                filename = filenameFromUri(contentResolver, uri, projections, OpenableColumns.DISPLAY_NAME);
            }
        }

        if (filename == null)
        {
            // This fallback also covers non-content schemes, such as file URIs, which skip the
            // database lookups.
            filename = uri.getLastPathSegment();
            sLog.i("Filename from last path segment: ", filename);
        }

        // if there are any '/' in the name there might be path returned.
        // Split filename path if necessary to get the filename
        int i = filename.lastIndexOf('/');
        // For example, "dir/photo.jpg" gives i = 3 and "photo.jpg". A name with no '/' gives i =
        // -1, so substring(0) keeps the whole string.
        filename = filename.substring(i + 1);
        sLog.i("Return filename: ", filename);

        return filename;
    }

    /**
     * Returns null if the cursor is missing, the column is absent, the result is empty, the value
     * is null, or any exception occurs. A path value is reduced to its last name component, for
     * example "/sdcard/a/b.png" to "b.png".
     */
    private static String filenameFromUri(ContentResolver contentResolver, Uri uri, String[] projections, String column)
    {
        String filename = null;
        try (Cursor cursor = ManagedCursor.query(contentResolver, uri, projections))
        {
            if (cursor != null)
            {
                int columnIndex = cursor.getColumnIndex(column);
                if ((columnIndex != -1) && (cursor.moveToFirst()))
                {
                    filename = cursor.getString(columnIndex);
                    if (filename != null)
                    {
                        // The strings in this column could be full paths but in this
                        // case we only want the filename.
                        filename = new File(filename).getName();
                        sLog.i("Filename from ", column, ": ", filename);
                    }
                }
            }
        }
        catch (Exception e)
        {
            sLog.w("Problem querying uri", e);
        }
        return filename;
    }

    /**
     * Stores a picked media item as the item's only attachment. Resizing is enabled, so large
     * images are downsampled.
     */
    public static void addMediaAttachment(Context c,
                                          ContentResolver contentResolver,
                                          Uri u,
                                          long itemId)
    {
        String mimeType = AttachmentType.mimeTypeFromUri(c, u);
        String filename = IMProvider.filenameFromUri(contentResolver, u);

        addAttachment(c, contentResolver, u, filename, mimeType, true, itemId);
    }


    /**
     * Same as addMediaAttachment, but images are copied byte for byte without downsampling.
     */
    public static void addFileTransfer(Context c,
                                       ContentResolver contentResolver,
                                       Uri u,
                                       long itemId)
    {
        String mimeType = AttachmentType.mimeTypeFromUri(c, u);
        String filename = IMProvider.filenameFromUri(contentResolver, u);

        addAttachment(c, contentResolver, u, filename, mimeType, false, itemId);
    }

    /**
     * Keeps at most one attachment per draft by deleting the old one first. The new row is keyed
     * by draft_id instead of item_id.
     */
    public static Uri addAttachmentForDraft(Context context, Uri media, String filename, String mimeType, String draftId)
    {
        // First delete any existing attachment for this draft.
        deleteAttachmentForDraft(context.getContentResolver(), draftId);

        ContentValues values = new ContentValues(1);
        values.put("draft_id", draftId);

        return addAttachment(context, context.getContentResolver() /* cr */, media, filename, mimeType, values, true);
    }

    /**
     * Replaces any existing attachment of the item. Removing the old one first keeps one
     * attachment per item.
     */
    private static Uri addAttachment(Context c,
                                     ContentResolver contentResolver,
                                     Uri uri,
                                     String filename,
                                     String mimeType,
                                     boolean resize,
                                     long itemId)
    {
        // Delete any associated attachment first
        deleteAttachmentForItem(contentResolver, itemId);

        ContentValues values = new ContentValues(1);
        values.put("item_id", itemId);

        return addAttachment(c, contentResolver, uri, filename, mimeType, values, resize);
    }

    /**
     * The row is inserted before any bytes are copied, because the file is opened through the
     * returned URI and openFile names the file after its last segment. The copy fills the file,
     * and on a failed plain copy the row and the file are removed and null is returned.
     */
    private static Uri addAttachment(Context c,
                                    ContentResolver contentResolver,
                                    Uri uri,
                                    String filename,
                                    String mimeType,
                                    ContentValues values,
                                    boolean resize)
    {
        boolean downSample = false;
        long fileSize = IMProcessor.getAttachmentSize(c, uri);
        values.put("external_filename", filename);

        values.put("mime_type", mimeType);
        values.put("file_size", fileSize);

        // The returned URI identifies the new row. Its last segment becomes the file name under
        // filesDir/attachment.
        Uri inserted = contentResolver.insert(ATTACHMENT_CONTENT_URI, values);

        AttachmentType type = AttachmentType.fromMimeType(mimeType);

        if (resize && (type == AttachmentType.IMAGE))
        {
            // Only images larger than 2097152 bytes (2 × 1024 × 1024) are downsampled. Smaller
            // images and all other types are copied as is.
            if (fileSize > 2097152L)
            {
                downSample = true;
                sLog.i("Resizing image: ", mimeType, " was: ", fileSize);
            }
            if (!downSample)
            {
                sLog.i("Storing image with type: ", mimeType, " of size: ", fileSize);
            }
        }
        else
        {
            sLog.i("Storing attachment with type: ", mimeType);
        }

        if (downSample)
        {
            // The downsampling path reports no failure. If it fails, the row stays and its file
            // may be empty or missing.
            fillAttachmentWithResizedImage(c, contentResolver, uri, inserted, fileSize);
        }
        else if (!fillAttachmentFile(contentResolver, uri, inserted))
        {
            deleteUri(contentResolver, inserted);
            // The file is removed as well, because openOutputStream may already have created it
            // before the copy failed.
            new File(attachmentFilePath(c, inserted)).delete();
            inserted = null;
        }
        return inserted;
    }

    /**
     * Records a requested transfer before any data exists. It neither deletes earlier attachments
     * nor creates a file. The expected size is stored for the later download to fill.
     */
    public static Uri addEmptyFileTransfer(ContentResolver contentResolver,
                                           String filename,
                                           long expectedFileSize,
                                           String mimeType,
                                           long itemId)
    {
        ContentValues values = new ContentValues(5);
        values.put("item_id", itemId);
        values.put("external_filename", filename);
        values.put("mime_type", mimeType);
        values.put("file_size", expectedFileSize);
        values.put("file_status", IMDBDefinition.AttachmentTable.FILE_STATUS_REQUESTED);

        return contentResolver.insert(ATTACHMENT_CONTENT_URI, values);
    }

    /**
     * Writes in-memory bytes as the item's only attachment. No file_size is stored for this row.
     */
    public static void addAttachment(ContentResolver contentResolver,
                                     byte[] data,
                                     String filename,
                                     String mimeType,
                                     long itemId)
    {
        // Delete any associated attachment first
        deleteAttachmentForItem(contentResolver, itemId);

        ContentValues values = new ContentValues(3);
        values.put("item_id", itemId);
        values.put("external_filename", filename);
        values.put("mime_type", mimeType);

        Uri inserted = contentResolver.insert(ATTACHMENT_CONTENT_URI, values);

        try (OutputStream outputStream = contentResolver.openOutputStream(inserted, "w"))
        {
            try (InputStream inputStream = new ByteArrayInputStream(data))
            {
                IMUtils.copyFileFromInputStream(inputStream, outputStream);
            }
        }
        catch (IOException e)
        {
            sLog.exception("addAttachment failed to write file", e);
            // On a write failure, all attachment rows for the item are removed, including the one
            // just inserted.
            deleteAttachmentForItem(contentResolver, itemId);
        }
    }

    /**
     * Returns false on any IOException while opening or copying, including a source that cannot be
     * opened. The inner stream is closed before the outer one.
     */
    private static boolean fillAttachmentFile(ContentResolver contentResolver, Uri uri, Uri inserted)
    {
        try (OutputStream outputStream = contentResolver.openOutputStream(inserted, "w"))
        {
            try (InputStream inputStream = contentResolver.openInputStream(uri))
            {
                IMUtils.copyFileFromInputStream(inputStream, outputStream);
            }
        }
        catch (IOException e)
        {
            sLog.exception("fillAttachmentFile failed to copy file", e);
            return false;
        }
        return true;
    }

    // Take an image indicated by uri and copying it to the attachment file given
    // by inserted, downsampling it if it's above the maximum size allowed
    private static void fillAttachmentWithResizedImage(Context c,
                                                      ContentResolver cr,
                                                      Uri uri,
                                                      Uri inserted,
                                                      long fileSize)
    {
        Bitmap bmp;
        OutputStream outputStream = null;
        boolean first = true;
        // The rotation is read from the original source, because the re-encoded JPEG written below
        // carries no EXIF orientation.
        long orient = getImageRotation(c, uri);
        String tmpFileName = "tmp_attachment_" + inserted.getLastPathSegment();
        // c.openFileInput and c.openFileOutput with tmpFileName refer to this same file in
        // filesDir. Using the row id in the name keeps temporary files for different attachments
        // apart.
        File tmpFile = new File(c.getFilesDir(), tmpFileName);
        // Ensure that the file doesn't already exist
        tmpFile.delete();

        InputStream inputStream = null;
        try
        {
            while (true)
            {
                // The caller only comes here with sizes above the limit, so the first pass always
                // decodes. Later passes use the size of the re-encoded temporary file.
                if (fileSize > 2097152L)
                {
                    // Double the scaling factor until the estimated size is small enough
                    int initialScalingFactor = 2;
                    // The sample factor doubles until the size divided by its square fits. For
                    // example, 9437184 bytes gives 9437184 / 4 = 2359296, which is still too
                    // large, then 9437184 / 16 = 589824, so the factor is 4.
                    while (fileSize / (initialScalingFactor * initialScalingFactor) > 2097152L)
                    {
                        initialScalingFactor *= 2;
                    }

                    // The first pass decodes the original. Later passes decode the previous JPEG
                    // from the temporary file, shrinking it further.
                    if (!tmpFile.exists())
                    {
                        inputStream = c.getContentResolver().openInputStream(uri);
                    }
                    else
                    {
                        inputStream = c.openFileInput(tmpFileName);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = initialScalingFactor;
                    // inSampleSize keeps roughly one pixel in factor × factor. A decode failure
                    // that yields null ends the loop through the catch below.
                    bmp = BitmapFactory.decodeStream(inputStream, /*outPadding*/null, options);
                    inputStream = CloseableUtils.safeClose(inputStream);
                }
                else
                {
                    // Once the temporary file fits, it is copied into the attachment through the
                    // resolver and then removed.
                    inputStream = c.openFileInput(tmpFileName);
                    outputStream = cr.openOutputStream(inserted, "w");
                    IMUtils.copyFileFromInputStream(inputStream, outputStream);
                    inputStream = CloseableUtils.safeClose(inputStream);
                    tmpFile.delete();
                    break;
                }

                // If we need to rotate then do so.
                if (first && (orient != 0))
                {
                    // Rotation is applied only on the first pass. Later passes decode a file that
                    // is already upright, so rotating again would over-turn it.
                    float angle = orient;
                    Matrix matrix = new Matrix();
                    matrix.preRotate(angle);
                    Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    bmp.recycle();
                    bmp = tmp;
                }
                first = false;

                // Reuse the existing temp file
                tmpFile.delete();

                // MODE_PRIVATE truncates, so each pass replaces the previous JPEG rather than
                // appending to it.
                outputStream = c.openFileOutput(tmpFileName, Context.MODE_PRIVATE);

                // Re-encodes as JPEG at quality 85 regardless of the source format. The resulting
                // file length becomes the next size check.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                outputStream.flush();
                outputStream = CloseableUtils.safeClose(outputStream);
                bmp.recycle();

                // Store the length of the downsampled image.
                fileSize = tmpFile.length();
                // If this length is still too large, downsample it some more.
            }
        }
        catch (Exception e)
        {
            // Any failure stops the loop and is only logged. The attachment row keeps whatever was
            // already written, and the temporary file may remain.
            sLog.exception("fillAttachmentWithResizedImage - Exception creating downsampled image file ", e);
        }
        finally
        {
            // Both streams are closed here as well. The copy branch leaves outputStream open until
            // this point.
            CloseableUtils.safeClose(outputStream);
            CloseableUtils.safeClose(inputStream);
        }
    }

    // Get the rotation of this image.
    // Use either the orientation column associated with media content URIs or
    // inspect the EXIF header if it is not available.
    public static long getImageRotation(Context context, Uri uri)
    {
        long orient = 0;
        try
        {
            try (Cursor cursor = ManagedCursor.query(context.getContentResolver(), uri, new String[] { MediaStore.Images.Media.ORIENTATION }))
            {
                // The MediaStore orientation column is used only when exactly one row comes back.
                // A null cursor or any other count falls back to reading EXIF from the content
                // stream.
                if ((cursor == null) || (cursor.getCount() != 1))
                {
                    // Nothing has given the orientation of the outgoing bitmap. Check the EXIF header.
                    try (InputStream exifStream = context.getContentResolver().openInputStream(uri))
                    {
                        ExifInterface exif = new ExifInterface(exifStream);
                        orient = getExifImageRotation(exif);
                    }
                }
                else
                {
                    cursor.moveToFirst();
                    // The orientation column holds degrees, so its value is returned directly.
                    orient = cursor.getInt(0);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including URIs that support neither lookup, yields 0 degrees.
            sLog.d("getImageRotation - exception getting orientation", e);
        }
        return orient;
    }

    // Get the orientation of the image in an attachment
    public static long getAttachmentImageRotation(Context context, Uri uri)
    {
        // Reads EXIF straight from the stored attachment file. A null context gives no path, and
        // the result then stays 0.
        long orient = 0;
        String filePath = attachmentFilePath(context, uri);
        if (filePath != null)
        {
            try
            {
                ExifInterface exif = new ExifInterface(filePath);
                orient = getExifImageRotation(exif);
            }
            catch (IOException e)
            {
                sLog.d("Exception getting exif info for image", e);
            }
        }

        return orient;
    }

    /**
     * Converts the EXIF orientation tag to clockwise degrees. A missing tag, normal orientation
     * and the mirrored or transposed values all give 0.
     */
    public static long getExifImageRotation(ExifInterface exif)
    {
        long orient = 0;
        // Check the EXIF header.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation)
        {
        case ExifInterface.ORIENTATION_ROTATE_90:
            orient = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            orient = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            orient = 270;
            break;
        case ExifInterface.ORIENTATION_NORMAL:
        default:
            break;
        }

        return orient;
    }

    public static boolean attachmentStorageIsFull(Context c)
    {
        // Checks the volume holding filesDir, which is where attachments and temporary resize
        // files are written.
        return storageIsFull(c.getFilesDir());
    }

    public static boolean storageIsFull(File directory)
    {
        boolean full = false;

        StatFs stats = new StatFs(directory.getPath());

        // Casting to long before multiplying avoids int overflow. For example, 3,000,000 blocks ×
        // 4096 bytes is 12,288,000,000, which is beyond the int range.
        long availableSpace = ((long)stats.getAvailableBlocks()) * stats.getBlockSize();

        // Reports full when less than 10485760 bytes (10 × 1024 × 1024) are available to the app.
        if (availableSpace < 10485760L)
        {
            full = true;
        }

        return full;
    }
}
