package com.cysadex.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.MailboxId;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

/** Broadcast Receiver that controls IM logout. */
public class IMLogoutReceiver extends BroadcastReceiver {

  private static final Logger sLog = new Logger(IMLogoutReceiver.class);

  /**
   * The activity this receiver sends to the chat tab and closes on logout.
   */
  private final Activity mActivity;

  public IMLogoutReceiver(Activity activity) {
    mActivity = activity;
  }

  /**
   * React to the broadcast of logout.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    // Other actions delivered to this receiver are ignored.
    if ("com.cysadex.cp.Gamma.im.action.LOGOUT".equals(action)) {
      sLog.i("Logout broadcast received");
      // The stored mailbox id is passed to showTab along with the chat tab.
      long mailboxId = MailboxId.getFromSharedPrefs(context);
      // Return the user to the chat tab.
      PrimaryUIManager.showTab(mActivity, TabEnum.CHAT, mailboxId, 0);
      // And close this activity.
      mActivity.finish();
    }
  }
}
