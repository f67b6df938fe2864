package com.fenbelio.adwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a large screen the house, the email form and its date picker open as dialogs over the area. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class LargeScreenTest {
    /**
     * The lookups find the form and the picker only by these tags, so the waits time out if the
     * app adds them under other names.
     */
    private static final String EMAIL = "email_the_owner_fragment";
    private static final String PICKER = "date_picker_fragment";

    @BeforeClass
    public static void startServer() throws Exception {
        // start builds the server only on its first call and ignores a port already bound, so
        // other test classes can call it too.
        StandIn.start();
    }

    @Test
    public void aTappedHouseOpensAsADialog() {
        AreaActivity area = AreaActivityTest.startArea(3);
        area.onHouseClick(101);
        // waitFor idles the main looper in 20 ms steps and gives up after about 10 s of wall time
        // with an AssertionError.
        StandIn.waitFor(() -> area.getSupportFragmentManager().findFragmentByTag("house_fragment") != null);
        // Null means the tap launched no activity, so the house stays inside this one.
        assertNull(shadowOf(area).getNextStartedActivity());
        DialogFragment house = (DialogFragment) area.getSupportFragmentManager().findFragmentByTag("house_fragment");
        assertTrue(house.getShowsDialog());
        assertEquals("Harbor View Cottage", ((TextView) house.getDialog().findViewById(R.id.title_view)).getText().toString());
    }

    @Test
    public void theEmailFormAndItsDatePickerOpenAsDialogs() {
        AreaActivity area = AreaActivityTest.startArea(3);
        area.onHouseClick(102);
        StandIn.waitFor(() -> area.getSupportFragmentManager().findFragmentByTag("house_fragment") != null);
        DialogFragment house = (DialogFragment) area.getSupportFragmentManager().findFragmentByTag("house_fragment");
        // The tap is made only once the button is visible, after the dialog has filled its views.
        StandIn.waitFor(() -> house.getDialog().findViewById(R.id.email_the_owner_view).getVisibility() == View.VISIBLE);
        house.getDialog().findViewById(R.id.email_the_owner_view).performClick();
        StandIn.waitFor(() -> area.getSupportFragmentManager().findFragmentByTag(EMAIL) != null);
        DialogFragment email = (DialogFragment) area.getSupportFragmentManager().findFragmentByTag(EMAIL);
        assertTrue(email.getShowsDialog());
        // The addressee line shows the title of house 102, the house that was tapped.
        assertEquals("Orcas Island Lodge", ((TextView) email.getDialog().findViewById(R.id.to_view)).getText().toString());
        // Found through the dialog, so the send action sits in the dialog's own view tree.
        assertTrue(email.getDialog().findViewById(R.id.actionbar_send) != null);

        email.getDialog().findViewById(R.id.dates_view).performClick();
        StandIn.waitFor(() -> area.getSupportFragmentManager().findFragmentByTag(PICKER) != null);
        DialogFragment picker = (DialogFragment) area.getSupportFragmentManager().findFragmentByTag(PICKER);
        assertTrue(picker.getDialog().findViewById(R.id.calendar_view) != null);
        // Even after three stacked dialogs the area activity has started no other screen.
        assertNull(shadowOf(area).getNextStartedActivity());
    }
}
