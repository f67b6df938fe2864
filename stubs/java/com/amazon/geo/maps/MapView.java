// Stand-in for the Amazon maps MapView: keeps the centre, zoom level and spans, has its overlays
// draw on its Canvas, offers them a tap at the point under the finger and pans on a drag. The map
// itself (streets, labels) is the device's part and is not rebuilt: the background is plain.
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 3;
    private int[] mPendingSpan;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    /** Pixels across the whole world at this zoom level: the tiles are of zoom level - 1. */
    double worldSize() {
        return 256 * Math.pow(2, mZoomLevel - 1);
    }

    public int getLatitudeSpan() {
        Projection p = getProjection();
        return Math.abs(p.fromPixels(0, 0).getLatitudeE6() - p.fromPixels(0, getHeight()).getLatitudeE6());
    }

    public int getLongitudeSpan() {
        return (int) (getWidth() / worldSize() * 360E6);
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        invalidate();
    }

    /** Zooms in as far as shows both spans; waits for a size if the view has none yet. */
    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            mPendingSpan = new int[] { latSpanE6, lonSpanE6 };
            return;
        }
        mPendingSpan = null;
        mZoomLevel = MAX_ZOOM;
        while (mZoomLevel > 1 && (getLatitudeSpan() < latSpanE6 || getLongitudeSpan() < lonSpanE6)) {
            mZoomLevel--;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPendingSpan != null) {
            zoomToSpan(mPendingSpan[0], mPendingSpan[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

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
                    setCenter(getProjection().fromPixels((int) (getWidth() / 2 - (event.getX() - mLastX)),
                            (int) (getHeight() / 2 - (event.getY() - mLastY))));
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging && isClickable()) {
                    GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
