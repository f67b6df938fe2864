/*
 * Keeps the favorite houses in memory and mirrors each add and remove into a private preferences
 * file, one entry per house under a key that starts with the time it was added. The single
 * instance rebuilds its list at first use by sorting those keys, then answers the HouseList
 * queries from memory. setHouseData only refreshes houses that are already favorites.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.Progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton list of the user's favorite houses, in the order they were added. It is kept in the
 * favorites preferences file, a house per key, so it lasts across restarts. Observers are
 * notified on every change.
 */
public class Favorites extends HouseList {
    private static final String PREF_FILE = "favorites";

    private static Favorites sInstance = null;

    private final SharedPreferences mPrefs;
    private final List<House> mHouses = new ArrayList<House>();

    public static synchronized Favorites getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the static instance
            // holds on to no activity.
            sInstance = new Favorites(context.getApplicationContext());
        }
        return sInstance;
    }

    private Favorites(Context context) {
        mPrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Keys are "<time added>:<house id>", so sorting them restores the order of adding.
        List<String> keys = new ArrayList<String>(mPrefs.getAll().keySet());
        // The time is zero-padded to 15 digits, so text order equals time order:
        // "000000000001234:7" sorts before "000000000005678:3".
        Collections.sort(keys);
        for (String key : keys) {
            mHouses.add(House.deserializeFromFavorite(mPrefs.getString(key, null)));
        }
        mState = Progress.State.COMPLETE;
    }

    public boolean isEmpty() {
        return mHouses.isEmpty();
    }

    public boolean isFavorite(House house) {
        return isFavorite(house.id);
    }

    public boolean isFavorite(int houseId) {
        return getHouseById(houseId) != null;
    }

    public void add(House house) {
        // Adding a house whose id is already a favorite does nothing: no entry, no event and no
        // notification.
        if (!isFavorite(house)) {
            mHouses.add(house);
            // apply updates the preferences in memory at once and writes them to disk in the
            // background.
            mPrefs.edit().putString(String.format("%015d:%d", System.currentTimeMillis(), house.id),
                    house.serializeToFavorite()).apply();
            Flurry.logAddFavoriteEvent(house);
            notifyChanged();
        }
    }

    public void remove(House house) {
        House favorite = getHouseById(house.id);
        if (favorite != null) {
            mHouses.remove(favorite);
            SharedPreferences.Editor edit = mPrefs.edit();
            for (String key : mPrefs.getAll().keySet()) {
                // The colon before the id makes the match exact, so a key ending ":17" does not
                // end with ":7". Every key with that id is removed, not only the first.
                if (key.endsWith(":" + house.id)) {
                    edit.remove(key);
                }
            }
            edit.apply();
            Flurry.logRemoveFavoriteEvent(house);
            notifyChanged();
        }
    }

    /** The ids of the favorite houses, in order. */
    public Integer[] getIds() {
        // The indexes follow mHouses, so the ids come out in the order they were added.
        Integer[] ids = new Integer[mHouses.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mHouses.get(i).id;
        }
        return ids;
    }

    @Override
    public int getCount() {
        return mHouses.size();
    }

    @Override
    public House getHouseByPosition(int position) {
        return mHouses.get(position);
    }

    @Override
    public House getHouseById(int id) {
        for (House house : mHouses) {
            if (house.id == id) {
                return house;
            }
        }
        return null;
    }

    @Override
    public boolean allHousesLoaded() {
        return true;
    }

    @Override
    public String getSignature() {
        return "favorites";
    }

    @Override
    protected boolean setHouseData(House[] data) {
        boolean changed = false;
        // Houses that are not favorites are ignored. Each match is merged into the stored object
        // in place, and the result is true if at least one house matched.
        for (House house : data) {
            House favorite = getHouseById(house.id);
            if (favorite != null) {
                favorite.merge(house);
                changed = true;
            }
        }
        return changed;
    }
}
