/*
 * Listeners are told of registration state changes. Each state carries the string resource ids and
 * flags used to build its notification: body, title, ticker, whether to notify, and icon. A ticker
 * id of -1 means the state has no ticker.
 */
package com.cysadex.call;

import android.content.Context;

import com.cysadex.cp.Gamma.R;

public interface RegistrationStateListener
{
	void onStateChange(RegistrationState state);

	enum RegistrationState
	{
		ACTIVATING(R.string.notify_registering_text,
		           R.string.notify_registering_ticker,
		           -1),
		/**
		 * Uses the brand name as its title, has no ticker, needs no notification, and is the only
		 * state given the online icon.
		 */
		ACTIVE(R.string.notify_registered_text,
		       R.string.BRAND_NAME,
		       -1,
		       false,
		       R.drawable.notify_icon_online_network_ok),
		FAILED(R.string.notify_register_fail_text,
		       R.string.notify_register_fail_ticker,
		       -1),
		NO_ACCOUNT(R.string.notify_noaccount_text,
		           R.string.notify_noaccount_ticker,
		           R.string.notify_noaccount_ticker),
		INACTIVE(-1, -1, -1, false);

		private final int mNotificationBody;
		private final int mNotificationTitle;
		private final int mNotificationTicker;
		private final boolean mNeedsNotify;
		private final int mIconResource;

		/**
		 * Defaults to needsNotify true and the offline icon, so ACTIVATING, FAILED and NO_ACCOUNT
		 * all notify with that icon.
		 */
		RegistrationState(int notificationBody,
		                  int notificationTitle,
		                  int notificationTicker)
		{
			this(notificationBody, notificationTitle, notificationTicker,
			     true, R.drawable.notify_icon_offline);
		}

		RegistrationState(int notificationBody,
		                  int notificationTitle,
		                  int notificationTicker,
		                  boolean needsNotify)
		{
			this(notificationBody, notificationTitle, notificationTicker,
			     needsNotify, R.drawable.notify_icon_offline);
		}

		RegistrationState(int notificationBody,
		                  int notificationTitle,
		                  int notificationTicker,
		                  boolean needsNotify,
		                  int iconResource)
		{
			mNotificationBody = notificationBody;
			mNotificationTitle = notificationTitle;
			mNotificationTicker = notificationTicker;
			mNeedsNotify = needsNotify;
			mIconResource = iconResource;
		}

		public String getNotificationBody(Context context)
		{
			return context.getString(mNotificationBody);
		}

		public String getNotificationTitle(Context context)
		{
			String brandName = context.getString(R.string.BRAND_NAME);
			// The brand name is passed as a format argument, so a title string can embed it.
			return context.getString(mNotificationTitle, brandName);
		}

		public String getNotificationTicker(Context context)
		{
			String brandName = context.getString(R.string.BRAND_NAME);
			// A ticker id of -1, as in ACTIVATING, ACTIVE and FAILED, yields null rather than a
			// lookup.
			return mNotificationTicker == -1 ? null : context.getString(mNotificationTicker, brandName);
		}

		public int getIcon()
		{
			return mIconResource;
		}

		public boolean needsNotify()
		{
			return mNeedsNotify;
		}
	}
}
