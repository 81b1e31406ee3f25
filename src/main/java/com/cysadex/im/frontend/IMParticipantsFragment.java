/*
 * Abstract base list fragment for participant screens. On create it keeps the activity as its
 * context, builds a small-size contact image loader and enables the options menu. When the service
 * binding connects, the subclass builds its adapter through createParticipantsAdapter. The list
 * shows a shared empty view, and a back press first clears any search text. The overrides of
 * setListShown, setListShownNoAnimation and setEmptyText do nothing, so the base list fragment's
 * progress and empty-text handling has no effect here.
 */
package com.cysadex.im.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.LoggedInListFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import org.koin.java.KoinJavaComponent;

public abstract class IMParticipantsFragment extends LoggedInListFragment {
	private static final Logger sLog = new Logger(IMParticipantsFragment.class);
	protected final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
	protected String mConversationId;
	protected Context mContext;
	protected AbstractContactImageLoader<Long> mContactImageLoader;
	protected EditText mInputSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		
		mContactImageLoader = new IDContactImageLoader(mContext,
				new Handler(), AbstractContactImageLoader.ImageSize.SMALL);

		this.setHasOptionsMenu(true);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		super.onServiceConnected(name, binder);
		
		// Runs on every service connection, so a reconnect builds the adapter again.
		createParticipantsAdapter();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		sLog.d("onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		registerForContextMenu(getListView());
	}

	@Override
	public void onStart() {
		super.onStart();
		// noItems reuses the empty view already in the list's parent, so a restart adds none.
		getListView().setEmptyView(noItems());
	}

	protected View noItems() {
		// Looks for an empty view already inside the list's parent before inflating one.
		View existing = ((View) getListView().getParent()).findViewById(android.R.id.empty);
		if (existing != null) {
			return existing;
		}
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflating with the parent as root attaches the layout and returns the parent, which is
		// why the empty view is then looked up inside that result.
		View parent = inflater.inflate(R.layout.im_log_empty_view,
				(ViewGroup) getListView().getParent());
		View emptyView = parent.findViewById(android.R.id.empty);
		return emptyView;
	}

	@Override
	public void onDestroy() {
		mContactImageLoader.onDestroy();
		super.onDestroy();
	}
	
	public String getConversationId() {
		return mConversationId;
	}

	@Override
	public boolean onBackPressed() {
		sLog.user("onBackPressed");
		// Returning true tells the activity the press was consumed. For example, with "ann" typed,
		// the first press clears the field and the second returns false.
		if (mInputSearch != null && mInputSearch.getText() != null &&
				!Strings.isEmpty(mInputSearch.getText().toString())) {
			mInputSearch.setText("");
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void setListShown(boolean shown) {
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
	}

	@Override
	public void setEmptyText(CharSequence text) {
	}

	protected abstract void createParticipantsAdapter();
}
