/*
 * Batches house ids into paged downloads of House arrays and delivers them to a weakly held
 * listener. getData queues an id and restarts a 500 ms timer, so ids that arrive close together go
 * out in one request, while getDataNow sends everything queued at once. getPendingIds splits the
 * queue into pages of at most 20 ids, gives each page its own HouseDownloadTask, and moves the ids
 * into the in-flight set. The task clears those ids when it finishes or is cancelled. While an id
 * is in flight, further requests for it are ignored.
 */
package com.fenbelio.adwell.api;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.ThreadPool;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class HouseDownloader {

    private static final int MESSAGE_GET_DATA = 1;
    private static final int PAGE_SIZE = 20;
    private static final int DOWNLOAD_DELAY = 500;

    /**
     * Ids waiting for the timer; insertion order is kept and duplicates collapse.
     */
    private Set<Integer> mPendingIds = new LinkedHashSet<Integer>();
    /**
     * Ids whose download has started but not completed; getData and getDataNow skip these.
     */
    private Set<Integer> mRequestedIds = new HashSet<Integer>();

    private final WeakReference<DownloadTask.DownloadListener<House[]>> mListenerRef;

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * this object.
     */
    private final Handler mDelayHandler = new DelayHandler();
    private final boolean mAll;

    public HouseDownloader(DownloadTask.DownloadListener<House[]> listener) {
        this(listener, false);
    }

    public HouseDownloader(DownloadTask.DownloadListener<House[]> listener, boolean all) {
        mAll = all;
        mListenerRef = new WeakReference<DownloadTask.DownloadListener<House[]>>(listener);
    }

    public void getData(int houseId) {
        if (!mRequestedIds.contains(houseId)) {
            mPendingIds.add(houseId);
            getDataAfterDelay();
        }
    }

    /**
     * Get data now and don't wait for other queueable items
     */
    public void getDataNow(int houseId) {
        if (!mRequestedIds.contains(houseId)) {
            mPendingIds.add(houseId);
            getPendingIds();
        }
    }

    public void getDataNow() {
        getPendingIds();
    }

    private void getDataAfterDelay() {
        Handler handler = mDelayHandler;
        Message msg = handler.obtainMessage(MESSAGE_GET_DATA, this);
        // Dropping any queued message before sending again restarts the delay, so the batch fires
        // 500 ms after the last getData call.
        handler.removeMessages(MESSAGE_GET_DATA);
        handler.sendMessageDelayed(msg, DOWNLOAD_DELAY);
    }

    private void getPendingIds() {
        try {
            Integer[] ids = mPendingIds.toArray(new Integer[0]);
            if (Log.d()) Log.d(HouseDownloader.class.getSimpleName(), "Downloading houses: " + TextUtils.join(",", ids));
            // Get the ids in pages
            int startIx = 0;
            // Example with 45 ids: pages cover indexes 0–20, 20–40 and 40–45, giving three tasks.
            while (startIx < ids.length) {
                int endIx = Math.min(startIx + PAGE_SIZE, ids.length);
                HouseDownloadTask task = new HouseDownloadTask();
                if (mListenerRef != null) {
                    task.setListener(mListenerRef.get());
                }
                task.download(Arrays.copyOfRange(ids, startIx, endIx));
                startIx = endIx;
            }
        } finally {
            // Runs even if starting a page throws, so the queue is always emptied and its ids are
            // counted as in flight.
            mRequestedIds.addAll(mPendingIds);
            mPendingIds.clear();
        }
    }

    private void onRequestComplete(Integer[] houseIds) {
        for (Integer id : houseIds) {
            mRequestedIds.remove(id);
        }
    }

    private static class DelayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_GET_DATA:
                // The downloader travels as the message object, which lets one static handler
                // class call back into its instance.
                HouseDownloader obj = (HouseDownloader) msg.obj;
                obj.getDataNow();
                break;
            }
        }
    }

    class HouseDownloadTask extends DownloadTask<House[]> {

        private Integer[] mHouseIds = null;

        public void download(Integer[] houseIds) {
            if (houseIds.length > 0) {
                // Keeps its own copy of the page so onRequestComplete can release exactly these
                // ids.
                mHouseIds = Arrays.copyOf(houseIds, houseIds.length);
                String url = Api.houseUrl(houseIds, mAll);
                ThreadPool.tryExecute(this, url);
            } else {
                Log.w(HouseDownloadTask.class.getSimpleName(), "Ignoring emtpy house list");
            }
        }

        @Override
        protected House[] processStream(InputStream inputStream) throws IOException {
            House[] houses;
            Gson gson = House.getGson();
            houses = gson.fromJson(new InputStreamReader(inputStream), House[].class);
            // Marks each house with how much was fetched: full data when mAll is set, otherwise
            // details.
            for (House h : houses) {
                if (mAll) {
                    h.setHasAll();
                } else {
                    h.setHasDetails();
                }
            }
            return houses;
        }

        @Override
        protected void onPostExecute(House[] response) {
            super.onPostExecute(response);
            // Releasing the ids here, and on cancellation below, lets a later getData fetch them
            // again.
            onRequestComplete(mHouseIds);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onRequestComplete(mHouseIds);
        }
    }
}
