package com.fenbelio.adwell.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenbelio.adwell.util.Log;
import com.google.android.gms.maps.model.Marker;

// Utility derived class for ImageView that works with InfoWindows.  In contrast with a
// normal ImageView, it allows the info window to be redrawn after the image has loaded.
// This is necessary given that the Google maps code takes a snapshot of the image when
// the info window is open.
////////////////////////////
public class InfoWindowImageView extends ImageView
{
    public InfoWindowImageView(Context context)
    {
        super(context);
    }

    public InfoWindowImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InfoWindowImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    ///////////////////////////
    // PUBLIC METHODS
    ///////////////////////////

    // Registers a marker that will be redrawn when the image loads
    public void setMarker(Marker marker)
    {
        // The marker is held until replaced. Null, the initial value, turns off the redraw in
        // setImageBitmap.
        mMarker = marker;
    }

    // Impl of ImageView.setImageBitmap
    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // The bitmap is set before the redraw so the new snapshot of the info window includes it.
        super.setImageBitmap(bm);

        // Re-showing the window makes the map take a fresh snapshot. This is done only while this
        // marker's window is open, so a late image never pops open a window the user closed.
        if (mMarker != null && mMarker.isVisible() && mMarker.isInfoWindowShown())
        {
            if (Log.v())
            {
                Log.v(LOG_TAG, "Image changed.  Redrawing InfoWindow");
            }

            mMarker.showInfoWindow();
        }
        else
        {
            if (Log.v())
            {
                Log.v(LOG_TAG, "No InfoWindow redraw");
            }
        }
    }

    ///////////////////////////
    // MEMBERS
    ///////////////////////////

    private Marker mMarker = null;

    private static final String LOG_TAG = "InfoWindowImageView";
}
