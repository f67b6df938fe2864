/*
 * Tests BrowseActivity's area lists. Tapping a region row opens another BrowseActivity one level
 * down, and tapping a town opens AreaActivity. A missing area id shows the same rows as ID_ALL,
 * and MonkeyActivity lists a see-all row followed by the roots. Rows come from AreaList, so each
 * test waits for its state to reach COMPLETE before reading them.
 */
package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.util.Progress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    /**
     * Clicks the first row whose AreaInfo title equals title and returns the intent that click
     * started. Null items are skipped, and a title with no row fails the test with an
     * AssertionError naming it.
     */
    private static Intent tap(BrowseActivity browse, String title) {
        ListView list = browse.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AreaList.AreaInfo info = (AreaList.AreaInfo) list.getAdapter().getItem(i);
            if (info != null && title.equals(info.title)) {
                // performItemClick needs a row view; getView with a null convertView builds one
                // for position i, and i also serves as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return shadowOf(browse).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void browsingDrillsIntoRegionsAndOpensTowns() {
        AreaList areas = AreaList.getInstance();
        StandIn.waitFor(() -> areas.getState() == Progress.State.COMPLETE);
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class,
                new Intent().putExtra("fenbelio.extra.area_id", 1)).setup().get();
        StandIn.waitFor(() -> browse.getListView().getAdapter() != null);

        Intent region = tap(browse, "Washington");
        // Washington is a region, so it opens BrowseActivity again, now with area id 2.
        assertEquals(BrowseActivity.class.getName(), region.getComponent().getClassName());
        assertEquals(2, region.getIntExtra("fenbelio.extra.area_id", 0));

        // The tap's own intent builds the next level, as the system would launch it.
        BrowseActivity washington = Robolectric.buildActivity(BrowseActivity.class, region).setup().get();
        Intent town = tap(washington, "Leavenworth");
        // A town opens AreaActivity instead, with its id 4 in EXTRA_AREA_ID.
        assertEquals(AreaActivity.class.getName(), town.getComponent().getClassName());
        assertEquals(4, town.getIntExtra(AreaActivity.EXTRA_AREA_ID, 0));
    }

    /**
     * Joins each row's title with a '|' after it and writes null for a null item; rows A and B
     * give "A|B|".
     */
    private static String titles(BrowseActivity browse) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < browse.getListView().getAdapter().getCount(); i++) {
            AreaList.AreaInfo info = (AreaList.AreaInfo) browse.getListView().getAdapter().getItem(i);
            titles.append(info == null ? null : info.title).append('|');
        }
        return titles.toString();
    }

    @Test
    public void withoutAnAreaBrowseShowsTheRootList() {
        StandIn.waitFor(() -> AreaList.getInstance().getState() == Progress.State.COMPLETE);
        BrowseActivity root = Robolectric.buildActivity(BrowseActivity.class,
                new Intent().putExtra("fenbelio.extra.area_id", AreaList.AreaInfo.ID_ALL)).setup().get();
        BrowseActivity plain = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        // An intent with no area extra must show exactly the rows of an explicit ID_ALL, in the
        // same order.
        assertEquals(titles(root), titles(plain));
    }

    @Test
    public void theMonkeyListShowsSeeAllAndTheRootsAndGoesOnAsHomeDoes() {
        MonkeyActivity monkey = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        StandIn.waitFor(() -> AreaList.getInstance().getState() == Progress.State.COMPLETE);
        // The first child of the content view, then its first child, is taken as the row
        // container; this follows MonkeyActivity's layout nesting.
        ViewGroup list = (ViewGroup) ((ViewGroup) monkey.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        // See all, then the four countries.
        assertEquals(5, list.getChildCount());
        // Index 0 is the see-all row, so France at index 3 is the third country.
        TextView france = (TextView) list.getChildAt(3);
        assertEquals("France", france.getText().toString());
        france.performClick();
        Intent next = shadowOf(monkey).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        // France is a root, so it opens BrowseActivity with its id 10.
        assertEquals(10, next.getIntExtra("fenbelio.extra.area_id", 0));
    }
}
