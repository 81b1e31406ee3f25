/*
 * Shows the trash folder of one mailbox on top of AbstractMessageListFragment, which loads rows
 * from getListCursor and passes them to onLoadFinished. The Empty button opens
 * ConfirmEmptyDialogFragment with this fragment as its target. Confirming calls emptyTrash, which
 * deletes every trash message, shows the inbox tab and finishes the parent activity. A local
 * broadcast receiver is registered in onCreate and unregistered in onDestroy. It shows a toast
 * when a restore fails and shows the progress indicator while trash work runs for this mailbox.
 * The Empty button is enabled only while the adapter holds rows, and this is checked again after
 * the service connects and after each load.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.WorkItem;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.interfaces.MessagesColumns;

/**
 * Displays a list of deleted Visual Voicemail messages. These are messages which have been deleted
 * by the user, but not permanently. The user can delete these messages entirely, restore them back
 * into the inbox, or empty the entire trash.
 */
public class DeletedItemsListFragment extends AbstractMessageListFragment
{
    private static final Logger sLog = new Logger(DeletedItemsListFragment.class);
    /**
     * Bundle key that onCreate looks for when restoring; the value it finds is only logged.
     */
    private static final String SYNC_TIME_KEY = "trashsynctime";
    private DeletedItemsBroadcastReceiver mReceiver;
    private TextView mEmptyButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only logged on first creation, so a rotation or other recreation does not count as
        // another trash open.
        if (savedInstanceState == null)
        {
            AnalyticsAgent.logEvent("VM open trash");
        }

        // Register for notifications about syncs etc.
        mReceiver = new DeletedItemsBroadcastReceiver();
        // Registered with the application context; onDestroy must unregister with the same
        // context, or the receiver outlives the fragment.
        mReceiver.register(mParent.getApplicationContext());

        if (savedInstanceState != null)
        {
            long syncTime = savedInstanceState.getLong(SYNC_TIME_KEY);

            sLog.d("restored last sync ", syncTime);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Show the relevant layout in our frame
        View emptyView = view.findViewById(R.id.trashEmpty);
        emptyView.setVisibility(View.VISIBLE);
        setShouldShowInitVM(false);

        // Set up the Empty button
        mEmptyButton = (TextView) view.findViewById(R.id.emptyButton);
        mEmptyButton.setOnClickListener(view1 -> {
            /* User has pressed empty button, pop up confirmation screen */
            sLog.user("Pressed empty button");

            // The transaction goes on the back stack, so pressing Back dismisses the dialog by
            // popping it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ConfirmEmptyDialogFragment dialog = ConfirmEmptyDialogFragment.newInstance();
            // The target fragment is how the static dialog class reaches emptyTrash on this
            // instance when the user confirms.
            dialog.setTargetFragment(DeletedItemsListFragment.this, 0);
            dialog.show(ft, ConfirmEmptyDialogFragment.TAG);
        });

        // Pull-to-refresh is turned off for the trash, and any spinner left showing is cleared.
        mSwipeRefresh.setEnabled(false);
        mSwipeRefresh.setRefreshing(false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The list view exists by this point, so it can be registered here; long presses then
        // build their menus through addContextMenuItems.
        registerForContextMenu(getListView());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        super.onServiceConnected(name, service);

        // The adapter may already hold rows once the service connects, so the Empty button state
        // is worked out again here as well as in onLoadFinished.
        setEmptyButtonEnabledness();
    }

    /**
     * Enable or disable the Empty button.
     */
    private void setEmptyButtonEnabledness()
    {
        // mEmptyButton stays null until onViewCreated, and a service connection or a finished load
        // can arrive before that.
        if (mEmptyButton != null)
        {
            // For example, a count of 0 disables the button, so the confirmation dialog cannot be
            // opened for an empty trash.
            if (mAdapter.getCount() == 0)
            {
                sLog.i("No deleted items - disabling empty button");
                mEmptyButton.setEnabled(false);
            }
            else
            {
                sLog.i("Have deleted items - enabling empty button");
                mEmptyButton.setEnabled(true);
            }
        }
    }

    @Override
    protected Cursor getListCursor()
    {
        return mMessageListInterface.getDeletedMessages(mMailboxId);
    }

    @Override
    /**
     * Populates the context menu for the message selected in the DeletedItemsList.
     *
     * @param menu Menu which the items are added to
     * @param actionMenuInfo Identifies the message which is selected
     * @param listContainsRecipient Whether or not the list displayed is a list of message recipients
     */
    protected void addContextMenuItems(ContextMenu menu, AdapterView.AdapterContextMenuInfo actionMenuInfo, boolean listContainsRecipient)
    {
        sLog.user("Show Deleted Messages context menu");

        // Items show in the order they are added; each maybe helper decides on its own whether its
        // item applies to the selected message.
        maybeAddCallBackMenuItem(menu, actionMenuInfo, listContainsRecipient);
        menu.add(Menu.NONE, MENU_DELETE_MESSAGE, Menu.NONE, getString(R.string.menu_delete_perm));
        maybeAddReplyMenuItem(menu, actionMenuInfo, listContainsRecipient);
        menu.add(Menu.NONE, MENU_RESTORE_MESSAGE, Menu.NONE, getString(R.string.menu_restore));
        maybeAddContactMenuItem(menu, actionMenuInfo, listContainsRecipient);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        /* Inflate the menu; this adds items to the action bar if it is present. */
        sLog.d("Creating menu bar");
        inflater.inflate(R.menu.deleted_list_menu, menu);
        FrontendUtils.tintMenuItems(getActivity(), menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // A missing interface counts as an empty list, so Restore all stays disabled until the
        // service is connected and the current folder has rows.
        boolean listNotEmpty = mMessageListInterface != null &&
                mMessageListInterface.getMessageList(mMailboxId, mFolder).getCount() != 0;

        menu.findItem(R.id.deleted_list_menu_restore_all).setEnabled(listNotEmpty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	   boolean returnValue = true;

	   switch (item.getItemId())
       {
	        case R.id.deleted_list_menu_restore_all:
	        {
	            sLog.user("Undeleting all messages");
	            mMessageListInterface.undeleteAllMsgs(mMailboxId);
	            // The loader manager needs the fragment to be attached; restarting loader 1
	            // queries again so the restored messages leave the list.
	            if (isAdded())
                {
                    // Reload the cursor
                    getLoaderManager().restartLoader(1, null, this);
                }
	            break;
	        }

	        default:
	        {
	            sLog.d("unknown menu item");
	            // Items this fragment does not handle go to the base class, and its result is
	            // returned.
	            returnValue = super.onOptionsItemSelected(item);
	        }
       }

	   return returnValue;
    }

    @Override
    protected void userDeleteMsg(long msgId) {
        // The base class calls this when the user deletes a message; it acts on this mailbox and
        // the current folder.
        mMessageListInterface.deleteMsg(mMailboxId, mFolder, msgId);
    }

    @Override
    public void onDestroy()
    {
        // Setting the field to null after unregistering means unregister runs at most once.
        if (mReceiver != null)
        {
            sLog.d("Activity finishing, unregister the receiver");
            mReceiver.unregister(mParent.getApplicationContext());
            mReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Folder 2 is the deleted items folder, the same folder that emptyTrash empties.
     */
    @Override
    protected int getFolder()
    {
        // Deleted items folder
        return MessagesColumns.FOLDER_TRASH;
    }

    private class DeletedItemsBroadcastReceiver extends AccessionMultiLocalBroadcastReceiver
    {
        @Override
        @NonNull
        protected IntentFilter getIntentFilter()
        {
            IntentFilter filter = new IntentFilter();

            // DOING_WORK carries work item category flags, and RESTORE_MESSAGE_FAILED carries a
            // string resource id for a toast.
            filter.addAction("com.cysadex.cp.Gamma.DOING_WORK");
            filter.addAction("com.cysadex.cp.Gamma.RESTORE_MESSAGE_FAILED");

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            // Restore failures are handled before the mailbox check, so their toast shows
            // whichever mailbox they came from.
            if (action.equals("com.cysadex.cp.Gamma.RESTORE_MESSAGE_FAILED"))
            {
                sLog.d("Received broadcast for restore message failed action");
                // The resid extra is a string resource id and is passed straight to the toaster.
                int msgId = extras.getInt("resid");
                mToaster.showToast(msgId, Toast.LENGTH_LONG);
            }
            else
            {
                sLog.d("Received broadcast - checking if for this mailbox");

                long mailboxId = extras.getLong("com.cysadex.cp.Gamma.MailboxId");
                // Broadcasts for other mailboxes are ignored.
                if (mailboxId == mMailboxId)
                {
                    sLog.d("Received intent for this mailbox");

                    if ("com.cysadex.cp.Gamma.DOING_WORK".equals(action))
                    {
                        sLog.d("Received intent saying we are processing a WorkItem for this mailbox");

                        // A comma separated flag list indexed by WorkItemCategories ordinal; for
                        // example, if TRASH were at ordinal 2, the value false,false,true would
                        // show the progress indicator.
                        String catArray =
                            extras.getString("com.cysadex.cp.Gamma.WorkItemCategories");
                        boolean[] trashDoingWork =
                            Strings.convertCommaSeparatedStringToBooleanArray(catArray);
                        mParent.setProgressBarIndeterminateVisibility(
                            trashDoingWork[WorkItem.WorkItemCategories.TRASH.ordinal()]);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        sLog.i("onLoadFinished ", loader.getId(), " size ", cursor.getCount());
        // The base class runs first so the adapter holds the new cursor before its count is
        // checked.
        super.onLoadFinished(loader, cursor);

        setEmptyButtonEnabledness();
    }

    @Override
    protected boolean needsSync(ContentValues values)
    {
        // Always sync the deleted folder - this ensures we refresh it regularly even when the main
        // imap folder hasn't changed.
        return true;
    }

    /**
     * Fragment that's displayed when the user initiates the emptying of the entire deleted items
     * list.
     * We must confirm the choice, because this permanently deletes the items.
     */
    public static class ConfirmEmptyDialogFragment extends AccessionDialogFragment
    {
        /**
         * Tag under which the Empty button handler shows this dialog.
         */
        private static final String TAG = "ConfirmEmptyDialog";

        public static ConfirmEmptyDialogFragment newInstance()
        {
            return new ConfirmEmptyDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            super.onCreateDialog(savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.deleted_items_empty_title);
            builder.setMessage(R.string.deleted_items_empty_text);

            // Cancel only logs; AlertDialog dismisses itself when either button is pressed.
            builder.setNegativeButton(R.string.deleted_items_empty_cancel,
                                      (DialogInterface dialog, int id) -> {
                                          sLog.user("Cancelled emptying trash");
                                      });

            // The cast relies on the target fragment set in the Empty button handler being a
            // DeletedItemsListFragment.
            builder.setPositiveButton(R.string.deleted_items_empty_confirm,
                                      (DialogInterface dialog, int id) -> {

                                          sLog.user("Confirmed deletion of emptying trash");
                                          ((DeletedItemsListFragment) getTargetFragment()).emptyTrash();
                                      });
            return builder.create();
        }
    }

    /**
     * The user has decided to empty the trash. Show the inbox tab and finish this activity.
     */
    private void emptyTrash()
    {
        sLog.d("Emptying trash");
        // Uses the same trash folder constant that getFolder returns for this list.
        mMessageListInterface.deleteAllMsgs(mMailboxId, MessagesColumns.FOLDER_TRASH);

        // Show the inbox tab
        PrimaryUIManager.showTab(
            mParent, TabEnum.INBOX, mMailboxId, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The parent activity finishes only after the inbox tab has been asked to come forward, so
        // the user lands on the inbox instead of an emptied trash.
        mParent.finish();
    }
}
