/*
 * Checks an area's map tab against the Server from StandIn.start: the area label, the tile
 * requests made when the map is drawn, a swipe that pans the map instead of switching tabs, and a
 * tap whose info window starts HouseActivity. The second test sets the device manufacturer and
 * builds the other map activity directly. It repeats the label, tile and balloon checks on its
 * com.amazon.geo.maps MapView. Loading, drawing and starting activities finish after the calls
 * that trigger them, so every check waits through StandIn.waitFor.
 */
package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.geo.maps.GeoPoint;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class AreaMapTest {
    /**
     * The Server from StandIn.start for this test; its requests() path list is what the tile
     * assertions search.
     */
    private Server mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StandIn.start();
        // A device with memory to spare shows the map tab.
        Context app = RuntimeEnvironment.getApplication();
        // The memory class is set before MemClass.init(app) is called, so init runs against the
        // value 64.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        MemClass.init(app);
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, which a view takes as a tap rather
     * than a drag.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapShowsTheAreasTilesAndATapOpensTheHouseThere() {
        AreaActivity area = AreaActivityTest.startArea(3);
        // Four tabs are expected, and index 2, selected next, is the one that holds the map.
        assertEquals(4, area.getSupportActionBar().getTabCount());
        area.getSupportActionBar().selectTab(area.getSupportActionBar().getTabAt(2));
        // The map view exists only after the tab's content is inflated, and a zero width means it
        // is not laid out yet, so both are awaited before the cast below.
        StandIn.waitFor(() -> area.findViewById(R.id.map) != null && area.findViewById(R.id.map).getWidth() > 0);
        MapView mapView = (MapView) area.findViewById(R.id.map);
        TextView label = (TextView) area.findViewById(R.id.map_label);
        StandIn.waitFor(() -> label.getText().length() > 0);
        assertEquals("San Juan Islands: 3 on the map", label.getText().toString());
        // The screen draws the map, which asks the tile layer for the tiles in view.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // The pattern accepts any tile path for area 3 with three numeric parts, such as
        // /u/tile/3/12/654/1432.png; one such request proves the tile layer asked for tiles.
        StandIn.waitFor(() -> mServer.requests().stream().anyMatch(r -> r.matches("/u/tile/3/\\d+/\\d+/\\d+\\.png")));

        // A swipe on the map page moves the map, not the tabs.
        ViewGroup pager = (ViewGroup) area.findViewById(R.id.view_pager);
        // The camera target before the swipe, compared with the target after it.
        LatLng center = mapView.getMap().getCameraPosition().target;
        long t = SystemClock.uptimeMillis();
        float y = mapView.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        // Moves from x=300 down to 100 in 20-pixel steps: ten moves (280, 260, ..., 100), each
        // timed 300 - x ms after the down, so from 20 ms to 200 ms. The up follows at 250 ms.
        for (int x = 280; x >= 100; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, y, 0));
        StandIn.waitFor(() -> true);
        // The selected tab is still 2, so the pager did not treat the leftward drag as a page
        // change.
        assertEquals(2, area.getSupportActionBar().getSelectedNavigationIndex());
        // Dragging the content to the left pans the camera east, so the longitude grows.
        assertTrue(mapView.getMap().getCameraPosition().target.longitude > center.longitude);

        // Centring the camera on this point puts it under the tap at the view's middle, where the
        // test expects the house titled below.
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.5343, -123.0171)));
        // The child count before the tap; the info window is detected as a new child added at the
        // end.
        int before = mapView.getChildCount();
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        StandIn.waitFor(() -> mapView.getChildCount() > before);
        View infoWindow = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("Harbor View Cottage", ((TextView) infoWindow.findViewById(R.id.title_view)).getText().toString());

        // Clicking the info window must start HouseActivity with the house as JSON in an extra;
        // "id":101 confirms it is the tapped house.
        infoWindow.performClick();
        StandIn.waitFor(() -> shadowOf(area).peekNextStartedActivity() != null);
        Intent intent = shadowOf(area).getNextStartedActivity();
        assertEquals(HouseActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("fenbelio.extra.house_json").contains("\"id\":101"));
    }

    @Test
    public void onAnAmazonDeviceTheAmazonMapShowsTheTilesAndABalloonOpensTheHouse() {
        // The manufacturer is set before startArea, so the area screen is built for that device;
        // it still has four tabs.
        ShadowBuild.setManufacturer("Amazon");
        AreaActivity area = AreaActivityTest.startArea(3);
        assertEquals(4, area.getSupportActionBar().getTabCount());
        // The map tab's fragment hosts this activity through a LocalActivityManager, whose launch
        // Robolectric cannot run; the activity runs here as the fragment would start it.
        com.fenbelio.adwell.amazon.AreaMapActivity map = Robolectric.buildActivity(
                com.fenbelio.adwell.amazon.AreaMapActivity.class,
                new Intent().putExtra("fenbelio.extra.area_id", 3)).setup().get();
        ViewGroup container = (ViewGroup) map.findViewById(R.id.map_container);
        com.amazon.geo.maps.MapView mapView = null;
        // Every child of the container is scanned, and the last MapView found wins; mapView stays
        // null if none matches.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof com.amazon.geo.maps.MapView) {
                mapView = (com.amazon.geo.maps.MapView) container.getChildAt(i);
            }
        }
        // A final copy is needed because the lambdas below can capture only effectively final
        // locals, and mapView is reassigned in the loop.
        final com.amazon.geo.maps.MapView amazonMap = mapView;
        TextView label = (TextView) map.findViewById(R.id.map_label);
        StandIn.waitFor(() -> amazonMap.getWidth() > 0 && label.getText().length() > 0);
        assertEquals("San Juan Islands: 3 on the map", label.getText().toString());
        amazonMap.draw(new Canvas(Bitmap.createBitmap(amazonMap.getWidth(), amazonMap.getHeight(), Bitmap.Config.ARGB_8888)));
        StandIn.waitFor(() -> mServer.requests().stream().anyMatch(r -> r.matches("/u/tile/3/\\d+/\\d+/\\d+\\.png")));

        // GeoPoint takes microdegrees, so 48534300 and -123017100 are the same 48.5343, -123.0171
        // used in the first test.
        amazonMap.getController().setCenter(new GeoPoint(48534300, -123017100));
        tap(amazonMap, amazonMap.getWidth() / 2f, amazonMap.getHeight() / 2f);
        // The balloon is child 0, and the wait needs it VISIBLE, not merely present.
        StandIn.waitFor(() -> amazonMap.getChildCount() > 0 && amazonMap.getChildAt(0).getVisibility() == View.VISIBLE);
        View balloon = amazonMap.getChildAt(0);
        assertEquals("Harbor View Cottage", ((TextView) balloon.findViewById(R.id.title_view)).getText().toString());

        balloon.performClick();
        StandIn.waitFor(() -> shadowOf(area).peekNextStartedActivity() != null);
        assertEquals(HouseActivity.class.getName(), shadowOf(area).getNextStartedActivity().getComponent().getClassName());
    }
}
