/*
 * Hosts the filter fragment for one area in a full-screen activity. show puts the area id in the
 * intent, and onCreate adds a FilterFragment made for that id unless one was restored. The action
 * bar's up button closes the screen.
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
 * Activity for displaying the Filter.
 */
public class FilterActivity extends ActionBarActivity {
    private static final String EXTRA_AREA_ID = "fenbelio.extra.area_id";
    private static final String FRAGMENT_TAG = "filter_fragment";

    static void show(Context context, int areaId) {
        Intent intent = new Intent(context, FilterActivity.class);
        intent.putExtra(EXTRA_AREA_ID, areaId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        ActionBarHelper.initTitleActionBar(getSupportActionBar());

        FragmentManager fm = getSupportFragmentManager();
        // The tag lookup keeps the fragment that was restored after recreation, so it is not added
        // twice.
        if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
            // A missing extra gives area id 0.
            FilterFragment f = FilterFragment.create(getIntent().getIntExtra(EXTRA_AREA_ID, 0));
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, f, FRAGMENT_TAG);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Flurry.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Flurry.onEndSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity rather than starting a parent, so the user returns to whatever
        // started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
