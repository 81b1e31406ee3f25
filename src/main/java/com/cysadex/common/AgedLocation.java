package com.cysadex.common;

import android.location.Location;
import android.os.SystemClock;

import java.util.Date;

/**
 * Decorated Location object that includes an age function.
 */
public class AgedLocation {
    private final Location mLocation;
    private static final long NANOSECONDS_IN_A_SECOND = 1000000000L;
    private static final LocationHelper sLocationHelper = LocationHelper.getHelper();

    AgedLocation(Location location) {
        mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }

    public long getAge() {
        // Integer division truncates, so 2,900,000,000 ns reports an age of 2 seconds.
        return sLocationHelper.getAge(mLocation) / NANOSECONDS_IN_A_SECOND;
    }

    public boolean isRecent(int maxAgeSeconds) {
        // An age of exactly maxAgeSeconds counts as recent, and 10.9 s passes a limit of 10.
        return (sLocationHelper.getAge(mLocation) / NANOSECONDS_IN_A_SECOND) <= maxAgeSeconds;
    }

    public boolean isAccurate(int maxAccuracy) {
        // Accuracy is a radius, so a smaller value is better and the limit itself passes.
        return mLocation.getAccuracy() <= maxAccuracy;
    }

    @Override
    public String toString() {
        return mLocation.getProvider() + "(" + mLocation.getLatitude() + ","
                + mLocation.getLongitude() + ")/" + mLocation.getAccuracy() +
                " at " + new Date(mLocation.getTime()) + " aged " + getAge();
    }

    /**
     * Wrapper for Android's Location functionality used to compute a location's age.
     * Elapsed realtime is more valuable in this context than the Location timestamp
     * because it is independent of a changing system clock.
     */
    static class LocationHelper {
        static LocationHelper sHelper;

        /**
         * Synchronized so that concurrent first calls share one instance.
         */
        static synchronized LocationHelper getHelper() {
            if (sHelper == null) {
                sHelper = new AccessionLocationHelper();
            }
            return sHelper;
        }

        /*
         * Estimate of age based on the System clock minus the Location's time.
         */
        long getAge(Location location) {
            // Milliseconds times 1,000,000 gives nanoseconds, so 1500 ms becomes 1,500,000,000 ns.
            // This can go negative if the system clock moves back.
            return (System.currentTimeMillis() - location.getTime()) *
                    1000000L; // in nanoseconds
        }
    }

    static class AccessionLocationHelper extends LocationHelper {
        @Override
        long getAge(Location location) {
            long currentTime = SystemClock.elapsedRealtimeNanos();
            return currentTime - location.getElapsedRealtimeNanos();
        }
    }
}
