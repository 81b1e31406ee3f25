/*
 * Runs the screen shown after OTP validation: it keeps asking AccessionService to register,
 * listens for "otp_reg_state_change" broadcasts, and on code 200 logs in and calls
 * StartLoginActivity.launchMailboxOrTutorials. onCreate schedules three main-thread timers: a
 * retry every 10 s, a Try Again button reveal at 150 s, and a stop to automatic retries at 240 s.
 * The first request carries the credentials with the LOGGED_IN action, and later ones send only
 * REGISTER. The receiver sets mRegisterSuccess once, which stops further broadcast handling and
 * stops onDestroy from sending UNREGISTER_AND_CLEAR_PPS_DATA.
 */
package com.cysadex.login.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;

public class ValidationSuccessActivity extends LoginActivity {
  private static final Logger sLog = new Logger(ValidationSuccessActivity.class);

  /**
   * Each timer has its own Handler bound to the creating thread's looper, so removeCallbacks can
   * cancel each runnable on its own.
   */
  private final Handler mRegisterAttemptHandler = new Handler();
  private final Handler mTryAgainButtonHandler = new Handler();
  private final Handler mCancelAutoRegistrationHandler = new Handler();

  private ProgressBar mActivityIndicator;
  private TextView mInfoText;
  private Button mTryAgainButton;
  private Button mEnterAppButton;

  private Runnable mRegisterAttemptRunnable;
  private Runnable mTryAgainButtonRunnable;
  private Runnable mCancelAutoRegistrationRunnable;

  /**
   * True until the first attemptRegister call sends the credentials; every later call sends only a
   * REGISTER action.
   */
  private boolean mInitialLoginAttempt;
  private String mNumber;
  private String mPassword;
  private String mAuthUsername;
  private Dialog mAccountNotReadyDialog;
  /**
   * Latches true on the first code 200 and is never reset; it also tells onDestroy whether to
   * unregister.
   */
  private boolean mRegisterSuccess;
  /**
   * Set by the Enter App button so that the next non-200 broadcast shows the account-not-ready
   * dialog.
   */
  private boolean mShowDialogOnFailure;

  /**
   * Values are in milliseconds: retries run at 0 s, 10 s, 20 s and so on until the 240 s cancel,
   * and the Try Again button appears at 150 s, before that cutoff.
   */
  private static final int REGISTER_ATTEMPT_INTERVAL = 10000;  // 10s
  private static final int SHOW_TRY_AGAIN_BUTTON_DELAY = 150000;  // 2.5 mins
  private static final int MAX_REGISTER_ATTEMPT_TIME = 240000;  // 4 mins

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.validation_success_activity);

    Toolbar toolbar = findViewById(R.id.validation_success_login_toolbar);
    ImageView backButton = findViewById(R.id.validation_success_login_toolbar_back);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    backButton.setOnClickListener((view) -> onBackPressed());

    mInfoText = findViewById(R.id.validation_success_info);

    Intent intent = getIntent();
    // getStringExtra returns null for a missing extra, and the values are forwarded as they are to
    // the service and to login.
    mNumber = intent.getStringExtra("user_name");
    mPassword = intent.getStringExtra("password");
    mAuthUsername = intent.getStringExtra("auth_user_name");
    sLog.d("Got extras, number: ", mNumber, "Auth Username: ", mAuthUsername);

    mInitialLoginAttempt = true;
    mRegisterSuccess = false;
    mShowDialogOnFailure = false;
    mActivityIndicator = findViewById(R.id.activity_indicator);

    mEnterAppButton = findViewById(R.id.enterAppButton);
    mEnterAppButton.setOnClickListener(mEnterAppButtonListener);

    // Reposts itself after every attempt, so the loop keeps running until removeCallbacks drops
    // the pending post.
    mRegisterAttemptRunnable = new Runnable() {
      @Override
      public void run() {
        attemptRegister();
        mRegisterAttemptHandler.postDelayed(this, REGISTER_ATTEMPT_INTERVAL);
      }
    };

    // Posting rather than calling directly runs the first attempt after onCreate returns, once the
    // receiver below is registered.
    mRegisterAttemptHandler.post(mRegisterAttemptRunnable);

    // Ends automatic retries and replaces the spinner with failure text; the Enter App button can
    // still trigger manual attempts.
    mCancelAutoRegistrationRunnable = () -> {
      sLog.d("Max auto registration time reached");
      mRegisterAttemptHandler.removeCallbacks(mRegisterAttemptRunnable);
      mActivityIndicator.setVisibility(View.GONE);
      mInfoText.setText(R.string.auto_login_failed_info);
    };

    mCancelAutoRegistrationHandler.postDelayed(mCancelAutoRegistrationRunnable,
                                               MAX_REGISTER_ATTEMPT_TIME);

    // Built once and reused; the receiver checks isShowing so repeated failures never stack
    // dialogs.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.account_not_ready_title);
    builder.setIcon(R.drawable.alert_dialog_icon);
    builder.setMessage(R.string.account_not_ready_message);
    builder.setPositiveButton(R.string.global_OK, (dialog, which) -> {
      sLog.user("Account not ready dialog dismissed");
    });
    mAccountNotReadyDialog = builder.create();

    // Registered in onCreate, before the posted first attempt sends any service request, so
    // replies to that request reach this receiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                                                             new IntentFilter("otp_reg_state_change"));
    mTryAgainButton = findViewById(R.id.tryAgainButton);
    mTryAgainButton.setOnClickListener(mTryAgainButtonListener);
    // Hidden until the 150 s timer fades it in.
    mTryAgainButton.setVisibility(View.GONE);

    mTryAgainButtonRunnable = () -> {
      sLog.d("Displaying Try again button");
      Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                                      android.R.anim.fade_in);
      mTryAgainButton.setAnimation(fadeIn);
      mTryAgainButton.setVisibility(View.VISIBLE);
    };

    mTryAgainButtonHandler.postDelayed(mTryAgainButtonRunnable, SHOW_TRY_AGAIN_BUTTON_DELAY);

    ImageView logo = findViewById(R.id.service_provider_logo);
    mBrandingUtils.drawServiceProviderLogo(logo, getWindowManager());

    hideBackArrow();
  }

  @Override
  public void onBackPressed() {
    // Back leads to the OTP login screen rather than to the previous activity.
    returnToOtpLoginActivity();
  }

  private void returnToOtpLoginActivity() {
    // Return to the first login screen
    Intent intent = new Intent(getApplicationContext(), OtpLoginActivity.class);
    // These flags clear the task so the OTP login screen starts fresh; finish then destroys this
    // activity, and onDestroy unregisters unless registration already succeeded.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  @Override
  protected void onDestroy() {
    // Removing every pending runnable stops timers from touching views after the activity is gone.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    mRegisterAttemptHandler.removeCallbacks(mRegisterAttemptRunnable);
    mTryAgainButtonHandler.removeCallbacks(mTryAgainButtonRunnable);
    mCancelAutoRegistrationHandler.removeCallbacks(mCancelAutoRegistrationRunnable);

    if (!mRegisterSuccess) {  // To prevent SipManager being destroyed on successful register
      sLog.i("mRegisterSuccess is false, destroying sipManager");
      unregister();
    }

    super.onDestroy();
  }

  private void attemptRegister() {
    // Resets the otpAuthComplete preference to false so it only becomes true after a later code
    // 200.
    if (mInitialLoginAttempt) {
      sLog.d("Inital OTP login attempt");
      Constants.putBoolean(getApplicationContext(), "otpAuthComplete", false);
      Intent regIntent = new Intent(getApplicationContext(), AccessionService.class);
      regIntent.setAction("com.cysadex.cp.Gamma.call.action.LOGGED_IN");
      regIntent.putExtra("password", mPassword);
      regIntent.putExtra("user_name", mNumber);
      regIntent.putExtra("auth_user_name", mAuthUsername);
      getApplicationContext().startService(regIntent);
      mInitialLoginAttempt = false;
    } else {
      // Follow-up attempts rely on the credentials sent by the first LOGGED_IN request.
      Intent regIntent = new Intent(getApplicationContext(), AccessionService.class);
      regIntent.setAction("com.cysadex.cp.Gamma.call.action.REGISTER");
      getApplicationContext().startService(regIntent);
    }
  }

  private void unregister() {
    Intent intent = new Intent(getApplicationContext(), AccessionService.class);
    intent.setAction("com.cysadex.cp.Gamma.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
    getApplicationContext().startService(intent);
  }

  private final View.OnClickListener mTryAgainButtonListener = (view) -> {
    sLog.user("Try Again button click");
    returnToOtpLoginActivity();
  };

  /**
   * Arms the failure dialog and sends an immediate attempt outside the 10 s schedule.
   */
  private final View.OnClickListener mEnterAppButtonListener = (view) -> {
    sLog.user("Enter App button click");
    mShowDialogOnFailure = true;
    attemptRegister();
  };

  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing code defaults to 0 and takes the failure path.
      int registrationCode = intent.getIntExtra("code", 0);
      sLog.i("Received registration code: ", registrationCode);

      if (mRegisterSuccess) {
        // We successfully registered, so we can ignore any other registration messages.
        return;
      }

      // Success path: it latches the flag, cancels all three timers, marks otpAuthComplete, logs
      // in, sends one more registration request and opens the current mailbox by its _id.
      if (registrationCode == 200) {
        sLog.d("Proceeding to actual login");
        mRegisterSuccess = true;
        mRegisterAttemptHandler.removeCallbacks(mRegisterAttemptRunnable);
        mTryAgainButtonHandler.removeCallbacks(mTryAgainButtonRunnable);
        mCancelAutoRegistrationHandler.removeCallbacks(mCancelAutoRegistrationRunnable);
        Constants.putBoolean(getApplicationContext(), "otpAuthComplete", true);
        showLoadingDialog();
        login(mNumber, mPassword, mAuthUsername);
        attemptRegister();
        StartLoginActivity.launchMailboxOrTutorials(getApplicationContext(),
                                                    mAccountInterface.getCurrentMailbox()
                                                    .getAsLong("_id"),
                                                    mAccountInterface, null, null, null);
      } else if ((mShowDialogOnFailure) && (!mAccountNotReadyDialog.isShowing())) {
        mAccountNotReadyDialog.show();
      }
      // Cleared after each handled broadcast, so one button press can show the dialog for at most
      // one failure reply.
      mShowDialogOnFailure = false;
    }
  };
}
