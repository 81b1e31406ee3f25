package com.cysadex.groupcontacts.frontend;

import android.os.Bundle;

import com.cysadex.im.frontend.IMParticipantsActivity;

/**
 * The Activity for the Group Contact Details screen.  It is implemented as
 * an Activity which uses a Fragment for most of the work - this avoids
 * duplicating most of the work for different screen sizes.
 *
 */
public class GroupContactViewDetailsActivity extends IMParticipantsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = new GroupContactViewDetailsFragment();
        // commitAllowingStateLoss commits even after state is saved instead of throwing. Each
        // onCreate, including recreation, replaces the content with a new fragment.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitAllowingStateLoss();
    }
}
