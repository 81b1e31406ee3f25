/*
 * Supplies the two pages of the invite screen: the fragments come from addItem in insertion order,
 * and titles come from fixed string resources for positions 0 and 1.
 */
package com.cysadex.meeting.frontend;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cysadex.cp.Gamma.R;

import java.util.ArrayList;
import java.util.List;

/** Adapter for the pages displayed when inviting meeting participants. It
 *  contains references to all the pages. */
public class InviteMeetingPagerAdapter extends FragmentPagerAdapter {
    /**
     * getCount always reports 2 whatever the list holds, so addItem must have been called twice
     * before the pager asks for pages, or getItem throws IndexOutOfBoundsException.
     */
    private static final int NUM_OF_PAGES = 2;
    private final List<Fragment> items = new ArrayList<>();

    private final InviteMeetingParticipantsActivity activity;

    public InviteMeetingPagerAdapter(FragmentManager fm, InviteMeetingParticipantsActivity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                // Position 0 is titled as the IM-contacts page and position 1 as the URL-sharing
                // page; any other position has no title.
                return activity.getString(R.string.invite_im_contacts);
            case 1:
                return activity.getString(R.string.share_meeting_url);
            default:
                return null;
        }
    }

    public void addItem(Fragment fragment) {
        items.add(fragment);
    }

    @Override
    public int getCount() {
        return NUM_OF_PAGES;
    }
}
