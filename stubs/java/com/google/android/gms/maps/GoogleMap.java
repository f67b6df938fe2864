// Stand-in for the Google Maps v2 GoogleMap: holds the camera, markers, tile overlays and
// listeners of one MapView. Drawing the map is the device's part and is not rebuilt.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final MapView mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private int mNextMarkerId;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapClickListener mMapClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    private final Marker.Host mMarkerHost = new Marker.Host() {
        @Override
        public void showInfoWindow(Marker marker) {
            View v = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
            if (v == null && mInfoWindowAdapter != null) {
                v = mInfoWindowAdapter.getInfoContents(marker);
            }
            // When there is no adapter, or it gives null for both, no window is shown here, where
            // the real map falls back to its default window with the marker's title.
            mView.showInfoWindow(marker, v);
        }

        @Override
        public void remove(Marker marker) {
            mMarkers.remove(marker);
            // Takes down whatever info window is open, even another marker's, where the real map
            // closes only the removed marker's window.
            mView.showInfoWindow(marker, null);
        }
    };

    GoogleMap(MapView view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera, mView.getWidth(), mView.getHeight());
        onCameraChanged();
    }

    /**
     * Jumps straight to the new camera and calls onFinish at once, ignoring durationMs and never
     * calling onCancel; the real map animates over the duration.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Tells the camera change listener once the map has redrawn, as the device does. */
    void onCameraChanged() {
        mView.invalidate();
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(mCamera);
                }
            }
        });
    }

    void click(Point p) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(getProjection().fromScreenLocation(p));
        }
    }

    void infoWindowClick(Marker marker) {
        if (mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public void clear() {
        for (Marker m : new ArrayList<Marker>(mMarkers)) {
            m.remove();
        }
        mTileOverlays.clear();
        mView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (mNextMarkerId++), options, mMarkerHost);
        mMarkers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        mTileOverlays.add(overlay);
        mView.invalidate();
        return overlay;
    }

    List<TileOverlay> getTileOverlays() {
        return mTileOverlays;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }
}
