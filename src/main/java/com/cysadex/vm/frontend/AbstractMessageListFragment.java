/*
 * A list screen for one mailbox folder shows voicemail-style messages, with concrete subclasses
 * choosing the folder, the source cursor, the delete action, the sync rule and the context menu
 * items. Setup is split across lifecycle steps: onCreate registers broadcast receivers,
 * onViewCreated and onActivityCreated build views and helpers, and onServiceConnected obtains the
 * message engine, creates the adapter and starts loader 0. MessageCursorLoader reads the subclass
 * cursor off the UI thread, attaches contact and WAV body data per message, and reports the unread
 * count. Message and contact change broadcasts restart that loader, and context menu selections
 * dispatch on the MENU_* ids to the helpers and the engine.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.AccessionProgressDialog;
import com.cysadex.common.frontend.LoggedInListFragment;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.engine.notifications.InitIntent;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.AccessionMeetingHelper;
import com.cysadex.util.Strings;
import com.cysadex.vm.cache.WavMessageBody;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.interfaces.MessagesChangeListener;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.util.HashMap;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Base class for all fragments which display a list of messages.
 */
public abstract class AbstractMessageListFragment extends LoggedInListFragment
                                                  implements MessagesChangeListener,
                                                             ContactsChangeListener,
                                                             LoaderManager.LoaderCallbacks<Cursor>,
                                                             PresenceChangeListener
{
  private static final Logger sLog = new Logger(AbstractMessageListFragment.class);

  /**
   * Item ids shared by the subclasses' addContextMenuItems and the maybeAdd* helpers, which add
   * items, and onContextItemSelected, which dispatches on them; each id must stay distinct for the
   * switch to route correctly.
   */
  protected static final int MENU_CALL_BACK = 0;
  protected static final int MENU_DELETE_MESSAGE = 1;
  protected static final int MENU_REPLY = 2;
  protected static final int MENU_REPLY_INTEGRATED_CHAT = 3;
  protected static final int MENU_REPLY_CHAT = 4;
  protected static final int MENU_REPLY_EMAIL = 5;
  protected static final int MENU_REPLY_SMS = 6;
  protected static final int MENU_MARK_AS_READ = 7;
  protected static final int MENU_VIEW_CONTACT = 8;
  protected static final int MENU_MARK_AS_UNREAD = 9;
  protected static final int MENU_RESTORE_MESSAGE = 10;
  protected static final int MENU_ADD_CONTACT = 11;
  protected static final int MENU_INVITE_TO_MEETING = 12;

  /**
   * Fixed once in the constructor from the subclass's getFolder(), and used for every engine call
   * and for the trash checks against MessagesColumns.FOLDER_TRASH.
   */
  protected final int mFolder;

  /**
   * Created only in onServiceConnected, so it stays null until the service binds; onLoadFinished
   * checks for this, while the context menu paths use it directly.
   */
  protected MessageCursorAdapter mAdapter;

  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; the background loader reads it
   * through the fragment and returns no cursor while it is null.
   */
  protected MessageListInterface mMessageListInterface;

  protected ToastDisplayer mToaster;
  private ContactsHelper mContactsHelper;
  private MessagesHelper mMessagesHelper;
  private AccessionMeetingHelper mAccessionMeetingHelper;
  private MessagesChangeReceiver mMessagesChangeReceiver;
  private MailboxInitReceiver mMailboxInitReceiver;
  private ContactsChangeReceiver mContactsChangeReceiver;
  private CallHelper mCallHelper;

  protected boolean mTrashAllowed;
  private final ContactNumberUtils mContactNumberUtils;

  /**
   * Tracks whether the list rather than the progress spinner is showing, so repeated setListShown
   * calls with the same value do nothing; it starts true, so the first
   * setListShownNoAnimation(false) does switch to the progress view.
   */
  private boolean mShown;
  protected SwipeRefreshLayout mSwipeRefresh;
  private TextView mEmptyText;
  private ViewGroup mProgressContainer;
  private ViewGroup mListContainer;
  private View mInitVm;
  /**
   * Subclasses may set this false through setShouldShowInitVM to keep the mailbox initialization
   * panel hidden whatever InitIntent reports.
   */
  protected boolean mShouldShowInitVm;
  private View callButton;
  private NumberContactImageLoader mContactImageLoader;

  /**
   * One-shot request to open a chat on the next presence update: enableStartChatTrigger sets these
   * three fields and checkStartChatTrigger consumes them.
   */
  private boolean mShouldStartChat;
  private String mStartChatAddress;
  private long mStartContactID;
  private AccessionProgressDialog mProgressDialog;

  private PresenceObserver mPresenceObserver;

  /**
   * getFolder is called from the base constructor, so an implementation should return a value that
   * does not depend on the subclass's own instance fields.
   */
  protected abstract int getFolder();
  protected abstract Cursor getListCursor();
  protected abstract void userDeleteMsg(long msgId);
  protected abstract boolean needsSync(ContentValues mailbox);
  protected abstract void addContextMenuItems(ContextMenu menu,
                                              AdapterView.AdapterContextMenuInfo info,
                                              boolean isReport);

  /**
   * The folder and contact number utilities are resolved here, before any lifecycle callback runs,
   * so both are final for the fragment's life.
   */
  protected AbstractMessageListFragment() {
    mFolder = getFolder();

    mContactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
    mShown = true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    // The superclass view is created for its side effects but discarded; the returned view comes
    // from vm_list_content, which must contain the ids looked up in onViewCreated.
    super.onCreateView(inflater, container, savedInstanceState);

    View v = inflater.inflate(R.layout.vm_list_content, container, false);
    View footer = LayoutInflater.from(getActivity()).inflate(R.layout.call_list_loading, null);
    // The footer reuses the call list loading layout with its text hidden, leaving only its
    // remaining content below the last message.
    footer.findViewById(R.id.loadingTextView).setVisibility(View.GONE);

    ListView listView = v.findViewById(android.R.id.list);

    // Passing false as isSelectable keeps the footer from being clicked or long-pressed as if it
    // were a message.
    listView.addFooterView(footer, null, false);
    listView.setDivider(null);

    // Registering here routes long presses on list rows to onCreateContextMenu.
    registerForContextMenu(listView);

    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    mEmptyText = (TextView)view.findViewById(android.R.id.empty);
    mProgressContainer = (ViewGroup)view.findViewById(R.id.progressContainer);
    mListContainer = (ViewGroup)view.findViewById(R.id.listContainer);
    mSwipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);
    mInitVm = view.findViewById(R.id.initVM);
    mShouldShowInitVm = true;
    callButton = mInitVm.findViewById(R.id.initVmCallButton);
    // Tapping the init button places a call to the configured access number in E.164 form, with
    // request code 1, so the result comes back through onActivityResult.
    callButton.setOnClickListener(v -> {
      sLog.user("Clicked button to initialize mailbox");

      String vmNumber = getVmNumber();
      // With no access number configured the tap is ignored; setInitVMVisibility already hides the
      // panel when the number is empty.
      if (vmNumber == null)
      {
        return;
      }

      AnalyticsAgent.logEvent("VM call to initialize");
      mCallHelper.startCallForResult(KoinJavaComponent.get(CommPortalPhoneNumberUtil.class).formatNumberAsE164(vmNumber),
                                     "Voicemail",
                                     "INITVM",
                                     false,
                                     AbstractMessageListFragment.this,
                                     1);
    });

    // Created ahead of time so showProgressDialog and hideProgressDialog can be called once the
    // view exists.
    mProgressDialog = AccessionProgressDialog.create();

    mPresenceObserver = new PresenceObserver(getActivity(), this);

    // The account interface may still be null here, so the call button visibility is set again in
    // onServiceConnected; whichever of the two runs last decides it.
    setInitVMVisibility();

    updateCallVoicemailButtonVisibility();
  }

  /**
   * Any OK result, whatever the request code, clears the mailbox's init state through InitIntent.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    sLog.d("onActivityResult ", requestCode, " ", resultCode, " ", data);
    if (resultCode == Activity.RESULT_OK) {
      InitIntent.get().superClear(mParent, mMailboxId);
    }
  }

  private String getVmNumber()
  {
    return Constants.getString(getActivity(), "access number");
  }

  protected void setShouldShowInitVM(boolean shouldShow)
  {
    mShouldShowInitVm = shouldShow;
    setInitVMVisibility();
  }

  /**
   * The panel is visible only when all three hold: the flag is set, an access number exists, and
   * InitIntent reports a trigger for this mailbox; any one failing hides it. Before onViewCreated,
   * mInitVm is null and nothing happens.
   */
  private void setInitVMVisibility()
  {
    if (mInitVm != null)
    {
      if (mShouldShowInitVm)
      {
        if (Strings.isEmpty(getVmNumber()) ||
            (InitIntent.get().triggered(getActivity(), mMailboxId) == null))
        {
          mInitVm.setVisibility(View.GONE);
        }
        else
        {
          mInitVm.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        mInitVm.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void setEmptyText(CharSequence text)
  {
    mEmptyText.setText(text);
  }

  @Override
  public void setListShown(boolean shown)
  {
    setListShown(shown, true);
  }

  private void setListShown(boolean shown, boolean animate)
  {
    // Returning early avoids replaying the fade animations when the state has not changed.
    if (mShown == shown)
    {
      return;
    }

    mShown = shown;
    if (shown)
    {
      // The animated path cross-fades the two containers; the unanimated path clears any fade
      // still running so the visibility change below takes effect at once.
      if (animate)
      {
        mProgressContainer.startAnimation(
                          AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        mListContainer.startAnimation(
                          AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
      }
      else
      {
        mProgressContainer.clearAnimation();
        mListContainer.clearAnimation();
      }
      mProgressContainer.setVisibility(View.GONE);
      mListContainer.setVisibility(View.VISIBLE);
    }
    else
    {
      if (animate)
      {
        mProgressContainer.startAnimation(
                          AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        mListContainer.startAnimation(
                          AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
      }
      else
      {
        mProgressContainer.clearAnimation();
        mListContainer.clearAnimation();
      }
      mProgressContainer.setVisibility(View.VISIBLE);
      mListContainer.setVisibility(View.GONE);
    }
  }

  @Override
  public void setListShownNoAnimation(boolean shown)
  {
    setListShown(shown, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The list view's empty view is the layout's own TextView, which is why setEmptyText is
    // overridden to write to it.
    setEmptyText(getString(R.string.list_no_items));
    getListView().setEmptyView(mEmptyText);
    // The progress view shows without animation until the first load finishes in onLoadFinished.
    setListShownNoAnimation(false);

    // These helpers use mParent, so they are built here rather than in the constructor; the image
    // loader's cache is expired on every completed load.
    mContactImageLoader = new NumberContactImageLoader(
                                            mParent,
                                            new Handler(),
                                            AbstractContactImageLoader.ImageSize.SMALL);
    mMessagesHelper = new MessagesHelper(mParent);
    mCallHelper = new CallHelper(mParent, mMailboxId);

    mToaster = new ToastDisplayer(mParent);

    // Only mTrashAllowed is restored; it is refreshed again from the account once the service
    // connects.
    restoreInstanceState(savedInstanceState);
  }

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered with the same application context used to register them in
    // onCreate.
    Context appContext = mParent.getApplicationContext();

    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mMessagesChangeReceiver);
    mContactsChangeReceiver.unregister(appContext);

    if (mMailboxInitReceiver != null)
    {
      mMailboxInitReceiver.unregister(appContext);
      mMailboxInitReceiver = null;
    }

    // The adapter, set as the lifecycle callback in onServiceConnected, gets its onDestroy before
    // the fragment is torn down.
    if (mVoicemailLifecycleCallback != null)
    {
      mVoicemailLifecycleCallback.onDestroy();
    }

    if (mPresenceObserver != null) {
      mPresenceObserver.unregister();
      mPresenceObserver = null;
    }

    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    // Releases any message files the engine marked as in use, then requests a fresh list and
    // rechecks the init panel, since state may have changed while the fragment was paused.
    if (mMessageListInterface != null)
    {
      sLog.d("Mark that no message files are in use");
      mMessageListInterface.markNoMessagesInUse();
    }

    refreshMessageList();
    setInitVMVisibility();

    super.onResume();
  }

  @Override
    public void onStart()
    {
        // The callback is started before super.onStart and stopped after super.onStop, so it is
        // active only inside the fragment's started window.
        if (mVoicemailLifecycleCallback != null)
        {
            mVoicemailLifecycleCallback.onStart();
        }
        super.onStart();
    }

  @Override
  public void onStop()
  {
    super.onStop();
    if (mVoicemailLifecycleCallback != null)
    {
        mVoicemailLifecycleCallback.onStop();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The key must match the one read in restoreInstanceState.
    outState.putBoolean("trash allowed", mTrashAllowed);
  }

  /**
   * Passed to each new MessageCursorLoader when onCreateLoader runs, so a callback set later
   * reaches the UI on the next restartLoader.
   */
  private InboxListFragment.UnreadMessagesCallback mUnreadMessagesCallback;

  public void setUnreadMessagesCallback(InboxListFragment.UnreadMessagesCallback unreadMessagesCallback)
  {
    mUnreadMessagesCallback = unreadMessagesCallback;
  }

  private void restoreInstanceState(Bundle instance)
  {
    if (instance == null)
    {
      return;
    }
    // Defaults to false when the bundle lacks the key.
    mTrashAllowed = instance.getBoolean("trash allowed", false);
  }

  /**
   * Order matters here: the engine and helpers are obtained first, the list refresh and sync use
   * the engine, and the adapter is built last, after trash permission is known, because it needs
   * all of them before the loader is started.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    sLog.i(
      "onServiceConnected: ", name, ", ", service, ", for mbx ", mMailboxId, " folder ", mFolder);
    super.onServiceConnected(name, service);

    mContactsHelper = mContactsInterface.getHelper();

    LocalBinderInterface localBinder = (LocalBinderInterface)service;
    mMessageListInterface = localBinder.getMessageListInterface();

    mAccessionMeetingHelper =
          new AccessionMeetingHelper(mParent, localBinder, mMailboxId);

    updateCallVoicemailButtonVisibility();

    refreshMessageList();

    // Called again here as well as in onResume, because onResume may have run before the engine
    // interface existed.
    mMessageListInterface.markNoMessagesInUse();

    // Get an up-to-date mailbox cache if needed.
    ContentValues mailbox = mAccountInterface.getMailboxData(mMailboxId);
    // needsSync is the subclass's rule; when it holds, a refresh is requested with the third
    // argument set to true.
    if (needsSync(mailbox))
    {
      mMessageListInterface.refreshMsgList(mMailboxId, mFolder, true);
    }

    sLog.d("Does main activity have focus: ", mParent.hasWindowFocus());
    // Tells the engine which mailbox and folder are on screen, and whether the activity window
    // currently has focus.
    mMessageListInterface.setVisibleMailbox(mMailboxId, mFolder, mParent.hasWindowFocus());

    try
    {
      mTrashAllowed = mAccountInterface.isTrashAllowed(mMailboxId);
      sLog.i("Trash allowed : ", mTrashAllowed);
    }
    catch (AccountException ae)
    {
      // On an account error mTrashAllowed keeps its earlier value, either false or the restored
      // one.
      sLog.w("Account error");
      ae.handle(mParent);
    }

    // Folder 2 is the deleted messages folder
    mAdapter = new MessageCursorAdapter(mParent,
                                        mAccountInterface,
                                        mContactsHelper,
                                        mLoggedInHelper,
                                        mAccessionMeetingHelper,
                                        mContactImageLoader,
                                        mMailboxId,
                                        (mFolder == MessagesColumns.FOLDER_TRASH),
                                        this);
    // The adapter also receives the start, stop and destroy events forwarded by this fragment.
    mVoicemailLifecycleCallback = mAdapter;
    mAdapter.setMessageList(mMessageListInterface);
    setListAdapter(mAdapter);
    // A fragment that is no longer added has no usable loader manager, so the load is skipped; the
    // next refresh or update restarts it.
    if (isAdded()){
      getLoaderManager().initLoader(0, null, this);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    sLog.i("onServiceDisconnected: ", name, ", for mbx ", mMailboxId, " folder ", mFolder);

    // Clearing these makes the loader return null and hides the meeting invite item until the
    // service reconnects.
    mMessageListInterface = null;
    mAccessionMeetingHelper = null;

    super.onServiceDisconnected(name);
  }

  @Override
  public void onMessagesUpdated(boolean forceReload)
  {
    onUpdate(forceReload);
  }

  @Override
  public void onContactsUpdated()
  {
    onUpdate(false);
  }

  /**
   * Both message and contact updates restart loader 0, so the whole cursor and its contact map are
   * rebuilt; forceReload is not used here.
   */
  public void onUpdate(boolean forceReload)
  {
    if (isAdded())
    {
      getLoaderManager().restartLoader(0, null, this);
    }
  }

  @Override
  public void onPresenceUpdated() {
    sLog.d("Presence updated");
    checkStartChatTrigger();
  }

  /**
   * The caller normally shows the progress dialog as well, which checkStartChatTrigger dismisses
   * when it fires.
   */
  public void enableStartChatTrigger(final String contactIMAddress, final long contactID) {
    mShouldStartChat = true;
    mStartChatAddress = contactIMAddress;
    mStartContactID = contactID;
  }

  private void checkStartChatTrigger() {
    if (mShouldStartChat) {
      // The flag is cleared first so that further presence updates do not reopen the conversation.
      mShouldStartChat = false;
      hideProgressDialog();
      IMHelper.showConversationWithContact(getActivity(), mStartContactID, mStartChatAddress);
    }
  }

  public void showProgressDialog() {
    mProgressDialog.show(getFragmentManager(), "");
  }

  public void hideProgressDialog() {
    mProgressDialog.dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The fragment is not retained, so receivers and helpers are rebuilt each time the activity is
    // recreated, matching the cleanup in onDestroy.
    setRetainInstance(false);

    mMessagesChangeReceiver = new MessagesChangeReceiver(this);
    Context appContext = mParent.getApplicationContext();
    // The filter is built for this mailbox and for whether the folder is trash, so only changes
    // relevant to this list restart the loader.
    LocalBroadcastManager.getInstance(appContext).registerReceiver(mMessagesChangeReceiver,
        MessagesChangeReceiver.getMessagesChangeFilter(mMailboxId,
                                                   (mFolder == MessagesColumns.FOLDER_TRASH)));

    mContactsChangeReceiver = new ContactsChangeReceiver(this);
    mContactsChangeReceiver.register(appContext);

    mMailboxInitReceiver = new MailboxInitReceiver();
    mMailboxInitReceiver.register(appContext);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View view,
                                  ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);

    sLog.d("onCreateContextMenu");

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

    if (info != null)
    {
      TextView nameLabel = (TextView)info.targetView.findViewById(R.id.name_label);

      // A row counts as a delivery report when its view contains delivery_report_text; that
      // decides the header and is passed to addContextMenuItems so report rows lose reply,
      // contact, call and meeting items.
      boolean isReport =
        ((TextView)info.targetView.findViewById(R.id.delivery_report_text)) != null;

      if (isReport)
      {
        menu.setHeaderTitle(getString(R.string.menu_report_title));
      }
      else if (nameLabel != null)
      {
        menu.setHeaderTitle(nameLabel.getText());
      }
      else
      {
        // No name label, so fall back to the reminder title
        menu.setHeaderTitle(getString(R.string.menu_reminder_title));
      }

      addContextMenuItems(menu, info, isReport);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // Returning false lets the framework offer the item to other fragments, so only the visible
    // list reacts to a menu raised from it.
    if (!getUserVisibleHint())
    {
      // Do nothing if called on a non-visible fragment
      return false;
    }

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
    // The adapter row supplies the message's columns, while info.id is the row id the adapter
    // reports, used as the message id for delete, read and restore.
    Cursor c = (Cursor)mAdapter.getItem(info.position);
    long msgId = info.id;

    switch (menuItem.getItemId())
    {
      case MENU_CALL_BACK:
        sLog.user("Call pressed");

        // Calls the message's dial number directly and logs the reply as a call in analytics,
        // together with the message's own analytics parameters.
        mCallHelper.startCall(
                       c.getString(DBUtils.MC_COL_DIAL_NUMBER),
                       null,
                       TabEnum.INBOX.name(),
                       true);
        AnalyticsParams callParams = AnalyticsUtils.getParamsForMessage(c);
        callParams.put("Reply or forward with", "Call");
        AnalyticsAgent.logEvent("VM replied", callParams);
        break;

      case MENU_DELETE_MESSAGE:
        sLog.user("Delete pressed");
        userDeleteMsg(msgId);
        break;

      case MENU_REPLY:
        sLog.user("Reply pressed");
        // The three reply entries differ only in the last two flags passed to createReplyMenu:
        // true/true for the combined reply, false/true for email and true/false for SMS.
        mMessagesHelper.createReplyMenu(
                          c.getString(DBUtils.MC_COL_DIAL_NUMBER),
                          c.getInt(DBUtils.MC_COL_TYPE),
                          AnalyticsUtils.getParamsForMessage(c),
                          true, true);
        break;

      case MENU_REPLY_EMAIL:
        sLog.user("Email reply pressed");
        mMessagesHelper.createReplyMenu(
                          c.getString(DBUtils.MC_COL_DIAL_NUMBER),
                          c.getInt(DBUtils.MC_COL_TYPE),
                          AnalyticsUtils.getParamsForMessage(c),
                          false, true);
        break;

      case MENU_REPLY_SMS:
        sLog.user("SMS reply pressed");
        mMessagesHelper.createReplyMenu(
                          c.getString(DBUtils.MC_COL_DIAL_NUMBER),
                          c.getInt(DBUtils.MC_COL_TYPE),
                          AnalyticsUtils.getParamsForMessage(c),
                          true, false);
        break;

      case MENU_REPLY_INTEGRATED_CHAT:
        sLog.user("Reply with Chat pressed");
        mMessagesHelper.replyWithIntegratedChat(c);
        break;

      case MENU_REPLY_CHAT:
        sLog.user("Chat reply pressed");
        mMessagesHelper.replyWithChat(c);
        break;

      case MENU_MARK_AS_READ:
        sLog.user("Mark read pressed");
        markAsHeard(msgId);
        break;

      case MENU_MARK_AS_UNREAD:
        sLog.user("Mark unread pressed");
        markAsUnheard(msgId);
        break;

      case MENU_VIEW_CONTACT:
        sLog.user("View contact pressed");
        String fromNumber = c.getString(DBUtils.MC_COL_DIAL_NUMBER);
        try {
          mContactsHelper.handleViewContactPressed(getActivity(),
                                                   mMailboxId,
                                                   fromNumber,
                                                   mAccountInterface);
        } catch (AccountException ae) {
          sLog.i("Account error");
          ae.handle(mParent);
        }
        break;

      case MENU_ADD_CONTACT:
        sLog.user("Add contact pressed");
        String num = c.getString(DBUtils.MC_COL_DIAL_NUMBER);
        int type = c.getInt(DBUtils.MC_COL_TYPE);

        String suggestedName = c.getString(DBUtils.MC_COL_CP_CONTACT_NAME);

        try {
          mContactsHelper.handleAddToContactPressed(getActivity(), mMailboxId, num, type, suggestedName, mAccountInterface);
        } catch (AccountException ae) {
          sLog.i("Account error");
          ae.handle(mParent);
        }

         break;

      case MENU_RESTORE_MESSAGE:
        sLog.user("Restore message pressed");
        restoreMessage(msgId);
        break;

      case MENU_INVITE_TO_MEETING:
        sLog.user("Invite to Meeting pressed");
        if (mAccessionMeetingHelper != null)
        {
          // The cursor is the AugmentedCursor built by MessageCursorLoader, whose default augment
          // for this row is the ContactInfo found at load time; the item is only added when the
          // number matches a contact.
          AugmentedCursor augmentedCursor = (AugmentedCursor)c;
          ContactNameLookup.ContactInfo defaultAugment =
                (ContactNameLookup.ContactInfo)augmentedCursor.getDefaultAugment();
          mAccessionMeetingHelper.createMeetingInvite(
                                     defaultAugment.name,
                                     defaultAugment.chatAddress,
                                     "Voicemail");
        }

        break;
    }
    // The superclass result is returned whether or not a case above handled the item.
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Read state is changed through the engine; the list updates when the resulting message change
   * broadcast restarts the loader.
   */
  public void markAsHeard(long msgId)
  {
    mMessageListInterface.markMsgAsRead(mMailboxId, mFolder, msgId, true);
  }

  public void restoreMessage(long msgId)
  {
    mMessageListInterface.undeleteMsg(mMailboxId, msgId);
  }

  public void markAsUnheard(long msgId)
  {
    mMessageListInterface.markMsgAsRead(mMailboxId, mFolder, msgId, false);
  }

  // Callbacks intended for clients which need to be aware of general
  // message lifecycle events
  public interface VoicemailLifecycleCallback
  {
    // Called when the fragment is onStart-ed
    void onStart();
    // Called when the fragment is onStop-ped
    void onStop();
    // Called when the fragment is being destroyed
    void onDestroy();
  }

  /**
   * Stays null until onServiceConnected assigns the adapter, so the lifecycle forwards before that
   * do nothing.
   */
  protected VoicemailLifecycleCallback mVoicemailLifecycleCallback = null;

  /**
   * Lets a host that shows or hides this fragment without fragment lifecycle changes forward the
   * same stop and start events by hand.
   */
  public void fragmentPaused() {
    if (mVoicemailLifecycleCallback != null)
    {
      mVoicemailLifecycleCallback.onStop();
    }
  }

  public void fragmentResumed() {
    if (mVoicemailLifecycleCallback != null)
    {
        mVoicemailLifecycleCallback.onStart();
    }
  }

  /**
   * Calls the adapter's silent start directly, without going through the lifecycle callback.
   */
  public void fragmentResumedSilent() {
    if (mAdapter != null)
    {
      mAdapter.onStartSilent();
    }
  }

  // Loads in the background, so UI updates must be posted to the UI thread
  static class MessageCursorLoader
      extends CursorLoader {

    private final AbstractMessageListFragment mParent;
    private final ContactNameLookup mContactNameLookup;

    private final InboxListFragment.UnreadMessagesCallback unreadMessagesCallback;
    private final long mMailBoxId;

    /**
     * Each loader keeps the fragment and the unread callback it was created with; a new loader is
     * made on every restartLoader.
     */
    public MessageCursorLoader(Context context,
                               AbstractMessageListFragment parent,
                               InboxListFragment.UnreadMessagesCallback unreadMessagesCallback,
                               long mailboxId) {
      super(context);

      mParent = parent;

      mContactNameLookup = new ContactNameLookup(context);

      this.unreadMessagesCallback = unreadMessagesCallback;
      mMailBoxId = mailboxId;
    }

    @Override
    public Cursor loadInBackground() {
      // Returning null here leads onLoadFinished to keep the current cursor.
      if (mParent.mMessageListInterface == null) {
        sLog.i("loadInBackground no mMessageListInterface");
        return null;
      }

      Cursor inner = mParent.getListCursor();
      // Maps each message id, as a string, to its contact info plus an optional WAV body; the
      // presence map is shared across rows so repeated lookups can reuse it.
      Map<String, Pair<ContactNameLookup.ContactInfo, WavMessageBody>> contactMap = new HashMap<>();
      int iMsgId = inner.getColumnIndex(BaseColumns._ID);
      int iMsgType = inner.getColumnIndex("type");
      int unreadMessages = 0;
      boolean isUnread;

      HashMap<String, LocalizedPresence> presenceMap = new HashMap<>();

      while (inner.moveToNext()) {
        ContactNameLookup.ContactInfo contactInfo =
              mContactNameLookup.getContactInfoForMsg(inner, true, presenceMap);

        // Rows without contact info are left out of the map and are not counted as unread. For
        // example, with five rows, three having contact info and two of those unread, the count is
        // 2.
        if (contactInfo != null) {
          int msgType = inner.getInt(iMsgType);
          WavMessageBody wavMessageBody = null;

          // Only these message types carry a WAV body
          if ((msgType == MessagesColumns.TYPE_VM) || (msgType == MessagesColumns.TYPE_VIDEO) || (msgType == MessagesColumns.TYPE_REMINDER)) {
            try {
              // A failure fetching one body is logged and that row keeps a null body, so one bad
              // message does not abort the whole load.
              wavMessageBody = mParent.mMessageListInterface.getWavMessageBody(mMailBoxId, inner.getInt(iMsgId));
            } catch (RuntimeException e) {
              sLog.e(e);
            }
          }

          contactMap.put(String.valueOf(inner.getLong(iMsgId)), Pair.create(contactInfo, wavMessageBody));

          // Any value of the read column other than 1 counts as unread.
          isUnread = inner.getInt(DBUtils.MC_COL_READ) != 1;

          if (isUnread) {
            unreadMessages++;
          }
        }
      }

      // Update message panel views
      if (mParent.getActivity() != null) {
        // The count is copied into an effectively final local so the lambda can capture it; the
        // callback runs on the UI thread because this method runs in the background.
        int unreadSnapshot = unreadMessages;
        mParent.getActivity().runOnUiThread(() -> {
          if (unreadMessagesCallback != null) {
            unreadMessagesCallback.setUnreadVoicemails(unreadSnapshot);
          }
        });
      }

      // The cursor was walked to its end above, so it is rewound to before the first row for the
      // adapter.
      inner.moveToPosition(-1);
      return new AugmentedCursor<>(inner, iMsgId, contactMap);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    sLog.i("onCreateLoader ",id);
    // Only loader id 0 is used; initLoader and restartLoader in this class both go through here.
    return new MessageCursorLoader(getActivity(), this, mUnreadMessagesCallback, mMailboxId);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    sLog.i("onLoaderReset ", loader.getId());
    // Drops the adapter's cursor so nothing reads a cursor the loader is about to close.
    mAdapter.swapCursor(null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Null data comes from a load made while the engine was disconnected; a missing adapter means
    // the service has not connected yet.
    if ((data == null) || (mAdapter == null)) {
      sLog.i("onLoadFinished ", loader.getId(), " no data");
      return;
    }
    sLog.i("onLoadFinished ", loader.getId(), " size ", data.getCount());
    // Images are expired on each new cursor so contact pictures are looked up again along with the
    // refreshed contact data.
    mContactImageLoader.expireCache();
    mAdapter.swapCursor(data);

    // The progress-to-list fade is animated only when the fragment is resumed; otherwise the
    // switch is immediate.
    if (isResumed()) {
      setListShown(true);
    }
    else {
      setListShownNoAnimation(true);
    }
  }

  protected void maybeAddInviteToMeetingMenuItem(ContextMenu menu,
                                                 AdapterView.AdapterContextMenuInfo info,
                                                 boolean isReport)
  {
    // The invite item needs a non-report row, a connected meeting helper that allows meetings and
    // IM, and a dial number matching an Android contact.
    if (!isReport &&
        (mAccessionMeetingHelper != null) &&
         mAccessionMeetingHelper.areMeetingAndIMAllowed())
    {
      Cursor selectedMessage = (Cursor)mAdapter.getItem(info.position);
      String dialNumber = selectedMessage.getString(DBUtils.MC_COL_DIAL_NUMBER);
      sLog.v("From number when adding meeting menu is ", dialNumber);
      if (mContactNumberUtils.doesNumberMatchAndroidContact(dialNumber))
      {
        sLog.d("From a contact, adding 'Invite to Meeting' item");
        menu.add(Menu.NONE, MENU_INVITE_TO_MEETING, Menu.NONE, getString(R.string.menu_invite_to_meeting));
      }
      else
      {
        sLog.d("No contact info, not adding meeting menu item");
      }
    }
  }

  protected void maybeAddContactMenuItem(ContextMenu menu,
                                         AdapterView.AdapterContextMenuInfo info,
                                         boolean isReport)
  {
    // A matching contact gives View Contact, an unmatched but present number gives Add Contact,
    // and a null number gives neither.
    if (!isReport)
    {
      Cursor selectedMessage = (Cursor)mAdapter.getItem(info.position);
      String dialNumber = selectedMessage.getString(DBUtils.MC_COL_DIAL_NUMBER);

      sLog.v("From number when adding contact menu is ", dialNumber);

      if (mContactNumberUtils.doesNumberMatchAndroidContact(dialNumber))
      {
        sLog.d("From a contact, adding 'view contact' item");
        menu.add(Menu.NONE, MENU_VIEW_CONTACT, Menu.NONE, getString(R.string.contacts_view_contact));
      }
      else if (dialNumber != null)
      {
        sLog.d("Not a contact, adding 'add contact' menu item");
        menu.add(Menu.NONE, MENU_ADD_CONTACT, Menu.NONE, getString(R.string.menu_add_contact));
      }
      else
      {
        sLog.d("No contact info, not adding contact menu item");
      }
    }
  }

  protected void maybeAddReplyMenuItem(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean isReport)
  {
    // The chat checks come first: a chat reply mechanism gives the chat item, otherwise integrated
    // SMS gives the integrated chat item under the same label; email and SMS items are then added
    // if available. Without either chat option, one combined Reply item appears if SMS or email is
    // available.
    Cursor c = (Cursor)mAdapter.getItem(info.position);
    String number = c.getString(DBUtils.MC_COL_DIAL_NUMBER);

    if (isReport)
    {
      sLog.i("Read report, do not show reply option");
    }
    else if (isAnonymous(info))
    {
      sLog.i("Anonymous message, do not show reply option");
    }
    else if (mMessagesHelper.isChatReplyMechanismAvailable(c) ||
             IMHelper.isIntegratedSmsEnabledAndSignedIn(mParent.getApplicationContext()))
    {
      if (mMessagesHelper.isChatReplyMechanismAvailable(c))
      {
        menu.add(Menu.NONE, MENU_REPLY_CHAT, Menu.NONE, getString(R.string.menu_reply_chat));
      }
      else
      {
        menu.add(Menu.NONE, MENU_REPLY_INTEGRATED_CHAT, Menu.NONE, getString(R.string.menu_reply_chat));
      }

      if (mMessagesHelper.isEmailReplyMechanismAvailable(number, mParent))
      {
        menu.add(Menu.NONE, MENU_REPLY_EMAIL, Menu.NONE, getString(R.string.menu_reply_email));
      }

      if (mMessagesHelper.isSmsReplyMechanismAvailable())
      {
        menu.add(Menu.NONE, MENU_REPLY_SMS, Menu.NONE, getString(R.string.menu_reply_sms));
      }
    }
    else if (mMessagesHelper.isSmsReplyMechanismAvailable() ||
             mMessagesHelper.isEmailReplyMechanismAvailable(number, mParent))
    {
      menu.add(Menu.NONE, MENU_REPLY, Menu.NONE, getString(R.string.menu_reply));
    }
    else
    {
      sLog.i("No reply mechanism available, do not show reply option");
    }
  }


  /**
   * Anonymous means the row has a null dial number. If the adapter cursor cannot reach the row,
   * true is returned, so reply and call back are left off that menu.
   */
  private boolean isAnonymous(AdapterView.AdapterContextMenuInfo info)
  {
    Cursor cursor = mAdapter.getCursor();
    if (cursor.moveToPosition(info.position))
    {
      return cursor.isNull(DBUtils.MC_COL_DIAL_NUMBER);
    }
    else
    {
      // The cursor has probably moved, so just allow the user to do something
      // safe
      return true;
    }
  }

  protected void maybeAddCallBackMenuItem(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean isReport)
  {
    // Calling stays disallowed when the account interface is absent or throws, so the call back
    // item is then left out.
    boolean callAllowed = false;

    try
    {
      if (mAccountInterface != null)
      {
        callAllowed = mAccountInterface.isCallingAllowed(mMailboxId);
      }
    }
    catch (AccountException ae)
    {
      sLog.i("Account exception");
      ae.handle(mParent);
    }
    if (!isReport && !isAnonymous(info) && callAllowed)
    {
      sLog.d("Add the call back menu option");
      menu.add(Menu.NONE, MENU_CALL_BACK, Menu.NONE, getString(R.string.menu_call_back));
    }
  }

  /**
   * Ask the service to refresh the message list, and restart the local loader
   */
  protected void refreshMessageList() {
    sLog.d("refreshMessageList");
    if ((mMessageListInterface != null) && (mAccountInterface != null)) {
      sLog.d("Connected to service - refresh messages");
      ContentValues mailbox = mAccountInterface.getMailboxData(mMailboxId);

      // Unlike onServiceConnected, this always asks for a refresh and passes the needsSync result
      // as the third argument; the loader restart then rebuilds the cursor from local data.
      mMessageListInterface.refreshMsgList(mMailboxId, mFolder, needsSync(mailbox));

      if (isAdded()){
        getLoaderManager().restartLoader(0, null, this);
      }
    }
  }

  /**
   * Needs both the view and the account interface, so it is called from onViewCreated and
   * onServiceConnected; on an account error the button keeps its current visibility.
   */
  private void updateCallVoicemailButtonVisibility() {
    if ((callButton != null) && (mAccountInterface != null)) {
      try {
        if (mAccountInterface.isDirectCallingPossible(mMailboxId)) {
          sLog.i("Calling allowed - showing call voicemail button");
          callButton.setVisibility(View.VISIBLE);
        }
        else {
          sLog.i("Calling not allowed - hiding call voicemail button");
          callButton.setVisibility(View.GONE);
        }
  } catch (AccountException e) {
        sLog.i("Can not get account with mailboxId " + mMailboxId);
      }
    }
  }

  /**
   * Rechecks the init panel when a notification broadcast arrives, so the panel reflects the
   * mailbox's current init state.
   */
  private class MailboxInitReceiver extends AccessionLocalBroadcastReceiver
  {
    MailboxInitReceiver()
    {
      super("com.cysadex.cp.Gamma.NOTIF_BROADCAST");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Only update while resumed; otherwise onResume() handles it when we
      // return to this view
      if (isResumed())
      {
        setInitVMVisibility();
      }
    }
  }
}
