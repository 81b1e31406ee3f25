package com.cysadex.rating.frontend;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysadex.cp.Gamma.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainScreenItemsGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the rating screen's fragments from the static feature list and records them in a bundle
 * so they can be removed when the activity is recreated.
 */
public class RatingFragmentManager
{
    // To add a new feature to be rated:
    // 1. add a field below
    // 2. add it to RatingQuestion
    // 3. add the new feature to RatingResponseHandler, follow the existing examples
    // 4. amend establishFragments in this file to add the fragment which allows the rating
    private static final String OVERALL_FRAGMENT = "overall fragment";
    private static final String CHAT_FRAGMENT = "chat fragment";
    private static final String CALL_FRAGMENT = "call fragment";
    private static final String MEETING_FRAGMENT = "meeting fragment";
    private static final String CONTACTS_FRAGMENT = "contacts fragment";
    private static final String COMMENT_FRAGMENT = "comment fragment";
    private static final String PADDING_FRAGMENT = "padding fragment";

    // Enum to represent the possible questions
    public enum RatingQuestion
    {
        OVERALL, CHAT, CALL, MEETINGS, CONTACTS
    }

    private final RatingActivity mRatingActivity;
    private final FragmentManager mFragmentManager;

    /**
     * Null until establishFragments runs; getFragmentsBundle returns this reference.
     */
    private Bundle mFragments;

    // used to register this in the RatingResponseHandler
    // once both are created
    private RatingResponseHandler mRatingHandler;

    private static final Logger sLog = new Logger(RatingFragmentManager.class);
    private static final List<TabEnum> sPossibleFeatures = new ArrayList<>(Arrays.asList(
            TabEnum.CONTACTS, TabEnum.CHAT, TabEnum.MEETINGS, TabEnum.PHONE));
    /**
     * Static, so it outlives the activity. It must be filled by setAvailableFeatures before the
     * rating screen is created, or only the comment box is shown.
     */
    private static List<TabEnum> sAvailableFeatures = new ArrayList<>();

    public RatingFragmentManager(RatingActivity activity)
    {
        mRatingActivity = activity;
        mFragmentManager = mRatingActivity.getSupportFragmentManager();
    }

    /**
     * Rebuilds the list from scratch, keeping only CONTACTS, CHAT, MEETINGS and PHONE. A feature
     * listed twice in the input is added twice, and that raises the size used for question totals.
     */
    public static void setAvailableFeatures(List<MainScreenItemsGenerator.MainScreenItem> availableFeatures)
    {
        sAvailableFeatures = new ArrayList<>();

        for (MainScreenItemsGenerator.MainScreenItem feature : availableFeatures)
        {
            if (sPossibleFeatures.contains(feature.tabEnum()))
            {
                sLog.d("Adding " + feature.tabEnum().toString() + " to AvailableFeatures");
                sAvailableFeatures.add(feature.tabEnum());
            }
        }
        sLog.i("Available features size = " + sAvailableFeatures.size());
    }

    /**
     * Each condition here must match the one in establishFragments, and sAvailableFeatures must be
     * unchanged since the bundle was saved, so every key looked up was written.
     */
    public void clearFragments(Bundle oldBundle)
    {
        // This method will be required if the activity is ever allowed to re-create itself
        // e.g. if the user turns the screen. We need to remove the old fragments at that point
        // otherwise they will override the new fragments (which share the same id).

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        if (sAvailableFeatures.size() > 1)
        {
            fragmentTransaction.remove(mFragmentManager.getFragment(oldBundle, OVERALL_FRAGMENT));
        }
        if (sAvailableFeatures.contains(TabEnum.CHAT))
        {
            fragmentTransaction.remove(mFragmentManager.getFragment(oldBundle, CHAT_FRAGMENT));
        }
        if (sAvailableFeatures.contains(TabEnum.PHONE))
        {
            fragmentTransaction.remove(mFragmentManager.getFragment(oldBundle, CALL_FRAGMENT));
        }
        if (sAvailableFeatures.contains(TabEnum.MEETINGS))
        {
            fragmentTransaction.remove(mFragmentManager.getFragment(oldBundle, MEETING_FRAGMENT));
        }
        if (sAvailableFeatures.contains(TabEnum.CONTACTS))
        {
            fragmentTransaction.remove(mFragmentManager.getFragment(oldBundle, CONTACTS_FRAGMENT));
        }
        fragmentTransaction.remove(mFragmentManager.getFragment(oldBundle, COMMENT_FRAGMENT));
        fragmentTransaction.remove(mFragmentManager.getFragment(oldBundle, PADDING_FRAGMENT));
        fragmentTransaction.commit();
    }

    /**
     * setRatingHandler must have been called first; the RatingResponseHandler constructor does
     * this.
     */
    public void establishFragments()
    {

        // Pass the available features to the rating handler
        mRatingHandler.setAvailableFeatures(sAvailableFeatures);

        // Used to generate the text for the fragment
        Integer questionNumber = 1;
        Integer totalNumber = 0;

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        mFragments = new Bundle();

        // Iterate through sAvailableFeatures and add each feature to the screen as a RatingStarsFragment
        // or the comment box at the end as a RatingCommentFragment
        // Find the length of everything
        // Add two to this, one to create an overall rating and one for comments
        RatingStarsFragment overallRatingFragment = null;
        RatingStarsFragment chatRatingFragment = null;
        RatingStarsFragment callRatingFragment = null;
        RatingStarsFragment meetingRatingFragment = null;
        RatingStarsFragment contactsRatingFragment = null;

        // We only want an overall rating if we have more than one feature
        if (sAvailableFeatures.size() > 1)
        {
            // Features plus overall plus comment. With three features: total 5, overall is
            // question 1, features are 2 to 4, comment is 5.
            totalNumber = sAvailableFeatures.size() + 2;
            overallRatingFragment = RatingStarsFragment.newInstance(RatingQuestion.OVERALL, questionNumber, totalNumber, mRatingHandler);
            fragmentTransaction.add(R.id.rating_fragment_container, overallRatingFragment);
            questionNumber++;
        }
        else
        {
            // One feature gives total 2, with the feature as question 1 and the comment as
            // question 2. No features gives total 1, with just the comment.
            totalNumber = sAvailableFeatures.size() + 1;
        }

        // Fragments appear in the order they are added: overall, chat, call, meetings, contacts,
        // comment, padding. This order does not depend on the order of sAvailableFeatures.
        if (sAvailableFeatures.contains(TabEnum.CHAT))
        {
            chatRatingFragment = RatingStarsFragment.newInstance(RatingQuestion.CHAT, questionNumber, totalNumber, mRatingHandler);
            fragmentTransaction.add(R.id.rating_fragment_container, chatRatingFragment);
            questionNumber++;
        }
        if (sAvailableFeatures.contains(TabEnum.PHONE))
        {
            callRatingFragment = RatingStarsFragment.newInstance(RatingQuestion.CALL, questionNumber, totalNumber, mRatingHandler);
            fragmentTransaction.add(R.id.rating_fragment_container, callRatingFragment);
            questionNumber++;
        }
        if (sAvailableFeatures.contains(TabEnum.MEETINGS))
        {
            meetingRatingFragment = RatingStarsFragment.newInstance(RatingQuestion.MEETINGS, questionNumber, totalNumber, mRatingHandler);
            fragmentTransaction.add(R.id.rating_fragment_container, meetingRatingFragment);
            questionNumber++;
        }
        if (sAvailableFeatures.contains(TabEnum.CONTACTS))
        {
            contactsRatingFragment = RatingStarsFragment.newInstance(RatingQuestion.CONTACTS, questionNumber, totalNumber, mRatingHandler);
            fragmentTransaction.add(R.id.rating_fragment_container, contactsRatingFragment);
            questionNumber++;
        }

        // The comment always takes the number after the last stars question, which equals
        // totalNumber.
        RatingCommentFragment commentFragment = RatingCommentFragment.newInstance(questionNumber, totalNumber);
        fragmentTransaction.add(R.id.rating_fragment_container, commentFragment);

        // Add a fragment to provide bottom padding so that a FAB doesn't cover things.
        RatingPaddingFragment paddingFragment = RatingPaddingFragment.newInstance();
        // Added last so the padding sits below the comment box.
        fragmentTransaction.add(R.id.rating_fragment_container, paddingFragment);

        fragmentTransaction.commit();
        // make sure all transactions are done before saving the fragments
        mFragmentManager.executePendingTransactions();

        // Save fragments to bundle so we can get them next time we restart the activity
        if (overallRatingFragment != null)
        {
            mFragmentManager.putFragment(mFragments, OVERALL_FRAGMENT, overallRatingFragment);
        }
        if (chatRatingFragment != null)
        {
            mFragmentManager.putFragment(mFragments, CHAT_FRAGMENT, chatRatingFragment);
        }
        if (callRatingFragment != null)
        {
            mFragmentManager.putFragment(mFragments, CALL_FRAGMENT, callRatingFragment);
        }
        if (meetingRatingFragment != null)
        {
            mFragmentManager.putFragment(mFragments, MEETING_FRAGMENT, meetingRatingFragment);
        }
        if (contactsRatingFragment != null)
        {
            mFragmentManager.putFragment(mFragments, CONTACTS_FRAGMENT, contactsRatingFragment);
        }
        // Comment and padding are always saved, matching their unconditional removal in
        // clearFragments.
        mFragmentManager.putFragment(mFragments, COMMENT_FRAGMENT, commentFragment);
        mFragmentManager.putFragment(mFragments, PADDING_FRAGMENT, paddingFragment);
    }

    public void setRatingHandler(RatingResponseHandler ratingHandler)
    {
        mRatingHandler = ratingHandler;
    }

    public Bundle getFragmentsBundle()
    {
        return mFragments;
    }
}
