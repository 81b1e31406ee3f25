/*
 * Logs one mailbox in on its sync thread, choosing among three paths: skip when the session needs
 * no login and none is forced, validate the stored token on a forced login where the session
 * supports that, or log in with the token. Only the token-login path clears the mailbox's EAS and
 * app errors and kicks the work request manager with KICK_WAKE_COMET. Every failure is logged and
 * rethrown to the caller.
 */
package com.cysadex.engine;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.PasswordStore;
import com.cysadex.engine.notifications.ErrorsIntent;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.http.NoHttpResponseException;

/**
 * Login to the current mailbox.
 */
final class LoginWorkItem extends WorkItem {
  /**
   * When true, login runs even if the session does not need it, and bad credentials also clear the
   * stored CommPortal password.
   */
  private final boolean mForceLogin;
  
  LoginWorkItem(
    MailboxSyncThread aSyncThread,
    EngineContext aContext,
    long aMailboxId,
    String aMailboxNumber,
    String aDescription,
    long aStartDelay,
    long aHoldUpDuration,
    boolean aForce) {
    super(aContext, aMailboxId, aMailboxNumber, aDescription, aStartDelay, aHoldUpDuration,
        aSyncThread, aSyncThread.mWorkRequestManager);
    mForceLogin = aForce;
  }
  
  @Override
  long doWork() throws IOException, VVMException {
    try {
      // We're already logged in, just return
      if (!mForceLogin && !mMailboxSyncThread.mSession.needsLogin()) {
        mLog.i("Not actually logging in, ", mForceLogin, " ", 
            mMailboxSyncThread.mSession.needsLogin());
      // Forced login validates the existing token where supported.
      } else if (mForceLogin && mMailboxSyncThread.mSession.isValidateTokenSupported()) {
        mMailboxSyncThread.mSession.validateToken(mMailboxSyncThread.mToken, 
            mMailboxSyncThread.mHttpClient);
      } else {
        // A forced login reaches this branch only when token validation is unsupported, so only
        // non-forced logins are counted as automatic.
        if (!mForceLogin) {
          AnalyticsAgent.logEvent("SYS login", "Type", "Automatic");
        }

        mMailboxSyncThread.mSession.loginWithToken(mMailboxSyncThread.mToken, 
                            mMailboxSyncThread.mHttpClient);
        ErrorsIntent.get().clearEASError(mContext, mMailboxSyncThread.mMailboxId);
        ErrorsIntent.get().clearAppError(mContext, mMailboxSyncThread.mMailboxId);
        
        // Kick the work request manager now that we're logged in.
        mWorkRequestManager.kick(WorkRequestManager.KICK_WAKE_COMET);
      }
    } catch (NoHttpResponseException e) {
      // This catch must precede the IOException one, as NoHttpResponseException is an IOException;
      // only this case raises an EAS error for the mailbox.
      mLog.e("No HTTP connection");
      ErrorsIntent.get().raiseEASError(mContext, mMailboxSyncThread.mMailboxId, 
          mMailboxSyncThread.mMailboxNumber, e);
      throw e;
    } catch (IOException e) {
      mLog.e("IOException logging in");
      throw e;
    } catch (VVMLoginRetryExceededException e) {
      mLog.e("VVMLoginRetryExceededException logging in");
      throw e;
    } catch (VVMBadCredentialsException e) {
      mLog.e("VVMBadCredentialsException logging in");

      // On a forced login, clear the stored password.
      if (mForceLogin) {
        AnalyticsAgent.logServiceEvent("SYS login bad credentials");
        PasswordStore.clearCommPortalPassword();
      }

      throw e;
    } catch (VVMException e) {
      mLog.e("other VVMException logging in");
      throw e;
    }

    // Every path that does not throw returns 0.
    return 0;
  }
  
  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    // The item claims every WorkItemCategories value.
    return EnumSet.allOf(WorkItemCategories.class);
  }
}
