/*
 * Adapter that serves phone tabs from an ordered list of PhonePagerItem values. addItem appends,
 * and position i maps to the i-th added item for its fragment and title, while getCount is the
 * list size. An index outside 0 to size-1 makes ArrayList.get throw IndexOutOfBoundsException.
 */
package com.cysadex.main.phone;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.auto.value.AutoValue;
import com.cysadex.global.frontend.TabEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link FragmentPagerAdapter} derivative which provides the fragments
 * shown as tabs of the Phone tab
 */
public class PhoneFragmentPagerAdapter extends FragmentPagerAdapter {

  /**
   * Value type for one tab; create returns the concrete implementation, which rejects null
   * arguments.
   */
  @AutoValue
  public abstract static class PhonePagerItem {
    public static PhonePagerItem create(Fragment fragment,
                                        String tabTitle,
                                        TabEnum tabEnum) {
            return new AutoValue_PhoneFragmentPagerAdapter_PhonePagerItem(fragment,
                                                                          tabTitle,
                                                                          tabEnum);
    }

    public abstract Fragment fragment();
    public abstract String tabTitle();
    public abstract TabEnum tabEnum();
  }

  private final List<PhonePagerItem> items;

  public PhoneFragmentPagerAdapter(FragmentManager manager) {
    super(manager);
    items = new ArrayList<>();
  }

  public void addItem(PhonePagerItem item) {
    items.add(item);
  }

  public PhonePagerItem getPhonePagerItem(int i) {
    return items.get(i);
  }

  /**
   * Returns the same stored fragment instance on every call for a position rather than creating a
   * new one.
   */
  @Override
  public Fragment getItem(int i) {
    return items.get(i).fragment();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public CharSequence getPageTitle(int i) {
    return items.get(i).tabTitle();
  }
}
