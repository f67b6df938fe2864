// Stand-in for the Google Maps v2 TileOverlay: a tile layer on the map.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider mTileProvider;

    public TileOverlay(TileOverlayOptions options) {
        mTileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }
}
