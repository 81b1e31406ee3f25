/*
 * Concrete participants screen: after the base setup it sets the title and puts a new
 * IMViewParticipantsFragment in as the whole content, storing it in mFragment so back presses
 * reach it.
 */
package com.cysadex.im.frontend;

import android.os.Bundle;

import com.cysadex.cp.Gamma.R;

public class IMViewParticipantsActivity extends IMParticipantsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.chat_view_participants);
		
		mFragment = new IMViewParticipantsFragment();
				
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitAllowingStateLoss();
	}
}
