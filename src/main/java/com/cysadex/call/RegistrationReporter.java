/*
 * Records registration and service lifecycle events as text lines in the rolling register.txt log.
 * On each registration result it also logs the active network and sends analytics events.
 * registerResult and connectivityChange share a suppression flag, so a successful registration
 * reaches analytics once per run of successes; every other public method only writes a log line.
 */
package com.cysadex.call;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.BatteryReporter;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.log.RollingLogFile;

public class RegistrationReporter
{
	public static final String REGISTER_LOG_FILE_NAME = "register.txt";
	private final EngineContext mContext;
	private static final long REGISTER_LOG_FILE_SIZE = 1000000;
	private static final Logger sLog = new Logger(RegistrationReporter.class);
	private final RollingLogFile mLog;
	/**
	 * True once a success has been reported. Any non-2xx result or a connectivity change clears
	 * it, so the next success is sent again.
	 */
	private boolean mSuppressRegistrationAnalytic;

	public RegistrationReporter(EngineContext context)
	{
		mContext = context;
		mLog = new RollingLogFile(mContext, REGISTER_LOG_FILE_NAME, REGISTER_LOG_FILE_SIZE);
	}

	public void serviceStarted()
	{
		mLog.log("Service Started");
	}

	public void serviceStopped()
	{
		mLog.log("Service Stopped");
	}

	public void registerRequested()
	{
		mLog.log("Should try to register");
	}

	public void deregisterRequested()
	{
		mLog.log("Should not try to register");
	}

	public void reportBadNat()
	{
		mLog.log("Bad NAT detected");
	}

	public void clearBadNat()
	{
		mLog.log("Bad NAT condition cleared");
	}

	private void reportNetwork()
	{
		mLog.log(NativeTelephonyUtils.getActiveNetworkLogString(mContext));
	}

	public void registerResult(int result, int proxyIndex)
	{
		mLog.log("Register result ", result, " proxy ", proxyIndex);
		reportNetwork();
		AnalyticsParams analyticsParams = AnalyticsUtils.getNetworkAndGeoParams(mContext);
		analyticsParams.put("SIP code", result);
		analyticsParams.put("Proxy index", proxyIndex);
		// Integer division gives the SIP response class: 200 / 100 is 2, so any 2xx counts as
		// success, while 403 / 100 is 4 and takes the failure branch.
		if ((result / 100) == 2)
		{
			if (!mSuppressRegistrationAnalytic)
			{
				AnalyticsAgent.logServiceEvent("SYS Registered", analyticsParams);
				mSuppressRegistrationAnalytic = true;
			}
		}
		else
		{
			mSuppressRegistrationAnalytic = false;
			AnalyticsAgent.logServiceEvent("SYS Registration failure", analyticsParams);
		}
		BatteryReporter.logBatteryLevel(mContext);
		// Sent on every result, success or failure, whatever the suppression flag says.
		sLog.i("Make periodic 'running' analytic");
		AnalyticsAgent.logServiceEvent("SYS Running");
	}

	public void registerReturnStatus(int status)
	{
		mLog.log("register returns ", status);
	}

	public void stopRegisteringReturnStatus(int status)
	{
		mLog.log("stop registering returns ", status);
	}

	public void unregisterReturnStatus(int status)
	{
		mLog.log("unregister returns ", status);
	}

	public void connectivityChange()
	{
		mLog.log("Connectivity Change");
		mSuppressRegistrationAnalytic = false;
		reportNetwork();
	}

	public void transportFailure()
	{
		mLog.log("Transport failure");
	}
}
