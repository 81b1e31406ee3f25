/*
 * Base fragment that stays bound to AccessionService for its whole lifetime, binding in onCreate
 * and unbinding in onDestroy through the parent activity's application context. When the service
 * connects, its binder supplies the account and contacts interfaces that subclasses use. These
 * interfaces are null before the connection is made and again after it is lost. Lifecycle
 * callbacks are also forwarded to a LifecycleLogger, which is why subclasses that override them
 * must call super.
 */
package com.cysadex.common.frontend;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysadex.common.MailboxId;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.LifecycleLogger;

/**
 * Classes extending this fragment will bind to the AccessionService.
 *
 * A Fragment does not implement Context, so the service is bound via the parent
 * activity's application context.
 */
public abstract class LoggedInFragment extends Fragment  implements ServiceConnection, LoggedInInterface {
    /**
     * Resolved once in onCreate from the parent activity and the fragment arguments, then handed
     * to the LoggedInHelper.
     */
    protected long mMailboxId;
    protected LoggedInHelper mLoggedInHelper;
    private LifecycleLogger mLifecycleLogger;

    /**
     * Set only between onServiceConnected and onServiceDisconnected; since binding is
     * asynchronous, code using these must allow for null.
     */
    protected AccountManagementInterface mAccountInterface;
    protected ContactsInterface mContactsInterface;

    protected FragmentActivity mParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycleLogger = new LifecycleLogger(this, savedInstanceState);
        // The parent is captured first because both the mailbox lookup and the bind call below
        // need it.
        mParent = getActivity();

        mMailboxId = MailboxId.get(mParent, getArguments());

        mLoggedInHelper = new LoggedInHelper(mParent, mMailboxId);
        // Because the binding is made on the application context, onDestroy has to unbind on that
        // same context with this same connection object.
        mParent.getApplicationContext().bindService(new Intent(getActivity(), AccessionService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLifecycleLogger.onActivityCreated(savedInstanceState);
        // Refreshed here so mParent refers to the activity the fragment is attached to now.
        mParent = getActivity();
    }

    @Override
    public void onDestroy() {
        mLifecycleLogger.onDestroy();
        // Pairs with the bindService call in onCreate.
        mParent.getApplicationContext().unbindService(this);
        super.onDestroy();
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();
        mLifecycleLogger.onResume();
    }

    @Override
    @CallSuper
    public void onPause() {
        mLifecycleLogger.onPause();
        super.onPause();
    }

    @Override
    @CallSuper
    public void onServiceConnected(ComponentName className, IBinder service) {
        mLifecycleLogger.onServiceConnected(className, service);
        // The binder is cast to LocalBinderInterface, so the service has to return such a binder
        // or this cast throws.
        LocalBinderInterface binder =  (LocalBinderInterface)service;
        mAccountInterface = binder.getAccountInterface();
        mContactsInterface = binder.getContactsInterface();
    }

    @Override
    @CallSuper
    public void onServiceDisconnected(ComponentName className) {
        mLifecycleLogger.onServiceDisconnected(className);
        // Cleared so subclasses stop using the interfaces of a service that is no longer
        // connected.
        mAccountInterface = null;
        mContactsInterface = null;
    }

    /**
     * Subclasses overriding this must call through to super so the lifecycle is logged.
     */
    @Override
    @CallSuper
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        mLifecycleLogger.onCreateView(inflater, container, savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Subclasses overriding this must call through to super so the lifecycle is logged.
     */
    @Override
    @CallSuper
    public void onDestroyView() {
        mLifecycleLogger.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // The default does nothing and returns false; subclasses may override it.
        return false;
    }
}
