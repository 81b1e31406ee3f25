/*
 * Android service that hosts one process-wide sync adapter and forwards contact sync requests to
 * an interface obtained by binding to AccessionService. Requests that arrive before that binding
 * connects are parked per account and flushed on connection; later requests go straight through.
 * onBind returns the sync adapter's binder or a test binder, chosen by the intent action.
 */
package com.cysadex.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;

import java.util.HashMap;

public class ContactsSyncService extends Service implements ServiceConnection
{
  private static ContactsSyncAdapter sSyncAdapter;
  /**
   * Holds one pending full-sync flag per account; a second request for the same account before
   * connection overwrites the first.
   */
  private final HashMap<Account, Boolean> mAccountToSync = new HashMap<>();
  private static final Logger sLog = new Logger(ContactsSyncService.class);
  private static final Object sSyncAdapterLock = new Object();
  private ContactsSyncInterface mContactsSyncInterface;
  private boolean mBound;
  private final TestBinder mTestBinder = new TestBinder();

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The adapter is static and shared, so its creation is guarded to build it at most once across
    // service instances.
    synchronized (sSyncAdapterLock)
    {
      if (sSyncAdapter == null)
      {
        sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(),
                                               true,
                                               this);
      }
    }
    Intent intent = new Intent(this, AccessionService.class);
    // mBound records whether bindService succeeded, so onDestroy unbinds only in that case.
    mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
  }

  protected synchronized void triggerContactsSync(Account account, boolean fullSync)
  {
    sLog.d("triggerContactsSync for account ", account.name);

    if (mContactsSyncInterface != null)
    {
      mContactsSyncInterface.triggerContactsSync(account, fullSync);
    }
    else
    {
      mAccountToSync.put(account, fullSync);
    }

  }

  @Override
  public synchronized void onServiceConnected(ComponentName component, IBinder binder)
  {
    sLog.i("onServiceConnected: ", component, ", ", binder);
    // We will pass any accounts we've been waiting to sync.
    mContactsSyncInterface = ((LocalBinderInterface) binder).getContactsSyncInterface();

    // Runs under the same lock as triggerContactsSync, so no request can be queued between this
    // flush and the clear below.
    for (Account account : mAccountToSync.keySet())
    {
      mContactsSyncInterface.triggerContactsSync(account, mAccountToSync.get(account));
    }
    mAccountToSync.clear();
  }

  @Override
  public synchronized void onServiceDisconnected(ComponentName component)
  {
    sLog.i("onServiceDisconnected: ", component);
    // After a disconnection, new requests are queued again until the next onServiceConnected.
    mContactsSyncInterface = null;
  }

  @Override
  public void onDestroy()
  {
    sLog.d("onDestroy");
    // Clearing the static adapter lets the next onCreate build a fresh one.
    sSyncAdapter = null;
    if (mBound)
    {
      sLog.d("unbinding service");
      unbindService(this);
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    sLog.d("onBind called for intent ", intent);
    IBinder ret = null;
    String action = intent.getAction();
    if ("android.content.SyncAdapter".equals(action))
    {
      sLog.d("sync adapter bind");
      ret = sSyncAdapter.getSyncAdapterBinder();
    }
    else if ("com.cysadex.cp.Gamma.test".equals(action))
    {
      ret = mTestBinder;
    }
    return ret;
  }

  public class TestBinder extends Binder
  {
    public ContactsSyncService getContactsSyncService()
    {
      return ContactsSyncService.this;
    }
  }

}
