// Stand-in for the Amazon maps Overlay: a layer that the MapView draws and offers taps to.
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
