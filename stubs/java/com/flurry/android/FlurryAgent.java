// Stand-in for the Flurry analytics agent: the service is not rebuilt; it logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /**
     * The API key is ignored here, unlike the Flurry SDK, which uses it to tie the session to an
     * app.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + context);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }

    public static void onPageView() {
        Log.i(TAG, "page view");
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i(TAG, "event " + event + " " + parameters);
    }

    public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "event " + event + " " + parameters + (timed ? " timed" : ""));
    }

    public static void endTimedEvent(String event) {
        Log.i(TAG, "end event " + event);
    }
}
