/*
 * Map item for one house, titled from the house with no snippet; a tap asks the area screen to
 * show that house by id.
 */
package com.fenbelio.adwell.amazon;

import android.content.Context;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.OverlayItem;
import com.fenbelio.adwell.AreaActivity;
import com.fenbelio.adwell.model.House;

/**
 * Information related to a single house at a location on the map.
 */
/*default*/ class HouseOverlayItem extends OverlayItem {
    private final Context mContext;
    private final House mHouse;
	
	public HouseOverlayItem(Context context, GeoPoint point, House house) {
		super(point, titleFromHouse(house), null);
        mContext = context;
        mHouse = house;
	}

    /**
     * Does nothing when the item has no house.
     */
    public void handleTap() {
        if (mHouse != null) {
            AreaActivity.requestShowHouse(mContext, mHouse.id);
        }
    }

    public House getHouse() {
		return mHouse;
	}

    private static String titleFromHouse(House house) {
        return house.title();
    }
}
