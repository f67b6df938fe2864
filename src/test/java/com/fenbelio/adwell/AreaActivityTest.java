package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbelio.adwell.model.Area;

import com.fenbelio.adwell.util.Progress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AreaActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    static AreaActivity startArea(int areaId) {
        ActivityController<AreaActivity> c = Robolectric.buildActivity(AreaActivity.class,
                new Intent().putExtra(AreaActivity.EXTRA_AREA_ID, areaId)).setup();
        AreaActivity area = c.get();
        StandIn.waitFor(() -> area.getAreaState().getState() == Progress.State.COMPLETE
                && area.getAreaState().allHousesLoaded());
        return area;
    }

    @Test
    public void areaLoadsItsHousesIntoTabs() {
        AreaActivity area = startArea(2);
        // Washington holds the houses of San Juan Islands and Leavenworth.
        assertEquals(4, area.getAreaState().getCount());
        ActionBar bar = area.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        // List, photos and dateboard: a low-memory device (Robolectric's default) shows no map.
        assertEquals(3, bar.getTabCount());

        ListView list = (ListView) area.findViewById(android.R.id.list);
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals(View.GONE, area.findViewById(R.id.zero_listings).getVisibility());
    }

    /** Taps the filter screen's row with the given title. */
    static void tapFilterRow(FilterActivity filters, String title) {
        ListView list = (ListView) filters.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView t = (TextView) row.findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) {
                list.performItemClick(row, i, 0);
                return;
            }
        }
        throw new AssertionError("no filter row " + title);
    }

    @Test
    public void amenityFiltersNarrowTheHousesAndClearingKeepsTheSort() {
        AreaActivity area = startArea(2);
        area.getAreaState().setSort(Area.Sort.SORT_PRICE_LOW);
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class,
                new Intent().putExtra("fenbelio.extra.area_id", 2)).setup().get();

        tapFilterRow(filters, "Pool");
        assertEquals(1, area.getAreaState().getFilteredCount());
        assertEquals(View.GONE, area.findViewById(R.id.zero_listings).getVisibility());

        tapFilterRow(filters, "Hot tub");
        assertEquals(0, area.getAreaState().getFilteredCount());
        StandIn.waitFor(() -> area.findViewById(R.id.zero_listings).getVisibility() == View.VISIBLE);

        area.onClearFiltersClick(null);
        assertEquals(4, area.getAreaState().getFilteredCount());
        assertEquals(Area.Sort.SORT_PRICE_LOW, area.getAreaState().getSort());
    }
}
