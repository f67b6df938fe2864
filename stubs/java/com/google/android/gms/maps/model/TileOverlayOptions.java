// Stand-in for the Google Maps v2 TileOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * Only the tile provider exists here.
 */
public final class TileOverlayOptions {
    private TileProvider mTileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }
}
