/*
 * Sends named usage events with string parameters to FlurryAgent through static methods. One
 * static switch, sEnabled, decides whether each call reaches the agent; when it is off, the call
 * is logged at debug level and dropped. The per-screen helpers build small parameter maps from an
 * area id, an AreaState or a House and pass them through the two logEvent overloads. The first
 * onStartSession call in the process also gathers device facts into a one-time launch event.
 */
package com.fenbelio.adwell.service;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fenbelio.adwell.AreaState;
import com.fenbelio.adwell.FenbelioApp;
import com.fenbelio.adwell.MemClass;
import com.fenbelio.adwell.api.Installation;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.Log;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Flurry {

	private static final String LOG_TAG = "Flurry";

	/**
	 * Global and unsynchronized; setEnabled should run before the first session start, because
	 * that call also fires the launch event.
	 */
	private static boolean sEnabled = true;

	private static final String APP_ID = "YOUR_FLURRY_APP_ID";

	/**
	 * Checked in logEvent with parameters; exceeding it only logs an error, and the full map is
	 * still passed on.
	 */
	private static final int MAX_PARAMS = 10;

	private static final String KEY_DURATION = "duration";  // 8 chars
	private static final String KEY_AREA_ID = "area_id";  // 7 chars
	private static final String KEY_AREA_NAME = "area";  // 4 chars
	private static final String KEY_HOUSE_ID = "house_id";  // 8 chars

	private static final String KEY_MAX_MEM = "max_mem";
	private static final String KEY_MEM_CLASS = "mem_class";
	private static final String KEY_OS_VERSION = "os_version";
	private static final String KEY_GOOGLE_MAPS_V2 = "google_maps_v2";
	private static final String KEY_AMAZON_MAPS = "amazon_maps";
	private static final String KEY_NETWORK_TYPE = "network_type";
	private static final String KEY_DISPLAY_SIZE = "display_size";
	private static final String KEY_DISPLAY_DENSITY = "display_density";
	private static final String KEY_DISPLAY_SIZE_CLASS = "display_size_class";

	/**
	 * Set after the first onStartSession whether or not sending is enabled, so if sending was off
	 * at that moment, the launch event is dropped and not retried in this process.
	 */
	private static boolean sLoggedLaunch = false;

	/**
	 * Each constant carries the exact string sent as the event name, so renaming a constant
	 * changes nothing in reports but changing its string does.
	 */
	public enum Event {
		LAUNCH("launch"),
		BROWSE("browse"),
		AREA("area"),
		AREA_LIST("area_list"),
		AREA_PHOTO("area_photo"),
		AREA_MAP("area_map"),
		AREA_DATEBOARD("area_dateboard"),
		HOUSE("house"),
		HOUSE_PHOTOS("house_photos"),
		FILTER("filter"),
		DATE_FILTER("date_filter"),
		INQUIRY("inquiry"),
		INQUIRY_SEND("inquiry_send"),
		INQUIRY_CANCEL("inquiry_cancel"),
		INQUIRY_SUCCESS("inquiry_success"),
		INQUIRY_ERROR("inquiry_error"),
		INQUIRY_VALIDATION_ERROR("inquiry_validation_error"),
		FAVORITES("favorites"),
		ADD_FAVORITE("add_favorite"),
		REMOVE_FAVORITE("remove_favorte");  /* sic */

		private final String mName;

		private Event(String name) {
			mName = name;
		}

		String getName() {
			return mName;
		}
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void onStartSession(Context context) {
		if (Log.d()) {
			Log.d(LOG_TAG, "onStartSession");
		}
		if (sEnabled) {
			// Starts the agent session, tags it with the installation id and counts one page view
			// per session start.
			FlurryAgent.onStartSession(context, APP_ID);
			FlurryAgent.setUserId(Installation.id());
			FlurryAgent.onPageView();
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Ignoring call in disabled state");
			}
		}
		if (!sLoggedLaunch) {
			logLaunchEvent(context);
			sLoggedLaunch = true;
		}
	}

	public static void onEndSession(Context context) {
		if (Log.d()) {
			Log.d(LOG_TAG, "onEndSession");
		}
		if (sEnabled) {
			FlurryAgent.onEndSession(context);
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Ignoring call in disabled state");
			}
		}
	}

	public static void logEvent(Event event) {

		if (Log.d()) {
			Log.d(LOG_TAG, "Logging event: " + event.getName());
		}

		if (sEnabled) {
			FlurryAgent.logEvent(event.getName());
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Ignoring call in disabled state");
			}
		}
	}

	public static void logEvent(Event event, Map<String, String> parameters) {

		if (Log.d()) {
			Log.d(LOG_TAG, "Logging event: " + event.getName() + " " + parameters);
		}

		// Null parameters are allowed: the size check is skipped and the null map goes to the
		// agent as is.
		if (parameters != null && parameters.size() > MAX_PARAMS) {
			Log.e(LOG_TAG, "Too many params for Flurry");
		}

		if (sEnabled) {
			FlurryAgent.logEvent(event.getName(), parameters);
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Ignoring call in disabled state");
			}
		}
	}

	/**
	 * Opens an event that stays running until endTimedEvent is called with the same Event.
	 */
	public static void logTimedEvent(Event event, Map<String, String> parameters) {

		if (Log.d()) {
			Log.d(LOG_TAG, "Logging timed event: " + event.getName() + " " + parameters.toString());
		}

		if (sEnabled) {
			FlurryAgent.logEvent(event.getName(), parameters, true);
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Ignoring call in disabled state");
			}
		}
	}

	/**
	 * Matches the open timed event only by its name string, which is the sole link between the two
	 * calls.
	 */
	public static void endTimedEvent(Event event) {

		if (Log.d()) {
			Log.d(LOG_TAG, "Ending timed event: " + event.getName());
		}

		if (sEnabled) {
			FlurryAgent.endTimedEvent(event.getName());
		} else {
			if (Log.d()) {
				Log.d(LOG_TAG, "Ignoring call in disabled state");
			}
		}
	}

	public static void logBrowseEvent(int areaId) {
		logEvent(Event.BROWSE, getAreaParams(areaId));
	}

	public static void logAreaEvent(int areaId) {
		logEvent(Event.AREA, getAreaParams(areaId));
	}

	public static void logAreaListEvent(int areaId) {
		logEvent(Event.AREA_LIST, getAreaParams(areaId));
	}

	public static void logAreaPhotoEvent(int areaId) {
		logEvent(Event.AREA_PHOTO, getAreaParams(areaId));
	}

	public static void logAreaMapEvent(int areaId) {
		logEvent(Event.AREA_MAP, getAreaParams(areaId));
	}

	public static void logAreaDateboardEvent(int areaId) {
		logEvent(Event.AREA_DATEBOARD, getAreaParams(areaId));
	}

	/**
	 * Both filter events record the area taken from the state, not the filter settings themselves.
	 */
	public static void logFilterEvent(AreaState areaState) {
		logEvent(Event.FILTER, getAreaParams(areaState));
	}
	public static void logDateFilterEvent(AreaState areaState) {
		logEvent(Event.DATE_FILTER, getAreaParams(areaState));
	}

	public static void logHouseEvent(House house) {
		logEvent(Event.HOUSE, getHouseParams(house));
	}

	public static void logFavoritesEvent() {
		logEvent(Event.FAVORITES);
	}

	public static void logAddFavoriteEvent(House house) {
		logEvent(Event.ADD_FAVORITE, getHouseParams(house));
	}

	public static void logRemoveFavoriteEvent(House house) {
		logEvent(Event.REMOVE_FAVORITE, getHouseParams(house));
	}

	public static void logInquiryEvent(House house) {
		logEvent(Event.INQUIRY, getHouseParams(house));
	}

	public static void logInquirySendEvent(House house) {
		logEvent(Event.INQUIRY_SEND, getHouseParams(house));
	}

	public static void logInquiryCancelEvent(House house) {
		logEvent(Event.INQUIRY_CANCEL, getHouseParams(house));
	}

	public static void logInquirySuccessEvent(House house) {
		logEvent(Event.INQUIRY_SUCCESS, getHouseParams(house));
	}

	public static void logInquiryErrorEvent(House house) {
		logEvent(Event.INQUIRY_ERROR, getHouseParams(house));
	}

	public static void logInquiryValidationErrorEvent(House house) {
		logEvent(Event.INQUIRY_VALIDATION_ERROR, getHouseParams(house));
	}

	public static void logHousePhotosEvent() {
		logEvent(Event.HOUSE_PHOTOS);
	}

	/**
	 * Collects nine keys, which stays under MAX_PARAMS: memory limit and class, OS release, map
	 * availability, active network type, screen pixels, density and size class.
	 */
	private static void logLaunchEvent(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_MAX_MEM, Integer.toString(MemClass.maxMem()));
		params.put(KEY_MEM_CLASS, MemClass.name());
		params.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
		params.put(KEY_GOOGLE_MAPS_V2, Boolean.toString(FenbelioApp.hasGoogleMaps(context)));
		params.put(KEY_AMAZON_MAPS, Boolean.toString(FenbelioApp.hasAmazonMaps()));

		// Stays "NONE" when there is no connectivity service or no active network; otherwise it
		// holds the platform type name, such as WIFI or MOBILE.
		String networkType = "NONE";
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				networkType = activeNetwork.getTypeName();
			}
		}
		params.put(KEY_NETWORK_TYPE, networkType);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// Reported as raw pixels with width first, for example "1080x1920".
		params.put(KEY_DISPLAY_SIZE,
				Integer.toString(displayMetrics.widthPixels) + "x" + Integer.toString(displayMetrics.heightPixels));
		String densityClass;
		// Only the four listed buckets get a name, so 240 dpi yields "hdpi - 240" while 480 dpi
		// yields "other - 480".
		switch (displayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				densityClass = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityClass = "mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityClass = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityClass = "xhdpi";
				break;
			default:
				densityClass = "other";
		}
		params.put(KEY_DISPLAY_DENSITY, densityClass + " - " + Integer.toString(displayMetrics.densityDpi));

		Configuration configuration = context.getResources().getConfiguration();
		String sizeClass;
		// Masking keeps only the size bits of screenLayout; an undefined size falls through to
		// "unknown".
		switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				sizeClass = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				sizeClass = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				sizeClass = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				sizeClass = "xlarge";
				break;
			default:
				sizeClass = "unknown";

		}
		params.put(KEY_DISPLAY_SIZE_CLASS, sizeClass);

		logEvent(Event.LAUNCH, params);
	}

	private static Map<String, String> getAreaParams(int areaId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_AREA_ID, Integer.toString(areaId));
		return params;
	}

	/**
	 * Both keys are put even when there is no area, with null values, so the event still records
	 * that the area was unknown; HashMap accepts the null values.
	 */
	private static Map<String, String> getAreaParams(AreaState areaState) {
		String areaId = null;
		String areaName = null;
		if (areaState != null && areaState.getArea() != null) {
			areaId = Integer.toString(areaState.getArea().id);
			areaName = areaState.getArea().title;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_AREA_ID, areaId);
		params.put(KEY_AREA_NAME, areaName);
		return params;
	}

	/**
	 * Same pattern as the area map: a null house yields a house_id entry with a null value.
	 */
	private static Map<String, String> getHouseParams(House house) {
		String houseId = null;
		if (house != null) {
			houseId = Integer.toString(house.id);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_HOUSE_ID, houseId);
		return params;
	}

	/**
	 * Gets the time since the given start time in milliseconds.
	 * 
	 * @param startTimeMillis the start time
	 * @return the time since start in milliseconds
	 */
	private static long timeSince(long startTimeMillis) {
		// Uses wall-clock time, so a clock change between start and now can make the result
		// negative.
		return (System.currentTimeMillis() - startTimeMillis);
	}
}
