// Stand-in part of the Google Maps v2 API: Web Mercator between degrees and world fractions.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double worldSize() {
        return 256 * Math.pow(2, mCamera.zoom);
    }

    /** The point under the pixel x, y of the map view. */
    public LatLng fromScreenLocation(android.graphics.Point p) {
        double wx = x(mCamera.target.longitude) + (p.x - mWidth / 2.0) / worldSize();
        double wy = y(mCamera.target.latitude) + (p.y - mHeight / 2.0) / worldSize();
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360 - 180);
    }
}
