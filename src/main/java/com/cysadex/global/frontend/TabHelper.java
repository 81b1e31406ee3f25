package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cysadex.common.frontend.LoggedInInterface;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Base for per-activity tab helpers. It keeps the account, mailbox and binder once the service
 * connects, and counts the tabs to show. The lifecycle methods are empty hooks for subclasses.
 */
public class TabHelper
{
  /**
   * The key to use in the bundle for restoring or saving the current tab, when
   * recreating this activity.
   **/
  public static final String CURRENT_TAB_KEY = "current_tab";

  private static final Logger sLog = new Logger(TabHelper.class);

  /* References to objects and services which we maintain */
  protected AccountManagementInterface mAccountInterface;
  protected long mMailboxId;
  protected MessageListInterface mMessageListInterface;
  protected LocalBinderInterface mBinder;
  
  protected final AppCompatActivity mActivity;
  
  /**
   * @param activity the support library activity this helper works for
   */
  protected TabHelper(AppCompatActivity activity)
  {
    mActivity = activity;
  }
  
  /**
   * Does nothing here; subclasses may override it.
   */
  public void onCreate(Bundle bundle)
  {
  }
  
  public void onResume(TabEnum defaultTabId)
  {
  }
  
  public void onPause()
  {
  }
  
  public void onDestroy()
  {
  }

  public void onServiceConnected(ComponentName className,
                                 IBinder service, 
                                 AccountManagementInterface accountInterface,
                                 long mailboxId)
  {
    /**
     * Remember details of the subscriber, the mailbox in use for that
     * subscriber and the binder
     */
    mAccountInterface = accountInterface;
    mMailboxId = mailboxId;
    // The binder must be a LocalBinderInterface. The message list interface is fetched from it
    // once per connection.
    mBinder = (LocalBinderInterface)service;
    mMessageListInterface = mBinder.getMessageListInterface();

    // Ensure we are connected to our chat server if it's enabled.
    if (IMHelper.shouldBeSignedIn(mActivity))
    {
      sLog.i("Signed into chat - start IMService");
      // Sends the chat login action to the service whenever sign-in is expected, so the chat
      // connection is made.
      mActivity.startService(new Intent(mActivity, AccessionService.class)
                                            .setAction("com.cysadex.cp.Gamma.im.action.LOGIN"));
    }
    
    // Now we can display the list of tabs that should be shown
    int tabsVisible = 0;
    // Tabs are checked in declaration order. A tab whose check throws is handled and left
    // uncounted, and counting goes on with the next tab.
    for (TabEnum tabEnum : TabEnum.values())
    {
      try
      {
        if (tabEnum.isTabSupported(mAccountInterface, mMailboxId, mActivity))
        {
          tabsVisible++;
        }
      }
      catch (AccountException e)
      {
        sLog.i("AccountException counting tabs");
        e.handle(mActivity);
      }
    }
    // Zero when no tab is supported or every check failed.
    onTabsDetermined(tabsVisible);
  }
  
  protected void onTabsDetermined(int tabsVisible)
  {
  }

  public boolean onKeyUp(int keyCode, KeyEvent event, Fragment currentFragment)
  {
    // Check if it's the back button being pressed first - this prevents 
    // having to case on the currently active tab, and having to check this
    // for each and every one of the tab fragments.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      sLog.user("Back button pressed");
      
      if (currentFragment != null)
      {
        // The current fragment must implement LoggedInInterface or this cast throws. True means
        // the fragment consumed back. False falls through so the activity handles it.
        if (((LoggedInInterface)currentFragment).onBackPressed())
        {
          return true;
        }
      }
    }
      
    // Keys other than back are never consumed here.
    return false;
  }
}
