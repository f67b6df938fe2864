// Stand-in for the Google Maps v2 MapView: a view that holds one GoogleMap, draws its tile
// overlays, turns a tap into a map click at the point under the finger and a drag into a camera
// move, and shows the info window of a marker. Under the tiles is a plain background: the base
// map renderer is not rebuilt.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapView extends FrameLayout {
    private static final ExecutorService TILE_LOADER = Executors.newFixedThreadPool(2);

    private final GoogleMap mMap = new GoogleMap(this);
    /**
     * Tiles of each overlay by position; a null value marks one that is loading. An overlay's
     * tiles go with it once the map drops it.
     */
    private final Map<TileOverlay, Map<String, Bitmap>> mTiles = new WeakHashMap<TileOverlay, Map<String, Bitmap>>();
    private View mInfoWindow;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int zoom = Math.round(mMap.getCameraPosition().zoom);
        int n = 1 << zoom;
        double size = 256 * Math.pow(2, mMap.getCameraPosition().zoom - zoom);
        double left = Projection.x(mMap.getCameraPosition().target.longitude) * n - getWidth() / 2.0 / size;
        double top = Projection.y(mMap.getCameraPosition().target.latitude) * n - getHeight() / 2.0 / size;
        for (TileOverlay overlay : mMap.getTileOverlays()) {
            for (int ty = Math.max(0, (int) Math.floor(top)); ty < Math.min(n, top + getHeight() / size); ty++) {
                for (int tx = (int) Math.floor(left); tx < left + getWidth() / size; tx++) {
                    Bitmap tile = tile(overlay, ((tx % n) + n) % n, ty, zoom);
                    if (tile != null) {
                        int x = (int) ((tx - left) * size), y = (int) ((ty - top) * size);
                        canvas.drawBitmap(tile, null, new Rect(x, y, (int) (x + size), (int) (y + size)), null);
                    }
                }
            }
        }
    }

    /** The tile if it has arrived; else its download starts and the view redraws when it comes. */
    private Bitmap tile(TileOverlay overlay, final int x, final int y, final int zoom) {
        final TileProvider provider = overlay.getTileProvider();
        final String key = zoom + "/" + x + "/" + y;
        final Map<String, Bitmap> tiles;
        synchronized (mTiles) {
            if (!mTiles.containsKey(overlay)) {
                mTiles.put(overlay, new HashMap<String, Bitmap>());
            }
            tiles = mTiles.get(overlay);
            if (tiles.containsKey(key)) {
                return tiles.get(key);
            }
            tiles.put(key, null);
        }
        TILE_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Tile tile = provider.getTile(x, y, zoom);
                if (tile != null && tile.data != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    synchronized (mTiles) {
                        tiles.put(key, bitmap);
                    }
                    postInvalidate();
                }
            }
        });
        return null;
    }

    /**
     * Never null here; the real getMap can give null when Google Play services are not ready.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * These lifecycle calls do nothing here; the real MapView must be passed each of them and
     * creates, pauses and frees its map through them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && (oldw == 0 || oldh == 0)) {
            // The map is ready once it has a size, and says so as a camera change.
            mMap.onCameraChanged();
        }
    }

    void showInfoWindow(final Marker marker, View view) {
        if (mInfoWindow != null) {
            removeView(mInfoWindow);
            mInfoWindow = null;
        }
        if (view != null) {
            mInfoWindow = view;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.infoWindowClick(marker);
                }
            });
            // The window sits at the view's centre, not above the marker as on the real map.
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    /**
     * Handles only one-finger drags and taps; the real map also zooms on pinch and double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
                    mDragging = true;
                }
                if (mDragging) {
                    Point center = new Point((int) (getWidth() / 2 - (event.getX() - mLastX)),
                            (int) (getHeight() / 2 - (event.getY() - mLastY)));
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(mMap.getProjection().fromScreenLocation(center)));
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    mMap.click(new Point((int) event.getX(), (int) event.getY()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
