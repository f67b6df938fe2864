/*
 * Exercises Rater's rating prompt on a bare Robolectric activity. A Rater that has seen three
 * significant events shows a dialog on rate(). A fresh Rater on the same activity picks up what an
 * earlier one recorded, so the tests use assertSame on ShadowDialog.getLatestDialog to show that
 * no new prompt opened after "later" or "rate".
 */
package com.fenbelio.adwell.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.fenbelio.adwell.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RaterTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mActivity.setTheme(R.style.AppThemeNoTitle); // the home screen's, where the prompt shows
        // A store app that takes the rating link.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Gives the market link of this package an activity to resolve to in Robolectric's package
        // manager.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())), store);
    }

    private Rater promptedRater() {
        Rater rater = new Rater(mActivity, Rater.Store.GOOGLE);
        // Three events bring the Rater to the point where rate() shows the prompt, as both tests
        // rely on.
        for (int i = 0; i < 3; i++) {
            rater.userDidSignificantEvent(false);
        }
        return rater;
    }

    @Test
    public void afterThreeEventsThePromptShowsAndLaterHoldsItBack() {
        Rater rater = new Rater(mActivity, Rater.Store.GOOGLE);
        // A fresh Rater shows no prompt at launch.
        rater.appLaunched(true);
        assertNull(ShadowDialog.getLatestDialog());

        rater = promptedRater();
        rater.rate();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Rate Fenbelio", ((TextView) prompt.findViewById(android.R.id.title)).getText().toString());
        prompt.findViewById(R.id.rater_rate_later_button).performClick();

        new Rater(mActivity, Rater.Store.GOOGLE).rate();
        // Still the old dialog, so right after "later" this new Rater opened no prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateOpensTheStoreAndIsNotAskedAgain() {
        Rater rater = promptedRater();
        rater.rate();
        ShadowDialog.getLatestDialog().findViewById(R.id.rater_rate_button).performClick();
        // Tapping rate starts the store link built from the package name.
        assertEquals("market://details?id=" + mActivity.getPackageName(),
                shadowOf(mActivity).getNextStartedActivity().getDataString());
        Dialog rated = ShadowDialog.getLatestDialog();
        new Rater(mActivity, Rater.Store.GOOGLE).rate();
        // Once the app is rated, rate() no longer opens a prompt.
        assertSame(rated, ShadowDialog.getLatestDialog());
    }
}
