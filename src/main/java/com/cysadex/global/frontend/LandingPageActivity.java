/*
 * Landing screen that offers login, joining a meeting, or returning to a meeting already in
 * progress. onCreate binds to AccessionService and registers for meeting state broadcasts, and
 * onServiceConnected, onResume and that receiver all call updateUI, which shows either the join or
 * the return button depending on whether the bound service reports a current meeting. A click
 * stores the button id and runs progressToNextActivity, which requests any missing permissions
 * first. allPermissionsGranted then replays the stored choice, and onDestroy undoes the binding
 * and registration made in onCreate.
 */
package com.cysadex.global.frontend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.OrientationUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.meeting.frontend.JoinMeetingActivity;
import com.cysadex.permissions.AppPermission;
import com.cysadex.permissions.PermissionsHelper;

import java.util.Arrays;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class LandingPageActivity extends StartLoginActivity implements ServiceConnection, View.OnClickListener
{
  private static final Logger sLog = new Logger(LandingPageActivity.class);

  private AppCompatButton mLoginButton;
  private AppCompatButton mJoinButton;
  private AppCompatButton mReturnButton;
  /**
   * Id of the last clicked button, kept in a field so that allPermissionsGranted can repeat the
   * same action once a permission request has finished.
   */
  private int mButtonPressed;

  /**
   * Set on connect and cleared on disconnect; while it is null, updateUI changes nothing and the
   * buttons keep their layout visibility.
   */
  private LocalBinderInterface mBinderInterface;

  private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
  private final PermissionsHelper mPermissionsHelper = new PermissionsHelper(this, this);

  public LandingPageActivity()
  {
    super(StartLoginActivity.Type.LANDING_PAGE);
  }

  /**
   * The three dynamic link extras are added only when androidId is non-null; otherwise an empty
   * Bundle is attached. subscriber and password are stored as given, even if null.
   */
  public static Intent createIntent(Context context,
                                    String androidId,
                                    String subscriber,
                                    String password)
  {
    Intent intent = new Intent(context, LandingPageActivity.class);

    Bundle extras = new Bundle();
    if (androidId != null)
    {
      extras.putString("DYNAMIC_LINK_ANDROID_ID_KEY", androidId);
      extras.putString("DYNAMIC_LINK_SUBSCRIBER_KEY", subscriber);
      extras.putString("DYNAMIC_LINK_PASSWORD_KEY", password);
    }
    intent.putExtras(extras);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Binding uses the application context rather than the activity.
    getApplicationContext().bindService(new Intent(this, AccessionService.class), this, Context.BIND_AUTO_CREATE);
    // Registered here and unregistered in onDestroy; the two calls must stay paired, because
    // unregistering a receiver that was never registered throws.
    registerReceiver(mMeetingStateReceiver,
                     new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE"));

    OrientationUtils.maybeForcePortrait(this);
    setContentView(R.layout.landing_page);
    mLoginButton = this.findViewById(R.id.loginButton);
    mJoinButton = this.findViewById(R.id.join_meeting_button);
    mReturnButton = this.findViewById(R.id.return_to_meeting_button);

    setLogoImage();

    // An alpha of 51 out of 255 draws the return button background at about 20% opacity.
    mReturnButton.getBackground().setAlpha(51);

    mLoginButton.setOnClickListener(this);
    mJoinButton.setOnClickListener(this);
    mReturnButton.setOnClickListener(this);
  }

  private void setLogoImage()
  {
    ImageView logo = this.findViewById(R.id.service_provider_logo);
    Drawable drawable = mBrandingUtils.getOptionalDrawable("landing_page_icon");
    // A null result means no branded landing icon is available, so the bundled playstore drawable
    // is used instead.
    if (drawable != null)
    {
      sLog.i("Found landing_page_icon");
      logo.setImageDrawable(drawable);
    }
    else
    {
      sLog.i("No landing_page_icon, use playstore icon");
      logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.playstore));
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    sLog.i("onServiceConnected: ", name, ", ", service);
    mBinderInterface = (LocalBinderInterface)service;
    updateUI();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    mBinderInterface = null;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    updateUI();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(mMeetingStateReceiver);
    // Unbinds through the application context, the same context used for bindService in onCreate.
    getApplicationContext().unbindService(this);
  }

  private void updateUI()
  {
    sLog.d("Updating UI");

    if (mBinderInterface != null)
    {
      if (mJoinButton != null)
      {
        AccessionMeetingInterface meetingServiceWrapper = mBinderInterface.getMeetingInterface();
        // A missing meeting interface is treated like having no current meeting, so the join
        // button is shown.
        if ((meetingServiceWrapper != null) && (meetingServiceWrapper.isCurrentMeeting()))
        {
          sLog.d("In a meeting. Show return to meeting button.");
          mJoinButton.setVisibility(View.GONE);
          mReturnButton.setVisibility(View.VISIBLE);
        }
        else
        {
          sLog.d("Not in a meeting. Show join button.");
          mJoinButton.setVisibility(View.VISIBLE);
          mReturnButton.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void onClick(View view)
  {
    mButtonPressed = view.getId();

    progressToNextActivity();
  }

  private void progressToNextActivity()
  {
    // Login needs every permission, while join and return need only camera and audio. An id that
    // matches none of the three buttons does nothing.
    if (mButtonPressed == R.id.loginButton)
    {
      sLog.user("Clicked 'Login'");
      if (haveAllPermissions(mPermissionsHelper))
      {
        launchNextActivity();
      }
      else
      {
        requestAllPermissions(mPermissionsHelper);
      }
    }
    else if (mButtonPressed == R.id.join_meeting_button)
    {
      sLog.user("Clicked 'Join'");
      if (havePermissions(mPermissionsHelper, mMeetingPermissions))
      {
        startActivity(new Intent(this, JoinMeetingActivity.class));
      }
      else
      {
        requestPermissions(mPermissionsHelper, mMeetingPermissions);
      }
    }
    else if (mButtonPressed == R.id.return_to_meeting_button)
    {
      sLog.user("Clicked 'Return to Meeting'");
      if (havePermissions(mPermissionsHelper, mMeetingPermissions))
      {
        // Returning to a meeting is passed to the service as an intent action rather than opening
        // an activity from here.
        startService(new Intent(this, AccessionService.class)
                         .setAction("com.cysadex.cp.Gamma.meetingaction.RETURN_TO_MEETING"));
      }
      else
      {
        requestPermissions(mPermissionsHelper, mMeetingPermissions);
      }
    }
  }

  private void setButtonsAsClickable(Boolean clickable)
  {
    sLog.i("Setting buttons as clickable " + clickable);
    mLoginButton.setClickable(clickable);
    mJoinButton.setClickable(clickable);
    mReturnButton.setClickable(clickable);
  }

  /**
   * The request code and results are not read here; the helper checks the permission state itself.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults)
  {
    // Forward the response on to the permission helper so it can work out what to do next
    mPermissionsHelper.requestPermissionIfGrantable();
  }

  @Override
  protected void updateButtonsClickableStatus(Boolean clickable)
  {
    sLog.i("Buttons now clickable: " + clickable);
    setButtonsAsClickable(clickable);
  }

  @Override
  protected void allPermissionsGranted()
  {
    // Replays the action for mButtonPressed, so the user does not have to click the button again
    // after granting.
    sLog.i("All permissions have been granted. Progressing to the next activity");
    progressToNextActivity();
  }

  /**
   * Any broadcast that matches the meeting state filter refreshes the buttons; the intent contents
   * are ignored.
   */
  private final BroadcastReceiver mMeetingStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      updateUI();
    }
  };

  /**
   * Built during construction, so the list exists before onCreate and before any click needs it.
   */
  final List<AppPermission> mMeetingPermissions = Arrays.asList(AppPermission.CAMERA,
                                                                AppPermission.RECORD_AUDIO);
}
