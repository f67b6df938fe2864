// Stand-in for Google Analytics' Tracker: analytics are not rebuilt, it records its settings only.
package com.google.android.gms.analytics;

public class Tracker {
    final String trackingId;
    boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }
}
