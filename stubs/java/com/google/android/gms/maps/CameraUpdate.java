// Stand-in for the Google Maps v2 CameraUpdate: turns the map's view size into a camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** The camera this update gives on a map of the given size in pixels, from the camera it has. */
    abstract CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight);
}
