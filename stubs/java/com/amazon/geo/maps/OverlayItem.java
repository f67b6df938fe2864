// Stand-in for the Amazon maps OverlayItem: a titled point.
package com.amazon.geo.maps;

public class OverlayItem {
    private final GeoPoint mPoint;
    private final String mTitle;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }
}
