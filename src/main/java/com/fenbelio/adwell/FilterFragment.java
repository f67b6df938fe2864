/*
 * Shows a dialog that lists an area's filter, amenity and sort settings as grouped rows and writes
 * each change back into that area's state. onCreate looks up the area state by the id given to
 * create and builds the groups in order: filters from the area's filter descriptions, checkbox
 * options from its amenities, and then one sort choice. FilterAdapter flattens the groups into one
 * list in which each header row is followed by that group's setting rows, and onItemClick walks
 * the same layout to pass a click to the matching Setting. A Setting reports its new value through
 * onChange to onSettingChange, which updates the area state, refreshes the first group's title and
 * redraws the list.
 */
package com.fenbelio.adwell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbelio.adwell.model.Area;
import com.fenbelio.adwell.model.Area.Sort;
import com.fenbelio.adwell.model.FilterDesc;
import com.fenbelio.adwell.model.HouseFilter;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.DisplayHelper;
import com.fenbelio.adwell.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FilterFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = "FilterFragment";

    /**
     * Argument key under which create stores the area id; onCreate reads it back and falls back to
     * 0 if it is absent.
     */
    private static final String EXTRA_AREA_ID = "fenbelio.extra.area_id";

    /**
     * String values that stand for each Sort in the sort setting; a chosen entry value only
     * changes the sort if it equals one of these strings, because it is turned back into a Sort
     * through mValToSortMap.
     */
    private static final String SORT_DEFAULT_VAL = "SORT_DEFAULT";
    private static final String SORT_PRICE_HIGH_VAL = "SORT_PRICE_HIGH";
    private static final String SORT_PRICE_LOW_VAL = "SORT_PRICE_LOW";
    private static final String SORT_BEDS_VAL = "SORT_BEDS";
    private static final String SORT_TITLE_VAL = "SORT_TITLE";

    /**
     * Maps each Sort to its string value so that the sort setting can start on the current sort's
     * entry; a Sort missing from this map gives a null value.
     */
    private static final Map<Sort, String> mSortToValMap;
    static {
        Map<Sort, String> map = new HashMap<Sort, String>();
        map.put(Sort.SORT_DEFAULT, SORT_DEFAULT_VAL);
        map.put(Sort.SORT_PRICE_HIGH, SORT_PRICE_HIGH_VAL);
        map.put(Sort.SORT_PRICE_LOW, SORT_PRICE_LOW_VAL);
        map.put(Sort.SORT_BEDS, SORT_BEDS_VAL);
        map.put(Sort.SORT_TITLE, SORT_TITLE_VAL);
        mSortToValMap = Collections.unmodifiableMap(map);
    }

    /**
     * Reverse of mSortToValMap, built by swapping each pair, so the two maps agree as long as the
     * values above are distinct.
     */
    private static final Map<String, Sort> mValToSortMap;
    static {
        Map<String, Sort> map = new HashMap<String, Sort>();
        for (Map.Entry<Sort,String> entry : mSortToValMap.entrySet()) {
            Sort sort = entry.getKey();
            String val = entry.getValue();
            map.put(val, sort);
        }
        mValToSortMap = Collections.unmodifiableMap(map);
    }

    /**
     * Stores the area id in the fragment arguments so that it survives re-creation; onCreate
     * expects these arguments to be present, so build the fragment through this method and not
     * through the constructor.
     */
    public static FilterFragment create(int areaId) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_AREA_ID, areaId);
        fragment.setArguments(args);
        return fragment;
    }

    private int mAreaId;
    private AreaState mAreaState = null;
    /**
     * Rebuilt from scratch by initSettings; the adapter, item types and click handling all derive
     * list positions from this list in its current order.
     */
    private ArrayList<SettingGroup> mSettingGroups = new ArrayList<SettingGroup>();
    private FilterAdapter mAdapter = null;
    private ListView mListView = null;

    /* Filter descriptions keyed by filter key */
    Map<String, FilterDesc> mFilterDescriptions;

    /**
     * One row of the dialog, holding a key, a title and an optional summary, building its own row
     * view and reporting value changes; subclasses supply the click behaviour and, through
     * getWidgetLayoutResource, an optional widget at the end of the row.
     */
    abstract class Setting {
        private final Context mContext;
        private final String mKey;
        private String mTitle = null;
        private String mSummary = null;
        private OnSettingChangeListener mListener = null;

        public Setting(Context context, String key) {
            mContext = context;
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getSummary() {
            return mSummary;
        }

        public void setSummary(String summary) {
            mSummary = summary;
        }

        public void setOnChangeListener(OnSettingChangeListener listener) {
            mListener = listener;
        }

        /**
         * Inflates a new row on every call; a null summary hides the summary line so the title
         * stands alone, and a widget resource of 0 hides the widget frame.
         */
        public View getView(LayoutInflater inflater, ViewGroup parent) {
            View layout = inflater.inflate(R.layout.filter_item, parent, false);
            TextView titleView = (TextView) layout.findViewById(R.id.title);
            titleView.setText(getTitle());

            TextView summaryView = (TextView) layout.findViewById(R.id.summary);
            if (getSummary() == null) {
                summaryView.setVisibility(View.GONE);
            } else {
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setText(getSummary());
            }

            ViewGroup frame = (ViewGroup) layout.findViewById(R.id.widget_frame);
            if (frame != null) {
                int widgetResId = getWidgetLayoutResource();
                if (widgetResId != 0)
                    inflater.inflate(widgetResId, frame);
                else
                    frame.setVisibility(View.GONE);
            }

            return layout;
        }

        protected Context getContext() {
            return mContext;
        }

        public abstract void onClick(View v);

        /**
         * Sends the new value to the listener set through setOnChangeListener or, when none is
         * set, straight to the enclosing fragment's onSettingChange; the settings built in this
         * fragment set no listener, so they take the second path.
         */
        protected void onChange(Object newValue) {
            if (mListener != null) {
                mListener.onSettingChange(this, newValue);
            } else {
                onSettingChange(this, newValue);
            }
        }

        protected int getWidgetLayoutResource() {
            return 0;
        }
    }

    /**
     * Titled group of settings, which appears in the list as one header row followed by one row
     * per setting.
     */
    class SettingGroup {
        public ArrayList<Setting> settings = new ArrayList<Setting>();

        private String mTitle = null;

        public SettingGroup() {
        }

        public SettingGroup(String title) {
            mTitle = title;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    public interface OnSettingChangeListener {
        public void onSettingChange(Setting setting, Object newValue);
    }

    /**
     * On/off setting shown with a checkbox; the amenity rows use it.
     */
    class BooleanSetting extends Setting {
        private boolean mValue = false;

        public BooleanSetting(Context context, String key) {
            super(context, key);
        }

        public void setValue(boolean value) {
            mValue = value;
        }

        public boolean getValue() {
            return mValue;
        }

        @Override
        protected int getWidgetLayoutResource() {
            return R.layout.filter_checkbox;
        }

        @Override
        public View getView(LayoutInflater inflater, ViewGroup parent) {
            View layout = super.getView(inflater, parent);
            updateCheckbox(layout);
            return layout;
        }

        /**
         * Flips the value and updates the checkbox in the clicked row at once, without waiting for
         * the adapter to redraw, then reports the new Boolean.
         */
        @Override
        public void onClick(View v) {
            boolean newVal = !getValue();
            setValue(newVal);
            updateCheckbox(v);
            onChange(newVal);
        }

        /**
         * The checkbox comes from the filter_checkbox widget inflated into the row; if it is not
         * found, the row is left as it is.
         */
        private void updateCheckbox(View v) {
            Checkable checkbox = (Checkable) v.findViewById(R.id.checkbox);
            if (checkbox != null) {
                checkbox.setChecked(getValue());
            }
        }
    }

    /**
     * Single choice among entries: mEntries holds the labels shown and mEntryValues the values
     * stored, matched by index, so both arrays need the same length.
     */
    class ListSetting extends Setting {
        private String[] mEntries = null;
        private String[] mEntryValues = null;
        private String mValue = null;

        public ListSetting(Context context, String key) {
            super(context, key);
        }

        public String[] getEntries() {
            return mEntries;
        }

        public void setEntries(String[] entries) {
            mEntries = entries;
        }

        public String[] getEntryValues() {
            return mEntryValues;
        }

        public void setEntryValues(String[] vals) {
            mEntryValues = vals;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        private int getValueIndex() {
            return findIndexOfValue(mValue);
        }

        /**
         * Returns the index of the matching value, or -1 for a null value, no values or no match;
         * the scan runs from the end, so the last duplicate wins. Example: values {a, b, a} and
         * value a give 2.
         */
        private int findIndexOfValue(String value) {
            int rval = -1;
            if (value != null && mEntryValues != null) {
                for (int i = mEntryValues.length - 1; i >= 0; i--) {
                    if (mEntryValues[i].equals(value)) {
                        rval = i;
                        break;
                    }
                }
            }
            return rval;
        }

        @Override
        protected int getWidgetLayoutResource() {
            return R.layout.filter_expander;
        }

        /**
         * Opens a single-choice dialog with the current value checked; an index of -1 leaves
         * nothing checked. Picking an entry stores it and closes the dialog, and Cancel closes it
         * with no change.
         */
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getTitle());
            builder.setNegativeButton("Cancel", null);
            builder.setSingleChoiceItems(mEntries, getValueIndex(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onItemSelected(which);
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Turns the picked label index into its value, which is why the entries and the values
         * must line up.
         */
        private void onItemSelected(int index) {
            mValue = mEntryValues[index];
            onChange(mValue);
        }
    }

    /**
     * Flattens mSettingGroups into list positions, giving each group one header position and then
     * one position per setting. Example: groups of 2 and 1 settings give 5 rows, with headers at
     * positions 0 and 3.
     */
    class FilterAdapter extends BaseAdapter {

        private final int NUM_SECTIONS = 1;

        private final int TYPE_HEADER = 0;
        private final int TYPE_SETTING = 1;

        FilterAdapter() {
        }

        @Override
        public int getCount() {
            int count = mSettingGroups.size();
            for (SettingGroup group : mSettingGroups) {
                count += group.settings.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Checks each group's header first, then subtracts the header and that group's
            // settings until the position falls inside a group. With group sizes 2 and 1, position
            // 4 drops to 3 past the first header, is not below 2, drops to 1, then drops to 0 past
            // the second header and returns the second group's only setting.
            for (SettingGroup group : mSettingGroups) {
                if (position == 0) {
                    return getHeaderView(group.getTitle(), convertView, parent);
                }
                position--;
                if (position < group.settings.size()) {
                    return getSettingView(group.settings.get(position), convertView, parent);
                }
                position -= group.settings.size();
            }

            // Reached when the position is at or past getCount.
            throw new IllegalArgumentException("Illegal list position " + position);
        }

        /**
         * Header rows are plain TextViews, so a recycled convertView is reused just by changing
         * its text; the separate view types keep setting rows from being handed in here.
         */
        private View getHeaderView(String title, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                LayoutInflater inflater = getThemedInflater();
                view = (TextView) inflater.inflate(R.layout.filter_header, parent, false);
            } else {
                view = (TextView) convertView;
            }
            view.setText(title);
            return view;
        }

        /**
         * Ignores convertView and lets the setting build a new row, so the row always shows the
         * setting's current title, summary and value.
         */
        private View getSettingView(Setting setting, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getThemedInflater();
            return setting.getView(inflater, parent);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Walks the positions the same way as getView but returns only the row type; a position
         * past the end counts as a header.
         */
        @Override
        public int getItemViewType(int position) {
            int type = TYPE_HEADER;
            for (SettingGroup group : mSettingGroups) {
                if (position == 0) {
                    break;
                }
                position--;
                if (position < group.settings.size()) {
                    type = TYPE_SETTING;
                    break;
                }
                position -= group.settings.size();
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return NUM_SECTIONS + 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Headers are disabled, which together with areAllItemsEnabled returning false keeps them
         * from being clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_HEADER;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onCreate");

        super.onCreate(savedInstanceState);

        // Applies the FilterDialog style when the fragment is shown as a dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FilterDialog);

        Activity activity = getActivity();
        Bundle args = getArguments();
        // The id comes from create, and the area state is looked up on the application object;
        // every change made in this dialog is written to that state object.
        mAreaId = args.getInt(EXTRA_AREA_ID, 0);
        FenbelioApp app = (FenbelioApp) activity.getApplication();
        mAreaState = app.getAreaState(mAreaId);

        // The settings are built here, before any view exists, from the area state's current
        // filter and sort.
        initSettings();

        // A null saved state means the dialog is freshly opened rather than re-created, so the
        // filter event is logged once per opening.
        if (savedInstanceState == null) {
            Flurry.logFilterEvent(mAreaState);
        }
    }

    /**
     * Clears the list first so that a repeated call does not duplicate groups; the call order sets
     * the display order of filters, options and then sort.
     */
    private void initSettings() {
        mSettingGroups.clear();
        addFilterSettings();
        addOptionSettings();
        addSortSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // title is set only in the dialog case.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.setTitle("Filter");

        View layout = inflater.inflate(R.layout.filter_fragment, container, false);
        mListView = (ListView) layout.findViewById(R.id.list);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // Attaches the adapter here, after onCreateView has set mListView.
        initAdapter();
    }

    @Override
    public void onDestroyView() {
        if (Log.d())
            Log.d(LOG_TAG, "CB: onDestroyView");

        // Detaches the adapter and click listener before dropping the list view, so that a later
        // onActivityCreated builds and attaches a new adapter.
        finalizeAdapter();
        mListView = null;

        super.onDestroyView();
    }

    private void initAdapter() {
        // Skips the work if an adapter already exists; finalizeAdapter clears it when the view is
        // destroyed.
        if (mAdapter == null) {
            mAdapter = new FilterAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }
    }
 
    private void finalizeAdapter() {
        if (mAdapter != null) {
            if (mListView != null) {
                mListView.setAdapter(null);
                mListView.setOnItemClickListener(null);
            }
            mAdapter = null;
        }
    }
 
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Walks the positions the same way as FilterAdapter.getView and passes the clicked row
        // view to that setting's onClick; a header position ends the walk with no action.
        for (SettingGroup group : mSettingGroups) {
            if (position == 0) {
                break;
            }
            position--;
            if (position < group.settings.size()) {
                group.settings.get(position).onClick(view);
                break;
            }
            position -= group.settings.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Pins the dialog window to the top right and shifts it down by the action bar height
            // so that it sits just below the bar; CLIP_VERTICAL clips the window if it is taller
            // than the space available.
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.gravity = Gravity.TOP
                        | Gravity.RIGHT
                        | Gravity.CLIP_VERTICAL;
            p.y = DisplayHelper.getActionBarHeight(getActivity());
            dialog.getWindow().setAttributes(p);
        }
    }

    /**
     * Wraps the activity in the light app theme so that inflated rows and choice dialogs use that
     * theme; logs a warning and returns null when the fragment has no activity.
     */
    private Context getThemedContext() {
        ContextThemeWrapper context = null;
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(LOG_TAG, "No activity available to provide context");
        } else {
            context = new ContextThemeWrapper(activity, R.style.AppThemeLight);
        }
        return context;
    }

    private LayoutInflater getThemedInflater() {
        return (LayoutInflater) getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void addFilterSettings() {
        // Resets the description map even when the area has no filters, so that onSettingChange
        // can still look keys up; in that case no filter group is added.
        mFilterDescriptions = new HashMap<String, FilterDesc>();
        FilterDesc[] descriptions = getArea().getFilters();
        if (descriptions == null || descriptions.length <= 0)
            return;

        Resources res = getActivity().getResources();
        HouseFilter filter = mAreaState.getFilterCopy();
        SettingGroup group = new SettingGroup(getFilterTitle());
        mSettingGroups.add(group);
        for (FilterDesc desc : descriptions) {
            // An unsupported description gets neither a row nor a map entry.
            if (desc.isSupported()) {
                ListSetting setting = new ListSetting(getThemedContext(), desc.key);
                setting.setTitle(desc.title(res));
                // Entries and values are the same array, so the label shown and the value stored
                // are the same string.
                setting.setEntries(desc.values);
                setting.setEntryValues(desc.values);
                String value = desc.valueFromFilter(filter);
                setting.setValue(value);
                // A null value read from the current filter is summarised as a custom filter
                // instead.
                if (value != null) {
                    setting.setSummary(value);
                } else {
                    setting.setSummary("Custom filter");
                }
                group.settings.add(setting);
                mFilterDescriptions.put(desc.key, desc);
            }
        }
    }

    /**
     * Adds one checkbox row per amenity, each starting from that amenity's flag in the current
     * filter, or unchecked when there is no filter.
     */
    private void addOptionSettings() {
        Area.Amen[] amens = getArea().getAmens();
        if (amens == null || amens.length <= 0)
            return;

        Resources res = getActivity().getResources();

        HouseFilter filter = mAreaState.getFilterCopy();
        SettingGroup group = new SettingGroup(res.getString(R.string.filter_opts_header));
        mSettingGroups.add(group);
        for (Area.Amen amen : amens) {
            BooleanSetting setting = new BooleanSetting(getThemedContext(), amen.key);
            setting.setTitle(amen.title);
            if (filter != null) {
                setting.setValue(filter.getAmenFilter(amen.key));
            }
            group.settings.add(setting);
        }

    }

    /**
     * Always adds the sort group, holding one list setting whose key is sort, the key that
     * onSettingChange checks for.
     */
    private void addSortSettings() {
        Resources res = getActivity().getResources();
        SettingGroup group = new SettingGroup(res.getString(R.string.filter_sort_header));
        mSettingGroups.add(group);
        ListSetting setting = new ListSetting(getThemedContext(), "sort");
        setting.setTitle(res.getString(R.string.filter_sort_prompt));
        setting.setEntries(res.getStringArray(R.array.sort_entries));
        setting.setEntryValues(res.getStringArray(R.array.sort_entry_values));
        String value = sortToValue(mAreaState.getSort());
        setting.setValue(value);
        // The summary is the label of the current sort's entry, or the raw value if no entry
        // matches.
        setSettingSummary(setting, value);
        group.settings.add(setting);
    }

    /**
     * Applies a change to the area state by key: sort sets the sort order, a known filter key
     * merges the chosen value into the filter, and any other key is treated as an amenity flag.
     * Filter and amenity changes start from the state's current filter, or from a new one for the
     * area, and store the result back with setFilter.
     */
    public void onSettingChange(Setting setting, Object newValue) {
        if (Log.d()) {
            Log.d(LOG_TAG, "Setting change");
        }

        String key = setting.getKey();
        if ("sort".equals(key)) {
            Sort sort = valueToSort((String)newValue);
            // An unknown value leaves the sort unchanged, but it still appears in the summary.
            if (sort != null) {
                mAreaState.setSort(sort);
            }
            setSettingSummary((ListSetting)setting, (String)newValue);
        } else {
            HouseFilter filter = mAreaState.getFilterCopy();
            if (filter == null) {
                filter = new HouseFilter(getArea());
            }
            if (mFilterDescriptions.containsKey(key)) {
                mFilterDescriptions.get(key).mergeToFilter(filter, (String)newValue);
                mAreaState.setFilter(filter);
                setting.setSummary((String)newValue);
            } else {
                /* must be an amen */
                filter.setAmenFilter(key, (Boolean)newValue);
                mAreaState.setFilter(filter);
            }
        }
        // The first group's title shows the filtered count, so it is refreshed after every change;
        // notifyDataSetChanged then rebuilds the rows to show the new summaries and title.
        updateTitle();
        mAdapter.notifyDataSetChanged();
    }

    private Area getArea() {
        return mAreaState.getArea();
    }

    private static String sortToValue(Sort sort) {
        return mSortToValMap.get(sort);
    }

    private static Sort valueToSort(String value) {
        return mValToSortMap.get(value);
    }

    private void updateTitle() {
        if (mSettingGroups.size() > 0) {
            mSettingGroups.get(0).setTitle(getFilterTitle());
        }
    }

    /**
     * Builds the first group's heading from the area title and the state's filtered count, using
     * the plural form that fits the count.
     */
    private String getFilterTitle() {
        int num = mAreaState.getFilteredCount();
        return getResources().getQuantityString(R.plurals.filter_filt_header, num,
                getArea().title, num);
    }

    /**
     * Sets the setting summary to the title of the matching entry, or to the
     * value itself if no entry matches.
     */
    private void setSettingSummary(ListSetting setting, String value) {
        String summary;
        // Example: if the value is found at index 2 of the entry values, the summary becomes the
        // label at index 2 of the entries.
        int index = setting.findIndexOfValue(value);
        if (index >= 0) {
            summary = setting.getEntries()[index];
        } else {
            summary = value;
        }
        setting.setSummary(summary);
    }
}
