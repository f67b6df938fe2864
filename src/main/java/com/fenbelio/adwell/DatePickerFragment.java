package com.fenbelio.adwell;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.fenbelio.adwell.model.House;
import com.fenbelio.adwell.util.Log;

import java.util.Date;

/**
 * Fragment for sending a selected date range back to the calling fragment/activity.
 * Displays a calendar UI used in date selection.
 */
public class DatePickerFragment extends AbsDatePickerFragment {
    private static final String LOG_TAG = "DatePickerFragment";

    /**
     * Same tag DatePickerActivity uses to find the embedded fragment.
     */
    private static final String FRAGMENT_TAG = "date_picker_fragment";
    private static final String EXTRA_TODAY = "fenbelio.extra.today";
    private static final String EXTRA_CALENDAR = "fenbelio.extra.calendar";
    private static final String EXTRA_CHECKIN = "fenbelio.extra.checkin";
    private static final String EXTRA_CHECKOUT = "fenbelio.extra.checkout";
    private static final int NUM_MONTHS = 12;

    // Listener Interface
    public interface Listener {
        public void onDatesPicked(Date checkin, Date checkout);
    }

    private Date mToday = null;
    private byte[] mCalendar = null;

    private Date mCheckin = null;
    private Date mCheckout = null;

    private View mClearButton = null;
    private Listener mListener = null;

    /**
     * Creates and returns a new DatePickerFragment
     *
     * @param house House used for Date Picking.
     * @param checkin Checkin date.
     * @param checkout Checkout date.
     * @return Returns a created DatePickerFragment.
     */
    public static DatePickerFragment create(House house, Date checkin, Date checkout) {
        // house must be non-null; a null today or calendar drops both.
        return create(house.getToday(), house.getCalendar(), checkin, checkout);
    }

    /**
     * Creates and returns a new DatePickerFragment
     *
     * @param today Today's date.
     * @param calendar Calendar instance in byte[].
     * @param checkin Checkin date.
     * @param checkout Checkout date.
     * @return Returns a created DatePickerFragment.
     */
    public static DatePickerFragment create(Date today, byte[] calendar, Date checkin, Date checkout) {
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle args = new Bundle();
        // Today and the calendar are stored only together, so onCreate can check today alone.
        if (today != null && calendar != null) {
            args.putLong(EXTRA_TODAY, today.getTime());
            args.putByteArray(EXTRA_CALENDAR, calendar);
        }
        if (checkin != null) {
            args.putLong(EXTRA_CHECKIN, checkin.getTime());
        }
        if (checkout != null) {
            args.putLong(EXTRA_CHECKOUT, checkout.getTime());
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Handles rendering of the date picker fragment dialog.
     *
     * @param house House used for Date Picking.
     * @param checkin Checkin date.
     * @param checkout Checkout date.
     * @param fm Fragment Manager of the calling activity.
     * @return Returns a created DatePickerFragment.
     */
    public static DatePickerFragment showDialog(House house,
                                                Date checkin,
                                                Date checkout,
                                                FragmentManager fm) {
        // Remove any previous version of the dialog
        FragmentTransaction ft = fm.beginTransaction();
        // Only one picker dialog may exist under this tag; an older one is removed in the same
        // transaction that adds the new one.
        Fragment prev = fm.findFragmentByTag(FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Lets Back pop the dialog and restore any removed predecessor.
        ft.addToBackStack(null);

        // Create and show the dialog.
        DatePickerFragment dlg = DatePickerFragment.create(house, checkin, checkout);
        // show() commits ft, so the removal and the add happen together.
        dlg.show(ft, FRAGMENT_TAG);

        return dlg;
    }

    /**
     * Setter for custom listener.
     *
     * @param listener Custom Listener.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Creates container fragment, sets up style, and retrieves any bundled arguments
     * including the checkin and checkout dates.
     *
     * @param savedInstanceState The saved state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.d()) {
            Log.d(LOG_TAG, "CB: onCreate");
        }

        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.DatePickerDialog);

        // Read local state
        long today_mills = getArguments().getLong(EXTRA_TODAY);
        // getLong returns 0 for a missing key, which means no today and therefore no calendar.
        if (today_mills != 0) {
            mToday = new Date(today_mills);
            mCalendar = getArguments().getByteArray(EXTRA_CALENDAR);
        }

        long checkin_mills = 0;
        long checkout_mills = 0;
        // Saved state takes precedence so the user's picks survive recreation; the arguments still
        // hold the dates passed at creation. onSaveInstanceState writes 0 for null, so both keys
        // are always present.
        if (savedInstanceState != null) {
            checkin_mills = savedInstanceState.getLong(EXTRA_CHECKIN);
            checkout_mills = savedInstanceState.getLong(EXTRA_CHECKOUT);
        } else {
            checkin_mills = getArguments().getLong(EXTRA_CHECKIN);
            checkout_mills = getArguments().getLong(EXTRA_CHECKOUT);
        }
        if (checkin_mills != 0) {
            mCheckin = new Date(checkin_mills);
        }
        if (checkout_mills != 0) {
            mCheckout = new Date(checkout_mills);
        }
    }

    /**
     * Saves the state of the appropriate variables.
     *
     * @param savedInstanceState The saved state of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Null is written as 0, the same "no date" value onCreate checks for.
        long checkin_mills = (mCheckin != null ? mCheckin.getTime() : 0);
        long checkout_mills = (mCheckout != null ? mCheckout.getTime() : 0);

        savedInstanceState.putLong(EXTRA_CHECKIN, checkin_mills);
        savedInstanceState.putLong(EXTRA_CHECKOUT, checkout_mills);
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
        // The custom title feature must be requested before the dialog's content is set, so
        // initTitleBar can later load the title bar layout.
        dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        return dialog;
    }

    /**
     * onResume callback -- initializes the title bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Init the title bar
        Dialog dialog = getDialog();
        // Null when embedded in DatePickerActivity; the action bar views from initActionBar are
        // used then.
        if (dialog != null) {
            initTitleBar();
        }
        // Update custom title bar
        updateTitlebar();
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
                    R.layout.date_picker_title_bar);

            // Get children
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
            dialog.findViewById(R.id.actionbar_done).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickDone(v);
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
                .inflate(R.layout.date_picker_actionbar, null);

        // Get children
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
        ActionBarHelper.initFullWidthCustomActionBar(actionBar, customView);
    }

    /**
     * Updates the custom title bar
     */
    private void updateTitlebar() {
        // Update clear
        if (mClearButton != null) {
            if (getSelectedStartDate() != null) {
                mClearButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the title bar.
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
        // Fixed in onCreate from saved state or arguments, and updated on each completed range.
        return mCheckin;
    }

    @Override
    protected Date getInitialCheckout() {
        return mCheckout;
    }

    @Override
    protected Date getToday() {
        // Null unless both today and a calendar were supplied at creation.
        return mToday;
    }

    @Override
    protected byte[] getCalendar() {
        return mCalendar;
    }

    // ---- AbsDatePickerFragment overrides ----

    @Override
    public void onRangeStarted() {
        super.onRangeStarted();
        updateTitlebar();
    }

    @Override
    public void onRangeCompleted() {
        super.onRangeCompleted();

        // Store away
        mCheckin = getSelectedStartDate();
        mCheckout = getSelectedEndDate();

        // Notify listener
        if (mListener != null) {
            // Fires on every completed range, not on Done; without a listener the pick is only
            // kept locally.
            mListener.onDatesPicked(mCheckin, mCheckout);
        }

        // Update custom title bar
        updateTitlebar();
    }
}
