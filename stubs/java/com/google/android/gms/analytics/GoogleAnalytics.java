// Stand-in for Google Analytics: the service is not rebuilt; it keeps its settings and logs what
// it is told, sending nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics sInstance;

    private int mDispatchPeriod;
    private boolean mDryRun;
    private int mLogLevel = Logger.LogLevel.WARNING;
    private final Logger mLogger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            mLogLevel = level;
        }
    };

    /**
     * The context is ignored; the real getInstance builds the instance from the app's context.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public void enableAutoActivityReports(Application app) {
        if (mLogLevel <= Logger.LogLevel.INFO) Log.i(TAG, "auto activity reports for " + app);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        // Only logs; unlike the real library, no hit is ever sent.
        if (mLogLevel <= Logger.LogLevel.VERBOSE) Log.v(TAG, "start " + activity + (mDryRun ? " (dry run)" : ""));
    }

    public void reportActivityStop(Activity activity) {
        if (mLogLevel <= Logger.LogLevel.VERBOSE) Log.v(TAG, "stop " + activity + (mDryRun ? " (dry run)" : ""));
    }
}
