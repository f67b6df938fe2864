// Stand-in for the Amazon maps MapController: moves the camera of its MapView.
package com.amazon.geo.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
