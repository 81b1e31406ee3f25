package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.callmanager.ICMHolder;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.callmanager.SimpleICM.NotSimpleICMProfile;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.notifications.NetworkStatusIntent;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the ICM profiles sorted by name and then id, and makes a tapped profile active. After each
 * refresh, and after a refused change, the checked row is set back to the active profile.
 */
public class ICMFragment extends XCMFragment implements AdapterView.OnItemClickListener
{
  private static final Logger sLog = new Logger(ICMFragment.class);

  @BindView(R.id.icm_toolbar)
  public Toolbar icmToolbar;

  // Save the details of all the profiles (in the same order as the list
  // items returned by mAdapter) so that we can go either from list position
  // to profile or profile to list position.
  private SimpleICM.NotSimpleICMProfile[] mProfiles =
    new SimpleICM.NotSimpleICMProfile[0];

  // We keep an "adapter", which sits behind the ListView and
  // works in terms of items in the list.  The index for an item
  // in the list corresponds to the index in mProfiles of the
  // array of items.
  private ICMAdapter mAdapter;
  private ListView mListView;
  private AccessionLocalBroadcastReceiver mICMDataUpdateReceiver;
  private View mView;

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.icm_fragment, container, false);
    ButterKnife.bind(this, mView);
    setupToolbar();
    return mView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    mListView = (ListView)view.findViewById(android.R.id.list);
    mListView.setEmptyView(view.findViewById(android.R.id.empty));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    mListView.setOnItemClickListener(this);
    mAdapter = new ICMAdapter(getActivity());
    mListView.setAdapter(mAdapter);
  }

  /**
   * The receiver is nulled after unregistering so a later pause doesn't unregister it twice.
   * Refreshes arrive only between onResume and onPause.
   */
  @Override
  public void onPause()
  {
    if (mICMDataUpdateReceiver != null)
    {
      mICMDataUpdateReceiver.unregister(getActivity());
      mICMDataUpdateReceiver = null;
    }

    super.onPause();
  }

  /**
   * If no ICM data is loaded yet, this returns early and the list keeps what it showed before. A
   * later CALL_MANAGER_CHANGED broadcast calls this again.
   */
  private void setupScreen(boolean scrollTo)
  {
    SimpleICM icm = ICMHolder.getInstance().get();
    if (icm == null)
    {
      // The data has not been loaded yet (or is being refreshed).
      return;
    }

    mProfiles = icm.getProfiles();
    // Sorting by name and then id keeps profiles with the same name in a fixed order across
    // refreshes. The result is stored back in mProfiles, so list positions keep indexing
    // mProfiles.
    Arrays.sort(mProfiles, new Comparator<NotSimpleICMProfile>()
    {
      public int compare(NotSimpleICMProfile profile1, NotSimpleICMProfile profile2)
      {
        int comparison = 0;

        // Compare by profile name first.
        comparison = profile1.getName().compareTo(profile2.getName());

        if (comparison == 0)
        {
          // Same name, so fall back to comparing the ids.
          comparison = profile1.getId().compareTo(profile2.getId());
        }

        return comparison;
      }
    });

    // This must run after the sort, because the index is a position in the sorted mProfiles.
    int checked = getActiveIndex(icm);

    mAdapter.setArray(mProfiles);
    mListView.setItemChecked(checked, true);

    if (scrollTo)
    {
      // Only onResume passes true, so a broadcast refresh doesn't scroll the list while the user
      // is on it.
      mListView.smoothScrollToPosition(checked);
    }

    sLog.i("set checked to ", checked, " checked now ", mListView.getCheckedItemPosition());
  }

  /**
   * Returns the position of the active profile in mProfiles. If nothing matches, or mProfiles is
   * empty, it returns 0, so row 0 is checked.
   */
  private int getActiveIndex(SimpleICM icm)
  {
    NotSimpleICMProfile activeProfile = icm.getActiveProfile();

    int index = 0, found = 0;
    for (NotSimpleICMProfile p : mProfiles)
    {
      if (p.equals(activeProfile))
      {
        found = index;
        break;
      }
      index++;
    }
    return found;
  }

  @Override public void onResume()
  {
    super.onResume();

    // A refresh from this broadcast never scrolls; only the first setupScreen call from onResume
    // does.
    mICMDataUpdateReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED")
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        setupScreen(false);
      }
    };
    mICMDataUpdateReceiver.register(getActivity());

    setupScreen(true);
  }

  @Override
  /**
   * Act on tap of an item in the list of ICM profiles.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The profile is taken from the list's checked position, which indexes mProfiles in adapter
    // order.
    int checked = mListView.getCheckedItemPosition();

    NotSimpleICMProfile newProfile = mProfiles[checked];

    sLog.user("Selected ", newProfile);

    SimpleICM icm = ICMHolder.getInstance().get();
    if (icm == null)
    {
      // The data has not been loaded yet (or is being refreshed).
      sLog.e("no simple ICM instance");
    }
    else
    {
      int errorString = R.string.error_toast_preamble_update;

      // Check whether this is a possible action.  If it isn't then stop here
      // and undo the action on the UI
      boolean actionCanComplete =
        mLoggedInHelper.checkEasActionCanComplete(errorString);

      // Check if this action depends on the network being available
      if (actionCanComplete)
      {
        NetworkStatusIntent intent_check_status = NetworkStatusIntent.get();

        // A non-null result means the network check for this mailbox failed, so a toast is shown
        // and the change is refused.
        if (intent_check_status.triggered(getActivity(), mMailboxId) != null)
        {
          actionCanComplete = false;
          (new ToastDisplayer(getActivity())).showToast(errorString,
                                                        R.string.ERROR_NETWORK_ERROR,
                                                        0,
                                                        0,
                                                        Toast.LENGTH_LONG);
        }
      }

      if (actionCanComplete)
      {
        // The active profile is changed locally first. It is only pushed with sendICM when a call
        // manager interface is connected.
        icm.setActiveProfile(newProfile);
        if (mCallManagerInterface != null)
        {
          sLog.i("Kick ICM");
          mCallManagerInterface.sendICM(mMailboxId);
        }

        AnalyticsAgent.logEvent("ICM change");
      }
      else
      {
        // Make sure the UI reflects the current state.
        sLog.i("action not possible - revert UI");
        // Re-checks the profile that is still active, undoing the check mark the tap moved.
        mListView.setItemChecked(getActiveIndex(icm), true);
      }
    }
  }

  /**
   * Return the name of the ICM tab.
   */
  @Override
  protected String getAnalyticsTabName()
  {
    return TabEnum.ICM.toString();
  }

  /**
   * Setup the toolbar that exists programmatically
   */
  private void setupToolbar()
  {
    // Replace the action bar
    ((AppCompatActivity)getActivity()).setSupportActionBar(icmToolbar);
    icmToolbar.setTitle(getString(R.string.call_manager_toolbar_title));
    icmToolbar.setTitleTextAppearance(getActivity(), R.style.toolbar_title);
    icmToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    icmToolbar.setNavigationOnClickListener(
      view -> getActivity().onBackPressed());
  }

  /**
   * An array adapter for displaying arrays
   */
  static class ICMAdapter extends ArrayAdapter<NotSimpleICMProfile>
  {
    // Constructor just passes the context to the ArrayAdapter
    ICMAdapter(Context context)
    {
      // The layout id of -1 is never used, because getView inflates its own row layout.
      super(context, -1);
      this.setNotifyOnChange(false);
    }

    public void setArray(NotSimpleICMProfile[] array)
    {
      // ArrayAdapter.notifyDataSetChanged turns notify-on-change back on, so it is turned off
      // again here. This way each add causes no redraw, and there is one notify after the whole
      // array.
      setNotifyOnChange(false);
      clear();
      for (NotSimpleICMProfile p : array)
      {
        add(p);
      }
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;

      // Recycled rows already have their background, so it is only set when a row is first
      // inflated.
      if (view == null)
      {
        LayoutInflater vi =
          (LayoutInflater)getContext().getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        view.setBackgroundResource(R.drawable.voicemailbgnd_read);
      }

      NotSimpleICMProfile profile = getItem(position);

      // Set the value of the text-view.
      TextView text = (TextView)view.findViewById(android.R.id.text1);
      text.setText(profile.getName());

      return view;
    }
  }
}
