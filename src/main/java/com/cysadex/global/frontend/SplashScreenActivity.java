package com.cysadex.global.frontend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.Menu;
import android.view.View;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.util.StartupTracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity contains our splash screen.
 */
public class SplashScreenActivity extends StartLoginActivity
{
  private static final Logger sLog = new Logger(SplashScreenActivity.class);
  
  /**
   * Both flags are static, so they last across instances of this activity for the life of the
   * process. Only a new process starts them at true again.
   */
  private static boolean sApplicationLaunch = true; // Whether this is the first activity launched since Gamma was shutdown
  private static boolean sShouldDisplaySplashScreen = true; // Whether we are launching this activity for the first time or back from the background
  
  public SplashScreenActivity()
  {
    super(StartLoginActivity.Type.SPLASHSCREEN);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    Uri data = intent.getData();
    String action = intent.getAction();
    
    // A request for the call-log tab opens the platform call log instead, and this activity
    // finishes at once. An activity finished in onCreate skips onResume, so no splash is shown,
    // but the startup block below still runs.
    if (TabEnum.CALLLOG.equals(intent.getSerializableExtra("com.cysadex.cp.Gamma.TabIdToFocus")))
    {
      // -1 is the default when the extra is absent. It is passed on unchanged to clear the
      // missed-call notification.
      long mailboxId = intent.getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1L);
      showNativeCallLog(mailboxId);
      finish();
    }
    // If we're opening a tel URI using the bundled dialer then force open it there
    else if ((data != null) && 
             "tel".equals(data.getScheme()) &&
             (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_DIAL.equals(action)))
    {
        mTabToOpen = TabEnum.DIALER;
    }
    // Open smsto uris with action SENDTO in the IM tab.
    else  if ((data != null) && "smsto".equals(data.getScheme()) &&
             Intent.ACTION_SENDTO.equals(action))
    {
        mTabToOpen = TabEnum.CHAT;
    }
    else
    {
      // Work out the tab we should be opening on. The value might be passed directly as the intent
      // could have come from a status bar notification or elsewhere within Gamma.
      mTabToOpen = (TabEnum)intent.getSerializableExtra("com.cysadex.cp.Gamma.TabId");
    }
    
    // Startup is logged and registered only once per process, however many times this activity is
    // created.
    if (sApplicationLaunch)
    {
      sLog.i("Starting app");
      sApplicationLaunch = false;
      AnalyticsAgent.logEvent("Startup");
      StartupTracker.registerStartup(this);
    }
  }
  
  @Override
  protected void allPermissionsGranted() { }
  
  @Override
  protected void updateButtonsClickableStatus(Boolean enabled) {}
  
  private void showNativeCallLog(long mailboxId)
  {
    // Dismiss the notification.
    MissedCallIntent.get().clear(this, mailboxId);
 
    // FLAG_ACTIVITY_NEW_TASK opens the call log in its own task, since this activity finishes
    // right after starting it.
    Intent callLogIntent = new Intent()
            .setAction(Intent.ACTION_VIEW)
            .setType(CallLog.Calls.CONTENT_TYPE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(callLogIntent);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
   
    showSplashOrNextActivity();
  }
  
  private void onDynamicLinkFailure(Exception exception)
  {
    sLog.e(exception, "App opened via magic but retrieving url failed");
    showSplashOrNextActivity();
  }
  
  private void handleSuccessfulDynamicLink(PendingDynamicLinkData dynamicLinkData)
  {
    // Check whether we were opened using magic (for example, raising Gamma by clicking
    // the URL on a webpage sent in email)
    if (dynamicLinkData != null)
    {
      Uri deepLink = dynamicLinkData.getLink();
      if (deepLink != null)
      {
        // We know we were opened using magic.
        // Store the magic parameters.
        sLog.i("App opened via magic link, URL = " + deepLink.toString());
        fetchUrlParams(deepLink);
        sLog.i("App opened via magic link, androidKey = " + dynamicCdapId +
               ", subscriber = " + dynamicSubscriber);
      }
      else
      {
        sLog.i("App opened via magic link but link was empty");
      }
    }
    
    showSplashOrNextActivity();
  }
  
  private void showSplashOrNextActivity()
  {
    Intent intent = getIntent();
    
    sLog.logUserClickedNotification(intent);
    
    // The flag is read and cleared before branching. Only the first call in the process shows the
    // splash, and every later resume goes straight to the next activity.
    boolean displaySplashScreen = sShouldDisplaySplashScreen;
    // Register that we'll have launched since this activity was first opened,
    // so the next time it's on top after being backgrounded, we don't display
    // the splash screen.
    sShouldDisplaySplashScreen = false;
    
    // Display the splash screen only the first time this activity is shown
    // since the app was launched.
    if (displaySplashScreen)
    {
      sLog.i("Displaying splash screen for intent: ", intent);
      
      // Show the splash screen - currently just a simple view indicating that
      // the app loading.
      displaySplashScreen();
    }
    else
    {
      launchNextActivity();
    }
  }
  
  private void displaySplashScreen()
  {
    // Each display gets its own timer thread. The task cancels the timer when it fires, so the
    // thread ends after one run.
    final Timer timer = new Timer("splashScreenTimer");
    
    TimerTask task = new TimerTask()
    {
      @Override
      public void run()
      {
        timer.cancel();
        // Make sure we call launchNextActivity() on the UI thread.
        runOnUiThread(()-> launchNextActivity());
      }
    };
    
    sLog.i("Display splash screen");
    setContentView(R.layout.splash_screen_activity);
    findViewById(R.id.splash_screen).setVisibility(View.VISIBLE);
    // Launch the next activity after 2 seconds.
    timer.schedule(task, 2000L);
  }
  
  @Override
  public void onBackPressed()
  {
    // Back is ignored while the splash screen is showing.
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
     // Returning false keeps the options menu from being shown on the splash screen.
     return false;
  }
}
