/*
 * Hosts a date filter screen for one area, whose id travels as an intent extra set by show(). On
 * creation the activity finds or adds a DateFilterFragment in the fragment container, then gives
 * that fragment the support action bar so it can install its own custom view. onStart and onStop
 * open and close an analytics session. The action bar's home item finishes the activity.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenbelio.adwell.service.Flurry;

/**
 * Activity for displaying the Date Filter.
 */
public class DateFilterActivity extends ActionBarActivity {
    private static final String LOG_TAG = "DateFilterActivity";
    private static final String EXTRA_AREA_ID = "fenbelio.extra.area_id";
    private static final String FRAGMENT_TAG = "date_filter_fragment";

    /**
     * Displays a given activity with the specified area id parameter
     *
     * @param context Context of the calling activity.
     * @param area_id ID of the area that should be used for the filter.
     */
    static void show(Context context, int area_id) {
        Intent intent = new Intent(context, DateFilterActivity.class);
        intent.putExtra(EXTRA_AREA_ID, area_id);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        DateFilterFragment df = initFragment();
        // Runs on every onCreate, including after recreation, so the custom action bar view and
        // its click handlers are rebuilt for the restored fragment too.
        df.initActionBar(getSupportActionBar());
    }

    private DateFilterFragment initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag reuses the fragment the FragmentManager restores after recreation, so
        // a second copy is not added on top of it.
        DateFilterFragment df = (DateFilterFragment)fm.findFragmentByTag(FRAGMENT_TAG);

        if (df == null) {
            // A missing extra yields area id 0.
            int areaId = getIntent().getIntExtra(EXTRA_AREA_ID, 0);
            df = DateFilterFragment.create(areaId);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, df, FRAGMENT_TAG);
            ft.commit();
        }

        return df;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period is one session.
        Flurry.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Flurry.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
