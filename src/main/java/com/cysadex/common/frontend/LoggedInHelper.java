package com.cysadex.common.frontend;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cysadex.call.CellCallStateBroadcastReceiver;
import com.cysadex.call.MiscBroadcastReceiver;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.RemoteControlReceiver;
import com.cysadex.call.SipStore;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.contacts.ContactsSyncService;
import com.cysadex.contacts.frontend.VCardActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LoggedInBootReceiver;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.global.App;
import com.cysadex.im.IMBroadcastReceiver;
import com.cysadex.im.IMShutdownHandler;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.network.Network;
import com.cysadex.network.NetworkBroadcastReceiver;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provider for some code which is shared between the logged-in activities
 * and fragments.
 */
public class LoggedInHelper
{
  /**
   * Context for the toast, dialog, AccountManager and receiver registration; when an activity is
   * passed in, it is held for the life of this helper.
   */
  private final Context mContext;     // Captured context
  private final long mMailboxId;      // Mailbox ID
  private NotificationReceiver mNotificationReceiver; // Receiver for general broadcast notifications
  /**
   * Set once in onDestroy and never cleared, so onServiceConnected does nothing on a destroyed
   * helper.
   */
  private boolean mDestroyed;
  /** The upgrade dialog currently shown, if any, so only one is displayed at a time. */
  private AlertDialog mUpgradeDialog;

  private static final Logger sLog = new Logger(LoggedInHelper.class);
  /**
   * The receivers are single static instances registered on the application context, so a disable
   * call passes the same object that was registered.
   */
  private static final Context sAppContext = App.getContext();
  private static final BroadcastReceiver sMiscBroadcastReceiver = new MiscBroadcastReceiver();
  private static final BroadcastReceiver sIMShutdownHandler = new IMShutdownHandler();
  private static final BroadcastReceiver sIMBroadcastReceiver = new IMBroadcastReceiver();
  private static final BroadcastReceiver sNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
  private static final BroadcastReceiver sRemoteControlReceiver = new RemoteControlReceiver();
  private static final BroadcastReceiver sCellCallStateBroadcastReceiver = new CellCallStateBroadcastReceiver();

  public LoggedInHelper(Context context, long mailboxId)
  {
    this.mContext = context;
    this.mMailboxId = mailboxId;
  }

  /**
   * Checks whether an action can be completed, showing a toast if not.  This
   * checks for any outstanding errors that might affect the action and, for
   * CFS actions, the softphone status and the network state.
   * @param titleId title of the toast shown if the action can't complete.
   * @param useCfs true if the action requires the CFS.
   * @return True if the action looks like it can be completed.
   */
  private boolean checkActionCanComplete(int titleId, boolean useCfs)
  {
    // Zero means no specific message; it is replaced whenever an action is refused.
    int toastStringResource;
    boolean canComplete = true;

    // Check the errors for anything which might stop us completing this
    // action.  Only one error is shown in the toast.
    ErrorsIntent.ErrorsMailbox errors =
        (ErrorsIntent.ErrorsMailbox) ErrorsIntent.get().triggered(mContext, mMailboxId);
    if (errors != null)
    {
      sLog.d("We have an error which might stop this");
      int error_resource = errors.getMsgId(mContext, useCfs);
      // -1 means the outstanding error does not block this kind of action (EAS or CFS, per
      // useCfs).
      if (error_resource != -1)
      {
        // Log at user level to explain why we are not completing the
        // action.
        sLog.user("Can not complete action requested by user");
        canComplete = false;
        toastStringResource = error_resource;
      }
      else
      {
        toastStringResource = 0;
      }
    }
    else
    {
      sLog.d("No errors, allow action to proceed");
      toastStringResource = 0;
    }

    // If we are CFS based and no error has stopped us, check the softphone
    // status intent to determine if the CFS is available to us.
    if (canComplete && useCfs)
    {
      sLog.d("Check the softphone status");
      SoftphoneStatusIntent.SoftphoneStatusMailbox status =
          (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get()
              .triggered(mContext, mMailboxId);

      // A missing softphone status counts the same as a registration that is not ACTIVE.
      if ((status == null) || (status.getState() != RegistrationStateListener.RegistrationState.ACTIVE))
      {
        // Generic message, replaced below by a more specific cause. The network check comes first,
        // so "no network" wins over "needs wifi".
        toastStringResource = R.string.toast_not_active;

        Network nw = Network.getInstance(mContext);
        SipStore ss = SipStore.getInstance(mContext);
        if (!nw.isConnected())
        {
          sLog.i("Tried to complete CFS-requiring action with no network connection");
          toastStringResource = R.string.ERROR_NETWORK_ERROR;
        }
        else if (!ss.isCellVoipAllowed() && !nw.isWifiConnected())
        {
          sLog.i("Tried to complete CFS-requiring action with no wifi and 3G not allowed");
          toastStringResource = R.string.notify_need_wifi;
        }

        sLog.user("Cannot complete call requested by user");
        canComplete = false;
      }
    }
    else
    {
      // Check the network state.
      // The action will always fail in this case
      // so fail it now we know about it.
      Network nw = Network.getInstance(mContext);
      // This branch also runs when an error already refused a CFS action, because the condition
      // above needs canComplete. A lost network then replaces the error's message with the network
      // one.
      if (!nw.isConnected())
      {
        toastStringResource = R.string.ERROR_NETWORK_ERROR;
        canComplete = false;
      }
    }

    // This action isn't going through - tell the user using a toast
    if (!canComplete)
    {
      new ToastDisplayer(mContext).showToast(titleId, toastStringResource,
          0, 0, Toast.LENGTH_LONG);
    }
    return canComplete;
  }

  public boolean checkEasActionCanComplete(int titleId)
  {
    return checkActionCanComplete(titleId, false);
  }

  public boolean checkCfsActionCanComplete(int titleId)
  {
    return checkActionCanComplete(titleId, true);
  }

  /**
   * Adds the mailboxID to a fragment's arguments, so that it can be retrieved
   * later.
   */
  public Fragment setFragmentMailboxId(Fragment f)
  {
    Bundle arguments = new Bundle();
    // The new Bundle replaces any arguments already on the fragment. Call this before the fragment
    // is added.
    arguments.putLong("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
    f.setArguments(arguments);

    return f;
  }

  /**
   * @param enable - true to enable
   */
  public static void toggleEnableNativeCallInterception(Context appContext,
      boolean enable)
  {
    sLog.i("Enable standard NativeCallInterception ", enable);

    // Components to change
    Object[] components = {
      "PrivilegedMakeCallActivity",
      "MainActivityTel"
    };

    // Toggle them all
    toggleComponents(appContext, components, enable);
  }

  public static void toggleEnableIMInterception(Context appContext,
                                                boolean enable)
  {
    // With no IM system, both enabling and disabling do nothing.
    if (IMSystemHolder.getIMSystem(appContext) != null)
    {
      if (enable)
      {
        enableBroadcastReceiver(sIMShutdownHandler,
                                Collections.singletonList(Intent.ACTION_SHUTDOWN));
        enableBroadcastReceiver(sIMBroadcastReceiver,
                                Arrays.asList(ConnectivityManager.CONNECTIVITY_ACTION,
                                              Intent.ACTION_USER_PRESENT));
      }
      else
      {
        disableBroadcastReceiver(sIMShutdownHandler);
        disableBroadcastReceiver(sIMBroadcastReceiver);
      }
    }
  }

  /**
    * Start our static Broadcast Receivers
    */
  public static void enableRemoteControlReceiver()
  {
    enableBroadcastReceiver(sRemoteControlReceiver,
                            Collections.singletonList(Intent.ACTION_MEDIA_BUTTON));
  }

  public static void enableNetworkBroadcastReceiver()
  {
    enableBroadcastReceiver(sNetworkBroadcastReceiver,
                            Collections.singletonList(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  public static void toggleEnableMiscBroadcastReceiver(boolean enable)
  {
    if (enable)
    {
      enableBroadcastReceiver(sMiscBroadcastReceiver,
                              Arrays.asList(ConnectivityManager.CONNECTIVITY_ACTION,
                                            Intent.ACTION_USER_PRESENT,
                                            "com.cysadex.cp.Gamma.AccRemoved"));
    }
    else
    {
      disableBroadcastReceiver(sMiscBroadcastReceiver);
    }
  }

  public static void enableCellCallStateBroadcastReceiver()
  {
    // Registered directly rather than through enableBroadcastReceiver, so this registration is not
    // logged.
    sAppContext.registerReceiver(sCellCallStateBroadcastReceiver,
                                 new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
  }

  /**
   * Enable the specified BroadcastReceiver for the specified actions.
   *
   * Same as calling:
   *
   *   IntentFilter filter = new IntentFilter();
   *   filter.addAction(action);
   *   sAppContext.registerReceiver(receiver, filter);
   */
  private static void enableBroadcastReceiver(BroadcastReceiver receiver,
                                              List<String> actions)
  {
    sLog.i("Registering BroadcastReceiver ", receiver,
           " for actions ", actions);

    IntentFilter filter = new IntentFilter();

    for (String action : actions)
    {
      filter.addAction(action);
    }

    // The application context keeps the registration alive beyond any single activity.
    sAppContext.registerReceiver(receiver, filter);
  }

  private static void disableBroadcastReceiver(BroadcastReceiver receiver)
  {
    try
    {
      sLog.i("Unregistering BroadcastReceiver ", receiver);
      // Unregistering a receiver that is not registered throws IllegalArgumentException. It is
      // only logged, so disabling twice or before enabling is harmless.
      sAppContext.unregisterReceiver(receiver);
    }
    catch (IllegalArgumentException e)
    {
      sLog.e("Failed to unregister BroadcastReceiver ", receiver, e);
    }
  }

  /**
   * @param enable - true to enable
   */
  public static void toggleEnableLoggedInBootReceiver(Context appContext,
      boolean enable)
  {
    // Components to change
    Object[] components = {
      LoggedInBootReceiver.class
    };

    // Toggle them all
    toggleComponents(appContext, components, enable);
  }

  /**
   * Enable/disable the specified components.
   *
   * @param components  Array of components to change
   *                    Allowed types are Class or String
   *
   * @param enable      true to enable, false to disable
   */
  private static void toggleComponents(Context context,
                                       Object[] components,
                                       boolean enable)
  {
    // Find the components
    String pkgName = context.getPackageName();

    // Toggle them all
    for (Object o : components)
    {
      // Null entries are skipped.
      if (o == null)
      {
        continue;
      }

      ComponentName comp = null;

      if (o instanceof String)
      {
        // Names are relative to the package; for example, "MainActivityTel" becomes
        // "<package>.MainActivityTel".
        comp = new ComponentName(pkgName, pkgName + "." + (String)o);
      }
      else
      {
        // Any entry that is not a String must be a Class, or this cast throws.
        comp = new ComponentName(context, (Class<?>)o);
      }

      toggleComponent(context, comp, enable);
    }
  }

  /**
   * Enable/disable a specific component.
   *
   * @param comp    Component to change
   * @param enable  true to enable, false to disable
   */
  private static void toggleComponent(Context context, ComponentName comp,
      boolean enable)
  {
    final PackageManager pm = context.getPackageManager();
    int state = enable ?  PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

    // Check the component exists.
    boolean componentFound = true;
    try
    {
      // DONT_KILL_APP stops the app's own process from being killed when its components change. An
      // unknown component throws IllegalArgumentException.
      pm.setComponentEnabledSetting(comp,
                                    state,
                                    PackageManager.DONT_KILL_APP);
    }
    catch (IllegalArgumentException e)
    {
      componentFound = false;
      sLog.e("Failed to find component ", comp);
    }

    // Check the enabling/disabling succeeded.
    if (componentFound)
    {
      ActivityInfo actInfo = null;
      ActivityInfo recInfo = null;
      ServiceInfo serInfo = null;
      // The checks below treat a successful look-up as "component enabled". After enabling,
      // failure in all three look-ups is logged; after disabling, any success is logged. The
      // look-ups are tried in order: receiver, activity, service.
      try
      {
        recInfo = pm.getReceiverInfo(comp, 0);
      }
      catch (Exception e)
      {
        try
        {
          actInfo = pm.getActivityInfo(comp, 0);
        }
        catch (Exception f)
        {
          try
          {
            serInfo = pm.getServiceInfo(comp, 0);
          }
          catch (Exception g)
          {
            // There is no way to tell if we have failed to enable
            // the component or if we are trying to change it to a
            // state it is already in.  Log it at INFO level in case
            // we need to find out what state the code has been in.
            if (enable)
            {
              sLog.i("Failed to enable ", comp);
            }
          }
        }
      }

      if (((recInfo != null) || (actInfo != null) || (serInfo != null)) && !enable)
      {
        sLog.i("Failed to disable ", comp);
      }
    }
  }

  /**
   * Stops all interceptions, such that all non-logged in activities can
   * receive the relevant intents. This is called when we log out.
   */
  public static void stopAllInterceptionsOnLogout(Context context)
  {
    sLog.i("Stopping all interceptions on logout");
    // Each step is independent. The network, remote-control and cell-call receivers are not
    // unregistered here.
    toggleEnableNativeCallInterception(context, false);
    toggleEnableMiscBroadcastReceiver(false);
    toggleEnableSendAttachmentIntents(context, false);
    toggleEnableIMInterception(context, false);
    toggleEnableContactsImport(context, false);
    toggleEnableLoggedInBootReceiver(context, false);
    toggleEnableSmsOverSip(context, false);
  }

  /**
   * Currently does nothing.
   *
   * @param enable - true to enable
   */
  public static void toggleEnableSmsOverSip(Context context, boolean enable)
  {
  }

  /**
   * @param enable - true to enable
   */
  public static void toggleEnableContactsSync(Context context, boolean enable)
  {
    // Components to change
    Object[] components = {
      ContactsSyncService.class
    };

    // Toggle them all
    toggleComponents(context, components, enable);
  }

  /**
   * This method enables or disables the VCardActivity which allows the user
   * to import vCards.
   */
  public static void toggleEnableContactsImport(Context context, boolean enable)
  {
    // Components to change
    Object[] components = {
      VCardActivity.class
    };

    // Toggle them all
    toggleComponents(context, components, enable);
  }

  /**
   * Currently does nothing.
   */
  public static void toggleEnableSendAttachmentIntents(Context context, boolean enable)
  {
  }

  /**
   * Called from Activity <onResume>
   */
  public void onResume()
  {
  }
  /**
   * Called from Activity <onServiceConnected>
   *
   * @param activity Activity calling this
   * @param ami AccountManagementInterface
   */
  public void onServiceConnected(Activity activity,
      AccountManagementInterface ami)
  {
    if (mDestroyed)
    {
      // This can be called after onDestroy, and in that case we don't
      // want to re-register the receiver
      return;
    }

    // Register a Notification receiver
    // We only need to register a receiver once
    if (mNotificationReceiver == null)
    {
      mNotificationReceiver = new NotificationReceiver(activity, ami);
      mNotificationReceiver.register(mContext);

      // Immediately force an update of the notification state
      checkNotification(activity, ami);
    }
  }

  /**
   * Called from Activity <onDestroy>
   */
  public void onDestroy()
  {
    // Set before unregistering, so a late onServiceConnected cannot register a new receiver.
    mDestroyed = true;

    // Tidy up after onServiceConnected.
    if (mNotificationReceiver != null)
    {
      mNotificationReceiver.unregister(mContext);
      mNotificationReceiver = null;
    }
  }

  /**
   * BroadcastReceiver about general Notifications
   */
  public class NotificationReceiver extends AccessionLocalBroadcastReceiver
  {
    private final Activity mActivity;
    private final AccountManagementInterface mAccountInterface;

    public NotificationReceiver(Activity activity, AccountManagementInterface accountInterface)
    {
      super("com.cysadex.cp.Gamma.NOTIF_BROADCAST");

      mActivity = activity;
      mAccountInterface = accountInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      sLog.d("Notification?");
      // The receiver holds the activity until onDestroy unregisters and drops it.
      checkNotification(mActivity, mAccountInterface);
    }
  }

  /**
   * Display the current notification state
   *
   * @param activity Activity calling this
   * @param ami AccountManagementInterface
   */
  private void checkNotification(Activity activity, AccountManagementInterface ami)
  {
    sLog.d("showNotification");

    // A finishing activity gets no logout or upgrade dialog.
    if (activity.isFinishing())
    {
      sLog.d("Activity finishing");
      return;
    }

    // Get password state from notifier intent.
    MailboxSticky.Entry broadcast = PasswordIntent.get().triggered(mContext, mMailboxId);
    if (broadcast != null)
    {
      sLog.d("Mailbox ", mMailboxId, " requires a PIN/password");

      // The mailbox requires a PIN/password, so log the user out.
      sLog.i("Logging user out");

      // Cleared before handling, so later notification checks do not trigger a second logout for
      // the same entry.
      PasswordIntent.get().clear(mContext, mMailboxId);

      new AccountNeedsPasswordException(broadcast).handle(activity);

      return;
    }

    sLog.v("Looking for any general errors");
    ErrorsIntent.ErrorsMailbox errors =
        (ErrorsIntent.ErrorsMailbox) ErrorsIntent.get().triggered(mContext, mMailboxId);

    // Only the out-of-date error is acted on here. Other errors are reported by
    // checkActionCanComplete when an action is attempted.
    if ((errors != null) && (errors.isAppOutOfDate()))
    {
      sLog.e("App is out of date");
      handleApplicationOutOfDate(activity, ami);
    }
  }

  /**
   * Handle when the application is no longer up-to-date.
   */
  private void handleApplicationOutOfDate(final Activity activity,
                                          final AccountManagementInterface accountInterface)
  {
    sLog.d("handleApplicationOutOfDate");

    if ((mUpgradeDialog != null) && mUpgradeDialog.isShowing())
    {
      sLog.d("Upgrade dialog already showing");
      return;
    }

    // Define a callback which will be used to re-launch the user back into
    // their mailbox when the account manager returns.
    AccountManagerCallback<Bundle> upgradedCallback = new AccountManagerCallback<Bundle>()
    {
      @Override
      public void run(AccountManagerFuture<Bundle> future)
      {
        try
        {
          sLog.d("Waiting for result from AccountManager...");
          // Throws if the user cancelled or the add-account flow failed. Each exception ends the
          // flow, with no relaunch.
          future.getResult();
          sLog.d("AccountManager has returned!");

          // Launch the user into the current mailbox.
          if (accountInterface != null)
          {
            ContentValues mailbox = accountInterface.getCurrentMailbox();
            if (mailbox != null)
            {
              long mailboxId = mailbox.getAsLong("_id");
              // Uses mContext, not the activity, because the activity was finished when the dialog
              // was acknowledged.
              StartLoginActivity.launchMailboxOrTutorials(mContext,
                                                          mailboxId,
                                                          accountInterface,
                                                          null, null, null);
            }
          }
        }
        catch (OperationCanceledException e)
        {
          sLog.i("User cancelled login, exiting");
        }
        catch (AuthenticatorException e)
        {
          sLog.i("Failed to login, exiting");
        }
        catch (IOException e)
        {
          sLog.i("IOException, exiting");
        }
      }
    };


    // Display an alert dialog which tells the user they need to upgrade,
    // and will launch them into the account manager when they dismiss it.
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    builder.setMessage(R.string.ERROR_UPGRADE_REQUIRED);
    builder.setTitle(R.string.notification_error_title);
    builder.setIcon(R.drawable.alert_dialog_icon);
    // Not cancelable, so OK is the only way out. OK always starts the account flow and finishes
    // the activity.
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.global_OK, (dialog, which) ->
    {
      sLog.user("Acknowledged that they need to upgrade the app");
      // Passing the activity as parent lets AccountManager launch the authenticator's screen
      // itself.
      AccountManager.get(mContext).addAccount(Constants.ACCOUNT_TYPE,
                                              Constants.ACCOUNT_TYPE,
                                              null,
                                              null,
                                              activity,          // parent
                                              upgradedCallback,  // callback
                                              null);             // login
                                                                 // Handler
      // If the user cancels the account manager screen then we notice
      // in the callback and exit accordingly.
      activity.finish();
    });
    mUpgradeDialog = builder.show();
  }
}
