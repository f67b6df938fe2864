package com.fenbelio.adwell.amazon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.amazon.geo.maps.MapView;
import com.fenbelio.adwell.MemClass;
import com.fenbelio.adwell.util.DownloadTask;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.LruCache;
import com.fenbelio.adwell.util.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Download images from the internet, with a caching strategy to keep the
 * most recently downloaded images in memory.
 */
public class TileDownloader implements DownloadTask.DownloadListener<Bitmap> {
    /**
     * Tiles are cached under their full URL, so the same tile with a different filter query string
     * is a separate entry.
     */
    private static final String LOG_TAG = "TileDownloader";

    /**
     * Stays null until initCache runs; a hard clear swaps in a new instance.
     */
    private LruCache<String, Bitmap> mHardCache = null;

    /**
     * Holds one MapView per URL; a later request for the same URL replaces the earlier view as the
     * redraw target. The soft reference lets a waiting download not keep the view alive.
     */
    private final Map<String, SoftReference<MapView>> mPendingDownloads =
            new HashMap<String, SoftReference<MapView>>();

    /**
     * Uses the no-argument Handler, so invalidation runs on the looper of the thread that first
     * builds the singleton.
     */
    private final Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_DRAW:
                if (msg.obj == null) { return; }
                if (Log.d()) {
                    Log.d(LOG_TAG, "mapView invalidation");
                }
                ((MapView)msg.obj).invalidate();
            }
        }
    };
    private static final int MESSAGE_DRAW = 1;
    /**
     * Milliseconds, as passed to sendMessageDelayed.
     */
    private static final int DRAW_DELAY = 100;

    private TileDownloader() { }

    private static class SingletonHolder {
        public static final TileDownloader INSTANCE = new TileDownloader();
    }

    private void initCache() {
        initCache(false);
    }

    /**
     * Creation is done under the lock so concurrent first calls build only one cache; force throws
     * away the current one first.
     */
    private void initCache(boolean force) {
        synchronized(this) {
            if (force) {
                mHardCache = null;
            }
            if (mHardCache == null) {
                final int initialSize = MemClass.tileCacheCapacity();
                if (Log.d()) {
                    Log.d(LOG_TAG, "initializing tile cache, size = " + initialSize);
                }
                mHardCache = new LruCache<String, Bitmap>(initialSize) {
                    @Override
                    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        // Only evicted bitmaps are recycled; a BitmapDrawable handed out earlier
                        // from one of them can no longer be drawn.
                        if (evicted && (oldValue != null)) {
                            if (Log.v()) {
                                Log.v(LOG_TAG, "evicting from cache: " + key);
                            }
                            oldValue.recycle();
                        }
                    }
                };
            }
        }
    }

    /**
     * Get an instance of the TileDownloader, initializing its cache if needed.
     */
    public static TileDownloader getInstance() {
        // The cache is checked on every call so that callers always get one; it is a no-op once it
        // exists.
        final TileDownloader loader = SingletonHolder.INSTANCE;
        loader.initCache();
        return loader;
    }

    /**
     * Expand the tile cache capacity if not already big enough.
     * @param minCapacity the desired minimum cache capacity
     */
    public void ensureCapacity(int minCapacity) {
        // Capacity only grows; a smaller request leaves it unchanged.
        if (minCapacity > mHardCache.maxSize()) {
            if (Log.d()) {
                Log.d(LOG_TAG, "growing tile cache, size = " + minCapacity);
            }
            mHardCache.ensureCapacity(minCapacity);
        }
    }

    /**
     * Returns the cached tile, or starts downloading it and returns null.
     * @param url the URL of the image to download
     * @param mapView the MapView to associate the download
     */
    public Drawable getTile(String url, MapView mapView) {
        Drawable result = null;
        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap != null) { // try the cache
            if (Log.d()) {
                Log.d(LOG_TAG, "Loading from cache: " + url);
            }
            result = new BitmapDrawable(bitmap);
        }
        else { // the image isn't cached, so try to download it
            // Checked before adding, because adding makes the key present.
            boolean pending = mPendingDownloads.containsKey(url);
            // Registered even while a download is pending, so the newest view is the one redrawn.
            addPendingDownload(url, mapView);
            if (pending) {
                if (Log.d()) {
                    Log.d(LOG_TAG, "Waiting for pending download: " + url);
                }
            }
            else { // we have to download it
                if (Log.d()) {
                    Log.d(LOG_TAG, "Downloading: " + url);
                }
                forceDownload(url);
            }
        }
        return(result);
    }

    /**
    * Adds this downloading url to the pending download sets.
    * @param url the url of the image to download
    * @param mapView the MapView to associate the download
    */
    private void addPendingDownload(String url, MapView mapView) {
        mPendingDownloads.put(url, new SoftReference<MapView>(mapView));
    }

    /**
     * Helper method to download a given url.
     *
     * @param url the url to download.
     */
    private void forceDownload(String url) {
        TileDownloadTask task = new TileDownloadTask();
        task.setListener(this);
        // A refused task is handled as a failure so the URL does not stay pending and a later
        // getTile retries it.
        if (! ThreadPool.tryExecute(task, url)) {
            onDownloadFailed(task);
        }
    }

    @Override
    public void onDownloadCompleted(DownloadTask<Bitmap> task, Bitmap result) {
        String url = task.getUrl();
        synchronized(mHardCache) {
            if (Log.v()) {
                Log.v(LOG_TAG, "saving to cache: " + url);
            }
            mHardCache.put(url, result);
        }
        // A redraw is scheduled only if the requesting view is still reachable.
        SoftReference<MapView> mapViewRef = mPendingDownloads.remove(url);
        if (mapViewRef != null) {
            MapView mapView = mapViewRef.get();
            if (mapView != null) {
                startDrawTimer(mapView);
            }
        }
    }

    /**
     * Starts a timer to redraw the MapView. This is done to batch drawings
     * of the MapView together, instead of hitting it for every newly
     * retrieved tile.
     *
     * @param mapView
     */
    private void startDrawTimer(MapView mapView) {
        final Handler handler = mDelayHandler;
        // The new message is not queued yet, so removeMessages only drops earlier redraws of this
        // view: each completion pushes the redraw another DRAW_DELAY ms out.
        Message msg = handler.obtainMessage(MESSAGE_DRAW, mapView);
        handler.removeMessages(MESSAGE_DRAW, mapView);
        handler.sendMessageDelayed(msg, DRAW_DELAY);
    }

    @Override
    public void onDownloadFailed(DownloadTask<Bitmap> task) {
        // Removing the entry lets the next getTile start a fresh download.
        mPendingDownloads.remove(task.getUrl());
    }

    public void clearCache() {
        clearCache(false);
    }

    /**
     * The downloaded images cache is cleared.
     *
     * @param hard whether to destroy any reference to the underlying cache.
     * Releases more memory, but will result in lower performance.
     */
    public void clearCache(boolean hard) {
        if (Log.v()) {
            Log.v(LOG_TAG, "clearing cache");
        }
        if (mHardCache != null) {
            mHardCache.evictAll();
            if (hard) {
                initCache(true);
            }
        }
    }

    /**
     * Retrieve the specified image from the cache.
     * @param url the URL of the image
     * @return the cached Bitmap or null
     */
    private Bitmap getBitmapFromCache(String url) {
        // Relies on getInstance having created the cache.
        Bitmap bitmap = mHardCache.get(url);
        if ((bitmap != null) && Log.v()) {
            Log.v(LOG_TAG, "found image in hard cache: " + url);
        }
        return bitmap;
    }

    /**
     * Background task for downloading images.
     */
    class TileDownloadTask extends DownloadTask<Bitmap> {
        /** {@inheritDoc} */
        @Override
        protected Bitmap processStream(InputStream in) throws IOException {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap result = BitmapFactory.decodeStream(in, null, opts);
            return result;
        }
    }

}
