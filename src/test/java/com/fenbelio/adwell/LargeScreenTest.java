package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a large screen the house opens as a dialog over the area. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class LargeScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @Test
    public void aTappedHouseOpensAsADialog() {
        AreaActivity area = AreaActivityTest.startArea(3);
        area.onHouseClick(101);
        StandIn.waitFor(() -> area.getSupportFragmentManager().findFragmentByTag("house_fragment") != null);
        assertNull(shadowOf(area).getNextStartedActivity());
        DialogFragment house = (DialogFragment) area.getSupportFragmentManager().findFragmentByTag("house_fragment");
        assertTrue(house.getShowsDialog());
        assertEquals("Harbor View Cottage", ((TextView) house.getDialog().findViewById(R.id.title_view)).getText().toString());
    }
}
