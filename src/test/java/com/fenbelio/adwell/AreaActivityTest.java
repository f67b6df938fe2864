/*
 * Robolectric tests of the area screen, run after StandIn.start runs once for the class. They
 * cover loading an area's houses into tabs and list rows, the amenity and date filters, the
 * one-time feeble-area notice, and taps on the photo and dateboard tabs that open a house. The
 * static helpers startArea, tapFilterRow and tapDay drive the screens, and StandIn.waitFor holds
 * each test until a condition on the asynchronously loaded data is met.
 */
package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.CalendarHelper;
import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.widget.DateboardView;
import com.fenbelio.adwell.widget.DatePickerView;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import com.fenbelio.adwell.util.Progress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AreaActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass needs a static method and runs it once before any test in the class.
        StandIn.start();
    }

    static AreaActivity startArea(int areaId) {
        // setup takes the activity through create, start and resume, with the area id in the extra
        // that AreaActivity reads.
        ActivityController<AreaActivity> c = Robolectric.buildActivity(AreaActivity.class,
                new Intent().putExtra(AreaActivity.EXTRA_AREA_ID, areaId)).setup();
        AreaActivity area = c.get();
        // This waits both for the state to be complete and for all of its houses to be loaded, so
        // callers can count houses at once.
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
        // The adapter is waited for on its own, and the row text after it, since each fills in
        // after the one before.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The rows' descriptions come in a batch from /api/house.
        StandIn.waitFor(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0).findViewById(R.id.desc_view))
                .getText().toString().equals("A cedar cottage above Friday Harbor with a deck over the water."));
        assertEquals(View.GONE, area.findViewById(R.id.zero_listings).getVisibility());

        // A reused row given no image lets go of the download it waited for.
        ImageView reused = new ImageView(area), other = new ImageView(area);
        String url = ImageHelper.houseUrlPx(100, 101);
        ImageDownloader.getInstance().download(url, reused, R.id.progress_drawable_null, false);
        ImageDownloader.getInstance().download(url, other, R.id.progress_drawable_null, false);
        // Both views wait on the same URL. The check on reused runs only after other has its
        // image, so a delivery that still reached reused would show.
        ImageDownloader.getInstance().download(null, reused);
        StandIn.waitFor(() -> other.getDrawable() != null);
        assertEquals(null, reused.getDrawable());
    }

    /** Taps the filter screen's row with the given title. */
    static void tapFilterRow(FilterActivity filters, String title) {
        ListView list = (ListView) filters.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are made fresh from the adapter with no view to recycle, so rows that are off
            // screen are found as well.
            View row = adapter.getView(i, null, list);
            TextView t = (TextView) row.findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) {
                // The click goes through the list with the row's position and a row id of 0.
                list.performItemClick(row, i, 0);
                return;
            }
        }
        throw new AssertionError("no filter row " + title);
    }

    @Test
    public void amenityFiltersNarrowTheHousesAndClearingKeepsTheSort() {
        AreaActivity area = startArea(2);
        // The sort is set before any filter, so the last check can show that clearing the filters
        // leaves it as it was.
        area.getAreaState().setSort(Area.Sort.SORT_PRICE_LOW);
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class,
                new Intent().putExtra("fenbelio.extra.area_id", 2)).setup().get();

        tapFilterRow(filters, "Pool");
        // Of the area's 4 houses only 1 passes the pool filter. Adding hot tub on top leaves none,
        // which must bring up the zero-listings notice.
        assertEquals(1, area.getAreaState().getFilteredCount());
        // The area loaded again keeps the filter.
        area.getAreaState().reload();
        StandIn.waitFor(() -> area.getAreaState().getState() == Progress.State.COMPLETE);
        assertEquals(1, area.getAreaState().getFilteredCount());
        assertEquals(View.GONE, area.findViewById(R.id.zero_listings).getVisibility());

        tapFilterRow(filters, "Hot tub");
        assertEquals(0, area.getAreaState().getFilteredCount());
        StandIn.waitFor(() -> area.findViewById(R.id.zero_listings).getVisibility() == View.VISIBLE);

        // Clearing is called directly with a null view, and all 4 houses come back.
        area.onClearFiltersClick(null);
        assertEquals(4, area.getAreaState().getFilteredCount());
        assertEquals(Area.Sort.SORT_PRICE_LOW, area.getAreaState().getSort());
    }

    /** Taps the day that lies the given number of days after today in a date picker. */
    static void tapDay(View screen, int daysFromToday) {
        DatePickerView picker = (DatePickerView) screen.findViewById(R.id.calendar_view);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar day = (Calendar) now.clone();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // This is the picker page in GMT. A day in the same month gives page 0, and a day in the
        // first month of next year seen from the last month of this one gives 1*12 + 0 - 11 = 1.
        int month = (day.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        ViewGroup monthView = (ViewGroup) picker.getAdapter().getView(month, null, picker);
        for (CheckedTextView cell : cells(monthView)) {
            // Hidden cells are skipped, and the first visible cell showing the day's number is
            // clicked.
            if (cell.getVisibility() == View.VISIBLE && cell.getText().toString().equals(Integer.toString(day.get(Calendar.DAY_OF_MONTH)))) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no cell for day " + daysFromToday);
    }

    /**
     * Collects every CheckedTextView under the group depth-first, in child order.
     */
    private static java.util.List<CheckedTextView> cells(ViewGroup group) {
        java.util.List<CheckedTextView> out = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof CheckedTextView) out.add((CheckedTextView) v);
            else if (v instanceof ViewGroup) out.addAll(cells((ViewGroup) v));
        }
        return out;
    }

    @Test
    public void dateFilterKeepsHousesFreeOnThePickedNightsUntilCleared() {
        AreaActivity area = startArea(2);
        DateFilterActivity dates = Robolectric.buildActivity(DateFilterActivity.class,
                new Intent().putExtra("fenbelio.extra.area_id", 2)).setup().get();
        View screen = dates.getWindow().getDecorView();
        // Six months from this one, and no stray seventh.
        assertEquals(6, ((DatePickerView) screen.findViewById(R.id.calendar_view)).getAdapter().getCount());
        // Each tap goes through the picker's own cells, so the screen's click handling sets the
        // range.
        tapDay(screen, 2);
        tapDay(screen, 4);
        // Nights 2 and 3: only house 102 is free; 101 and 104 are booked and 103 has no calendar.
        assertEquals(1, area.getAreaState().getFilteredCount());
        TextView count = (TextView) dates.getSupportActionBar().getCustomView().findViewById(R.id.titlebar_count);
        // The count in the action bar's custom view uses the singular noun for one house.
        assertEquals("1 rental", count.getText().toString());

        dates.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_clear).performClick();
        // The clear button in the same custom view brings back all 4 houses.
        assertEquals(4, area.getAreaState().getFilteredCount());
        // A stay that ends past the calendar's last day is not known to be free.
        assertFalse(CalendarHelper.isAvailable(new byte[24], 185, 195));
    }

    @Test
    public void aFeebleAreaTellsSoOnceOnly() {
        AreaActivity first = startArea(4);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The first start shows an alert with the feeble-area text.
        assertEquals(first.getString(R.string.area_feeble_message), String.valueOf(shadowOf(notice).getMessage()));
        notice.dismiss();

        startArea(4);
        // A second start of the same area shows no new dialog, so the latest one is still the
        // first.
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void thePhotoTabShowsAPageAHouseAndATapOpensIt() {
        AreaActivity area = startArea(6);
        // Tab 1 is the photos tab. The page text sits two levels below the view that takes the
        // tap.
        area.getSupportActionBar().selectTab(area.getSupportActionBar().getTabAt(1));
        StandIn.waitFor(() -> area.findViewById(R.id.page_view) != null);
        View page = (View) area.findViewById(R.id.page_view).getParent().getParent();
        assertEquals("1 of 2", ((TextView) page.findViewById(R.id.page_view)).getText().toString());
        page.performClick();
        // The tap is checked through the intent it started, which must name HouseActivity.
        Intent house = shadowOf(area).getNextStartedActivity();
        assertEquals(HouseActivity.class.getName(), house.getComponent().getClassName());
    }

    @Test
    public void aTapOnADateboardTitleOpensThatHouse() {
        AreaActivity area = startArea(2);
        // Tab 2 is the dateboard. Its height must be laid out before the touch coordinates mean
        // anything.
        area.getSupportActionBar().selectTab(area.getSupportActionBar().getTabAt(2));
        StandIn.waitFor(() -> area.findViewById(R.id.dateboard_view) != null
                && area.findViewById(R.id.dateboard_view).getHeight() > 0);
        View board = area.findViewById(R.id.dateboard_view);
        // A board without an area draws only its frame.
        DateboardView empty = new DateboardView(area);
        // A board with no area is laid out and drawn on a 100x100 bitmap, so drawing without data
        // must not throw.
        empty.layout(0, 0, 100, 100);
        empty.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // The month label's baseline ends the band's first row; the day names fill its last row.
        assertTrue(area.getResources().getDimensionPixelSize(R.dimen.area_dateboard_header_height)
                >= 2 * area.getResources().getDimensionPixelSize(R.dimen.area_dateboard_row_height));
        // y lands in the middle of the first row below the header, that is the header height plus
        // half a row height. x 5 is at the board's left edge.
        float y = area.getResources().getDimension(R.dimen.area_dateboard_header_height)
                + area.getResources().getDimension(R.dimen.area_dateboard_row_height) / 2;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
        // Idling the main looper for a second lets posted or delayed click handling run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent house = shadowOf(area).getNextStartedActivity();
        assertEquals(HouseActivity.class.getName(), house.getComponent().getClassName());
    }
}
