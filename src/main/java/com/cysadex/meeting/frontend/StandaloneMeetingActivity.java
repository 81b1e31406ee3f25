package com.cysadex.meeting.frontend;

import android.os.Bundle;

import com.cysadex.global.frontend.StandaloneActivity;

/**
 * The main screen of a meetings-only client: MeetingsFragment on its own, with the standalone
 * settings and logout menu.
 */
public class StandaloneMeetingActivity extends StandaloneActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MeetingsFragment fragment = new MeetingsFragment();
        // The fragment receives the launching intent's extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }
}
