/*
 * Wraps Google Analytics behind a check for Google Play services. The constructor configures the
 * shared GoogleAnalytics instance and creates a tracker. The activity start and stop methods
 * forward to that instance only when the tracker exists. If Play services is missing, or setup
 * throws before the tracker is created, every later report call just logs and does nothing, so
 * callers need no availability checks of their own.
 */
package com.fenbelio.adwell.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.fenbelio.adwell.util.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Analytics {

	private static final String LOG_TAG = "Analytics";

	private static final String TRACKING_ID = "UA-00000000-0";

	private static final int DISPATCH_PERIOD = 120; // in seconds

	/**
	 * Stays null unless setup reached newTracker; the report methods read it only as the
	 * availability flag.
	 */
	private Tracker mTracker = null;

	public Analytics(Application app, boolean enableDispatch) {
		if (hasGoogleAnalytics(app)) {
			try {
				GoogleAnalytics ga = GoogleAnalytics.getInstance(app);
				ga.setLocalDispatchPeriod(DISPATCH_PERIOD);
				// Dry-run mode keeps hits local, so passing false still builds a fully configured
				// tracker that sends nothing.
				ga.setDryRun(!enableDispatch);
				ga.getLogger().setLogLevel(getLogLevel());
				ga.enableAutoActivityReports(app);
				mTracker = ga.newTracker(TRACKING_ID);
				mTracker.enableAutoActivityTracking(true);
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Catching GoogleAnalytics exception in setup ", ex);
			}
		} else if (Log.i()) {
			Log.i(LOG_TAG, "GA not available");
		}
	}

	public void reportActivityStart(Activity activity) {

		if (Log.d()) {
			Log.d(LOG_TAG, "reportActivityStart " + activity);
		}

		if (mTracker != null) {
			try {
				// Fetches the shared instance again rather than keeping a reference, and catches
				// everything so an analytics failure never reaches the activity lifecycle.
				GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStart(activity);
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Catching GoogleAnalytics exception ", ex);
			}
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "reportActivityStart noop - GA not available");
			}
		}
	}

	public void reportActivityStop(Activity activity) {

		if (Log.d()) {
			Log.d(LOG_TAG, "reportActivityStop " + activity);
		}

		if (mTracker != null) {
			try {
				GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStop(activity);
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Catching GoogleAnalytics exception ", ex);
			}
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "reportActivityStop noop - GA not available");
			}
		}
	}

	private static boolean hasGoogleAnalytics(Context context) {

		// Check for Google Play service availability
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		// If Google Play services is available
		if (status == ConnectionResult.SUCCESS) {
			return true;
			// Google Play services was not available for some reason
		} else {
			return false;
		}
	}

	/**
	 * Mirrors the app's own log threshold: verbose logging gives VERBOSE, info gives INFO, and
	 * anything stricter falls to WARNING.
	 */
	private static int getLogLevel() {
		return Log.isLoggable(android.util.Log.VERBOSE) ? Logger.LogLevel.VERBOSE :
				(Log.isLoggable(android.util.Log.INFO) ? Logger.LogLevel.INFO : Logger.LogLevel.WARNING);
	}

}
