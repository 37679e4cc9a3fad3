// Stand-in for Google Play services' LocationRequest: how often, how far apart and how exactly locations are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = mInterval / 6;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float mSmallestDisplacement;

    /**
     * Unlike Play services, which resets the fastest interval to a sixth of the new interval
     * unless setFastestInterval was called, this stub leaves it unchanged.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /**
     * In metres.
     */
    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    long getInterval() {
        return mInterval;
    }

    long getFastestInterval() {
        return mFastestInterval;
    }

    int getPriority() {
        return mPriority;
    }

    float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }
}
