package com.fenbelio.adwell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for {@link android.support.v4.view.ViewPager} adapters which display
 * images managed by an {@link com.fenbelio.adwell.util.ImageDownloader} and contain a
 * view hierarchy which can be recycled by keeping a {@link RecycleBin}.
 */
abstract class ImagePagerAdapter extends PagerAdapter {
    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = "ImagePagerAdapter";
    /**
     * Number of recently-recycled view hierarchies which should be retained for possible re-use or
     * 'garbage' collection.
     */
    private static final int NUM_RECYCLED_VIEWS = 3;
    /**
     * Delay in milliseconds before purging the recycle bin if it is left static.
     */
    private static final int RECYCLE_BIN_LIFETIME = 1000;

    /**
     * Item id of primary item currently set for the view pager or null if none set.
     * This is used to accurately determine when a change of primary item has occurred so can
     * determine when image downloads need to be started or paused.
     */
    private Integer mPrimaryItemId = null;
    /**
     * Item id which is yet to be applied as a new primary item (if not currently appliable) or
     * null if current primary item should remain unchanged.
     */
    private Integer mNewPrimaryItemId = null;

    /**
     * Bin store for view hierarchies associated with item ids removed or recycled from the pager.
     */
    private RecycleBin mRecycleBin = new RecycleBin(NUM_RECYCLED_VIEWS);

    /**
     * Store for requesting and receiving downloads of bitmaps.
     */
    private final ImageDownloader mImageDownloader;

    /**
     * Constructs the new adapter.
     * @param context    Android context used to source dependant objects.
     */
    public ImagePagerAdapter(Context context) {
        mImageDownloader = ImageDownloader.getInstance();
    }
    /**
     * Finalizes this adapter.
     */
    public void onDestroy() {
        // Empties the recycle bin and recycles the bitmaps of cached views. Views still attached
        // to the pager are not touched here; purgeAllImageData covers those.
        mRecycleBin.purge();
    }
    /**
     * Creates the view hierarchy to be inserted for the specified item position or re-use an
     * existing view hierarchy.
     * @param position    The index of the item to be insert.
     * @param container   The containing view group.
     * @return A possibly new or updated view which is to represent the item at the specified
     *         position. The object returned will be passed in the corresponding call to
     *         {@link #destroyItem}.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (Log.v()) Log.v(LOG_TAG, "instantiateItem " + position);
        // The recycle bin calls unbox this id, so getIdByPosition must not return null here or a
        // NullPointerException follows.
        Integer itemId = getIdByPosition(position);
        View view;
        // Prefer a view which has already been cached against the item id.
        view = mRecycleBin.getReusableView(itemId);
        // A view cached under the same id is not recreated, only re-bound, because it may now
        // stand at a different position.
        if (view != null) {
            if (Log.v()) {
                Log.v(LOG_TAG, "Reusing existing view for position " + position
                        + " (id=" + itemId + ")");
            }
            // Refresh this given the position may have changed.
            refreshExistingView(position, view);
        } else {
            // Have to create a new view from scratch, possibly recycling an existing view.
            View convertView = mRecycleBin.getRecycledView();
            // The recycled view is the eldest entry in the bin and was cached under a different
            // id, so the subclass must fully rebind its content.
            if (convertView != null) {
                if (Log.v()) Log.v(LOG_TAG, "Recycling view for position " + position);
            } else if (Log.v()) Log.v(LOG_TAG, "Nothing available from recycle bin");
            // The convert view has already been taken out of the bin, so a later timed purge will
            // not recycle bitmaps it still shows.
            view = instantiateItem(position, convertView, container);
        }
        // Both paths add the view here. destroyItem removed it from its container before caching
        // it, so it has no parent.
        container.addView(view);
        return view;
    }
    /**
     * Purge any bitmap data held by views associated with the given containing view group.
     * The views themselves remain intact.
     * @param container  Parent view group of pager containing the recycled views.
     */
    public void purgeAllImageData(ViewGroup container) {
        // A null container is ignored. Only views currently attached are purged; views in the
        // recycle bin are not.
        if(container!=null) {
            int count = container.getChildCount();
            for(int i = 0; i < count; i++) {
                View view = container.getChildAt(i);
                purgeImageData(view);
            }
        }
    }
    /**
     * Remove a page for the given position. The adapter is responsible for removing the view from
     * its container, although it only must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     * @param container    The containing view group.
     * @param position     The position of the page to be removed.
     * @param object       The view to be removed which was previously returned from
     *                     {@link #instantiateItem}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (Log.v()) Log.v(LOG_TAG, "destroyItem " + position);

        View view = (View) object;
        container.removeView(view);
        Integer itemId = getId(view);
        // Views without an id are not cached. RecycleBin.put takes an int, so a null id would fail
        // on unboxing.
        if (itemId != null) {
            // Cache the view for possible re-use.
            mRecycleBin.put(itemId, view);
        }
    }
    /**
     * Determines whether a page View is associated with a specific key object as returned by
     * {@link #instantiateItem(ViewGroup, int)}. This method is required for a PagerAdapter to
     * function properly.
     * @param view      Page View to check for association with object.
     * @param object    Object to check for association with view.
     * @return true if view is associated with the key object object
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // View pager always uses views.
        return view == object;
    }
    /**
     * Called to inform the adapter of which item is currently considered to be the 'primary'.
     * @param container  The containing view group.
     * @param position   The position of the primary item, or -1 if no page is active
     * @param object     The primary item, as last returned by {@link #instantiateItem}
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (Log.v()) Log.v(LOG_TAG, "setPrimaryItem " + position);
        super.setPrimaryItem(container, position, object);

        // The new primary is only recorded here and applied in finishUpdate, after the pager has
        // finished adding and removing pages. A null object clears the pending id, so the next
        // finishUpdate keeps the current primary.
        if (object == null) {
            mNewPrimaryItemId = null;
        } else {
            // May be null if the subclass cannot map the view, with the same effect as a null
            // object.
            mNewPrimaryItemId = getId((View) object);
        }
    }
    /**
     * Called by the pager when it considers all changes to currently visible pages view have
     * been made.
     * @param container    The containing view group.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (Log.v()) Log.v(LOG_TAG, "finishUpdate");
        super.finishUpdate(container);
        // Only update images if the primary item has changed since the last call.
        if (mNewPrimaryItemId != null) {
            // setPrimaryItem runs on every pager update, so images are re-requested only when the
            // id differs from the last applied primary.
            if (!mNewPrimaryItemId.equals(mPrimaryItemId)) {
                // Update each item's image, the one for the new primary will be displayed better.
                int count = container.getChildCount();
                for(int i = 0; i < count; i++) {
                    View view = container.getChildAt(i);
                    Integer itemId = getId(view);
                    if (itemId == null) {
                        Log.w(LOG_TAG, "Ignoring unknown view");
                    } else {
                        // The primary page gets primaryQuality and every other attached page gets
                        // secondaryQuality. Under the Medium config that is MEDIUM and LOW.
                        ensureImage(view, mNewPrimaryItemId.equals(itemId));
                    }
                }
                // Recorded only after all children have been updated.
                mPrimaryItemId = mNewPrimaryItemId;
            }
            // Cleared in every case, so a finishUpdate without a preceding setPrimaryItem changes
            // nothing.
            mNewPrimaryItemId = null;
        }
    }
    /**
     * Ensures the image quality for a given view is appropriate given whether it is
     * the current, primary page.
     * @param view             Child view of the pager to ensure appropriate image for.
     * @param isCurrentPage    Whether the view is for the current page seen by the user.
     */
    private void ensureImage(final View view, boolean isCurrentPage) {
        if(view == null) {
            Log.w(LOG_TAG, "Can't update null view");
        } else {
            ensureImage(getHolder(view), isCurrentPage);
        }
    }
    /**
     * Ensures the image quality for a given view is appropriate given whether it is
     * the current, primary page.
     * @param holder           View holder for the view being updated.
     * @param isCurrentPage    Whether the view is for the current page seen by the user.
     */
    private void ensureImage(final ItemInfoHolder holder, boolean isCurrentPage) {
        if(holder == null) {
            Log.w(LOG_TAG, "Can't update null view holder");
        } else {
            ImageDownloader.Quality quality;
            if (isCurrentPage) {
                quality = MemClass.primaryQuality();
            } else {
                quality = MemClass.secondaryQuality();
            }
            // Qualities are compared by identity. Two nulls also count as a match, so a holder
            // that was already purged is not purged again.
            if (holder.imageQuality == quality) {
                if (Log.v()) Log.v(LOG_TAG, "Correct image already loaded");
            } else if (quality == null) {
                if (Log.d()) Log.d(LOG_TAG, "Requesting a purge of image data");
                // A null quality from MemClass means this page should show no image at all.
                purgeImageData(holder);
            } else {
                if (Log.v()) Log.v(LOG_TAG, "Updating image");
                final String imageUrl = getImageUrl(holder);
                // getImageUrl may return null by its contract; the value is passed on unchanged.
                mImageDownloader.download(imageUrl, quality, holder.getImageView(),
                        R.id.progress_drawable_no_change, false);
                // Recorded as soon as the download is requested, not when it completes, so a
                // repeated call at the same quality does not request it again.
                holder.imageQuality = quality;
            }
        }
    }
    /**
     * Purge any bitmap data held by a view. The view remains intact.
     * @param view  View to purge any bitmap data for.
     */
    private void purgeImageData(View view) {
        if(view != null) {
            purgeImageData(getHolder(view));
        }
    }
    /**
     * Purge any bitmap data held by a view holder. The view itself remains intact.
     * @param holder  View Holder to purge any bitmap data for.
     */
    protected void purgeImageData(ItemInfoHolder holder) {
        if (holder != null) {
            final ImageView imageView = holder.getImageView();
            if (imageView != null) {
                // Any download still bound to this image view is cancelled before its drawable is
                // cleared.
                mImageDownloader.cancelDownload(imageView);
                final Drawable oldDrawable = imageView.getDrawable();
                // Detached before recycling, since Android throws when drawing a recycled bitmap.
                imageView.setImageDrawable(null);
                if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
                    final Bitmap bitmap =((BitmapDrawable) oldDrawable).getBitmap();
                    if (bitmap != null) {
                        if (bitmap.isRecycled()) {
                            if (Log.v()) Log.v(LOG_TAG, "not purging bitmap - already recycled");
                        } else {
                            if (Log.v()) Log.v(LOG_TAG, "purging bitmap");
                            // Frees the pixel memory at once. Any other view sharing this bitmap
                            // can no longer draw it.
                            bitmap.recycle();
                        }
                    }
                }
            }
            // Reset so the next ensureImage call downloads again instead of treating the image as
            // present.
            holder.imageQuality = null;
        }
    }

    /**
     * Recycle bin for view hierarchies which have already been removed or have temporarily kept
     * around for potential later re-use with {@link ImagePagerAdapter#instantiateItem}.
     */
    class RecycleBin {
        /** Message to action purging this recycle bin immediately. */
        private static final int MESSAGE_PURGE = 1;
        /**
         * Handler to provide a UI message loop for mechanisms required by this storage recycle
         * bin such as data 'aging' and efficient clearing of memory.
         */
        private final Handler mPurgeHandler = new Handler() {
            // This handler binds to the looper of the thread that created the adapter. The adapter
            // must therefore be built on a looper thread such as the UI thread, and purges run on
            // that thread.
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case MESSAGE_PURGE: {
                    purge();
                    break;
                }
                }
            }
        };

        /**
         * Hash-based map of view hierarchies associated with item ids. The order of
         * data entries is that in which they are added.
         */
        private final Map<Integer, View> mBin = new LinkedHashMap<Integer, View>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, View> eldest) {
                // Called after each put. The map keeps insertion order, so with capacity 3,
                // putting ids 1, 2, 3 and then 4 evicts id 1 and recycles its bitmaps. Re-putting
                // an existing id keeps its old position.
                if (size() > mCapacity) {
                    if (Log.v()) Log.v(LOG_TAG, "Dropping old view from recycle bin");
                    // De-reference any bitmaps which may be held.
                    purgeImageData(eldest.getValue());
                    return true;
                }
                return false;
            }
        };

        /** Capacity of the recycle bin: the recent number of items which can be held at once. */
        private final int mCapacity;

        /** Constructor.
         * @param capacity    Capacity of the recycle bin.
         */
        public RecycleBin(int capacity) {
            mCapacity = capacity;
        }
        /**
         * Puts the given view into the recycle bin by associating it with the given item id.
         * If the bin is already at capacity then the view put will replace any stored from
         * the longest preceding interval.
         * @param itemId    Item id associated with the view.
         * @param view      The view to be placed into the bin.
         */
        public void put(int itemId, View view) {
            if (Log.v()) Log.v(LOG_TAG, "Adding view to recycle bin (item=" + itemId + ")");
            mBin.put(itemId, view);
            // Every put pushes the purge back. With puts at 0 ms and 800 ms, the bin is emptied at
            // 1800 ms.
            restartPurgeTimer();
            if (Log.v()) Log.v(LOG_TAG, "Recycle bin size=" + mBin.size());
        }
        /**
         * Retrieves any view which has been previously stored in this recycle bin for the
         * given item id. The retrieved view is also removed from the recycle bin.
         * @param itemId    Item id associated with the view desired.
         * @return  Stored view or null if no matching view is stored.
         */
        public View getReusableView(int itemId) {
            // Removal ensures a cached view is handed out at most once.
            return mBin.remove(itemId);
        }
        /**
         * Retrieves any view which has been previously stored in this recycle bin for any
         * view.  The retrieved view is also removed from the recycle bin.
         * @return  Stored view or null if no view is stored.
         */
        public View getRecycledView() {
            if(!mBin.isEmpty()) {
                // The first key in iteration order is the oldest entry, so the least recently
                // cached view is recycled first.
                Iterator<Integer> iter = mBin.keySet().iterator();
                Integer itemId = iter.next();
                if(itemId != null) {
                    return mBin.remove(itemId);
                }
            }
            return null;
        }
        /**
         * Empty the recycle bin of all stored view hierarchies and de-reference any bitmaps
         * they may hold.
         */
        public void purge() {
            if (Log.v()) Log.v(LOG_TAG, "Purging recycle bin (size=" + mBin.size() + ")");
            // De-reference any bitmaps which may be held.
            for (Map.Entry<Integer, View> entry : mBin.entrySet()) {
                purgeImageData(entry.getValue());
            }
            mBin.clear();
        }
        /**
         * Restarts the timer to purge this recycle bin automatically.
         */
        private void restartPurgeTimer() {
            Handler handler = mPurgeHandler;
            Message message = handler.obtainMessage(MESSAGE_PURGE, this);
            // The order matters. The new message is not yet queued, so only earlier pending purges
            // are dropped. Sending before removing would cancel the new purge too.
            handler.removeMessages(MESSAGE_PURGE);
            handler.sendMessageDelayed(message, RECYCLE_BIN_LIFETIME);
        }
    }

    /**
     * Protected class for storing view meta-data such as linking a downloaded bitmap
     * to a {@link android.widget.ImageView} with {@link ImageDownloader}.
     */
    protected abstract class ItemInfoHolder {
        /** Quality level to which the image is bound. */
        ImageDownloader.Quality imageQuality;
        /**
         * Retrieves the associated image view which was bound with
         * {@link com.fenbelio.adwell.util.ImageDownloader} for downloading.
         * @return The held view.
         */
        protected abstract ImageView getImageView();
    }

    /**
     * Gets the item id for a view which has already been displayed.
     * @param view    View previously displayed.
     * @return The item id for that view or null if the view could not be associated with an id.
     */
    protected abstract Integer getId(View view);
    /**
     * Gets a URL to the image associated with a view which has already been displayed.
     * @param holder    View holder for view previously displayed.
     * @return URL to the view's image or null if the view does no have an associated image.
     */
    protected abstract String getImageUrl(ItemInfoHolder holder);
    /**
     * Gets a view holder for a displayed view.
     * @param view    View previously displayed.
     * @return The view holder for that view or null if the view could not be associated with an id.
     */
    protected abstract ItemInfoHolder getHolder(View view);
    /**
     * Derives a unique numeric identifier for the data item associated with a view displaying
     * data at the specified position. This will be the same item for repeated requests until
     * data has been refreshed.
     * @param position    Index of the data required.
     * @return Item id for the data requested.
     */
    protected abstract Integer getIdByPosition(int position);
    /**
     * Creates a new view for an appropriate container and for viewing an item at the specified
     * position.
     * @param container   The containing view group to insert the view.
     * @param position    The index of the item in the adapter needing to represent.
     * @param convertView A possibly unused view convertView for use in constructing the returned
     *                    view.
     * @return The instantiated view. This must be a different object to <param>convertView</param>.
     */
    protected abstract View instantiateItem(int position, View convertView, ViewGroup container);
    /**
     * Refreshes an existing view hierarchy for a different or the same position.
     * @param view View to be refreshed.
     * @param position    The index of the item in the adapter currently to be represented by view.
     */
    protected abstract void refreshExistingView(int position, View view);
}
