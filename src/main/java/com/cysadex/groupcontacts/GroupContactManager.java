package com.cysadex.groupcontacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;

import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Helper class for managing group contacts in the database.
 *
 */
public class GroupContactManager
{
    /** The log utility. */
    private static final Logger sLog = new Logger(GroupContactManager.class);

    /** Disallow instantiation. */
    private GroupContactManager()
    {
    }

    /**
     * Creates a new group contact with the given display name. This creates a new entry in the
     * database with the given display name, a numMembers of 0, and a new auto-generated ID.
     *
     * @param context The application context.
     * @param displayName The display name of the new group contact.
     * @return The new group contact (ready to be extended with more members), or null if creation
     * failed.
     */
    public static GroupContact createGroupContact(Context context, String displayName)
    {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues(2);
        values.put("display_name", displayName);
        values.put("num_members", 0);

        Uri uri = resolver.insert(IMProvider.GROUP_CONTACT_CONTENT_URI, values);
        // The provider's returned URI is expected to end in the new row's numeric ID.
        long groupContactId = (uri == null) ? 0 : Long.parseLong(uri.getLastPathSegment());
        GroupContact groupContact = null;

        // An ID of 0 or below is treated as a failed insert, and the method returns null.
        if (groupContactId > 0)
        {
            groupContact = new GroupContact(groupContactId, displayName, 0);
        }

        sLog.d("Return ", groupContact);
        return groupContact;
    }

    /**
     * Deletes the group's member rows and then the group row in one batch. A failed batch is only
     * logged; the caller is not told.
     */
    public static void deleteGroupContact(Context context, long groupContactId)
    {
        ArrayList<ContentProviderOperation> contentProviderOperations =
                new ArrayList<ContentProviderOperation>(2);

        // Delete the members of the group contact
        ContentProviderOperation groupContactOp = ContentProviderOperation
                .newDelete(getGroupContactMemberUriForGroupContactId(groupContactId))
                .build();
        // Member rows are queued before the group row, so the group row is deleted only after its
        // members.
        contentProviderOperations.add(groupContactOp);

        // Delete the group contact itself
        groupContactOp = ContentProviderOperation
                .newDelete(getGroupContactUriForGroupContactId(groupContactId))
                .build();
        contentProviderOperations.add(groupContactOp);

        if (!processBatchOperation(context, contentProviderOperations))
        {
            sLog.e("Failed to delete group contact with ID: ", groupContactId);
        }
    }

    /**
     * Sets the display name of the group contact with the given ID to the given new display name.
     *
     * @param context The application context.
     * @param groupContactId The ID of the group contact to update.
     * @param newDisplayName The group contact's new display name.
     * @return Whether the operation succeeded.
     */
    public static boolean setGroupContactDisplayName(Context context,
                                                     long groupContactId,
                                                     String newDisplayName)
    {
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues(1);
        values.put("display_name", newDisplayName);

        int result = contentResolver.update(getGroupContactUriForGroupContactId(groupContactId),
                                            values,
                                            null,
                                            null);

        // The update returns false when no row has this ID. An empty or unchanged name still
        // counts as success if the row exists.
        return result != 0;
    }

    /**
     * Set the members of the group contact with the given ID. This method has "set" semantics --
     * it removes any existing members, and adds the members given in the method parameters.
     *
     * @param context The application context.
     * @param groupContactId The ID of the group contact to update.
     * @param groupContactMembers A set of newly defined members for the group contact.
     */
    public static void setGroupContactMembers(Context context,
                                              long groupContactId,
                                              HashSet<GroupContactMember> groupContactMembers)
    {
        // One update and one delete, plus one insert per member
        ArrayList<ContentProviderOperation> contentProviderOperations =
                new ArrayList<ContentProviderOperation>(groupContactMembers.size() + 2);

        ContentValues values = new ContentValues(1);
        // The count is the set's size. Members equal under GroupContactMember equality have
        // already collapsed into one entry.
        values.put("num_members", groupContactMembers.size());

        // The update runs first and expects exactly one row. If no group has this ID, the batch
        // stops with OperationApplicationException before the delete and inserts run.
        ContentProviderOperation groupContactOp = ContentProviderOperation
                .newUpdate(getGroupContactUriForGroupContactId(groupContactId))
                .withValues(values)
                .withExpectedCount(1)
                .build();
        contentProviderOperations.add(groupContactOp);

        // Delete any existing group members
        groupContactOp = ContentProviderOperation
                .newDelete(getGroupContactMemberUriForGroupContactId(groupContactId))
                .build();
        // The old members are deleted before the new ones are inserted. This gives the call its
        // "set" semantics; with the order reversed, the new rows would be removed too.
        contentProviderOperations.add(groupContactOp);

        // Add the new members
        for (GroupContactMember groupContactMember : groupContactMembers)
        {
            ContentValues contentValues = new ContentValues(3);
            contentValues.put("group_contact_id", groupContactId);
            contentValues.put("im_contact_id",
                              groupContactMember.getImContactId());
            contentValues.put("jid",
                              groupContactMember.getJid());
            groupContactOp = ContentProviderOperation
                    .newInsert(IMProvider.GROUP_CONTACT_MEMBERS_CONTENT_URI)
                    .withValues(contentValues)
                    .build();
            contentProviderOperations.add(groupContactOp);
        }

        if (!processBatchOperation(context, contentProviderOperations))
        {
            sLog.e("Failed to set group contact members for group contact ID: ", groupContactId);
        }
    }

    /**
     * Returns the GroupContact with the given ID, if it exists, or null if it does not.
     *
     * @param context The application context.
     * @param groupContactId The ID of the group contact to query.
     * @return The group contact, or null, if it does not exist.
     */
    public static GroupContact getGroupContact(Context context, long groupContactId)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri queryUri = getGroupContactUriForGroupContactId(groupContactId);
        GroupContact groupContact = null;
        Cursor cursor = ManagedCursor.query(resolver, queryUri, null);

        if (cursor != null)
        {
            // Only the first row is read, because a by-ID URI matches at most one group.
            if (cursor.moveToFirst())
            {
                // The projection is null, so all columns are returned and these names must exist.
                // getColumnIndex gives -1 for a missing column.
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String displayName = cursor.getString(cursor
                        .getColumnIndex("display_name"));
                int numMembers = cursor.getInt(cursor
                        .getColumnIndex("num_members"));
                groupContact = new GroupContact(id, displayName, numMembers);
            }
        }

        // Ensure the cursor is closed.
        CloseableUtils.safeClose(cursor);

        sLog.d("Return ", groupContact);
        return groupContact;
    }

    /**
     * Returns a list of all the existing group contacts, as GroupContact objects.
     *
     * @param context The application context.
     * @return The list of group contacts, sorted by display name.
     */
    public static ArrayList<GroupContact> getGroupContacts(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // A null cursor yields an empty list rather than null.
        Cursor cursor = ManagedCursor.query(resolver, IMProvider.GROUP_CONTACT_CONTENT_URI, null);

        ArrayList<GroupContact> groupContactList = new ArrayList<GroupContact>(
                cursor == null ? 0 : cursor.getCount());

        while (cursor != null && cursor.moveToNext())
        {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String displayName = cursor.getString(cursor
                    .getColumnIndex("display_name"));
            int numMembers = cursor.getInt(cursor
                    .getColumnIndex("num_members"));
            groupContactList.add(new GroupContact(id, displayName, numMembers));
        }

        // Ensure the cursor is closed.
        CloseableUtils.safeClose(cursor);

        // Sort the GroupContact list by display name.
        Collections.sort(groupContactList, new Comparator<GroupContact>()
        {
            @Override
            public int compare(GroupContact firstGroupContact, GroupContact secondGroupContact)
            {
                // Sorting is done in memory with ContactUtils.compareNames. No sort order is
                // requested from the query.
                return ContactUtils.compareNames(firstGroupContact.getDisplayName(),
                                                 secondGroupContact.getDisplayName());
            }
        });

        sLog.d("Return ", groupContactList.size(), " group contacts");
        return groupContactList;
    }

    /**
     * Gets the group contact members of the given group contact ID, presented as a list of
     * IMRecipient objects.
     *
     * @param context The application context.
     * @param groupContactId The ID of the group contact to query.
     * @return The list of IM recipients.
     */
    public static ArrayList<IMRecipient> getGroupContactMembersAsIMRecipients(Context context,
                                                                              long groupContactId)
    {
        HashSet<GroupContactMember> members = getGroupContactMembers(context, groupContactId);
        ArrayList<IMRecipient> recipients = new ArrayList<IMRecipient>(members.size());

        for (GroupContactMember member : members)
        {
            // The order follows HashSet iteration, so it is unspecified and may differ between
            // calls.
            recipients.add(IMRecipient.fromJid(null, member.getJid()));
        }

        return recipients;
    }

    /**
     * Counts the group's members and those whose jid maps to an online presence. A member with no
     * entry in presenceMap counts as offline.
     */
    public static LocalizedPresence getPresenceForGroupContact(Context context,
                                                               long groupContactId,
                                                               Map<String, LocalizedPresence>
                                                                                        presenceMap)
    {
        Cursor cursor = getGroupContactMembersCursor(context, groupContactId);
        int numberOfMembers = 0;
        int numberOfOnlineMembers = 0;
        while (cursor != null && cursor.moveToNext())
        {
            // Column 1 is the jid, per the projection in getGroupContactMembersCursor.
            LocalizedPresence presence = presenceMap.get(cursor.getString(1));
            numberOfMembers++;
            if (presence != null && presence.isOnline)
            {
                numberOfOnlineMembers++;
            }
        }

        // Ensure the cursor is closed.
        CloseableUtils.safeClose(cursor);

        return LocalizedPresence.deriveGroupContactPresence(context,
                                                            numberOfMembers,
                                                            numberOfOnlineMembers);
    }

    /**
     * Gets the group contact members of the given group contact ID, presented as a list of
     * ContactsListData objects.
     *
     * @param context The application context.
     * @param groupContactId The ID of the group contact to query.
     * @return The list of members, sorted by display name.
     */
    public static List<ContactsListData> getGroupContactMembersAsContactsListData(Context context,
                                                                                  long groupContactId)
    {
        HashSet<GroupContactMember> members = getGroupContactMembers(context, groupContactId);
        List<ContactsListData> contacts = new ArrayList<>(members.size());
        Map<String, LocalizedPresence> presence = IMUtils.getAllPresence(context);
        for (GroupContactMember contact: members)
        {
            String chatAddress = contact.getJid();
            ContactName contactName = KoinJavaComponent.get(ChatAddressUtils.class).nameFromChatAddress(chatAddress);
            // Members whose chat address yields no name are skipped, so the result can be shorter
            // than the member set.
            if (contactName != null)
            {
                ContactsListData contactData = new ContactsListData(contact.getImContactId(),
                                                                    contactName.getName());
                // The presence may be null when the address has no entry in the map.
                contactData.setPresence(presence.get(chatAddress));
                sLog.i("Add: ", contact.getImContactId(), ", ", chatAddress, ", ", contactName.getName(), ", ", contactData.getPresence());
                contacts.add(contactData);
            }
        }

        Collections.sort(contacts, new Comparator<ContactsListData>()
        {
            @Override
            public int compare(ContactsListData firstMember, ContactsListData secondMember)
            {
                return ContactUtils.compareNames(firstMember.getDisplayName(),
                                                 secondMember.getDisplayName());
            }
        });

        return contacts;
    }

    /**
     * Gets a cursor that queries the GroupContactMembers table
     *
     * @param context The application context.
     * @param groupContactId The ID of the group contact to query members of.
     * @return A Cursor which can be used to get the groups members.
     */
    private static Cursor getGroupContactMembersCursor(Context context, long groupContactId)
    {
        ContentResolver resolver = context.getContentResolver();
        // The column order is fixed. getGroupContactMembers and getPresenceForGroupContact read by
        // index 0 and 1, so reordering breaks them.
        String[] projection = new String[] { "im_contact_id",
                                             "jid" };
        return ManagedCursor.query(resolver,
                                   getGroupContactMemberUriForGroupContactId(groupContactId),
                                   projection);
    }

    /**
     * Gets the group contact members of the given group contact ID, presented as a set of
     * GroupContactMember objects.
     *
     * @param context The application context.
     * @param groupContactId The ID of the group contact to query.
     * @return A set of group contact members.
     */
    private static HashSet<GroupContactMember> getGroupContactMembers(Context context,
                                                                      long groupContactId)
    {
        Cursor cursor = getGroupContactMembersCursor(context, groupContactId);
        HashSet<GroupContactMember> groupContactMembers =
                new HashSet<GroupContactMember>(cursor == null ? 0 : cursor.getCount());

        while (cursor != null && cursor.moveToNext())
        {
            // Columns 0 and 1 relate to IM_CONTACT_ID and JID, in that order
            GroupContactMember member = new GroupContactMember(cursor.getLong(0),
                                                               cursor.getString(1));
            // Rows that are equal as GroupContactMember objects are stored once.
            groupContactMembers.add(member);
        }

        // Ensure the cursor is closed.
        CloseableUtils.safeClose(cursor);

        sLog.d("Return ", groupContactMembers.size(), " members of group contact ID ", groupContactId);
        return groupContactMembers;
    }

    /**
     * Remove the specified IM contact JID from all group contacts.
     *
     * @param context The application context.
     * @param jid The jid of the IM contact to remove.
     */
    public static void removeContactFromAllGroupContacts(Context context, String jid)
    {
        sLog.i("Remove IM contact ", jid, " from all group contacts");
        ContentResolver contentResolver = context.getContentResolver();
        Uri groupContactMembersByJidUri = getGroupContactMemberUriForImContactId(jid);
        // Removes every member row with this jid, across all groups, in one delete.
        contentResolver.delete(groupContactMembersByJidUri, null, null);
    }

    private static Uri getGroupContactUriForGroupContactId(long groupContactId)
    {
        String groupContactIdString = String.valueOf(groupContactId);
        return Uri.withAppendedPath(IMProvider.GROUP_CONTACT_CONTENT_URI, groupContactIdString);
    }

    private static Uri getGroupContactMemberUriForGroupContactId(long groupContactId)
    {
        String groupContactIdString = String.valueOf(groupContactId);
        return Uri.withAppendedPath(IMProvider.GROUP_CONTACT_MEMBERS_CONTENT_URI,
                                    groupContactIdString);
    }

    private static Uri getGroupContactMemberUriForImContactId(String jid)
    {
        // String.valueOf turns a null jid into the path segment "null".
        String jidString = String.valueOf(jid);
        return Uri.withAppendedPath(IMProvider.GROUP_CONTACT_MEMBERS_BY_JID_CONTENT_URI,
                                    jidString);
    }

    /**
     * Generate an appropriate presence status string for the specified group contact.
     *
     * @param context The application context.
     * @param numberOfMembers total number of members in group contact
     * @param numberOfOnlineMembers number of group contact members that are online
     * @return a string as per the above.
     */
    public static String getPresenceStatus(Context context, int numberOfMembers,
                                           int numberOfOnlineMembers)
    {
        // Zero online is checked first. A group with 0 members therefore gives "none online", not
        // "all online", even though 0 == 0.
        if (numberOfOnlineMembers == 0)
        {
            return context.getString(R.string.group_contact_none_online);
        }
        else
        {
            // For example, 3 of 3 online gives the "all online" string, and 2 of 5 gives the
            // plural form for 2.
            if (numberOfOnlineMembers == numberOfMembers)
            {
                return context.getString(R.string.group_contact_all_online);
            }
            else
            {
                Resources res = context.getResources();
                // The first count picks the plural form, and the second fills the number into the
                // text.
                return res.getQuantityString(R.plurals.group_contact_some_online,
                                             numberOfOnlineMembers, numberOfOnlineMembers);
            }
        }
    }

    /**
     * Get a cursor for group contacts with at least one member, for the given search term.
     *
     * @param context The application context.
     * @param searchTerm The term to search for in the group's names (in case insensitive manner).
     * This can be null, in which case no search filter is applied.
     * @return A cursor with the matching group contacts.
     */
    public static Cursor getCursorForGroupContactsWithMembers(Context context, String searchTerm)
    {
        ContentResolver contentResolver = context.getContentResolver();
        // display_name is listed twice, so consumers see it in both column 1 and column 2. Keep
        // the order, because index-based readers depend on it.
        String[] fromColumns = {"_id", "display_name", "display_name"};
        String[] selectionArgs = null;
        String selection = "(num_members <>0)";

        // With a null search term, only the num_members filter is applied, so groups with no
        // members are still excluded.
        if (searchTerm != null)
        {
            List<String> selectionArgsList = new ArrayList<String>();

            // The "wildcard" here is the % sign, and the LIKE is case insensitive for ASCII characters
            selectionArgsList.add("%" + searchTerm + "%");

            selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);

            selection = "(display_name LIKE ? ) AND " +
                        "(num_members <>0)";
        }

        sLog.d("Querying for ", fromColumns, " with ",
               selection, " and arguments ", selectionArgs);


        // elapsedRealtime is monotonic, so the measured duration in milliseconds is unaffected by
        // wall-clock changes.
        long before = SystemClock.elapsedRealtime();
        Cursor contactsCursor = ManagedCursor.query(
                contentResolver,
                IMProvider.GROUP_CONTACT_CONTENT_URI,
                fromColumns, selection, selectionArgs, "display_name ASC");
        long diff = SystemClock.elapsedRealtime() - before;
        sLog.i("Returning ", (contactsCursor != null) ? contactsCursor.getCount() : 0, " results found in ", diff);

        // The caller owns the returned cursor and must close it. The result may be null.
        return contactsCursor;
    }

    /**
     * Convenience method to process a batch operation of ContentProviderOperations against the IM
     * content provider. See ContentResolver.applyBatch() for further information.
     *
     * @param context The application context.
     * @param contentProviderOperations The ContentProviderOperations to batch up.
     * @return Whether the operation succeeded.
     */
    private static boolean processBatchOperation(Context context,
                                                 ArrayList<ContentProviderOperation>
                                                         contentProviderOperations)
    {
        ContentResolver contentResolver = context.getContentResolver();

        try
        {
            ContentProviderResult[] contentProviderResults =
                    contentResolver.applyBatch("com.cysadex.cp.Gamma.im", contentProviderOperations);
            IMUtils.logBatchUpdateResults(sLog, contentProviderResults);
            // True means only that applyBatch threw no checked exception. The per-operation
            // results are logged but not inspected.
            return true;
        }
        catch (RemoteException | OperationApplicationException e)
        {
            // Only RemoteException and OperationApplicationException are turned into false.
            // Runtime exceptions reach the caller.
            sLog.exception("Failed to execute batch operation", e);
            return false;
        }
    }
}
