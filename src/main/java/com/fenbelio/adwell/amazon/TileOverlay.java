/*
 * Draws the map tiles that cover the visible region and forwards map taps. On each draw it works
 * out the visible corners, turns them into tile indices at a zoom level derived from the map zoom
 * and screen density, wraps those indices, and asks the shared TileDownloader for each tile's URL.
 * Cached tiles are drawn scaled into their pixel bounds. Missing tiles are requested, and the
 * downloader invalidates the map view once they arrive. Taps go to TapHandler, which runs one
 * tile_click download at a time and shows the returned house in an InfoWindowOverlay; the filter
 * query string is added to both tile and tap URLs.
 */
package com.fenbelio.adwell.amazon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.Projection;
import com.fenbelio.adwell.FenbelioApp;
import com.fenbelio.adwell.api.TileClickDownloadTask;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.model.HouseFilter;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.ThreadPool;

import java.util.List;

/**
 * Map overlay that draws the downloaded tiles and handles taps on the map.
 */
public class TileOverlay extends Overlay {
    private static final String LOG_TAG = "TileOverlay";
    private static final boolean DEBUGMODE = false;
    /**
     * Screens whose densityDpi is above this value use one tile zoom level lower. For example, at
     * map zoom 15 a 240 dpi screen uses tile zoom 13, while a 160 dpi screen uses 14.
     */
    private static final int DENSITY_ZOOM_THRESH = 200;

    private final TapHandler mTapHandler = new TapHandler();
    protected final Paint mPaint = new Paint();
    /**
     * These scratch objects are reused for every tile, so draw must not run on more than one
     * thread at a time.
     */
    private final Rect mTileRect = new Rect();
    private final Point mTileTopLeft = new Point();
    private final Point mTileBotRight = new Point();
    private final int mAreaId;
    private final int mDensityDpi;
    private final String mFilterQueryString;
    private final TileDownloader mTileDownloader;

    public TileOverlay(Context context, int areaId, HouseFilter filter) {
        mAreaId = areaId;
        // With a null filter, neither tile nor tap URLs get a query string.
        if (filter == null) {
            mFilterQueryString = null;
        }
        else {
            mFilterQueryString = filter.getQueryString();
        }
        // The downloader is a process-wide singleton, so every overlay shares one tile cache.
        mTileDownloader = TileDownloader.getInstance();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Density is read once here, so getTileZoomLevel stays fixed for the life of the overlay.
        mDensityDpi = metrics.densityDpi;
    }

    /**
     * Hides any ballon popups (implementations of InfoWindowOverlay) among the map's overlays.
     * @param mapView the MapView whose overlays are searched for the InfoWindowOverlay
     */
    public static void hideBalloons(MapView mapView) {
        if (mapView != null) {
            final List<Overlay> mapOverlays = mapView.getOverlays();
            for (Overlay overlay : mapOverlays) {
                if (overlay instanceof InfoWindowOverlay) {
                    ((InfoWindowOverlay)overlay).hideBalloon();
                }
            }
        }
    }

    /**
     * Set the "alpha" value of the overlay paint.
     * @param alpha integer between 0 (completely transparent) and 255 (completely opaque).
     */
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing, so tiles are drawn only once per frame.
        if (!shadow) {
            if (Log.v()) {
                Log.v(LOG_TAG, "draw");
            }
            final Projection pj = mapView.getProjection();
            final int zoomLevel = getTileZoomLevel(mapView);
            final int latSpan = mapView.getLatitudeSpan();
            final int longSpan = mapView.getLongitudeSpan();
            // Corners are in microdegrees, taken as the center plus or minus half the span, using
            // integer division.
            final int topLatitude = mapView.getMapCenter().getLatitudeE6() + (latSpan / 2);
            final int leftLongitude = mapView.getMapCenter().getLongitudeE6() - (longSpan / 2);
            final int bottomLatitude = mapView.getMapCenter().getLatitudeE6() - (latSpan / 2);
            final int rightLongitude = mapView.getMapCenter().getLongitudeE6() + (longSpan / 2);

            // The projected corner points are then used as tile column and row indices.
            Point leftTopXY = Mercator.projectGeoPoint(topLatitude / 1E6, leftLongitude / 1E6, zoomLevel, new Point(0, 0));
            Point rightBottomXY = Mercator.projectGeoPoint(bottomLatitude / 1E6, rightLongitude / 1E6, zoomLevel, new Point(0, 0));

            int tileNeededAtLeft = leftTopXY.x;
            int tileNeededAtRight = rightBottomXY.x;
            int tileNeededAtTop = leftTopXY.y;
            int tileNeededAtBottom = rightBottomXY.y;

            // This is the number of tiles per axis at this zoom, for example 8 at zoom 3.
            final int mapTileUpperBound = 1 << zoomLevel;

            // For rows 5 to 7 and columns 10 to 13 this gives 3 * 4 = 12. The cache grows to at
            // least that size so that tiles needed on one screen are not evicted by each other.
            int numNeeded = (1+tileNeededAtBottom-tileNeededAtTop) * (1+tileNeededAtRight-tileNeededAtLeft);
            mTileDownloader.ensureCapacity(numNeeded);

            for (int y = tileNeededAtTop; y <= tileNeededAtBottom; y++) {
                for (int x = tileNeededAtLeft; x <= tileNeededAtRight; x++) {
                    // Columns outside 0..upper-1 wrap around, so a view that crosses the date line
                    // reuses existing tiles.
                    int tileX = posMod(x, mapTileUpperBound);
                    // The row is flipped to count from the bottom and then wrapped. With upper 8,
                    // y = 0 becomes 7 and y = 7 becomes 0.
                    int tileY = posMod(mapTileUpperBound - 1 - y, mapTileUpperBound);

                    String url = tileUrl(zoomLevel,tileX,tileY);

                    // A null result means the tile is not cached. A download has been started or
                    // is already pending, and the tile stays blank until the redraw.
                    Drawable currentMapTile = mTileDownloader.getTile(url, mapView);
                    if (currentMapTile != null) {
                        // Bounds are computed from the unwrapped x and y, so the tile lands where
                        // the current projection places that column and row.
                        GeoPoint gp = new GeoPoint((int) (Mercator.tile2lat(y, zoomLevel) * 1E6),
                                (int) (Mercator.tile2lon(x, zoomLevel) * 1E6));
                        pj.toPixels(gp, mTileTopLeft);
                        GeoPoint gp1 = new GeoPoint((int) (Mercator.tile2lat(y + 1, zoomLevel) * 1E6),
                                (int) (Mercator.tile2lon(x + 1, zoomLevel) * 1E6));
                        pj.toPixels(gp1, mTileBotRight);
                        // The drawable is stretched to fit the projected rectangle, whatever the
                        // bitmap's own pixel size.
                        mTileRect.set(mTileTopLeft.x, mTileTopLeft.y, mTileBotRight.x, mTileBotRight.y);

                        currentMapTile.setBounds(mTileRect);
                        currentMapTile.draw(canvas);
                    }
                }
            }

        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        if (Log.d()) {
            Log.d(LOG_TAG, "Map tap at " + p.getLatitudeE6() + ", " + p.getLongitudeE6());
        }
        mTapHandler.handleTap(p, mapView);
        // The base class result is returned, so the tap is not marked as consumed here.
        return super.onTap(p, mapView);
    }

    /**
     * Compute the tile zoom level from the map view zoom level.
     */
    private int getTileZoomLevel(MapView mapView) {
        // The tile zoom is one less than the map zoom, and one less again on screens above
        // DENSITY_ZOOM_THRESH.
        int zoomLevel = mapView.getZoomLevel() - 1;

        if (mDensityDpi > DENSITY_ZOOM_THRESH) {
            zoomLevel -= 1;
        }

        return zoomLevel;
    }

    /**
     * Construct the url to get the desired tile.
     */
    private String tileUrl(int zoomLevel, int tileX, int tileY) {
        // Tiles come from the asset server at area/zoom/x/y.png, with the filter after "?".
        String url = "http://" + FenbelioApp.ASSET_SERVER
                + "/u/tile/" + mAreaId + "/" + zoomLevel + "/"
                + tileX + "/" + tileY + ".png";
        if (mFilterQueryString != null) {
            url += "?" + mFilterQueryString;
        }
        return url;
    }

    /**
     * The result is always in 0..modulus-1. Negative values get the modulus added until they reach
     * zero or above, so posMod(-3, 8) = 5 and posMod(-8, 8) = 0. Positive values use %, so
     * posMod(9, 8) = 1, and 0 returns 0.
     */
    private int posMod(int number, int modulus) {
        if (number <= 0) {
            while (number < 0) {
                number += modulus;
            }
            return number;
        } else {
            number = number % modulus;
        }
        return number;
    }

    /**
     * Tracks at most one tile_click download. Callbacks from any other task are matched by
     * identity and ignored.
     */
    class TapHandler implements DownloadTask.DownloadListener<House> {
        private DownloadTask<House> mCurrentTask = null;
        private MapView mMapView = null;
        private InfoWindowOverlay mInfoOverlay = null;

        /**
         * Invoked when a tap is received.  The response is tile_click.
         * @param p the point that was tapped
         * @param mapView the MapView
         */
        public void handleTap(GeoPoint p, MapView mapView) {
            // Any earlier tap is abandoned before this one starts, so only the most recent tap can
            // open a balloon.
            cancelTap();
            mMapView = mapView;
            mCurrentTask = new TileClickDownloadTask();
            mCurrentTask.setListener(this);
            // Unlike getTileZoomLevel, no density adjustment is applied here.
            int zoomLevel = mapView.getZoomLevel() - 1;
            double lat = p.getLatitudeE6() / 1E6;
            double lng = p.getLongitudeE6() / 1E6;
            hideBalloons(mMapView);
            // If the pool refuses the task, the tap is handled as a failure, which clears
            // mCurrentTask.
            if (! ThreadPool.tryExecute(mCurrentTask, tapUrl(zoomLevel, lat, lng))) {
                onDownloadFailed(mCurrentTask);
            }
        }

        /**
         * Cancel any current tap download.
         */
        public void cancelTap() {
            if (mCurrentTask != null) {
                DownloadTask<House> oldTask = mCurrentTask;
                // The field is cleared before cancel so that any callback from the cancelled task
                // takes the ignore branch.
                mCurrentTask = null;
                oldTask.cancel(true);
            }
        }

        @Override
        public void onDownloadCompleted(DownloadTask<House> task, House house) {
            if (task == mCurrentTask) {
                if (Log.d()) {
                    Log.d(LOG_TAG, "tile_click download completed");
                }
                if (house != null) {
                    try {
                        // loc must hold exactly two values, latitude then longitude in degrees,
                        // which are scaled below to microdegrees.
                        if ((house.loc == null) || (house.loc.length != 2)) {
                            Log.w(LOG_TAG, "tile_click house missing loc: " + house.id);
                        }
                        else {
                            GeoPoint point = new GeoPoint(
                                (int)(1E6 * house.loc[0]), (int)(1E6 * house.loc[1]));
                            // The overlay is created and added to the map on first use only. Later
                            // taps reuse it.
                            InfoWindowOverlay overlay = getInfoOverlay(mMapView);
                            overlay.showWindow(mMapView, point, house);
                        }
                    } finally {
                        mCurrentTask = null;
                    }
                }
                // The current task is cleared even when house is null, so the next tap starts
                // fresh.
                mCurrentTask = null;
            }
            else {
                if (Log.d()) {
                    Log.d(LOG_TAG, "Ignoring tile_click download for old task");
                }
            }
        }

        @Override
        public void onDownloadFailed(DownloadTask<House> task) {
            if (task == mCurrentTask) {
                if (Log.d()) {
                    Log.d(LOG_TAG, "tile_click returned null");
                }
                mCurrentTask = null;
            }
            else {
                if (Log.d()) {
                    Log.d(LOG_TAG, "Ignoring tile_click download failure for old task");
                }
            }
        }

        /**
         * Gets the currently added InfoWindowOverlay or creates one.
         */
        private InfoWindowOverlay getInfoOverlay(MapView mapView) {
            if (mInfoOverlay == null) {
                if (Log.d()) {
                    Log.d(LOG_TAG, "Creating new map InfoWindowOverlay");
                }
                final List<Overlay> mapOverlays = mapView.getOverlays();
                mInfoOverlay = new InfoWindowOverlay(mapView);
                mapOverlays.add(mInfoOverlay);
            }
            return mInfoOverlay;
        }

        /**
         * Construct the url to tap on the desired pixel.
         */
        private String tapUrl(int zoomLevel, double lat, double lng) {
            // Taps go to the web server with lat and lng already in the query, which is why the
            // filter is joined with "&".
            String url = "http://" + FenbelioApp.WEB_SERVER
                    + "/u/tile_click/" + mAreaId + "/" + zoomLevel
                    + "?lat=" + lat + "&lng=" + lng;
            if (mFilterQueryString != null) {
                url += "&" + mFilterQueryString;
            }
            return url;
        }
    }

}
