package com.fenbelio.adwell;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenbelio.adwell.model.HouseFilter;
import com.fenbelio.adwell.service.Flurry;
import com.fenbelio.adwell.util.DisplayHelper;
import com.fenbelio.adwell.util.Log;

import java.util.Date;

/**
 * Fragment that show the Date Filter calendar.
 */
public class DateFilterFragment extends AbsDatePickerFragment {
    private static final String LOG_TAG = "DateFilterFragment";
    private static final String EXTRA_AREA_ID = "fenbelio.extra.area_id";
    private static final int NUM_MONTHS = 6;

    private AreaState mAreaState = null;
    private TextView mCountView = null;
    private View mClearButton = null;

    /**
     * Creates and returns a new DateFilterFragment
     *
     * @param area_id ID of the area that should be used for the filter.
     * @return Returns a created DateFilterFragment.
     */
    public static DateFilterFragment create(int area_id) {
        DateFilterFragment fragment = new DateFilterFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_AREA_ID, area_id);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates the fragment, retrieves the AreaState and logs the date filter Flurry event,
     * if appropriate.
     *
     * @param savedInstanceState The saved state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d()) {
            Log.d(LOG_TAG, "CB: onCreate");
        }

        super.onCreate(savedInstanceState);

        // Must be set before the dialog is created; it only takes effect when the fragment is
        // shown as a dialog.
        setStyle(STYLE_NORMAL, R.style.FilterDialog);

        // Get state
        int area_id = getArguments().getInt(EXTRA_AREA_ID, 0);
        FenbelioApp app = (FenbelioApp)getActivity().getApplication();
        mAreaState = app.getAreaState(area_id);

        // Null only on first creation, so the event is not logged again when the fragment is
        // recreated after a configuration change.
        if (savedInstanceState == null) {
            Flurry.logDateFilterEvent(mAreaState);
        }
    }

    /**
     * Creates and returns the dialog. Sets up title bar ID correctly.
     *
     * @param savedInstanceState The saved state of the activity.
     * @return Returns the dialog created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The custom title feature has to be requested before the dialog's content is set, which
        // is why it happens here and not in initTitleBar.
        dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        return dialog;
    }

    /**
     * onResume callback -- sets the layout gravity and initializes the title bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update layout
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is embedded in an activity; then the views set up
        // by initActionBar are used instead.
        if (dialog != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.RIGHT | Gravity.CLIP_VERTICAL;
            // Place the dialog below the action bar
            params.y = DisplayHelper.getActionBarHeight(getActivity());
            dialog.getWindow().setAttributes(params);

            // Init the title bar
            initTitleBar();
        }

        // Update custom title bar
        updateTitlebar(true);
    }

    /**
     * Initializes title bar components.
     */
    private void initTitleBar() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Load custom title bar
            dialog.getWindow().setFeatureInt(
                    Window.FEATURE_CUSTOM_TITLE,
                    R.layout.date_filter_title_bar);

            // Get children
            mCountView = (TextView)dialog.findViewById(R.id.titlebar_count);
            // Replaces any count and clear views set by initActionBar; whichever of the two ran
            // last is the one updated.
            mClearButton = dialog.findViewById(R.id.actionbar_clear);

            // Hookup handlers
            mClearButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickClear(v);
                        }
                    }
            );
        }
    }

    /**
     * Initializes the ActionBar with custom view for date filer.
     *
     * @param actionBar The actionBar instance.
     */
    public void initActionBar(ActionBar actionBar) {
        // Load custom action bar view
        LayoutInflater inflator = (LayoutInflater)
                actionBar.getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflator
                .inflate(R.layout.date_filter_actionbar, null);

        // Get children
        mCountView = (TextView)customView.findViewById(R.id.titlebar_count);
        mClearButton = customView.findViewById(R.id.actionbar_clear);

        // Hookup handlers
        mClearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickClear(v);
                    }
                }
        );
        customView.findViewById(R.id.actionbar_done).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickDone(v);
                    }
                }
        );

        // Initialize
        ActionBarHelper.initCustomActionBar(actionBar, customView);
    }

    /**
     * Updates date filter action bar and buttons, and the count of rentals '[x] rentals' title on
     * the action bar, where [x] is the the filtered count of rentals.
     *
     * @param okEnabled Whether the date range is complete; the count is shown only then
     */
    private void updateTitlebar(boolean okEnabled) {
        // Update count
        if (mCountView != null) {
            // Null text blanks the count while a range is still being picked.
            String text = null;
            if (okEnabled) {
                int num = mAreaState.getFilteredCount();
                // num is passed twice: once to choose the plural form and once as the format
                // argument.
                text = getResources().getQuantityString(R.plurals.rentals, num, num);
            }
            mCountView.setText(text);
        }

        // Update clear
        if (mClearButton != null) {
            // INVISIBLE rather than GONE keeps the button's space, so the title bar layout does
            // not shift.
            if (getSelectedStartDate() != null) {
                mClearButton.setVisibility(View.VISIBLE);
            } else {
                mClearButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Callback to handle clicking of the clear field button. Calls the AbsDatePickerFragment
     * clear() method to clear the calendar.
     *
     * @param view The view that was clicked.
     */
    private void onClickClear(View view) {
        if (Log.d()) {
            Log.d(LOG_TAG, "Clicked clear");
        }

        clear();
    }

    /**
     * Callback to handle clicking of the done button.
     *
     * @param view The view that was clicked.
     */
    private void onClickDone(View view) {
        if (Log.d()) {
            Log.d(LOG_TAG, "Clicked done");
        }

        finish();
    }

    // ---- Abstract method implementations ----

    @Override
    protected int getNumMonths() {
        return NUM_MONTHS;
    }

    @Override
    protected Date getInitialCheckin() {
        // A null filter means no dates are preselected.
        HouseFilter filter = mAreaState.getFilterCopy();
        return (filter != null) ? filter.getCheckin() : null;
    }

    @Override
    protected Date getInitialCheckout() {
        HouseFilter filter = mAreaState.getFilterCopy();
        return (filter != null) ? filter.getCheckout() : null;
    }

    @Override
    protected Date getToday() {
        // This picker gets no today date or availability calendar; only DatePickerFragment
        // supplies them.
        return null;
    }

    @Override
    protected byte[] getCalendar() {
        return null;
    }

    // ---- AbsDatePickerFragment overrides ----

    @Override
    public void onRangeStarted() {
        super.onRangeStarted();
        // Hides the count until the range is completed.
        updateTitlebar(false);
    }

    @Override
    public void onRangeCompleted() {
        super.onRangeCompleted();

        // Update date filter, creating a new one if none is set
        HouseFilter filter = mAreaState.getFilterCopy();
        if (filter == null) {
            filter = new HouseFilter(mAreaState.getArea());
        }
        Date checkin = getSelectedStartDate();
        Date checkout = getSelectedEndDate();
        // A half-picked range clears the date filter instead of storing one date.
        if (checkin != null && checkout != null) {
            filter.setDateFilter(checkin, checkout);
        } else {
            filter.clearDateFilter();
        }
        // The filter is written back to the area state on every completed range, not only when
        // Done is clicked.
        mAreaState.setFilter(filter);

        // Update custom title bar
        updateTitlebar(true);
    }
}
