package com.cysadex.calllog.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.calllog.CallListInterface;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.common.frontend.AccessionProgressDialog;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInSwipeRefreshListFragment;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.CallListEntry;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.meeting.frontend.AccessionMeetingHelper;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the call log for one mailbox through loader id 0, the only loader used here. Rows are
 * fetched a page at a time as the user scrolls. Reloads are requested by setting mOutOfDate and
 * only run while resumed with no load in flight.
 */
public class CallLogFragment extends LoggedInSwipeRefreshListFragment implements
                                                          LoaderManager.LoaderCallbacks<List<CallListEntry>>,
                                                          ContactsChangeListener,
                                                          PresenceChangeListener,
                                                          SwipeRefreshLayout.OnRefreshListener
{
  // Call log classes
  private CallListChangedReceiver mCallListChangedReceiver;
  private CallListInterface mCallListInterface;
  private CallHelper mCallHelper;
  private static final Logger sLog = new Logger(CallLogFragment.class);
  private static final int REQUEST_CODE_MAKE_CALL = 1;
  private int mMakeCallCorrelator;
  // list of call history
  private CallLogAdapter mAdapter;
  // Have performed init
  private boolean mLoadedOnce;
  // Have finished loading data (ready to show data)
  private boolean mLoaded;
  private NumberContactImageLoader mContactImageLoader;
  private ContactsChangeReceiver mContactsChangeReceiver;
  private PasswordExpirationHelper mPasswordExpirationHelper;
  // The very bottom of the call log will contain a "loading..." view
  // indicating when we are waiting for more call history to be loaded.
  // When the user scrolls to the very bottom, and we are expecting more history
  // to be loaded, we will display the loading indicator.
  private View mLoadingView;
  private View mLoadingTextView;
  /**
   * Page size. Each time the user reaches the bottom, the limit grows by this much, e.g. 20 → 40 →
   * 60.
   */
  private static final int MORE_ITEMS_TO_FETCH_EACH_TIME = 20;
  /**
   * Becomes Integer.MAX_VALUE once a load returns fewer rows than asked for. After that, every
   * reload fetches the whole log.
   */
  private int mMaxNumberToLoad = MORE_ITEMS_TO_FETCH_EACH_TIME;
  // First visible position, saved so the scroll position can be restored
  private int mFirstVisibleItemPosition;
  // Indicates whether there is any more call log to load or not
  private boolean mMoreToLoad = true;
  // Indicates whether or not we are in a screen that we have received an
  // onPause for
  private boolean mIsPaused;
  // Have data that needs to be re-queried and displayed, e.g. because call log / contacts changed
  private boolean mOutOfDate;
  // Has the call list been displayed yet? Determines whether display should be animated or not.
  private boolean mShownOnce;
  // Flag that shows whether we should attempt to retrieve the call log from the server
  private boolean mUseNetworkCallHistory;

  private AccessionMeetingHelper mAccessionMeetingHelper;

  // Display a progress dialog while perfoming the initial lookups
  private AccessionProgressDialog mProgressDialog;
  private boolean mShouldStartChat;
  private PresenceObserver mPresenceObserver;
  private long mStartContactID;
  private String mStartChatAddress;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mPasswordExpirationHelper = new PasswordExpirationHelper(getActivity());
    mCallHelper = new CallHelper(getActivity(), mMailboxId);
    mCallListChangedReceiver = new CallListChangedReceiver(mPasswordExpirationHelper);
    // Registered in onCreate and unregistered in onDestroy, so changes still arrive while paused.
    // They only mark the log out of date; onResume applies them.
    mCallListChangedReceiver.register(mParent);
    mContactsChangeReceiver = new ContactsChangeReceiver(this);
    mContactsChangeReceiver.register(mParent);
    mPresenceObserver = new PresenceObserver(getActivity(), this);

    setRetainInstance(false);
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    setOnRefreshListener(this);
    // showProgressDialog and hideProgressDialog use this, so they must not be called before the
    // view is created.
    mProgressDialog = AccessionProgressDialog.create();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Handler() binds to the calling thread's looper, which is the main thread here.
    mContactImageLoader = new NumberContactImageLoader(mParent,
                                                       new Handler(),
                                                       AbstractContactImageLoader.ImageSize.SMALL);
    mAdapter = new CallLogAdapter(mParent, mContactImageLoader, this, R.layout.call_list_item);

    ListView lv = getListView(); // lv is the Call Log ListView
    registerForContextMenu(lv);

    // Add the Call Log Loading view
    mLoadingView = LayoutInflater.from(getActivity()).inflate(R.layout.call_list_loading,
                                                              null);
    mLoadingTextView = mLoadingView.findViewById(R.id.loadingTextView);
    // The footer is added before setListAdapter, which older ListView versions require. It is not
    // selectable and is counted in the adapter's count.
    lv.addFooterView(mLoadingView, null, false);

    this.setListAdapter(mAdapter);
    setEmptyText(getString(R.string.call_log_no_call_history));
    mLoadedOnce = false;
    mLoaded = false;
    mOutOfDate = false;
    lv.setFastScrollEnabled(false);
    // Set the background of the ListView.
    lv.setBackgroundDrawable(getResources().getDrawable(R.drawable.call_list_background));
    lv.setDivider(null);
    lv.setContentDescription("Call log");

    if (savedInstanceState != null)
    {
      // Uses the key written in onSaveInstanceState.
      lv.smoothScrollToPosition(savedInstanceState.getInt("position"));
    }

    lv.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount)
      {

      }

      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
        mFirstVisibleItemPosition = view.getFirstVisiblePosition();

        // Checking only at IDLE fetches once per scroll rather than on every frame. The adapter
        // count includes the footer: with 20 rows the count is 21, so this fires when position 20
        // (the footer) is visible.
        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            && (view.getLastVisiblePosition() >= view.getAdapter()
                                                     .getCount() - 1))
        {
          // We have scrolled to the very bottom of the call log
          // When this happens we query for the next x records from the call
          // history.
          if (mMoreToLoad)
          {
            // Cannot overflow from Integer.MAX_VALUE, because mMoreToLoad is cleared at the same
            // moment the limit is set to MAX_VALUE.
            mMaxNumberToLoad += MORE_ITEMS_TO_FETCH_EACH_TIME;
            ((CallLogLoader)getLoaderManager().<List<CallListEntry>>getLoader(0)).setMaxNumber(mMaxNumberToLoad);
            // If a load is already running, mLoaded is false and the reload waits until
            // onLoadFinished calls maybeReloadCallLog.
            updateCallLog();
          }
        }
      }
    });

    // Shows the cached list straight away if the service is already bound. It does nothing once
    // any data has been loaded.
    loadCachedList();

    if (mCallListInterface != null)
    {
      // The service may connect before or after this point. Both this method and
      // onServiceConnected try to start loader 0, and whichever runs with both the service and the
      // view ready actually starts it.
      getLoaderManager().initLoader(0, getArguments(), this);
    }

    maybeShowList();
  }

  public void onServiceConnected(ComponentName name, IBinder service)
  {
    super.onServiceConnected(name, service);
    LocalBinderInterface localBinderInterface = (LocalBinderInterface)service;
    mCallListInterface = localBinderInterface.getCallListInterface();

    mAccessionMeetingHelper = new AccessionMeetingHelper(getActivity(), localBinderInterface, mMailboxId);

    loadCachedList();

    try
    {
      // If this throws, the flag keeps its previous value, which starts false and leaves refresh
      // disabled.
      mUseNetworkCallHistory =
          localBinderInterface.getAccountInterface().useNetworkCallHistory(mMailboxId);
    }
    catch (AccountException e)
    {
      sLog.e("Failed to check account for network call history flag");
    }

    if (mUseNetworkCallHistory)
    {
      // We want to make sure we populate the cache with the server's call history
      mCallListInterface.fetchCallListFromServer(mMailboxId);
    }

    // initLoader reuses loader 0 if it was already created in onActivityCreated.
    if (isAdded())
    {
      // After the service is ready, we want to load the call log
      getLoaderManager().initLoader(0, null, this);
    }

    // Whether the refresh item and swipe refresh are enabled depends on the service and the
    // network flag, so the menu is rebuilt.
    mParent.invalidateOptionsMenu();
    maybeShowList();
    mCallListInterface.registerCallListObserver();
  }

  public void onServiceDisconnected(ComponentName name)
  {
    // Cleared before super so that menu and refresh checks stop using the service.
    mCallListInterface = null;
    super.onServiceDisconnected(name);
  }

  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    sLog.d("onSaveInstanceState");
    // The key must match the one read in onActivityCreated.
    state.putInt("position", mFirstVisibleItemPosition);
  }

  @Override
  public void onDestroy()
  {
    mContactImageLoader.onDestroy();

    if (mCallListChangedReceiver != null)
    {
      mCallListChangedReceiver.unregister(mParent);
    }

    if (mContactsChangeReceiver != null)
    {
      mContactsChangeReceiver.unregister(mParent);
    }

    if (mPresenceObserver != null)
    {
      mPresenceObserver.unregister();
      mPresenceObserver = null;
    }

    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    // The change receiver reads mIsPaused to decide whether to clear missed call notifications.
    mIsPaused = false;

    TabEnum defaultTab = PrimaryUIManager.getDefaultTab(getActivity());

    if (TabEnum.PHONE == defaultTab)
    {
      // In the phone tab layout, it is either the call log or the
      // search which will be shown by default. The call log is about
      // to be displayed in front of the user. As the call log has the
      // missed call alerts with it the intent can be cleared at this point.
      MissedCallIntent.get().clear(mParent, mMailboxId);
    }

    super.onResume();

    if (mCallListInterface != null)
    {
      mCallListInterface.registerCallListObserver();
    }

    // Applies call log or contact changes that arrived while paused.
    if (mOutOfDate)
    {
      maybeReloadCallLog();
    }

    maybeShowList();
  }

  @Override
  public void onPause()
  {
    mIsPaused = true;
    if (mCallListInterface != null)
    {
      mCallListInterface.unregisterCallListObserver();
    }
    super.onPause();
  }

  public Loader<List<CallListEntry>> onCreateLoader(int id, Bundle args)
  {
    sLog.i("onCreateLoader ", id);
    return new CallLogLoader(mParent, mCallListInterface, mMailboxId, mMaxNumberToLoad);
  }

  public void onLoadFinished(Loader<List<CallListEntry>> loader, List<CallListEntry> data)
  {
    sLog.i("onLoadFinished ", loader.getId(), " size ", data.size());
    mAdapter.setContents(data);

    // Set before maybeShowList so the list becomes visible with this data.
    mLoadedOnce = true;
    maybeShowList();

    // Set after the adapter is filled. This lets the reload check below run any update requested
    // while this load was running.
    mLoaded = true;

    if (getActivity() != null)
    {
      // getActivity() can return null here, so check before resetting
      // the options menu.
      getActivity().invalidateOptionsMenu();
    }

    // Example: asked for 40, got 33, so the whole log is loaded. The loading text is hidden, but
    // the footer view itself stays in the list.
    if (data.size() < mMaxNumberToLoad)
    {
      // We have reached the end of the list. There is no more to load.
      mLoadingTextView.setVisibility(View.GONE);
      mMaxNumberToLoad = Integer.MAX_VALUE;
      mMoreToLoad = false;
    }

    maybeReloadCallLog();
  }

  private void loadCachedList()
  {
    boolean isAdded = isAdded();

    // Only before the first load, so cached data never replaces data that has already been loaded.
    if (!mLoadedOnce && (mCallListInterface != null) && isAdded)
    {
      List<CallListEntry> defaultList;
      defaultList = mCallListInterface.getCachedCallList(mMailboxId);

      if (defaultList != null)
      {
        sLog.d("Loaded cached list");
        mLoadedOnce = true;
        mAdapter.setContents(defaultList);
      }
      else
      {
        sLog.d("No cached list to load");
      }
    }
    else if (mCallListInterface == null)
    {
      sLog.d("Unable to load cached list - no call list interface");
    }
    else if (!isAdded)
    {
      sLog.d("Unable to load cached list - not added");
    }

    maybeShowList();
  }


  private void maybeShowList()
  {
    // We should only display the list if the fragment has been resumed,
    // which also means that calling getView() will be non-null.
    if (isResumed() && (getView() != null))
    {
      sLog.i("Show list? ", mLoadedOnce);

      // The first time we show after creating the list, we want to do it
      // immediately, i.e. without running the 'fade' animation
      if (mShownOnce)
      {
        setListShownNoAnimation(mLoadedOnce);
      }
      else
      {
        setListShown(mLoadedOnce);
      }

      mShownOnce = mLoadedOnce;
    }
  }

  public void onLoaderReset(Loader<List<CallListEntry>> loader)
  {
    sLog.i("onLoaderReset ", loader.getId());
    // An empty list rather than null, so the adapter always holds a list.
    mAdapter.setContents(new ArrayList<>(0));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Menu.removeItem does nothing if the item is absent. These voicemail items are removed in
    // case they are present in this menu.
    menu.removeItem(R.id.voicemail_list_menu_mark_all);
    menu.removeItem(R.id.voicemail_list_menu_delete_all);
    menu.removeItem(R.id.voicemail_list_menu_refresh);
    menu.removeItem(R.id.voicemail_list_menu_deleted_items);

    // Refresh is offered only with network call history and a bound service. Otherwise swipe
    // refresh is disabled and any running spinner is stopped.
    if (!mUseNetworkCallHistory || mCallListInterface == null)
    {
      menu.removeItem(R.id.call_log_refresh);
      getSwipeRefreshLayout().setEnabled(false);
      getSwipeRefreshLayout().setRefreshing(false);
    }
    else
    {
      getSwipeRefreshLayout().setEnabled(true);
    }

    FrontendUtils.hideDummyMenuItem(menu);
    FrontendUtils.tintMenuItems(getActivity(), menu);
  }


  public void makeCall(String phoneNumber, String name, boolean is_emergency, int correlator)
  {
    // Only one outstanding call is tracked. A second call before the result arrives replaces the
    // correlator.
    mMakeCallCorrelator = correlator;
    sLog.i("makeCall to ", phoneNumber, " with correlator ", mMakeCallCorrelator);
    mCallHelper.startCallForResult(phoneNumber, name,
      TabEnum.CALLLOG.name(), is_emergency, this, REQUEST_CODE_MAKE_CALL);
  }

  private void clearCallList()
  {
    sLog.i("Clearing call list");
    AnalyticsAgent.logEvent("CL clear list");
    // Callers must ensure the service is bound. The menu path checks this when the item is
    // selected.
    mCallListInterface.clearCallList(mMailboxId);
    updateCallLog();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent result)
  {
    if (requestCode == REQUEST_CODE_MAKE_CALL)
    {
      sLog.i("make call response correlator ", mMakeCallCorrelator);
      // The button is re-enabled whatever the result code.
      mAdapter.enablePreviouslyClickedCallButton(mMakeCallCorrelator);
    }
    super.onActivityResult(requestCode, resultCode, result);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if ((item.getItemId() == R.id.call_log_clear) && (mCallListInterface != null))
    {
      sLog.user("Selected menu item to clear call list");
      FragmentTransaction ft = getFragmentManager().beginTransaction();

      // Adding to the back stack makes Back dismiss the dialog.
      ft.addToBackStack(null);

      ConfirmClearDialogFragment df = ConfirmClearDialogFragment.newInstance();
      // The positive button casts the target back to CallLogFragment to clear the list.
      df.setTargetFragment(this, 0);
      df.show(ft, ConfirmClearDialogFragment.CONFIRM_CLEAR_TAG);
    }
    else if ((item.getItemId() == R.id.call_log_refresh) && (mCallListInterface != null))
    {
      sLog.user("Selected menu item to refresh call list");
      refreshCallLogList();
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  public static class ConfirmClearDialogFragment extends AccessionDialogFragment
  {
    private static final String CONFIRM_CLEAR_TAG = "ConfirmClearDialog";

    public static ConfirmClearDialogFragment newInstance()
    {
      return new ConfirmClearDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setTitle(R.string.call_log_confirm_title);
      builder.setMessage(R.string.call_log_confirm_body);
      builder.setNegativeButton(R.string.global_Cancel,
          (dialogInterface, i) -> sLog.user("Cancelled clearing call list"));
      builder.setPositiveButton(R.string.global_OK,
          (dialogInterface, i) -> {
            sLog.user("Confirmed clearing call list");
            ((CallLogFragment)getTargetFragment()).clearCallList();
          });

      return builder.create();
    }
  }
  /* (non-Javadoc)
   * @see com.cysadex.contacts.ContactsChangeListener#onContactsUpdated()
   */
  @Override
  public void onContactsUpdated()
  {
    sLog.i("Contacts updated - reload");
    updateCallLog();
  }

  /* (non-Javadoc)
   * @see com.cysadex.contacts.PresenceChangeListener#onPresenceUpdated()
   */
  @Override
  public void onPresenceUpdated()
  {
    sLog.d("Presence updated - reload");
    updateCallLog();
    // A pending chat trigger fires on the first presence update after enableStartChatTrigger.
    checkStartChatTrigger();
  }

  private void updateCallLog()
  {
    mOutOfDate = true;
    maybeReloadCallLog();
  }

  /**
   * At most one load runs at a time. mLoaded is false from restart until onLoadFinished, and
   * requests made meanwhile stay in mOutOfDate.
   */
  private void maybeReloadCallLog()
  {
    // Won't reload if not yet initialized, but will mark the log as out of date, so that the load
    // will happen once we are initialized
    if (mOutOfDate && isResumed() && mLoaded)
    {
      // The restart calls onCreateLoader, so the new loader uses the current mMaxNumberToLoad.
      getLoaderManager().restartLoader(0, null, this);

      mOutOfDate = false;
      mLoaded = false;
    }
  }

  public void enableStartChatTrigger(String address, long contactID)
  {
    mShouldStartChat = true;
    mStartChatAddress = address;
    mStartContactID = contactID;
  }

  private void checkStartChatTrigger()
  {
    if (mShouldStartChat)
    {
      // Only trigger the chat screen once.
      mShouldStartChat = false;

      // Hide the progress dialog.
      hideProgressDialog();

      IMHelper.showConversationWithContact(getActivity(),
                                           mStartContactID,
                                           mStartChatAddress);
    }
  }

  public void showProgressDialog()
  {
    mProgressDialog.show(getFragmentManager(), "");
  }

  public void hideProgressDialog()
  {
    mProgressDialog.dismiss();
  }

  private class CallListChangedReceiver extends AccessionLocalBroadcastReceiver
  {
    private final PasswordExpirationHelper mPasswordExpirationHelper;

    CallListChangedReceiver(PasswordExpirationHelper passwordExpirationHelper)
    {
      super("com.cysadex.cp.Gamma.CALL_LIST_CHANGED");
      mPasswordExpirationHelper = passwordExpirationHelper;
    }

    public void onReceive(Context context, Intent intent)
    {
      if ((action.equals(intent.getAction())))
      {
        // Received broadcast from the background service to inform us that
        // the call logs (shared between the tabs) have changed. So we set
        // a new loader for the UI to update the call history with what
        // is persisted in the database.
        sLog.i("Received broadcast that call lists have changed");
        updateCallLog();
        // A server fetch reports completion through this broadcast, so the refresh spinner stops
        // here.
        setRefreshing(false);
        boolean passwordExpired = mPasswordExpirationHelper.hasPasswordExpired();

        // Missed call notifications are cleared only while in the foreground and with an unexpired
        // password.
        if (shouldClearNotifications(mIsPaused, passwordExpired))
        {
          sLog.i("In foreground - clear any missed call notification");

          TabEnum defaultTab = PrimaryUIManager.getDefaultTab(context);

          // With PHONE or CALLLOG as the default tab the whole missed call intent is cleared.
          // Otherwise only the notifications are cleared.
          if ((defaultTab == TabEnum.PHONE) || (defaultTab == TabEnum.CALLLOG))
          {
            // In the phone tab layout, a single tab includes both the
            // call log and search. If the user is looking at the search
            // they should be left with the red phone button intact to
            // know where to go to see the missed calls themselves.
            MissedCallIntent.get().clear(mParent, mMailboxId);
          }
          else
          {
            MissedCallIntent.get().clearNotifications(mParent, mMailboxId);
          }
        }
      }
    }
  }

  public boolean shouldClearNotifications(boolean isPaused, boolean passwordExpired)
  {
    // True only when not paused and the password has not expired.
    return !isPaused && !passwordExpired;
  }

  /**
   * Returns the mailbox ID for this user
   *
   * @return the mailbox ID
   */
  public long getMailboxId()
  {
    return mMailboxId;
  }

  public AccountManagementInterface getAccountInterface()
  {
    return mAccountInterface;
  }

  public ContactsInterface getContactsInterface()
  {
    return mContactsInterface;
  }

  public AccessionMeetingHelper getAccessionMeetingHelper()
  {
    return mAccessionMeetingHelper;
  }

  @Override
  public void onRefresh()
  {
    sLog.user("Pull to refresh called");
    refreshCallLogList();
  }

  public void refreshCallLogList()
  {
    sLog.i("refreshCallLogList");

    // Fetches only when mLoggedInHelper.checkEasActionCanComplete passes. The result arrives as a
    // call list changed broadcast, which stops the spinner.
    if (mUseNetworkCallHistory && mCallListInterface != null && mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update))
    {
      mCallListInterface.fetchCallListFromServer(mMailboxId);
      AnalyticsAgent.logEvent("Tab refreshed",
                              "Tab",
                              TabEnum.CALLLOG);
    }
    else if (getSwipeRefreshLayout() != null)
    {
      setRefreshing(false);
    }
  }
}
