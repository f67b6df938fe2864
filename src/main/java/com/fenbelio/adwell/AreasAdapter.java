package com.fenbelio.adwell;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelio.adwell.model.AreaList;
import com.fenbelio.adwell.util.Log;
import com.fenbelio.adwell.util.Progress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for the home area list. With no query it shows the browse-all row and then the
 * highlighted areas in sorted order. With a query it matches regular expressions against one
 * newline-delimited string built from all area titles.
 */
class AreasAdapter extends BaseAdapter
    implements Filterable
{
    private static final String LOG_TAG = "AreasAdapter";

    // AreaList from which AreaInfo objects are selected.
    // Monitoring this so that we can recover from areas not loaded at
    // Activity start time.
    private AreaList mAreaList;
    private final DataSetObserver mAreaListObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }
        @Override
        public void onInvalidated() {
            onDataInvalidated();
        }
    };

    // List of areas to be displayed.
    // If no filter query has been set, it's mHighlighted. Otherwise, it is
    // (usually a subset of) mAll.
    private List<AreaList.AreaInfo> mMatches = new ArrayList<AreaList.AreaInfo>();

    // The following fields are protected by mLock.
    // All of them are rebuilt in resetList().
    private ArrayList<AreaList.AreaInfo> mAll;  // all areas in no specific order
    private ArrayList<AreaList.AreaInfo> mHighlighted;  // all highlighted areas
    private String mAutocomplete;  // simple autocomplete list
    private final Object mLock = new Object();

    private LayoutInflater mInflater;

    // Context, accessed if we need to load resources
    private final Context mContext;

    // Special record for browsing all areas.
    private final AreaList.AreaInfo mBrowseAllInfo;

    // Colors.
    private final int mColorAreaTitle;
    private final int mColorBrowseAllTitle;

    public AreasAdapter(AreaList areaList, Context context) {
        if (Log.d()) Log.d(LOG_TAG, "Creating AreasAdapter");

        mAreaList = areaList;

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        Resources res = mContext.getResources();

        mBrowseAllInfo = new AreaList.BrowseAllAreaInfo(
            res.getString(R.string.home_see_all));

        // Monitor area list for changes.
        mAreaList.registerObserver(mAreaListObserver);

        // Initial setup (if any, since we might be called before list has been
        // downloaded).
        if (mAreaList.getState() == Progress.State.COMPLETE) {
            onDataChanged();
        }

        // Load colors.
        mColorAreaTitle = res.getColor(R.color.home_area_title);
        mColorBrowseAllTitle = res.getColor(R.color.home_browse_all_title);
    }

    public void onDestroy() {
        if (mAreaList != null) {
            // Unregistering drops the area list's reference to this adapter through the observer.
            mAreaList.unregisterObserver(mAreaListObserver);
            mAreaList = null;
        }
    }

    public Progress.State getState() {
        return mAreaList.getState();
    }

    private void onDataChanged() {
        // The lists are rebuilt only from a complete area list, but observers are notified either
        // way.
        if (mAreaList.getState() == Progress.State.COMPLETE) {
            resetList();
        }
        else if (Log.v()) {
            Log.v(LOG_TAG, "onDataChanged but incomplete");
        }
        notifyDataSetChanged();
    }

    private void onDataInvalidated() {
        if (mAreaList.getState() == Progress.State.COMPLETE) {
            resetList();
        }
        else if (Log.v()) {
            Log.v(LOG_TAG, "onDataInvalidated but incomplete");
        }
        notifyDataSetInvalidated();
    }

    private static String normalize(String name) {
        // Make lower-case.
        // Convert "x's" to "xs".
        name = name.toLowerCase().replace("'s", "s");
        // Crush inconsequential characters to improve matching.
        name = sNormalizeRe.matcher(name).replaceAll(" ");
        return name;
    }

    /**
     * Keeps a-z, 0-9, tab and newline, and collapses every other run of characters into one space.
     * Tab and newline must survive because they delimit autocomplete entries. Example: "St. John's
     * Bay" becomes "st. johns bay" and then "st johns bay".
     */
    public static final Pattern sNormalizeRe = Pattern.compile(
        "[^a-z0-9\t\n]+");

    private void resetList() {
        synchronized (mLock) {
            long start = System.currentTimeMillis();

            mAll = new ArrayList<AreaList.AreaInfo>(
                Arrays.asList(mAreaList.getAreas()));

            mHighlighted = new ArrayList<AreaList.AreaInfo>();
            for (AreaList.AreaInfo info : mAll) {
                if (info.highlight) {
                    mHighlighted.add(info);
                }
            }
            Collections.sort(mHighlighted);

            // Add special entries.
            mHighlighted.add(0, mBrowseAllInfo);

            // Rebuild autocomplete list, delimiting entries by newlines.
            StringBuilder sb = new StringBuilder(204800);
            int i = 0;
            for (AreaList.AreaInfo info : mAll) {
                if (!info.boring) {
                    sb.append(info.title)
                        .append("\t").append(Integer.toString(i))
                        .append("\n");
                }
                // Counts every area, boring ones included, so the stored index is the area's
                // position in mAll. performFiltering looks it up by that position.
                ++i;
            }
            // Normalizes the whole string at once. Titles change, but the index digits, tabs and
            // newlines pass through, so "Lake Tahoe\t3\n" becomes "lake tahoe\t3\n".
            mAutocomplete = normalize(sb.toString());

            // Prepare initial copy for display.
            mMatches = mHighlighted;

            if (Log.d()) {
                long duration = System.currentTimeMillis() - start;
                Log.d(LOG_TAG, "TIME: resetList " + duration + " ms");
            }
        }
    }

    // Implement the Adapter interface

    public int getCount() {
        return mMatches != null ? mMatches.size() : 0;
    }

    public AreaList.AreaInfo getItem(int position) {
        return mMatches == null ||
            position < 0 || position >= mMatches.size()
                ? null : mMatches.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions in mMatches, so they change whenever the filter results change.
        return position;
    }

    class ListItemViewHolder {
        TextView titleView;
        TextView countView;
        ImageView disclosureView;
    };

    public View getView(int position, View convertView, ViewGroup parent) {
        final Resources res = mContext.getResources();
        ListItemViewHolder holder;

        View view;
        if (convertView == null) {
            view = mInflater.inflate(
                R.layout.home_list_item, parent, false);

            holder = new ListItemViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title_view);
            holder.countView = (TextView) view.findViewById(R.id.count_view);
            // The disclosure view is not set up, so that holder field is
            // vestigial.
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ListItemViewHolder) view.getTag();
        }

        AreaList.AreaInfo info = getItem(position);
        if (info == null) {
            if (Log.w()) Log.w(LOG_TAG, "No info at position " + position);
            holder.titleView.setText("");
            holder.countView.setText("");
        }
        else {
            holder.titleView.setText(info.titleWithContext());
            // An id of -1 marks the browse-all record. Both branches set the color and count
            // visibility, so a recycled row does not keep the other kind's look.
            if (info.id == AreaList.AreaInfo.ID_ALL) {   // browse all
                // Override the text color we get from the style.
                holder.titleView.setTextColor(mColorBrowseAllTitle);
                holder.countView.setVisibility(View.INVISIBLE);
            }
            else {
                holder.titleView.setTextColor(mColorAreaTitle);
                // information that can be shown in two lines or one line
                int plural = res.getBoolean(R.bool.home_autocomplete_narrow)
                    ? R.plurals.rentals_two_lines
                    : R.plurals.rentals;
                holder.countView.setText(
                    res.getQuantityString(plural, info.count, info.count));
                holder.countView.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    public android.widget.Filter getFilter() {
        if (mFilter == null) {
            mFilter = new AutocompleteFilter();
        }
        return mFilter;
    }

    // Implement the Filterable interface

    private AutocompleteFilter mFilter;

    private class AutocompleteFilter
        extends android.widget.Filter
    {
        // Maximum number of autocomplete rows to show.
        private static final int MAX_ROWS = 20;

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            if (Log.v()) Log.v(LOG_TAG, "Filter prefix = " + prefix);

            FilterResults results = new FilterResults();
            String normalized = prefix == null
                ? null : normalize(prefix.toString()).trim();

            if (normalized == null || normalized.length() == 0) {
                // Show what we have right now.
                ArrayList<AreaList.AreaInfo> list;
                synchronized (mLock) {
                    // Clone to avoid messing the original.
                    list = mHighlighted != null
                        ? new ArrayList<AreaList.AreaInfo>(mHighlighted)
                        : new ArrayList<AreaList.AreaInfo>();
                }

                results.values = list;
                results.count = list.size();
            }
            else {
                // First acquire world and local references in a successful
                // critical section:
                ArrayList<AreaList.AreaInfo> values;
                String autocomplete;
                // Clone array so we can be sure that if the original changes,
                // we don't mess anything up.
                synchronized (mLock) {
                    // Both snapshots come from the same lock, so the indices in autocomplete
                    // always refer to positions in this copy of mAll, even if resetList runs
                    // meanwhile.
                    values = mAll != null
                        ? new ArrayList<AreaList.AreaInfo>(mAll)
                        : new ArrayList<AreaList.AreaInfo>();
                    autocomplete = mAutocomplete != null
                        ? new String(mAutocomplete)
                        : "";
                }

                // Perform actual computation.
                final ArrayList<AreaList.AreaInfo> newValues =
                    new ArrayList<AreaList.AreaInfo>();
                // Always include at top.
                newValues.add(mBrowseAllInfo);

                // Do a bunch of regular expression matching on the large string
                // to find the values.
                final Pattern re = Pattern.compile(
                    "\\b" + normalized + "[^\t\n]*\t(\\d+)\n");
                final Matcher m = re.matcher(autocomplete);
                while (m.find()) {
                    final String indexStr = m.group(1);
                    AreaList.AreaInfo info =
                        values.get(Integer.parseInt(indexStr));
                    newValues.add(info);
                    // The browse-all row counts toward MAX_ROWS, so at most 19 areas are listed,
                    // in mAll order.
                    if (newValues.size() == MAX_ROWS) {
                        break;
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(
            CharSequence constraint, FilterResults results)
        {
            mMatches = (List<AreaList.AreaInfo>) results.values;

            // If we have any results to show, great. Otherwise, say that
            // our original list is now invalid.
            if (results.count > 0) {
                notifyDataSetChanged();
            }
            else {
                // With a query the count is always at least 1 because of browse-all. With no query
                // it is 0 only before the list has loaded, as mHighlighted then holds browse-all
                // too.
                notifyDataSetInvalidated();
            }
        }
    }

}
