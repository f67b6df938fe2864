/*
 * A check-in and check-out range picker backed by a byte-array availability calendar. init stores
 * today and the calendar before the base init, because createDescriptor reads them to give every
 * cell its day type, which the cell views render. selectRange filters selections: it ignores a
 * range whose ends are equal and a first click on a booked day. For a range that is not available,
 * it clears the selection and shows an error dialog; everything else passes to the base class.
 */
package com.fenbelio.adwell.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.fenbelio.adwell.R;
import com.fenbelio.adwell.model.CalendarHelper;
import com.fenbelio.adwell.util.Log;
import com.squareup.timessquare.CalendarRangePickerView;
import com.squareup.timessquare.MonthCellDescriptor;

import java.util.Date;

public class DatePickerView extends CalendarRangePickerView
{
    private static final String LOG_TAG = "DatePickerView";

    private Date mToday = null;
    private byte[] mCalendar = null;
    
    public class CellDescriptor extends MonthCellDescriptor
    {
        private final CalendarHelper.DayType mDayType;
        
        CellDescriptor(Date date, boolean isCurrentMonth, boolean isSelectable,
                boolean isSelected, boolean isToday, int value,
                CalendarHelper.DayType dayType)
        {
            super(date, isCurrentMonth, isSelectable, isSelected, isToday, value);
            mDayType = dayType;
        }
        
        /**
         * A descriptor holds a single day type, so at most one of these two returns true.
         */
        public boolean isBooked() { return mDayType == CalendarHelper.DayType.BOOKED; }
        public boolean isBookedCheckin() { return mDayType == CalendarHelper.DayType.BOOKED_CHECKIN; }
    }

    public DatePickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void init(Date start, Date end, Date minDate, Date maxDate,
            Date today, byte[] calendar)
    {
        // These fields are set before the base init, so any descriptors it builds see this
        // calendar and date.
        mToday = today;
        mCalendar = calendar;
        init(start, end, minDate, maxDate);
    }
    
    public void clear()
    {
        // A null pair matches none of the guards in selectRange, so it reaches
        // super.selectRange(null, null).
        selectRange(null, null);
    }
    
    protected void selectRange(Date checkin, Date checkout)
    {
        // Comparing milliseconds treats two distinct Date objects for the same instant as equal.
        if (checkin != null && checkout != null &&
            checkin.getTime() == checkout.getTime())
        {
            if (Log.v()) Log.v(LOG_TAG, "Ignoring checkin == checkout");
            return;
        }
        else if (checkin != null && checkout == null &&
                CalendarHelper.isBooked(mCalendar, mToday, checkin))
        {
            // Reached when only a check-in is picked, meaning checkout is null, and that day is
            // booked.
            if (Log.v()) Log.v(LOG_TAG, "Ignoring click on booked day");
            return;
        }
        else if (checkin != null && checkout != null &&
                CalendarHelper.hasCalendarData(mCalendar) &&
                !CalendarHelper.isAvailable(mCalendar, mToday, checkin, checkout))
        {
            // Availability is checked only when the calendar has data; without data, any range
            // goes to the base class. The selection is cleared before the dialog, so the rejected
            // range does not stay highlighted.
            if (Log.v()) Log.v(LOG_TAG, "Selected range is not available");
            clear();
            
            Context ctx = new ContextThemeWrapper(getContext(), R.style.LightErrorDialog);
            AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
            ab.setTitle(R.string.email_error_dialog_title)
            .setMessage(R.string.date_picker_error_booked)

            .setPositiveButton(R.string.date_picker_error_dialog_button, new DialogInterface.OnClickListener()
            {
                // An empty handler: the button only dismisses the dialog.
                public void onClick(DialogInterface dialog, int id) {}
            }).show();
        }
        else
        {
            super.selectRange(checkin, checkout);
        }
    }

    @Override
    protected int getMonthResourceId()
    {
        return R.layout.date_picker_month;
    }

    @Override
    protected MonthCellDescriptor createDescriptor(Date date,
            boolean isCurrentMonth, boolean isSelectable, boolean isSelected,
            boolean isToday, int value)
    {
        // The day type is looked up per cell from the stored calendar and today's date.
        CalendarHelper.DayType dayType =
                CalendarHelper.getDayType(mCalendar, mToday, date);
        return new CellDescriptor(date, isCurrentMonth, isSelectable, isSelected, isToday, value, dayType);
    }
}
