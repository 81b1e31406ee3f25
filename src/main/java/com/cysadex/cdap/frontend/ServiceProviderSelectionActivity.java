package com.cysadex.cdap.frontend;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cdap.CDAPThread;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.ServiceProviderDetails;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.AccessionMeetingSdk;
import com.cysadex.network.Network;
import com.cysadex.settings.frontend.AboutActivity;
import com.cysadex.util.Strings;

import java.util.HashMap;

public class ServiceProviderSelectionActivity extends StartLoginActivity
{
  private static final String CDAP_DEV_HIDDEN_STRING = "CDAP DEV";

  private static final Logger sLog = new Logger(ServiceProviderSelectionActivity.class);

  /**
   * This flag is static, so it is shared by every instance and outlives activity recreation. It is
   * true from showLoadingDialog until hideLoadingDialog runs. While true, onCreate, onResume and
   * NetworkReceiver skip starting another list request.
   */
  private static boolean mRetrievingBranding = false;

  private boolean mIsRotated;

  private NetworkReceiver mNetworkReceiver;

  private HashMap<String, ServiceProviderDetails> mServiceProviderDetailsMap =
    new HashMap<String, ServiceProviderDetails>();

  ListView mSelectionListView;
  TextView mNoConnectionText;

  @BindView(R.id.service_provider_selection_toolbar) Toolbar toolbar;
  @BindView(R.id.service_provider_selection_toolbar_back) ImageView buttonBack;
  @BindView(R.id.contacts_search_layout) LinearLayout searchToolbar;
  @BindView(R.id.contacts_search) EditText mSelectionEditText;

  public static Intent createIntent(Context ctx)
  {
    return new Intent(ctx, ServiceProviderSelectionActivity.class);
  }

  public ServiceProviderSelectionActivity()
  {
    super(Type.CHOOSE_PROVIDER);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.serviceproviderselection);
    ButterKnife.bind(this);

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    // The toolbar back arrow behaves exactly like the system Back key.
    buttonBack.setOnClickListener(v -> onBackPressed());

    OrientationUtils.maybeForcePortrait(this);

    // A non-null bundle means the activity is being recreated. It is used to avoid showing the
    // no-network toast a second time.
    mIsRotated = (savedInstanceState != null);

    AnalyticsAgent.logEvent("CDAP opened selection");

    // Register to receive a broadcast when a CDAP request completes and be notified
    // if it succeeded or if it failed and what the failure was
    mCdapResultReceiver.register(this);

    mNoConnectionText = (TextView)findViewById(R.id.NoNetworkConnection);
    mSelectionListView = (ListView)findViewById(R.id.SelectionListView);
    mSelectionListView.setBackgroundColor(getResources().getColor(R.color.LIST_BKG_COLOR));
    mSelectionListView.setEmptyView(findViewById(R.id.no_service_providers_text));

    mSelectionEditText.addTextChangedListener(new TextWatcher()
    {
      /**
       * When the text is examined, if it matches the hidden string then configure
       * the app to use the CDAP dev server, otherwise, filter the service providers
       */
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        String subString = s.toString().trim();

        // Matching is case-insensitive and ignores surrounding whitespace, so " cdap dev " also
        // switches servers.
        if ((!Strings.isEmpty(subString)) && (CDAP_DEV_HIDDEN_STRING.equalsIgnoreCase(subString)))
        {
          // Entered the hidden string that tells the client to use the CDAP dev
          // server rather than the default CDAP server.
          sLog.user("Entered hidden string for dev CDAP server");

          // Change the CDAP server URL to be the dev instance
          Constants.putBoolean(ServiceProviderSelectionActivity.this, "com.cysadex.cp.Gamma.UseDevCdap", true);

          // Start a new activity and kill this one to force CDAP to be read again
          Intent intent = new Intent(ServiceProviderSelectionActivity.this,
                                     ServiceProviderSelectionActivity.class);
          startActivity(intent);
          // Finishing here ensures only the new instance, which reads the stored setting afresh,
          // stays on screen.
          ServiceProviderSelectionActivity.this.finish();
        }
        else
        {
          // This was a normal search, filter the list as directed.
          sLog.d("Entered ", s, " in search");

          // The adapter is rebuilt from the full map on every change. The same call with "" is
          // what shows the complete list elsewhere.
          mSelectionListView.setAdapter(new ArrayAdapter<String>(
                                       ServiceProviderSelectionActivity.this,
                                       R.layout.serviceproviderlistrow,
                                       ServiceProviderDetails.getPrefixMatches(subString, mServiceProviderDetailsMap)));
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      public void afterTextChanged(Editable s) { }
    });

    /*
     * Whenever an item in the list is clicked - set it going.
     */
    mSelectionListView.setOnItemClickListener((parent, v, position, id) ->
      handleProviderSelected(parent.getItemAtPosition(position).toString()) );

    // Check if we have previously got the details of all the service providers.
    Object savedData = getLastCustomNonConfigurationInstance();

    if (savedData != null)
    {
      sLog.d("Stored data from previous instance");
      // This cast holds because onRetainCustomNonConfigurationInstance only ever returns
      // ServiceProviderSelectionConfig.
      ServiceProviderSelectionConfig serviceProviderConfig = (ServiceProviderSelectionConfig)savedData;
      mServiceProviderDetailsMap = serviceProviderConfig.mStoredServiceProviderDetailsMap;
      // This restores the in-flight flag, so a request started before rotation is not sent again
      // below.
      mRetrievingBranding = serviceProviderConfig.mStoredRetrievingBranding;
    }

    // Now available - get them if we haven't previously got them
    if ((mServiceProviderDetailsMap.isEmpty()) && (!mRetrievingBranding))
    {
      retrieveCdapList();
    }
    else
    {
      //If we have the details, just show the list.
      sLog.d("Have stored service provider details");
      mSelectionListView.setAdapter(new ArrayAdapter<String>(
                                   this,
                                   R.layout.serviceproviderlistrow,
                                   ServiceProviderDetails.getPrefixMatches("", mServiceProviderDetailsMap)));
    }
  }

  /**
   * Carries the fetched list and the in-flight flag across a configuration change, so rotating
   * does not refetch.
   */
  private static class ServiceProviderSelectionConfig
  {
    private final HashMap<String, ServiceProviderDetails> mStoredServiceProviderDetailsMap;

    // Whether we are in the middle of retrieving the branding for the currently selected
    // service provider.
    private final boolean mStoredRetrievingBranding;

    private ServiceProviderSelectionConfig(HashMap<String, ServiceProviderDetails> serviceProviderDetails)
    {
      mStoredServiceProviderDetailsMap = serviceProviderDetails;
      // This captures the static flag's value at retain time. The map is stored by reference, not
      // copied.
      mStoredRetrievingBranding = mRetrievingBranding;
    }
  }

  @Override
  protected void allPermissionsGranted()
  {
    // We are on the service provider selection page.  There's no feature for which we
    // need permissions at this point.
  }

  @Override
  protected void updateButtonsClickableStatus(Boolean updateTip)
  {
    // We are on the service provider selection page.  The only button we have is
    // for going back, and that shouldn't be disabled.
  }

  private void handleProviderSelected(String provider)
  {
    sLog.user("Selected a service provider: ", provider);

    // The selected string is used as a map key. Every string shown in the list must be a key of
    // mServiceProviderDetailsMap, or get() returns null and getId() throws.
    Constants.putString(this,
                        "com.cysadex.cp.Gamma.ServiceProviderID",
                        mServiceProviderDetailsMap.get(provider).getId());

    // Ensure that if there was an old branding revision on disk, we don't use
    // it now that we've changed account.
    Constants.remove(this, "com.cysadex.cp.Gamma.BrandingRevision");

    // Display "Loading..." while retrieving the service provider details.
    showLoadingDialog();
    // mRetrievingBranding was set true by showLoadingDialog above. The result broadcast clears it
    // via hideLoadingDialog.
    mCDAPRetrieval.retrieveServiceProviderBranding(null);
    AnalyticsAgent.logEvent("CDAP selected provider", "Provider", provider);
  }

  @Override
  public void onBackPressed()
  {
    sLog.user("Clicked 'Back'");
    super.onBackPressed();
  }

  /**
   * Menu to allow user to search through the list of provider services.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.d("Creating menu bar");
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.choose_carrier_menu, menu);
    return true;
  }

  /**
   * If the search item is selected, configure the UI to allow search
   * Else select the about screen to be displayed
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Search and About are handled here. Any other item is passed to the superclass, which decides
    // the returned value.
    boolean handled = true;

    switch (item.getItemId())
    {
      // On selection of the search menu, bring up search
      case R.id.menu_search:
        sLog.user("Menu option for about menu pressed");

        // Setup the toolbar_layout to show the search, hiding the normal toolbar
        toolbar.setVisibility(View.INVISIBLE);
        searchToolbar.setVisibility(View.VISIBLE);

        mSelectionEditText.setHint(R.string.choose_carrier_toolbar_hint);

        mSelectionEditText.requestFocus();
        InputMethodManager inputMgr =
          (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(mSelectionEditText, InputMethodManager.SHOW_IMPLICIT);
        break;

      case R.id.prelogin_menu_about:
        sLog.user("Menu option for about menu pressed");
        startActivity(new Intent(this, AboutActivity.class));
        break;

      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * When back is pressed, revert to the normal toolbar and display the list of provider services
   */
  @OnClick(R.id.contacts_search_back)
  public void onSearchToolbarBackPressed()
  {
    // Reconfigure the toolbar layout for normal display
    toolbar.setVisibility(View.VISIBLE);
    searchToolbar.setVisibility(View.GONE);

    // Hide the on-screen keyboard
    InputMethodManager inputMgr =
      (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMgr.hideSoftInputFromWindow(mSelectionEditText.getWindowToken(), 0);

    // Clear search background
    mSelectionEditText.setText("");
  }

  /**
   * If CDAP Retrieve list succeeded, configure the activity to display that list
   */
  private void onCDAPListSuccess()
  {
    sLog.i("Successfully got CDAP service provider list");

    // Once the list has arrived, connectivity changes no longer matter. The field is nulled so
    // onDestroy does not unregister it a second time, since unregisterReceiver throws
    // IllegalArgumentException for a receiver that is not registered.
    if (mNetworkReceiver != null)
    {
      this.unregisterReceiver(mNetworkReceiver);
      mNetworkReceiver = null;
    }

    // Now display the list
    mSelectionListView.setAdapter(new ArrayAdapter<String>(
                                 this,
                                 R.layout.serviceproviderlistrow,
                                 ServiceProviderDetails.getPrefixMatches("", mServiceProviderDetailsMap)));
  }

  /**
   * If there is no network connection, show the no-connection text and wait for one.
   * Else the server can't be contacted so display a fatal warning
   */
  private void onCDAPConnectionError()
  {
    sLog.d("Display CDAP connection error warning");

    NetworkInfo netInfo = Network.getInstance(this).getActiveNetworkInfo();

    // A null NetworkInfo means there is no active network at all.
    if ((netInfo == null) || !netInfo.isConnected())
    {
      sLog.d("No network available");

      mSelectionListView.setVisibility(View.GONE);
      mNoConnectionText.setVisibility(View.VISIBLE);

      // Display a warning that there is no network.  But don't
      // do this if we've rotated and thus come back in to this
      // function - or we will result in multiple warnings being
      // put up.
      if (!mIsRotated)
      {
        ToastDisplayer toast = new ToastDisplayer(this);
        toast.showToast(R.string.error_cdap_no_network_connection, Toast.LENGTH_LONG);
      }

      // Register only once. Repeated connection errors must not stack receivers, because only one
      // reference is kept to unregister.
      if (mNetworkReceiver == null)
      {
        // Register to receive notifications when we're woken back up
        // to be told that we now have network connectivity, and if
        // we do, fetch the service provider list
        mNetworkReceiver = new NetworkReceiver();
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      }
    }
    else
    {
      sLog.d("Unable to contact CDAP server");
      // A network is up but the server could not be reached. The dialog ends this activity whether
      // the user presses OK or cancels.
      displayFatalWarning(R.string.ERROR_SERVER_ERROR,
                          R.string.error_cdap_server_connection,
                          "Server problem");
    }
  }

  /**
   * Configure a warning for CDAP that is a JSON error
   */
  private void displayCDAPJSONErrorWarning()
  {
    sLog.d("Displaying CDAP JSON error warning");

    displayFatalWarning(R.string.ERROR_SERVER_ERROR,
                        R.string.error_cdap_server_coding_error,
                        "JSON problem");
  }

  /**
   * Configure a warning for CDAP that is a Server error
   */
  private void displayCDAPServerErrorWarning()
  {
    sLog.d("Displaying CDAP server error warning");

    displayFatalWarning(R.string.ERROR_SERVER_ERROR,
                        R.string.error_cdap_server_error,
                        "Server problem");
  }

  /**
   * Configure a warning for CDAP that is a disk write error
   */
  private void displayCDAPDiskWriteErrorWarning()
  {
    sLog.d("Displaying CDAP disk write error warning");

    displayFatalWarning(R.string.ERROR_DISK_ERROR,
                        R.string.error_cdap_disk_write_error,
                        "Write to disk failed");
  }

  /**
   * Configure a warning for CDAP that is an unexpected error
   */
  private void displayCDAPUnexpectedErrorWarning()
  {
    sLog.d("Displaying CDAP unexpected error warning");

    displayFatalWarning(R.string.ERROR_SERVER_ERROR,
                        R.string.error_cdap_unexpected_error,
                        "Unexpected error");
  }

  /**
   * Finish this activity by showing the next activity
   */
  private void onCDAPBrandingSuccess()
  {
    sLog.d("Successfully retrieved service provider branding");

    AccessionMeetingSdk.getInstance().initialize(this);
    launchNextActivity();
  }

  /**
   * If login fails and the user has logged in before, finish this activity
   */
  @Override
  protected void onLoginFailed(boolean cancelled)
  {
    sLog.i("Login ", ((cancelled) ? "cancelled" : "failed"));

    // A user who has never logged in stays here to choose a provider again. Otherwise the activity
    // closes.
    if (Constants.getBoolean(this, "com.cysadex.cp.Gamma.HasLoggedIn", false))
    {
      finish();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // If we don't have the details of all service providers, and we aren't
    // in the process of getting them, but the user has now come back to this
    // screen (either because they have just backed out of a dialog for a
    // different activity or because they've rotated or pressed home and come
    // back in again), get them.
    if ((mServiceProviderDetailsMap.isEmpty()) && (!mRetrievingBranding))
    {
      retrieveCdapList();
    }

    // we've just been shown the service providers so clear the timestamp
    // from the CDAP get - this is used to see if CDAP may be updated.
    Constants.remove(this, "com.cysadex.cp.Gamma.LastCDAPUpdateTime");
  }

  /**
   * Configure the UI to support rotation
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    return new ServiceProviderSelectionConfig(mServiceProviderDetailsMap);
  }

  /**
   * Broadcast receiver which receives the result of a CDAP request and launches
   * the relevant local method.
   */
  private final AccessionLocalBroadcastReceiver mCdapResultReceiver =
      new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.CdapRequestComplete")
  {
    public void onReceive(Context context, Intent intent)
    {
      // The result arrives as an enum ordinal, so the sender and this receiver must agree on the
      // order of CDAPResults. A missing extra falls back to CDAP_UNEXPECTED_ERROR. An ordinal
      // outside the enum's range throws ArrayIndexOutOfBoundsException.
      CDAPThread.CDAPResults result = CDAPThread.CDAPResults.values()[intent.getIntExtra("com.cysadex.cp.Gamma.CdapResult",
                                                                   CDAPThread.CDAPResults.CDAP_UNEXPECTED_ERROR.ordinal())];

      sLog.i("Received CDAP result: ", result);

      // Regardless of the result, hide the loading dialog
      hideLoadingDialog();

      // Only the connection-error cases keep the user on this screen. The other error cases end in
      // a dialog that finishes the activity.
      switch (result)
      {
        case CDAP_UNKNOWN_HOST:
          // No network connection is available or the hostname is bad.  Both these
          // situations allow us to stay at this screen.
          onCDAPConnectionError();
          break;

        case CDAP_CONNECTION_ERROR:
          // The server is not contactable or isn't running.
          onCDAPConnectionError();
          break;

        case CDAP_JSON_ERROR:
          // Got a reply from CDAP, but unable to parse it
          displayCDAPJSONErrorWarning();
          break;

        case CDAP_SERVER_ERROR:
          // Got a reply from CDAP, but it was an error
          displayCDAPServerErrorWarning();
          break;

        case CDAP_DISK_WRITE_ERROR:
          displayCDAPDiskWriteErrorWarning();
          break;

        case CDAP_LIST_SUCCESS:
          // The extra must be a HashMap keyed by the strings shown in the list, since those
          // strings are later used for lookup.
          mServiceProviderDetailsMap =
            (HashMap<String, ServiceProviderDetails>)intent.getSerializableExtra("com.cysadex.cp.Gamma.CdapList");
          onCDAPListSuccess();
          break;

        case CDAP_BRANDING_SUCCESS:
          onCDAPBrandingSuccess();
          break;

        case CDAP_UNEXPECTED_ERROR:
        default:
          // Unexpected (and unknown) error
          displayCDAPUnexpectedErrorWarning();
          break;
      }
    }
  };

  /**
   * Retrieve the list of service providers.
   */
  private void retrieveCdapList()
  {
    sLog.i("No service provider details - get list");
    showLoadingDialog();
    mRetrievingBranding = true;
    mCDAPRetrieval.retrieveServiceProviderList();
  }

  /**
   * Display a fatal warning and log it for analytics.
   *
   * @param title the title for warning dialog
   * @param text the text for warning dialog
   * @param analyticsFailureReason failure reason when logging failure to analytics
   */
  private void displayFatalWarning(int title, int text, String analyticsFailureReason)
  {
    AnalyticsAgent.logEvent("CDAP failed to get data", "Failure", analyticsFailureReason);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(text)
      .setCancelable(true)
      .setIcon(R.drawable.alert_dialog_icon)
      .setNeutralButton(R.string.global_OK,
                        (DialogInterface dialog, int id) ->
                         {
                           sLog.user("Pressed OK button");
                           finish();
                         });
    builder.setOnCancelListener((DialogInterface dialog) ->
                                {
                                  sLog.user("Pressed back button");
                                  finish();
                                });
    AlertDialog alert = builder.create();
    alert.setTitle(title);

    alert.show();
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Any return from the next activity, whatever its result code, closes this one.
    super.onActivityResult(requestCode, resultCode, intent);

    // Having returned from the next activity, we don't want to stay here, so finish.
    finish();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Hiding the dialog here also clears mRetrievingBranding. So if the list is still empty, the
    // next onResume starts a fresh list request even if one was already in flight.
    hideLoadingDialog();
  }

  @Override
  protected void onDestroy()
  {
    // Unregister receivers
    mCdapResultReceiver.unregister(this);

    if (mNetworkReceiver != null)
    {
      unregisterReceiver(mNetworkReceiver);
      mNetworkReceiver = null;
    }

    super.onDestroy();
  }

  class NetworkReceiver extends BroadcastReceiver
  {
    public void onReceive(Context act, Intent intent)
    {
      String action = intent.getAction();

      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
      {
        sLog.i("CONNECTIVITY_ACTION intent received");

        boolean noConnectivity = intent
          .getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        // A missing extra counts as connected.
        if (!noConnectivity)
        {
          mNoConnectionText.setVisibility(View.GONE);
          mSelectionListView.setVisibility(View.VISIBLE);

          // The same guard as onCreate and onResume, so a reconnect during a request does not
          // start a duplicate one.
          if ((mServiceProviderDetailsMap.isEmpty()) && (!mRetrievingBranding))
          {
            // if we have a network connection again and we haven't yet received the
            // service provider list, then restart the process off
            sLog.i("Have network connection - get CDAP list");
            retrieveCdapList();
          }
        }
      }
    }
  }

  /**
   * Grey out the ListView and the EditText to prevent users from clicking on items or entering text
   * a second time while retrieving service provider details
   *
   * @param lock Disables the list and the search text if true. If it is false, will enable the
   *             normal UI for this activity.
   */
  private void lockUI(boolean lock)
  {
    // true disables both the search box and the list, and false re-enables them.
    boolean state = !lock;
    mSelectionEditText.setEnabled(state);
    mSelectionListView.setEnabled(state);
  }

  /**
   * Shows a "Loading..." dialog.  Disables widgets so user cannot do anything while
   * the retrieve completes
   */
  private void showLoadingDialog()
  {
    sLog.d("Show loading dialog");
    mRetrievingBranding = true;
    lockUI(true);
    // The same dialog id must be passed to removeDialog in hideLoadingDialog.
    showDialog(20);
  }

  /**
   * Hides any current "Loading..." dialog.  Re-enables widgets so the user can use the UI.
   */
  private void hideLoadingDialog()
  {
    sLog.d("Hide loading dialog");
    // Clearing the flag lets onResume or NetworkReceiver start a new list request if the list is
    // still empty.
    mRetrievingBranding = false;
    lockUI(false);
    removeDialog(20);
  }


}
