package com.cysadex.call;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.TimeUtils;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

import java.util.Random;

// Schedules the delayed start commands that cause re-registrations to happen.
public class RegistrationTimer
{
	private final EngineContext mContext;
	private final Intent mIntent;
	private PendingIntent mOperation;
	private final AlarmManager mAlarmManager;

	// Normal re-registrations are scheduled REGISTER_EARLY_OFFSET seconds before
	// the server's registration expiry interval, so that we start trying to
	// re-register before the registration expires.
	private static final int REGISTER_EARLY_OFFSET = 90;
	private final Random mRandom = new Random();

	// The backup delayed start command is scheduled REGISTER_BACKUP_DELTA
	// milliseconds after the alarm, so that the alarm call happens first.
	static final int REQUEST_CODE_ALARM = 2586;
	static final int REQUEST_CODE_BACKUP = 2988;
	private static final int REGISTER_BACKUP_DELTA = 500;

	// The delay between a failure and the next retry, in seconds.
	// i.e. 30s, 60s, 90s, 120s etc
	private static final int REGISTER_BACKOFF_INTERVAL = 30;
	private int mFailureCount;
	private static final Logger sLog = new Logger(RegistrationTimer.class);

	public RegistrationTimer(EngineContext context)
	{
		mContext = context;
		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		mIntent = new Intent(mContext, AccessionService.class)
		.setAction("com.cysadex.cp.Gamma.call.action.REGISTER");
		mOperation = PendingIntent
		             .getService(mContext, REQUEST_CODE_ALARM, mIntent,
		                         0 // No flags
		                        );
	}

	// Schedule the next re-registration.  On a success, force the failure count
	// back to zero, and schedule a re-registration in (the server's expiry interval)
	// minus REGISTER_EARLY_OFFSET seconds, or in half the expiry interval if it is
	// no longer than REGISTER_EARLY_OFFSET.  On a failure, schedule a re-registration
	// with a backoff based on the failure count, unless this is the first
	// failure, in which case retry immediately.
	public void scheduleNext(int expiryTimeSeconds, boolean success)
	{
		if (success)
		{
			resetFailureCount();
			// Work out the delay until the next attempt, in milliseconds
			long delay = (expiryTimeSeconds > REGISTER_EARLY_OFFSET)
			             ? (expiryTimeSeconds - REGISTER_EARLY_OFFSET) * 1000L
			             : expiryTimeSeconds * 500L;
			scheduleIn(delay);
			sLog.i("Scheduled normal registration in ", delay, " ms");
		}
		else
		{
			++mFailureCount;
			if (mFailureCount <= 1)
			{
				sLog.i("Registration failure number ", mFailureCount, "; retrying immediately");

				// Build an Intent then call it immediately.
				try
				{
					mIntent.putExtra("registration_log", "Immediate retry");
					mOperation = PendingIntent
					             .getService(mContext, REQUEST_CODE_ALARM, mIntent,
					                         PendingIntent.FLAG_UPDATE_CURRENT // Update the extras
					                        );
					mOperation.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					scheduleIn(0);
					sLog.exception("SIP Registration intent has been cancelled", e);
				}
			}
			else
			{
				// Choose a delay of REGISTER_BACKOFF_INTERVAL * (failure count - 1) seconds
				// (with a maximum of 1/2 of the server's expiry time), plus a random
				// jitter of up to 10 seconds either way.
				int jitter = mRandom.nextInt(21) - 10;
				long delay = (Math.min((mFailureCount - 1) * REGISTER_BACKOFF_INTERVAL,
				                       expiryTimeSeconds / 2) + jitter) * 1000;
				scheduleIn(delay);
				sLog.i("Registration failure number ", mFailureCount,
				       "; scheduled retry for ", delay, "ms");
			}
		}
	}

	private void scheduleIn(long delay)
	{
		mIntent.putExtra("registration_log", "Alarm Manager Callback");
		mOperation = PendingIntent
		             .getService(mContext, REQUEST_CODE_ALARM, mIntent,
		                         PendingIntent.FLAG_UPDATE_CURRENT // Update the extras
		                        );
		TimeUtils.scheduleAlarm(mAlarmManager, mOperation, delay);

		mIntent.putExtra("registration_log", "Delayed Start Command");
		mContext.getService().onDelayedStartCommand(mIntent,
		                                            REQUEST_CODE_BACKUP,
		                                            delay + REGISTER_BACKUP_DELTA);
	}

	public void cancelScheduled()
	{
		mAlarmManager.cancel(mOperation);
		mContext.getService().cancelDelayedStartCommand(mIntent);
		sLog.i("Cancelled scheduled registration attempts");
	}

	public void resetFailureCount()
	{
		sLog.i("Resetting registration failure count");
		mFailureCount = 0;
	}
}
