/*
 * Robolectric stand-in for the system AccountManager's addAccount, confirmCredentials and
 * invalidateAuthToken, for the login tests. Robolectric's own shadow answers addAccount at once with a made-up account. The
 * system instead binds the app's authenticator service (the manifest's service for
 * android.accounts.AccountAuthenticator), calls its addAccount or confirmCredentials and starts the
 * activity that it returns under KEY_INTENT; the account is only added once that login finishes.
 * This shadow does the same, and leaves the result pending.
 */
package loginstubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowAuthenticatorAccountManager extends ShadowAccountManager
{
  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> addAccount(String accountType,
                                                    String authTokenType,
                                                    String[] requiredFeatures,
                                                    Bundle addAccountOptions,
                                                    final Activity activity,
                                                    AccountManagerCallback<Bundle> callback,
                                                    Handler handler)
  {
    askAuthenticator(activity, (authenticator, response) -> authenticator.addAccount(
        response, accountType, authTokenType, requiredFeatures,
        addAccountOptions == null ? new Bundle() : addAccountOptions));
    // The result comes only when the started login finishes; the callers here don't wait on it.
    return null;
  }

  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> confirmCredentials(final Account account,
                                                            final Bundle options,
                                                            final Activity activity,
                                                            AccountManagerCallback<Bundle> callback,
                                                            Handler handler)
  {
    askAuthenticator(activity, (authenticator, response) -> authenticator.confirmCredentials(
        response, account, options == null ? new Bundle() : options));
    return null;
  }

  /** As the system does, a null token invalidates nothing; Robolectric's own shadow throws on it. */
  @Implementation
  @Override
  protected void invalidateAuthToken(String accountType, String authToken)
  {
    if (authToken != null)
    {
      super.invalidateAuthToken(accountType, authToken);
    }
  }

  /** One request to the authenticator, answered through response. */
  private interface Request
  {
    void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
  }

  /**
   * Binds the app's authenticator service, sends it the request and starts the screen that it
   * returns under KEY_INTENT from activity.
   */
  private static void askAuthenticator(final Activity activity, Request request)
  {
    Application app = RuntimeEnvironment.getApplication();
    Intent bindIntent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
    ResolveInfo info = app.getPackageManager().resolveService(bindIntent, 0);
    if (info == null)
    {
      throw new IllegalStateException("No account authenticator service in the manifest");
    }
    // The system holds this permission when it calls an authenticator.
    shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    try
    {
      Class<? extends Service> serviceClass = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
      Service service = Robolectric.buildService(serviceClass, bindIntent).create().get();
      IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bindIntent));
      request.send(authenticator, new IAccountAuthenticatorResponse.Stub()
      {
        @Override
        public void onResult(Bundle result)
        {
          Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
          if (intent != null && activity != null)
          {
            activity.startActivity(intent);
          }
        }

        @Override
        public void onRequestContinued()
        {
        }

        @Override
        public void onError(int errorCode, String errorMessage)
        {
          // A login screen that finishes without a result (the earlier screens of the login, once
          // it succeeds) cancels the request; nobody here waits on it.
        }
      });
    }
    catch (ClassNotFoundException | RemoteException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
