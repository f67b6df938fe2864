/*
 * Builds a fixed list of header and area rows once, at construction, from an AreaList. At the root
 * the rows are "United States" and "International" headers, each followed by its root areas. For
 * any other area there is an optional "see all" row for the area itself, then its children split
 * into a large group and a small group by count, each group shown in natural order. getView
 * inflates one of three layouts by row type and reuses recycled views through a BrowseViewHolder
 * stored as the tag. Area images are requested from ImageDownloader either at bind time or, while
 * the activity has set delay loading, later through finishLoadingItem. The holder tracks each
 * pending URL so it is requested at most once per bind.
 */
package com.fenbelio.adwell;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelio.adwell.api.ImageHelper;
import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.model.AreaList.AreaInfo;
import com.fenbelio.adwell.util.ImageDownloader;
import com.fenbelio.adwell.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter that generates browser views for area selection.
 */
public class BrowseAdapter extends BaseAdapter {

    /**
     * A root area whose country equals this code goes under the United States header; every other
     * root area goes under International.
     */
    private static final String COUNTRY_CODE_US = "US";

    private static final int LARGE_AREA_THRESHOLD = 100;
    /**
     * The see-all row is offered only for areas whose count is above 0 and below this value.
     */
    private static final int SEE_ALL_THRESHOLD = 6000;

    private static final String LOG_TAG = "BrowseAdapter";

    // row types
    private static final int VIEW_TYPE_HEADER    = 0;
    /**
     * Row types 0 to 2; getViewTypeCount returns 3, so any new type must raise that count.
     */
    private static final int VIEW_TYPE_LARGE     = 1;
    private static final int VIEW_TYPE_SMALL     = 2;

    /**
     * Appended to subtitles on platforms older than Jelly Bean.
     */
    private static final String DOUBLE_BYTE_WORDJOINER = "\u2060";

    private final Context mContext;

    // Data
    private final AreaList mAreaList;
    /**
     * True when built with ID_ALL, in which case mAreaInfo is null.
     */
    private final boolean mIsRoot;
    /**
     * Area being browsed. populateTextViews compares against it by identity to label the see-all
     * row.
     */
    private final AreaList.AreaInfo mAreaInfo;
    /**
     * Computed once in the constructor; later changes to the AreaList do not alter these rows.
     */
    private final List<Row> mRows;

    // Image download and sizing
    private final ImageDownloader mImageDownloader;
    /**
     * Image request width: the full-screen pixel width, capped by browse_max_width when that
     * dimension is positive.
     */
    private final int mImageWidth;

    // Layout and text sizes
    private final LayoutInflater mInflater;
    private final int mLargeItemTextSize;
    private final int mSmallItemTextSize;
    private final int mSubtitleTextSize;

    /**
     * Toggled through the activity's LazyList bridge; when true, getAreaView defers image
     * downloads.
     */
    private boolean mDelayLoading = false;

    public BrowseAdapter(Context context, AreaList areaList, int areaId) {
        if (Log.d()) Log.d(LOG_TAG, "BrowseAdapter created");

        // Data
        mContext = context;
        mAreaList = areaList;
        // ID_ALL selects the root list of US and International areas, and any other id lists that
        // area's children.
        mIsRoot = (areaId == AreaInfo.ID_ALL);
        if (mIsRoot) {
            mAreaInfo = null;
        } else {
            mAreaInfo = areaList.getArea(areaId);
        }
        mRows = calcRows(areaList, areaId);

        // Image download and sizing
        mImageDownloader = ImageDownloader.getInstance();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layout and text sizes
        Resources res = mContext.getResources();
        // A zero or negative dimension means no cap is applied.
        int maxPx = res.getDimensionPixelSize(R.dimen.browse_max_width);
        if (maxPx > 0) {
            mImageWidth = Math.min(ImageHelper.fullScreenPx(mContext), maxPx);
        } else {
            mImageWidth = ImageHelper.fullScreenPx(mContext);
        }
        mLargeItemTextSize = res.getDimensionPixelSize(R.dimen.browse_large_item_text_size);
        mSmallItemTextSize = res.getDimensionPixelSize(R.dimen.browse_small_item_text_size);
        mSubtitleTextSize = res.getDimensionPixelSize(R.dimen.browse_item_subtitle_text_size);
    }

    public void onDestroy() {
        if (Log.d()) Log.d(LOG_TAG, "BrowseAdapter destroyed");
    }

    /**
     * True only for a non-root area that has a country and a count strictly between 0 and
     * SEE_ALL_THRESHOLD, for example a count of 250.
     */
    private boolean canSeeAll() {
        return mAreaInfo != null &&
               mAreaInfo.country != null &&
               mAreaInfo.count > 0 &&
               mAreaInfo.count < SEE_ALL_THRESHOLD;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public AreaList.AreaInfo getItem(int position) {
        // Header rows yield null here because they hold no AreaInfo.
        Row row = mRows.get(position);
        if (row != null) {
            return row.getAreaInfo();
        } else {
            Log.i(LOG_TAG, "Unxpected getItem position " + position);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids; the rows never change for this adapter's lifetime, which keeps
        // hasStableIds true.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are not clickable; isEnabled excludes them.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        Row row = mRows.get(position);
        if (row != null) {
            return row.getViewType();
        } else {
            Log.i(LOG_TAG, "Unxpected getItemViewType position " + position);
            return VIEW_TYPE_LARGE;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != VIEW_TYPE_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        Row row = mRows.get(position);
        if (row == null) {
            Log.i(LOG_TAG, "Unxpected getView position " + position);
            v = null;
        } else {
            switch (row.getViewType()) {
            case VIEW_TYPE_HEADER:
                v = getHeaderView(row.getHeaderText(), convertView, parent);
                break;

            case VIEW_TYPE_SMALL:
                v = getSmallAreaView(row.getAreaInfo(), convertView, parent);
                break;

            case VIEW_TYPE_LARGE:
                v = getLargeAreaView(row.getAreaInfo(), convertView, parent);
                break;

            default:
                throw new RuntimeException("Unexpected view type " + row.getViewType());
            }
        }

        return v;
    }

    private List<Row> calcRows(AreaList areaList, int areaId) {
        return mIsRoot
                ? calcRootRows(areaList)
                : calcAreaRows(areaList, areaId);
    }

    private static List<AreaInfo> sortAreas(List<AreaInfo> areas) {
        return sortAreas(areas, null);
    }

    private static List<AreaInfo> sortAreasByCount(List<AreaInfo> areas) {
        return sortAreas(areas, AreaList.AreaInfo.countComparator());
    }

    /**
     * Sorts a copy, so the AreaList's own lists and subList views keep their order. A null
     * comparator sorts by natural order, and null input gives an empty list.
     */
    private static List<AreaInfo> sortAreas(
            List<AreaInfo> areas, Comparator<AreaList.AreaInfo> comparator) {
        List<AreaList.AreaInfo> sortedAreas;
        if (areas != null) {
            sortedAreas = new ArrayList<AreaList.AreaInfo>(areas);
        } else {
            Log.w(LOG_TAG, "Browse page loaded before data ready");
            sortedAreas = new ArrayList<AreaList.AreaInfo>();
        }
        Collections.sort(sortedAreas, comparator);
        return sortedAreas;
    }

    private List<Row> calcRootRows(AreaList areaList) {
        // Start with all roots in their natural order.
        List<AreaList.AreaInfo> allRootAreas = sortAreas(areaList.getRoots());

        // Divide into US and International groups.
        List<AreaList.AreaInfo> usRootAreas = new ArrayList<AreaList.AreaInfo>();
        List<AreaList.AreaInfo> intlRootAreas = new ArrayList<AreaList.AreaInfo>();
        for (AreaList.AreaInfo areaInfo : allRootAreas) {
            // Areas without a country are grouped as International.
            if (areaInfo.country != null && COUNTRY_CODE_US.equals(areaInfo.country)) {
                usRootAreas.add(areaInfo);
            } else {
                intlRootAreas.add(areaInfo);
            }
        }

        List<Row> rows = new ArrayList<Row>();
        // Both headers are always added, even when a group is empty.
        rows.add(new HeaderRow("United States"));    // Not localized
        for (AreaInfo areaInfo : usRootAreas) {
            rows.add(new LargeRow(areaInfo));
        }
        rows.add(new HeaderRow("International"));    // Not localized
        for (AreaInfo areaInfo : intlRootAreas) {
            rows.add(new LargeRow(areaInfo));
        }
        return rows;
    }

    private List<Row> calcAreaRows(AreaList areaList, int areaId) {
        // Classify children based on count.
        List<AreaList.AreaInfo> children = areaList.getChildren(areaId);
        // The large group is taken as a prefix of this count ordering.
        children = sortAreasByCount(children);

        // Figure out total count
        int total = 0;
        // When there are no children, total stays 0, but the loop below never runs, so nothing
        // divides by it.
        for (AreaInfo areaInfo : children) {
            total += areaInfo.count;
        }

        // Scan large-enough areas biggest-to-smallest, making large till count and coverage falls.
        boolean doneLarge = false;
        int numLarge = 0;
        int countSoFar = 0;
        for (AreaInfo areaInfo : children) {
            // Consider large if we're not done.
            if (!doneLarge) {
                boolean largeCount = (areaInfo.count >= 75);
                // The percentage is only computed when count >= 10, which implies total >= 10.
                // Example with counts 200, 50, 30, 8 (total 288): 200 is large by count. For 50,
                // 200*100/288 is 69, below 75, so it is large by coverage. For 30, 250*100/288 is
                // 86, so the scan stops there, and 30 and 8 become small.
                boolean largeCoverage = (areaInfo.count >= 10 && countSoFar * 100 / total < 75);
                if (largeCount || largeCoverage) {
                    countSoFar += areaInfo.count;
                    numLarge += 1;
                    // At most 12 children are placed in the large group.
                    if (numLarge == 12) {
                        doneLarge = true;
                    }
                } else {
                    // The first child that fails both tests ends the large group; every later
                    // child is small.
                    doneLarge = true;
                }
            }
        }

        // If no area qualifies as large, show them all as large.
        if (numLarge == 0) {
            // Example: when every child counts below 10, none qualifies, so all are shown as large
            // and no small section appears.
            numLarge = children.size();
        }

        // Divide into large and small groups, each in natural order
        List<AreaList.AreaInfo> largeChildAreas = sortAreas(children.subList(0, numLarge));
        List<AreaList.AreaInfo> smallChildAreas = sortAreas(
                children.subList(numLarge, children.size()));

        Resources res = mContext.getResources();
        List<Row> rows = new ArrayList<Row>();

        if (canSeeAll()) {
            String header = res.getQuantityString(R.plurals.rentals,
                    mAreaInfo.count, mAreaInfo.count);
            rows.add(new HeaderRow(header));
            // The see-all row is a large row for the browsed area itself; BrowseActivity
            // recognises it by matching id and opens AreaActivity.
            rows.add(new LargeRow(mAreaInfo));
        }

        // First, add large areas.
        boolean hasSmallRows = !smallChildAreas.isEmpty();
        // The heading distinguishes large destinations only when a small section follows.
        String header = hasSmallRows
                ? res.getString(R.string.browse_large_destinations)
                : res.getString(R.string.browse_destinations);
        rows.add(new HeaderRow(header));
        for (AreaInfo areaInfo : largeChildAreas) {
            rows.add(new LargeRow(areaInfo));
        }

        // If small areas shown, also show them.
        if (hasSmallRows) {
            header = res.getString(R.string.browse_small_destinations);
            rows.add(new HeaderRow(header));
            for (AreaInfo areaInfo : smallChildAreas) {
                rows.add(new SmallRow(areaInfo));
            }
        }
        return rows;
    }

    private View getHeaderView(String title, View convertView, ViewGroup parent) {
        View v;
        BrowseViewHolder holder;

        // A recycled view always comes from the same view type, so its tag holds a holder built
        // for this layout.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.browse_item_header, parent, false);

            // Cache views
            holder = new BrowseViewHolder();
            holder.titleViewTop = (TextView) v.findViewById(R.id.title_view);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (BrowseViewHolder)v.getTag();
        }

        holder.titleViewTop.setText(title);
        return v;
    }

    private View getLargeAreaView(AreaList.AreaInfo areaInfo, View convertView, ViewGroup parent) {
        return getAreaView(areaInfo, convertView, parent,
                R.layout.browse_item_large, mLargeItemTextSize);
    }

    private View getSmallAreaView(AreaList.AreaInfo areaInfo, View convertView, ViewGroup parent) {
        return getAreaView(areaInfo, convertView, parent,
                R.layout.browse_item_small, mSmallItemTextSize);
    }

    private View getAreaView(AreaList.AreaInfo areaInfo, View convertView, ViewGroup parent,
            int resId, int textSize) {
        View v;
        BrowseViewHolder holder;

        if (convertView == null) {
            v = mInflater.inflate(resId, parent, false);

            // Cache views
            holder = new BrowseViewHolder();
            holder.titleViewTop = (TextView) v.findViewById(R.id.title_view_top);
            // The bottom title may be absent from a layout; populateTextViews chooses its layout
            // of text based on whether it is null.
            holder.titleViewBottom = (TextView) v.findViewById(R.id.title_view_bottom);
            holder.countView = (TextView) v.findViewById(R.id.count_view);
            holder.imageView = (ImageView) v.findViewById(R.id.image_view);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (BrowseViewHolder)v.getTag();
        }

        // Text view
        populateTextViews(holder, areaInfo, textSize);

        // Image
        int height = v.getLayoutParams().height;
        String url = ImageHelper.areaUrlPx(mImageWidth, height, areaInfo.id);
        holder.imageUrl = url;
        // The holder may still carry the previous row's state from a recycled view, so it is reset
        // for this area.
        holder.imageLoaded = false;
        if (mDelayLoading) {
            if (Log.v()) Log.v(LOG_TAG, "Waiting to load final data");
            // Cancels any download still bound to the recycled ImageView and blanks it, so a
            // previous area's image is not shown.
            mImageDownloader.cancelDownload(holder.imageView);
            holder.imageView.setImageDrawable(null);
        } else {
            if (Log.v()) Log.v(LOG_TAG, "Immediately loading all data");
            finishLoadingItem(holder);
        }

        return v;
    }

    private void populateTextViews(BrowseViewHolder holder, AreaList.AreaInfo areaInfo,
            int textSize) {
        Resources res = mContext.getResources();
        String subtitle = null;
        TextView titleView;
        TextView subtitleView = null;
        TextView extraView = null;

        // Figure out which views to use based on formatting required.
        if (holder.titleViewBottom != null) {
            // We want subtitle
            List<String> interestingAreas = mAreaList.getInterestingSubareas(areaInfo.id);
            // The subtitle lists the area's interesting subareas joined by ", "; with none, there
            // is no subtitle.
            if (!interestingAreas.isEmpty()) {
                subtitle = TextUtils.join(", ", interestingAreas);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Before Android 4.1, append a word joiner to the subtitle.
                    subtitle += DOUBLE_BYTE_WORDJOINER;
                }
            }
            if (subtitle != null) {
                // We have a subtitle - populate top with title instead
                titleView = holder.titleViewTop;
                subtitleView = holder.titleViewBottom;
            } else {
                // We don't have a subtitle - populate bottom with title and hide top
                titleView = holder.titleViewBottom;
                extraView = holder.titleViewTop;
            }
        } else {
            // Only one view, don't do anything special
            titleView = holder.titleViewTop;
        }

        // Populate views
        if (areaInfo == mAreaInfo) {
            // Only the see-all row holds mAreaInfo itself; at the root mAreaInfo is null, so no
            // row matches.
            titleView.setText(res.getString(R.string.browse_see_all));
        } else {
            titleView.setText(areaInfo.title);
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Visibility is set again because a recycled view may have had this view hidden in an
        // earlier bind.
        titleView.setVisibility(View.VISIBLE);
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSubtitleTextSize);
            subtitleView.setVisibility(View.VISIBLE);
        }
        if (extraView != null) {
            extraView.setVisibility(View.INVISIBLE);
        }

        // Count
        holder.countView.setText(res.getQuantityString(
                R.plurals.rentals, areaInfo.count, areaInfo.count));
    }

    public void setDelayLoading(boolean delayLoading) {
        mDelayLoading = delayLoading;
    }

    /**
     * Called by the activity for each visible child. Header views also carry a holder, but its
     * imageUrl is null, so nothing is requested.
     */
    public void finishLoadingItem(View view) {
        if (view == null) {
            Log.w(LOG_TAG, "Can't update null view");
        } else {
            BrowseViewHolder holder = (BrowseViewHolder)view.getTag();
            finishLoadingItem(holder);
        }
    }

    private void finishLoadingItem(BrowseViewHolder holder) {
        if (holder == null) {
            Log.w(LOG_TAG, "Can't update null view holder");
        } else {
            // Requests the image once per bind: clearing the URL and setting imageLoaded makes
            // repeat calls do nothing until getAreaView binds the view again.
            if (holder.imageUrl != null && !holder.imageLoaded) {
                if (Log.v()) Log.v(LOG_TAG, "Requesting image");
                ImageDownloader.Quality quality = MemClass.wideImageQuality();
                mImageDownloader.download(holder.imageUrl, quality, holder.imageView);
                holder.imageLoaded = true;
                holder.imageUrl = null;
            }
        }
    }

    //
    // Classes
    //

    private abstract class Row {
        /**
         * A row holds either header text or an area, and the other field stays null; getViewType
         * decides which getView branch reads it.
         */
        private String mHeaderText = null;
        private AreaList.AreaInfo mAreaInfo = null;

        protected Row(String header) {
            mHeaderText = header;
        }

        protected Row(AreaInfo areaInfo) {
            mAreaInfo = areaInfo;
        }

        public String getHeaderText() {
            return mHeaderText;
        }

        public AreaList.AreaInfo getAreaInfo() {
            return mAreaInfo;
        }

        public abstract int getViewType();
    }

    private class HeaderRow extends Row {
        HeaderRow(String header) {
            super(header);
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_HEADER;
        }
    }

    private class LargeRow extends Row {
        LargeRow(AreaList.AreaInfo areaInfo) {
            super(areaInfo);
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_LARGE;
        }
    }

    private class SmallRow extends Row {
        SmallRow(AreaList.AreaInfo areaInfo) {
            super(areaInfo);
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_SMALL;
        }
    }

    /**
     * Cached child views for one row; a non-null imageUrl means a download is still waiting to be
     * requested.
     */
    class BrowseViewHolder {
        TextView titleViewTop = null;
        TextView titleViewBottom = null;
        TextView countView = null;
        ImageView imageView = null;
        boolean imageLoaded = false;
        String imageUrl = null;
    }
}
