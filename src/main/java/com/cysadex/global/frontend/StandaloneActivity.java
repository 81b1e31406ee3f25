/*
 * Base for logged-in screens shown outside the main tab layout: it creates a MainTabHelper,
 * forwards each lifecycle step and the service connection to it, and binds AccessionService while
 * visible. The options menu offers logout and settings unless the build is VoWiFi-only. Connecting
 * to the service also reports main-activity use to NotificationChecker.
 */
package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.settings.frontend.SettingsActivity;

/**
 * A logged-in activity shown on its own, with a menu offering logout and
 * settings.
 */
public abstract class StandaloneActivity
  extends LoggedInActivity
{
  /**
   * Created in onCreate; onResume, onPause, onDestroy and onServiceConnected dereference it, so it
   * must exist before any of them run.
   */
  private MainTabHelper mHelper;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mHelper = new MainTabHelper(this);
    mHelper.onCreate(savedInstanceState);
    
    // VoWiFi-only builds hide the back arrow.
    if (BrandingUtils.isVoWiFiOnlyClient())
    {
      hideBackArrow();
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Passing null means this screen supplies no default tab to the helper.
    mHelper.onResume(null);
    // Bound on every resume and unbound on every pause, so the two calls must stay paired.
    bindService(new Intent(this, AccessionService.class),
                           mServiceConnection,
                           Context.BIND_AUTO_CREATE);
  }
  
  @Override
  protected void onPause()
  {
    mHelper.onPause();
    super.onPause();
    
    // Unbind the service on pause, as each activity is responsible for only
    // keeping it while they're visible.
    unbindService(mServiceConnection);
  }
  
  @Override
  protected void onDestroy()
  {
    mHelper.onDestroy();
    super.onDestroy();
  }

  /**
   * Separate from the activity's own connection callback; it serves only to report use to
   * NotificationChecker each time the binding connects.
   */
  private final ServiceConnection mServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      NotificationChecker notificationChecker = ((LocalBinderInterface)service).getNotificationChecker();
      notificationChecker.notifyOfUse(NotificationChecker.UseLocation.MAIN_ACTIVITY);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
    }
  };
  
  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    super.onServiceConnected(className, service);
    // Hands the inherited accountInterface and mailboxId fields to the helper after the parent has
    // handled the connection.
    mHelper.onServiceConnected(className, service, accountInterface, mailboxId);
  }


  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // VoWiFi-only builds get an empty menu.
    if (!BrandingUtils.isVoWiFiOnlyClient())
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.standalone_activity_options_menu, menu);
    }

    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Logout goes through the helper; any other item goes to the parent.
    switch (item.getItemId())
    {
      case R.id.menu_logout:
        mHelper.logout();
        return true;

      case R.id.menu_settings:
        Intent settingsIntent = new Intent(this, SettingsActivity.class);

        startActivity(settingsIntent);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
