package com.cysadex.im;

import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;

/*
   Class to manage join status in chat rooms, enforcing the following rules:

   - If enhanced joining is not supported, join any chat room we receive from
     the roster immediately.
     Otherwise, continue below:

   - If we haven't yet received an archive date for a chat room, store the
     chat room and join it once a date is received, or once the archive query
     is complete.

   - If we have already received an archive date for a chat room, join
     immediately using this archive date.
*/

public class GroupMembershipManager
{
  private static final Logger sLog = new Logger(GroupMembershipManager.class);
  private final GroupChatManager mGroupChatManager;
  private XMPPConnection mConnection;
  private final Set<String> mChatRoomsToJoin = new HashSet<>();
  private final Map<String, Date> mDateToJoinChatRoom = new HashMap<>();
  private final Object mLock = new Object();
  private boolean mServerSupportsMAM;
  /**
   * This is always false, so enhancedJoiningSupported() is always false and every roster room is
   * joined at once with a null date.
   */
  private final boolean mBrandingSupportsEnhancedJoin;

  public GroupMembershipManager(GroupChatManager groupChatManager)
  {
    sLog.i("Created GroupMembershipManager");
    mGroupChatManager = groupChatManager;

    // Enhanced joining is disabled
    mBrandingSupportsEnhancedJoin = false;

    // By default assume the server supports MAM
    mServerSupportsMAM = true;
  }

  /**
   * Notification of whether the server supports the message archive.
   */
  public void setArchiveSupported(boolean supported)
  {
    sLog.d("Archive supported ", supported);
    List<String> chatUsersToJoin = null;
    // The pending rooms are copied and cleared under the lock, and joined outside it, so
    // joinRoomFromRoster never runs while mLock is held.
    synchronized(mLock) {
      mServerSupportsMAM = supported;
      // With no archive there will be no dates, so rooms still waiting are joined now without one.
      if (!enhancedJoiningSupported()) {
        chatUsersToJoin = new ArrayList<>(mChatRoomsToJoin);
        mChatRoomsToJoin.clear();
      }
    }
    if (chatUsersToJoin != null && !chatUsersToJoin.isEmpty()) {
      sLog.i("Joining some chat rooms ", chatUsersToJoin.size());
      for (String chatRoom : chatUsersToJoin) {
        joinChatRoom(chatRoom, null);
      }
    }
  }

  /**
   * Notification that we have finished querying the archive
   */
  public void archiveQueryComplete()
  {
    List<String> chatUsersToJoin;
    synchronized (mLock) {
      chatUsersToJoin = new ArrayList<>(mChatRoomsToJoin);
      mChatRoomsToJoin.clear();
    }
    if (!chatUsersToJoin.isEmpty()) {
      sLog.i("Archive query complete, joining ", chatUsersToJoin.size());
      for (String chatRoom : chatUsersToJoin) {
        joinChatRoom(chatRoom, null);
      }
    }
  }

  /**
   * Notification from the roster of a chat room
   */
  public void chatRoomReceivedFromRoster(String chatRoom)
  {
    sLog.d("Chat room received from roster ", chatRoom);
    if (enhancedJoiningSupported()) {
      Date date = null;
      boolean join = false;
      synchronized(mLock) {
        // Removing the date consumes it, so a second roster notification for the same room is
        // stored and waits for a new date.
        date = mDateToJoinChatRoom.remove(chatRoom);
        if (date == null) {
          sLog.d("Storing chatroom ", chatRoom);
          mChatRoomsToJoin.add(chatRoom);
        } else {
          sLog.d("Joining chatroom ", chatRoom, " with date ", date);
          join = true;
        }
      }
      if (join) {
        joinChatRoom(chatRoom, date);
      }
    } else {
      joinChatRoom(chatRoom, null);
    }
  }

  /**
   * Notification of the archive date for a given chat room.
   */
  public void chatRoomDateReceived(String chatRoom, Date date)
  {
    sLog.d("Chat room date received ", chatRoom, " date: ", date);
    if (enhancedJoiningSupported()) {
      boolean join;
      synchronized(mLock) {
        // remove() is true only if the roster already delivered this room; otherwise the date is
        // kept for later, and a newer date for the same room overwrites it.
        join = mChatRoomsToJoin.remove(chatRoom);
        if (!join) {
          mDateToJoinChatRoom.put(chatRoom, date);
        }
      }
      if (join) {
        joinChatRoom(chatRoom, date);
      }
    }
  }

  public void setConnection(XMPPConnection connection)
  {
    // If we have a new connection then clear the maps.
    synchronized(mLock) {
      sLog.i("setConnection was: ", mConnection, ", now: ", connection);
      // This is a reference comparison, so setting the same connection again keeps the pending
      // state. Archive support is assumed again because it is learned per connection.
      if (mConnection != connection) {
        sLog.i("Clearing maps on connection change; ",
               mChatRoomsToJoin.size(),
               " cleared");

        // We need to re-enable this on connection change
        mServerSupportsMAM = true;
        mChatRoomsToJoin.clear();
        mDateToJoinChatRoom.clear();
      }
      mConnection = connection;
    }
  }

  private void joinChatRoom(final String chatRoom, final Date date)
  {
    mGroupChatManager.joinRoomFromRoster(chatRoom, date);
  }

  private boolean enhancedJoiningSupported()
  {
    synchronized(mLock) {
      return mServerSupportsMAM && mBrandingSupportsEnhancedJoin;
    }
  }
}
