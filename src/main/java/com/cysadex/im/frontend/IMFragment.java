/*
 * Shows the items of one or more conversations, oldest first, through a CursorLoader. Conversation
 * details may arrive before or after the activity is created: if before, onActivityCreated starts
 * the loader; if after, setConversationDetails restarts it. The list only reads the database, and
 * every change (resend, delete, leave) is sent as an intent to AccessionService. The context menu
 * reads the row under it through the adapter's cursor, using the column positions fixed by
 * PROJECTION.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;

import java.util.Arrays;

/**
 * The history of one conversation: its messages, file transfers, contact requests and group
 * events, oldest first, with a context menu to resend or delete a message.
 */
public class IMFragment extends ListFragment
    implements TextSender.TextSenderPickerChangedListener, LoaderManager.LoaderCallbacks<Cursor>
{
  private static final Logger sLog = new Logger(IMFragment.class);

  /**
   * The columns IMAdapter reads by position. The order must not change.
   */
  static final String[] PROJECTION = new String[] {
    "_id",              // 0
    "text",             // 1
    "dir",              // 2
    "date",             // 3
    "delivery_state",   // 4
    "edited",           // 5
    "type",             // 6
    "remote_jid",       // 7
    "delivery_report",  // 8
    "conversation_id",  // 9
    "type_id",          // 10
    "subject",          // 11
    "object_jid",       // 12
    "nick"              // 13
  };

  /**
   * Menu ids start at Menu.FIRST, and onContextItemSelected uses them to tell its own items from
   * those of other fragments.
   */
  private static final int MENU_RESEND = Menu.FIRST;
  private static final int MENU_DELETE = Menu.FIRST + 1;

  private IMAdapter mAdapter;
  private IMConversationType mConversationType;
  private String mJid;
  private IMRecipient[] mRecipients;
  private String[] mConversationIds;

  /**
   * Sends DELETE_CONVERSATION for the conversations.
   */
  public static void deleteConversation(Activity activity, String[] conversationIds)
  {
    // Static, so any screen holding an activity can delete conversations without this fragment.
    sLog.user("Delete conversation(s) ", Arrays.toString(conversationIds));
    activity.startService(new Intent(activity, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.im.action.DELETE_CONVERSATION")
                            .putExtra("conversation ids", conversationIds));
  }

  /**
   * Sends LEAVE_GROUP_CHAT for the group chat.
   */
  public static void leaveConversation(Activity activity, String conversationId)
  {
    sLog.user("Leave conversation ", conversationId);
    activity.startService(new Intent(activity, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.im.action.LEAVE_GROUP_CHAT")
                            .putExtra("conversation id", conversationId));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    mAdapter = new IMAdapter(getActivity(), this);
    setListAdapter(mAdapter);
    ListView listView = getListView();
    // Stacking from the bottom with TRANSCRIPT_MODE_NORMAL opens the list at the newest item. New
    // rows scroll into view only while the user is already at the bottom.
    listView.setStackFromBottom(true);
    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    registerForContextMenu(listView);
    // Starts the loader only if setConversationDetails has already run; otherwise that call starts
    // it later.
    if (mConversationIds != null)
    {
      LoaderManager.getInstance(this).initLoader(0, null, this);
    }
  }

  public void setConversationDetails(IMConversationType conversationType,
                                     String jid,
                                     IMRecipient[] recipients,
                                     String[] conversationIds)
  {
    sLog.d("setConversationDetails ", conversationType, " ", Arrays.toString(conversationIds));
    mConversationType = conversationType;
    mJid = jid;
    mRecipients = recipients;
    mConversationIds = conversationIds;
    // Restarting builds a new query for the changed ids. It is skipped before onActivityCreated,
    // since the adapter does not exist yet and that method will start the loader.
    if (mAdapter != null)
    {
      LoaderManager.getInstance(this).restartLoader(0, null, this);
    }
  }

  @Override
  public void onPickerChanged(boolean pickingJid)
  {
    // The rows show whether each message went as chat or SMS, so redraw them against the new choice.
    sLog.d("Picker changed, picking JID: ", pickingJid);
    if (mAdapter != null)
    {
      mAdapter.notifyDataSetChanged();
    }
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // The ids are joined with commas, e.g. {"a", "b"} becomes "a,b". Rows with the same date keep
    // their insertion order through the _id tie-break.
    return new CursorLoader(getActivity(),
                            IMUtils.getChatUriForConversationView(TextUtils.join(",", mConversationIds)),
                            PROJECTION,
                            null,
                            null,
                            "date ASC, _id ASC");
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
  {
    // swapCursor does not close the old cursor, because the loader owns and closes the cursors it
    // delivers.
    mAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader)
  {
    mAdapter.swapCursor(null);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    Cursor cursor = cursorFor(menuInfo);
    if (cursor == null)
    {
      return;
    }
    // Column 6 is the item type, 2 the direction and 8 the delivery report, per PROJECTION.
    int type = cursor.getInt(6);
    // Group events and contact requests are not messages of their own.
    if (type == IMDBDefinition.ItemTable.TYPE_GROUP_ITEM_TABLE_ENTRY ||
        type == IMDBDefinition.ItemTable.TYPE_ROSTER_REQUEST)
    {
      return;
    }
    // An outgoing item whose delivery report holds any value other than NONE gets a resend entry,
    // except for file transfers. Delete is offered for every other message type.
    boolean failedOutgoing = cursor.getInt(2) == IMDBDefinition.ItemTable.DIRECTION_SENT &&
        cursor.getInt(8) != IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue();
    if (failedOutgoing && type != IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER)
    {
      menu.add(Menu.NONE, MENU_RESEND, Menu.NONE, R.string.im_resend_message);
    }
    menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.im_delete_message);
    // Cleared again in onContextItemSelected once one of these items is chosen.
    mAdapter.setContextMenuShowing(true);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Cursor cursor = cursorFor(item.getMenuInfo());
    // Items that are not ours, or whose row cannot be found, go to the default handling.
    if (cursor == null || (item.getItemId() != MENU_RESEND && item.getItemId() != MENU_DELETE))
    {
      return super.onContextItemSelected(item);
    }
    // Column 0 is the message id and column 9 its conversation id; the id is needed because this
    // fragment may show several conversations.
    long messageId = cursor.getLong(0);
    String conversationId = cursor.getString(9);
    Intent intent = new Intent(getActivity(), AccessionService.class)
      .putExtra("conversation id", conversationId)
      .putExtra("message id", messageId);

    if (item.getItemId() == MENU_RESEND)
    {
      sLog.user("Resend message ", messageId);
      intent.setAction("com.cysadex.cp.Gamma.im.action.RESEND_MESSAGE");
    }
    else
    {
      sLog.user("Delete message ", messageId);
      // The delete intent also carries the message's attachment row id, or 0 when it has none.
      intent.setAction("com.cysadex.cp.Gamma.im.action.DELETE_MESSAGE")
            .putExtra("file transfer id", fileTransferIdFor(messageId));
    }
    getActivity().startService(intent);
    mAdapter.setContextMenuShowing(false);
    return true;
  }

  private Cursor cursorFor(ContextMenu.ContextMenuInfo menuInfo)
  {
    if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo) || mAdapter == null)
    {
      return null;
    }
    // CursorAdapter.getItem returns the adapter's cursor moved to the pressed row.
    return (Cursor) mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
  }

  /**
   * The attachment row of the message's file transfer, or 0 for none.
   */
  private long fileTransferIdFor(long messageId)
  {
    // try-with-resources closes the cursor and skips close when the query returned null.
    try (Cursor c = ManagedCursor.query(getActivity().getContentResolver(),
                                        IMUtils.getAttachmentUriForIm(messageId),
                                        new String[] { "_id" }))
    {
      return (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
    }
  }
}
