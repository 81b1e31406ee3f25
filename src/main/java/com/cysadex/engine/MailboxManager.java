package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.BroadcastReceiver;
import android.content.ContentQueryMap;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PatternMatcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginCallback;
import com.cysadex.network.Network;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Public interface for this package.
 */
public class MailboxManager implements OnAccountsUpdateListener {

  private static final Logger sLog = new Logger(MailboxManager.class);

  // Mailboxes keyed by mailbox ID
  final Map<Long, Mailbox> mMailbox = new ConcurrentHashMap<Long, Mailbox>();
  private EngineContext mContext;
  private MailboxDBAdapter mDb;
  private final Receiver mReceiver = new Receiver();
  private final Receiver mNetworkReceiver = new Receiver();
  private AccountManagerWrapper mAccountManager;
  /**
   * Set while a manual login is running. resolveMailboxes keeps this mailbox even when the
   * database has no row for it, and onLogInResult clears it.
   */
  private Mailbox mMailboxBeingLoggedIn;
  private CosOptions mCachedCosOptions;
  private long mCachedMailboxId;

  void onCreate(EngineContext context) {
    mContext = context;
    mDb = mContext.getDb();

    // Register our broadcast receivers
    mContext.registerReceiver(mNetworkReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    // The filter matches MAILBOXES_CHANGED only when the intent carries a URI with the scheme and
    // authority of Constants.CONTENT_URI. An empty path prefix accepts any path, but an intent
    // with no data does not match.
    IntentFilter filter =
        new IntentFilter("com.cysadex.cp.Gamma.MAILBOXES_CHANGED");
    filter.addDataScheme(Constants.CONTENT_URI.getScheme());
    filter.addDataAuthority(Constants.CONTENT_URI.getAuthority(), null);
    filter.addDataPath("", PatternMatcher.PATTERN_PREFIX);
    LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);

    // Register to be notified of any accounts being updated
    mAccountManager = mContext.getAccountManager();
    mAccountManager.addOnAccountsUpdatedListener(this, null, true);

    // Create mailbox objects for the stored mailboxes
    resolveMailboxes();
  }

  Mailbox getMailbox(long mailboxId) {
    return mMailbox.get(mailboxId);
  }

  /**
   * Re-keys a mailbox whose ID has changed. The old entry is removed only if it still maps to this
   * same object, so a different mailbox under oldId is left alone. A different object already
   * under newId is logged and then replaced.
   */
  synchronized void updateMailboxId(long oldId, long newId, Mailbox mailbox) {
    sLog.i("Updating mailbox: ", mailbox, " from: ",
        Long.valueOf(oldId), " to: ", Long.valueOf(newId));

    Mailbox oldMailbox = mMailbox.get(oldId);

    if (oldMailbox == mailbox) {
      mMailbox.remove(Long.valueOf(oldId));
    }

    Mailbox currentMailbox = mMailbox.get(newId);
    if ((currentMailbox != null) && (currentMailbox != oldMailbox)) {
      sLog.e("Multiple mailbox objects claiming the same id: ",
          mailbox, " and ", currentMailbox);
    }

    mMailbox.put(newId, mailbox);
    mContext.getNotificationController().updateMailboxId(oldId, newId);

    // Reconcile the map with the stored rows now that the ID has changed.
    resolveMailboxes();
  }

  /**
   * Brings mMailbox in line with the stored rows. Objects with no row are destroyed and dropped,
   * except the mailbox being logged in. Rows with no object get a new Mailbox.
   */
  private synchronized void resolveMailboxes() {
    sLog.d("Resolve mailboxes");
    Map<String, ContentValues> mailboxContentValues;

    // keepUpdated is false, so the rows are a one-off snapshot and the cursor can close right
    // after.
    try (Cursor c = mDb.queryMailboxes()) {
      mailboxContentValues = new ContentQueryMap(c, "_id", false, null).getRows();
    }

    // Process the existing mailbox objects
    for (Long id : mMailbox.keySet()) {
      sLog.d("Have a mailbox ", id);
      // Keys of the query map are the _id values as strings.
      if (!mailboxContentValues.containsKey(id.toString())) {
        Mailbox mailbox = mMailbox.get(id);
        if(mMailboxBeingLoggedIn == mailbox) {
          sLog.i("Not removing mailbox being logged in: ", mMailboxBeingLoggedIn);
        } else {
          sLog.i("Mailbox no longer needed for ID: ", id);
          mailbox.destroy("Account missing");
          // Removing while iterating keySet is allowed on a ConcurrentHashMap and does not throw
          // ConcurrentModificationException.
          mMailbox.remove(id);
        }
      }
    }

    // Add mailbox objects for any entries in the provider that we don't know about yet
    for (String key : mailboxContentValues.keySet()) {
      sLog.d("Query has row ", key);
      long id = Long.parseLong(key);
      Mailbox mailbox = mMailbox.get(Long.valueOf(id));
      if (mailbox == null) {
        ContentValues values = mDb.getMailboxDataContentValues(id);
        mailbox = new Mailbox(id, values, this, mContext);
        mMailbox.put(Long.valueOf(id), mailbox);
      }
    }
  }

  /**
   * Create a temporary mailbox and log in with it.
   * The login is performed asynchronously and its result is passed to the given callback.
   *
   * @return false if no password was given, otherwise true.
   */
  boolean login(String account, String host, boolean isViewMailExp, String user,
      String password, LoginCallback callback) {
    return login(
        new Mailbox(account, host, isViewMailExp, user, this, mContext),
        user,
        password,
        callback);
  }

  /**
   * An empty password fails at once with ERROR_NO_PASSWORD and returns false, and no thread
   * starts. A null password throws NullPointerException.
   */
  boolean login(final Mailbox mailbox, String user, String password, final LoginCallback callback) {
    boolean validated = password.length() != 0;
    if (validated) {
      // Recorded before the thread starts, so a resolveMailboxes run during the login does not
      // destroy this mailbox.
      mMailboxBeingLoggedIn = mailbox;
      new ManualLoginThread(mContext, mailbox, password, new LoginCallback() {
        @Override
        public void onLoginSuccess(Mailbox thisMailbox, String message) {
          // The mailbox goes into the map before the caller's callback runs, so lookups made from
          // that callback find it.
          mMailbox.put(thisMailbox.getId(), thisMailbox);
          callback.onLoginSuccess(thisMailbox, message);
        }

        @Override
        public void onLoginFailure(int errorID) {
          callback.onLoginFailure(errorID);
        }

        @Override
        public void onLoginFailure(String message, int errorID) {
          callback.onLoginFailure(message, errorID);
        }
      }).start();
    } else {
      callback.onLoginFailure(R.string.ERROR_NO_PASSWORD);
    }

    return validated;
  }

  /**
   * Removes every account of our type whose name differs from account. A null account removes them
   * all.
   */
  void onLogInResult(String account) {
    sLog.i("logInResult - resolve mailboxes");

    // Remove any old accounts that we don't need any more
    for (Account oldAccount : mAccountManager.getAccountsByType(Constants.ACCOUNT_TYPE)) {
      if (!oldAccount.name.equals(account)) {
        sLog.w("Remove old account ", oldAccount.name);
        mAccountManager.removeAccount(oldAccount, null, null);
      }
    }

    // We have now logged in - we are no longer in the process of doing so
    mMailboxBeingLoggedIn = null;

    // Bring the mailbox objects in line with the stored mailboxes
    resolveMailboxes();
  }

  /**
   * Only the database row is deleted. The object stays in mMailbox until resolveMailboxes next
   * runs.
   */
  void remove(Mailbox mailbox) {
    mDb.deleteMailbox(mailbox.getId());
  }

  void onDestroy() {
    // Stop the broadcast receivers
    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    mContext.unregisterReceiver(mNetworkReceiver);

    // Stop all the mailboxes
    for (Mailbox mailbox : mMailbox.values()) {
      mailbox.stop();
    }
    mMailbox.clear();

    // Stop monitoring account changes
    mAccountManager.removeOnAccountsUpdatedListener(this);

    // Cleared last. onAccountsUpdated treats a null mDb as already shut down.
    mDb = null;
  }

  // Tell every mailbox that the network has changed
  private void kickAllAccountsIOChange() {
    sLog.d("Network changed, kickAllAccountsIOChange");

    for (Mailbox mailbox : mMailbox.values()) {
      mailbox.kickIOChange();
    }
  }

  public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
      MailboxManager.this.onReceive(intent);
    }
  }

  /**
   * Both receivers deliver here, and dispatch is by action only.
   */
  public void onReceive(Intent intent) {
    String action = intent.getAction();
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      sLog.i("CONNECTIVITY_ACTION intent received");
      handleConnectivityChange(intent);
    } else if ("com.cysadex.cp.Gamma.MAILBOXES_CHANGED".equals(action)) {
      sLog.d("MAILBOXES_CHANGED_ACTION intent received");
      handleMailboxesChanged();
    }
  }

  private void handleConnectivityChange(Intent intent) {
    sLog.d("Network change detected");

    intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

    NetworkInfo info = Network.getInstance(mContext).getActiveNetworkInfo();
    if ((info == null) || !info.isConnected()) {
      // We don't have a network connection, so we need to invalidate any call state, as no calls
      // are possible while there is no network
      sLog.i("Lost network - ensure we clear out any call status information");

      // With no connected network every mailbox drops its call state before the IO kick below.
      for (Mailbox mailbox : mMailbox.values()) {
        mailbox.invalidateCalls();
      }
    }

    kickAllAccountsIOChange();
  }

  private void handleMailboxesChanged() {
  }

  /**
   * Returns null when the mailbox is unknown. In that case data's callback receives the
   * not-logged-in error, so data must not be null.
   */
  KickData kick(long mailboxId, int message, KickData data) {
    KickData retVal = null;

    Mailbox mailbox = mMailbox.get(mailboxId);
    if (mailbox != null) {
      retVal = mailbox.kick(message, data);
    } else {
      sLog.e("Unable to find mailbox: ", mailboxId);
      data.getCallback().onFailure(mContext.getString(R.string.ERROR_CHANGE_PASSWORD_NOTLOGGEDIN));
    }

    return retVal;
  }

  public void kick(long mailboxId, int message) {
    kick(mailboxId, message, false);
  }

  void kick(long mailboxId, int message, boolean alternate) {
    sLog.d("Kick mailbox ", Long.valueOf(mailboxId), " with flag ", Integer.valueOf(message));

    Mailbox mailbox = mMailbox.get(mailboxId);
    if (mailbox != null) {
      mailbox.kick(message, alternate);
    } else {
      sLog.e("Unable to find mailbox: ", Long.valueOf(mailboxId));
    }
  }

  Uri getMessageBodyUri(long mailboxId, int type, long id, boolean lock) {
    sLog.d("getMessageBodyUri");
    String str = "";
    Mailbox mailbox = getMailbox(mailboxId);
    if (mailbox != null) {
      str = mailbox.getMessageBodyUri(type, id, lock);
    } else {
      sLog.e("Missing mailbox " + mailboxId);
    }
    return Uri.parse(str);
  }

  @Override
  public void onAccountsUpdated(Account[] accounts) {
    sLog.i("onAccountsUpdated");

    // We might be in the middle of shutting down when we run this, so if
    // so log and exit.  The database will have been cleaned up already
    MailboxDBAdapter db = mDb;
    if (db == null) {
      sLog.w("already shutdown");
      return;
    }

    // Destroy the mailboxes of any accounts that have been removed from the system.
    Map<String, ContentValues> rows;
    try (Cursor c = db.queryMailboxes()) {
      // These rows are keyed by the number column, which is matched against account names below.
      rows = new ContentQueryMap(c, "number", false, null).getRows();
    }

    for (Account account : accounts) {
      sLog.d("Account ", account);

      // Accounts of our type still exist, so keep their mailboxes
      if (account.type.equals(Constants.ACCOUNT_TYPE)) {
        rows.remove(account.name);
      }
    }

    // Rows still left have no account of our type. Their mailboxes are destroyed and AccRemoved is
    // sent with the row's ID URI, but the rows themselves are not deleted here.
    for (String key : rows.keySet()) {
      sLog.i("delete mailbox ", key);
      ContentValues values = rows.get(key);
      long id = values.getAsLong("_id");
      Mailbox mailbox = getMailbox(id);
      if (mailbox != null) {
        mailbox.destroy("Account removed");
      }
      mContext.sendBroadcast(
          new Intent("com.cysadex.cp.Gamma.AccRemoved", ContentUris.withAppendedId(Constants.CONTENT_URI, id)));
    }

    // Remove any old cache directories in the background
    Executor exe = mContext.getExecutorService();
    // Cache clean-up runs on the executor, off the thread delivering account updates.
    exe.execute(() -> {
        sLog.i("Deleting any old cache directories");
        mContext.getCaches().deleteOldCaches();
    });

    // Tell listeners that the mailboxes have changed
    Intent intent = new Intent("com.cysadex.cp.Gamma.MAILBOXES_CHANGED", Constants.CONTENT_URI);
    // Sent with CONTENT_URI as data so that it matches the filter registered in onCreate.
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  public void setPriorityMessageForDownload(long mailboxId, long id, boolean receipt) {
    Mailbox mailbox = mMailbox.get(Long.valueOf(mailboxId));
    if (mailbox == null) {
      sLog.e("Mailbox: ", Long.valueOf(mailboxId), " not found!");
    } else {
      mailbox.setPriorityMessageForDownload(id, receipt);
    }
  }

  public CosOptions getCosOptions(long mailboxId) throws AccountException {
    sLog.d("getCosOptions");
    // -1 stands for no account and is rejected before any lookup.
    if (mailboxId == -1) {
      throw new AccountDoesNotExistException();
    }

    // Only the options of the last requested mailbox are cached, so asking for a different ID
    // rebuilds them.
    if (mCachedMailboxId != mailboxId) {
      mCachedCosOptions = new CosOptions(mContext, mailboxId, false);
      mCachedMailboxId = mailboxId;
    }

    return mCachedCosOptions;
  }

  /**
   * Find the workRequestManager for the given mailbox, which may not always exist.
   */
  public WorkRequestManager findWorkRequestManager(long mailboxId)
      throws AccountNeedsPasswordException, AccountDoesNotExistException {
    Mailbox mailbox = mMailbox.get(Long.valueOf(mailboxId));
    if (mailbox != null) {
      sLog.d("mailbox not null");
      return mailbox.getWorkRequestManager();
    } else {
      // On a miss the map is resynced with the database first, since a row may have appeared since
      // the last resolve. The exception is thrown only if the mailbox is still missing.
      resolveMailboxes();
      mailbox = mMailbox.get(mailboxId);
      if (mailbox == null) {
        sLog.w("Account ", mailboxId, " no longer exists");
        throw new AccountDoesNotExistException();
      } else {
        return mailbox.getWorkRequestManager();
      }
    }
  }

  void removeAccountsFromNative() {
    // Remove all accounts of our type from native
    for (Account account : mAccountManager.getAccountsByType(Constants.ACCOUNT_TYPE)) {
      mAccountManager.removeAccount(account, null, null);
    }
  }

  /**
   * Returns the BCMData of the given mailbox.
   */
  public BCMData getBCMData(long mailboxId) throws AccountException {
    WorkRequestManager workRequestManager = findWorkRequestManager(mailboxId);
    return workRequestManager.getBCMData();
  }

}
