/*
 * Tests HomeActivity: search suggestions from AreaList that open an area, and an error dialog
 * whose retry reloads the list once the server is back. It also checks the logo's news page in
 * WebActivity with the links it keeps, and a favorites button that appears once a favorite exists.
 * startHome passes the extra that turns the rating dialog off and waits for AreaList to complete,
 * so most tests start from loaded data.
 */
package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenbelio.adwell.api.Api;
import com.fenbelio.adwell.model.House;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.util.Progress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    private HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("fenbelio.extra.disable_rating_dialog", true)).setup().get();
        StandIn.waitFor(() -> AreaList.getInstance().getState() == Progress.State.COMPLETE);
        return home;
    }

    @Test
    public void searchListsMatchingDestinationsAndOpensTheArea() {
        HomeActivity home = startHome();
        AutoCompleteTextView search = (AutoCompleteTextView) home.findViewById(R.id.search_box);
        assertEquals(View.VISIBLE, search.getVisibility());

        // Suggestions for "mau" appear after filtering, so the adapter count is awaited.
        search.setText("mau");
        StandIn.waitFor(() -> search.getAdapter().getCount() > 0);
        ListAdapter adapter = search.getAdapter();
        int maui = -1;
        StringBuilder titles = new StringBuilder();
        // Collects every title for the failure message and remembers Maui's position; -1 means not
        // found.
        for (int i = 0; i < adapter.getCount(); i++) {
            AreaList.AreaInfo info = (AreaList.AreaInfo) adapter.getItem(i);
            titles.append(info.title).append('|');
            if ("Maui".equals(info.title)) maui = i;
        }
        assertTrue(titles.toString(), maui >= 0);
        TextView count = (TextView) adapter.getView(maui, null, null).findViewById(R.id.count_view);
        // The count reads a number, a newline and rental or rentals, such as "12\nrentals".
        assertTrue(count.getText().toString(), count.getText().toString().matches("\\d+\nrentals?")); // two lines on a phone

        // The listener is called directly, with the Maui position as both position and id and with
        // a null parent and view.
        search.getOnItemClickListener().onItemClick(null, null, maui, maui);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AreaActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withTheServerDownTheErrorDialogsRetryReloads() throws Exception {
        HomeActivity home = startHome();
        // With the server stopped the reload fails; the finally block starts the server again even
        // if an assertion fails, so later steps and tests find it running.
        StandIn.stop();
        try {
            // The first reload starts the download and puts the state in IN_PROGRESS.
            AreaList.getInstance().reload();
            // Another reload while this one runs starts nothing and leaves it running.
            assertFalse(AreaList.getInstance().reload());
            assertEquals(Progress.State.IN_PROGRESS, AreaList.getInstance().getState());
            StandIn.waitFor(() -> AreaList.getInstance().getState() == Progress.State.FAILED);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.download_error), shadowOf(error).getMessage().toString());
            // While the list has failed the search box is INVISIBLE; it is VISIBLE again after the
            // retry completes.
            assertEquals(View.INVISIBLE, home.findViewById(R.id.search_box).getVisibility());
        } finally {
            StandIn.start();
        }
        // The error dialog's positive button retries, and it is pressed only after the server is
        // running again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> AreaList.getInstance().getState() == Progress.State.COMPLETE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_box).getVisibility());
    }

    @Test
    public void theLogoOpensTheNewsPageWhichKeepsTheAppsOwnLinks() {
        HomeActivity home = startHome();
        home.findViewById(R.id.logo).performClick();
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), news.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, news).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        // The page first loads Api.newsMoreUrl().
        assertEquals(Api.newsMoreUrl(), shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A link to the server's own page loads in the same WebView and starts no activity.
        client.shouldOverrideUrlLoading(view, "http://localhost/u/e/news");
        assertEquals("http://localhost/u/e/news", shadowOf(view).getLastLoadedUrl());
        assertEquals(null, shadowOf(web).getNextStartedActivity());

        // A d:back link ends the page by finishing the activity.
        client.shouldOverrideUrlLoading(view, "d:back");
        assertTrue(web.isFinishing());
    }

    @Test
    public void theFavoritesButtonShowsOnceAFavoriteExists() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("fenbelio.extra.disable_rating_dialog", true)).setup();
        HomeActivity home = controller.get();
        StandIn.waitFor(() -> AreaList.getInstance().getState() == Progress.State.COMPLETE);
        assertEquals(View.GONE, home.findViewById(R.id.favorites_view).getVisibility());

        // A house is starred on another screen, then the user comes back.
        controller.pause().stop();
        Favorites favorites = Favorites.getInstance(home);
        House house = new House();
        house.id = 108;
        favorites.add(house);
        try {
            controller.restart().start().resume();
            assertEquals(View.VISIBLE, home.findViewById(R.id.favorites_view).getVisibility());
            home.findViewById(R.id.favorites_view).performClick();
            assertEquals(FavoritesActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Removed in finally because Favorites is shared and stored; a leftover favorite would
            // break later checks that expect the button to be GONE.
            favorites.remove(house);
        }
    }
}
