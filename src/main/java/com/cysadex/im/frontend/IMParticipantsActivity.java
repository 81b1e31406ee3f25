/*
 * Base activity for the participant screens. On create it may force portrait and registers a
 * logout receiver with the in-process LocalBroadcastManager, and it unregisters that receiver on
 * destroy. Back presses go first to the fragment a subclass stores in mFragment, and only fall
 * through to default handling when that fragment does not consume them.
 */
package com.cysadex.im.frontend;

import android.content.IntentFilter;
import android.os.Bundle;

import com.cysadex.common.OrientationUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.log.Logger;

public abstract class IMParticipantsActivity extends LoggedInActivity {
	private static final Logger sLog = new Logger(IMParticipantsActivity.class);
	private IMLogoutReceiver mIMLogoutReceiver;
	protected IMParticipantsFragment mFragment;
	public Bundle mFragmentBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OrientationUtils.maybeForcePortrait(this);

		mIMLogoutReceiver = new IMLogoutReceiver(this);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mIMLogoutReceiver, new IntentFilter("com.cysadex.cp.Gamma.im.action.LOGOUT"));
	}

	@Override
	protected void onDestroy() {
		// Skips unregistering if onCreate never got as far as creating the receiver.
		if (mIMLogoutReceiver != null) {
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mIMLogoutReceiver);
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		sLog.user("Back pressed");
		// A null mFragment, or a fragment returning false, gives the normal back behaviour.
		if (mFragment == null || !mFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
