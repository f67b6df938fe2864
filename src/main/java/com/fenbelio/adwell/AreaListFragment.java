/*
 * Lists the area's houses by reusing HouseListFragment. The hosting AreaActivity's AreaState
 * serves as the house list, and clicks are forwarded to the activity.
 */
package com.fenbelio.adwell;

import android.view.View;
import android.widget.ListView;

import com.fenbelio.adwell.util.Log;

/**
 * List view integration between the Areas state and the list view.
 *
 */
public class AreaListFragment extends HouseListFragment {

    private static final String LOG_TAG = "AreaListFragment";

    public AreaListFragment() {
        // Required empty constructor
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Ids of zero or below are logged and ignored. Positive ids are cast to int and passed on
        // as house ids.
        if (id <= 0) {
            Log.w(LOG_TAG, "Click on invalid house item id=" + id);
        } else {
            getAreaActivity().onHouseClick((int) id);
        }
    }

    @Override
    protected HouseList getHouseList() {
        return getAreaActivity().getAreaState();
    }

    private AreaActivity getAreaActivity() {
        return (AreaActivity)getActivity();
    }

}
