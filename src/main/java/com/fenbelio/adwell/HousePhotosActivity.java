/*
 * Full-screen photo pager for one house, started through show with the title, the photo URL array
 * and a starting index passed as intent extras. onCreate builds the pager and applies the start
 * index only on a fresh launch, so a restored instance keeps its own page. It also logs a Flurry
 * event once per launch. onStart and onStop bracket a Flurry session, and onDestroy detaches the
 * adapter and releases its image data.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenbelio.adwell.service.Flurry;

public class HousePhotosActivity extends ActionBarActivity {
    private static final String EXTRA_TITLE = "fenbelio.extra.title";
    private static final String EXTRA_URLS = "fenbelio.extra.urls";
    private static final String EXTRA_INDEX = "fenbelio.extra.index";

    private HousePhotosPagerAdapter mAdapter = null;

    public static void show(Context context, String houseTitle, String[] photoUrls,
            int startIndex) {
        Intent intent = new Intent(context, HousePhotosActivity.class);
        intent.putExtra(EXTRA_TITLE, houseTitle);
        intent.putExtra(EXTRA_URLS, photoUrls);
        intent.putExtra(EXTRA_INDEX, startIndex);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.initTitleActionBar(getSupportActionBar());

        setContentView(R.layout.house_photos);

        Intent intent = getIntent();
        String[] urls = intent.getStringArrayExtra(EXTRA_URLS);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The value -1 marks a restored instance, so initViewPager leaves the current page to the
        // pager's restored state.
        int startIndex = -1;
        if (savedInstanceState == null) {
            startIndex = intent.getIntExtra(EXTRA_INDEX, 0);
        }

        setTitle(title);
        initViewPager(urls, startIndex);

        if (savedInstanceState == null) {
            Flurry.logHousePhotosEvent();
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
    public void onDestroy() {
        super.onDestroy();
        finalizeViewPager();
    }

    private void initViewPager(String[] urls, int startIndex) {
        ViewPager viewPager = (ViewPager)findViewById(R.id.photo_view_pager);
        mAdapter = new HousePhotosPagerAdapter(this, urls);
        viewPager.setAdapter(mAdapter);
        int spaceWidth = getResources().getDimensionPixelSize(R.dimen.area_photo_spacing);
        viewPager.setPageMargin(spaceWidth);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        if (startIndex >= 0) {
            // If we were launched in new pager state, start off with the right page
            viewPager.setCurrentItem(startIndex);
        }
    }

    private void finalizeViewPager() {
        // The pager may be null here, and it is passed on to purgeAllImageData as is.
        ViewPager viewPager = (ViewPager)findViewById(R.id.photo_view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter.purgeAllImageData(viewPager);
            mAdapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }
        // Only Up (home) is handled, and it finishes the activity; every other item goes to the
        // superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }
}
