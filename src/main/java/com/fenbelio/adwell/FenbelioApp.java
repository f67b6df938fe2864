package com.fenbelio.adwell;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.fenbelio.adwell.api.Installation;
import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.service.Analytics;
import com.fenbelio.adwell.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * The application: server hosts, the shared area data and the services started once per process.
 */
public class FenbelioApp extends Application {
    private static final String LOG_TAG = "FenbelioApp";

    /** Host names of the servers; the system properties point them elsewhere, as at this machine. */
    public static String API_SERVER = System.getProperty("adwell.api_server", "api.hearthly.example");
    public static String WEB_SERVER = System.getProperty("adwell.web_server", "www.hearthly.example");
    public static String ASSET_SERVER = System.getProperty("adwell.asset_server", "assets.hearthly.example");

    /** Inquiries are posted to the server. */
    public static final boolean ENABLE_INQUIRIES = true;

    private final SparseArray<AreaState> mAreaStates = new SparseArray<AreaState>();
    private final Set<Integer> mShownFeeble = new HashSet<Integer>();

    @Override
    public void onCreate() {
        super.onCreate();
        Installation.init(this);
        MemClass.init(this);
        new Analytics(this, !BuildConfig.DEBUG);
    }

    public static boolean isKindle() {
        return "Amazon".equals(Build.MANUFACTURER);
    }

    public static boolean showMap(Context context) {
        return MemClass.showMap();
    }

    public static boolean hasGoogleMaps(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean hasAmazonMaps() {
        return isKindle();
    }

    public AreaList getAreaList() {
        return AreaList.getInstance();
    }

    public AreaState getAreaState(int areaId) {
        AreaState state = mAreaStates.get(areaId);
        if (state == null) {
            state = new AreaState(areaId);
            mAreaStates.put(areaId, state);
        }
        return state;
    }

    public void clearAreaCache() {
        mAreaStates.clear();
    }

    public boolean hasShownFeeble(int areaId) {
        return mShownFeeble.contains(areaId);
    }

    public void setShownFeeble(int areaId) {
        mShownFeeble.add(areaId);
    }

    /** Crash reporting is a service of its own that is not part of this build. */
    public void initCrittercism() {
        if (Log.v()) Log.v(LOG_TAG, "crash reporting not enabled");
    }
}
