/*
 * Feeds a HouseList into a list view, one row per house. The adapter registers on the list's own
 * observable and turns its change and invalidation events into adapter notifications. getView
 * binds title, area, price and beds at once. The photo, description and favourite state are
 * finished right away, or later through finishLoadingItem when delayed loading is on. A house
 * without details makes the list download it. Area paths and countries are cached by area id, and
 * onDestroy detaches the adapter, after which it reports no items.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.PriceViewHolder;

import java.util.HashMap;
import java.util.Map;

public class HouseListAdapter extends BaseAdapter {
    private static final String LOG_TAG = "HouseListAdapter";

    /** A cached House item view */
    class ListItemViewHolder extends PriceViewHolder {
        int houseId;
        ImageView imageView;
        TextView titleView;
        TextView areaView;
        TextView descView;
        TextView bedsView;
        CheckBox favoritesView;
        boolean imageLoaded;
        boolean descLoaded;
    }
    private final Context mContext;
    private final AreaList mAreaList;
    private HouseList mHouseList;
    private final ImageDownloader mImageDownloader;
    private float mPriceTextSize;
    private float mPriceTextSizeReduced;
    private Favorites mFavorites;
    private boolean mDelayLoading = false;
    private FavoriteCheckedChangeListener mFavoriteCheckedChangeListener = null;
    /**
     * Read once from a resource. When true, rows show only the area title rather than its full
     * path, and missing descriptions are never requested.
     */
    private final boolean mConcise;
    /**
     * Both caches map an area id to a string and live as long as the adapter. Only non-null
     * results are stored, so an unknown area is looked up again on every row.
     */
    private final Map<Integer, String> mAreaPathCache = new HashMap<Integer, String>();
    private final Map<Integer, String> mAreaCountryCache = new HashMap<Integer, String>();

    public HouseListAdapter(Context context, HouseList houseList, AreaList areaList) {
        if (Log.d()) {
            Log.d(LOG_TAG, "HouseListAdapter created");
        }

        mContext = context;
        mHouseList = houseList;
        mAreaList = areaList;
        initDimensions(context);
        mImageDownloader = ImageDownloader.getInstance();
        mFavorites = Favorites.getInstance(context);

        mConcise = mContext.getResources().getBoolean(R.bool.house_list_concise);

        // This registers on HouseList's own DataSetObservable, not on its separate house-data
        // observable, so the adapter hears only what the list itself reports.
        mHouseList.registerObserver(mHouseListObserver);
    }

    /**
     * Called when we are about to be destroyed
     */
    public void onDestroy() {
        if (Log.d()) {
            Log.d(LOG_TAG, "HouseListAdapter destroyed");
        }
        // Clearing the field makes a second onDestroy do nothing. Afterwards getCount returns 0,
        // getItem returns null and any row drawn is blanked.
        if (mHouseList != null) {
            mHouseList.unregisterObserver(mHouseListObserver);
            mHouseList = null;
        }
    }

    @Override
    public int getCount() {
        return mHouseList == null ? 0 : mHouseList.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mHouseList == null ? null : mHouseList.getHouseByPosition(position);
    }

    @Override
    public long getItemId(int position) {
        House house = mHouseList == null ? null : mHouseList.getHouseByPosition(position);
        // The row id is the house id, or 0 for a missing house. hasStableIds returning true tells
        // the list view it may rely on these ids.
        return (house == null) ? 0 : house.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getListViewItem(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single house_list_item layout, so there is one view type.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public interface FavoriteCheckedChangeListener {
        void onFavoriteCheckedChanged(int houseId, CompoundButton buttonView, boolean isChecked);
    }

    public void setFavoritesChangeListener(FavoriteCheckedChangeListener listener) {
        mFavoriteCheckedChangeListener = listener;
    }

    /**
     * If true, new item views only show a pending image until
     * finishLoadingItem() is called for them.
     *
     * @param delay
     */
    public void setDelayLoading(boolean delay) {
        mDelayLoading = delay;
    }

    /**
     * Finishes loading the remaining item data associated with the view such
     * as house image, description etc.
     *
     * @param view the view previously returned by getView()
     */
    public void finishLoadingItem(View view) {
        if (view == null) {
            Log.w(LOG_TAG, "Can't update null view");
        } else {
            // The view must come from getView, whose tag is a ListItemViewHolder. The cast does
            // not accept any other tag type.
            finishLoadingItem((ListItemViewHolder) view.getTag());
        }
    }

    /**
     * Finishes loading the remaining item data associated with the view such
     * as house image, description etc.
     *
     * @param holder the view holder for the view being loaded
     */
    private void finishLoadingItem(ListItemViewHolder holder) {
        if (holder == null) {
            Log.w(LOG_TAG, "Can't update null view holder");
        } else {
            // Load the house photo
            if (!holder.imageLoaded) {
                if (Log.v()) {
                    Log.v(LOG_TAG, "Requesting image for house " + holder.houseId);
                }
                Resources res = mContext.getResources();
                String size = res.getString(R.string.area_small_photo_download_size);
                String imageUrl;
                // A non-empty size string from resources selects a named image size. An empty one
                // falls back to a square in pixels from the area_small_photo_size dimension.
                if (!TextUtils.isEmpty(size)) {
                    imageUrl = ImageHelper.houseUrl(size, holder.houseId);
                } else {
                    int square = res.getDimensionPixelSize(R.dimen.area_small_photo_size);
                    imageUrl = ImageHelper.houseUrlPx(square, holder.houseId);
                }
                // The pending drawable is shown until the download delivers the photo into this
                // ImageView.
                mImageDownloader.download(imageUrl, holder.imageView, R.drawable.pending_image);
                holder.imageLoaded = true;
            }

            // Load the house description
            if (!holder.descLoaded && mHouseList != null) {
                House house = mHouseList.getHouseById(holder.houseId);
                if (house == null) {
                    Log.w(LOG_TAG, "Bad house id: " + holder.houseId);
                } else if (house.hasDetails()) {
                    if (holder.descView != null) {
                        if (Log.v()) {
                            Log.v(LOG_TAG, "Rendering house description " + house.id);
                        }
                        holder.descView.setText(house.description);
                        holder.descView.setVisibility(View.VISIBLE);
                    }
                    // This is set even when the layout has no description view, so the row is not
                    // asked for details again.
                    holder.descLoaded = true;
                } else {
                    // Need to request more data for this one
                    if (Log.d()) {
                        Log.d(LOG_TAG, "Requesting more data for house " + house.id);
                    }
                    // The download result reaches HouseList's house-data observers, not
                    // mHouseListObserver. The row only shows the description on a later call to
                    // finishLoadingItem or getView.
                    mHouseList.requestHouseData(house.id);
                }
            }

            // Favorites state
            updateFavoritesView(holder);
        }
    }

    /**
     * Creates a view for a house list item
     */
    private View getListViewItem(int houseIndex, View convertView, ViewGroup parent) {
        View view;
        ListItemViewHolder holder;

        // Reuse any previously created views we can from the recycler
        if (convertView == null) {
            // No recycled row is available, so the layout is inflated and its child views are
            // looked up once and kept in the holder.
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.house_list_item, parent, false);

            holder = new ListItemViewHolder();
            holder.imageView = (ImageView)view.findViewById(R.id.image_view);
            holder.titleView = (TextView)view.findViewById(R.id.title_view);
            holder.areaView = (TextView)view.findViewById(R.id.area_view);
            holder.descView = (TextView)view.findViewById(R.id.desc_view);
            holder.priceView = (TextView)view.findViewById(R.id.price_view);
            holder.priceFromView = (TextView)view.findViewById(R.id.price_from_view);
            holder.priceLabelView = (TextView) view.findViewById(R.id.price_label_view);
            holder.bedsView = (TextView)view.findViewById(R.id.beds_view);
            holder.favoritesView = (CheckBox)view.findViewById(R.id.favorites_view);
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled row already carries its holder, so no findViewById calls are repeated.
            holder = (ListItemViewHolder)view.getTag();
        }

        // Look up the house for this position
        House house;
        if (mHouseList == null) {
            Log.w(LOG_TAG, "getListViewItem called with null mHouseList");
            house = null;
        } else {
            house = mHouseList.getHouseByPosition(houseIndex);
        }

        if (house == null) {
            // With no house for this position, the row is blanked and houseId becomes 0.
            // Favourites and image loading are skipped.
            holder.houseId = 0;
            holder.imageView.setImageDrawable(null);
            holder.titleView.setText(null);
            holder.areaView.setText(null);
            if (holder.descView != null) {
                holder.descView.setText(null);
            }
            holder.hidePrice();
            holder.bedsView.setText(null);
        } else {
            // Initialize the View
            Resources res = mContext.getResources();
            holder.houseId = house.id;
            holder.titleView.setText(house.title());
            // The area path and country come from the per-area caches. For example, a second house
            // in area 7 reuses the strings stored for the first one.
            holder.areaView.setText(getPath(house.parentId));
            String country = getCountry(house.parentId);
            // The country is passed to the price text, together with resources, to produce the
            // shown price.
            String priceText = house.priceString(res, country);
            holder.setPriceText(priceText, mPriceTextSize, mPriceTextSizeReduced);
            holder.bedsView.setText(house.bedsString(res));
            if (house.hasDetails()) {
                if (holder.descView != null) {
                    if (Log.v()) {
                        Log.v(LOG_TAG, "Rendering house description " + house.id);
                    }
                    holder.descView.setText(house.description);
                    holder.descView.setVisibility(View.VISIBLE);
                }
                holder.descLoaded = true;
            } else {
                if (holder.descView != null) {
                    holder.descView.setVisibility(View.INVISIBLE);
                }
                // In concise mode descLoaded is set true even without details. For example, a
                // house without a description shows an invisible description field, and
                // finishLoadingItem makes no data request for it.
                if (mConcise) {
                    holder.descLoaded = true;
                } else {
                    holder.descLoaded = false;
                }
            }
            initFavoritesView(holder);
            // This is reset on every bind because the holder may be recycled from a different
            // house, whose photo must not count as loaded.
            holder.imageLoaded = false;
            if (mDelayLoading) {
                if (Log.v()) {
                    Log.v(LOG_TAG, "Waiting to load final data for position "
                            + houseIndex + " house " + holder.houseId);
                }
                // A recycled ImageView may still be tied to a download for its previous house.
                // That download is cancelled before the pending image is shown, and the photo
                // waits for finishLoadingItem.
                mImageDownloader.cancelDownload(holder.imageView);
                holder.imageView.setImageResource(R.drawable.pending_image);
            } else {
                if (Log.v()) {
                    Log.v(LOG_TAG, "Immediately loading all data for position "
                            + houseIndex + " house " + holder.houseId);
                }
                // Without delay, the photo, description and favourite state are finished during
                // this same getView call.
                finishLoadingItem(holder);
            }
        }

        return view;
    }

    private String getPath(int areaId) {
        String path = mAreaPathCache.get(areaId);
        if (path == null) {
            if (Log.v()) {
                Log.v(LOG_TAG, "generating area path");
            }
            if (mConcise) {
                // Concise layouts show only the area's own title. Otherwise the full path from
                // AreaList is used and cached under the same map.
                path = mAreaList.getTitle(areaId);
            } else {
                path = mAreaList.getPath(areaId);
            }
            if (path != null) {
                mAreaPathCache.put(areaId, path);
            }
        }
        return path;
    }

    private String getCountry(int areaId) {
        String country = mAreaCountryCache.get(areaId);
        if (country == null) {
            if (Log.v()) {
                Log.v(LOG_TAG, "generating area country");
            }
            country = mAreaList.getCountry(areaId);
            if (country != null) {
                mAreaCountryCache.put(areaId, country);
            }
        }
        return country;
    }

    /**
     * Initialize attributes from resources
     */
    private void initDimensions(Context context) {
        Resources res = context.getResources();
        // Both pixel sizes go to PriceViewHolder.setPriceText, which chooses between the normal
        // and reduced size for the price text.
        mPriceTextSize = res.getDimensionPixelSize(R.dimen.area_small_photo_price_text_size);
        mPriceTextSizeReduced =
                res.getDimensionPixelSize(R.dimen.area_small_photo_price_text_size_reduced);
    }

    /**
     * Receiver for HouseList changed events.
     */
    private final DataSetObserver mHouseListObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Forwarding list events makes the list view re-query counts and rebind visible rows.
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /** Synchronizes the UI with the Favorites */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    if (mFavoriteCheckedChangeListener != null) {
                        // The tag is the boxed house id set by updateFavoritesView on first
                        // binding, so the callback reports the row's current house.
                        int houseId = (Integer) v.getTag();
                        mFavoriteCheckedChangeListener.onFavoriteCheckedChanged(houseId, v, isChecked);
                    }
                }
            };

    private void initFavoritesView(ListItemViewHolder holder) {
        updateFavoritesView(holder, true);
    }

    private void updateFavoritesView(ListItemViewHolder holder) {
        updateFavoritesView(holder, false);
    }

    private void updateFavoritesView(ListItemViewHolder holder, boolean firstTime) {
        if (firstTime) {
            // The house id is stored on the checkbox only when binding, because a recycled
            // checkbox may belong to a new house.
            holder.favoritesView.setTag(new Integer(holder.houseId));
        }
        boolean needsCheck = mFavorites.isFavorite(holder.houseId);
        // The checkbox is only touched on first binding or when it disagrees with Favorites. The
        // listener is detached around setChecked so a programmatic change never reaches
        // mFavoriteCheckedChangeListener.
        if (firstTime || holder.favoritesView.isChecked() != needsCheck) {
            holder.favoritesView.setOnCheckedChangeListener(null);
            holder.favoritesView.setChecked(needsCheck);
            holder.favoritesView.setOnCheckedChangeListener(mCheckedChangeListener);
        }
    }
}
