// Stand-in for Play services' location request: the interval and accuracy a location settings check asks for.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;
    private long maxWaitTime;
    private int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

    /**
     * Any int is stored here, whereas Play services rejects a priority that is not one of its
     * defined values.
     */
    public LocationRequest setPriority(int value) {
        priority = value;
        return this;
    }
}
