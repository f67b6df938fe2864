// Stand-in for the Google Maps v2 CameraUpdateFactory, on the Web Mercator projection of 256-pixel tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    /** Fits the bounds into the map view; fails until the map view is laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                if (mapWidth <= 0 || mapHeight <= 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                return fit(bounds, mapWidth, mapHeight, padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        // The absolute longitude gap means a box that crosses the 180th meridian (southwest east
        // of northeast, which the real LatLngBounds allows) is fitted the long way round, e.g. 170
        // to -170 spans 340 degrees here, not 20.
        double dx = Math.abs(Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude));
        double dy = Math.abs(Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude));
        int w = Math.max(1, width - 2 * padding);
        int h = Math.max(1, height - 2 * padding);
        // x and y are fractions of the world, which is 256 * 2^zoom pixels wide.
        double zoom = MAX_ZOOM;
        if (dx > 0 || dy > 0) {
            double scale = Math.min(dx > 0 ? w / (256 * dx) : Double.MAX_VALUE, dy > 0 ? h / (256 * dy) : Double.MAX_VALUE);
            zoom = Math.min(MAX_ZOOM, Math.floor(Math.log(scale) / Math.log(2)));
        }
        return new CameraPosition(bounds.getCenter(), (float) Math.max(0, zoom));
    }
}
