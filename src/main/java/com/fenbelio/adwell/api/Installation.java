/*
 * Keeps two values in the app's private shared preferences: a per-install id that is created once
 * and reused across launches, and the last app version seen, which is used to detect upgrades.
 * init must run before id() returns anything other than null. Both static caches are filled
 * lazily, and init and isNewVersion are synchronized on the class.
 */
package com.fenbelio.adwell.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenbelio.adwell.util.Log;

import java.util.UUID;

public class Installation {

    private static final String LOG_TAG = Installation.class.getSimpleName();
    private static final String PREF_FILE = "global_prefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LAST_VERSION = "last_version";

    private static String sID = null;
    private static String sLastVersion = null;

    public synchronized static void init(Context context) {
        if (sID == null) {
            SharedPreferences prefs = getPrefs(context);
            sID = prefs.getString(KEY_USER_ID, null);
            if (sID == null) {
                sID = generateNewId();
                if (Log.v()) Log.v(LOG_TAG, "Generated new user id " + sID);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(KEY_USER_ID, sID);
                // apply writes in the background; the id is already cached in sID, so callers need
                // not wait for the write.
                edit.apply();
            } else {
                if (Log.v()) Log.v(LOG_TAG, "Found existing user id " + sID);
            }
        }
    }

    public static String id() {
        return sID;
    }

    /**
     * @return true if the running version differs from the last stored version
     */
    public synchronized static boolean isNewVersion(Context context) {
        boolean isUpgrade = false;
        String curVersion = getCurrentVersion(context);
        if (Log.v()) Log.v(LOG_TAG, "Currently running version " + curVersion);
        SharedPreferences prefs = getPrefs(context);
        // Loaded once, then kept up to date by the write below.
        if (sLastVersion == null) {
            sLastVersion = prefs.getString(KEY_LAST_VERSION, null);
        }
        if (Log.v()) Log.v(LOG_TAG, "Previous verion was " + sLastVersion);
        // A first run with no stored version counts as an upgrade, since null never equals the
        // current name; a null current version never counts as one.
        if (curVersion != null && !curVersion.equals(sLastVersion)) {
            if (Log.d()) Log.d(LOG_TAG, "Detected upgrade from " + sLastVersion + " to " + curVersion);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(KEY_LAST_VERSION, curVersion);
            // commit is synchronous, so its result is known here. Only a successful write updates
            // the cache and returns true, so a failed write is retried on the next call, and after
            // a success later calls in the same process return false.
            if (edit.commit()) {
                sLastVersion = curVersion;
                isUpgrade = true;
            } else {
                Log.w(LOG_TAG, "Could not commit change to last version");
            }
        }
        return isUpgrade;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    private static String generateNewId() {
        String id = UUID.randomUUID().toString();
        // Keeps only the last hyphen-separated group of the random UUID, its final 12 hex
        // characters.
        String[] split = id.split("-");
        if (split.length > 0) {
            id = split[split.length - 1];
        }
        return id;
    }

    private static String getCurrentVersion(Context context) {
        String versionName = null;
        try {
            final String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Could not read package info");
        }
        return versionName;
    }
}
