package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.CallsInterface;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.AbstractAnswerLockScreen;
import com.cysadex.contacts.ContactLookup;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Subclass of {@link AbstractAnswerLockScreen} that adds support for answering or
 * rejecting calls.
 */
public abstract class AbstractAnswerCallLockScreen extends AbstractAnswerLockScreen
  implements ServiceConnection {

  private static final Logger sLog = new Logger(AbstractAnswerCallLockScreen.class);

  protected CallsInterface mCallsInterface;
  protected CallsInterface.Call mCall;
  /**
   * Stays -1 until onCreate reads the id from the launching intent.
   */
  protected int mCallId = -1;
  /**
   * Starts at -1 so the first real state reported counts as a change and is acted on.
   */
  private int mCallState = -1;
  /**
   * When true, onPause finishes this screen.
   */
  boolean mCallHandled;
  private ContactLookup mContactLookup;
  private AbortReceiver mReceiver;

  @BindView(R.id.incoming_call_contact_name) public TextView mContactName;
  @BindView(R.id.single_call_contact_initials) public TextView mContactInitials;
  @BindView(R.id.contactPicture) public CircleImageView mImageView;

  protected final View.OnClickListener mRejectWithMessageListener = view -> {
    sLog.user("Reject with message button click");
    view.showContextMenu();
  };

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    ButterKnife.bind(this);
    // Registered before binding, so a state broadcast that arrives while the binding is pending
    // can still close the screen.
    mReceiver = new AbortReceiver();
    mReceiver.register(mContext);

    Intent bindIntent = new Intent(this, AccessionService.class);
    // The call arrives asynchronously in onServiceConnected; until then mCall is null.
    bindService(bindIntent, this, Context.BIND_AUTO_CREATE);

    mCallId = getIntent().getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);

    if (mContactLookup != null) {
      mContactLookup.cancel(false);
      mContactLookup = null;
    }

    sLog.i("Display OIP details if present");
    String extra = getIntent().getStringExtra("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO");
    if ((extra != null) && (extra.length() > 0)) {
      sLog.i("Have OIP details to display");
    }

    // The launching intent goes through the same path as later ones; before binding, mCall is null
    // and no state is checked.
    onNewIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    sLog.d("onNewIntent ", intent);
    if (mCall != null) {
      // If we're already bound to the backend (i.e. onServiceConnected has
      // already been called) then re-check the call state.
      onCallState(mCall.getCallState());
    }
  }

  /**
   * Look up the call once bound to the engine, check its state and display
   * the caller's details.
   */
  @Override
  public void onServiceConnected(ComponentName cn,
                                 IBinder binder) {
    super.onServiceConnected(cn, binder);
    mCallsInterface = ((LocalBinderInterface) binder).getCallsInterface();
    mCall = mCallsInterface.getCall(mCallId);

    // The call is no longer known to the engine, so there is nothing to answer.
    if (mCall == null) {
      finish();
    } else {
      // The state is checked before the caller's details are filled in, and may finish the screen.
      onCallState(mCall.getCallState());

      CallsInterface.CallNameAndNumber nameAndNumber = mCall.getNameAndNumber();
      List<ContactNameNumber> contacts = KoinJavaComponent.get(ContactNumberUtils.class).namesFromNumber(nameAndNumber.getNumber());
      // Initials come from the first contact matching the number; "#" is shown when none matches.
      if (!contacts.isEmpty()) {
        mContactInitials.setText(Utils.initialsFromName(contacts.get(0).getName()));
      } else {
        mContactInitials.setText("#");
      }
      sLog.d("ImageView ", mImageView.hashCode());
      // Kept in a field so onDestroy can cancel the lookup if it is still running.
      mContactLookup = new ContactLookup(AbstractAnswerCallLockScreen.this, mContactName, mImageView);
      mContactLookup.execute(nameAndNumber.getNumber(), nameAndNumber.getDisplayName());
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName cn) {
    // Cleared so onNewIntent stops re-checking a call from a lost binding.
    mCallsInterface = null;
    mCall = null;
    super.onServiceDisconnected(cn);
  }

  /**
   * Make sure that we take proper action if something about the current call
   * changes while we're displaying this activity. We are interested if the
   * call goes out of incoming or if the call ends.
   */
  protected void onCallState(int newCallState) {
    int oldCallState = mCallState;
    mCallState = newCallState;
    // A repeat of the current state does nothing.
    if (mCallState != oldCallState) {
      sLog.i("Call state has changed, now ", mCallState);
      switch (mCallState) {
      // Only states 1, 2 and 3 keep the screen open; any other state finishes it.
      case Constants.CALL_STATE_INCOMING:
      case Constants.CALL_STATE_EARLY:
        sLog.i("Call state incoming");
        break;

      case Constants.CALL_STATE_CALLING:
        break;

      default:
        // Call has ended or turned into something we can no longer do
        // anything with - go away.
        sLog.w("Call not incoming on answer");
        finish();
      }
    }
  }

  /**
   * Once the call has been handled, leaving the screen finishes it.
   */
  @Override
  protected void onPause() {
    // The isFinishing check keeps finish from being called a second time.
    if (mCallHandled && (!isFinishing())) {
      sLog.d("Call handled - finish");
      finish();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (mReceiver != null) {
      mReceiver.unregister(mContext);
      mReceiver = null;
    }
    if (mContactLookup != null) {
      mContactLookup.cancel(true);
      mContactLookup = null;
    }
    // Pairs with the bindService call in onCreate.
    unbindService(this);
    super.onDestroy();
  }


  /**
   * Intercept back from the user (i.e. they want to dismiss the keyguard
   * without answering the call) and ignore it, keeping them on the answer lock
   * screen.
   */
  @Override
  public void onBackPressed() {
    // Do nothing!
  }

  /**
   * Subclasses implement this to do whatever call ending activity is
   * appropriate.
   */
  abstract void declineCall(boolean transactional);

  /**
   * Called when the user clicks the statistics button. Does nothing.
   */
  public void onStatsClicked(View view) {
  }

  /**
   * Listens for call state changes of this call and leaves the screen when
   * the call is cancelled or ends.
   */
  private class AbortReceiver extends AccessionLocalBroadcastReceiver {
    AbortReceiver() {
      super("com.cysadex.cp.Gamma.pjsip.action.CALL_STATE");
    }

    @Override
    public void onReceive(Context context,
                          Intent intent) {
      int newCallState = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", -1);
      // A broadcast without an id reads as -1 and so matches a screen whose own id is still -1.
      long eventCallId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
      sLog.i("Call state ", newCallState, " for id ", eventCallId);

      if (eventCallId == mCallId) {
        // States 6 and 100 go through onCancelled, which also logs an analytics event; states 5
        // and 4 finish without it.
        if ((newCallState == Constants.CALL_STATE_DISCONNECTED)
            || (newCallState == Constants.CALL_STATE_LOCAL_HANGUP)) {
          onCancelled();
        }
        else if (((newCallState == Constants.CALL_STATE_CONFIRMED) ||
                  (newCallState == Constants.CALL_STATE_CONNECTING))
                 && !isFinishing()) {
          finish();
        }
      }
    }
  }

  /**
   * Handles call cancelled notification from receiver.
   * The other side has stopped trying to call us: get out of the way.
   */
  protected void onCancelled() {
    sLog.d("onCancelled");
    AnalyticsAgent.logEvent("Inc call cancelled");

    if (!isFinishing()) {
      finish();
    }
  }

  /**
   * Create the context menu when we long-press on the reject with message
   * button.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View view,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    sLog.d("Creating reject with reason context menu");
    super.onCreateContextMenu(menu, view, menuInfo);

    /* Get the menu XML specifying the menu items and pass it through to the menu */
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.reject_with_message_menu, menu);
  }

  /**
   * Create the intents when a reject with message context menu item is
   * selected. Additionally offer a custom message option which launches the
   * SMS app where the user can write the message.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handledClick = false;
    sLog.user("Selected reject with message: ", item.getTitle());

    String senderNumber = mCall.getNameAndNumber().getNumber();

    if (!Strings.isEmpty(senderNumber)) {
      Uri msgUri = Uri.fromParts("sms", senderNumber, null);
      sLog.d("Uri: ", msgUri);

      // Every item except the custom message sends its own title as the reply text.
      if (item.getItemId() != R.id.custom_message) {
        sLog.d("Adding reject with message text");
        Intent rejectWithMsgIntent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, msgUri);
        // Restricting the package keeps the respond-via-message intent inside this app.
        rejectWithMsgIntent.setPackage(mContext.getPackageName());
        rejectWithMsgIntent.putExtra(Intent.EXTRA_TEXT, item.getTitle());
        mContext.startService(rejectWithMsgIntent);

        // Reject the call
        declineCall(true);
      } else {
        // Send the intent that will launch the SMS app for the user to send a custom message
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, msgUri);
        mContext.startActivity(smsIntent);

        // Reject the call
        declineCall(true);
      }
      // Returns false when there is no number, so the selection is reported as unhandled.
      handledClick = true;
    } else {
      sLog.d("Couldn't find number to send message to");
      new ToastDisplayer(mContext).showToast(mContext.getString(R.string.no_number_for_reject_with_message),
          Toast.LENGTH_LONG);
    }

    return handledClick;
  }

  /**
   * If this app is the default messaging application, display the reject with message button.
   *
   * @param viewId
   *          Id of the button view which should be revealed if required
   */
  void maybeShowRejectWithMessageButton(int viewId) {
    // Otherwise the button stays hidden and no context menu is registered for it.
    if (SmsAppUtils.isDefaultMessagingApp(mContext)) {

      sLog.d("Displaying reject with message button");

      // Find the button, make it visible, then register its context menu
      Button rejectWithMessage = (Button) findViewById(viewId);
      rejectWithMessage.setVisibility(View.VISIBLE);
      registerForContextMenu(rejectWithMessage);
      // A short click opens the same context menu that a long press does.
      rejectWithMessage.setOnClickListener(mRejectWithMessageListener);

    }
  }

}
