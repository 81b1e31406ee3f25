/*
 * Shows a two-page trial tour in a ViewPager with a circle indicator, and tells the host activity
 * through onSlideToggle which page is showing. Each Tours constant builds its own page fragment,
 * ECM sets the page order, and the private adapter asks the constant at each position for its
 * fragment. If the host implements SlideListener, it is registered at attach time. The host then
 * gets true on the first page and false on any other page, and true again on pause.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cysadex.common.frontend.CirclePageIndicator;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.common.frontend.PageIndicator;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.tutorial.frontend.TutorialIntroAndImageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used for displaying the tour for the trial tour
 */
public class TrialTourFragment extends LoggedInFragment implements PageIndicator
{
    private SlideListener mOnPageListener;

    private static final Logger sLog = new Logger(TrialTourFragment.class);

    private ViewPager mTourPager;

    /**
     * Each constant builds its page through newFragment, using the Context to resolve its strings;
     * CM1's text has the brand name formatted into it.
     */
    public enum Tours
    {

        CM1
        {
            @Override
            Fragment newFragment(Context context)
            {
                sLog.d("Creating fragment for CM1");
                return TutorialIntroAndImageFragment.newInstance(null,
                        context.getString(R.string.intro_callmanager_01, context.getString(R.string.BRAND_NAME)),
                        R.drawable.intro_callmanager_01,
                        false);
            }
        },
        CM2
        {
            @Override
            Fragment newFragment(Context context)
            {
                sLog.d("Creating fragment for CM2");
                return TutorialIntroAndImageFragment.newInstance(null,
                        context.getString(R.string.intro_callmanager_02),
                        R.drawable.intro_callmanager_02,
                        false);
            }
        };

        abstract Fragment newFragment(Context context);

    }
    /**
     * Double-brace initialisation makes an anonymous ArrayList subclass, which is why it declares
     * a serialVersionUID; its order, CM1 then CM2, is the order of the pages.
     */
    public static final List<Tours> ECM = new ArrayList<Tours>()
    {
        private static final long serialVersionUID = 6802677600510234225L;
       {
           add(Tours.CM1);
           add(Tours.CM2);
       }
    };

    public interface SlideListener
    {
        public void onSlideToggle(boolean enabled);
        public void addTrialTourFragment(TrialTourFragment thisObject);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        sLog.lifecycle("onAttach: ", activity);

        // A host that doesn't implement SlideListener is allowed: the listener stays null and
        // every callback below is skipped.
        if (activity instanceof SlideListener)
        {
            try
            {
                mOnPageListener = (SlideListener) activity;
                mOnPageListener.addTrialTourFragment(this);
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString()
                        + " must implement OnPageListener");
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // On pause, the host always gets true, the same value as on the first page.
        if (mOnPageListener != null)
        {
            mOnPageListener.onSlideToggle(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // ECM is copied into a new list, so the adapter gets its own list instead of the shared
        // static one.
        ArrayList<Tours> availableTourList= new ArrayList<>();
        availableTourList.addAll(ECM);
        View view = inflater.inflate(R.layout.tour_gallery, container, false);
        mTourPager = (ViewPager) view.findViewById(R.id.view_pager);
        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.tutorial_circle_indicator);
        // This fragment is passed as the PageIndicator, so page changes can reach
        // onSelectedPageChanged.
        indicator.setViewPager(mTourPager, this);
        setAdapter(availableTourList);
        return view;
    }

    private void setAdapter(ArrayList<Tours> availableTourList)
    {
        // With an empty list, the pager gets no adapter and only a warning is logged; ECM as
        // declared holds two tours, so the first branch is taken.
        if (!availableTourList.isEmpty())
        {
            sLog.d("Got some tours to show");
            TourFragmentPagerAdapter tourFragmentAdapter =
                    new TourFragmentPagerAdapter(mParent.getApplicationContext(), getFragmentManager(), availableTourList);
            mTourPager.setAdapter(tourFragmentAdapter);
        }
        else
        {
            sLog.w("No tour to show!");
        }
    }

    @Override
    public void onSelectedPageChanged(int index)
    {
        if (mOnPageListener != null)
        {
            // For example, index 0 sends onSlideToggle(true), and index 1 sends false.
            if (index == 0)
            {
                mOnPageListener.onSlideToggle(true);
            }
            else
            {
                mOnPageListener.onSlideToggle(false);
            }
        }
    }

    /**
     * Sends again the slide state for the page now showing; mTourPager is only set in
     * onCreateView, so this needs the view to exist.
     */
    public void onMenuClose()
    {
        onSelectedPageChanged(mTourPager.getCurrentItem());
    }

    /**
     * Maps pager positions to tours: position i gives the fragment from mToursList.get(i), and the
     * count is the list size, so with ECM the positions are 0 and 1.
     */
    private static class TourFragmentPagerAdapter extends FragmentPagerAdapter
    {
        private final ArrayList<Tours> mToursList;
        private final Context mContext;

        public TourFragmentPagerAdapter(Context context,
                                        FragmentManager fm,
                                        ArrayList<Tours> toursList)
        {
            super(fm);
            sLog.d("TourFragmentPagerAdapter constructor");
            mToursList = toursList;
            mContext = context;
        }

        @Override
        public Fragment getItem(int index)
        {
            sLog.d("getItem: index ", index);
            // Each call builds a new fragment; FragmentPagerAdapter calls getItem only when it
            // holds no fragment for that position.
            return mToursList.get(index).newFragment(mContext);
        }

        @Override
        public int getCount()
        {
            int tabs = mToursList.size();
            sLog.d("getCount: ", tabs, " tours");
            return tabs;
        }
    }
}
