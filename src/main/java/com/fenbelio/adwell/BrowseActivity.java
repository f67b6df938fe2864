/*
 * Shows the areas under one area, or the root areas, built by BrowseAdapter from the application's
 * shared AreaList. The list is only filled once that AreaList reaches COMPLETE. Until then, an
 * observer on the list keeps the action-bar progress display current and builds the adapter when
 * the data arrives. A tap opens either another BrowseActivity one level down or AreaActivity for
 * the area. The adapter is dropped in onPause and rebuilt in onResume, with the ListView's scroll
 * state carried across. A LazyListScrollListener drives the adapter's deferred image loading
 * through the mLazyList bridge.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.ActionBarProgressManager;
import com.fenbelio.adwell.util.LazyListScrollListener;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.util.ProgressManager;

import java.util.List;

/**
 * Activity that supports browsing among areas.
 */
public class BrowseActivity extends ActionBarListActivity {

    /**
     * Intent extras written by show() and read in onCreate; the title extra is optional.
     */
    public static final String EXTRA_AREA_ID = "fenbelio.extra.area_id";
    public static final String EXTRA_AREA_TITLE = "fenbelio.extra.area_title";

    /**
     * Bundle key for the ListView state captured in onPause and read back in onCreate.
     */
    private static final String STATE_LIST_VIEW_STATE = "fenbelio.state.list_view_state";

    private static final String LOG_TAG = "BrowseActivity";

    /** Area to browse */
    private int mAreaId;

    // Data
    private AreaList mAreaList = null;

    // Views
    private BrowseAdapter mAdapter = null;
    private LazyListScrollListener mScrollListener = null;

    // Saved state
    private Parcelable mListViewState = null;

    /**
     * Registered on the AreaList in initData and removed in finalizeData; each change refreshes
     * the progress UI and builds the adapter if the data is now complete.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataSetChanged();
        }
        @Override
        public void onInvalidated() {
            onDataSetChanged();
        }
    };

    /**
     * Progress UI in the action bar; Retry reloads the area list and Cancel closes this screen.
     */
    private ActionBarProgressManager mProgressManager = new ActionBarProgressManager(this, this,
            new ProgressManager.ProgressDialogListener() {
        @Override
        public void onRetry() {
            reload();
        }
        @Override
        public void onCancel() {
            finish();
        }
    });

    /**
     * Starts a browse screen one level into the given area, passing its id and window title.
     */
    static void show(Context context, AreaList.AreaInfo areaInfo) {
        Intent intent = new Intent(context, BrowseActivity.class);
        intent.putExtra(EXTRA_AREA_ID, areaInfo.id);
        intent.putExtra(EXTRA_AREA_TITLE, areaInfo.titleForWindow());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");
        super.onCreate(savedInstanceState);

        // Saved state
        if (savedInstanceState != null) {
            // Held until onResume applies it once the adapter has been rebuilt.
            mListViewState = savedInstanceState.getParcelable(STATE_LIST_VIEW_STATE);
        }

        // Initialize progress manager
        mProgressManager.init();

        // Layout
        setContentView(R.layout.browse);

        // Configure action bar
        ActionBarHelper.initTitleActionBar(getSupportActionBar());

        // Intent data
        Intent intent = getIntent();
        // A missing extra yields ID_ALL, which BrowseAdapter treats as the root list.
        mAreaId = intent.getIntExtra(EXTRA_AREA_ID, AreaList.AreaInfo.ID_ALL);
        // When no title extra is present, the activity keeps its default title.
        String title = intent.getStringExtra(EXTRA_AREA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        // Data init
        initData();

        // Listeners
        initListeners();

        // UI init
        updateProgress();
        // Both updateProgress and this call dereference mAreaList, so initData must run first; if
        // the data is not complete yet, the observer builds the adapter later.
        initAdapterIfReady();

        // Only log the event if this is the first time creating
        if (savedInstanceState == null) {
            // Logs the analytics event only on a fresh start, not when the activity is recreated
            // from saved state.
            Flurry.logBrowseEvent(mAreaId);
        }
    }

    @Override
    protected void onRestart() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onRestart");
        super.onRestart();
        // Reverse of the push_left animation that onListItemClick plays when moving forward.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onDestroy() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy (isFinishing=" + isFinishing() + ")");
        // Teardown detaches the data observer and scroll listener, then stops the progress
        // manager.
        super.onDestroy();

        // Data final
        finalizeData();

        // Listeners final
        finalizeListeners();

        // Stop progress manager
        mProgressManager.destroy();
    }

    @Override
    protected void onPause() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onPause");
        // List state is captured before finalizeAdapter clears the adapter and empties the list;
        // onResume restores it after rebuilding.
        super.onPause();

        // Save state
        mListViewState = getListView().onSaveInstanceState();

        // finalize UI views
        finalizeAdapter();
    }

    @Override
    protected void onResume() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onResume");

        // Re-initialize views
        initAdapterIfReady();
        // Restores the scroll position once after rebuilding, then drops it so a later resume does
        // not reapply stale state.
        if (mListViewState != null) {
            getListView().onRestoreInstanceState(mListViewState);
            mListViewState = null;
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Persists the state last captured in onPause under the key onCreate reads.
        outState.putParcelable(STATE_LIST_VIEW_STATE, mListViewState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action-bar home button simply closes this level and returns to the previous
            // screen.
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks can arrive before the data is complete, when no adapter exists yet.
        if (mAdapter == null) {
            Log.w(LOG_TAG, "Ignoring click with no adapter");
            return;
        }
        AreaList.AreaInfo areaInfo = mAdapter.getItem(position);
        // Header rows carry no AreaInfo, so getItem returns null for them.
        if (areaInfo == null) {
            Log.w(LOG_TAG, "Ignoring click with no area");
            return;
        }

        // If we've been selected, show rentals.  Otherwise figure out if we should keep browsing.
        boolean seeAll = (areaInfo.id == mAreaId);
        // The see-all row holds the current area itself, so its id equals mAreaId; that row, and
        // areas not worth drilling into, go to AreaActivity.
        if (!seeAll && keepBrowsing(areaInfo)) {
            if (Log.d()) Log.d(LOG_TAG, "Browsing " + areaInfo.title);
            show(this, areaInfo);
        } else {
            if (Log.d()) Log.d(LOG_TAG, "Navigating to " + areaInfo.title);
            AreaActivity.show(this, areaInfo.id);
        }
        // Forward-navigation animation, mirrored in onRestart.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Decide whether we think it's still useful to continue browsing based on what
     * destinations are shown.
     */
    private boolean keepBrowsing(AreaList.AreaInfo areaInfo) {
        FenbelioApp app = (FenbelioApp)getApplication();
        AreaList areaList = app.getAreaList();
        List<AreaList.AreaInfo> children = areaList.getChildren(areaInfo.id);
        if (children == null || children.size() == 0) {
            // No kids - stop
            return false;
        } else if (children.size() > 1) {
            // More than one kid - keep going
            return true;
        } else {
            // Keep going only if the count don't seem similar
            int c1 = children.get(0).count;
            // Example with a single child: parent count 100 and child 50 gives 0.5, so browsing
            // continues; a child of 95 gives 0.95, so it stops. A parent count of 0 yields
            // Infinity or NaN, and both fail the range test, so the result is false.
            float ratio = (float)c1 / areaInfo.count;
            return (ratio >= 0.2f && ratio <= 0.8f);
        }
    }

    private void initData() {
        // Registers only once; a later call reuses the existing list.
        if (mAreaList == null) {
            FenbelioApp app = (FenbelioApp)getApplication();
            mAreaList = app.getAreaList();
            mAreaList.registerObserver(mDataSetObserver);
        }
    }

    private void finalizeData() {
        if (mAreaList != null) {
            mAreaList.unregisterObserver(mDataSetObserver);
            mAreaList = null;
        }
    }

    private void initAdapterIfReady() {
        if (mAdapter == null) {
            // Builds the adapter only for complete data; otherwise onDataSetChanged retries on the
            // next change.
            if (mAreaList.getState() == Progress.State.COMPLETE) {
                mAdapter = new BrowseAdapter(this, mAreaList, mAreaId);
                setListAdapter(mAdapter);
            }
        }
    }

    private void finalizeAdapter() {
        if (mAdapter != null) {
            mAdapter.onDestroy();
            setListAdapter(null);
            mAdapter = null;
        }
    }

    private void updateProgress() {
        mProgressManager.updateProgress(mAreaList.getState());
    }

    private void onDataSetChanged() {
        if (Log.d()) Log.d(LOG_TAG, "onDataSetChanged, state = " +
                (mAreaList==null ? "null" : mAreaList.getState()));
        updateProgress();
        initAdapterIfReady();
    }

    private void reload() {
        mAreaList.reload();
        updateProgress();
    }

    private void initListeners() {
        ListView listView = getListView();
        if (listView != null) {
            // Create the object if we don't have one.
            if (mScrollListener == null) {
                // One listener is created and reused; reset() is called on it each time it is
                // attached.
                mScrollListener = new LazyListScrollListener(mLazyList);
            }
            mScrollListener.reset();
            listView.setOnScrollListener(mScrollListener);
        }
    }

    private void finalizeListeners() {
        ListView listView = getListView();
        if (listView != null) {
            listView.setOnScrollListener(null);
        }
        mScrollListener = null;
    }

    /**
     * Bridge handed to LazyListScrollListener. It toggles the adapter's deferred image mode and
     * asks for images for the rows on screen; setDelayLoading ignores calls made while no adapter
     * exists.
     */
    private final LazyListScrollListener.LazyList mLazyList = new LazyListScrollListener.LazyList() {
        @Override
        public void setDelayLoading(boolean delayLoading) {
            if (mAdapter != null) {
                mAdapter.setDelayLoading(delayLoading);
            }
        }

        @Override
        public void updateViews() {
            BrowseActivity.this.updateViews();
        }
    };

    private void updateViews() {
        if (getListView() == null) {
            if (Log.d()) Log.d(LOG_TAG, "Ignoring updateViews call. No content view.");
            return;
        }

        ListView listView = getListView();
        // Only views attached to the ListView are visited; the logged position is the first
        // visible position plus the child index.
        int nChildren = listView.getChildCount();
        int firstChild = listView.getFirstVisiblePosition();
        for (int ii = 0; ii < nChildren; ii++) {
            if (Log.v()) Log.v(LOG_TAG, "Updating view at position " + (firstChild + ii));
            mAdapter.finishLoadingItem(listView.getChildAt(ii));
        }
    }
}
