package com.fenbelio.adwell.amazon;

import android.graphics.Point;

/**
 * Spherical Mercator in the slippy-map tiling: at zoom z the world is 2^z tiles a side, x growing
 * east from 180W and y growing south from the north edge.
 */
public class Mercator {

    /** The tile holding lat, lng at zoom, written into reuse. */
    public static Point projectGeoPoint(double lat, double lng, int zoom, Point reuse) {
        int n = 1 << zoom;
        double latRad = Math.toRadians(lat);
        int x = (int) Math.floor((lng + 180) / 360 * n);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        reuse.set(Math.max(0, Math.min(n - 1, x)), Math.max(0, Math.min(n - 1, y)));
        return reuse;
    }

    /** The latitude of the north edge of tile row y. */
    public static double tile2lat(int y, int zoom) {
        double n = Math.PI - 2 * Math.PI * y / (1 << zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** The longitude of the west edge of tile column x. */
    public static double tile2lon(int x, int zoom) {
        return (double) x / (1 << zoom) * 360 - 180;
    }
}
