package com.cysadex.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.SipStore;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommonPreferences;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.global.App;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginCallback;
import com.cysadex.meeting.AccessionMeetingSdk;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

/**
 * Holds the URI, password, auth username and new mailbox id for a login until its callbacks run.
 * Each call to loginNew or loginExisting overwrites them.
 */
class LoginInterfaceImpl implements LoginInterface {
  private static final Logger sLog = new Logger(LoginInterfaceImpl.class);
  private final EngineContext mContext;
  private final LocalBinderInterface mBinder;
  private long mNewMailboxId;
  private String mAuthUsername;
  // CommPortal URI to use when logging in
  private String mURI;

  // If the user is logging in to a new account, this is the phone number.
  private String mPhoneNumber;
  private String mPassword;

  LoginInterfaceImpl(LocalBinderInterface binder, EngineContext ctx) {
    mBinder = binder;
    mContext = ctx;
  }

  @Override
  public void setAuthUsername(String aUsername) {
    mAuthUsername = aUsername;
  }

  private void updateMailboxToTrial() {
    ContentValues values = new ContentValues();
    values.put("cos_allow_cache", true);
    mContext.getDb().beginTransaction();
    try {
      mContext.getMailboxManager().getMailbox(mNewMailboxId).saveValues(mContext.getDb(), values);
      mContext.getDb().setTransactionSuccessful();
    } finally {
      mContext.getDb().endTransaction();
    }
  }

  /**
   * Wraps the caller's callback. Every outcome reports onLogInResult to the mailbox manager before
   * the caller hears of it.
   */
  private class LocalLoginCallback implements LoginCallback {

    private final LoginCallback mCallback;
    private final String mMailboxNumber;

    /**
     * mMailboxBeingLoggedIn is set to the mailbox id of the account if logging in again to an
     * existing mailbox, or -1 if logging in to a new account.
     */
    private final long mMailboxBeingLoggedIn;

    private LocalLoginCallback(LoginCallback aCallback, long aMailboxBeingLoggedIn, String aNumber) {
      mCallback = aCallback;
      mMailboxBeingLoggedIn = aMailboxBeingLoggedIn;
      mMailboxNumber = aNumber;
    }

    /**
     * The system account is keyed by mailbox number and Constants.ACCOUNT_TYPE. mailboxId starts
     * at 0 and is filled in by onLoginSuccess.
     */
    class AccountInfo {
      final AccountManager manager;
      final String type;
      final Account account;
      final Mailbox mailbox;
      final String pat;
      long mailboxId;

      AccountInfo(Context context, String aNumber, Mailbox aMailbox, String aToken){
        manager = AccountManager.get(context);
        type = Constants.ACCOUNT_TYPE;
        account = new Account(aNumber, type);
        mailbox = aMailbox;
        pat = aToken;
      }
    }

    /**
     * One-shot. It unregisters itself after the first broadcast, whether that reports success or
     * an error.
     */
    class PpsConfigRetrievedReceiver extends AccessionLocalBroadcastReceiver {
      final AccountInfo mAccount;
      PpsConfigRetrievedReceiver(AccountInfo aAccount) {
        super("com.cysadex.cp.Gamma.call.action.PPS_CONFIG_GOT");
        mAccount = aAccount;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        // An error extra means PPS failed. For a new account, everything onLoginSuccess created is
        // undone: the mailbox row, the system account and the logged-in state. An existing account
        // keeps its mailbox, but its token is invalidated in the account manager.
        if (intent.hasExtra("error_message_id")) {
          sLog.i("Failed to log in due to PPS error");
          // The reason is -1 here; the message id carries the detail.
          LocalLoginCallback.this.onLoginFailure(intent.getStringExtra("error_message_id"), -1);
          if (mMailboxBeingLoggedIn == -1) {
            sLog.d("failed to login to new account");
            mContext.getDb().deleteMailbox(mNewMailboxId);
            mAccount.manager.removeAccount(mAccount.account, null, null);
            mBinder.getAccountInterface().logoutAccount(mNewMailboxId, "SIP PS Error");
          } else {
            sLog.d("failed to login to existing account");
            mAccount.manager.invalidateAuthToken(mAccount.type, mAccount.pat);
          }
        } else {
          sLog.i("Successfully got config from PPS");
          LocalLoginCallback.this.onCompleteLoginSuccess(mAccount);
        }

        // An IllegalArgumentException from unregistering is only logged, so a repeat broadcast
        // cannot break this handler.
        try {
          LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
          sLog.i("Ignore IllegalArgumentException when unregistering PPS state receiver, " +
                 "likely already unregistered");
        }

        mContext.getMailboxManager().onLogInResult(mMailboxNumber);
      }
    }

    @Override
    public void onLoginSuccess(Mailbox aMlbx, String aToken) {
      sLog.i("Successfully logged in ", aMlbx);

      // Register the account with the account manager.
      AccountInfo account = new AccountInfo(mContext, mMailboxNumber, aMlbx, aToken);
      // The account registration and the mailbox lookup or insert stay under one lock. Another
      // thread synchronizing on the same manager cannot add this number in between.
      synchronized (mContext.getMailboxManager()) {
        sLog.d("add account explicitly ", account, " ", android.os.Process.myUid());
        account.manager.addAccountExplicitly(account.account, null, null);
        account.manager.setAuthToken(account.account, account.type, aToken);

        // Logging in to a new account
        if (mMailboxBeingLoggedIn == -1) {
          // Reuse the existing mailbox if it's already in the DB
          ContentValues oldMailbox = mBinder.getAccountInterface().getMailboxData(mMailboxNumber);
          if (oldMailbox != null) {
            sLog.w("Mailbox already exists ", mMailboxNumber);
            account.mailboxId = oldMailbox.getAsLong("_id");
            mNewMailboxId = account.mailboxId;
          } else {
            aMlbx.add(mContext.getDb());
            sLog.i("Logged into new mailbox: ", aMlbx.getId());
            // Kept so onLoggedInNew and the PPS failure cleanup can refer to the row just
            // inserted.
            mNewMailboxId = aMlbx.getId();
            account.mailboxId = aMlbx.getId();
          }
          CommonPreferences.remove(mContext, "last target number");
        // Logging in again to an existing mailbox.
        } else {
          account.mailboxId = mMailboxBeingLoggedIn;
        }
      }

      // Saved before the permission checks, which all look up account.mailboxId.
      MailboxId.setInSharedPrefs(mContext, account.mailboxId);

      // VoIP counts only when branding allows a softphone and PJSUA initialized successfully.
      boolean voip  = KoinJavaComponent.get(BrandingUtils.class).isSoftphoneAllowed() &&
          PJSUA.isSuccessfullyInitialized();
      boolean nativeVoice = aMlbx.mSICos.isNativeVoiceAllowed();
      // Stays false if there is no account interface or the IM check throws.
      boolean im = false;

      AccountManagementInterface accountInterface = App.getAccountInterface();
      if (accountInterface != null) {
        try {
          im = accountInterface.isIMAllowed(account.mailboxId);
        } catch (AccountException ex) {
          sLog.e("Failed to check if IM allowed", ex);
        }
      }

      sLog.i("VoIP allowed ",voip,", NativeVoice allowed ",nativeVoice,", IM allowed ",im);

      // If this account is VoIP or NativeVoice or IM enabled, register for and retrieve PPS
      // info, and then complete the login, otherwise just carry on logging in.
      if (!voip && !nativeVoice && !im) {
        sLog.i("onLoginSuccess, account without VoIP, native voice or IM");
        LoggedInHelper.toggleEnableMiscBroadcastReceiver(false);
        onCompleteLoginSuccess(account);
      } else {
        sLog.i("onLoginSuccess, account with VoIP, native voice or IM");
        LoggedInHelper.toggleEnableMiscBroadcastReceiver(true);

        // If we don't currently have any PPS data, register to listen for updates
        // before kicking off the registration.
        if (SipStore.getInstance(mContext).getPPSData() == null) {
          sLog.i("We've not got any PPS data");
          new PpsConfigRetrievedReceiver(account).register(mContext);
        } else {
          // If we already have PPS data, we can
          // proceed immediately to carry out the rest of the login process.
          sLog.i("Already have some PPS data");
          onCompleteLoginSuccess(account);
        }

        // Start AccessionService, in the mode of "call logging in".
        Intent intent = new Intent(mContext, AccessionService.class)
            .setAction("com.cysadex.cp.Gamma.call.action.LOGGED_IN")
            .putExtra("user_name", aMlbx.getDirectoryNumber() == null ?
            mMailboxNumber : aMlbx.getDirectoryNumber())
            .putExtra("uri", mURI)
            .putExtra("auth_user_name", mAuthUsername);
        // Only add the password if we have one.
        if (mPassword != null) {
          sLog.d("Add the password");
          intent.putExtra("password", mPassword);
        }

        // Don't start the service in the OTP flow
        if (!BrandingUtils.useOtpLogin())
          mContext.startService(intent);
      }

      // Attempt to log in to meetings.
      AccessionMeetingSdk.getInstance().attemptLogin(mContext);

      // Clear the password field for security reasons.
      mPassword = null;
    }

    /**
     * Only turns features on, never off. If an AccountException is thrown, all three permissions
     * stay false, so just the boot receiver and possibly IM attachments get enabled.
     */
    private void onCompleteLoginSuccess(AccountInfo account) {
      boolean voipAllowed = false;
      boolean phoneInAppAllowed = false;
      boolean contactsSyncAllowed = false;

      try {
        voipAllowed = mBinder.getAccountInterface().isVoipAllowed(account.mailboxId);
        phoneInAppAllowed = mBinder.getAccountInterface().isPhoneRemoteAllowed(account.mailboxId);
        contactsSyncAllowed =
            mBinder.getAccountInterface().isContactsIntegrationAllowed(account.mailboxId);
      } catch (AccountException ex) {
        sLog.w("Account exception logging in");
      }

      // Always enabled, so the boot receiver can restore services after a reboot.
      LoggedInHelper.toggleEnableLoggedInBootReceiver(mContext, true);

      if (phoneInAppAllowed || voipAllowed) {
        LoggedInHelper.toggleEnableNativeCallInterception(mContext, true);
      }

      if (IMHelper.isIMEnabled(mContext)) {
        LoggedInHelper.toggleEnableSendAttachmentIntents(mContext, true);
      }

      if (contactsSyncAllowed) {
        LoggedInHelper.toggleEnableContactsSync(mContext, true);
        LoggedInHelper.toggleEnableContactsImport(mContext, true);
      }

      // The mailbox manager is notified before the caller's callback runs.
      mContext.getMailboxManager().onLogInResult(mMailboxNumber);
      mCallback.onLoginSuccess(account.mailbox, account.pat);
    }

    @Override
    public void onLoginFailure(int aReason) {
      mContext.getMailboxManager().onLogInResult(mMailboxNumber);
      mCallback.onLoginFailure(aReason);
    }

    @Override
    public void onLoginFailure(String msgId, int aReason) {
      mContext.getMailboxManager().onLogInResult(mMailboxNumber);
      mCallback.onLoginFailure(msgId, aReason);
    }
  }

  /**
   * Login to a new account. The listener will be called with the result
   * of the login.
   */
  @Override
  public boolean loginNew(
      String aURI,
      String aUserName,
      String aPassword,
      LoginCallback aListener) {
    // Makes no network request. It builds a Mailbox with no id and calls onLoginSuccess directly
    // with a null token, so it always returns true.
    mURI = aURI;
    mPhoneNumber = aUserName;
    mPassword = aPassword;
    new LocalLoginCallback(aListener, -1, aUserName).onLoginSuccess(
                                        new Mailbox(null,
                                                    null,
                                                    false,
                                                    aUserName,
                                                    mContext.getMailboxManager(),
                                                    mContext), null);
    return true;
  }

  /**
   * Called when a user has successfully logged in with a new mailbox.
   */
  @Override
  public long onLoggedInNew(Mailbox aMailbox) {
    sLog.d("onLoggedInNew");
    aMailbox.setId(mNewMailboxId);
    return mNewMailboxId;
  }

  /**
   * Logs in to the account referenced by aMailboxID. Fails if that mailbox
   * no longer exists.
   */
  @Override
  public boolean loginExisting(
      String aURI,
      long aMailboxID,
      String aPassword,
      LoginCallback aLoginCallback) {
    mURI = aURI;
    mPassword = aPassword;
    boolean rc = false;
    // Returns false only when the mailbox is gone, and the failure callback has already run by
    // then.
    Mailbox aMailbox = mContext.getMailboxManager().getMailbox(aMailboxID);
    if (aMailbox == null) {
      sLog.w("loginExisting, but account ", aMailboxID, " no longer exists");
      aLoginCallback.onLoginFailure(R.string.ERROR_LOGIN_ACCOUNT_DELETED);
    } else {
      String aUsername = aMailbox.getNumber();
      rc = true;
      LoginCallback callback =
          new LocalLoginCallback(aLoginCallback, aMailboxID, aUsername);
      callback.onLoginSuccess(aMailbox, null);
    }

    return rc;
  }
}
