/*
 * Shows the chat sign-in screen, collects an address and password, and asks AccessionService to
 * log in by sending it a login intent. The outcome comes back as a local broadcast, handled by
 * LoginResultReceiver only while the fragment is resumed. In CommPortal provisioning mode the
 * entry fields are hidden, and onCreate starts a login automatically unless the user signed out. A
 * progress dialog covers the login until a result arrives or the fragment resumes again. Success
 * opens the Chat tab and finishes the activity; failure shows an error dialog built from the
 * result.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.SipStore;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.PasswordBox;

public class IMChatSignInFragment extends LoggedInFragment
{
  private static final Logger sLog = new Logger(IMChatSignInFragment
      .class);
  /**
   * Holds the hosting activity from onCreate onward; it is null before onCreate runs.
   */
  private Context mContext;

  private Button mLoginButton;
  private EditText mChatAddress;
  private PasswordBox mPassword;
  private CheckBox mRememberPassword;
  private Toolbar mToolbar;
  private TextView mSigIn;
  private PPSData mPpsData;
  /**
   * True only when PPS data exists and requires a domain. It decides both whether doLogin appends
   * the domain and whether the address field gets the email input variation.
   */
  private boolean mImEnforceDomain;
  /**
   * Holds the most recent progress dialog shown; the field is not reset after the dialog is
   * removed.
   */
  private SignInProgressDialog mSignInProgressDialog;
  /**
   * Stays false until the first onResume, so onResume can tell a first resume from a return to the
   * screen.
   */
  private boolean mHasResumed;

  private LoginResultReceiver mLoginResultReceiver;

  private ImageView mChatIcon;
  private ImageView mChatDisabledImage;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mContext = getActivity();

    mPpsData = SipStore.getInstance(mContext).getPPSData();
    // Missing PPS data means no domain enforcement.
    mImEnforceDomain = mPpsData != null && mPpsData.mImEnforceDomain;
    mLoginResultReceiver = new LoginResultReceiver();
    setHasOptionsMenu(true);

    // Defaults to false, so without a stored sign-out the CommPortal path below logs in as soon as
    // the fragment is created.
    boolean isSignOut = Constants.getBoolean(mContext, "signed out", false);
    if (IMHelper.isCommPortalProvisioningMethod(mContext))
    {
      // If we have not signed out and get the user's details from CommPortal, start login
      if (!isSignOut)
      {
        showSignInProgressDialog();
        // The false extra marks this login as automatic, unlike the true value sent from doLogin.
        mContext.startService(new Intent(mContext, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.LOGIN")
                .putExtra("user driven login", false));
      }
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    sLog.lifecycle("onAttach: ", activity);
    // Portrait is forced while the fragment is attached; onDetach puts back the brand's IM
    // orientation.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override
  public void onDetach()
  {
    sLog.lifecycle("onDetach");
    Activity activity = getActivity();
    int imOrientation = activity.getResources().getInteger(R.integer.BRAND_IM_ORIENTATION);
    activity.setRequestedOrientation(imOrientation);
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.login, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    mLoginButton = view.findViewById(R.id.loginButton);
    mChatAddress = view.findViewById(R.id.number_entry_box);
    mPassword = view.findViewById(R.id.password_entry_box);
    mRememberPassword = view.findViewById(R.id.rememberPassword);
    mSigIn = view.findViewById(R.id.enable_chat_and_sms);
    mChatDisabledImage = view.findViewById(R.id.chat_disabled_image);
    mChatIcon = view.findViewById(R.id.sign_in_chat_icon);
    mToolbar = getActivity().findViewById(R.id.login_toolbar);
    // This toolbar belongs to the activity, not to the inflated layout, so it is looked up through
    // getActivity().
    mToolbar.setVisibility(View.GONE);

    mRememberPassword.setOnClickListener(v ->
    {
      boolean checked = mRememberPassword.isChecked();
      sLog.user("Remember password checkbox ", checked ? "checked" : "not checked");
      // The choice is stored as soon as the box is clicked, not when login is pressed.
      Constants.putBoolean(mContext, "remember password", checked);
    });

    mLoginButton.setText(ResourceVariants.get(R.string.chat_submit_button));
    mChatIcon.setVisibility(View.VISIBLE);

    mLoginButton.setOnClickListener(v ->
    {
      doLogin("Pressed Sign In");
    });
    mSigIn.setOnClickListener(v ->
    {
      doLogin("Pressed Sign In");
    });

    // The email variation is added only when no domain is enforced, because with enforcement the
    // user may type a bare name that doLogin completes.
    int inputType = InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    if (!mImEnforceDomain)
    {
      inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    mChatAddress.setHint(R.string.chat_address_placeholder);

    mChatAddress.setInputType(inputType);
    mChatAddress.setKeyListener(TextKeyListener.getInstance());
    mChatAddress.addTextChangedListener(new LoginTextWatcher());

    // In CommPortal mode the credential fields are hidden and the mSigIn text becomes the only
    // login trigger; it calls doLogin, which skips validation in this mode.
    if (IMHelper.isCommPortalProvisioningMethod(mPpsData)) {
      mPassword.setVisibility(View.INVISIBLE);
      mChatAddress.setVisibility(View.INVISIBLE);
      mRememberPassword.setVisibility(View.INVISIBLE);
      mLoginButton.setVisibility(View.INVISIBLE);
      mChatDisabledImage.setVisibility(View.VISIBLE);
      mSigIn.setVisibility(View.VISIBLE);
      mChatIcon.setVisibility(View.INVISIBLE);
      ImageView mobileVoipLogo = view.findViewById(R.id.service_provider_logo);
      mobileVoipLogo.setVisibility(View.GONE);
    }

    // Pre-fill any saved login details
    String address = Constants.getString(mContext, "im_address", "");
    mChatAddress.setText(address);

    // Defaults to true, so the saved password is prefilled unless the user has unchecked the box.
    boolean remember_password =
            Constants.getBoolean(mContext, "remember password", true);
    if (remember_password)
    {
      String password = Constants.getString(mContext, "im_password", "");
      mPassword.getPassword().setText(password);
    }

    View v = getView();
    if (v != null)
    {
      mRememberPassword.setChecked(remember_password);

      // Jump straight to the current drawable state so there is no initial
      // state change animation.
      v.jumpDrawablesToCurrentState();
    }

    // This watcher is attached after the password is prefilled, so that setText does not trigger
    // it. The explicit maybeEnableLoginButton call below covers the prefilled state.
    mPassword.getPassword().addTextChangedListener(new LoginTextWatcher());

    maybeEnableLoginButton();

    // The keyboard's Done action on the password field logs in the same way as the button.
    mPassword.getPassword().setOnEditorActionListener((tv, actionId, event) ->
            {
              if (actionId == EditorInfo.IME_ACTION_DONE)
              {
                doLogin("Pressed Done, Sign In");
                return true;
              }
              return false;
            }
    );

    if (!IMHelper.isIntegratedSmsEnabled(mContext))
    {
      TextView intro = view.findViewById(R.id.number_entry_hint);
      intro.setText(R.string.chat_intro_text);
    }

    // Hide the logo, links and text that are not used for chat sign in
    int[] idsToRemove = {
            R.id.createAccountLink,
            R.id.forgottenDetailsLink,
            R.id.forgottenDetailsText,
            R.id.phoneHelpdeskLink,
            R.id.resetAccountLink,
            R.id.phoneHelpdeskNoTelephonyText};
    // The provider logo is hidden in every mode, not only in the CommPortal branch above.
    ImageView mobileVoipLogo = view.findViewById(R.id.service_provider_logo);
    mobileVoipLogo.setVisibility(View.GONE);

    // Each id must exist in the login layout; findViewById returning null here would throw.
    for (int id : idsToRemove)
    {
      View view_to_remove = view.findViewById(id);
      view_to_remove.setVisibility(View.GONE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Workaround: make sure the saved state is never empty.
    if (outState.isEmpty())
    {
      // Adds a marker key so the saved bundle always has at least one entry.
      outState.putBoolean("bug:fix", true);
    }
  }

  /**
   * Attempt to login using the entered credentials.
   * If the address entered is not valid, a pop-up message is shown and we return without
   * invoking the login service. If valid address, disable the login button and call the
   * login service.
   */
  private void doLogin(String logMessage)
  {
    FrontendUtils.hideSoftKeyboard(getActivity());
    // The address is trimmed but the password is used exactly as typed.
    String address = mChatAddress.getText().toString().trim();
    String password = mPassword.getPassword().getText().toString();
    sLog.user(logMessage, ": ", address);

    String domain = "@" + (((mPpsData == null) ? null : mPpsData.mImDomain));
    if (!address.contains("@") && mImEnforceDomain)
    {
      address = address + domain;
    }

    IMSystem sys = IMSystemHolder.getIMSystem(getActivity());
    if (sys == null)
    {
      sLog.e("IMSystem was null when we tried to sign in");
    }
    else
    {
      // In CommPortal mode the typed address is neither validated nor saved before the login
      // intent is sent.
      boolean mobileVoip = IMHelper.isCommPortalProvisioningMethod(mContext);
      if (!mobileVoip &&
       (!sys.validateLoginAddress(address) || (mImEnforceDomain && !address.endsWith(domain))))
      {
        showPopup(new BadAddressDialog());
      }
      else
      {
        if (!mobileVoip) {
          // Both values are stored before the result is known. The password is stored even when
          // "remember password" is off; onViewCreated simply does not prefill it then.
          Constants.putString(mContext, "im_password", password);
          Constants.putString(mContext, "im_address", address);
        }

        // The button stays disabled until maybeEnableLoginButton runs again, either on a failed
        // result or on the next resume.
        mLoginButton.setEnabled(false);
        showSignInProgressDialog();
        mContext.startService(new Intent(mContext, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.LOGIN")
                .putExtra("user driven login", true));
      }
    }
  }

  /**
   * Replaces any previous popup with a new one.
   */
  private void showPopup(DialogFragment fragment)
  {
    // Removing any fragment tagged "dialog" in the same transaction as the show keeps at most one
    // such popup on screen.
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment oldDialog = fm.findFragmentByTag("dialog");
    if (oldDialog != null)
    {
      ft.remove(oldDialog);
    }
    fragment.show(ft, "dialog");
  }

  @Override
  public void onDestroy()
  {
    // Only clears the reference; unregistering happens in onPause, which runs before onDestroy.
    if (mLoginResultReceiver != null)
    {
      mLoginResultReceiver = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Registering here and unregistering in onPause limits result handling to the time the
    // fragment is resumed.
    if (mLoginResultReceiver != null)
    {
      mLoginResultReceiver.register(getActivity());
    }

    // Remove any Sign In Progress dialog when resuming after an earlier resume.
    boolean resumedBefore = mHasResumed;
    mHasResumed = true;
    if (mSignInProgressDialog != null && resumedBefore) {
      sLog.i("Hide Sign In Progress Dialog");

      FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
      ft.remove(mSignInProgressDialog);
      ft.commit();
    }

    maybeEnableLoginButton();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (mLoginResultReceiver != null)
    {
      mLoginResultReceiver.unregister(getActivity());
    }
  }

  /**
   * Because && binds tighter than ||, the button is enabled in CommPortal mode, or otherwise only
   * when both fields are non-empty.
   */
  private void maybeEnableLoginButton()
  {
    boolean mobileVoip = IMHelper.isCommPortalProvisioningMethod(mPpsData);
    mLoginButton.setEnabled(
                mobileVoip || mChatAddress.getText().length() > 0 &&
               mPassword.getPassword().getText().length() > 0);
  }

  /**
   * Runs the enable check on each edit of either field.
   */
  private class LoginTextWatcher implements TextWatcher
  {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      maybeEnableLoginButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
      // unused function
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      // unused function
    }
  }

  /**
   * Each call creates a new dialog; showPopup replaces any previous one through the shared
   * "dialog" tag.
   */
  private void showSignInProgressDialog()
  {
    sLog.i("Show Sign In Progress Dialog");
    mSignInProgressDialog = new SignInProgressDialog();
    showPopup(mSignInProgressDialog);
  }

  /**
   * Listens only for the login result action and is registered in onResume and unregistered in
   * onPause.
   */
  class LoginResultReceiver extends AccessionLocalBroadcastReceiver
  {
    LoginResultReceiver() {
      super("com.cysadex.cp.Gamma.im.result.LOGIN");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts without a "login result" extra are ignored, leaving the progress dialog in
      // place.
      if ("com.cysadex.cp.Gamma.im.result.LOGIN".equals(action) &&
        intent.hasExtra("login result"))
      {
        ChatConnectionResult result =
                  (ChatConnectionResult)intent.getExtras().getSerializable("login result");

        // On success the signed-out flag is cleared, so later automatic logins in onCreate are
        // allowed. The transaction is committed only when there is a progress dialog to remove.
        if (result == ChatConnectionResult.SUCCESS)
        {
          sLog.i("Successfully signed in to IM");
          AnalyticsAgent.logEvent("IM sign in");
          IMHelper.setSignedOutState(context, false);

          // If the sign-in is successful, immediately go to the Chat tab.
          FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          if (mSignInProgressDialog != null) {
            ft.remove(mSignInProgressDialog);
            ft.commit();
          }
          long mailboxId = MailboxId.getFromSharedPrefs(context);
          // Opens the Chat tab for the stored mailbox, then finishes this activity so the sign-in
          // screen is not left behind it.
          PrimaryUIManager.showTab(getActivity(), TabEnum.CHAT, mailboxId, 0);
          getActivity().finish();
        }
        else
        {
          sLog.w("Error signing in to IM: ", result);
          AnalyticsAgent.logEvent("IM sign in error");
          maybeEnableLoginButton();
          // The progress dialog is removed in the same transaction as the error dialog is shown;
          // show() commits it.
          FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          if (mSignInProgressDialog != null) {
            sLog.i("Hide Sign In Progress Dialog");
            ft.remove(mSignInProgressDialog);
          }
          ChatLoginErrorDialogFragment errorFragment =
                  ChatLoginErrorDialogFragment.newInstance(result);
          // Makes this fragment the error dialog's target, with request code 0.
          errorFragment.setTargetFragment(IMChatSignInFragment.this, 0);
          errorFragment.show(ft, "ChatLoginErrorDialogFragment");
        }
      }
    }
  }

  /**
   * The connection result travels in the arguments bundle, so the dialog can be rebuilt after the
   * activity is recreated.
   */
  public static class ChatLoginErrorDialogFragment extends AccessionDialogFragment
  {
    public static final String TAG = "ChatLoginErrorDialogFragment";
    private static final String CHAT_LOGIN_RESULT_KEY = "ChatLoginResult";

    public static ChatLoginErrorDialogFragment newInstance(ChatConnectionResult connectionResult)
    {
      ChatLoginErrorDialogFragment dialogFragment = new ChatLoginErrorDialogFragment();
      final Bundle args = new Bundle();
      args.putSerializable(CHAT_LOGIN_RESULT_KEY, connectionResult);
      dialogFragment.setArguments(args);
      return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);
      ChatConnectionResult result = (ChatConnectionResult)
                                    getArguments().getSerializable(CHAT_LOGIN_RESULT_KEY);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.im_login_failed_title);
      // The message text comes from the result itself, so each failure type shows its own message.
      builder.setMessage(result.getLoginErrorResId());
      builder.setPositiveButton(R.string.global_OK,
       (DialogInterface dialog, int id) -> {sLog.user("Clicked OK after chat login error popup");});

      return builder.create();
    }
  }

  public static class BadAddressDialog extends AccessionDialogFragment
  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);
      Dialog addressDialog =
              new AlertDialog.Builder(getActivity())
                      .setTitle(R.string.chat_invalid_address)
                      .setPositiveButton(android.R.string.ok,
                          (di, whichButton) ->
                          {
                            sLog.user("Clicked OK after invalid chat address popup");
                            di.dismiss();
                          })
                      .create();
      // The dialog can also be dismissed by tapping outside it.
      addressDialog.setCanceledOnTouchOutside(true);

      return addressDialog;
    }
  }

  public static class SignInProgressDialog extends AccessionDialogFragment
  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      super.onCreateDialog(savedInstanceState);
      ProgressDialog progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getString(R.string.please_wait));
      // Not cancelable, so the user cannot dismiss it. It goes away only when the code removes it:
      // on a login result, on a later resume, or when showPopup replaces it.
      progressDialog.setCancelable(false);
      return progressDialog;
    }
  }
}
