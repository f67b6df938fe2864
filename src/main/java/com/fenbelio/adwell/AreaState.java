/*
 * Holds one area's house list and reports load progress and filter changes to observers registered
 * on the HouseList base. The constructor starts a download at once, and the AreaDownloadTask is
 * given both the parse listener and the download listener; each route ends either in setArea or in
 * a plain notifyChanged. The download listener records COMPLETE or FAILED in the inherited mState.
 * Filter and sort are stored even before an area exists, and every new area gets them applied
 * before observers are notified. getSignature combines id, filter and sort so observers can tell
 * whether the visible selection changed.
 */
package com.fenbelio.adwell;

import com.fenbelio.adwell.api.Api;
import com.fenbelio.adwell.api.AreaDownloadTask;
import com.fenbelio.adwell.api.AreaParseTask;
import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.model.HouseFilter;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;
import com.fenbelio.adwell.util.ThreadPool;

public class AreaState extends HouseList
{
    private static final String LOG_TAG = "AreaState";

    // Unique-ish identifier for the area.
    private final int mAreaId;

    // The area itself. This is asynchronously updated.
    private Area mArea;

    // Sort criterion.
    private Area.Sort mSort = Area.Sort.SORT_DEFAULT;

    // Filter.
    private HouseFilter mFilter = null;

    // How we report download progress.
    // We can get by with a single instance of this since only a single
    // download happens at a time.
    private final DownloadTask.DownloadListener<Area>
    mAreaDownloadListener = new DownloadTask.DownloadListener<Area>() {
        public void onDownloadCompleted(DownloadTask<Area> task, Area area) {
            if (Log.v()) Log.v(LOG_TAG, "Area download complete");
            onAreaDownload(area);
        }
        public void onDownloadFailed(DownloadTask<Area> task) {
            if (Log.v()) Log.v(LOG_TAG, "Area download failed");
            onAreaDownloadFailed();
        }
    };

    // How we parse the areas.
    private final AreaParseTask.ParseListener
    mAreaParseListener = new AreaParseTask.ParseListener() {
        public void onParseCompleted(AreaParseTask task, Area area) {
            if (Log.v()) Log.v(LOG_TAG, "Area parse complete");
            setArea(area);
        }

        public void onParseFailed(AreaParseTask task) {
            if (Log.v()) Log.v(LOG_TAG, "Area parse failed");
            // A parse failure leaves mState and mArea as they are, so observers see the previous
            // area, or none.
            if (Log.v()) Log.v(LOG_TAG, "notifyChanged due to area parse failure");
            notifyChanged();
        }
    };

    public AreaState(int areaId) {
        mAreaId = areaId;
        mArea = null;
        // Because the download starts in the constructor, a result may arrive before any observer
        // is registered.
        download();
    }

    private void download() {
        String url = Api.areaUrl(mAreaId);

        AreaDownloadTask task = new AreaDownloadTask(mAreaParseListener);
        task.setListener(mAreaDownloadListener);
        // When the pool refuses the task, the failure path runs at once on the calling thread, so
        // mState is already FAILED and observers have been notified before download returns.
        if (ThreadPool.tryExecute(task, url)) {
            mState = Progress.State.IN_PROGRESS;
        }
        else {
            mAreaDownloadListener.onDownloadFailed(task);
        }
    }

    public boolean reload() {
        // Only a download in flight blocks a reload; after a failure, completion or purge, a new
        // download starts and true is returned.
        switch (mState) {
            case IN_PROGRESS:
                // Don't download more if already in progress: the caller
                // should wait for the previous download to complete instead.
                return false;

            case NOT_STARTED:
            case COMPLETE:
            case FAILED:
                download();
                return true;
        }

        // Reached only for a state that none of the cases names; nothing is started.
        return false;
    }

    public void resetFilters() {
        mFilter = null;
        mSort = Area.Sort.SORT_DEFAULT;

        // Without an area, the reset values are still stored for setArea, but no notification is
        // sent.
        if (mArea != null) {
            mArea.setFilter(mFilter);
            mArea.setSort(mSort);
            if (Log.v()) Log.v(LOG_TAG, "notifyChanged due to resetFilters");
            notifyChanged();
        }
    }

    public void purgeData() {
        // No notification is sent here; NOT_STARTED lets reload download again, and house data
        // arriving in the meantime is dropped by setHouseData.
        mArea = null;
        mState = Progress.State.NOT_STARTED;
    }

    // Overrides

    @Override
    public boolean allHousesLoaded() {
        return mArea != null && mArea.allHousesLoaded();
    }

    @Override
    public String getSignature() {
        // For example, area 42 with no filter gives "42/" followed by mSort.toString(); a filter
        // adds "/" and its query string between the id and the sort.
        String sig = Integer.toString(mAreaId);
        if (mFilter != null) {
            sig += "/" + mFilter.getQueryString();
        }
        sig += "/" + mSort.toString();
        return sig;
    }

    // Public stuff

    public Area getArea() {
        return mArea;
    }

    public int getCount() {
        return getFilteredCount();
    }

    public House getHouseByPosition(int i) {
        return mArea == null ? null : mArea.house(i);
    }

    public House getHouseById(int itemId) {
        return mArea == null ? null : mArea.getHouse(itemId);
    }

    public int getFilteredCount() {
        return mArea == null ? 0 : mArea.numHouses();
    }

    public HouseFilter getFilterCopy() {
        // Callers get a copy, so their edits stay out of this state until they are passed back
        // through setFilter.
        return mFilter == null ? null : new HouseFilter(mFilter);
    }

    public void setFilter(HouseFilter filter) {
        // The filter is stored even when no area is loaded yet, so setArea applies it later;
        // observers are notified either way.
        mFilter = filter;
        Area area = getArea();
        if (area != null) {
            area.setFilter(mFilter);
        }
        if (Log.v()) Log.v(LOG_TAG, "notifyChanged due to setFilter");
        notifyChanged();
    }

    public Area.Sort getSort() {
        return mSort;
    }

    public void setSort(Area.Sort sort) {
        mSort = sort;
        Area area = getArea();
        if (area != null) {
            area.setSort(mSort);
        }
        if (Log.v()) Log.v(LOG_TAG, "notifyChanged due to setSort");
        notifyChanged();
    }

    private void setArea(Area area) {
        mArea = area;
        // Each new area gets the stored filter and sort, and is reset before observers see it.
        mArea.setFilter(mFilter);
        mArea.setSort(mSort);
        mArea.resetLazy();

        if (Log.v()) Log.v(LOG_TAG, "notifyChanged due to setArea");
        notifyChanged();
    }

    // Callbacks

    private void onAreaDownload(Area area) {
        // COMPLETE is set before setArea, so observers notified from there already see the
        // finished state.
        mState = Progress.State.COMPLETE;
        setArea(area);
    }

    private void onAreaDownloadFailed() {
        mState = Progress.State.FAILED;

        if (Log.v()) Log.v(LOG_TAG, "notifyChanged due to area download failure");
        notifyChanged();
    }

    // Called from HouseList.
    protected boolean setHouseData(House[] houses) {
        // The update could arrive after the area has been purged, in which
        // case it is simply ignored.
        if (mArea != null) {
            // True tells HouseList that the data was taken; false means the area was purged.
            mArea.setHouseData(houses);
            return true;
        }
        else {
            Log.i(LOG_TAG, "Ignoring house data because area has been purged");
            return false;
        }
    }

}
