/*
 * Turns a map tap into a server lookup for a house at that point and shows the result in a custom
 * info window. A tap cancels any pending lookup, removes the previous marker and runs a new
 * TileClickDownloadTask on the thread pool. The shared download listener acts only on results from
 * the task still held in mCurrentTask. On success a blank-icon marker is added, the camera moves
 * to it and its window opens, and CustomInfoWindowAdapter fills that window from
 * mCurrentSelection. Tapping the window asks AreaActivity to show the selected house.
 */
package com.fenbelio.adwell.maps;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenbelio.adwell.AreaActivity;
import com.fenbelio.adwell.FenbelioApp;
import com.fenbelio.adwell.R;
import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.api.TileClickDownloadTask;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.model.HouseFilter;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.PriceViewHolder;
import com.fenbelio.adwell.util.ThreadPool;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

// Manages map taps and the info windows shown for the tapped house.

public class InfoWindowManager
{
    ///////////////////////////
    // PUBLIC METHODS
    ///////////////////////////

    public InfoWindowManager(Context context, GoogleMap map, int areaId)
    {
        mContext = context;
        mMap = map;
        mAreaId = areaId;
        mImageDownloader = ImageDownloader.getInstance();

        // The listener fields are set by their initializers before this constructor body runs, so
        // they are already non-null here.
        mMap.setOnMapClickListener(mMapClickListener);
        mMap.setOnInfoWindowClickListener(mInfoWindowClickListener);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
    }

    // Set our current filter.  Must set this before showing InfoWindows or
    // the tap query won't use the filter.
    public void setFilter(HouseFilter filter)
    {
        if (filter == null)
        {
            // With no query string, tapUrl appends nothing after the lat and lng parameters.
            mFilterQueryString = null;
        }
        else
        {
            // Only the string is kept, so setFilter must be called again after the filter changes
            // for new taps to use it.
            mFilterQueryString = filter.getQueryString();
        }
    }

    // Called when the user taps the map.  If there's a house within range,
    // a marker shows on it, and its InfoWindow displays a pending image
    // until the image download completes.
    private void onMapClick(LatLng point)
    {
        // May as well cancel an existing tile download task
        cancelPendingMapClick();

        // Only one tapped marker is shown at a time.
        clearCurrentSelection();

        // A fresh task is made for each tap, and the listener compares against this exact instance
        // to tell current results from stale ones.
        mCurrentTask = new TileClickDownloadTask();
        mCurrentTask.setListener(mDownloadListener);

        // Zoom is rounded to a whole level, so a camera zoom of 14.6 sends 15.
        int zoomLevel = Math.round(mMap.getCameraPosition().zoom);
        String url = tapUrl(zoomLevel, point.latitude, point.longitude);

        if (!ThreadPool.tryExecute(mCurrentTask, new String[]{url}))
        {
            // If the pool rejects the task, it goes straight down the failure path, which clears
            // mCurrentTask because this task is still current.
            mDownloadListener.onDownloadFailed(mCurrentTask);
        }
    }

    public void cancelPendingMapClick()
    {
        if (mCurrentTask != null)
        {
            DownloadTask<House> oldTask = mCurrentTask;
            // The field is cleared before cancelling, so any later callback from this task fails
            // the identity check and is ignored.
            mCurrentTask = null;

            oldTask.cancel(true);
        }
    }

    ///////////////////////////
    // PRIVATE METHODS
    ///////////////////////////

    private void clearCurrentSelection()
    {
        if (mCurrentSelection.marker != null)
        {
            // The tapped-house marker is removed from the map, so at most one such marker is
            // shown.
            mCurrentSelection.marker.remove();
        }

        mCurrentSelection.house  = null;
        mCurrentSelection.marker = null;
    }

    private void saveCurrentSelection(House house, Marker marker)
    {
        mCurrentSelection.house = house;
        mCurrentSelection.marker = marker;
    }

    private void onHouseClick(House house)
    {
        // loc is expected to be exactly [latitude, longitude], and anything else is logged and
        // skipped.
        if (house.loc == null || house.loc.length != 2)
        {
            Log.w(LOG_TAG, "tile_click house missing loc: " + house.id);
        }
        else
        { 
            LatLng loc = new LatLng(house.loc[0], house.loc[1]);

            // A new marker with a blank icon is created for each tapped house;
            // its info window is drawn by CustomInfoWindowAdapter.
            Marker marker = mMap.addMarker(new MarkerOptions()
                .position(loc)
                .title(house.title())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.blank)));
    
            // Save the current selection so we can show the right thing in
            // the info window.
    
            saveCurrentSelection(house, marker);

            // Center the map on the tapped house.
    
            mMap.animateCamera(CameraUpdateFactory.newLatLng(loc), 500, null);
    
            // Show the info window after centering the camera.
            
            marker.showInfoWindow();
        }
    }

    // Builds the tile_click URL for a map tap, including the current filter.
    private String tapUrl(int zoomLevel, double lat, double lng)
    {
        String url = new StringBuilder()
            .append("http://")
            .append(FenbelioApp.WEB_SERVER)
            .append("/u/tile_click/")
            .append(mAreaId)
            .append("/")
            .append(zoomLevel)
            .append("?lat=")
            .append(lat)
            .append("&lng=")
            .append(lng)
            .toString();

        // The query already has parameters after "?", so the filter string is joined with "&".
        if (mFilterQueryString != null)
        {
            url = new StringBuilder()
                .append(url)
                .append("&")
                .append(mFilterQueryString)
                .toString();
        }

        return url;
    }

    /**
     * Holds the tapped house and its marker together; both are set in one call and cleared in one
     * call.
     */
    private class Selection
    {
        House  house = null;
        Marker marker = null;
    }

    // Impl of GoogleMap.OnMapClickListener.onMapClick.  Kicks off
    // a house lookup from the server.  A new tap stomps any existing
    // lookup operation.
    private GoogleMap.OnMapClickListener mMapClickListener = new GoogleMap.OnMapClickListener()
    {
        public void onMapClick(LatLng point)
        {
            InfoWindowManager.this.onMapClick(point);
        }
    };

    // Impl of OnInfoWindowClickListener.onInfoWindowClick
    private GoogleMap.OnInfoWindowClickListener mInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener()
    {
        public void onInfoWindowClick(Marker marker)
        {
            // The house and marker are saved together, so a non-null house means the marker below
            // is non-null too.
            if (mCurrentSelection.house == null)
            {
                Log.w(LOG_TAG, "InfoWindow click with no house");
            }
            else if (!marker.getId().equals(mCurrentSelection.marker.getId()))
            {
                Log.w(LOG_TAG, "Could not show house: Wrong marker");
            }
            else
            {
                // Only the house id is passed on, and AreaActivity opens the house from it.
                AreaActivity.requestShowHouse(mContext, mCurrentSelection.house.id);
            }
        }
    };

    private DownloadTask.DownloadListener<House>mDownloadListener
        = new DownloadTask.DownloadListener<House>()
    {
        public void onDownloadCompleted(DownloadTask<House> task, House house)
        {
            // Results from a cancelled or replaced task are dropped, so a slow earlier lookup
            // cannot override a newer tap.
            if (task == mCurrentTask)
            {
                if (Log.d())
                {
                    Log.d(LOG_TAG, "tile_click download completed");
                }

                try
                {
                    // A null house means nothing was found at the tap. The old selection was
                    // already cleared in onMapClick, so nothing is shown.
                    if (house != null)
                    {
                        onHouseClick(house);
                    }
                }
                finally
                {
                    // The task is cleared in finally, so an exception in onHouseClick still leaves
                    // no stale current task.
                    mCurrentTask = null;
                }
            }
            else
            {
                if (Log.d())
                {
                    Log.d(LOG_TAG, "Ignoring tile_click download for old task");
                }
            }
        }

        public void onDownloadFailed(DownloadTask<House> task)
        {
            if (task == mCurrentTask)
            {
                if (Log.d())
                {
                    Log.d(LOG_TAG, "tile_click returned null");
                }

                // Clearing the field lets the next tap start without cancelling a finished task.
                mCurrentTask = null;
            }
            else
            {
                if (Log.d())
                {
                    Log.d(LOG_TAG, "Ignoring tile_click download failure for old task");
                }
            }
        }
    };

    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        // Impl of InfoWindowAdapter.getInfoContents.  We always do the full window
        // in getInfoWindow.
        public View getInfoContents(Marker marker)
        {
            // getInfoWindow never returns null, so the map always uses the full custom window and
            // never reaches this.
            return null;
        }

        public View getInfoWindow(Marker marker)
        {
            // A new view is inflated on every call, including each redraw that InfoWindowImageView
            // triggers, and every call starts the photo download again.
            LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.area_map_item, null);

            Resources res = mContext.getResources();

            // The cast requires the area_map_item layout to declare its image_view as an
            // InfoWindowImageView.
            InfoWindowImageView imageView = (InfoWindowImageView)v.findViewById(R.id.image_view);
            TextView titleView = (TextView)v.findViewById(R.id.title_view);
            TextView bedsView = (TextView)v.findViewById(R.id.beds_view);
            PriceViewHolder pvHolder = new PriceViewHolder();

            pvHolder.priceView = (TextView)v.findViewById(R.id.price_view);
            pvHolder.priceFromView = (TextView)v.findViewById(R.id.price_from_view);
            pvHolder.priceLabelView = (TextView)v.findViewById(R.id.price_label_view);

            titleView.setText(marker.getTitle());

            // Only the marker linked to mCurrentSelection gets the house details;
            // any other marker shows just its title.
            if (mCurrentSelection.marker != null && marker.getId().equals(mCurrentSelection.marker.getId()))
            {
                // Only the marker that matches the current selection gets price, beds and a photo;
                // other markers get just their title.
                House house = mCurrentSelection.house;

                String val = house.priceString(res);
                pvHolder.setPriceText(val, res);

                bedsView.setText(house.bedsString(res));

                String url;
                // A non-empty size string selects a named photo size; otherwise the pixel size
                // from the dimension resource is used.
                String sizeString = res.getString(R.string.area_small_photo_download_size);

                if (!TextUtils.isEmpty(sizeString))
                {
                    url = ImageHelper.houseUrl(sizeString, house.id);
                }
                else
                {
                    int imageSize = res.getDimensionPixelSize(R.dimen.area_small_photo_size);

                    url = ImageHelper.houseUrlPx(imageSize, house.id);
                }

                // pending_image is shown until the photo arrives and is set on the view.
                mImageDownloader.download(url, imageView, R.drawable.pending_image);

                // Linking the marker lets the view reopen the info window when the bitmap is set,
                // so the map takes a new snapshot that includes the photo.
                imageView.setMarker(marker);
            }
            else
            {
                // The window is still returned, showing only the marker title.
                Log.w(LOG_TAG, "Could not info window: Wrong marker");
            }

            return v;
        }
    }

    private final GoogleMap mMap;
    private final ImageDownloader mImageDownloader;

    private final int mAreaId;
    private final Context mContext;
    /**
     * This object is final and is reused for every selection, and only its fields are changed.
     */
    private final Selection mCurrentSelection = new Selection();

    // Current filter settings
    private String mFilterQueryString = null;

    /**
     * The lookup now in flight, or null when none is pending; its identity decides which download
     * callbacks are acted on.
     */
    private DownloadTask<House> mCurrentTask = null;

    private static final String LOG_TAG = "InfoWindowManager";
}
