package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.util.Progress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        search.setText("mau");
        StandIn.waitFor(() -> search.getAdapter().getCount() > 0);
        ListAdapter adapter = search.getAdapter();
        int maui = -1;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            AreaList.AreaInfo info = (AreaList.AreaInfo) adapter.getItem(i);
            titles.append(info.title).append('|');
            if ("Maui".equals(info.title)) maui = i;
        }
        assertTrue(titles.toString(), maui >= 0);

        search.getOnItemClickListener().onItemClick(null, null, maui, maui);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AreaActivity.class.getName(), next.getComponent().getClassName());
    }
}
