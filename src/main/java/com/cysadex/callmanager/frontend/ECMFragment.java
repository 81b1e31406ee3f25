package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.callmanager.ECMDataStorage;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.notifications.CallManagerStatusIntent;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

/**
 * ECMFragment shows the user the configuration they currently have set for Easy Call Manager, and
 * allows them to edit it. Changes are stored in ECMDataStorage and then sent to the server; the
 * last configuration that could be sent is kept so that it can be restored.
 */
public class ECMFragment extends XCMFragment
{
  private static final Logger sLog = new Logger(ECMFragment.class);
  private CallManagerStateSelector mCallManagerStateSelector;
  private ECMForwardNoAnswerView mForwardNoAnswerView;
  private SharedPreferences mPrefs;
  private AccessionMultiLocalBroadcastReceiver mECMDataUpdateReceiver;
  private ToastDisplayer mToaster;
  private SimpleICM mLastGoodData;
  private View mView;

  @BindView(R.id.ecm_toolbar)
  public Toolbar ecmToolbar;

  @Override
  // Called when the service is connected; updates the UI from the stored data.
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    super.onServiceConnected(name, service);
    // If we have no last good data yet, start from the persisted data.
    if (mLastGoodData == null)
    {
      sLog.d("Getting data from shared preferences");
      mLastGoodData = ECMDataStorage.retrieve(mParent, mMailboxId);
    }
    setIntroBannerText();
    updateUI(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.ecm, container, false);
    ButterKnife.bind(this, mView);
    setupToolbar();
    findViews(mView);
    setIntroBannerText();
    mCallManagerStateSelector =  mView.findViewById(R.id.call_manager_state_selector);
    mForwardNoAnswerView = mView.findViewById(R.id.ecm_forward_no_answer);
    return mView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // mPrefs is first set here. Its user is the receiver registered in onResume, which runs after
    // this.
    mPrefs = ECMDataStorage.preferencesFromMailboxId(mParent, mMailboxId);
    mToaster = new ToastDisplayer(mParent);
  }

  /**
   * This function stores the changes carried by the intent it has received, then validates them
   * and sends them to the ECM server.
   * If the user cancels the forwarding number dialog, we revert to the last good data
   * configuration.
   */
  private void handleUserChangedICM(Context context, Intent intent)
  {
    // Extras may be null, but each value is read only after hasExtra confirms it, so the bundle is
    // never dereferenced when absent.
    Bundle bundle = intent.getExtras();
    SharedPreferences.Editor editor = mPrefs.edit();
    if (intent.hasExtra("com.cysadex.cp.Gamma.CallManagerProfileName"))
    {
      editor.putString(getString(R.string.ecm_key_profile),
                       bundle.getString("com.cysadex.cp.Gamma.CallManagerProfileName"));
    }

    if (intent.hasExtra("com.cysadex.cp.Gamma.CallManagerForwardingNumber"))
    {
      String forwardNumber = bundle.getString("com.cysadex.cp.Gamma.CallManagerForwardingNumber");
      sLog.d("Unformatted forwarding number is ", forwardNumber);
      // The formatted number, not the typed text, is what gets stored.
      String formattedNumber = mFormatter.formatNumberToSendToCommPortal(forwardNumber);
      sLog.i("Forwarding number reformatted to ", formattedNumber);

      editor.putString(getString(R.string.ecm_key_forward), formattedNumber);
    }

    if (intent.hasExtra("com.cysadex.cp.Gamma.EcmForwardNoAnswer"))
    {
      editor.putBoolean(getString(R.string.ecm_key_forwardOnNoAnswer),
                        bundle.getBoolean("com.cysadex.cp.Gamma.EcmForwardNoAnswer"));
    }

    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // the steps below do not wait for the write.
    editor.apply();
    // Update UI to reflect change.
    updateUI(context);
    validateAndSendtoServer(context, intent);
  }

  private void validateAndSendtoServer(Context context, Intent intent)
  {
    // If the action cannot complete now, the stored change is undone rather than left unsent.
    if (mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update))
    {
      SimpleICM data = ECMDataStorage.retrieve(mParent, mMailboxId);

      if (isForwardingNumberRequired(data) && Strings.isEmpty(data.mForward))
      {
        sLog.i("Forwarding number required but not given");
        // hasExtra is checked first, so the getBooleanExtra defaults are never used. Present and
        // true means the user's own forwarding change left the number empty, so the dialog is
        // shown again.
        if (intent.hasExtra("com.cysadex.cp.Gamma.UserChangedForward") &&
            intent.getBooleanExtra("com.cysadex.cp.Gamma.UserChangedForward", true))
        {
          // Send toast saying must have forwarding number, then display dialog for user to enter.

          sLog.i("User has changed forward number to bad value");
          mToaster.showToast(R.string.ecm_must_have_forward, Toast.LENGTH_LONG);
          launchForwardingNumberDialog();
          // Cleared again only by a successful send or a cancel.
          mChangeOutstanding = true;
        }
        else if (intent.hasExtra("com.cysadex.cp.Gamma.UserChangedForward") &&
            !intent.getBooleanExtra("com.cysadex.cp.Gamma.UserChangedForward", false))
        {
          // The user pressed cancel on the dialog, hence revert.

          sLog.i("User pressed cancel with no valid forward number");
          revertToLastGoodData(context);
          mChangeOutstanding  = false;
        }
        else
        {
          // With no UserChangedForward extra, a profile or no-answer change made a number
          // necessary, so the user is asked for one.
          sLog.i("Show dialog - invalid configuration");
          // We are waiting for an update to arrive and we don't want any others to come in.
          mChangeOutstanding = true;
          launchForwardingNumberDialog();
        }
      }
      else
      {
        sLog.i("Sending valid ECM data to server");
        ECMDataStorage.logData(mParent, mMailboxId);
        mCallManagerInterface.sendICM(mMailboxId);
        mChangeOutstanding = false;
        // Refreshed after the send so that a later revert restores exactly what was sent.
        mLastGoodData = ECMDataStorage.retrieve(mParent, mMailboxId);
      }
    }
    else
    {
      sLog.i("Unable to send ECM data to server - reverting");
      revertToLastGoodData(context);
    }
  }

  /**
   * Revert to last good data.
   */
  private void revertToLastGoodData(Context context)
  {
    sLog.i("Reverting to last good data");
    // Overwrites the stored data with the last good copy, then refreshes the UI from it.
    ECMDataStorage.update(mParent, mLastGoodData, mMailboxId);
    // Update UI to check that it gets reflected.
    updateUI(context);
  }

  /**
   * The ICM has changed on the server, hence the stored data becomes the last good data and the
   * UI is updated to reflect it.
   */
  private void handleServerChangedICM(Context context)
  {
    sLog.d("ICM changed on server action");
    // Server data is taken as good and replaces any unsent local change as the revert point.
    mLastGoodData = ECMDataStorage.retrieve(mParent, mMailboxId);
    updateUI(context);
  }

  @Override
  public void onPause()
  {
    // Null after a successful unregister, so a repeated onPause does nothing.
    if (mECMDataUpdateReceiver != null)
    {
      try
      {
        mECMDataUpdateReceiver.unregister(mParent.getApplicationContext());
        mECMDataUpdateReceiver = null;
      }
      catch (IllegalArgumentException e)
      {
        // The field stays set in this case.
        sLog.e("Couldn't unregister receiver as not registered", e);
      }
    }
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // A new receiver is made on each resume, so broadcasts are handled only between onResume and
    // onPause.
    mECMDataUpdateReceiver = new ECMUpdateReceiver();
    mECMDataUpdateReceiver.register(mParent.getApplicationContext());
    ECMDataStorage.logData(mParent, mMailboxId);
    updateUI(getActivity());
  }

  private boolean isForwardingNumberRequired(SimpleICM data)
  {
    SimpleICM.SimpleICMProfile profile = data.mProfile;
    // FORWARD always needs a number. DEFAULT needs one only when forward on no answer is set, and
    // other profiles never do.
    boolean callManagerActivated = SimpleICM.SimpleICMProfile.DEFAULT.equals(profile);
    boolean forwardProfileSelected = SimpleICM.SimpleICMProfile.FORWARD.equals(profile);

    return ((callManagerActivated && data.mForwardOnNoAnswer) || forwardProfileSelected);
  }

  private void updateUI(Context context)
  {
    // Skips the refresh until the views exist.
    if (mCallManagerStateSelector != null)
    {
      SimpleICM data = ECMDataStorage.retrieve(mParent, mMailboxId);

      mCallManagerStateSelector.setCorrectSelection(data.mProfile);
      mForwardingNumberView.setEnabled(isForwardingNumberRequired(data));
      displayForwardingNumber(data.mForward);
      mForwardNoAnswerView.setChecked(data.mForwardOnNoAnswer);
      // The no-answer option applies only to the DEFAULT profile, matching
      // isForwardingNumberRequired.
      mForwardNoAnswerView.setEnabled(SimpleICM.SimpleICMProfile.DEFAULT.equals(data.mProfile));
      // Broadcast the current call manager profile.
      CallManagerStatusIntent.get().send(context,
                                         mMailboxId,
                                         mMailboxNumber,
                                         CallManagerStatusIntent.CallManagerProfile.fromICM(data.mProfile));
    }
  }

  @Override
  protected String getCurrentForwardingNumber()
  {
    SimpleICM data = ECMDataStorage.retrieve(mParent, mMailboxId);
    return data.mForward;
  }

  @Override
  protected String getAnalyticsTabName()
  {
    return TabEnum.ECM.toString();
  }

  private void setupToolbar()
  {
    ((AppCompatActivity) getActivity()).setSupportActionBar(ecmToolbar);
    ecmToolbar.setTitle(getString(R.string.call_manager_toolbar_title));
    ecmToolbar.setTitleTextAppearance(getActivity(), R.style.toolbar_title);
    ecmToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    ecmToolbar.setNavigationOnClickListener((View view) -> getActivity().onBackPressed());
  }

  private class ECMUpdateReceiver extends AccessionMultiLocalBroadcastReceiver
  {
    @Override
    protected @NonNull IntentFilter getIntentFilter()
    {
      IntentFilter intentFilter = new IntentFilter();

      intentFilter.addAction("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED");
      intentFilter.addAction("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER");

      return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Server changes and user changes arrive as separate actions; any other action is ignored.
      if ("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED".equals(action))
      {
        sLog.d("ICM changed on server action");
        handleServerChangedICM(context);
      }

      else if ("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER".equals(action))
      {
        sLog.d("ICM changed by user action");
        handleUserChangedICM(context, intent);
      }
    }
  }
}
