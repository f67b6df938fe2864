/*
 * Checks that Mercator puts a point into the tile whose tile2lat and tile2lon edges bracket it at
 * several zooms, and that the grid ends at the world's edges.
 */
package com.fenbelio.adwell.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MercatorTest {

    @Test
    public void theTileOfAPointLiesBetweenThatTilesEdges() {
        double lat = 48.5343, lng = -123.0171;
        for (int zoom : new int[] {0, 3, 10, 15}) {
            Point tile = Mercator.projectGeoPoint(lat, lng, zoom, new Point());
            // Tile rows count southward, so row y's top edge lies at or above the point and row y
            // + 1's edge lies below it.
            assertTrue(Mercator.tile2lat(tile.y, zoom) >= lat && lat > Mercator.tile2lat(tile.y + 1, zoom));
            assertTrue(Mercator.tile2lon(tile.x, zoom) <= lng && lng < Mercator.tile2lon(tile.x + 1, zoom));
        }
        // The world's corners: the north-west tile starts at 180W, and the last row ends at the south edge.
        assertEquals(-180, Mercator.tile2lon(0, 4), 1e-9);
        assertEquals(85.0511, Mercator.tile2lat(0, 4), 1e-4);
        assertEquals(-85.0511, Mercator.tile2lat(16, 4), 1e-4);
        // At zoom 4 there are 16 tiles on each side, so this corner falls in the last column and
        // row, index 15.
        Point southEast = Mercator.projectGeoPoint(-85, 179.9, 4, new Point());
        assertEquals(new Point(15, 15), southEast);
    }
}
