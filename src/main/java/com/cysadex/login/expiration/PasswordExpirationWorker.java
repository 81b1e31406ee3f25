/*
 * Runs a daily background check at 9 AM local time through WorkManager. schedule() enqueues a
 * one-time request under a unique name, delayed by getTimeUntil9AM. When it runs, doWork()
 * refreshes the expiry notification through PasswordExpirationHelper and calls schedule() again,
 * so the chain repeats each day until cancel() removes the pending request.
 */
package com.cysadex.login.expiration;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cysadex.log.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class PasswordExpirationWorker extends Worker {
    private static final String WORK_PASSWORD_EXPIRY = "WORK_PASSWORD_EXPIRY";
    private final PasswordExpirationHelper mPasswordExpirationHelper;
    private static final Logger sLog = new Logger(PasswordExpirationWorker.class);

    public PasswordExpirationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mPasswordExpirationHelper = new PasswordExpirationHelper(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        mPasswordExpirationHelper.updatesPasswordExpiresNotification();

        // Enqueues the next day's run before reporting success; without it the check would fire
        // only once.
        schedule();
        return Result.success();
    }

    public static void schedule() {
        sLog.i("Password expiration check scheduled for 9 AM");

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PasswordExpirationWorker.class)
                .setInitialDelay(getTimeUntil9AM(), TimeUnit.MILLISECONDS)
                .build();

        // REPLACE drops any pending request with the same name, so repeated schedule() calls leave
        // one pending check.
        WorkManager.getInstance().enqueueUniqueWork(WORK_PASSWORD_EXPIRY, ExistingWorkPolicy.REPLACE, workRequest);
    }

    public static void cancel() {
        sLog.i("Password expiration notification check is canceled");

        WorkManager.getInstance().cancelUniqueWork(WORK_PASSWORD_EXPIRY);
    }

    /**
     * At 14:30 the hour is 14, so midnight plus 33 hours is 9:00 tomorrow and the delay is 18.5
     * hours (66,600,000 ms). At 07:15, midnight plus 9 hours gives 1 h 45 min (6,300,000 ms). At
     * exactly 9:00 the next day is chosen.
     */
    private static long getTimeUntil9AM() {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // If it is later than 9 AM, the request should be scheduled for the next day
        if (hour >= 9) {
            // Midnight today plus 33 hours is 9 AM tomorrow
            calendar.add(Calendar.HOUR_OF_DAY, 33);
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, 9);
        }

        long deadline = calendar.getTimeInMillis();

        return deadline - currentTime;
    }
}
