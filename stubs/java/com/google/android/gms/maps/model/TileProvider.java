// Stand-in for the Google Maps v2 TileProvider.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    /** The tile at x, y (counted from the north-west) and zoom; null if none can be had now. */
    Tile getTile(int x, int y, int zoom);
}
