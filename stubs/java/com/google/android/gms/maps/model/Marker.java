// Stand-in for the Google Maps v2 Marker: a point on the map whose info window the map shows.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What the map does for its markers. */
    public interface Host {
        void showInfoWindow(Marker marker);
        void remove(Marker marker);
    }

    private final String mId;
    private final MarkerOptions mOptions;
    private final Host mHost;
    private boolean mVisible = true;
    private boolean mInfoWindowShown;

    public Marker(String id, MarkerOptions options, Host host) {
        mId = id;
        mOptions = options;
        mHost = host;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        mHost.showInfoWindow(this);
    }

    public void remove() {
        mVisible = false;
        mInfoWindowShown = false;
        mHost.remove(this);
    }
}
