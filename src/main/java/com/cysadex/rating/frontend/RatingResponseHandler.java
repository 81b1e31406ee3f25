package com.cysadex.rating.frontend;

import android.content.Context;
import android.widget.RatingBar;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

import java.util.List;

public class RatingResponseHandler implements RatingBar.OnRatingBarChangeListener
{
    /**
     * Boxed so that null means the bar for that question was never touched by the user.
     */
    private Float mOverallRating, mChatRating, mCallRating, mMeetingRating, mContactsRating;
    private String mCommentString;
    private final RatingFragmentManager mFragmentManager;
    private List<TabEnum> mAvailableFeatures;

    private static final Logger sLog = new Logger(RatingResponseHandler.class);

    public RatingResponseHandler(RatingFragmentManager fragmentManager)
    {
        mFragmentManager = fragmentManager;
        // Registers with the manager so establishFragments can hand this handler to each stars
        // fragment.
        mFragmentManager.setRatingHandler(this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // Changes made from code are ignored; only user input is recorded.
        if (fromUser)
        {
            // using the tag of the ratingBar, we can distinguish between different ratingBars
            // and if they are the overall, chat, meeting, call or contact one
            switch ((RatingFragmentManager.RatingQuestion) ratingBar.getTag())
            {
                case OVERALL:
                    mOverallRating = rating;
                    break;
                case CHAT:
                    mChatRating = rating;
                    break;
                case CALL:
                    mCallRating = rating;
                    break;
                case MEETINGS:
                    mMeetingRating = rating;
                    break;
                case CONTACTS:
                    mContactsRating = rating;
                    break;
            }
        }
    }

    public void setAvailableFeatures(List<TabEnum> availableFeatures)
    {
        mAvailableFeatures = availableFeatures;
    }

    public void saveComment(String comment)
    {
        mCommentString = comment;
    }

    /**
     * setAvailableFeatures must have been called before this, which establishFragments does. The
     * overall rating is not defaulted, so it is sent as null if untouched.
     */
    public void sendResponse(Context context)
    {
        setZeroValues();

        // submit feedback event to analytics engine
        AnalyticsAgent.logEvent("User Feedback", "Overall Rating", mOverallRating,
            "Chat Rating", mChatRating, "Call Rating", mCallRating, "Meeting Rating", mMeetingRating,
            "Contacts Rating", mContactsRating, "Feedback Comments", mCommentString);
    }

    /**
     * Features that were not shown stay null, so a sent 0 means shown but not rated and null means
     * not asked.
     */
    private void setZeroValues()
    {
        // The corresponding values are null if they weren't changed
        // but are selected to be rated on the screen.
        // This is discerned from being in the available features list
        // and null in the specific rating variable.
        // For data reading, a zero value rating isn't necessarily bad
        // for either a zero value or a null value

        // Add more lines in this format for each new rating added.
        if (mAvailableFeatures.contains(TabEnum.CHAT) && mChatRating == null)
        {
            mChatRating = 0F;
        }
        if (mAvailableFeatures.contains(TabEnum.PHONE) && mCallRating == null)
        {
            mCallRating = 0F;
        }
        if (mAvailableFeatures.contains(TabEnum.MEETINGS) && mMeetingRating == null)
        {
            mMeetingRating = 0F;
        }
        if (mAvailableFeatures.contains(TabEnum.CONTACTS) && mContactsRating == null)
        {
            mContactsRating = 0F;
        }
    }

    public boolean promptForPlayStore()
    {
        sLog.i("Should we kick the user to the play store?");
        // Half stars count: 3.5, 4 and 5 prompt, while 3 does not. An unrated or absent overall
        // question gives false.
        return (mOverallRating != null && mOverallRating > 3);
    }
}
