package com.fenbelio.adwell;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbelio.adwell.model.CalendarHelper;
import com.fenbelio.adwell.widget.DatePickerView;
import com.squareup.timessquare.CalendarRangePickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Dialog or fragment for picking check-in and check-out dates for a house.
 * Subclasses supply the initial dates, the range of months and the calendar data.</p>
 */
public abstract class AbsDatePickerFragment extends DialogFragment
        implements CalendarRangePickerView.Listener {

    private static final String LOG_TAG = "AbsDatePickerFragment";

    private TextView mStatusView = null;
    private DatePickerView mDatePickerView = null;

    public AbsDatePickerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inside a dialog, give it a title
        if (getDialog() != null) {
            getDialog().setTitle("Dates");
        }

        // inflate our layout
        View layout = inflater.inflate(R.layout.date_picker, container, false);
        mStatusView = (TextView) layout.findViewById(R.id.status_view);
        mDatePickerView = (DatePickerView) layout.findViewById(R.id.calendar_view);

        // initCalendar must run before updateStatus, because the status text reads the selection
        // from the picker view that initCalendar sets up.
        initCalendar();
        updateStatus();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the listener stops range callbacks from reaching updateStatus once the view is
        // gone. With the field null, clear() does nothing and the getSelected methods return null.
        if (mDatePickerView != null) {
            mDatePickerView.setListener(null);
            mDatePickerView = null;
        }
    }

    private void initCalendar() {
        // The lower bound is the current instant, including the time of day.
        final Date min = new Date();
        // find the end of the # number of months
        final Calendar calendar = Calendar.getInstance();
        // The upper bound is the first day of the month getNumMonths() ahead, keeping the current
        // time of day. For example, from 15 March with 12 months it is 1 March of the next year.
        calendar.add(Calendar.MONTH, getNumMonths());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        final Date max = calendar.getTime();

        mDatePickerView.init(
                getInitialCheckin(), getInitialCheckout(),
                min, max, getToday(), getCalendar());
        mDatePickerView.setListener(this);
    }

    private void updateStatus() {
        // we display arrival date, departure date, number of nights
        Date checkin = getSelectedStartDate();
        Date checkout = getSelectedEndDate();

        String status;

        if (checkin == null) {
            // first point to pick
            status = "Which day do you arrive?";
        } else {
            SimpleDateFormat dateFmt = new SimpleDateFormat("EEE MMM d", Locale.US);
            // Dates are formatted in GMT rather than the device time zone, so the day shown does
            // not depend on where the device is.
            dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

            // 2nd point
            status = "Arrive ";
            status += dateFmt.format(checkin);
            if (checkout == null) {
                status += "\n" + "Which day do you leave?";
            } else {
                // The plural resource picks its wording from numNights and also inserts the
                // number.
                int numNights = CalendarHelper.calcOffset(checkin, checkout);
                status += " for ";
                // Requires an attached activity. This runs from onCreateView and from picker
                // callbacks while the view exists.
                status += getActivity().getResources().getQuantityString(
                        R.plurals.nights, numNights, numNights);
                status += "\n" + "Tap again to change days";
            }
        }

        mStatusView.setText(status);
    }

    /**
     * Clear all date form entry
     */
    protected void clear() {
        if (mDatePickerView != null) {
            mDatePickerView.clear();
        }
    }

    /**
     * Get the start date currently selected.
     *
     * @return Date or null
     */
    protected Date getSelectedStartDate() {
        return mDatePickerView != null ? mDatePickerView.getSelectedStartDate() : null;
    }

    /**
     * Get the end date currently selected.
     *
     * @return Date or null
     */
    protected Date getSelectedEndDate() {
        return mDatePickerView != null ? mDatePickerView.getSelectedEndDate() : null;
    }


    @Override
    public void onRangeStarted() {
        updateStatus();
    }

    @Override
    public void onRangeCompleted() {
        updateStatus();
    }

    /**
     * Called by subclasses when the user has stopped editing.
     * Dismisses the dialog, or finishes the activity if not shown as a dialog.
     */
    protected void finish() {
        if (getShowsDialog()) {
            // shown as a dialog, so dismiss it
            dismiss();
        } else {
            getActivity().finish();
        }
    }

    protected abstract Date getToday();

    protected abstract int getNumMonths();

    protected abstract Date getInitialCheckin();

    protected abstract Date getInitialCheckout();

    /**
     * Raw bytes handed unchanged to DatePickerView.init.
     */
    protected abstract byte[] getCalendar();
}
