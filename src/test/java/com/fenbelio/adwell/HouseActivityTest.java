/*
 * Tests HouseActivity: its header and full details, which return after the fragment's view is
 * rebuilt, and the size of the small map picture. It also covers the favorites star with
 * FavoritesActivity's list, the booking calendar in HouseCalendarView, and photos that open full
 * screen in HousePhotosActivity. openHouse, which other test classes reuse, goes through
 * AreaActivity.onHouseClick and waits for the progress view to hide. drawn() records what a view
 * draws by overriding drawText and drawColor on a canvas over a blank bitmap.
 */
package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.widget.HouseCalendarView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HouseActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    /** Opens a house as a tap in its area does, and waits for its full data. */
    static HouseActivity openHouse(int areaId, int houseId) {
        AreaActivity area = AreaActivityTest.startArea(areaId);
        area.onHouseClick(houseId);
        Intent intent = shadowOf(area).getNextStartedActivity();
        assertEquals(HouseActivity.class.getName(), intent.getComponent().getClassName());
        HouseActivity house = Robolectric.buildActivity(HouseActivity.class, intent).setup().get();
        // A progress view that is no longer VISIBLE is taken as the full data having arrived.
        StandIn.waitFor(() -> house.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE);
        return house;
    }

    private static String text(HouseActivity house, int id) {
        return ((TextView) house.findViewById(id)).getText().toString();
    }

    @Test
    public void houseShowsItsHeaderThenItsFullDetails() {
        HouseActivity house = openHouse(3, 101);
        assertEquals("Harbor View Cottage", text(house, R.id.title_view));
        assertEquals("Phone: 360-555-0147", text(house, R.id.phone_view));
        assertEquals("Managed by: Island Stays", text(house, R.id.company_view));
        assertEquals("http://harborview.example/stay",
                ((TextView) house.findViewById(R.id.url_view)).getUrls()[0].getURL());
        assertEquals(View.VISIBLE, house.findViewById(R.id.email_the_owner_view).getVisibility());
        assertTrue(house.findViewById(R.id.calendar_more) != null);
        // The fragment's view made anew shows the full details again.
        FragmentManager fm = house.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // commitNow applies the detach and the attach at once, so the assertion reads the rebuilt
        // view.
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        assertEquals("Phone: 360-555-0147", text(house, R.id.phone_view));
        // The small map under the "Map" heading shows the map server's picture of the asked size
        // (which a low-memory device decodes smaller).
        ViewGroup container = (ViewGroup) house.findViewById(R.id.container);
        int mapWidth = house.getResources().getDimensionPixelSize(R.dimen.house_map_width);
        int mapHeight = house.getResources().getDimensionPixelSize(R.dimen.house_map_height);
        // Looks for an ImageView laid out at the map width with a bitmap. It passes when the
        // bitmap keeps the asked aspect ratio and its width divides the asked width evenly. With
        // 300x150 asked, a 150x75 bitmap passes (150*150 == 75*300, 300 % 150 == 0), while 200x100
        // fails because 300 % 200 is 100.
        StandIn.waitFor(() -> {
            for (int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                if (v instanceof ImageView && v.getLayoutParams().width == mapWidth
                        && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                    Bitmap map = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                    return map.getWidth() * mapHeight == map.getHeight() * mapWidth && mapWidth % map.getWidth() == 0;
                }
            }
            return false;
        });
    }

    @Test
    public void theStarAddsTheHouseToFavoritesWhichListsIt() {
        HouseActivity house = openHouse(6, 105);
        CheckBox star = (CheckBox) house.findViewById(R.id.favorites_view);
        assertFalse(star.isChecked());
        // performClick toggles the CheckBox; the toast confirms the add.
        star.performClick();
        assertEquals(house.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(Favorites.getInstance(house).isFavorite(105));

        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The list's item id is the house id.
        assertEquals(105, list.getAdapter().getItemId(0));

        // Clearing the star empties the list already on screen, so FavoritesActivity follows
        // changes made elsewhere.
        star.performClick();
        assertFalse(Favorites.getInstance(house).isFavorite(105));
        StandIn.waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /** What a view draws: its texts and the colours it fills with. */
    private static List<Object> drawn(View view) {
        List<Object> out = new ArrayList<>();
        // The canvas records rather than paints for these two calls: each drawText adds its text
        // and each drawColor its colour as an Integer; other draw calls reach the real canvas.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }

            @Override
            public void drawColor(int color) {
                out.add(color);
            }
        });
        return out;
    }

    private static long months(View calendar) {
        // Counts the drawn texts shaped like a month heading: non-digits, a space, then a
        // four-digit year.
        return drawn(calendar).stream().filter(o -> o instanceof String && ((String) o).matches("\\D+ \\d{4}")).count();
    }

    @Test
    public void theCalendarDrawsTheAskedMonthsAndOnlyTheShownHousesBookings() {
        HouseActivity house = openHouse(3, 101);
        ViewGroup container = (ViewGroup) house.findViewById(R.id.container);
        HouseCalendarView calendar = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof HouseCalendarView) calendar = (HouseCalendarView) container.getChildAt(i);
        }
        // The fill colour the test takes as a booked day, boxed so contains() compares it with the
        // Integers that drawColor recorded.
        Integer booked = 0xFFDDDDDD;
        assertEquals(6, months(calendar));
        assertTrue(drawn(calendar).contains(booked));
        // Drawn before any new layout pass.
        calendar.setNumMonths(5);
        assertEquals(5, months(calendar));
        // A new House has no bookings, so the booked fill is no longer drawn.
        calendar.setHouse(new House());
        assertFalse(drawn(calendar).contains(booked));
    }

    /** The page of the pager that shows the given position. */
    private static View page(ViewPager pager, int position) {
        // A page's left edge is its position times the page width plus one margin per earlier
        // page; with 720-px pages and a 10-px margin, position 1 starts at 730. The child found
        // there is returned, and none fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == position * child.getWidth() + position * pager.getPageMargin()) return child;
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void aTappedPhotoOpensFullScreenWhereSwipingMovesOn() {
        HouseActivity house = openHouse(3, 101);
        ViewPager photos = (ViewPager) house.findViewById(R.id.house_photo_view_pager);
        // The photos load after the house, so the adapter and a first page are awaited.
        StandIn.waitFor(() -> photos.getAdapter() != null && photos.getChildCount() > 0);
        page(photos, 0).performClick();
        Intent full = shadowOf(house).getNextStartedActivity();
        assertEquals(HousePhotosActivity.class.getName(), full.getComponent().getClassName());

        HousePhotosActivity viewer = Robolectric.buildActivity(HousePhotosActivity.class, full).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.photo_view_pager);
        StandIn.waitFor(() -> pager.getChildCount() > 0);
        assertEquals("1 of 3", ((TextView) page(pager, 0).findViewById(R.id.page_view)).getText().toString());
        // Page 1 may be created only after a later layout, hence the wait for a second child.
        pager.setCurrentItem(1, false);
        StandIn.waitFor(() -> pager.getChildCount() > 1);
        // The label counts from 1, here over three photos.
        assertEquals("2 of 3", ((TextView) page(pager, 1).findViewById(R.id.page_view)).getText().toString());
    }
}
