/*
 * Lets callers reach the fragments the pager currently holds. instantiateItem records each
 * fragment by page position in a sparse array and destroyItem drops it, so lookups see only live
 * pages. getRegisteredFragment looks up by position and getFragment by class.
 */
package com.cysadex.util.frontend;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Use this if you need to access fragments that are held by the FragmentStatePagerAdapter
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

  // Sparse array to keep track of registered fragments in memory
  private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

  public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {

    super(fragmentManager);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    // Keyed by page position, so instantiating the same position again replaces the earlier entry.
    registeredFragments.put(position, fragment);
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {

    // Dropping the entry means lookups for a destroyed page return null.
    registeredFragments.remove(position);
    super.destroyItem(container, position, object);
  }

  public Fragment getRegisteredFragment(int position) {

    // Null when no fragment is registered at this position.
    return registeredFragments.get(position);
  }

  public <T extends Fragment> T getFragment(Class<T> fragmentClass) {

    // SparseArray walks keys in ascending order, so among several matches the lowest position
    // wins; null if none match.
    for (int i = 0; i < registeredFragments.size(); i++) {

      Fragment fragment = registeredFragments.valueAt(i);
      if (fragmentClass.isInstance(fragment)) {

        @SuppressWarnings("unchecked")
        T typedFragment = (T) fragment;
        return typedFragment;
      }
    }

    return null;
  }
}
