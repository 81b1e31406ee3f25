/*
 * Supplies the main screen's pages from a list of MainScreenItem values, building each page's
 * fragment through MainScreenItemsGenerator.fragmentForItem. Items are only appended, through
 * addItems, and the page count is the list size.
 */
package com.cysadex.main.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cysadex.util.frontend.SmartFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Fragment Pager Adapter for the Main Activity
 * </p>
 */
public class MainFragmentPagerAdapter extends SmartFragmentStatePagerAdapter {
    private final List<MainScreenItemsGenerator.MainScreenItem> items = new ArrayList<>();
    private final Context context;

    public MainFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must lie within the list; the fragment is built from the item at that position.
        return MainScreenItemsGenerator.fragmentForItem(context, items.get(position));
    }

    public MainScreenItemsGenerator.MainScreenItem getMainScreenItem(int position) {
        // Returns null only when no items have been added; once items exist, an out-of-range
        // position throws from the list.
        if (items.isEmpty()) {
            return null;
        }
        return items.get(position);
    }

    @Deprecated
    public List<MainScreenItemsGenerator.MainScreenItem> getItems() {
        // Returns the adapter's own list, so changes made by callers alter the pages directly.
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void addItems(List<MainScreenItemsGenerator.MainScreenItem> itemsToAdd) {
        // Appends to the end and keeps duplicates; existing positions do not change.
        items.addAll(itemsToAdd);
    }
}
