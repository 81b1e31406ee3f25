package com.cysadex.main.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;
import com.cysadex.calllog.frontend.CallLogFragment;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.util.frontend.EmptyOnPageChangeListener;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.InboxListFragment;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Phone tab that holds call log, voicemail and fax pages in a ViewPager. The pages are built only
 * once the service connects.
 */
public class PhoneFragment extends LoggedInFragment
                           implements InboxListFragment.UnreadMessagesCallback {

  @BindView(R.id.fragment_phone_tabs) TabLayout tablayout;
  @BindView(R.id.fragment_phone_view_pager) ViewPager viewPager;

  private Unbinder unbinder;
  private HashSet<Object> mAvailableTabs;
  private InboxListFragment mVoicemailFragment;
  private PhoneFragmentPagerAdapter adapter;

  public static PhoneFragment newInstance() {
    return new PhoneFragment();
  }

  /**
   * Runs after pending layout work. The view may be unbound by then, hence the null check inside.
   */
  public void setItem(int index) {
    viewPager.post(() -> {
      if (viewPager != null) {
        viewPager.setCurrentItem(index);
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_phone, container, false);

    unbinder = ButterKnife.bind(this, view);
    setHasOptionsMenu(true);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // unbind sets tablayout and viewPager to null, which is why other methods check for null.
    unbinder.unbind();
  }

  @Override
  public void onDestroy() {
    mMessageReceiver.unregister(getActivity());

    super.onDestroy();
  }

  /**
   * Method override of {@link ServiceConnection} onServiceConnected
   */
  @Override
  public void onServiceConnected(ComponentName className, IBinder binder) {
    super.onServiceConnected(className, binder);

    // Tabs depend on the service being ready. They are skipped if the fragment is no longer
    // attached.
    if (isAdded()) {
      // The Accession service is now ready. Register and receive messages from it.
      mMessageReceiver.register(getActivity());
      setTabs();
    }
  }

  @Override
  public void setUnreadVoicemails(int unreadCount) {
    // The index is valid only because mAvailableTabs is a LinkedHashSet filled in the same order
    // as the adapter pages.
    int voicemailsIndex = Utils.getIndex(mAvailableTabs, TabEnum.INBOX);

    // Don't do anything if voicemail is not in mAvailableTabs
    if (voicemailsIndex == -1 || tablayout == null) {
      return;
    }

    TabLayout.Tab tab = tablayout.getTabAt(voicemailsIndex);
    if (tab == null) {
      return;
    }

    TextView unreadLabel = tab.getCustomView().findViewById(R.id.unread_indicator);

    // Zero hides the label. Any other count is shown as a number.
    if (unreadCount == 0) {
      unreadLabel.setVisibility(View.GONE);
    } else {
      unreadLabel.setVisibility(View.VISIBLE);
      unreadLabel.setText(String.valueOf(unreadCount));
    }
  }

  private final AccessionLocalBroadcastReceiver mMessageReceiver =
    new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.COS_CHANGED") {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The COS has changed. Reset the set of tabs which are available
        // in case the visibility of any of the tabs needs to change.
        setTabs();
      }
    };

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.phone_fragment_menu, menu);
  }

  /// Pause the voicemail fragment, for example if we leave the Phone tab.
  public void pauseVoicemailFragment() {
    if (mVoicemailFragment != null) {
      mVoicemailFragment.fragmentPaused();
    }
  }

  /// Resume the voicemail fragment, for example if we resume on the Phone tab.
  public void resumeVoicemailFragment() {
    if (mVoicemailFragment != null) {
      mVoicemailFragment.fragmentResumed();
    }
  }

  /**
   * Resumes voicemail silently only when it is the page currently shown.
   */
  public void resumeVoicemailFragmentSilent() {
    if (adapter != null && viewPager != null) {
      Fragment fragment = adapter.getItem(viewPager.getCurrentItem());
      if (fragment != null && fragment == mVoicemailFragment) {
        mVoicemailFragment.fragmentResumedSilent();
      }
    }
  }

  public void clearMissedCalls() {
    if (adapter != null && viewPager != null &&
        adapter.getItem(viewPager.getCurrentItem()) instanceof CallLogFragment) {
      MissedCallIntent.get().clear(mParent, mMailboxId);
    }
  }

  public void refreshCallLogs() {
    if (adapter != null && viewPager != null) {
      Fragment fragment = adapter.getItem(viewPager.getCurrentItem());
      if (fragment instanceof CallLogFragment) {
        CallLogFragment callLogFragment = (CallLogFragment) fragment;
        callLogFragment.refreshCallLogList();
      }
    }
  }

  /**
   * Initialize the view pager with tabs that are configured for use and set up the custom tabs.
   */
  private void setTabs() {
    // Rebuilt from scratch on each call, both on service connect and on a COS change.
    Set<TabEnum> supportedTabs = new HashSet<>();
    mAvailableTabs = new LinkedHashSet<>();

    // Add any tabs to the set of supported tabs if they have all the required features.
    // If you need to add a new tab, make it have a value in TabEnum, then branch on
    // it below and add its supported features to isTabSupported().
    for (TabEnum tab : TabEnum.values()) {
      try {
        if (tab.isTabSupported(mAccountInterface, mMailboxId, mParent)) {
          supportedTabs.add(tab);
        }
      } catch (AccountException ex) {
        // A tab whose support can't be determined is left out.
      }
    }

    // Create the pager adapter.
    ViewPager viewPager = this.viewPager;
    // A new adapter replaces the old one each time.
    adapter = new PhoneFragmentPagerAdapter(getChildFragmentManager());

    // Create the phone tab
    if (supportedTabs.contains(TabEnum.CALLLOG)) {
      Fragment fragment = new CallLogFragment();
      String title = getString(TabEnum.CALLLOG.getTabNameResId());
      adapter.addItem(PhoneFragmentPagerAdapter.PhonePagerItem.create(fragment, title, TabEnum.CALLLOG));
      mAvailableTabs.add(TabEnum.CALLLOG);
    }

    if (supportedTabs.contains(TabEnum.INBOX)) {
      mVoicemailFragment = InboxListFragment.voiceMailFragment(this);
      String title = getString(R.string.voicemail_tab_title);
      adapter.addItem(PhoneFragmentPagerAdapter.PhonePagerItem.create(mVoicemailFragment, title, TabEnum.INBOX));
      mAvailableTabs.add(TabEnum.INBOX);
    }

    if (supportedTabs.contains(TabEnum.FAXES)) {
      Fragment fragment = InboxListFragment.faxFragment();
      String title = getString(R.string.faxes_tab_title);
      adapter.addItem(PhoneFragmentPagerAdapter.PhonePagerItem.create(fragment, title, TabEnum.FAXES));
      mAvailableTabs.add(TabEnum.FAXES);
    }

    // Set the adapter to the view pager.
    if (viewPager == null) {
      return;
    }

    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new EmptyOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Does nothing, not even saving the default tab, while no voicemail fragment exists.
        if (mVoicemailFragment == null) {
          return;
        }
        Fragment fragment = adapter.getItem(position);
        // The selected tab is saved as the default on every page change.
        PrimaryUIManager.saveDefaultTab(getActivity(), adapter.getPhonePagerItem(position).tabEnum());

        if (fragment instanceof InboxListFragment && mVoicemailFragment == fragment) {
          mVoicemailFragment.fragmentResumedSilent();
        } else {
          mVoicemailFragment.fragmentPaused();
        }

        if (fragment instanceof CallLogFragment) {
          MissedCallIntent.get().clear(mParent, mMailboxId);
        }
      }
    });

    // If we only have one tab don't show the larger segmentedTabBar
    if (adapter.getCount() <= 1) {
      tablayout.setVisibility(View.GONE);
    } else {
      tablayout.setVisibility(View.VISIBLE);
      tablayout.setupWithViewPager(viewPager);

      // Setup the custom tabs
      for (int i = 0; i < tablayout.getTabCount(); i++) {
        tablayout.getTabAt(i).setCustomView(R.layout.phone_tab_layout);
      }
    }
  }
}
