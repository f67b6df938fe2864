package com.fenbelio.adwell;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.fenbelio.adwell.api.HouseDownloader;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;

/**
 * Observers registered on this object hear about changes to the list itself. House detail
 * downloads are reported separately, to house data observers.
 */
public abstract class HouseList extends DataSetObservable {
    private static final String LOG_TAG = "HouseList";
    /**
     * Starts as NOT_STARTED. Nothing in this class changes it, so subclasses must update it.
     */
    protected Progress.State mState = Progress.State.NOT_STARTED;

    public abstract int getCount();
    public abstract House getHouseByPosition(int position);
    public abstract House getHouseById(int id);
    public abstract boolean allHousesLoaded();
    public abstract String getSignature();

    /**
     * Asynchronous. The result arrives through mHouseDownloadListener, and house data observers
     * are notified only if setHouseData() reports a change.
     */
    public void requestHouseData(int houseId) {
        mHouseDownloader.getData(houseId);
    }

    public Progress.State getState() {
	    return mState;
	}

	public void registerHouseDataObserver(DataSetObserver observer) {
		mHouseDataObservable.registerObserver(observer);
	}

	public void unregisterHouseDataObserver(DataSetObserver observer) {
        mHouseDataObservable.unregisterObserver(observer);
	}

    /**
     * Sets the house data.  House data observers are only notified when this reports a change,
     * to avoid triggering unnecessary work in observers.
     *
     * @param data
     * @return True if the house data was changed, false if the data is unchanged
     */
    protected abstract boolean setHouseData(House[] data);

    /* Notifies house data observers */
    private final DataSetObservable mHouseDataObservable = new DataSetObservable();

    /** Called when a house download is successful. */
    private void onHouseDownload(House[] houseData) {
        // Observers are notified only when setHouseData() returns true, so an unchanged download
        // causes no refresh.
        if (setHouseData(houseData)) {
            //there are new or updated houses
            if (Log.v()) {
                Log.v(LOG_TAG, "Sending notification of house data change");
            }
            mHouseDataObservable.notifyChanged();
        }
    }

    /** Called when a house download fails. */
    private void onHouseDownloadFailed() {}

    private final DownloadTask.DownloadListener<House[]> mHouseDownloadListener =
            new DownloadTask.DownloadListener<House[]>() {
                @Override
                public void onDownloadCompleted(final DownloadTask<House[]> task, House[] houseData) {
                    if (Log.v()) {
                        Log.v(LOG_TAG, "House download complete");
                    }
                    onHouseDownload(houseData);
                }

                @Override
                public void onDownloadFailed(DownloadTask<House[]> task) {
                    if (Log.v()) {
                        Log.v(LOG_TAG, "House download failed");
                    }
                    onHouseDownloadFailed();
                }
            };

    /**
     * Field initializers run in textual order, so this must stay below mHouseDownloadListener.
     * Declared above it, the downloader would receive a null listener.
     */
    private final HouseDownloader mHouseDownloader = new HouseDownloader(mHouseDownloadListener);
}
