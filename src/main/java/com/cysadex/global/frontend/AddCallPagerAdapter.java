package com.cysadex.global.frontend;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cysadex.util.frontend.SmartFragmentStatePagerAdapter;

/**
 * <p>
 * Fragment Pager Adapter for the add/transfer call screen
 * </p>
 */
public class AddCallPagerAdapter extends SmartFragmentStatePagerAdapter {
    /**
     * Pager positions, in the order of the bottom navigation items that AbstractTabActivity adds.
     */
    private static final TabEnum[] TABS = {TabEnum.CONTACTS, TabEnum.CALLLOG, TabEnum.DIALER};
    private final Context context;

    public AddCallPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return TABS[position].getFragment(context);
    }

    @Override
    public int getCount() {
        return TABS.length;
    }
}
