package com.cysadex.meeting.frontend;

import android.content.Context;
import android.util.AttributeSet;

import com.cysadex.util.frontend.NoSwipePager;

/**
 * The pager of the meeting invite screen; paging can be turned off while a meeting starts.
 */
public class MeetingInviteViewPager extends NoSwipePager
{
    public MeetingInviteViewPager(Context context)
    {
        super(context);
    }

    public MeetingInviteViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
