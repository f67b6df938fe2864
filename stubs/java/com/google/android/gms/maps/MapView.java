// Stand-in for the Google Maps v2 MapView: a view that holds one GoogleMap, turns a tap into a
// map click at the point under the finger and a drag into a camera move, and shows the info
// window of a marker. It draws a plain background: the map renderer is not rebuilt.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap mMap = new GoogleMap(this);
    private View mInfoWindow;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public GoogleMap getMap() {
        return mMap;
    }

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
            post(new Runnable() {
                @Override
                public void run() {
                    mMap.onCameraChanged();
                }
            });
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
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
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
