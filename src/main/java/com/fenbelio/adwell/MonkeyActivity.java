package com.fenbelio.adwell;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.util.ProgressManager;

import java.util.List;

/** Extremely basic screen for automated user-interaction. */
public class MonkeyActivity extends Activity {
    /** Tag for logging. */
    private static final String LOG_TAG = "MonkeyActivity";
    /** Data for all areas. */
    private AreaList mAreaList = null;
    /** Area to display for all houses. */
    private AreaList.AreaInfo mBrowseAllInfo = new AreaList.BrowseAllAreaInfo("see all");
    /** Whether the controls for the list have been created. */
    private boolean mListDrawn = false;
    /** Container view group to add child views to. */
    private LinearLayout mContainer = null;

    /**
     * Data set approach to notifying visible views of changes in the underlying data.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        public void onChanged() {
            onDataSetChanged();
        }

        public void onInvalidated() {
            onDataSetChanged();
        }
    };
    /** Manager for the progress dialog for the activity. */
    private ProgressManager mProgressManager = new ProgressManager(
            this, new ProgressManager.ProgressDialogListener() {
                @Override
                public void onRetry() {
                    // Retry reloads the area list; cancelling closes the activity.
                    reload();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            }, true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d()) Log.d(LOG_TAG, "CB: onCreate");
        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        mContainer = new LinearLayout(this);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mContainer);
        setContentView(scrollView);
        // Must come first, because updateProgress and showDataIfReady dereference mAreaList.
        initData();
        updateProgress();
        // Covers data that was already complete before the observer was registered, since no
        // change callback follows for it.
        showDataIfReady();
    }
    @Override
    protected void onDestroy() {
        if (Log.d()) Log.d(LOG_TAG, "CB: onDestroy");
        super.onDestroy();
        // Unregisters from the application-wide list so it stops calling back into this destroyed
        // activity.
        finalizeData();
        mProgressManager.destroy();
    }
    /**
     * Initializes the data associated with this view.
     */
    private void initData() {
        FenbelioApp app = (FenbelioApp) getApplication();
        mAreaList = app.getAreaList();
        mAreaList.registerObserver(mDataSetObserver);
    }
    /**
     * Releases data associated with this view.
     */
    private void finalizeData() {
        if (mAreaList != null) {
            mAreaList.unregisterObserver(mDataSetObserver);
            mAreaList = null;
        }
    }
    /** Reloads the data and reshows the progress. */
    private void reload() {
        mAreaList.reload();
        updateProgress();
    }
    /** Called when the area data has changed. */
    private void onDataSetChanged() {
        // mAreaList is null once finalizeData has run.
        if(Log.d()) Log.d(LOG_TAG, "onDataSetChanged, state = "
                + (mAreaList == null ? "null" : mAreaList.getState()));
        updateProgress();
        showDataIfReady();
    }
    /** Updates the progress dialog in response to updated data. */
    private void updateProgress() {
        mProgressManager.updateProgress(mAreaList.getState());
    }
    /**
     * Displays the data associated with the area list if it has completed fetching.
     */
    private void showDataIfReady() {
        // Items are added only once, although the observer fires on every change.
        if ((!mListDrawn) && (mAreaList.getState() == Progress.State.COMPLETE)) {
            // Display the data.
            List<AreaList.AreaInfo> roots =
                    mAreaList.getRoots();
            // The 'see all' entry always comes first, ahead of the root areas.
            addItem(mBrowseAllInfo);
            for(final AreaList.AreaInfo areaInfo : roots) {
                addItem(areaInfo);
            }
            mListDrawn = true;
        }
    }
    /** Adds an item representing a given area. */
    private void addItem(final AreaList.AreaInfo areaInfo) {
        TextView view = new TextView(this);
        view.setText(areaInfo.title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(areaInfo.id);
            }
        });
        mContainer.addView(view);
    }
    /** Called when the 'all houses' button is clicked. */
    private void onBrowseAllClick() {
        if(Log.d()) Log.d(LOG_TAG, "Browse all");
        BrowseActivity.show(this, mBrowseAllInfo);
    }
    /** Called when an item is clicked. */
    private void onItemClick(int areaId) {
        // Show the results for a specific area.
        AreaList.AreaInfo areaInfo;
        // Special case for the 'see all' one.
        if (areaId == mBrowseAllInfo.id) {
            // Handled before the lookup, so the 'see all' entry is never searched for in the area
            // list.
            areaInfo = mBrowseAllInfo;
        } else {
            areaInfo = mAreaList.getArea(areaId);
        }
        if (areaInfo != null) {
            // Areas flagged for browsing open the house list directly; others open the area
            // screen.
            if (areaInfo.browse) {
                if(Log.d()) Log.d(LOG_TAG, "Browsing " + areaInfo.title);
                BrowseActivity.show(this, areaInfo);
            } else {
                if(Log.d()) Log.d(LOG_TAG, "Navigating to " + areaInfo.title);
                AreaActivity.show(this, areaInfo.id);
            }
        } else {
            // Unknown ids are only logged and no screen is opened.
            Log.w(LOG_TAG, "Unknown area " + areaId);
        }
    }
} // end class MonkeyActivity
