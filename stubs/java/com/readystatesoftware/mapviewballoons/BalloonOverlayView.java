// Stand-in for the map-view-balloons BalloonOverlayView: the balloon's view, filled by its subclass.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amazon.geo.maps.OverlayItem;

public abstract class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
    private final LinearLayout mLayout;

    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        setPadding(10, 0, 10, balloonBottomOffset);
        mLayout = new LinearLayout(context);
        mLayout.setBackgroundColor(Color.WHITE);
        addView(mLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setupView(context, mLayout);
    }

    /** Builds the balloon's content inside parent. */
    protected abstract void setupView(Context context, ViewGroup parent);

    /** Shows item in the content that setupView built. */
    protected abstract void setBalloonData(Item item, ViewGroup parent);

    public void setData(Item item) {
        setBalloonData(item, mLayout);
    }
}
