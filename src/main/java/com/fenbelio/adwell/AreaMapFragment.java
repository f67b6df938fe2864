package com.fenbelio.adwell;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenbelio.adwell.maps.InfoWindowManager;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.HouseFilter;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class AreaMapFragment extends Fragment {
	private static final String LOG_TAG = "AreaMapFragment";
	private static final String STATE_FILTER_SIG = "fenbelio.state.filter_sig";
	private static final String STATE_BOUNDS_SET = "fenbelio.state.bounds_set";

	private MapView mMapView = null;
	private TextView mLabelView = null;
	private View mNoResultsView = null;
	private View mClearFiltersView = null;
	private ProgressDialog mProgressDialog = null;
	private GoogleMap mMap = null;
	private String mCurrentFilterSig = null;
	private boolean mMapInitialized = false;
	private boolean mBoundsSet = false;
	private LatLngBounds mPendingBounds = null;
	private InfoWindowManager mInfoWindowManager;
	
	private static final int MAP_BOUNDS_PADDING = 30; // Padding around map edge when centering on results
	
	// This method takes the map view's size into account to determine
	// what zoom level to set.  It fails if the map is not laid out yet.
	private boolean setMapBounds(LatLngBounds bounds) {
		if (mMap == null) {
			Log.w(LOG_TAG, "Could not set map bounds with no map");
			return false;
		} else {
			try {
				// This form sizes to the map view and throws IllegalStateException until the view
				// is laid out. Returning false lets the caller defer.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_BOUNDS_PADDING));
				mBoundsSet = true;
				return true;
			} catch (IllegalStateException e) {
				// soft catch errors..will try later
			}
			
			return false;
		}
	}
	
	// This uses the display size instead of the map view's size.  It could
	// give a map that is more or less zoomed-in than we want since it does
	// not account for view positions.
	@SuppressWarnings("deprecation")
	private void sloppySetMapBounds(LatLngBounds bounds) {
		if (mMap == null) {
			Log.w(LOG_TAG, "Could not set map bounds with no map");
		} else {
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, MAP_BOUNDS_PADDING));
		}
	}

	private boolean requestSetMapBounds(LatLngBounds bounds) {
		if (mMap == null) {
			Log.w(LOG_TAG, "Could not set map bounds with no map");
		} else {
			if (setMapBounds(bounds)) {
				return true;
			} else {
				// If we can't adjust bounds yet, defer the bound setting
				// until the camera changes.
				if (Log.d()) Log.d(LOG_TAG, "Deferring setMapBounds");
				// Only one pending request is kept; a later request replaces it.
				mPendingBounds = bounds;
				mMap.setOnCameraChangeListener(mCameraInitializer);
				return false;
			}
		}
		
		return false;
	}

	// Observe area state changes.
    private DataSetObserver mAreaStateObserver = new DataSetObserver() {
    	@Override
    	public void onChanged() {
    		AreaMapFragment.this.onDataSetChanged();
    	}
    	
    	@Override
    	public void onInvalidated() {
    		AreaMapFragment.this.onDataSetChanged();
    	}
    };
    
    private final OnCameraChangeListener mCameraInitializer = new OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			if (mPendingBounds != null) {
				if (!setMapBounds(mPendingBounds)) {
					Log.w(LOG_TAG, "Failed to set map bounds.  Reverting to sloppy method.");
					sloppySetMapBounds(mPendingBounds);
				}
				mPendingBounds = null;
				// Marked as set even after the display-size fallback, so the bounds are not
				// applied again.
				mBoundsSet = true;
			}
			
			// This can only take place once
			if (mMap != null) {
				// Removed after the first camera change, whether or not bounds were pending.
				mMap.setOnCameraChangeListener(null);
			}
		}
	};
	
    // Intercept the Fragment's events.
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");
 		super.onCreate(savedInstanceState);
 		if (savedInstanceState != null) {
 			// Restoring current filter signature.
 			mCurrentFilterSig = savedInstanceState.getString(STATE_FILTER_SIG);
 			// Restoring the flag keeps a recreated fragment from recentering over the user's
 			// camera.
 			mBoundsSet = savedInstanceState.getBoolean(STATE_BOUNDS_SET);
 		} else {
 			mCurrentFilterSig = null;
 		}
 		
 		if (Log.d()) Log.d(LOG_TAG, "filter sig = " + mCurrentFilterSig);
 	}
 	
 	@Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup viewGroup, Bundle savedInstanceState) {
 		if (Log.v()) Log.v(LOG_TAG, "onCreateView");
 		
 		// Inflate view.
		View layout = inflater.inflate(R.layout.area_map_fragment,
				viewGroup, false);

		// Initialize the map.
		MapsInitializer.initialize(getActivity());
		
		// Configure views.
		mLabelView = (TextView) layout.findViewById(R.id.map_label);
		mNoResultsView = layout.findViewById(R.id.no_results_view);
		mClearFiltersView = layout.findViewById(R.id.clear_filters_view);
		
		// Configure map.
		mMapView = (MapView) layout.findViewById(R.id.map);
		mMapView.onCreate(savedInstanceState);
		// A new view brings a new map, so the old one is dropped and the next reload sets this up.
		mMap = null;
		mMapInitialized = false;

		// Stays hidden until updateViews decides that there are houses to show.
		mMapView.setVisibility(View.GONE); // not display initially
		
		return layout;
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

		if (mMapView != null) {
			mMapView.onResume();
		}
		
		// Reload before counting and showing views, so all three act on the same area state.
		reloadIfNecessary();
		updateCount();
		// Registered here and unregistered in onPause, so no updates reach this fragment while it
		// is paused.
		if (getAreaState() != null) getAreaState().registerObserver(mAreaStateObserver);
		updateViews();
    }

	@Override
	public void onPause() {
		if (Log.d()) Log.d(LOG_TAG, "CB: onPause");
		super.onPause();
		if (mMapView != null) {
			mMapView.onPause();
		}
		// onResume's updateViews shows it again while loading goes on.
		hideProgressDialog();
		
		if (getAreaState() != null) getAreaState().unregisterObserver(mAreaStateObserver);
	}
    
    private void onDataSetChanged() {
    	if (Log.v()) Log.v(LOG_TAG, "onDataSetChanged");
    	// Reload if necessary on data changes.
    	reloadIfNecessary();
    	updateCount();
    	updateViews();
    }
    
    private void reloadIfNecessary() {
    	// The map is reset when the filter signature changes.
    	if (getAreaState() != null) {
    	
			final String filterSig = getAreaState().getSignature();
			// A null stored signature (first run, or no saved state) always counts as a change.
			// getSignature() must not return null, or this line throws.
			final boolean filterChanged = !filterSig.equals(mCurrentFilterSig);
			
			// We keep track of bounds, so that edits to a filter don't
			// always reset the bounds.  This doesn't check for bounds
			// overlap -- just assume that a new filter means a new bounds.
			if (filterChanged) {
				// Clear the flag before resetMap so that a new filter recenters on the area. Edits
				// that keep the signature keep the current camera.
				mBoundsSet = false;
			}

			// We proceed if this is the first time we've initialized the
			// map (or, we need to reset it) or if the filter has changed.
			if (!mMapInitialized || filterChanged) {
				// The signature is recorded even if resetMap returns early. mMapInitialized then
				// stays false, so the next call retries.
				mCurrentFilterSig = filterSig;
				if (Log.d()) Log.d(LOG_TAG, "reloading map");
				resetMap();
			}
    	}
    }

    
    private void updateViews() {
    	if (Log.v()) Log.v(LOG_TAG, "updateViews");
    	// Loading counts as finished when every house is loaded or the load failed. Otherwise the
    	// progress dialog stays up.
    	final boolean done = getAreaState() != null && (getAreaState().allHousesLoaded() || getAreaState().getState() == Progress.State.FAILED);
		
		if (done) {
			hideProgressDialog();
			
			final boolean hasHouses = getAreaState().getArea() != null && getAreaState().getArea().getNumMapped() > 0;
			final boolean hasMap = getAreaState().getArea() != null && getAreaState().getArea().hasMap();
			
			int mapVisibility, countVisibility, msgVisibility, clearVisibility;
			if (hasMap && hasHouses) {
				mapVisibility = View.VISIBLE;
				msgVisibility = View.GONE;
				clearVisibility = View.GONE;
				// The count is only shown once all houses are loaded.
				countVisibility = getAreaState().allHousesLoaded() ? View.VISIBLE : View.GONE;
				
			} else {
				mapVisibility = View.GONE;
				countVisibility = View.GONE;
				msgVisibility = View.VISIBLE;
				// Offer to clear filters only when the area has a map but the filter left no
				// mapped houses.
				clearVisibility = hasMap ? View.VISIBLE : View.GONE;
			}
			
			mMapView.setVisibility(mapVisibility);
			mLabelView.setVisibility(countVisibility);
			mNoResultsView.setVisibility(msgVisibility);
			mClearFiltersView.setVisibility(clearVisibility);
		} else {
			if (Log.v()) Log.v(LOG_TAG, "Showing progress dialog. State = " + (getAreaState() == null ? null : getAreaState().getState()));
			showProgressDialog();
		}
    }

    /**
     * Close progress dialog, if it's active.
     */
    protected void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Open progress dialog, but only if it's not already open.
     */
    protected void showProgressDialog() {
        // The guard keeps repeated updates from stacking dialogs. The dialog cannot be cancelled
        // and closes only through hideProgressDialog.
        if (mProgressDialog == null) {
            String message = getResources().getString(R.string.area_map_loading);
            mProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	if (Log.d()) Log.d(LOG_TAG, "CB: onSaveInstanceState");
    	super.onSaveInstanceState(outState);
    	if (mMapView != null) {
    		mMapView.onSaveInstanceState(outState);
    	}
		
		// Save current filter signature, so we don't bound needlessly.
		outState.putString(STATE_FILTER_SIG, mCurrentFilterSig);
		outState.putBoolean(STATE_BOUNDS_SET, mBoundsSet);
    }

    
    @Override
	public void onDestroy() {
    	if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy");
		
		// Disconnect the mapview.
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
			// Drop the map along with its view, so resetMap fetches a fresh one if the view is
			// created again.
			mMap = null;
		}
		
    	super.onDestroy();
	}

    @Override
	public void onLowMemory() {
    	super.onLowMemory();
    	if (mMapView != null) {
    		mMapView.onLowMemory();
    	}
	}


	private AreaActivity getAreaActivity() {
		return (AreaActivity) getActivity();
	}

	private AreaState getAreaState() {
		return getAreaActivity().getAreaState();
	}
	
	private void resetMap() {
		final Area area = getAreaState().getArea();
		
		if (area != null) {
			if (mMapView != null) {
				if (mMap == null) {
					// The map can still be null before it is ready. Returning early here leaves
					// mMapInitialized false, so a later reload tries again.
					mMap = mMapView.getMap();
					if (mMap == null) {
						Log.i(LOG_TAG, "Cannot reset map yet because map is not ready");
						return;
					}
					
					// Created once per map instance, using the area id current at that time.
					mInfoWindowManager = new InfoWindowManager(getActivity(), mMap, area.id);
				}
				updateCount();

				if (Log.d()) Log.d(LOG_TAG, "Resetting map");
				// Removes the previous tile overlay before the new one is added, so tiles from the
				// old filter are not stacked underneath.
				mMap.clear();
			
				final TileProvider tiles = new FenbelioTileProvider(area.id, getAreaState().getFilterCopy());
				mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tiles));
				
				// pass filter on to info window manager for call backs
				mInfoWindowManager.setFilter(getAreaState().getFilterCopy());
				
				// Only set map bounds if they've never been set.  Depending on
				// filter changes, they really shouldn't be reset.
				if (!mBoundsSet) {
					final LatLngBounds bounds = area.getBounds();
									
					if (bounds == null) {
						if (Log.d()) Log.d(LOG_TAG, "No bounds for area " + area.id);
					} else {
						if (Log.d()) Log.d(LOG_TAG, "Need to reset map bounds");
						requestSetMapBounds(bounds);					
					}
				}

				if (Log.v()) Log.v(LOG_TAG, "Map reset");
				// Set even when the bounds are deferred. The camera listener finishes that step.
				mMapInitialized = true;
			} else {
				Log.i(LOG_TAG, "Cannot reset map yet because map view is not created");
			}
		} else {
			Log.i(LOG_TAG, "Cannot reset map yet because area is not loaded");
		}
	}

	private void updateCount() {
		if (getAreaState() != null && getAreaState().allHousesLoaded()) {
			final Area area = getAreaState().getArea();

			mLabelView.setText(area.title + ": " + area.getNumMapped() + " on the map");
			mLabelView.bringToFront();
		} else {
			mLabelView.setText("");
		}
	}
	
	class FenbelioTileProvider extends UrlTileProvider {
		static final int TILE_SIZE = 256;
		
		private final String mFilterQueryString;
		private final int mAreaId;
		
		public FenbelioTileProvider(int areaId, HouseFilter filter) {
			super(TILE_SIZE, TILE_SIZE);
			mAreaId = areaId;
			
			if (filter == null) {
				mFilterQueryString = null;
			} else {
				// The query string is captured once here, so a filter change needs a new provider.
				// resetMap builds one on every reload.
				mFilterQueryString = filter.getQueryString();
			}
		}
		
		@Override
		public URL getTileUrl(int x, int y, int zoom) {
			if (Log.v()) Log.v(LOG_TAG, "TILE: zoom/x/y=" + zoom + "/" + x + "/" + y);
			// The tile server's y axis runs opposite to the map's.
			int tilesPerSide = 1 << zoom;
			x = posMod(x, tilesPerSide); // wrap x into the valid tile range
			y = posMod(tilesPerSide - 1 - y, tilesPerSide); // flip y
			// Wrap x into 0..tilesPerSide-1 so horizontally repeated copies of the world share the
			// same tiles.
			String urlStr = "http://" + FenbelioApp.ASSET_SERVER + "/u/tile/" + mAreaId +  "/" + zoom + "/" + x + "/" + y + ".png";
			
			// If we have an active filter, we impose that on the map too.
			if (mFilterQueryString != null) {
				// The query string is appended as given, with no extra encoding.
				urlStr += "?" + mFilterQueryString;
			}
			
			if (Log.v()) Log.v(LOG_TAG, "Tile url " + urlStr);
			
			try {
				return new URL(urlStr);
			} catch (MalformedURLException e) {
				Log.w(LOG_TAG, "Bad tile url " + urlStr);
			}
			
			// Reached only when the URL cannot be parsed. Returning null leaves that tile position
			// empty.
			return null;
		}
		
		// Positive modulus for wrapping
		private int posMod(int x, int modulus) {
			// For x <= 0, the modulus is added until x is no longer negative: posMod(-1, 4) = 3,
			// posMod(-9, 4) = 3, and 0 stays 0. For positive x the remainder is used: posMod(5, 4)
			// = 1.
			if (x <= 0) {
				while (x < 0) {
					x += modulus;
				}
				return x;
			} else {
				return x % modulus;
			}
		}
	}
}
