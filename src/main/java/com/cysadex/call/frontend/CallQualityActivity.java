package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.CallEvent;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.HashSet;

import org.koin.java.KoinJavaComponent;

/**
 * Activity which shows some information after a call the QoS of which met some
 * criteria (namely some of the "events" which might have happened to degrade
 * QoS)
 */
public class CallQualityActivity extends LoggedInActivity
{
  private static final Logger sLog = new Logger(CallQualityActivity.class);

  private static final String ANALYTICS_CALLING_AREA = "Call quality report";

  // Extras suppliable to the intent to launch this activity.
  public static final String QUALITY_PROBLEM_EXTRA = "QualityProblem";
  public static final String HAD_AUDIO_AT_CALL_END_EXTRA = "HadAudio";
  public static final String REMOTE_NUMBER_EXTRA = "RemoteNumber";

  private String mNumberToCallBack;

  private CallHelper mCallHelper;

  private ImageView mCallBackButton;
  private TextView mCallBackButtonText;

  private SipRegistrationInterface mSipRegistrationInterface;

  private Handler mTimer;
  private Runnable mTimerRunnable;

  /**
   * Registration changes may arrive off the UI thread, so they are posted to it because
   * enableCallBackButton touches views.
   */
  private final RegistrationStateListener mRegistrationStateListener
    = new RegistrationStateListener()
      {
        @Override
        public void onStateChange(final RegistrationState state)
        {
          runOnUiThread(() -> {
            sLog.i("Registration state now ", state);
            enableCallBackButton(state);
          });
        }
      };

  /**
   * Service connection to the {@link AccessionService}.
   */
  private final ServiceConnection mSipServiceConnection
    = new ServiceConnection()
      {
        // The field is cleared after unregistering so that onDestroy does not unregister the
        // listener a second time.
        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
          sLog.d("SipService unbound");
          if (mSipRegistrationInterface != null)
          {
            mSipRegistrationInterface
              .unregisterRegListener(mRegistrationStateListener);
            mSipRegistrationInterface = null;
          }
        }

        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder binder)
        {
          sLog.d("SipService bound");

          // This cast requires the binder returned by AccessionService to implement
          // LocalBinderInterface.
          LocalBinderInterface localBinderInterface
            = (LocalBinderInterface)binder;
          mSipRegistrationInterface = localBinderInterface.getSipRegistrationInterface();
          mSipRegistrationInterface
            .registerRegListener(mRegistrationStateListener);
        }
      };

  /**
   * Activity launched after a call if there were certain events during the call
   * indicating a problem with call quality.
   */
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Don't allow landscape view.
    OrientationUtils.maybeForcePortrait(this);

    mCallHelper = new CallHelper(this, mailboxId);

    this.setContentView(R.layout.call_quality);

    Intent intent = getIntent();

    // Get the problem cause and remote number from the intent.
    QualityProblem problem = (QualityProblem)intent.getSerializableExtra(QUALITY_PROBLEM_EXTRA);
    // With no extra the call counts as having had audio, which hides the call back button.
    boolean hadAudio = intent.getBooleanExtra(HAD_AUDIO_AT_CALL_END_EXTRA, true);
    mNumberToCallBack = intent.getStringExtra(REMOTE_NUMBER_EXTRA);
    String cid = AnalyticsUtils.getLatestSipCallId(this);
    // The launching intent must carry QUALITY_PROBLEM_EXTRA, because problem is dereferenced here
    // and below without a null check.
    AnalyticsAgent.logEvent("Call quality", "Problem", problem.name(), "cid", cid);

    TextView text = (TextView)findViewById(R.id.problem_description);
    text.setText(problem.getText(this));
    ImageView image = (ImageView)findViewById(R.id.problem_graphic);
    image.setImageResource(problem.getGraphicResID());

    mCallBackButton = (ImageView)findViewById(R.id.call_back_button);
    mCallBackButtonText = (TextView)findViewById(R.id.call_back_button_text);
    // Work out whether we should show the call back button. If the call had
    // no audio by the time it ended, and we have a number to call back on,
    // then show it, otherwise hide it.
    boolean hide = (hadAudio || Strings.isEmpty(mNumberToCallBack));
    mCallBackButton.setVisibility(hide ? View.GONE : View.VISIBLE);
    mCallBackButtonText.setVisibility(hide ? View.GONE : View.VISIBLE);

    // Check the latest registration state - if we are currently registered,
    // we can enable the call back button.
    SoftphoneStatusIntent latestSoftphoneStatus =
        SoftphoneStatusIntent.get();
    SoftphoneStatusIntent.SoftphoneStatusMailbox softphoneStatusMailbox =
        (SoftphoneStatusIntent.SoftphoneStatusMailbox)latestSoftphoneStatus.triggered(this);

    // With no mailbox status the button keeps its layout state until the registration listener
    // first reports.
    if (softphoneStatusMailbox != null)
    {
      RegistrationStateListener.RegistrationState registrationState = softphoneStatusMailbox.getState();
      enableCallBackButton(registrationState);
    }

    // Bind to SIP service
    Intent serviceIntent = new Intent(this, AccessionService.class);
    // BIND_AUTO_CREATE starts the service if needed. The matching unbindService is in onDestroy.
    bindService(serviceIntent, mSipServiceConnection, Context.BIND_AUTO_CREATE);
  }

  private void finishActivity()
  {
    finish();
  }

  protected void onDestroy()
  {
    // Unregister the registration state listener.
    if (mSipRegistrationInterface != null)
    {
      mSipRegistrationInterface.unregisterRegListener(mRegistrationStateListener);
    }

    unbindService(mSipServiceConnection);

    super.onDestroy();
  }

  // General UI functions
  // // // // // // // // // // // // // //

  public void onCallBackButtonPressed(final View view)
  {
    sLog.user("Clicked to call back ", mNumberToCallBack);
    if (mTimer != null)
    {
      mTimer.removeCallbacks(mTimerRunnable);
    }
    mCallHelper.startCall(mNumberToCallBack, null, ANALYTICS_CALLING_AREA, false);
  }

  /**
   * Called when the close button is pressed - close the dialog.
   */
  public void onCloseButtonPressed(final View view)
  {
    sLog.user("Pressed close button - finishing");
    if (mTimer != null)
    {
      mTimer.removeCallbacks(mTimerRunnable);
    }
    finish();
    // This sets the exit animation for the finish just requested, so it must follow finish().
    overridePendingTransition(us.zoom.androidlib.R.anim.zm_fade_in,
                              us.zoom.androidlib.R.anim.zm_slide_out_bottom);
  }

  /**
   * Change the button that is on offer depending on whether we believe we can
   * call the remote number back.
   */
  private void enableCallBackButton(RegistrationStateListener.RegistrationState state)
  {
    // A null or any non-ACTIVE state gives false, so the button falls back to closing the screen.
    boolean isActive = RegistrationStateListener.RegistrationState.ACTIVE.equals(state);

    mCallBackButton.setImageResource(isActive ? R.drawable.call_answer : R.drawable.call_reject);
    mCallBackButtonText.setText(isActive ? R.string.call_quality_call_back : R.string.close_button_text);

    if (isActive)
    {
      // The same view switches between calling back and closing, and its image and label are kept
      // in step with the click action.
      mCallBackButton.setOnClickListener(this::onCallBackButtonPressed);
    }
    else
    {
      mCallBackButton.setOnClickListener(this::onCloseButtonPressed);
    }
  }

  // Log analysis
  // // // // // // // // // // // // // //

  /**
   * Go through the events HashSet to return the relevant
   * {@link QualityProblem} - or null if nothing of note happened during the call.
   */
  public static QualityProblem
    getQualityProblem(final HashSet<CallEvent> events)
  {
    // Returns null when events is null or empty, or when no problem matches.
    QualityProblem qualityProblem = null;

    QualityProblem[] problems = QualityProblem.values();

    if ((events != null) && (!events.isEmpty()))
    {
      sLog.d("Got some events");

      // The loop stops at the first match, so the enum's declaration order decides which problem
      // is reported. For example, a call with both LOST_WIFI_CONNECTION and POOR_QUALITY_ON_WIFI
      // reports LOST_WIFI.
      for (int ii = 0;
           ((qualityProblem == null) && (ii < problems.length)); ii++)
      {
        QualityProblem problem = problems[ii];
        if (problem.hitProblem(events))
        {
          sLog.d("Hit problem: ", problem);
          qualityProblem = problem;
        }
      }
    }

    if (qualityProblem == null)
    {
      sLog.i("No quality problems detected during call");
    }
    else
    {
      sLog.i("Highest importance quality problem detected was ",
                        qualityProblem);
    }

    return qualityProblem;
  }

  /**
   * Enum of problem causes. The order is from highest importance to least
   * importance: {@link CallQualityActivity#getQualityProblem} returns the
   * first problem in this order that was hit.
   */
  public enum QualityProblem
  {
    /**
     * Declaration order is priority order. Moving or inserting a constant changes which problem
     * getQualityProblem returns.
     */
    CHANGED_ACCESS_POINT(R.string.call_quality_changed_wifi_access_points,
                            R.drawable.qoe_switchaps,
                            CallEvent.CHANGED_WIFI_ACCESS_POINT),
    CHANGED_NETWORK(R.string.call_quality_moved_networks,
                            R.drawable.qoe_switchnetworks,
                            CallEvent.MOVED_NETWORKS),
    LOST_WIFI(R.string.call_quality_lost_network_wifi,
                            R.drawable.qoe_symbol,
                            CallEvent.LOST_WIFI_CONNECTION),
    LOST_3G(R.string.call_quality_lost_network_3g,
                            R.drawable.qoe_lostdata,
                            CallEvent.LOST_3G_CONNECTION),
    CALL_DROPPED_AUDIO_OUTAGE(R.string.call_quality_lost_audio_long_term,
                            R.drawable.qoe_noaudio,
                            CallEvent.NO_PACKETS_RECEIVED_LONG_TERM),
    GAP_IN_AUDIO(R.string.call_quality_lost_audio_short_term,
                            R.drawable.qoe_noaudio,
                            CallEvent.NO_PACKETS_RECEIVED_SHORT_TERM),
    POOR_QUALITY_WIFI(R.string.call_quality_poor_network_quality_wifi,
                            R.drawable.qoe_packetloss,
                            CallEvent.POOR_QUALITY_ON_WIFI),
    POOR_QUALITY_3G(R.string.call_quality_poor_network_quality_3g,
                            R.drawable.qoe_packetloss,
                            CallEvent.POOR_QUALITY_ON_3G),
    /**
     * The remote variants reuse the local text but show a different graphic.
     */
    POOR_QUALITY_WIFI_REMOTE(R.string.call_quality_poor_network_quality_wifi,
                            R.drawable.qoe_packetloss_uplink,
                            CallEvent.POOR_QUALITY_ON_WIFI_REMOTE),
    POOR_QUALITY_3G_REMOTE(R.string.call_quality_poor_network_quality_3g,
                            R.drawable.qoe_packetloss_uplink,
                            CallEvent.POOR_QUALITY_ON_3G_REMOTE),
    CPU_BOUND(R.string.call_quality_cpu_bound,
                            R.drawable.qoe_cpubound,
                            CallEvent.CPU_BOUND)
    {
      // CPU_BOUND shows its text resource, formatted with the branded name.
      @Override
      String getText(final Context context)
      {
        return context.getString(getTextResId(),
                                 KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).getName());
      }
    };

    private final int mTextResId;
    private final int mGraphicResId;
    private final CallEvent[] mCallEvents;

    QualityProblem(final int textResId,
                   final int graphicsResId,
                   final CallEvent ... callEvents)
    {
      mTextResId = textResId;
      mGraphicResId = graphicsResId;
      // Every listed event must be present for hitProblem to match. Each constant currently lists
      // exactly one.
      mCallEvents = callEvents;
    }

    String getText(final Context context)
    {
      return context.getString(mTextResId);
    }

    int getTextResId()
    {
      return mTextResId;
    }

    int getGraphicResID()
    {
      return mGraphicResId;
    }

    /**
     * The problem is hit only if every one of its events occurred.
     */
    boolean hitProblem(final HashSet<CallEvent> events)
    {
      // With no required events the loop never runs and the result stays false, so an empty event
      // list never matches.
      boolean hitProblem = false;

      for (CallEvent requiredEvent : mCallEvents)
      {
        // If the events don't contain one of the required events
        if (!events.contains(requiredEvent))
        {
          hitProblem = false;
          break;
        }

        // The events contained this required event.
        hitProblem = true;
      }

      return hitProblem;
    }
  }
}
