/*
 * Shows one area's houses on a map and keeps the map in step with that area's filter, looked up by
 * the area id passed in the intent. Each time the area state changes, a DataSetObserver
 * (registered only while the activity is resumed) calls reloadIfNecessary, updateCount and
 * updateViews in turn. reloadIfNecessary compares the state's filter signature with the one last
 * shown and, on a change, rebuilds the tile overlay and refits the viewport. updateViews shows a
 * loading dialog until the data is done, then picks between the map and a no-results panel.
 */
package com.fenbelio.adwell.amazon;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.fenbelio.adwell.AreaState;
import com.fenbelio.adwell.FenbelioApp;
import com.fenbelio.adwell.R;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/** 
 * Displays the map for a single area, with filters applied.
 * 
 * Important concepts:
 * 
 *    SIGNATURE: This activity watches the area state filter and keeps track of its
 *      signature. Every time the area state is updated, this activity checks to see
 *      whether it needs to reload the map by comparing signatures.
 */
public class AreaMapActivity extends MapActivity  {
    private static final String LOG_TAG = "AreaMapActivity";
    private static final String MAP_KEY = "";
	
	/**
	 * Bundle keys used to keep the last shown filter signature and the "viewport already fitted"
	 * flag across re-creation.
	 */
	private static final String STATE_FILTER_SIG = "fenbelio.state.filter_sig";
	private static final String STATE_BOUNDS_SET = "fenbelio.state.bounds_set";

    private MapView mMapView = null;
    private TextView mLabelView = null;
    private View mNoResultsView = null;
    private View mClearFiltersView = null;
    private ProgressDialog mProgressDialog = null;

    /**
     * 0 when the intent carries no area id.
     */
    private int mAreaId = 0;
    private String mCurrentFilterSig = null;
    /**
     * Stays false until resetMap actually builds an overlay, so a reset that could not run yet is
     * retried on the next data change.
     */
    private boolean mMapInitialized = false;
    /**
     * True once the viewport has been fitted to the area's bounds; a filter change clears it so
     * the next reset refits.
     */
    private boolean mBoundsSet = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.amazon_area_map_fragment);

        mAreaId = getIntent().getIntExtra("fenbelio.extra.area_id", 0);
        // After re-creation the restored signature and bounds flag stop an unchanged filter from
        // refitting the viewport the user already moved.
        if (savedInstanceState != null) {
        	mCurrentFilterSig = savedInstanceState.getString(STATE_FILTER_SIG);
        	mBoundsSet = savedInstanceState.getBoolean(STATE_BOUNDS_SET);
        } else {
        	mCurrentFilterSig = null;
        }
        if (Log.d()) Log.d(LOG_TAG, "filter sig = " + mCurrentFilterSig);
        initViews();
	}

    @Override
	public void onStart() {
		if (Log.d()) Log.d(LOG_TAG, "CB: onStart");
		super.onStart();
	}

    @Override
	public void onResume() {
		if (Log.d()) Log.d(LOG_TAG, "CB: onResume");
		super.onResume();
		// Reload runs before the observer is registered, so any change made while paused is still
		// applied here.
		reloadIfNecessary();
		updateCount();
		if (getAreaState() != null) {
			// Paired with the unregister in onPause, so the observer only gets updates while the
			// activity is resumed.
			getAreaState().registerObserver(mAreaStateObserver);
		}
		updateViews();
	}

    @Override
	public void onPause() {
    	if (Log.d()) Log.d(LOG_TAG, "CB: onPause");
		super.onPause();
		if (getAreaState() != null) {
			getAreaState().unregisterObserver(mAreaStateObserver);
		}
	}

	/**
	 * Setting the filter to null clears it; when the observer fires, reloadIfNecessary sees any
	 * resulting change in signature.
	 */
	public void onClearFiltersClick(View v) {
    	if (Log.d()) Log.d(LOG_TAG, "Click on clear filters");
    	if (getAreaState() != null) {
    		getAreaState().setFilter(null);
    	}
	}
    
    private void onDataSetChanged() {
    	if (Log.v()) Log.v(LOG_TAG, "onDataSetChanged");
    	reloadIfNecessary();
    	updateCount();
    	updateViews();
    }

	/**
	 * A new signature clears mBoundsSet so the map refits, and the map is also reset if it was
	 * never built, even when the signature matches. For example, after rotation the restored
	 * signature matches, but mMapInitialized is false on the new instance, so the overlay is
	 * rebuilt without refitting because mBoundsSet was restored as true.
	 */
	private void reloadIfNecessary() {
		if (getAreaState() != null) {
			String filterSig = getAreaState().getSignature();
			boolean changed = !filterSig.equals(mCurrentFilterSig);
			if (changed) {
				mBoundsSet = false;
			}
			if (!mMapInitialized || changed) {
				mCurrentFilterSig = filterSig;
				if (Log.d()) Log.d(LOG_TAG, "reloading map");
				resetMap();
			}
		}
	}

	private void updateViews() {
    	if (Log.v()) Log.v(LOG_TAG, "updateViews");
    	// Data counts as done either when all houses are loaded or when loading failed, so a
    	// failure also ends the loading dialog.
    	boolean dataDone = (getAreaState() != null) && (getAreaState().allHousesLoaded() || 
                getAreaState().getState() == Progress.State.FAILED);
    	if (dataDone) {
    		hideProgressDialog();
    		boolean haveHouses = getAreaState().getArea() != null && getAreaState().getArea().getNumMapped() > 0;
    		boolean haveMap = getAreaState().getArea() != null && getAreaState().getArea().hasMap();
    		int mapVis, labelVis, noResultsVis, clearFiltersVis;
    		// Map with houses shows the map, with the count label only when all houses loaded
    		// (hidden in the failed case); otherwise the no-results panel shows, with the
    		// clear-filters option only when the area has a map.
    		if (haveMap && haveHouses) {
    			mapVis = View.VISIBLE;
    			labelVis = getAreaState().allHousesLoaded() ? View.VISIBLE : View.GONE;
    			noResultsVis = View.GONE;
    			clearFiltersVis = View.GONE;
    		} else {
    			mapVis = View.GONE;
    			labelVis = View.GONE;
    			noResultsVis = View.VISIBLE;
    			clearFiltersVis = haveMap ? View.VISIBLE : View.GONE;
    		}
    		mMapView.setVisibility(mapVis);
    		mLabelView.setVisibility(labelVis);
    		mNoResultsView.setVisibility(noResultsVis);
    		mClearFiltersView.setVisibility(clearFiltersVis);
    	} else {
        	if (Log.v()) Log.v(LOG_TAG, "Showing progress dialog. State = " +
        			(getAreaState() == null ? null : getAreaState().getState()));
    		showProgressDialog();
    	}
	}

	protected void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
	
	protected void showProgressDialog() {
		// Creates the dialog only once, so repeated calls while loading do not stack dialogs; it
		// cannot be cancelled by back or an outside touch.
		if (mProgressDialog == null) {
			String loadingStr = getResources().getString(R.string.area_map_loading);
            mProgressDialog = ProgressDialog.show(this, "", loadingStr, true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(STATE_FILTER_SIG, mCurrentFilterSig);
    	outState.putBoolean(STATE_BOUNDS_SET, mBoundsSet);
    }

    @Override
    protected void onDestroy() {
    	if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy");
    	// Dismisses any open loading dialog before the activity goes away.
    	hideProgressDialog();
    	super.onDestroy();
    }

	protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * May return null; callers check it before use.
     */
    private AreaState getAreaState() {
        FenbelioApp app = (FenbelioApp)getApplication();
        return app.getAreaState(mAreaId);
    }
    
	/**
	 * Does nothing until both the area and the map view exist. Otherwise it closes open balloons
	 * and replaces every overlay with one tile overlay built from a copy of the current filter, so
	 * only the current filter's tiles are drawn.
	 */
	private void resetMap() {
        Area area = getAreaState().getArea();
        if (area == null) {
        	Log.i(LOG_TAG, "Cannot reset map yet because area is not loaded");
        } else if (mMapView == null) {
        	Log.i(LOG_TAG, "Cannot reset map yet because map view is not created");
        } else {
        	if (Log.d()) Log.d(LOG_TAG, "Resetting map");
        	TileOverlay.hideBalloons(mMapView);
        	updateCount();
        	
			// Add tiles for the layer to the map
			TileOverlay tileOverlay = new TileOverlay(this, area.id, getAreaState().getFilterCopy());
			List<Overlay> mapOverlays = mMapView.getOverlays();
			mapOverlays.clear();
			mapOverlays.add(tileOverlay);
			
			if (!mBoundsSet) {
				fitMapToBounds();
			}
			
	    	if (Log.v()) Log.v(LOG_TAG, "Map reset");
	    	mMapInitialized = true;
        }
	}
	
    private void updateCount() {
        if (getAreaState() != null && getAreaState().allHousesLoaded()) {
            Area area = getAreaState().getArea();
            mLabelView.setText(area.title + ": " + area.getNumMapped() +  " on the map");
            // The map view is added to the container after the label, so the label is brought
            // forward to stay visible above it.
            mLabelView.bringToFront();        	
        } else {
        	mLabelView.setText("");
        }
	}

    private void initViews() {
    	RelativeLayout mapContainer = (RelativeLayout)findViewById(R.id.map_container);
    	mLabelView = (TextView)mapContainer.findViewById(R.id.map_label);
    	mNoResultsView = mapContainer.findViewById(R.id.no_results_view);
    	mClearFiltersView = mapContainer.findViewById(R.id.clear_filters_view);
    	
        // Layout params that make the MapView fill its container
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        
        // Create the MapView
        mMapView = new MapView(this, MAP_KEY);
        mMapView.setClickable(true);
        mMapView.setBuiltInZoomControls(true);
        mapContainer.addView(mMapView, relativeLayoutParams);
    }

    /**
     * Returns {south lat, west lng, north lat, east lng}, or null when the area has no bounds.
     */
    private float[] getAreaBounds(Area area) {
        LatLngBounds llBounds = area.getBounds();
        return  llBounds != null ? new float[] {(float)llBounds.southwest.latitude, (float)llBounds.southwest.longitude,
                (float)llBounds.northeast.latitude, (float)llBounds.northeast.longitude} : null;
    }
	
	private void fitMapToBounds() {
		Area area = getAreaState().getArea();
        float[] bounds = getAreaBounds(area);
		// mBoundsSet stays false when there are no bounds, so a later reset will try again.
		if (bounds != null && bounds.length == 4) {
			fitMapToBounds(mMapView, bounds);
			mBoundsSet = true;
		} else {
			if (Log.d()) Log.d(LOG_TAG, "No bounds for area " + area.id);
		}
	}
	
	/**
	 * Centres on the midpoint and zooms to the span, both in microdegrees. For example, bounds
	 * {37.0, -122.5, 37.2, -122.3} give a centre of about (37100000, -122400000) and a span of
	 * about 200000 by 200000; the int casts truncate toward zero.
	 */
	private static void fitMapToBounds(MapView mapView, float[] bounds) {
        MapController controller = mapView.getController();
		float latRange = Math.abs(bounds[2] - bounds[0]);
		float lngRange = Math.abs(bounds[3] - bounds[1]);
		GeoPoint center = new GeoPoint((int)((bounds[0] + bounds[2]) / 2 * 1e6), (int)((bounds[1] + bounds[3]) / 2 * 1e6));
		controller.setCenter(center);
		controller.zoomToSpan((int)(latRange * 1e6), (int)(lngRange*1e6));
	}
	
	/**
	 * Both a change and an invalidation run the same refresh path.
	 */
	private DataSetObserver mAreaStateObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataSetChanged();
		}
		@Override
		public void onInvalidated() {
			onDataSetChanged();
		}
	};
}
