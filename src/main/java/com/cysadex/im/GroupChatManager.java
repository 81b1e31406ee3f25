/*
 * Tracks the XMPP multi-user chat rooms of one connection and mirrors their state into three
 * content-provider tables: the room list, the per-room item history and the participants.
 * Invitations and roster entries lead to joinRoom, which joins with history from a chosen date,
 * checks that our bare JID is still an owner, and then registers the room in mMUCs, writes its
 * row, attaches listeners and reconciles participants. Room membership is modelled as ownership:
 * invite grants it, and leaving revokes it or destroys the room. The room map and listener map are
 * keyed by room JID and shared by all paths, and setConnection must run before any join, create or
 * leave, because those read mConnection.
 */
package com.cysadex.im;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.UserStatusListener;

/**
 * Implements InvitationListener so that setConnection can register this object for room
 * invitations on whichever connection is current.
 */
public class GroupChatManager implements InvitationListener
{
  private static final Logger sLog = new Logger(GroupChatManager.class);

  /**
   * Room names from createRoom begin with this prefix; isGroupChatRoomId and recordSubjectChange
   * rely on it to tell room JIDs from user JIDs.
   */
  public static final String CHATROOM_ID_PREFIX = "chatroom-";

  // Maximum length of a newly generated group chat subject
  private static final int MAX_GROUP_CHAT_SUBJECT_LEN = 60;

  private final XmppImProcessor mImProcessor;
  private final Context mContext;
  private final ToastDisplayer mToaster;
  private final GroupMembershipManager mGroupMembershipManager;
  /**
   * Rooms currently tracked, keyed by muc.getRoom(). An entry is added in addNewMuc and dropped in
   * leaveRoom or reset. Its presence makes invitationReceived treat a repeat invite as a
   * duplicate.
   */
  private final HashMap<String, MultiUserChat> mMUCs = new HashMap<String, MultiUserChat>();
  /**
   * Listener instances per room, kept so that removeListeners passes the same objects back to the
   * remove methods and so that addListeners does not register a second set.
   */
  private final Map<String, ListenerHolder> mMucListeners = new HashMap<String, ListenerHolder>();

  /**
   * Null until setConnection runs; most methods dereference it without a null check, so they need
   * a connection set first.
   */
  private XMPPConnection mConnection;

  /**
   * Hands itself to a new GroupMembershipManager and builds a toaster on the same context for the
   * invitation-declined message.
   */
  GroupChatManager(Context context, XmppImProcessor xmppImProcessor)
  {
    mContext = context;
    mImProcessor = xmppImProcessor;
    mToaster = new ToastDisplayer(mContext);
    mGroupMembershipManager = new GroupMembershipManager(this);
  }

  /**
   * True only for non-null IDs with the room prefix, e.g. "chatroom-Ab3dE9fQ@service" gives true
   * and "bob@host" gives false.
   */
  public static boolean isGroupChatRoomId(String roomId)
  {
    return roomId != null && roomId.startsWith(CHATROOM_ID_PREFIX);
  }

  /**
   * Moves the invitation listener from the old connection to the new one after updating the
   * membership manager. Passing null detaches it and leaves mConnection null. Tracked rooms are
   * kept; reset clears them.
   */
  public void setConnection(XMPPConnection connection)
  {
    sLog.i("setConnection was: ", mConnection, ", now: ", connection);
    mGroupMembershipManager.setConnection(connection);

    if (mConnection != null)
    {
      MultiUserChat.removeInvitationListener(mConnection, this);
    }

    if (connection != null)
    {
      MultiUserChat.addInvitationListener(connection,this);
    }

    mConnection = connection;
  }

  /**
   * Forgets tracked rooms and listener holders without sending a leave. Because the holders are
   * gone, a later joinRoom for the same room registers a fresh listener set.
   */
  public void reset()
  {
    sLog.i("Reset GroupChatManager - remove all existing MUCs and listeners");

    // Note, we are not explicitly leaving the room, only clearing the current state of the MUCs.
    mMUCs.clear();
    mMucListeners.clear();
  }

  /**
   * Drops the invite when group IM is off or the room is already tracked. Otherwise it joins a new
   * MultiUserChat with createRosterEntry true, so that addNewMuc adds the room to the roster, and
   * uses the invitation's delay stamp as the history start.
   */
  @Override
  public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message)
  {
    sLog.i("invitationReceived to ", room);

    if (!IMHelper.isGroupIMEnabled(mContext))
    {
      sLog.i("group IM not enabled, ignoring invitation");
    }
    else
    {
      MultiUserChat roomState = mMUCs.get(room);
      if (roomState != null)
      {
        // We've already got this invite
        sLog.d("Ignoring duplicate invitation ", room);
      }
      else
      {
        // May be null, in which case joinRoom falls back to the room's stored history date or to
        // now.
        Date date = IMUtils.getDelay(message);
        joinRoom(room, new MultiUserChat(mConnection, room), true, date);
      }
    }
  }

  /**
   * Hands the room to the membership manager. Throwable is caught so that a failure there is
   * logged and never reaches the caller.
   */
  public void joinRoomFromRoster(String roomId)
  {
    try
    {
      mGroupMembershipManager.chatRoomReceivedFromRoster(roomId);
    }
    catch (Throwable t)
    {
      sLog.e("Failed to join room: ", t);
    }
  }

  /**
   * Does nothing without a connection. Skips rooms whose row is STATUS_CREATED, i.e. rooms still
   * being set up by createRoom on this device. Reuses the tracked MultiUserChat when there is one
   * and passes createRosterEntry false, since the room already came from the roster.
   */
  public void joinRoomFromRoster(String roomId, Date date)
  {
    if (mConnection != null)
    {
      int status = getGroupChatStatus(mContext, roomId);
      sLog.i("joinRoomFromRoster: ", roomId, " status ", status);

      if (status == IMDBDefinition.GroupChatTable.STATUS_CREATED)
      {
        sLog.i("joinRoomFromRoster ignoring room during creation");
      }
      else
      {
        MultiUserChat muc = mMUCs.get(roomId);
        if (muc == null)
        {
          muc = new MultiUserChat(mConnection, roomId);
        }
        joinRoom(roomId, muc, false, date);
      }
    }
  }

  /**
   * Joins if needed, and treats a 403 error as banned while keeping muc so that the room is left
   * below. Any other failure nulls muc, and the method returns without touching tracking or the
   * database. After a join, our bare JID must appear among the owners. If it does not, the room is
   * left with discardMessage set to banned. If it does, the room is tracked, listened to and
   * reconciled.
   */
  private void joinRoom(String roomId, MultiUserChat muc, boolean createRosterEntry, Date date)
  {
    // Attempt to join the chat room
    String jid = mConnection.getUser();
    boolean banned = false;

    // Already joined to the room
    if (muc.isJoined())
    {
      sLog.i("joinRoom - already joined to MUC ", roomId);
    }
    else
    {
      try
      {
        DiscussionHistory history = new DiscussionHistory();
        // Calculate the since field for joining the room
        int period = SmackConfiguration.getPacketReplyTimeout();
        Date since = null;

        // An invitation date wins. Otherwise, unless the newest item is a leave or ban, the start
        // is the later of the last message and the last subject or join item. In every other case
        // the start is now. Example: no date, last message at 10:00, last qualifying item at 10:05
        // and newest item not a leave gives 10:05. If the newest item was YOU_LEFT, it gives now,
        // so history from while we were out is not requested.
        if (date != null)
        {
          sLog.i("Invitation date was specified");
          since = date;
        }
        else if (!lastGroupItemWasLeftOrRemovedFromRoom(roomId))
        {
          since = lastHistoryDateForRoom(roomId);
          sLog.i("Last item was not left or removed from room");
        }

        // If since is still null, this means we have no chat for this room history on the
        // device. Just get any chat from now on.
        if (since == null)
        {
          sLog.i("Timestamp is null, use time now");
          since = new Date();
        }

        history.setSince(since);
        sLog.i("Join MUC ", roomId, " with history since ", since);
        muc.join(jid, null, history, period);
        sLog.i("Joined MUC ", roomId, " with history since ", since);
      }
      catch (XMPPException e)
      {
        // 403 is XMPP's Forbidden code, which the server returns to an occupant who is banned from
        // the room.
        if (e.getXMPPError() != null && e.getXMPPError().getCode() == 403)
        {
          // Banned from the room: carry on so that the room is left below
          sLog.i("Have been banned from chat: ", e.getXMPPError());
          banned = true;
        }
        else
        {
          sLog.exception("joinRoom - join exception", e);
          muc = null;
        }
      }
      catch (Exception e)
      {
        sLog.exception("joinRoom - exception", e);
        muc = null;
      }
    }

    if (muc != null)
    {
      String ourJid = IMUtils.bareJid(mConnection.getUser());
      // Null means the owner list could not be read; it is handled exactly like our JID missing
      // from the list, so the room is left.
      List<String> ownerList = getOwnerJids(muc);

      // Even if we've already joined this room, if this isn't owned by our jid then just
      // leave the room.
      if (ownerList == null || !ownerList.contains(ourJid))
      {
        sLog.i("Leaving chat since no longer an owner");
        leaveRoom(muc, banned, true);
      }
      else
      {
        // The room's own subject is passed as the suggestion. creatingRoom false makes a new row
        // STATUS_NOT_JOINED, and the reconciliation below then finds our JID in the owner list and
        // sets it to STATUS_JOINED.
        addNewMuc(muc, false, muc.getSubject(), createRosterEntry);
        addListeners(muc);
        // Update the participants once we've joined the room.
        updateParticipantsForRoom(roomId, muc, date, ownerList, false);
      }
    }
  }

  /**
   * Reconciles the participants table with the owner list, and alters the caller's ownerList in
   * place. Owners already in the table are dropped from the list, and table JIDs that are not
   * owners are queued for removal. Example: table {a, b} and owners {me, a, c} leave ownerList
   * {me, c} and removal {b}. "me" marks the room joined, c is added as active, and b is deleted
   * only if remove is set or b is STATUS_ACTIVE. A null list does nothing.
   */
  private void updateParticipantsForRoom(String roomId,
                                         MultiUserChat muc,
                                         Date date,
                                         List<String> ownerList,
                                         boolean remove)
  {
    sLog.i("Updating participants for room: ", roomId);

    if (ownerList != null)
    {
      List<String> memberTableList = getParticipantTableJids(mContext, roomId);
      List<String> removeFromTable = new ArrayList<String>();

      for (String occupant : memberTableList)
      {
        if (ownerList.contains(occupant))
        {
          ownerList.remove(occupant);
        }
        else
        {
          removeFromTable.add(occupant);
        }
      }

      // Used for the YOU_JOINED item when no invitation or message date was given.
      if (date == null)
      {
        date = new Date();
      }

      // Add entries to the group member table for all current participants.
      sLog.i("Participants in the room: ", ownerList);
      for (String occupant : ownerList)
      {
        handleParticipantInRoom(muc, occupant, date);
      }

      // Remove entries for members in the table who are no longer in the room
      sLog.i("Participants no longer in the room: ", removeFromTable);
      for (String occupant : removeFromTable)
      {
        handleParticipantNotInRoom(muc, occupant, remove);
      }
    }
  }

  /**
   * For our own JID, writes a YOU_JOINED item and sets STATUS_JOINED only when the stored status
   * is NOT_JOINED, which is also the default for a missing row. The subject comes from the
   * server's room info and is null if that lookup fails. Any other JID is inserted or updated as
   * STATUS_ACTIVE.
   */
  private void handleParticipantInRoom(MultiUserChat muc, String occupant, Date date)
  {
    String ourJid = IMUtils.bareJid(mConnection.getUser());

    if (ourJid.equals(occupant))
    {
      // If the room is recorded as not joined, record that we joined it
      int localStatus = getGroupChatStatus(muc);

      if ((localStatus != IMDBDefinition.GroupChatTable.STATUS_CREATED) &&
          (localStatus == IMDBDefinition.GroupChatTable.STATUS_NOT_JOINED))
      {
        String subject = null;

        try
        {
          RoomInfo groupChatInfo = MultiUserChat.getRoomInfo(mConnection, muc.getRoom());
          subject = groupChatInfo.getSubject();
        }
        catch (XMPPException e)
        {
          sLog.e("Failed to get subject on joining", e);
        }

        addGroupItem(occupant, subject, muc, IMDBDefinition.GroupItemTable.YOU_JOINED, date);
        setGroupChatStatus(muc, IMDBDefinition.GroupChatTable.STATUS_JOINED);
      }
    }
    else
    {
      addParticipantToParticipantsTable(muc, occupant, IMDBDefinition.ParticipantsTable.STATUS_ACTIVE);
    }
  }

  /**
   * Our own JID is never removed here. Others are deleted when removal is forced, as on a ban or
   * an ownership revocation, or when their row is STATUS_ACTIVE. Invitees who have not yet joined
   * therefore survive an ordinary reconciliation.
   */
  private void handleParticipantNotInRoom(MultiUserChat muc, String occupant, boolean remove)
  {
    String accountName = mConnection.getUser();
    String ourJid = IMUtils.bareJid(accountName);

    if (!ourJid.equals(occupant))
    {
      if (remove || getParticipantStatus(muc, occupant) == IMDBDefinition.ParticipantsTable.STATUS_ACTIVE)
      {
        removeParticipantFromParticipantsTable(muc, occupant);
      }
    }
  }

  /**
   * Returns at once for a tracked room, so the database row and the roster are written only on
   * first sight. The roster entry uses the room JID as both user and name, with no groups; a
   * failure is logged and the room stays tracked.
   */
  private void addNewMuc(MultiUserChat muc, boolean creatingRoom, String subject, boolean rosterEntry)
  {
    if (mMUCs.containsKey(muc.getRoom()))
    {
      return;
    }
    sLog.i("Track new muc: ", muc.getRoom(), ", ", muc);
    mMUCs.put(muc.getRoom(), muc);

    addMucToDatabase(muc, creatingRoom, subject);

    if (rosterEntry)
    {
      try
      {
        // This is required to tell the server that this client is in this chat
        sLog.i("creating roster entry for ", muc.getRoom(), " to tell server that this client is in this chat");
        mConnection.getRoster().createEntry(muc.getRoom(), muc.getRoom(), null);
      }
      catch (Exception e)
      {
        sLog.exception("addNewMuc - createEntry exception", e);
      }
    }
  }

  /**
   * Holds one room's five listeners so that they can be removed as the same instances.
   */
  static class ListenerHolder
  {
    public MucSubjectUpdatedListener subjectUpdatedListener;
    public MucInvitationRejectionListener invitationRejectionListener;
    public MucMessageListener mucMessageListener;
    public MucParticipantStatusListener mucParticipantStatusListener;
    public MucUserStatusListener mucUserStatusListener;
  }

  /**
   * Keyed by room JID. Once a holder exists for a room, a different MultiUserChat object for that
   * room receives no listeners here.
   */
  private void addListeners(MultiUserChat muc)
  {
    ListenerHolder holder = mMucListeners.get(muc.getRoom());
    if (holder != null)
    {
      // Listeners already added
      return;
    }

    holder = new ListenerHolder();
    holder.subjectUpdatedListener = new MucSubjectUpdatedListener(muc);
    holder.invitationRejectionListener = new MucInvitationRejectionListener(muc);
    holder.mucMessageListener = new MucMessageListener(muc);
    holder.mucParticipantStatusListener = new MucParticipantStatusListener(muc);
    holder.mucUserStatusListener = new MucUserStatusListener(muc);
    mMucListeners.put(muc.getRoom(), holder);

    muc.addSubjectUpdatedListener(holder.subjectUpdatedListener);
    muc.addInvitationRejectionListener(holder.invitationRejectionListener);
    muc.addMessageListener(holder.mucMessageListener);
    muc.addParticipantStatusListener(holder.mucParticipantStatusListener);
    muc.addUserStatusListener(holder.mucUserStatusListener);
  }

  /**
   * Unregisters from the given muc the instances stored for its room, then drops the holder so
   * that addListeners can register again.
   */
  private void removeListeners(MultiUserChat muc)
  {
    ListenerHolder holder = mMucListeners.get(muc.getRoom());

    if (holder == null)
    {
      // No listeners to remove
      return;
    }

    muc.removeSubjectUpdatedListener(holder.subjectUpdatedListener);
    muc.removeInvitationRejectionListener(holder.invitationRejectionListener);
    muc.removeMessageListener(holder.mucMessageListener);
    muc.removeParticipantStatusListener(holder.mucParticipantStatusListener);
    muc.removeUserStatusListener(holder.mucUserStatusListener);
    mMucListeners.remove(muc.getRoom());
  }

  // Get the later of the last message date and the last subject change or join date for the room
  private Date lastHistoryDateForRoom(String roomId)
  {
    Date dateItemLast = null;

    Date dateMessageLast = lastMessageDateForRoom(roomId);
    if (dateMessageLast == null)
    {
      Date dateSubjectChangeOrJoinedLast = lastSubjectChangeOrJoinDateForRoom(roomId);
      if (dateSubjectChangeOrJoinedLast != null)
      {
        dateItemLast = dateSubjectChangeOrJoinedLast;
      }
    }
    else
    {
      Date dateSubjectChangeOrJoinedLast = lastSubjectChangeOrJoinDateForRoom(roomId);
      if (dateSubjectChangeOrJoinedLast == null)
      {
        dateItemLast = dateMessageLast;
      }
      else
      {
        if (dateSubjectChangeOrJoinedLast.after(dateMessageLast))
        {
          dateItemLast = dateSubjectChangeOrJoinedLast;
        }
        else
        {
          dateItemLast = dateMessageLast;
        }
      }
    }
    return dateItemLast;
  }

  /**
   * Takes the first row of the room's non-deleted messages sorted newest first. The date column
   * holds epoch milliseconds. Returns null when there are no messages or the query returns no
   * cursor.
   */
  public Date lastMessageDateForRoom(String roomId)
  {
    Date dateMessageLast = null;
    Uri uri = Uri.withAppendedPath(IMProvider.CONVERSATION_CONTENT_URI, roomId);
    Cursor messageCursor = ManagedCursor.query(mContext.getContentResolver(), uri, null,
                                               "deleted=0", null,
                                               "date DESC");

    if (messageCursor != null)
    {
      if (messageCursor.moveToFirst())
      {
        dateMessageLast = new Date(messageCursor.getLong(messageCursor.getColumnIndex("date")));
        String text = messageCursor.getString(messageCursor.getColumnIndex("text"));
        sLog.d("lastMessageDateForRoom for ", roomId, " got ", dateMessageLast, " text ", text);
      }

      messageCursor.close();
    }
    return dateMessageLast;
  }

  /**
   * Newest item among the three type_id values named in the where clause, or null when none
   * exists.
   */
  public Date lastSubjectChangeOrJoinDateForRoom(String roomId)
  {
    Date dateSubjectChangeOrJoinedLast = null;
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_ITEM_LIST_CONTENT_URI, roomId);
    String where = "type_id = 6 OR type_id = 7 OR type_id = 2";
    Cursor subjectChangeOrJoinCursor = ManagedCursor.query(mContext.getContentResolver(), uri, null,
                                                           where, null,
                                                           "date DESC");
    if (subjectChangeOrJoinCursor != null)
    {
      if (subjectChangeOrJoinCursor.moveToFirst())
      {
        dateSubjectChangeOrJoinedLast = new Date(subjectChangeOrJoinCursor.getLong(subjectChangeOrJoinCursor.getColumnIndex("date")));
        int typeId = subjectChangeOrJoinCursor.getInt(subjectChangeOrJoinCursor.getColumnIndex("type_id"));
        sLog.d("lastSubjectChangeDateForRoom for ", roomId, " got ", dateSubjectChangeOrJoinedLast, " type ", typeId);
      }

      subjectChangeOrJoinCursor.close();
    }
    return dateSubjectChangeOrJoinedLast;
  }

  /**
   * Looks only at the room's single newest item of any type. True when it is YOU_LEFT, BANNED_YOU
   * or UNKNOWN_BANNED_YOU, and false when the room has no items.
   */
  public boolean lastGroupItemWasLeftOrRemovedFromRoom(String roomId)
  {
    boolean wasLeft = false;
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_ITEM_LIST_CONTENT_URI, roomId);
    Cursor itemCursor = ManagedCursor.query(mContext.getContentResolver(), uri, null,
                                            null, null,
                                            "date DESC");
    if (itemCursor != null)
    {
      if (itemCursor.moveToFirst())
      {
        int typeId = itemCursor.getInt(itemCursor.getColumnIndex("type_id"));
        if ((typeId == IMDBDefinition.GroupItemTable.YOU_LEFT) ||
            (typeId == IMDBDefinition.GroupItemTable.BANNED_YOU) ||
            (typeId == IMDBDefinition.GroupItemTable.UNKNOWN_BANNED_YOU))
        {
          wasLeft = true;
        }
      }
      itemCursor.close();
    }
    return wasLeft;
  }

  /**
   * Prefers the server's subject and falls back to the suggestion when that is null or empty. A
   * missing row is inserted with notifications on and status CREATED or NOT_JOINED. An existing
   * row only has its subject refreshed through recordSubjectChange with an empty sender, which
   * stores the text without adding a history item.
   */
  private void addMucToDatabase(MultiUserChat muc, boolean creatingRoom, String suggestedSubject)
  {
    ContentResolver contentResolver = mContext.getContentResolver();
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, muc.getRoom());
    boolean found = false;
    Cursor cursor = ManagedCursor.query(contentResolver, uri, null);
    if (cursor != null)
    {
      found = (cursor.getCount() > 0);
      cursor.close();
    }

    String subject = muc.getSubject();
    if (subject == null || subject.length() == 0)
    {
      subject = suggestedSubject;
      if (subject != null)
      {
        sLog.i("addMucToDatabase - replaced null from muc.getSubject() with ", subject);
      }
      else
      {
        sLog.i("addMucToDatabase - null suggestedSubject!");
      }
    }

    if (!found)
    {
      sLog.d("addMucToDatabase - new conversation id ", muc.getRoom(), " subject ", muc.getSubject());
      ContentValues values = new ContentValues(4);
      values.put("group_chat_id", muc.getRoom());
      values.put("subject_id", subject);
      values.put("notifications_id", IMDBDefinition.GroupChatTable.SHOW_NOTIFICATIONS);
      if (creatingRoom)
      {
        values.put("status", IMDBDefinition.GroupChatTable.STATUS_CREATED);
      }
      else
      {
        values.put("status", IMDBDefinition.GroupChatTable.STATUS_NOT_JOINED);
      }

      contentResolver.insert(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, values);
    }
    else if (subject != null)
    {
      recordSubjectChange(muc, "", subject);
    }
  }

  /**
   * A null subject, or one equal to the stored subject, writes nothing. Any other subject is
   * stored, but a history item is added only when the room is past creation, a stored subject
   * exists and the sender is known. Example: stored "Team", new "Plans" from bob@host adds a
   * PARTICIPANT_CHANGED_SUBJECT item and then updates the row. A sender equal to our bare JID
   * gives YOU_CHANGED_SUBJECT instead.
   */
  private void recordSubjectChange(MultiUserChat muc, String by, String subject)
  {
    String current = getGroupChatSubject(mContext, muc.getRoom());

    if (current != null && subject != null && current.equals(subject))
    {
      sLog.i("recordSubjectChange for ", muc.getRoom(), ", ignore unchanged subject: ", current);
      return;
    }
    else if (subject == null)
    {
      // The subject should not be null - ignore.
      sLog.i("recordSubjectChange for ", muc.getRoom(), ", ignore null subject");
      return;
    }
    else if (getGroupChatStatus(muc) == IMDBDefinition.GroupChatTable.STATUS_CREATED || current == null)
    {
      sLog.i("recordSubjectChange for ", muc.getRoom(), ", suppress because room creation in progress: ", subject);
    }
    else if (by == null || by.equals(""))
    {
      sLog.w("recordSubjectChange for ", muc.getRoom(), ", suppress (unknown sender): ", subject);
    }
    else
    {
      String ourJid = IMUtils.bareJid(mConnection.getUser());
      String subjectChangeJid = IMUtils.bareJid(by);

      if (ourJid.equals(subjectChangeJid))
      {
        sLog.i("recordSubjectChange for ", muc.getRoom(), ", we changed the subject: ", subject);
        addGroupItem(mContext, ourJid, null, subject, muc, IMDBDefinition.GroupItemTable.YOU_CHANGED_SUBJECT, new Date(), null);
      }
      else if (subjectChangeJid.startsWith(CHATROOM_ID_PREFIX))
      {
        sLog.i("recordSubjectChange for ", muc.getRoom(), ", suppress because sender is chatroom: ", subject);
      }
      else
      {
        sLog.i("recordSubjectChange for ", muc.getRoom(), ", ", subjectChangeJid, " changed the subject: ", subject);
        addGroupItem(mContext, subjectChangeJid, null, subject, muc, IMDBDefinition.GroupItemTable.PARTICIPANT_CHANGED_SUBJECT, new Date(), null);
      }
    }

    setGroupChatSubject(muc, subject);
  }

  /**
   * A null subject becomes "" before HTML encoding.
   */
  public static String getGroupChatSubjectHtmlEscaped(Context context, String roomId)
  {
    String current = getGroupChatSubject(context, roomId);
    return TextUtils.htmlEncode(current == null ? "" : current);
  }

  /**
   * Returns "" when the room has no row, and null when the row's subject_id is null.
   * Try-with-resources accepts a null cursor and skips closing it. Only a hash of the subject is
   * logged.
   */
  public static String getGroupChatSubject(Context context, String roomId)
  {
    String subject = "";
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    try (Cursor cursor = ManagedCursor.query(context.getContentResolver(), uri, null))
    {
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          subject = cursor.getString(cursor.getColumnIndex("subject_id"));
        }
      }
    }

    sLog.i("getGroupChatSubject for ", roomId, " got ", LogHasher.logHasher(subject));
    return subject;
  }

  private void setGroupChatSubject(MultiUserChat muc, String subject)
  {
    sLog.i("setGroupChatSubject on conversation id ", muc.getRoom(), " subject ", subject);
    ContentValues values = new ContentValues(1);
    values.put("subject_id", subject);

    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, muc.getRoom());
    mContext.getContentResolver().update(uri, values, null, null);
  }

  /**
   * Same as the next method with the prefix taken from string resources.
   */
  public static String getNewGroupChatDefaultSubject(Context context)
  {
    return getNewGroupChatSubject(context.getString(R.string.im_group_chat_default_subject_prefix));
  }

  public static String getNewGroupChatFromGroupContactDefaultSubject(String prefix)
  {
   return getNewGroupChatSubject(prefix);
  }

  /**
   * Example: prefix "Group" on 18 April gives "Group 04 18". Locale.US keeps the digits ASCII. A
   * 58-character prefix gives 64 characters, which are cut to 60, leaving only " 0" of the date.
   */
  private static String getNewGroupChatSubject(String prefix)
  {
    // Create a date string, month and day eg "04 18".
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat format = new SimpleDateFormat("MM dd", Locale.US);
    Date date = new Date();
    String dateString = format.format(date);
    String newGroupSubject = prefix + " " + dateString;

    // If the concatenated string is more than we want to display, truncate it
    if (newGroupSubject.length() > MAX_GROUP_CHAT_SUBJECT_LEN)
    {
      newGroupSubject = newGroupSubject.substring(0, MAX_GROUP_CHAT_SUBJECT_LEN);
    }
    return newGroupSubject;
  }

  private void setGroupChatStatus(MultiUserChat muc, int status)
  {
    setGroupChatStatus(muc.getRoom(), status);
  }

  /**
   * Updates the status of the single room row addressed by its URI.
   */
  private void setGroupChatStatus(String roomId, int status)
  {
    ContentValues values = new ContentValues(1);
    values.put("status", status);

    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    mContext.getContentResolver().update(uri, values, null, null);
  }

  private int getGroupChatStatus(MultiUserChat muc)
  {
    String roomId = muc.getRoom();
    return getGroupChatStatus(mContext, roomId);
  }

  /**
   * A missing row or a null cursor reads as STATUS_NOT_JOINED. Rooms never stored therefore look
   * not joined, which makes leaveRoom skip them.
   */
  private static int getGroupChatStatus(Context context, String roomId)
  {
    int status = IMDBDefinition.GroupChatTable.STATUS_NOT_JOINED;
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    Cursor cursor = ManagedCursor.query(context.getContentResolver(), uri, null);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        status = cursor.getInt(cursor.getColumnIndex("status"));
      }
      cursor.close();
    }

    return status;
  }

  /**
   * Both joined rooms and rooms still being created count as active.
   */
  public static boolean isGroupChatActive(Context context, String roomId)
  {
    int status = getGroupChatStatus(context, roomId);
    return (status == IMDBDefinition.GroupChatTable.STATUS_JOINED || status == IMDBDefinition.GroupChatTable.STATUS_CREATED);
  }

  /**
   * Only room IDs are checked, so one-to-one conversations always return false here. Muted means
   * the row's notifications_id equals DONT_SHOW_NOTIFICATIONS.
   */
  public static boolean isConversationMuted(Context context, String roomId)
  {
    boolean isMuted = false;
    if (isGroupChatRoomId(roomId))
    {
      Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
      Cursor cursor = ManagedCursor.query(context.getContentResolver(), uri, null);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          int notificationsId = cursor.getInt(cursor.getColumnIndex("notifications_id"));
          isMuted = (notificationsId == IMDBDefinition.GroupChatTable.DONT_SHOW_NOTIFICATIONS);
        }
        cursor.close();
      }
    }
    return isMuted;
  }

  public static void setGroupChatShowNotifications(Context context, String roomId, int showNotifications)
  {
    ContentValues values = new ContentValues(1);
    values.put("notifications_id", showNotifications);

    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    context.getContentResolver().update(uri, values, null, null);
  }

  /**
   * Applies a parsed membership announcement. "created" is ignored. A ban about us records
   * BANNED_YOU and, unless skipUIDisplay is set, leaves as banned, which skips destroy and revoke.
   * A ban about another records YOU_BANNED or PARTICIPANT_BANNED and force-reconciles
   * participants. Joined or left about others records an item whose participant is the subject of
   * the message. Other messages about us are dropped.
   */
  public void handleGroupMembershipMessage(GroupMembershipMessageType type, String from, String about, MultiUserChat muc, Date date, String messageId, boolean skipUIDisplay)
  {
    sLog.i("Handling group membership message for muc ", muc, ", type: ", type, " from: ", from, " about: ", about);

    String accountName = mConnection.getUser();
    if (accountName == null)
    {
      sLog.w("No jid for this user; may not parse messages about this user correctly");
    }
    // With no account JID both flags stay false, so a ban naming us is handled as a ban of another
    // participant.
    boolean messageFromUs = accountName != null && from.equals(IMUtils.bareJid(accountName));
    boolean messageAboutUs = accountName != null && about.equals(IMUtils.bareJid(accountName));
    int chatItemType = -1;

    if (GroupMembershipMessageType.created.equals(type))
    {
      // Ignore created messages.
      sLog.d("Ignoring created message");
      return;
    }
    else if (GroupMembershipMessageType.banned.equals(type))
    {
      if (messageAboutUs)
      {
        chatItemType = IMDBDefinition.GroupItemTable.BANNED_YOU;
        if (!skipUIDisplay)
        {
          leaveRoom(muc, true, false);
        }
      }
      else
      {
        chatItemType = messageFromUs ? IMDBDefinition.GroupItemTable.YOU_BANNED : IMDBDefinition.GroupItemTable.PARTICIPANT_BANNED;
        List<String> ownerList = getOwnerJids(muc);
        updateParticipantsForRoom(muc.getRoom(),
                                  muc,
                                  date,
                                  ownerList,
                                  GroupMembershipMessageType.banned.equals(type));
      }
    }
    else
    {
      if (messageAboutUs)
      {
        sLog.d("Ignoring group membership message about this user");
        return;
      }
      else if (GroupMembershipMessageType.joined.equals(type))
      {
        chatItemType = IMDBDefinition.GroupItemTable.PARTICIPANT_JOINED;
        from = about;
      }
      else if (GroupMembershipMessageType.left.equals(type))
      {
        chatItemType = IMDBDefinition.GroupItemTable.PARTICIPANT_LEFT;
        from = about;
      }
    }

    // chatItemType remains -1 unless a branch above set it, and then no item is written.
    if (chatItemType > 0)
    {
      addGroupItem(mContext, from, about, muc.getSubject(), muc, chatItemType, date, messageId);
    }
  }

  /**
   * Inserts one history row with acked 0. date must be non-null because getTime is called on it.
   * checkBareJid only logs, so a full JID is still stored.
   */
  public static void addGroupItem(Context context, String jidBare, String aboutJidBare, String subject, MultiUserChat muc, int type, Date date, String messageid)
  {
    checkBareJid(jidBare);

    ContentResolver contentResolver = context.getContentResolver();

    ContentValues values = new ContentValues(7);
    values.put("group_chat_id", muc.getRoom());
    values.put("type_id", type);
    values.put("participant_jid_id", jidBare);
    values.put("acked", 0);
    values.put("date", date.getTime());
    values.put("subject", subject);
    values.put("msg_id", messageid);
    values.put("object_jid", aboutJidBare);

    contentResolver.insert(IMProvider.GROUP_CHAT_ITEM_LIST_CONTENT_URI, values);
  }

  /**
   * Shorthand with no object JID and no message id.
   */
  public void addGroupItem(String jidBare, String subject, MultiUserChat muc, int type, Date date)
  {
    addGroupItem(mContext, jidBare, null, subject, muc, type, date, null);
  }

  /**
   * Ends the creation phase of a tracked room by moving STATUS_CREATED to STATUS_JOINED; while a
   * room is CREATED, roster joins are ignored and subject items are suppressed. Untracked rooms
   * and rooms in any other status are left unchanged.
   */
  void handleNonRespondingInvitees(String roomId)
  {
    MultiUserChat muc = mMUCs.get(roomId);

    // The muc may have gone away in the mean time
    if (muc != null)
    {
      int groupChatStatus = getGroupChatStatus(muc);
      if (groupChatStatus == IMDBDefinition.GroupChatTable.STATUS_CREATED)
      {
        setGroupChatStatus(muc, IMDBDefinition.GroupChatTable.STATUS_JOINED);
      }
    }
  }

  /**
   * Adds an UNABLE_TO_ADD_PARTICIPANT item, dated now, for each participant row of the room still
   * at STATUS_INVITED. Status is read by its PROJECTION index and the JID by column name.
   */
  void addGroupItemTableEntriesForNonRespondingInvitees(String roomId)
  {
    MultiUserChat muc = mMUCs.get(roomId);
    if (muc != null)
    {
      ContentResolver cr = mContext.getContentResolver();
      Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, roomId);
      try(Cursor members = ManagedCursor.query(cr,
                                               uri,
                                               IMDBDefinition.ParticipantsTable.PROJECTION))
      {
        while ((members != null) && (members.moveToNext()))
        {
          int status = members.getInt(IMDBDefinition.ParticipantsTable.COL_STATUS);
          if (status == IMDBDefinition.ParticipantsTable.STATUS_INVITED)
          {
            Date date = new Date();
            String participantJid = members.getString(members.getColumnIndex("remote_bare_jid_id"));
            addGroupItem(mContext, participantJid, null, muc.getSubject(), muc, IMDBDefinition.GroupItemTable.UNABLE_TO_ADD_PARTICIPANT, date, null);
          }
        }
      }
    }
  }

  /**
   * Updates participant rows across all rooms whose status_id column equals 1, setting them to
   * STATUS_INVITED_DID_NOT_RESPOND.
   */
  private void setStatusForNonRespondingInvitees()
  {
    ContentValues values = new ContentValues(1);
    values.put("status_id", IMDBDefinition.ParticipantsTable.STATUS_INVITED_DID_NOT_RESPOND);
    mContext.getContentResolver().update(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, values, "status_id=1", null);
  }

  /**
   * Returns the room's participant JIDs in cursor order. The list is empty, never null, when there
   * are no rows or no cursor.
   */
  public static List<String> getParticipantTableJids(Context context, String roomId)
  {
    List<String> memberTableList = new ArrayList<String>();
    ContentResolver cr = context.getContentResolver();
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, roomId);
    Cursor members = ManagedCursor.query(cr, uri, null);

    if (members != null)
    {
      while (members.moveToNext())
      {
        String occupant = members.getString(members.getColumnIndex("remote_bare_jid_id"));
        memberTableList.add(occupant);
      }
      members.close();
    }

    return memberTableList;
  }

  public boolean isParticipantInParticipantsTable(MultiUserChat muc, String occupant)
  {
    return isParticipantInParticipantsTable(mContext, muc.getRoom(), occupant);
  }

  /**
   * Queries the room/JID URI and reports whether any row came back; a null cursor gives false.
   */
  public static boolean isParticipantInParticipantsTable(Context context, String roomId, String jid)
  {
    checkBareJid(jid);
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, roomId);
    uri = Uri.withAppendedPath(uri, jid);
    Cursor cursor = ManagedCursor.query(context.getContentResolver(), uri, null);
    boolean inTable = false;
    if (cursor != null)
    {
      inTable = cursor.moveToFirst();
      cursor.close();
    }

    return inTable;
  }

  /**
   * Existing rows get a status update, which is skipped if the status is unchanged; new rows are
   * inserted with the room, the JID and the status.
   */
  private void addParticipantToParticipantsTable(MultiUserChat muc, String occupant, int status)
  {
    checkBareJid(occupant);
    if (isParticipantInParticipantsTable(muc, occupant))
    {
      updateMucParticipantStatus(muc, occupant, status);
    }
    else
    {
      sLog.i("addParticipantToParticipantsTable - adding ", occupant, " to ", muc.getRoom(), " with status ", status);
      ContentValues values = new ContentValues(3);
      values.put("group_chat_id", muc.getRoom());
      values.put("remote_bare_jid_id", occupant);
      values.put("status_id", status);
      mContext.getContentResolver().insert(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, values);
    }
  }

  private void removeParticipantFromParticipantsTable(MultiUserChat muc, String occupant)
  {
    sLog.i("removeParticipantFromParticipantsTable - removing ", occupant, " from ", muc.getRoom());
    checkBareJid(occupant);

    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, muc.getRoom());
    uri = Uri.withAppendedPath(uri, occupant);
    mContext.getContentResolver().delete(uri, null, null);
  }

  /**
   * STATUS_NONE when the participant has no row or the query returns no cursor.
   */
  private int getParticipantStatus(MultiUserChat muc, String occupant)
  {
    int status = IMDBDefinition.ParticipantsTable.STATUS_NONE;
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, muc.getRoom());
    uri = Uri.withAppendedPath(uri, occupant);
    Cursor cursor = ManagedCursor.query(mContext.getContentResolver(), uri, null);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        status = cursor.getInt(cursor.getColumnIndex("status_id"));
      }
      cursor.close();
    }

    return status;
  }

  /**
   * Reads first so that an unchanged status causes no write.
   */
  private void updateMucParticipantStatus(MultiUserChat muc, String occupant, int status)
  {
    if (getParticipantStatus(muc, occupant) == status)
    {
      return;
    }

    sLog.i("updateMucParticipantStatus - setting ", occupant, " in ", muc.getRoom(), " to ", status);
    checkBareJid(occupant);
    ContentValues values = new ContentValues(1);
    values.put("status_id", status);

    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, muc.getRoom());
    uri = Uri.withAppendedPath(uri, occupant);
    mContext.getContentResolver().update(uri, values, null, null);
  }

  /**
   * Generates names with the room prefix plus eight random characters, made full with the first
   * MUC service. It checks each name against the server, at most ten tries, and uses the last name
   * generated. It returns null only when no service name is found. Create and configuration
   * failures are logged and the flow continues. Then it sets the subject on the server, records
   * YOU_CREATED_CHAT, tracks the room as STATUS_CREATED with a roster entry, and announces
   * "created". Listeners are attached later by inviteParticipantsToRoom.
   */
  public MultiUserChat createRoom(String subject)
  {
    String jid = mConnection.getUser();

    // A duplicate room name can be chosen.  Generate a new name if this occurs.
    String roomName;
    MultiUserChat muc = null;
    int count = 0;
    do
    {
      roomName = getCanonicalRoomName(CHATROOM_ID_PREFIX + StringUtils.randomString(8));

      if (roomName == null)
      {
        sLog.d("createRoom - no room name!");
        return null;
      }
      else if (roomDoesNotExistAtServer(roomName))
      {
        sLog.d("Room doesn't exist so name is valid: ", roomName);
        break;
      }
    } while (++count < 10);

    muc = new MultiUserChat(mConnection, roomName);

    try
    {
      muc.create(jid);
    }
    catch (XMPPException e)
    {
      sLog.exception("createRoom: " + roomName + " - create exception", e);
    }

    try
    {
      // Under the multi-user chat standard, submitting an empty form accepts the server's default
      // configuration, which unlocks the newly created room.
      muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
    }
    catch (XMPPException e)
    {
      sLog.exception("createRoom: " + roomName + " - sendConfigurationForm exception", e);
    }

    setSubject(muc, subject);

    String roomJid = muc.getRoom();
    sLog.i("createRoom - setting subject for room ", roomJid,  " to ", subject);
    addGroupItem(IMUtils.bareJid(jid), subject, muc, IMDBDefinition.GroupItemTable.YOU_CREATED_CHAT, new Date());
    addNewMuc(muc, true, subject, true);
    sendGroupMembershipMessage(muc, IMUtils.bareJid(mConnection.getUser()), GroupMembershipMessageType.created);

    return muc;
  }

  /**
   * A room that is not joined is logged but still processed. Listeners are attached here, since
   * createRoom does not attach them. Every invitee is stored as STATUS_INVITED before any
   * invitation is sent.
   */
  public void inviteParticipantsToRoom(MultiUserChat muc, String[] invitees)
  {
    if (!muc.isJoined())
    {
      sLog.e("inviteParticipantsToRoom - not joined to: ", muc.getRoom());
    }

    addListeners(muc);

    // Add occupants to table with the invited status
    for (String occupant : invitees)
    {
      addParticipantToParticipantsTable(muc, occupant, IMDBDefinition.ParticipantsTable.STATUS_INVITED);
    }

    // Send invitations
    for (String occupant : invitees)
    {
      invite(muc, occupant);
    }
  }

  /**
   * True unless the server returns room info. Any XMPPException, such as the error for a room that
   * does not exist, counts as the name being free.
   */
  boolean roomDoesNotExistAtServer(String roomName)
  {
    boolean unique = true;
    try
    {
      RoomInfo info = MultiUserChat.getRoomInfo(mConnection, roomName);
      if (info != null)
      {
        unique = false;
      }
    }
    catch (XMPPException e)
    {
      sLog.d("No existing chat room found for: " + roomName, e);
    }
    return unique;
  }

  /**
   * Forwards the room's invitation date to the membership manager.
   */
  public void invitationDateReceived(String roomJid, Date date)
  {
    mGroupMembershipManager.chatRoomDateReceived(roomJid, date);
  }

  public void archiveQueryComplete()
  {
    mGroupMembershipManager.archiveQueryComplete();
  }

  public void archiveSupported(boolean supported)
  {
    mGroupMembershipManager.setArchiveSupported(supported);
  }

  /**
   * A name with '@' after its first character is returned unchanged. Otherwise the first MUC
   * service from discovery is appended, so "chatroom-Ab3dE9fQ" with service "svc" becomes
   * "chatroom-Ab3dE9fQ@svc". Null results when discovery fails or finds no service.
   */
  private String getCanonicalRoomName(String roomName)
  {
    if (roomName.indexOf('@') > 0)
    {
      // Already filled
      return roomName;
    }

    // Work out what service to use
    try
    {
      Iterator<String> iterator = MultiUserChat.getServiceNames(mConnection).iterator();
      if (iterator.hasNext())
      {
        return roomName + "@" + iterator.next();
      }
      else // fail if no service
      {
        sLog.e("getCanonicalRoomName - " + roomName + " no service!");
        return null;
      }
    }
    catch (XMPPException e)
    {
      sLog.exception("getCanonicalRoomName - failed to get service names", e);
    }

    return null;
  }

  /**
   * Only logs. Null, empty and bare JIDs pass silently, and a full JID is reported but not
   * rejected.
   */
  private static void checkBareJid(String jid)
  {
    if (jid != null && jid.length() != 0 && !IMUtils.bareJid(jid).equals(jid))
    {
      sLog.e("Jid not bare : " + jid);
    }
  }

  /**
   * Grants ownership first, because ownership is what joinRoom checks for membership. It then
   * sends both a mediated and a direct invitation and announces "joined" to the room. A failed
   * grant is logged and the invitations are still sent.
   */
  private void invite(MultiUserChat muc, String otherPartyJid)
  {
    sLog.i("Inviting ", otherPartyJid, " to ", muc.getRoom());
    checkBareJid(otherPartyJid);

    try
    {
      muc.grantOwnership(otherPartyJid);
    }
    catch (XMPPException e)
    {
      sLog.exception("invite - exception", e);
    }

    muc.invite(otherPartyJid, "");
    muc.inviteDirectly(otherPartyJid);
    sendGroupMembershipMessage(muc, otherPartyJid, GroupMembershipMessageType.joined);
  }

  /**
   * The body is a fixed accession prefix followed by "JID=<jid>&Action=<enum name>", e.g.
   * "JID=bob@host&Action=joined". Send failures are logged only.
   */
  private void sendGroupMembershipMessage(MultiUserChat muc, String otherPartyJid, GroupMembershipMessageType type)
  {
    try
    {
      Message groupMessage = muc.createMessage();
      groupMessage.setBody("groupmembership.accession.cysadex.com:JID=" + otherPartyJid + "&Action=" + type);
      muc.sendMessage(groupMessage);
    }
    catch (XMPPException e)
    {
      sLog.e("Error sending group membership message", e);
    }
  }

  /**
   * Returns false if either call throws; when revocation throws, leave is not attempted. The JID
   * passed is the full connection user as returned by getUser.
   */
  private boolean revokeOwnershipAndLeave(MultiUserChat muc)
  {
    // Revoke ownership and leave
    boolean success = true;

    String jid = mConnection.getUser();
    try
    {
      sLog.i("Revoke ownership for ", muc.getRoom(), " ", jid);
      muc.revokeOwnership(jid);
      muc.leave();
    }
    catch (XMPPException e)
    {
      sLog.exception("Exception while revoking ownership and leaving " + muc.getRoom(), e);
      success = false;
    }

    return success;
  }

  /**
   * Reads the status first because leaveRoom resets it to NOT_JOINED. Only an active room
   * announces "left". The room's row is deleted whatever leaveRoom returns.
   */
  public void deleteRoom(String roomId)
  {
    // Get the current status of the room before we leave it
    boolean isActive = isGroupChatActive(mContext, roomId);
    sLog.i("Delete room ", roomId, " is active ", isActive);

    // Discard the call result, as we will delete the listing for the room anyway
    leaveRoom(roomId, isActive);

    // Finally remove it from our local database
    Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, roomId);
    mContext.getContentResolver().delete(uri, null, null);
  }

  /**
   * An untracked conversation ID yields a null muc and so returns false.
   */
  public boolean setGroupChatSubject(String conversationId, String newName)
  {
    return setSubject(mMUCs.get(conversationId), newName);
  }

  /**
   * True only when changeSubject returned without throwing. The stored subject is not written
   * here; it changes when the subject listener calls recordSubjectChange.
   */
  public boolean setSubject(MultiUserChat muc, String subject)
  {
    try
    {
      if (muc != null)
      {
        muc.changeSubject(subject);
        return true;
      }
    }
    catch (XMPPException e)
    {
      sLog.exception("muc.changeSubject() failed", e);
    }
    return false;
  }


  /**
   * A tracked room is optionally announced as left, then left in full with a YOU_LEFT item. An
   * untracked room is only marked NOT_JOINED and the method returns false.
   */
  public boolean leaveRoom(String roomId, boolean leftMessage)
  {
    MultiUserChat muc = mMUCs.get(roomId);
    if (muc != null)
    {
      sLog.i("leaveRoom for ", roomId);
      if (leftMessage)
      {
        sendGroupMembershipMessage(muc, IMUtils.bareJid(mConnection.getUser()), GroupMembershipMessageType.left);
      }
      return leaveRoom(muc, false, true);
    }
    else
    {
      sLog.i("leaveRoom for ", roomId, ", not in room");
      setGroupChatStatus(roomId, IMDBDefinition.GroupChatTable.STATUS_NOT_JOINED);
      return false;
    }
  }

  /**
   * True when the roster has no entry for the room or the entry was removed; false when removal
   * threw.
   */
  private boolean removeRoomFromRoster(String room)
  {
    boolean rosterRemoved = true;

    try
    {
      RosterEntry rosterEntry = mConnection.getRoster().getEntry(room);
      if (rosterEntry != null)
      {
        sLog.i("Remove ", room, " from roster");
        mConnection.getRoster().removeEntry(rosterEntry);
      }
    }
    catch (XMPPException e)
    {
      sLog.exception("Failed to remove " + room + " from roster", e);
      rosterRemoved = false;
    }

    return rosterRemoved;
  }

  /**
   * Synchronized on the muc, so a ban callback and a user-driven leave on the same object run one
   * after the other. Rooms already NOT_JOINED skip all server and database work. If roster removal
   * fails, listeners are restored and status is unchanged. discardMessage set means the server
   * already removed us, so destroy and revoke are skipped and UNKNOWN_BANNED_YOU is recorded when
   * done is true. The room is dropped from mMUCs in every case. The result is true only after a
   * successful revoke-and-leave.
   */
  private boolean leaveRoom(MultiUserChat muc, boolean discardMessage, boolean done)
  {
    boolean left = false;

    synchronized (muc)
    {
      sLog.i("Begin synchronized leaveRoom for ", muc.getRoom());
      if (getGroupChatStatus(muc) != IMDBDefinition.GroupChatTable.STATUS_NOT_JOINED)
      {
        // Remove listeners before removing the MUC from the roster, so that callbacks
        // triggered by the roster removal are not processed.
        removeListeners(muc);

        boolean rosterRemoved = removeRoomFromRoster(muc.getRoom());

        if (!rosterRemoved)
        {
          // Since we're not actually going to leave this room, add our listeners back
          // again
          addListeners(muc);
        }
        else
        {
          String ourJid = IMUtils.bareJid(mConnection.getUser());

          // If we've been removed from the room, we don't need to do anything else
          if (!discardMessage)
          {
            // If we are the last owner, then destroy the room, else revoke our ownership
            List<String> ownerList = getOwnerJids(muc);

            // If we couldn't get the list of owners, don't try and leave
            // the chat room.
            if (ownerList != null)
            {
              // Example: owners [] or [me] destroy the room, and a failed destroy falls back to
              // revoke-and-leave. Owners [me, bob] revoke our ownership and leave, keeping the
              // room for bob.
              if (ownerList.isEmpty() || (ownerList.size() == 1 && ownerList.get(0).equals(ourJid)))
              {
                try
                {
                  muc.destroy(null, null);
                }
                catch (Exception e)
                {
                  revokeOwnershipAndLeave(muc);
                }
              }
              else
              {
                left = revokeOwnershipAndLeave(muc);
              }
            }
          }

          // Put group left item into the group item list
          if (done)
          {
            addGroupItem(ourJid, null,
                         muc,
                         discardMessage ? IMDBDefinition.GroupItemTable.UNKNOWN_BANNED_YOU : IMDBDefinition.GroupItemTable.YOU_LEFT,
                         new Date());
          }
          setGroupChatStatus(muc, IMDBDefinition.GroupChatTable.STATUS_NOT_JOINED);
        }
      }
      sLog.i("End synchronized leaveRoom for ", muc.getRoom());
    }
    sLog.i("Stop tracking muc: ", muc.getRoom(), ", ", muc);
    mMUCs.remove(muc.getRoom());

    return left;
  }

  /**
   * Collects owner JIDs, skipping null or empty ones. It returns null on any XMPPException, with
   * 404 (Not Found) meaning the room is gone at the server. Callers treat null as "not an owner".
   */
  private List<String> getOwnerJids(MultiUserChat muc)
  {
    List<String> ownerListJid = new ArrayList<String>();

    try
    {
      Collection<Affiliate> ownerList = muc.getOwners();
      if (ownerList != null)
      {
        Iterator<Affiliate> iterator = ownerList.iterator();
        while (iterator.hasNext())
        {
          String ownerJid = iterator.next().getJid();
          if (ownerJid != null && !ownerJid.isEmpty())
          {
            ownerListJid.add(ownerJid);
          }
        }
      }
      sLog.i("Chatroom ", muc.getRoom(), " has owners: ", ownerListJid);
    }
    catch (XMPPException e)
    {
      XMPPError error = e.getXMPPError();

      if ((error != null) && (error.getCode() == 404) /* Not Found */)
      {
        sLog.e("Failed to get list of owner JIDs for chatroom that does not exist at the server: ",
               muc.getRoom());
      }
      else
      {
        sLog.exception("Failed to get list of owner JIDs for chatroom " + muc.getRoom(), e);
      }

      ownerListJid = null;
    }

    return ownerListJid;
  }

  /**
   * Every Message packet from the room goes to the IM processor wrapped in a ChatHolder for this
   * room; other packet types are logged and dropped.
   */
  private class MucMessageListener implements PacketListener
  {
    final MultiUserChat muc;

    MucMessageListener(MultiUserChat muc)
    {
      this.muc = muc;
    }

    @Override
    public void processPacket(Packet packet)
    {
      if(!(packet instanceof Message))
      {
        sLog.i("Ignoring multi-user chat packet as not message");
      }
      else
      {
        Message xmppMessage = (Message) packet;
        mImProcessor.processMessage(new ChatHolder(muc), xmppMessage);
      }
    }
  }

  /**
   * Only a ban is acted on. The room is left as banned, so no destroy or revoke is attempted, and
   * with done false no item is written. Every other callback is a no-op.
   */
  private class MucUserStatusListener implements UserStatusListener
  {
    final MultiUserChat mMuc;

    MucUserStatusListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void kicked(String actor, String reason) {}

    @Override
    public void voiceGranted() {}

    @Override
    public void voiceRevoked() {}

    @Override
    public void membershipGranted() {}

    @Override
    public void membershipRevoked() {}

    @Override
    public void moderatorGranted() {}

    @Override
    public void moderatorRevoked() {}

    @Override
    public void ownershipGranted() {}

    @Override
    public void ownershipRevoked() {}

    @Override
    public void adminGranted() {}

    @Override
    public void adminRevoked() {}

    @Override
    public void banned(String actor, String reason)
    {
      sLog.i("Banned from ", mMuc);

      // If banned then leave the room, recording that we were removed.
      leaveRoom(mMuc, true, false);
    }
  }

  /**
   * Ownership granted and joined both run the in-room path with the current time; ownership
   * revoked forces removal from the participants table. The other callbacks only log or do
   * nothing.
   */
  private class MucParticipantStatusListener implements ParticipantStatusListener
  {
    final MultiUserChat mMuc;

    MucParticipantStatusListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void nicknameChanged(String participant, String newNickname) {}

    @Override
    public void kicked(String participant, String actor, String reason) {}

    @Override
    public void ownershipGranted(String occupant)
    {
      // The two IMUtils calls turn the occupant string into the form compared against our bare JID
      // and the participants table.
      String jid = IMUtils.bareResource(occupant);
      jid = IMUtils.bareJid(jid);
      sLog.i("MemberListener - ownershipGranted for occupant - ", jid);
      handleParticipantInRoom(mMuc, jid, new Date());
    }

    @Override
    public void ownershipRevoked(String occupant)
    {
      String jid = IMUtils.bareResource(occupant);
      jid = IMUtils.bareJid(jid);
      sLog.i("MemberListener - ownershipRevoked for occupant - ", jid);
      handleParticipantNotInRoom(mMuc, jid, true);
    }

    @Override
    public void membershipGranted(String participant)
    {
    }

    @Override
    public void membershipRevoked(String participant)
    {
    }

    @Override
    public void moderatorGranted(String participant)
    {
    }

    @Override
    public void moderatorRevoked(String participant)
    {
    }

    @Override
    public void voiceGranted(String participant)
    {
    }

    @Override
    public void voiceRevoked(String participant)
    {
    }

    @Override
    public void joined(String occupant)
    {
      String jid = IMUtils.bareResource(occupant);
      jid = IMUtils.bareJid(jid);
      sLog.i("MemberListener - joined for occupant - ", jid);
      handleParticipantInRoom(mMuc, jid, new Date());
    }

    @Override
    public void left(String participant)
    {
      sLog.i("MemberListener - left participant - ", participant);
    }

    @Override
    public void banned(String occupant, String actor, String reason)
    {
      sLog.i("MemberListener - banned participant - ", occupant);
    }

    @Override
    public void adminGranted(String participant)
    {
      sLog.i("MemberListener - admin granted participant - ", participant);
    }

    @Override
    public void adminRevoked(String participant)
    {
      sLog.i("MemberListener - adminRevoked participant - ", participant);
    }
  }

  /**
   * A decline deletes the invitee's participant row, shows a short toast naming the invitee and
   * revokes membership, logging any failure of the last step.
   */
  private class MucInvitationRejectionListener implements InvitationRejectionListener
  {
    private final MultiUserChat mMuc;

    public MucInvitationRejectionListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void invitationDeclined(String invitee, String reason)
    {
      sLog.i("invitationDeclined by ", invitee, " reason ", reason);
      Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, mMuc.getRoom());
      uri = Uri.withAppendedPath(uri, invitee);

      mContext.getContentResolver().delete(uri, null, null);
      mToaster.showToast(ResourceVariants.get(R.string.im_participant_rejected_invite), invitee, 0, 0, Toast.LENGTH_SHORT);

      try
      {
        mMuc.revokeMembership(invitee);
      }
      catch (XMPPException e)
      {
        sLog.exception("muc.revokeMembership() failed", e);
      }
    }
  }

  /**
   * The sender is passed through bareResource before recording. Exceptions are caught so that none
   * propagate back into the library's listener dispatch.
   */
  private class MucSubjectUpdatedListener implements SubjectUpdatedListener
  {
    private final MultiUserChat mMuc;

    public MucSubjectUpdatedListener(MultiUserChat muc)
    {
      mMuc = muc;
    }

    @Override
    public void subjectUpdated(String subject, String from)
    {
      String by = IMUtils.bareResource(from);

      try
      {
        recordSubjectChange(mMuc, by, subject);
      }
      catch (Exception e)
      {
        sLog.exception("subjectUpdated failed recordSubjectChange", e);
      }
    }
  }

  /**
   * The constant names are sent verbatim as the Action value of membership messages, so renaming
   * one changes what other clients receive.
   */
  public enum GroupMembershipMessageType
  {
    created,
    joined,
    left,
    banned
  }

  /**
   * Null when the conversation is not a tracked room.
   */
  public MultiUserChat getMUCForConversationId(String conversationId)
  {
    return mMUCs.get(conversationId);
  }

  /**
   * Refuses any JID that starts with our bare JID, which covers our full JID too. The order is
   * revoke ownership, announce "banned", then ban. An XMPPException re-invites the participant,
   * which grants ownership again. An IllegalStateException from these calls is caught outside. An
   * untracked room or any failure broadcasts the ban-failed intent carrying the participant name.
   */
  public void banParticipant(String conversationId, String participantJid, String participantName)
  {
    String ourJid = IMUtils.bareJid(mConnection.getUser());
    if (participantJid.startsWith(ourJid))
    {
      sLog.e("User has attempted to ban themselves from group chat.");
      return;
    }

    boolean banned = false;
    MultiUserChat muc = getMUCForConversationId(conversationId);
    sLog.i("Banning participant ", participantJid, " from ", muc);

    if (muc != null)
    {
      try
      {
        try
        {
          muc.revokeOwnership(participantJid);
          sendGroupMembershipMessage(muc, participantJid, GroupMembershipMessageType.banned);
          muc.banUser(participantJid, "");
          banned = true;
        }
        catch (XMPPException e)
        {
          sLog.e("Failed to ban member: ", e);
          invite(muc, participantJid); // Re-invite the participant since the ban failed
        }
      }
      catch (IllegalStateException e)
      {
        sLog.e("Failed to ban member: ", e);
      }
    }

    if (!banned)
    {
      Intent intent = new Intent("com.cysadex.cp.Gamma.imaction.SHOW_BAN_FAILED_ERROR").putExtra("participant name", participantName);
      mContext.sendBroadcast(intent);
    }
  }
}
