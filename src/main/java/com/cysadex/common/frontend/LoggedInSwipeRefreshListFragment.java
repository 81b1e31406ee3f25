package com.cysadex.common.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;

import com.cysadex.common.MailboxId;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.LifecycleLogger;

/**
 * Based on the {@link LoggedInListFragment}, this class is used whenever a
 * {@link SwipeRefreshListFragment} is required. {@link LoggedInListFragment}
 * does not extend the {@link SwipeRefreshListFragment} so we need this
 * class in order to retain the same features but with the added functionality
 * of the swipe to refresh of the {@link SwipeRefreshListFragment}.
 *
 * Binds to the AccessionService and tracks the mailbox being queried.
 */
public abstract class LoggedInSwipeRefreshListFragment extends SwipeRefreshListFragment
implements ServiceConnection, LoggedInInterface
{
  /**
   * Set in onCreate and refreshed in onActivityCreated; it is used as the context for binding and
   * for the helper.
   */
  protected Activity mParent;
  protected AccountManagementInterface mAccountInterface;
  protected ContactsInterface mContactsInterface;
  protected LoggedInHelper mLoggedInHelper;

  /**
   * Answers the ID of the mailbox that we are currently querying.
   */
  protected long mMailboxId;

  private LifecycleLogger mLifecycleLogger;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mLifecycleLogger = new LifecycleLogger(this, savedInstanceState);

    mParent = getActivity();
    // Get the ID of the mailbox that we are querying.
    mMailboxId = MailboxId.get(mParent, getArguments());

    // The helper is created with the same mailbox ID that the fragment queries, so its checks and
    // notifications refer to that mailbox.
    mLoggedInHelper = new LoggedInHelper(mParent, mMailboxId);

    // Bind to the AccessionService.
    final Context appContext = mParent.getApplicationContext();
    // Bound through the application context rather than the activity. The matching unbind in
    // onDestroy must use the application context too.
    appContext.bindService(new Intent(mParent, AccessionService.class),
                           this,
                           Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    mLifecycleLogger.onActivityCreated(savedInstanceState);

    mParent = getActivity();
  }

  @Override
  public void onDestroy()
  {
    mLifecycleLogger.onDestroy();

    // Unbind from the AccessionService.
    final Context appContext = mParent.getApplicationContext();
    // Unbinding here pairs with the bind in onCreate.
    appContext.unbindService(this);

    super.onDestroy();
  }

  @Override
  @CallSuper
  public void onResume()
  {
    super.onResume();

    mLifecycleLogger.onResume();
  }

  @Override
  @CallSuper
  public void onPause()
  {
    mLifecycleLogger.onPause();

    super.onPause();
  }

  @Override
  @CallSuper
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    mLifecycleLogger.onServiceConnected(name, service);

    // Assumes the AccessionService binder implements LocalBinderInterface; any other binder throws
    // ClassCastException.
    LocalBinderInterface binderInterface = (LocalBinderInterface)service;
    mAccountInterface = binderInterface.getAccountInterface();
    mContactsInterface = binderInterface.getContactsInterface();
  }

  @Override
  @CallSuper
  public void onServiceDisconnected(ComponentName name)
  {
    mLifecycleLogger.onServiceDisconnected(name);

    // The interfaces are null before the first connection and after disconnection, so subclasses
    // must check before use.
    mAccountInterface = null;
    mContactsInterface = null;
  }

  @Override
  @CallSuper
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {

    mLifecycleLogger.onCreateView(inflater, container, savedInstanceState);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  @CallSuper
  public void onDestroyView()
  {
    mLifecycleLogger.onDestroyView();
    super.onDestroyView();
  }

  @Override
  public boolean onBackPressed()
  {
    // False leaves the back press to the caller; subclasses override to consume it.
    return false;
  }
}
