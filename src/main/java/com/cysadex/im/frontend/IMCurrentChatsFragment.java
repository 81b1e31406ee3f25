/*
 * Shows the list of current conversations. The constructor gives the base chats fragment the
 * chat-list content URI, the Query projection, a selection that drops rows with no date, and an
 * order that puts pending roster requests first and then the newest date. The private loader
 * queries in the background and passes the result through IMCurrentChatsCursor.create, which
 * merges a contact's conversations into one row and attaches recipient lists. The accessor
 * overrides then read that summary cursor by the Query column indices, and a logout receiver is
 * registered for the fragment's lifetime.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.log.Logger;

import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

public class IMCurrentChatsFragment extends IMChatsFragment {
  private static final Logger sLog = new Logger(IMCurrentChatsFragment.class);

  private IMLogoutReceiver mIMLogoutReceiver;

  public IMCurrentChatsFragment() {
    super(IMProvider.CHAT_LIST_CONTENT_URI,
          IMCurrentChatsCursor.Query.PROJECTION,
          IMCurrentChatsCursor.Query.SELECTION_WITH_DATE,
          null,
          IMCurrentChatsCursor.Query.ORDER_BY_DATE,
          R.menu.chats_menu,
          false);
  }

  @Override
  protected String[] getConversationIds(Cursor cursor) {
    // A row that merged several conversations of one contact holds their IDs joined by commas, so
    // "a,b" splits into {"a","b"}, while an unmerged row gives a one-element array.
    return TextUtils.split(cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_CONVERSATION_ID), ",");
  }

  @Override
  protected Integer getItemType(Cursor cursor) {
    return cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_ITEM_TABLE_TYPE);
  }

  @Override
  protected Integer getDirection(Cursor cursor)
  {
    return cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_DIR);
  }

  @Override
  protected Integer getFileTransferStatus(Cursor cursor)
  {
    return cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_FILE_STATUS);
  }

  @Override
  protected String getFileTransferFilename(Cursor cursor)
  {
    return cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_FILE_NAME);
  }

  @Override
  protected Integer getFileTransferSize(Cursor cursor)
  {
    return cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_FILE_SIZE);
  }


  @Override
  protected String[] getRemoteJids(Cursor cursor)
  {
    String conversationId = cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_CONVERSATION_ID);
    return IMSystemHolder.getIMSystem(mContext).jidsForConversationId(conversationId);
  }

  @Override
  protected IMRecipient[] getIMRecipients(Cursor cursor) {
    String conversationId = cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_CONVERSATION_ID);
    return IMSystemHolder.getIMSystem(mContext).recipientsForConversationId(conversationId);
  }

  @Override
  protected IMChatsCursorLoader createLoader() {
    return new IMCurrentChatsCursorLoader(mContext, mUri, mProjection, mSelection, mArgs, mSortOrder);
  }

  @Override
  public List<JidRosterEntry> getRecipients(Cursor cursor) {
    // The recipient lists attached by IMCurrentChatsCursor come back as the default augment, so
    // the cursor passed in must be an AugmentedCursor or the cast throws.
    return (List<JidRosterEntry>) ((AugmentedCursor) cursor).getDefaultAugment();
  }

  @Override
  protected boolean preventChat(Cursor cursor)
  {
    // The stored type integer is used as an index into RosterPacket.ItemType.values(), so it must
    // lie within that array; chat is prevented only when the date column is null and that item
    // type is none.
    RosterPacket.ItemType pcursorType = RosterPacket.ItemType.values()[cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_TYPE)];
    String pendingSubscription = cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_DATE);
    return (pendingSubscription == null) && (pcursorType == RosterPacket.ItemType.none);
  }

  @Override
  protected boolean isRosterRequest(Cursor cursor)
  {
    return (cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_ITEM_TABLE_TYPE) == IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST);
  }

  @Override
  protected String getNick(Cursor cursor)
  {
    return cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_NICK);
  }

  @Override
  protected boolean inRoster(Cursor cursor)
  {
    return !cursor.isNull((IMCurrentChatsCursor.Query.COL_INDEX_TYPE));
  }

  @Override
  protected RosterPacket.ItemType getType(Cursor cursor)
  {
    return RosterPacket.ItemType.values()[cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_TYPE)];
  }

  @Override
  protected Integer getCount(Cursor cursor)
  {
    // Both a null and a zero count come back as null, so 3 gives 3 but 0 gives null, and a caller
    // only ever sees a non-zero count.
    return cursor.isNull(IMCurrentChatsCursor.Query.COL_INDEX_COUNT) ?
      null : (cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_COUNT) == 0 ? null :
              cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_COUNT));
  }

  @Override
  protected CharSequence getText(Cursor cursor)
  {
    return cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_TEXT);
  }

  @Override
  protected Long getDeliveryReport(Cursor cursor)
  {
    return cursor.getLong(IMCurrentChatsCursor.Query.COL_INDEX_DELIVERY_REPORT);
  }

  @Override
  protected int getStatus(Cursor cursor)
  {
    return cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_STATUS);
  }

  @Override
  protected Long getDate(Cursor cursor)
  {
    return cursor.isNull(IMCurrentChatsCursor.Query.COL_INDEX_DATE) ? null : cursor.getLong(IMCurrentChatsCursor.Query.COL_INDEX_DATE);
  }

  @Override
  protected Integer getEdited(Cursor cursor)
  {
    return cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_EDITED);
  }

  @Override
  protected boolean getIsGroupChat(Cursor cursor) {
    // Compared by ordinal, matching how IMCurrentChatsCursor writes the summary type column.
    return (cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_CONVERSATION_SUMMARY_TYPE) ==
            IMConversationType.GROUP_CHAT.ordinal());
  }

  @Override
  protected boolean getIsGroupMms(Cursor cursor) {
    return (cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_CONVERSATION_SUMMARY_TYPE) ==
            IMConversationType.GROUP_MMS.ordinal());
  }

  @Override
  protected IMConversationType getConversationType(Cursor cursor) {
    // The column holds the ordinal written by IMCurrentChatsCursor, so values()[n] recovers the
    // same constant.
    return IMConversationType.values()[cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_CONVERSATION_SUMMARY_TYPE)];
  }

  @Override
  protected Long getContactId(Cursor cursor) {
    // Rows added without a single contact, such as roster requests, group chats or numbers with no
    // or several contacts, carry contact ID 0.
    return cursor.getLong(IMCurrentChatsCursor.Query.COL_INDEX_CONTACT_ID);
  }

  @Override
  protected Integer getPresenceLevel(Cursor cursor) {
    // The level is 0 for rows without a contact or whose roster entry has no presence.
    return cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_PRESENCE_LEVEL);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The receiver is registered with the application-wide local broadcast manager, and onDestroy
    // unregisters this same instance, so the two calls must stay paired.
    mIMLogoutReceiver = new IMLogoutReceiver(getActivity());

    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
        mIMLogoutReceiver, new IntentFilter("com.cysadex.cp.Gamma.im.action.LOGOUT"));

    sLog.user("View conversations");
    AnalyticsAgent.logEvent("IM view conversations");
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
        .unregisterReceiver(mIMLogoutReceiver);
    super.onDestroy();
  }

  private static class IMCurrentChatsCursorLoader
      extends IMChatsCursorLoader {

    /**
     * Both flags are written on the background load thread and read in onForceLoad on another
     * thread, hence volatile.
     */
    private volatile boolean mFirstLoadStarted = false;
    private volatile boolean mFirstLoadFinished = false;

    private final Context mContext;

    public IMCurrentChatsCursorLoader(Context context, Uri uri, String[] projection,
                         String selection, String[] selectionArgs, String sortOrder) {
      super(context, uri, projection, selection, selectionArgs, sortOrder);
      mContext = context;
    }

    @Override
    public Cursor loadInBackground() {
      sLog.i("Loading data for fragment");
      mFirstLoadStarted = true;

      long startItemsTime = System.currentTimeMillis();
      Cursor cursor = super.loadInBackground();
      if (cursor == null) {
        long delta = System.currentTimeMillis() - startItemsTime;
        sLog.e("Cursor was null from loadInBackground - took ", delta, " ms");
      }
      else {
        long finishItemsTime = System.currentTimeMillis();
        long deltaItems = finishItemsTime - startItemsTime;
        sLog.d("Loading current chats took ", deltaItems, " ms");

        // The raw cursor is kept inside the result, which registers observers on it and closes it
        // in its own close, so it must not be closed here.
        cursor = IMCurrentChatsCursor.create(mContext, cursor, mIMSystem);

        long finishContactsTime = System.currentTimeMillis();
        long deltaContacts = finishContactsTime - finishItemsTime;
        sLog.i("Loading data took ", deltaItems, " ms for chats, ", deltaContacts, " ms for contacts");
      }
      // Set even when the query returned null, so forced loads are accepted again after a failed
      // first load.
      mFirstLoadFinished = true;
      return cursor;
    }

    @Override
    public void onForceLoad() {
      // Suppress forced loads until the first load is finished so that multiple loads are not
      // initiated while the first load is still being processed.
      if (!mFirstLoadStarted || mFirstLoadFinished) {
        super.onForceLoad();
      }
    }

  }
}
