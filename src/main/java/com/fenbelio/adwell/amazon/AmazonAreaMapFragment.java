/*
 * Shows the area map activity inside a fragment by naming it as the hosted activity class and
 * passing along the area id from the fragment arguments. The lifecycle overrides only log each
 * callback before handing it to the superclass.
 */
package com.fenbelio.adwell.amazon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenbelio.adwell.util.Log;

public class AmazonAreaMapFragment extends ActivityHostFragment {

	private static final String LOG_TAG = "AreaMapFragment";

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return AreaMapActivity.class;
	}

	@Override
	protected Intent createIntent() {
		Intent intent = super.createIntent();
        Bundle args = getArguments();
        if (args != null) {
            // An id of 0 means absent, whether the arguments lack the key or hold 0, so no extra
            // is added and the activity falls back to its own default of 0.
            int areaId = args.getInt("fenbelio.extra.area_id", 0);
            if (areaId != 0) {
                intent.putExtra("fenbelio.extra.area_id", areaId);
            }
        }
		return intent;
	}
	
	@Override
	public void onAttach(Activity activity) {
		if (Log.d()) Log.d(LOG_TAG, "CB: onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");
		super.onCreate(savedInstanceState);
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
	}

	@Override
	public void onPause() {
		if (Log.d()) Log.d(LOG_TAG, "CB: onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		if (Log.d()) Log.d(LOG_TAG, "CB: onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy");
		super.onDestroy();
	}
}
