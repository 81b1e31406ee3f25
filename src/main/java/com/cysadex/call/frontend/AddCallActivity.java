/*
 * Shows the tabbed screen, opened on the contacts tab and locked to portrait, where the user picks
 * a call to transfer to or conference with while another call is held. The held call's text comes
 * from the HELD_CALL extra and is used only to name it in a toast. A local receiver registered in
 * onCreate finishes the screen once no calls are in progress, and both onDestroy and that receiver
 * drop it through removeReceiver.
 */
package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.global.frontend.AbstractTabActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

import java.util.Observable;

/**
 * The Add Call Activity is displayed when the user selects a call they want to transfer
 * to or conference with their current call.
 */
public class AddCallActivity extends AbstractTabActivity
{
  private static final Logger sLog = new Logger(AddCallActivity.class);
  public static final String HELD_CALL = "com.cysadex.cp.Gamma.HELD_CALL";

  private String mCall;
  private CallsEndedBroadcastReceiver mCallsEndedBroadcastReceiver;

  private final ToastDisplayer mToaster = new ToastDisplayer(this);

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // May be null if the extra is absent, and it is read again only when the calls-ended toast is
    // built.
    mCall = getIntent().getStringExtra(HELD_CALL);

    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    updateTitle();

    mCallsEndedBroadcastReceiver = new CallsEndedBroadcastReceiver();
    mCallsEndedBroadcastReceiver.register(this);
  }

  @Override
  public void onDestroy()
  {
    removeReceiver();
    super.onDestroy();
  }

  private void removeReceiver()
  {
    // The null check and reset let removeReceiver run twice, once from the receiver and once from
    // onDestroy, without unregistering twice.
    if (mCallsEndedBroadcastReceiver != null)
    {
      mCallsEndedBroadcastReceiver.unregister(this);
      mCallsEndedBroadcastReceiver = null;
    }
  }

  /**
   * Listens for the broadcast that no calls are in progress any more. If this
   * occurs, we tell the user and finish this activity.
   */
  private class CallsEndedBroadcastReceiver extends AccessionLocalBroadcastReceiver
  {
    CallsEndedBroadcastReceiver()
    {
      super("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The field is null once removeReceiver has run, so any broadcast delivered after that is
      // ignored.
      if (mCallsEndedBroadcastReceiver == null)
      {
        sLog.w("Call ended broadcast after onDestroy");
        return;
      }

      if (this.action.equals(intent.getAction()))
      {
        String msg = getString(R.string.background_call_ended, mCall);
        mToaster.showToast(msg, Toast.LENGTH_LONG);

        // Unregisters before finishing so the screen reacts to the event only once.
        removeReceiver();

        sLog.i("No calls requiring UI any more");
        finish();
      }
    }
  }

  @Override
  protected void updateTitle()
  {
    setTitle(getResources().getText(R.string.add_transfer_title));
  }

  /* Always use the contacts tab. */
  @Override
  protected TabEnum getDefaultTab()
  {
    return TabEnum.CONTACTS;
  }

  @Override
  public void update(Observable observable, Object data) {}

  @Override
  public void onBindingDied(ComponentName name) {}

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {}

}
