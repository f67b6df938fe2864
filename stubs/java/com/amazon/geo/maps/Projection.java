// Stand-in for the Amazon maps Projection: Web Mercator between points and the MapView's pixels.
package com.amazon.geo.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mMapView;

    Projection(MapView mapView) {
        mMapView = mapView;
    }

    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint c = mMapView.getMapCenter();
        double size = mMapView.worldSize();
        out.x = (int) Math.round(mMapView.getWidth() / 2.0 + (x(in.getLongitudeE6() / 1E6) - x(c.getLongitudeE6() / 1E6)) * size);
        out.y = (int) Math.round(mMapView.getHeight() / 2.0 + (y(in.getLatitudeE6() / 1E6) - y(c.getLatitudeE6() / 1E6)) * size);
        return out;
    }

    public GeoPoint fromPixels(int px, int py) {
        GeoPoint c = mMapView.getMapCenter();
        double size = mMapView.worldSize();
        double wx = x(c.getLongitudeE6() / 1E6) + (px - mMapView.getWidth() / 2.0) / size;
        double wy = y(c.getLatitudeE6() / 1E6) + (py - mMapView.getHeight() / 2.0) / size;
        return new GeoPoint((int) (lat(wy) * 1E6), (int) ((wx * 360 - 180) * 1E6));
    }
}
