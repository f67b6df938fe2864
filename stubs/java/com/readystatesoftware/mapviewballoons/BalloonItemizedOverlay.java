// Stand-in for the map-view-balloons BalloonItemizedOverlay: a tapped item opens its balloon over
// the map at the item's point, and a tap on the balloon reaches onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mMapView;
    private BalloonOverlayView<Item> mBalloonView;
    private int mBalloonBottomOffset;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        mMapView = mapView;
    }

    public MapView getMapView() {
        return mMapView;
    }

    /**
     * Always 0 here, as nothing sets it; the real library has a setter for it.
     */
    public int getBalloonBottomOffset() {
        return mBalloonBottomOffset;
    }

    protected abstract BalloonOverlayView<Item> createBalloonOverlayView();

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    @Override
    protected final boolean onTap(final int index) {
        final Item item = getItem(index);
        if (mBalloonView == null) {
            mBalloonView = createBalloonOverlayView();
            mMapView.addView(mBalloonView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        mBalloonView.setData(item);
        mBalloonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBalloonTap(index, item);
            }
        });
        // Puts the balloon's top-left at the item's point; the real library anchors the balloon's
        // bottom centre there.
        Point p = mMapView.getProjection().toPixels(item.getPoint(), null);
        mBalloonView.setTranslationX(p.x);
        mBalloonView.setTranslationY(p.y);
        mBalloonView.setVisibility(View.VISIBLE);
        return true;
    }

    public void hideBalloon() {
        if (mBalloonView != null) {
            mBalloonView.setVisibility(View.GONE);
        }
    }
}
